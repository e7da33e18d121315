package com.nordanix.ifiledownloader;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;
import android.util.Patterns;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Runs each queued job on a background thread. The page URL arrives in the "CLIP_BOARD" extra, and
 * any downloads go through the system DownloadManager.
 */
public class DownloadJobService extends JobIntentService {
    private static final String TAG = "DownloadJobService";
    private static final String ACTION_DOWNLOAD = "action.DOWNLOAD_DATA";
    /**
     * JobIntentService requires one job ID per service class, so every enqueueWork call for this
     * class must pass this same value.
     */
    static final int DOWNLOAD_JOB_ID = 1000;

    /**
     * Holds only the ID from the most recent DownloadManager.enqueue call. Each queued download
     * overwrites it.
     */
    long enqueue;
    /** The millisecond that the last queued file is named after. */
    long stamp;
    /**
     * The downloads themselves are placed by setDestinationInExternalPublicDir. This File gives
     * the folder the media scan broadcast points at.
     */
    File imageRoot = new File(Environment.getExternalStorageDirectory()+"/InstD/");

    private ResultReceiver mResultReceiver;

    public static final String RECEIVER = "receiver";
    public static final int SHOW_RESULT = 123;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // We have received work to do.  The system or framework is already
        // holding a wake lock for us at this point, so we can just go.

        String clipcontent = intent.getStringExtra("CLIP_BOARD");
        mResultReceiver = intent.getParcelableExtra(RECEIVER);

        // Log.d throws on a null message, so a job without the "CLIP_BOARD" extra fails here
        // before any network access.
        Log.d("URL From Intent", clipcontent);

        enqueue = -1;
        getPath(clipcontent);
        // enqueue holds a DownloadManager ID only once a download was queued for this job.
        if (enqueue != -1) {
            mResultReceiver.send(SHOW_RESULT, new Bundle());
        }
    }

    /**
     * The ServiceResultReceiver travels as the RECEIVER extra and the page URL as "CLIP_BOARD".
     * onHandleWork reads both, and sends SHOW_RESULT to the receiver once downloads are queued.
     */
    public static void enqueueWork(Context context, ServiceResultReceiver receiver,String path) {
        Intent intent = new Intent(context, DownloadJobService.class);
        intent.putExtra(RECEIVER, receiver);
        intent.putExtra("CLIP_BOARD",path);
        intent.setAction(ACTION_DOWNLOAD);
        enqueueWork(context,DownloadJobService.class,DOWNLOAD_JOB_ID,intent);
    }

    /**
     * Fetches the page and picks which URLs to download by keywords in the body's script data.
     * "GraphSidecar" is checked before "video_url", so a page with both takes the first branch.
     * Network and HTTP errors, and clipboard text that is no URL, end in the catch with nothing
     * queued.
     */
    public void getPath(String pathurl) {
        Document doc = null;

        try {
            Log.d("Final URL", pathurl);

            doc = Jsoup.connect(pathurl).get();



            Elements body = doc.getElementsByTag("body");
            Log.d("BODY >>>>",body.toString());

            for(Element e : body) {
                // Element.data() returns script and style contents rather than visible text. The
                // keywords and URLs searched below live in that embedded data.
                String path = e.data();
                Log.d("Body",path);

                Boolean containsImage = path.contains("GraphSidecar");
                Log.d("Graph result",containsImage.toString());

                Boolean videoUrl = path.contains("video_url");
                Log.d("video result",videoUrl.toString());

                if (containsImage==true) {
                    Boolean con_new_image= path.contains("GraphImage");
                    Boolean con_graphvideo = path.contains("GraphVideo");

                    // Both kinds present: images are queued through downloadImage, then videos
                    // through downloadVideo, in two separate passes over the same text.
                    if(con_new_image ==true && con_graphvideo ==true){
                        List<String> tList_url_New = new ArrayList<>();
                        List<String> tList_videourl = new ArrayList<>();
                        String reg2_image = "\\p{Punct}__typename\\p{Punct}:\\p{Punct}GraphImage\\p{Punct}(.*?)\\p{Punct}display_url\\p{Punct}:\\p{Punct}(.*?)\"";
                        Pattern pat = Pattern.compile(reg2_image);

                        Matcher mat = pat.matcher(path);

                        int imageIndex =0;

                        // find(int) resets the matcher and searches from the given index. Resuming
                        // at one past the last match start always moves forward, so the loop ends.
                        // A later match may begin inside the previous one.
                        while (mat.find(imageIndex)) {

                            String start = mat.group(2);

                            // Only the display_url value is searched for web URLs. The lazy gap
                            // after the type name can contain other URLs, which are not queued.
                            Matcher matcher = Patterns.WEB_URL.matcher(start);
                            while (matcher.find()) {
                                String url = matcher.group();

                                downloadImage(url);

                                tList_url_New.add(url);
                                Log.d("url", pathurl);

                            }
                            imageIndex = mat.start();
                            imageIndex++;
                        }

                        //Image and Video Url////
                        String reg2_ivideo = "\\p{Punct}video_url\\p{Punct}:\\p{Punct}(.*?)\"";
                        Pattern pat1 = Pattern.compile(reg2_ivideo);

                        Matcher mat1 = pat1.matcher(path);

                        int videoIndex =0;
                        while (mat1.find(videoIndex)) {

                            String start = mat1.group();

                            Matcher matcher = Patterns.WEB_URL.matcher(start);
                            while (matcher.find()) {
                                String url = matcher.group();

                                downloadVideo(url);
                                tList_videourl.add(url);
                            }
                            videoIndex = mat1.start();
                            videoIndex++;
                        }

                        Log.d("Result","Mix Graph");

                    }
                   else if(con_new_image==true) {
                        List<String> tList_url_New = new ArrayList<>();

                        String reg2_image = "\\p{Punct}__typename\\p{Punct}:\\p{Punct}GraphImage\\p{Punct}(.*?)\\p{Punct}display_url\\p{Punct}:\\p{Punct}(.*?)\"";
                        Pattern pat = Pattern.compile(reg2_image);

                        Matcher mat = pat.matcher(path);

                        int imageIndex =0;

                        while (mat.find(imageIndex)) {

                            String start = mat.group(2);

                            Matcher matcher = Patterns.WEB_URL.matcher(start);
                            while (matcher.find()) {
                                String url = matcher.group();

                                downloadImage(url);
                                tList_url_New.add(url);
                                Log.d("url", url);

                            }
                            imageIndex = mat.start();
                            imageIndex++;
                        }

                        Log.d("Result","Image Graph");

                    }
                    else {
                        List<String> tList_videourl = new ArrayList<>();
                        String reg2_video = "\\p{Punct}video_url\\p{Punct}:\\p{Punct}(.*?)\"";
                        Pattern pat = Pattern.compile(reg2_video);
                        Matcher mat = pat.matcher(path);

                        int videoIndex =0;

                        while (mat.find(videoIndex)) {

                            String start = mat.group();

                            Matcher matcher = Patterns.WEB_URL.matcher(start);
                            while (matcher.find()) {
                                String url = matcher.group();

                                downloadVideo(url);

                                tList_videourl.add(url);
                            }
                            videoIndex = mat.start();
                            videoIndex++;
                        }

                        Log.d("Result","Video Graph");
                    }

                }
                else if (videoUrl ==true){
                    Log.d("Result","video");
                    String reg2_ivideo = "\\p{Punct}video_url\\p{Punct}:\\p{Punct}(.*?)\"";
                    Pattern pat1 = Pattern.compile(reg2_ivideo);

                    Matcher mat1 = pat1.matcher(path);

                    // Plain find() continues after the end of the previous match, so matches here
                    // never overlap.
                    while (mat1.find()) {
                        String start = mat1.group();
                        Matcher matcher = Patterns.WEB_URL.matcher(start);
                        while (matcher.find()) {
                            String url_1 = matcher.group();
                            downloadVideo(url_1);
                        }
                    }

                }
                else {
                    // Neither keyword is present, so every display_url value is queued as an
                    // image.
                    Log.d("Result","image");
                    String reg = "\\p{Punct}display_url\\p{Punct}:\\p{Punct}(.*?)\"";

                        Pattern pat = Pattern.compile(reg);

                            Matcher mat = pat.matcher(path);
                            Log.d("simatcher", mat.toString());

                            while (mat.find()) {
                                String path1 = mat.group();
                                Log.d("simatcher path", path1.toString());

                                Matcher matcher = Patterns.WEB_URL.matcher(path1);
                                while (matcher.find()) {
                                    String url_1 = matcher.group();
                                    downloadImage(url_1);
                                    Log.d("Imageurl",url_1);
                                }
                            }
                }
            }

        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    // Queues an image download into the InstD folder
    void downloadImage(String eachurl){

        // Only the name of this File is used. The millisecond prefix gives, for example,
        // "1500000000000_InstImage.jpg". A second call in the same millisecond takes the next one,
        // so names do not repeat.
        stamp = Math.max(System.currentTimeMillis(), stamp + 1);
        File destinationi = new File(imageRoot, stamp + "_InstImage.jpg");
        DownloadManager dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);

        Uri uri = Uri.parse(eachurl);

        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle("Image");
        request.setMimeType("image/*");
        request.setDescription("Downloading");
        // Resolves to the public "InstD" directory under external storage, the same folder as
        // imageRoot.
        request.setDestinationInExternalPublicDir("InstD",destinationi.getName());
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        enqueue = dm.enqueue(request);

        // enqueue returns before the download finishes, so this scan request covers the folder as
        // it is now. The finished file is indexed through allowScanningByMediaScanner.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageRoot)));
    }


    // Queues a video download into the InstD folder
    void downloadVideo(String eachurl) {

        // Same naming as downloadImage with a video suffix.
        stamp = Math.max(System.currentTimeMillis(), stamp + 1);
        File destinationi = new File(imageRoot, stamp + "_InstVideo.mp4");
        DownloadManager dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);

        Uri uri = Uri.parse(eachurl);

        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle("Video");
        request.setDescription("Downloading");
        request.setDestinationInExternalPublicDir("/InstD",destinationi.getName());
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        enqueue = dm.enqueue(request);

        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageRoot)));
    }
}
