/*
 * Robolectric tests of the main screen, each on a fresh application and storage. They cover the
 * InstD listing at launch, the permission request and its denial, the service switch, the open
 * button, multi-select with delete and share, the options menu and the banner. DownloadTest shares
 * the static helpers, which start the screen through its launcher intent, write backdated files
 * into InstD, drain the main looper, put text on the clipboard and touch grid cells with real
 * motion events. Most assertions read back what the activity posted: toasts, dialogs, started
 * intents and jobs pending in the shadow JobScheduler.
 */
package com.nordanix.ifiledownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.JobIntentService;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestShadows.LegacyDownloadRequest.class, TestShadows.WorkRecordingJobScheduler.class})
public class MainActivityTest {
    // The package name that the tests install, launch and build store links for.
    static final String INSTAGRAM = "com.instagram.android";

    /** Starts the activity that the manifest names as launcher, as the launcher does. */
    static ActivityController<MainActivity> launchScreen() {
        // JobIntentService keeps its enqueuer, bound to the JobScheduler of the first application
        // it saw, in a static map that outlives each test's application.
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
        Application app = RuntimeEnvironment.getApplication();
        // Resolving the launcher from the manifest, instead of naming the class, lets the next
        // line check that MainActivity is the declared launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup runs create, start, postCreate and resume and makes the window visible, so the
        // grid is laid out and can be touched.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    static MainActivity launch() {
        return launchScreen().get();
    }

    static void grantStorage() {
        // Granting both permissions before launch takes the path that lists files; without the
        // grant, the screen requests them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A file in InstD, modified the given number of minutes ago. */
    static File media(String name, int minutesOld) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "InstD");
        // mkdirs does nothing when the folder exists, so several files can share it.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file holds its own name, so it is never empty.
            out.write(name.getBytes());
        }
        // 60_000L makes the product a long; 30 minutes puts the time 1,800,000 ms before now.
        file.setLastModified(System.currentTimeMillis() - minutesOld * 60_000L);
        return file;
    }

    static void idle() {
        // Runs every task due on the main looper, such as clipboard callbacks, result deliveries
        // and dialog clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JobScheduler jobScheduler() {
        return (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    static void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Listeners hear of the new clip through the main looper, so callers idle afterwards.
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", text));
    }

    /** Four files, newest first in the grid: d.jpg, c.mp4, b.png, a.jpg. */
    static MainActivity launchWithFourFiles() throws IOException {
        grantStorage();
        media("a.jpg", 4);
        media("b.png", 3);
        media("c.mp4", 2);
        media("d.jpg", 1);
        return launch();
    }

    static RecyclerView grid(MainActivity activity) {
        return activity.findViewById(R.id.imgRecyclerView);
    }

    /** Touches a grid cell as a finger does; a long press holds it past the long-press timeout. */
    static void touch(MainActivity activity, int position, boolean longPress) {
        RecyclerView grid = grid(activity);
        // findViewByPosition gives null unless the cell is laid out, which setup in launchScreen
        // ensures.
        View cell = grid.getLayoutManager().findViewByPosition(position);
        // The cell's centre in the grid's own coordinates, where findChildViewUnder looks.
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        // Both events share one down time, so the detector reads them as a single gesture.
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Advancing the clock lets the detector's delayed long-press message fire; the extra
            // 100 ms keeps it past the timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        }
        // After a long press the detector reports no single tap on this up event, so only
        // onLongClick fires; without the wait, it reports a tap.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title(AlertDialog dialog) {
        // Reads the title text from AppCompat's alert title view.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void launchListsMediaNewestFirstAndCountsLaunches() throws IOException {
        grantStorage();
        File jpg = media("old.jpg", 30);
        File txt = media("notes.txt", 20);
        File png = media("middle.png", 10);
        File mp4 = media("new.mp4", 1);

        MainActivity activity = launch();

        assertEquals(View.VISIBLE, grid(activity).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txtRecyclerView).getVisibility());
        // Three cells for four files: notes.txt is in listFile below but gets no grid cell.
        assertEquals(3, grid(activity).getAdapter().getItemCount());
        // listFile holds every file in InstD, newest first: 1, 10, 20 and then 30 minutes old.
        assertEquals(Arrays.asList(mp4, png, txt, jpg), Arrays.asList(activity.listFile));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // Each launch adds one to the stored counter, which persists across both launches within
        // this test.
        assertEquals(1, launchCount());

        launch();
        assertEquals(2, launchCount());
    }

    static int launchCount() {
        // Reads the same file and key that AppPreferences writes; 0 before the first launch.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(AppPreferences.PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(AppPreferences.LAUNCH_COUNT, 0);
    }

    @Test
    public void emptyFolderShowsEmptyText() {
        grantStorage();

        MainActivity activity = launch();

        // InstD is never created in this test, and the screen treats that as empty.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtRecyclerView).getVisibility());
        assertEquals(View.GONE, grid(activity).getVisibility());
    }

    @Test
    public void withoutPermissionItIsRequestedAndDenialToasts() {
        ActivityController<MainActivity> screen = launchScreen();
        MainActivity activity = screen.get();

        // No grant was made, so launching asks for storage with request code 150.
        assertEquals(150, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The answer is given by calling the callback directly, with both permissions denied.
        activity.onRequestPermissionsResult(150,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());

        // Coming back to the screen after a denial does not ask again.
        ShadowActivity.PermissionsRequest denied = shadowOf(activity).getLastRequestedPermission();
        // Pausing and resuming runs the resume path again; assertSame shows that no new request
        // was recorded.
        screen.pause().resume();
        assertSame(denied, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void serviceSwitchStoresStateTogglesButtonAndIsRestored() {
        grantStorage();
        MainActivity activity = launch();
        SwitchCompat serviceSwitch = activity.findViewById(R.id.sb_md);
        View openButton = activity.findViewById(R.id.imgOpenInstagram);

        serviceSwitch.setChecked(true);
        // The switch state is saved at once under switchStatus in the activity's prefs.
        assertTrue(activity.prefs.getBoolean("switchStatus", false));
        assertTrue(activity.isServiceStart());
        assertTrue(openButton.isEnabled());
        // Runs tasks posted up to a second ahead, after which the start toast is the latest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Instgram Photo Downloader Service Start", ShadowToast.getTextOfLatestToast());

        // A second launch reads switchStatus back and shows the already-started toast instead.
        MainActivity next = launch();
        assertTrue(((SwitchCompat) next.findViewById(R.id.sb_md)).isChecked());
        assertEquals("Instagram Photo Downloader Service has Started", ShadowToast.getTextOfLatestToast());

        // The first activity can still be used; unchecking its switch clears the saved state and
        // disables the open button.
        serviceSwitch.setChecked(false);
        assertFalse(activity.prefs.getBoolean("switchStatus", true));
        assertFalse(activity.isServiceStart());
        assertFalse(openButton.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Instagram Photo Downloader Service Stop", ShadowToast.getTextOfLatestToast());
    }

    static ResolveInfo handler(String packageName) {
        // Builds a resolution entry that points at an activity named after the package, so the
        // package manager treats a matching intent as startable.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".View";
        return info;
    }

    @Test
    public void openInstagramWithoutTheAppOffersToInstallIt() {
        grantStorage();
        MainActivity activity = launch();
        Application app = RuntimeEnvironment.getApplication();
        // With checking on, starting an intent that nothing resolves throws instead of being
        // recorded.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + INSTAGRAM));
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + INSTAGRAM));
        // At first only the web store link resolves, so accepting the dialog must start that one.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, handler("com.example.browser"));

        activity.findViewById(R.id.imgOpenInstagram).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals("Install Instagram", title(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(dialog.isShowing());

        // Once the market link resolves too, it is the one started.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, handler("com.example.store"));
        activity.findViewById(R.id.imgOpenInstagram).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());

        activity.findViewById(R.id.imgOpenInstagram).performClick();
        dialog = latestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openInstagramWithTheAppLaunchesItOrResubmitsTheClipboard() {
        grantStorage();
        MainActivity activity = launch();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = INSTAGRAM;
        // Installing the package and giving it a launcher activity lets the button resolve and
        // start its main screen.
        shadowOf(app.getPackageManager()).installPackage(instagram);
        ComponentName instagramMain = new ComponentName(INSTAGRAM, INSTAGRAM + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(instagramMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(instagramMain, launcher);
        View openButton = activity.findViewById(R.id.imgOpenInstagram);

        openButton.performClick();
        assertEquals(instagramMain, shadowOf(activity).getNextStartedActivity().getComponent());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, DownloadJobService.class);
        // With DownloadJobService reported as running and a link on the clipboard, the button
        // schedules the job instead of launching the app.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        copy("https://www.instagram.com/p/abc/");
        idle();
        // Drops any job that the copy itself scheduled, so the pending job below comes from the
        // click.
        jobScheduler().cancelAll();
        openButton.performClick();
        assertNotNull(shadowOf(jobScheduler()).getPendingJob(DownloadJobService.DOWNLOAD_JOB_ID));
        assertNull(shadowOf(activity).getNextStartedActivity());

        copy("just some text");
        idle();
        jobScheduler().cancelAll();
        openButton.performClick();
        // The button's rejection text differs from the clipboard listener's text in DownloadTest.
        assertEquals("Oops ! What you doing ?\n Come back to InstaDownloder", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(jobScheduler()).getPendingJob(DownloadJobService.DOWNLOAD_JOB_ID));

        // An empty clipboard, from the button and from the switch, gets the same answer.
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        idle();
        ShadowToast.reset();
        openButton.performClick();
        ((SwitchCompat) activity.findViewById(R.id.sb_md)).setChecked(true);
        // Two toasts: one from the click and one from checking the switch.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Oops ! What you doing ?\n Come back to InstaDownloder", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressStartsMultiSelectAndTapsChangeIt() throws IOException {
        MainActivity activity = launchWithFourFiles();

        // Positions follow launchWithFourFiles, so 1 is c.mp4 and 3 is a.jpg; a long press starts
        // action mode with one selected.
        touch(activity, 1, true);
        assertEquals("1 selected", activity.mActionMode.getTitle());
        touch(activity, 3, false);
        assertEquals("2 selected", activity.mActionMode.getTitle());
        // A second tap on a selected cell toggles it off.
        touch(activity, 3, false);
        assertEquals("1 selected", activity.mActionMode.getTitle());

        // Deselecting the last cell finishes action mode, and mActionMode goes back to null.
        touch(activity, 1, false);
        assertNull(activity.mActionMode);
        // Outside selection mode, a tap does not start it.
        touch(activity, 2, false);
        assertNull(activity.mActionMode);
    }

    @Test
    public void deleteRemovesSelectedFilesAndCancelKeepsThem() throws IOException {
        MainActivity activity = launchWithFourFiles();
        File dir = new File(Environment.getExternalStorageDirectory(), "InstD");

        // Selects d.jpg at 0 and b.png at 2.
        touch(activity, 0, true);
        touch(activity, 2, false);
        activity.mActionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        AlertDialog dialog = latestDialog();
        assertEquals("Delete Item", title(dialog));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancelling keeps all four files on disk but still ends selection.
        assertEquals(4, dir.list().length);
        assertNull(activity.mActionMode);

        touch(activity, 0, true);
        touch(activity, 2, false);
        activity.mActionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The two selected files are gone; a.jpg and c.mp4 remain, and the grid shrinks to two.
        assertEquals(Arrays.asList("a.jpg", "c.mp4"), sorted(dir.list()));
        assertEquals(2, grid(activity).getAdapter().getItemCount());
        assertNull(activity.mActionMode);

        // A selected file that is already gone does not shift the next selection.
        new File(dir, "c.mp4").delete();
        // The grid now holds c.mp4 at 0 and a.jpg at 1; deleting both must still remove a.jpg.
        touch(activity, 0, true);
        touch(activity, 1, false);
        activity.mActionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, dir.list().length);
    }

    static java.util.List<String> sorted(String[] names) {
        // File.list gives no fixed order, so the names are sorted before comparing.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    static Uri providerUri(String name) {
        // The content URI the share is expected to carry for a file of that name in InstD.
        return Uri.parse("content://com.nordanix.ifiledownloader.fileprovider/external/" + name);
    }

    @Test
    public void shareSendsTheSelectedFilesThroughTheFileProvider() throws IOException {
        MainActivity activity = launchWithFourFiles();

        touch(activity, 1, true);
        // One selected file goes out as a single ACTION_SEND inside a chooser.
        activity.mActionMode.getMenu().performIdentifierAction(R.id.action_copy, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(providerUri("c.mp4"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("video/mp4", send.getType());
        assertNull(activity.mActionMode);

        touch(activity, 0, true);
        touch(activity, 3, false);
        activity.mActionMode.getMenu().performIdentifierAction(R.id.action_copy, 0);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Two files go out as ACTION_SEND_MULTIPLE, with their URIs in grid order: d.jpg at 0
        // before a.jpg at 3.
        assertEquals(Arrays.asList(providerUri("d.jpg"), providerUri("a.jpg")), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void optionsMenuOpensHelpSharesTheAppAndRatesIt() {
        grantStorage();
        MainActivity activity = launch();
        // A RoboMenu lets the options menu be inflated and its items selected without a toolbar.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        activity.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http", help.getData().getScheme());

        activity.onOptionsItemSelected(menu.findItem(R.id.action_share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        // The shared text ends with the store details query for this app's package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.nordanix.ifiledownloader"));

        activity.onOptionsItemSelected(menu.findItem(R.id.action_rate));
        assertEquals(Uri.parse("market://details?id=com.nordanix.ifiledownloader"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void bannerIsHiddenWithoutNetwork() {
        grantStorage();
        // No active network is reported, and the launch then hides the banner.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        MainActivity activity = launch();

        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }
}
