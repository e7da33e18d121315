/*
 * Takes a page URL from the intent data, downloads the page with Jsoup and queues image or video
 * downloads through DownloadManager for the URLs found in the body's script data. onHandleIntent
 * passes the URL to getPath, which picks a search by keywords, pulls candidate text out with
 * regexes and hands each web URL it finds to downloadImage or downloadVideo. Those two share the
 * stamp field for file names and set enqueue to the newest download ID. IntentService handles
 * intents one after another on a single worker thread, so getPath calls on one instance do not
 * overlap.
 */
package com.nordanix.ifiledownloader;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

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

public class DownloadService extends IntentService {

    /**
     * Set to the DownloadManager ID of each newly queued request, so after a scan it holds the
     * last one's ID; it starts at 0.
     */
    long enqueue;
    /** The millisecond that the last queued file is named after. */
    long stamp;
    /**
     * Used only as the parent of the named File and as the path in the media scan broadcast; the
     * downloads themselves go to the public InstD directory set on each request.
     */
    File imageRoot = new File(Environment.getExternalStorageDirectory()+"/InstD/");

    public DownloadService() {
        // IntentService uses this name for its worker thread.
        super("DownloadService");
    }

    public DownloadService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //  Here we get the page URL from the intent data

        String clipcontent = intent.getDataString();

        // Shown for every intent, before the page is fetched.
        Toast.makeText(getApplicationContext(), "Old", Toast.LENGTH_SHORT).show();

        Log.d("URL From Intent", clipcontent);

        // Runs synchronously on the worker thread, so the next pending intent waits until this
        // scan returns.
        getPath(clipcontent);
    }

    /**
     * Chooses images or videos by keywords in the body's script data. "GraphSidecar" takes
     * precedence over "video_url". IOException, including HTTP error statuses, and intent data that
     * is no URL end the scan with nothing queued.
     */
    public void getPath(String pathurl) {
        Document doc = null;

        try {

            Log.d("Final URL", pathurl);

            doc = Jsoup.connect(pathurl).get();



            Elements body = doc.getElementsByTag("body");
            Log.d("BODY >>>>", body.toString());

            // Element.data() gives the combined script and other data contents under body, not its
            // visible text, so the keyword checks below see only that data.
            for (Element e : body) {
                String path = e.data();

                Log.d("Body", path);

                Boolean containsImage = path.contains("GraphSidecar");
                Log.d("Graph result", containsImage.toString());

                Boolean videoUrl = path.contains("video_url");
                Log.d("video result", videoUrl.toString());

                if (containsImage == true) {
                    Boolean con_new_image = path.contains("GraphImage");
                    Boolean con_graphvideo = path.contains("GraphVideo");

                    // Mixed case: every GraphImage display_url is queued first, then every
                    // video_url, in two passes over the same text.
                    if (con_new_image == true && con_graphvideo == true) {
                        List<String> tList_url_New = new ArrayList<>();
                        List<String> tList_videourl = new ArrayList<>();
                        String reg2_image = "\\p{Punct}__typename\\p{Punct}:\\p{Punct}GraphImage\\p{Punct}(.*?)\\p{Punct}display_url\\p{Punct}:\\p{Punct}(.*?)\"";
                        Pattern pat = Pattern.compile(reg2_image);

                        Matcher mat = pat.matcher(path);

                        int imageIndex = 0;

                        // find(int) resets the matcher and searches from that index; resuming one
                        // past the last match start makes the next match begin at a later
                        // GraphImage marker. The lazy gaps cannot cross line breaks, since dot
                        // excludes them by default.
                        while (mat.find(imageIndex)) {

                            String start = mat.group(2);

                            // Only the display_url value is searched for web URLs, not the lazy
                            // gap before display_url.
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

                        int videoIndex = 0;
                        // Here the whole match, including the video_url key, is searched for web
                        // URLs rather than only the captured group.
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

                        Log.d("Result", "Mix Graph");


                    } else if (con_new_image == true) {
                        List<String> tList_url_New = new ArrayList<>();

                        String reg2_image = "\\p{Punct}__typename\\p{Punct}:\\p{Punct}GraphImage\\p{Punct}(.*?)\\p{Punct}display_url\\p{Punct}:\\p{Punct}(.*?)\"";
                        Pattern pat = Pattern.compile(reg2_image);

                        Matcher mat = pat.matcher(path);

                        int imageIndex = 0;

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

                        Log.d("Result", "Image Graph");


                    } else {
                        // Sidecar text without GraphImage: only video_url values are queued.
                        List<String> tList_videourl = new ArrayList<>();
                        String reg2_video = "\\p{Punct}video_url\\p{Punct}:\\p{Punct}(.*?)\"";
                        Pattern pat = Pattern.compile(reg2_video);
                        Matcher mat = pat.matcher(path);

                        int videoIndex = 0;

                        while (mat.find(videoIndex)) {

                            // Whole match, not group 1, is handed to the URL search.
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

                        Log.d("Result", "Video Graph");

                    }

                } else if (videoUrl == true) {
                    Toast.makeText(getApplicationContext(),"Video Post",Toast.LENGTH_SHORT).show();
                    Log.d("Result", "video");
                    String reg2_ivideo = "\\p{Punct}video_url\\p{Punct}:\\p{Punct}(.*?)\"";
                    Pattern pat1 = Pattern.compile(reg2_ivideo);

                    Matcher mat1 = pat1.matcher(path);

                    // Plain find() continues after the end of the previous match, so matches in
                    // this loop do not overlap.
                    while (mat1.find()) {
                        String start = mat1.group();
                        Matcher matcher = Patterns.WEB_URL.matcher(start);
                        while (matcher.find()) {
                            String url_1 = matcher.group();
                            downloadVideo(url_1);
                        }
                    }

                } else {
                    // Fallback when neither keyword appears; if no display_url is found either,
                    // nothing is queued.
                    Toast.makeText(getApplicationContext(),"Image Post",Toast.LENGTH_SHORT).show();
                    Log.d("Result", "image");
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
                            Log.d("Imageurl", url_1);
                        }

                    }
                }
            }

        } catch (IOException | IllegalArgumentException e) {
            // Errors are only logged; downloads queued before the failure stay queued.
            e.printStackTrace();
        }
    }

    // Queues an image download into the InstD folder
    void downloadImage(String eachurl){

        // Only the file name is used, for example "1500000000000_InstImage.jpg". A second download
        // queued in the same millisecond takes the next one, so names do not repeat.
        stamp = Math.max(System.currentTimeMillis(), stamp + 1);
        File destinationi = new File(imageRoot, stamp + "_InstImage.jpg");
        DownloadManager dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);

        Uri uri = Uri.parse(eachurl);

        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle("Image");
        request.setMimeType("image/*");
        request.setDescription("Downloading");
        request.setDestinationInExternalPublicDir("InstD",destinationi.getName());
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // The request goes to the system download service, which fetches the file after this
        // method returns.
        enqueue = dm.enqueue(request);

        // Asks the media scanner to scan the folder right away, before the queued file has
        // arrived.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageRoot)));
    }


    // Queues a video download into the InstD folder
    void downloadVideo(String eachurl) {

        // Shares stamp with downloadImage, so images and videos in one scan get distinct prefixes:
        // an image named 1500000000000_InstImage.jpg followed in the same millisecond by a video
        // gives 1500000000001_InstVideo.mp4.
        stamp = Math.max(System.currentTimeMillis(), stamp + 1);
        File destinationi = new File(imageRoot, stamp + "_InstVideo.mp4");
        DownloadManager dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);

        Uri uri = Uri.parse(eachurl);

        // Unlike the image request, no MIME type is set here.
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
