/*
 * Shows the .jpg, .png and .mp4 files in an InstD folder on external storage as a two-column grid,
 * and sends links to DownloadJobService for download. Links come from the clipboard: the
 * clip-change listener, the open button and the switch each read the primary clip, and text
 * containing "insta" goes through downloadLink to startServiceDownload, whose
 * ServiceResultReceiver reports back through onReceiveResult. The grid depends on storage
 * permission, because proceed must set imageRoot before addItems can list the folder. A long press
 * starts a contextual action mode, and its delete and share actions work on adapter positions that
 * index arrayList.
 */
package com.nordanix.ifiledownloader;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.nordanix.ifiledownloader.adapter.VideosAdapter;
import com.nordanix.ifiledownloader.multiselect.RecyclerClickListener;
import com.nordanix.ifiledownloader.multiselect.RecyclerTouchListener;
import com.nordanix.ifiledownloader.utils.LastModifiedFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity implements ServiceResultReceiver.Receiver {
    /**
     * Registered on the system clipboard in onCreate and removed in onDestroy. It runs on every
     * primary-clip change, including copies made in other apps.
     */
    ClipboardManager.OnPrimaryClipChangedListener mPrimaryChangeListener = new ClipBoardChanged();
    /**
     * txtRecycler is the empty-state text that replaces the grid when the folder is empty or
     * cannot be listed. imgOpenInstagram is the button handled in onCreate and enabled by the
     * switch.
     */
    TextView tvInsta, txtRecycler, imgOpenInstagram;
    /**
     * Set by proceed to the InstD folder under external storage. addItems builds its listing path
     * from it.
     */
    File imageRoot;
    /**
     * Default shared preferences, set in onCreate. They hold the "isForeground" and "switchStatus"
     * flags.
     */
    SharedPreferences prefs;
    private ClipboardManager myClipboard;
    /**
     * Snapshot of the selected positions, taken when the delete dialog opens and read later in its
     * Delete callback.
     */
    private SparseBooleanArray selected;
    /**
     * Non-null only while the selection bar is shown. A plain tap toggles selection only in that
     * state, and onDestroyActionMode sets it back to null.
     */
    public ActionMode mActionMode;
    /**
     * Replaced by a new adapter each time addItems or setupAdapter runs, which also drops any
     * selection it held.
     */
    private VideosAdapter rcAdapter;
    private SwitchCompat switchCompat;

    private RecyclerView recyclerView;
    /**
     * Backing list for the adapter. Adapter positions index straight into it, so removals must
     * keep both in step.
     */
    private ArrayList<ImageFileModel> arrayList;
    /**
     * Request code passed in requestPermission and matched in onRequestPermissionsResult.
     */
    private static final int REQ_PERMISSION = 150;
    /**
     * Set once the user refuses storage access, so onResume stops prompting for the rest of this
     * activity's life.
     */
    private boolean permissionDenied;
    /**
     * Scratch fields rewritten by every addItems call. listFile holds the folder entries in
     * reversed sort order.
     */
    File file;
    /**
     * Recreated for each download so results reach this activity.
     */
    private ServiceResultReceiver mServiceResultReceiver;
    File[] listFile;
    private AdView mAdView;
    /**
     * Loaded once in onCreate, then shown before a delete or share action if it is ready by then.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_main);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Initialises the mobile ads library with the app id from resources before any ad request
        // is made.
        MobileAds.initialize(this, getString(R.string.banner_ad_app_id));
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_unit_id));
        AdRequest adRequest = new AdRequest.Builder()
                .build();


        // The interstitial is requested early so it may be loaded by the time the user picks a
        // delete or share action.
        mInterstitialAd.loadAd(adRequest);
        mAdView = findViewById(R.id.adView);
        AdRequest adRequestBanner = new AdRequest.Builder().build();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = null;
        // If the connectivity service is null, neither branch runs, so the banner stays visible
        // but never loads.
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
            // The banner loads only on an active, connected network. Otherwise it is hidden rather
            // than left blank.
            if(activeNetwork!=null && activeNetwork.isConnected()) {
                mAdView.loadAd(adRequestBanner);
            }else{
                mAdView.setVisibility(View.GONE);
            }
        }

        // With permitAll, StrictMode does not flag disk or network work on this thread, such as
        // the folder listing in addItems.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        arrayList = new ArrayList<>();
        myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Removed again in onDestroy. Until then, every clipboard change triggers
        // ClipBoardChanged.
        myClipboard.addPrimaryClipChangedListener(mPrimaryChangeListener);
        tvInsta = findViewById(R.id.tvInsta);
        txtRecycler = findViewById(R.id.txtRecyclerView);
        imgOpenInstagram = findViewById(R.id.imgOpenInstagram);
        switchCompat = findViewById(R.id.sb_md);
        recyclerView = findViewById(R.id.imgRecyclerView);
        // Two columns per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(gridLayoutManager);


        // When permission is already granted, proceed sets up the folder and list now. Otherwise
        // the answer arrives in onRequestPermissionsResult, which calls proceed on a full grant.
        if (checkPermission(this)) {
            Log.e("Permission", "Granted");
            proceed();
        } else {
            requestPermission(this);
        }

        // Restores the switch from the stored "isForeground" flag. The listener is attached only
        // later, so this call does not trigger Switched.
        if (isServiceStart()) {
            switchCompat.setChecked(true);
            Toast.makeText(MainActivity.this, "Instagram Photo Downloader Service has Started", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(MainActivity.this, "Instagram Photo Downloader Service Stop", Toast.LENGTH_SHORT).show();
        }

        imgOpenInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three outcomes. If the app is missing, the install dialog opens. If
                // DownloadJobService is running, the current clip is downloaded when it mentions
                // "insta". Otherwise the installed app is launched.
                if (isInstagramInstalled()) {
                    if (isServiceRunning()) {
                        ClipData clip = myClipboard.getPrimaryClip();
                        // A null clip, or a first item with no text, becomes the empty string,
                        // which fails the match below.
                        CharSequence clipText = clip == null ? null : clip.getItemAt(0).getText();
                        String pasteData = clipText == null ? "" : clipText.toString();
                        // String.matches must cover the whole text, so the leading and trailing .*
                        // make this a case-insensitive "contains insta" test. Because . does not
                        // match line breaks, text like "a\ninsta" does not match.
                        if (pasteData.matches("(?i).*insta.*")) {
                            downloadLink(pasteData);
                        } else {
                            Toast.makeText(getApplicationContext(), "Oops ! What you doing ?\n Come back to InstaDownloder", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Intent intent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
                        startActivity(intent);
                    }
                } else {
                    installInstaDialog();
                }
            }
        });


        // Attached after the initial setChecked, so restoring the saved state in onCreate does not
        // save it again or start a download.
        switchCompat.setOnCheckedChangeListener(new Switched());
        // Counts each creation of this activity, including re-creation after a configuration
        // change.
        AppPreferences.getInstance(getApplicationContext()).incrementLaunchCount();
    }

    public void installInstaDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Install Instagram");
        builder.setMessage("Instagram is not installed in your device");
        builder.setPositiveButton("Install", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                try {
                    // Tries the store app's market: scheme first. If no activity handles it, the
                    // catch opens the store's web page instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.instagram.android")));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.instagram.android")));
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Not now", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }


    //Method to check instagram app is installed or not
    private boolean isInstagramInstalled() {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that
            // exception is the only signal used here.
            pm.getPackageInfo("com.instagram.android", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }


    private void proceed() {
        // Builds the folder path as a string. The trailing slash does not matter to File.
        String path = Environment
                .getExternalStorageDirectory() + "/InstD/";
        // The boolean from mkdirs is ignored. It is false when the folder already exists, which is
        // the normal case after the first run.
        new File(path).mkdirs();
        imageRoot = new File(path);
        setupRecyclerView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so with permission already granted, addItems
        // runs twice on first launch. After a denial it does not ask again on each resume.
        if (checkPermission(this)) {
            Log.e(" onResume", "called");
            addItems();
        } else if (!permissionDenied) {
            requestPermission(this);
        }
    }


    //Method to check permission is enable or not
    public static boolean checkPermission(final Context context) {
        // Both read and write must be granted. Being static, the check works with any Context.
        int readPermissionGrantedState = ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE");
        int writePermissionGrantedState = ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
        return readPermissionGrantedState == PackageManager.PERMISSION_GRANTED &&
                writePermissionGrantedState == PackageManager.PERMISSION_GRANTED;
    }

    //Method to request runtime permission
    public static void requestPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, REQ_PERMISSION);
    }

    //Handles the result of the runtime permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSION: {
                // An interrupted request returns empty result arrays, and then nothing happens.
                // Indexes 0 and 1 follow the order of the array in requestPermission.
                if (grantResults.length > 0) {
                    boolean readExternalStorage = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean writeExternalStorage = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (readExternalStorage && writeExternalStorage) {
                // Both permission granted here
                        Log.e("granted all login ", "permissions");
                        proceed();
                    } else {
                // Permission Denied
                        permissionDenied = true;
                        Toast.makeText(this, "Permission Denied", Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Ends the REQ_PERMISSION case. Any other request code falls through untouched.
            break;
        }
    }

    public void downloadLink(String link) {
        try {
            // Any exception from enqueueing is printed and swallowed, and the link is still logged
            // below.
            startServiceDownload(link);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("URL", link);
    }


    //Method to handle service
    public void startServiceDownload(String s) {
        // new Handler() binds to the calling thread's looper. The callers here are UI callbacks,
        // so onReceiveResult runs on the main thread.
        mServiceResultReceiver = new ServiceResultReceiver(new Handler());
        mServiceResultReceiver.setReceiver(this);
        enqueueDownload(this, mServiceResultReceiver, s);
    }

    private void enqueueDownload(MainActivity mainActivity, ServiceResultReceiver mServiceResultReceiver, String s) {
        // Hands the activity as the Context together with the receiver and the link text.
        DownloadJobService.enqueueWork(mainActivity, mServiceResultReceiver, s);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Only SHOW_RESULT with a non-null bundle shows a toast. Other codes are ignored.
        switch (resultCode) {
            case DownloadJobService.SHOW_RESULT:
                if (resultData != null) {
                    Toast.makeText(this, "downloaded", Toast.LENGTH_SHORT).show();
                }
        }
    }

    // save status of foreground state
    public void saveStateForeground(boolean vStatus) {
        // apply writes asynchronously. isServiceStart reads the value back from the same in-memory
        // preferences.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isForeground", vStatus);
        editor.apply();
    }

    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Looks through at most 77 running services for DownloadJobService, matching its fully
        // qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(77)) {
            if ("com.nordanix.ifiledownloader.DownloadJobService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public boolean isServiceStart() {
        return prefs.getBoolean("isForeground", false);
    }

    private void setupRecyclerView() {
        // Fills the list first, then attaches the touch listener.
        addItems();
        Log.e("Si list", String.valueOf(arrayList.size()) + " path " + imageRoot);
        implementRecyclerViewClickListeners();
    }

    private void implementRecyclerViewClickListeners() {
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this,
                recyclerView, new RecyclerClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // A plain tap toggles an item only while the action mode is active. Outside it,
                // taps do nothing here.
                if (mActionMode != null) {
                    onListItemSelect(position);
                    Log.e("multi select click", position + " Selected");
                }
            }

            @Override
            public void onLongClick(View view, int position) {
                Log.e("multi select long", position + " Selected");
                // A long press always toggles, so it is the way to start selection mode.
                onListItemSelect(position);
            }
        }));
    }

    private void onListItemSelect(int position) {
        rcAdapter.toggleSelection(position);
        // Example: a long press on position 3 gives a count of 1, which starts the mode titled "1
        // selected". Tapping 3 again drops the count to 0 and finishes the mode.
        boolean hasCheckedItems = rcAdapter.getSelectedCount() > 0;
        if (hasCheckedItems && mActionMode == null) {
            mActionMode = startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    actionMode.getMenuInflater().inflate(R.menu.menu_main, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    menu.findItem(R.id.action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menu.findItem(R.id.action_copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.action_delete:
                            // The ad is shown only if it has loaded, and the delete dialog opens
                            // either way.
                            if (mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                            } else {
                                Log.d("TAG", "No internet please connect.");
                            }
                            deleteSelected();
                            break;
                        case R.id.action_copy:
                            // Same ad check as delete, after which the share chooser opens
                            // regardless.
                            if (mInterstitialAd.isLoaded()) {
                                mInterstitialAd.show();
                            } else {
                                Log.d("TAG", "No internet please connect.");
                            }
                            shareImages();
                            break;
                    }
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode actionMode) {
                    // Clears the adapter's selection and nulls the field, so the next long press
                    // starts a fresh mode.
                    rcAdapter.removeSelection();
                    setNullToActionMode();
                }
            });
        } else if (!hasCheckedItems && mActionMode != null) {
            mActionMode.finish();
        }
        if (mActionMode != null)
            mActionMode.setTitle(String.valueOf(rcAdapter
                    .getSelectedCount()) + " selected");
    }

    public void setNullToActionMode() {
        if (mActionMode != null)
            mActionMode = null;
    }

    void addItems() {
        // The path comes from imageRoot, so proceed must have run first.
        file = new File(imageRoot + File.separator);
        if (file.isDirectory())
            listFile = file.listFiles();
        listFile = file.listFiles();
        // A null listing (not a directory, or an I/O error) and an empty folder both show the
        // empty-state text instead of the grid.
        if (listFile == null) {
            recyclerView.setVisibility(View.GONE);
            txtRecycler.setVisibility(View.VISIBLE);
        } else if (listFile.length == 0) {
            recyclerView.setVisibility(View.GONE);
            txtRecycler.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            txtRecycler.setVisibility(View.GONE);
        }
        if (listFile != null) {
            // Each file is wrapped so the array can be sorted by LastModifiedFile's ordering.
            LastModifiedFile[] fileModels = new LastModifiedFile[listFile.length];
            for (int i = 0; i < listFile.length; i++) {
                fileModels[i] = new LastModifiedFile(listFile[i]);
            }
            // Uses LastModifiedFile's natural ordering, so LastModifiedFile must be Comparable.
            Arrays.sort(fileModels);
            // Store the files in reverse of the sorted order
            int jj = listFile.length - 1;
            for (int j = listFile.length - 1; j >= 0; j--) {
                // Writes sorted item j to index (n-1)-j. With n=3, fileModels[2] goes to
                // listFile[0], [1] to [1], and [0] to [2].
                listFile[jj - j] = fileModels[j].f;
            }
        }
        if (!(listFile == null)) {
            // Clearing first keeps repeated calls, such as onCreate followed by onResume, from
            // duplicating entries.
            arrayList.clear();
            for (File mFile : listFile) {
                String vFileName = mFile.toString();
                // The suffix test is case-sensitive, so "a.JPG" is skipped. Other file types in
                // the folder are also left out.
                if (vFileName.endsWith(".jpg") || vFileName.endsWith(".png") || vFileName.endsWith(".mp4")) {
                    ImageFileModel imageFileModel = new ImageFileModel();
                    // The name field receives File.toString, which is the full path string built
                    // from the listed parent, not the bare file name.
                    imageFileModel.setImageFileName(vFileName);
                    imageFileModel.setImageFilePath(mFile.getAbsolutePath());
                    arrayList.add(imageFileModel);
                }
            }

        }

        // A new adapter is built each time, which resets any selection shown in the grid.
        rcAdapter = new VideosAdapter(MainActivity.this, arrayList, "Files");
        Log.e("Array", "size" + " : " + arrayList.size());
        recyclerView.setAdapter(rcAdapter);
        rcAdapter.notifyDataSetChanged();
    }

    private class Switched implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Saves the raw switch state, and saveStateForeground below saves the flag that
            // onCreate and onDestroy read back.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("switchStatus", isChecked);
            editor.apply();
            // The open button is usable only while the switch is on.
            imgOpenInstagram.setEnabled(isChecked);
            if (isChecked) {
                saveStateForeground(true);
                // The confirmation toast appears one second after the switch changes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "Instgram Photo Downloader Service Start", Toast.LENGTH_SHORT).show();
                    }
                }, 1000);

                // Turning the switch on also downloads the current clip at once, but only if
                // DownloadJobService is already running.
                if (isServiceRunning()) {
                    ClipData clip = myClipboard.getPrimaryClip();
                    CharSequence clipText = clip == null ? null : clip.getItemAt(0).getText();
                    String pasteData = clipText == null ? "" : clipText.toString();
                    if (pasteData.matches("(?i).*insta.*")) {
                        downloadLink(pasteData);
                    } else {
                        Toast.makeText(getApplicationContext(), "Oops ! What you doing ?\n Come back to InstaDownloder", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                saveStateForeground(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "Instagram Photo Downloader Service Stop", Toast.LENGTH_SHORT).show();
                    }
                }, 1000);
            }

        }
    }

    class ClipBoardChanged implements ClipboardManager.OnPrimaryClipChangedListener {
        @Override
        public void onPrimaryClipChanged() {
            // Any copied text without "insta", and a clip with no text, produces the warning toast.
            ClipData clip = myClipboard.getPrimaryClip();
            // Only the first clip item is read.
            CharSequence clipText = clip == null ? null : clip.getItemAt(0).getText();
            String pasteData = clipText == null ? "" : clipText.toString();
            if (pasteData.matches("(?i).*insta.*")) {
                try {
                    downloadLink(pasteData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Oops ! What you doing ?\n Come back to InstD", Toast.LENGTH_SHORT).show();
            }
        }
    }


    public void shareImages() {
        try {
            // Keys are adapter positions in ascending order, and each one maps to the same index
            // in arrayList.
            SparseBooleanArray sb = rcAdapter.getSelectedIds();
            ArrayList<String> strings = new ArrayList<String>();
            for (int i = 0; i < sb.size(); i++) {
                Log.e("selected paths " + i, arrayList.get(sb.keyAt(i)).getImageFilePath());
                strings.add(arrayList.get(sb.keyAt(i)).getImageFilePath());
            }
            ArrayList<Uri> uris = new ArrayList<Uri>();
            for (int i = 0; i < sb.size(); i++) {
                // Each path becomes a content URI through the app's FileProvider. A file outside
                // the provider's configured paths makes getUriForFile throw, and the outer catch
                // then ends the share with no chooser.
                uris.add(FileProvider.getUriForFile(
                        this,
                        "com.nordanix.ifiledownloader.fileprovider",
                        new File(strings.get(i))));
            }

            // An empty selection matches neither branch, so nothing is sent.
            if (uris.size() == 1) {
                try {
                    // This rebuilds the same URI as uris.get(0) for the single-file case.
                    Uri vUri = FileProvider.getUriForFile(this,
                            "com.nordanix.ifiledownloader.fileprovider",
                            new File(strings.get(0)));
                    Log.e("path uri", strings.get(0));

                    Intent share = new Intent(Intent.ACTION_SEND);
                    //setting flag to grant permission to read the provided Uri
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The MIME type comes from the content resolver for the URI, for example an
                    // image type for a .jpg file.
                    share.setType(this.getContentResolver().getType(vUri));
                    share.putExtra(Intent.EXTRA_TEXT, "http://share-link.example/app");
                    share.putExtra(Intent.EXTRA_STREAM, vUri);
                    startActivity(Intent.createChooser(share, "Choose an app"));
                    // Finishing the mode triggers onDestroyActionMode, which clears the selection.
                    mActionMode.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (uris.size() > 1) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The type is taken from the first file only, so a .jpg followed by a .mp4 is sent
                // with the image's type.
                shareIntent.setType(this.getContentResolver().getType(uris.get(0)));
                shareIntent.putExtra(Intent.EXTRA_TEXT, "http://share-link.example/app");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                mActionMode.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void deleteSelected() {
        // Snapshotted now, so the Delete callback works on the positions selected when the dialog
        // opened.
        selected = rcAdapter.getSelectedIds();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
        alertDialogBuilder.setTitle("Delete Item");
        alertDialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    int removed = 0;
                    for (int i = 0; i < selected.size(); i++) {
                        // Keys ascend, and each earlier removal shifts later positions down by
                        // one. For selected positions 2 and 5, index 2 is removed first, then
                        // index 5-1=4. A selected file that stays shifts nothing.
                        File vFile = new File(arrayList.get(selected.keyAt(i) - removed).getImageFilePath());
                        // A missing file shows a toast. A file whose delete fails stays in the
                        // list silently, and neither case increments removed.
                        if (vFile.exists()) {
                            if (vFile.delete()) {
                                ImageFileModel model = arrayList.get(selected.keyAt(i) - removed);
                                arrayList.remove(model);
                                // Keeps the adapter's row positions in line with arrayList after
                                // each removal.
                                rcAdapter.notifyItemRemoved(selected.keyAt(i) - removed);
                                removed++;
                            }
                        } else {
                            Toast.makeText(MainActivity.this, "File doesn't exists", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Rebuilds the adapter over the already trimmed arrayList without rescanning
                    // the disk, then clears the selection and ends the mode.
                    setupAdapter();
                    rcAdapter.removeSelection();
                    rcAdapter.notifyDataSetChanged();
                    mActionMode.finish();
                } catch (Exception e) {
                    // On any failure, the selection is still cleared and the mode ended, so the UI
                    // does not stay in selection state.
                    e.printStackTrace();
                    rcAdapter.notifyDataSetChanged();
                    rcAdapter.removeSelection();
                    mActionMode.finish();
                    Toast.makeText(MainActivity.this, "Sth went wrong", Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Cancel also leaves selection mode, so nothing stays highlighted.
                rcAdapter.removeSelection();
                mActionMode.finish();
            }
        });
        alertDialogBuilder.show();
    }

    private void setupAdapter() {
        // Same as the end of addItems, but it reuses arrayList without reading the folder again.
        rcAdapter = new VideosAdapter(MainActivity.this, arrayList, "Files");
        Log.e("Array", "size" + arrayList.size());
        recyclerView.setAdapter(rcAdapter);
        rcAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the clipboard listener so later clip changes no longer reach this activity.
        myClipboard.removePrimaryClipChangedListener(mPrimaryChangeListener);
        if (isServiceStart()) {
            switchCompat.setChecked(true);
        } else {
            switchCompat.setChecked(false);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

//noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Opens a help page in the browser and reports the item as handled.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-help.example/2018/11/how-to-download-image-and-videos-from.html"));
            startActivity(browserIntent);
            return true;
        } else if (id == R.id.action_share) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // Shares plain text with a store link built from this app's package name.
            sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out Insta image and videos downloader at: https://play.google.com/store/apps/details?id=" + getPackageName());
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        } else if (id == R.id.action_rate) {
            // Opens this app's store listing through the market: scheme.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }


}
