/*
 * Drives the download path against a local HTTP server that serves each registered post page as
 * HTML embedding a window._sharedData JSON object. The server starts on a free port before each
 * test and reads the pages map, which post fills. runJob hands a link to DownloadJobService and
 * collects result codes, and queued reads back what the shadow DownloadManager received. The tests
 * check which media URLs each post kind yields, that failed pages report nothing, and that the
 * clipboard route and DownloadService reach the same queue.
 */
package com.nordanix.ifiledownloader;

import static com.nordanix.ifiledownloader.MainActivityTest.copy;
import static com.nordanix.ifiledownloader.MainActivityTest.grantStorage;
import static com.nordanix.ifiledownloader.MainActivityTest.idle;
import static com.nordanix.ifiledownloader.MainActivityTest.jobScheduler;
import static com.nordanix.ifiledownloader.MainActivityTest.launchScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestShadows.LegacyDownloadRequest.class, TestShadows.WorkRecordingJobScheduler.class})
public class DownloadTest {
    // Post kinds as JSON: a lone image node, and a video node that carries both a display_url and
    // a video_url, of which only the video_url is expected in the queue.
    static final String IMAGE = "{\"__typename\":\"GraphImage\",\"display_url\":\"https://cdn.example.com/one.jpg\"}";
    static final String VIDEO = "{\"__typename\":\"GraphVideo\",\"display_url\":\"https://cdn.example.com/v.jpg\",\"video_url\":\"https://cdn.example.com/v.mp4\"}";
    // A sidecar holds its children under edges; the cover's display_url is never expected, only
    // each child's own file.
    static final String MIXED = sidecar("{\"__typename\":\"GraphImage\",\"display_url\":\"https://cdn.example.com/s1.jpg\"}",
            "{\"__typename\":\"GraphVideo\",\"display_url\":\"https://cdn.example.com/s2.jpg\",\"video_url\":\"https://cdn.example.com/s2.mp4\"}");
    static final String IMAGES = sidecar("{\"__typename\":\"GraphImage\",\"display_url\":\"https://cdn.example.com/i1.jpg\"}",
            "{\"__typename\":\"GraphImage\",\"display_url\":\"https://cdn.example.com/i2.jpg\"}");
    // These video children have no display_url, and they are still expected by their video_url.
    static final String VIDEOS = sidecar("{\"__typename\":\"GraphVideo\",\"video_url\":\"https://cdn.example.com/w1.mp4\"}",
            "{\"__typename\":\"GraphVideo\",\"video_url\":\"https://cdn.example.com/w2.mp4\"}");

    // Maps a request path to its JSON. The handler reads it on the server's thread, so an entry
    // must be put before the job fetches the page.
    final Map<String, String> pages = new HashMap<>();
    // Result codes in delivery order, appended by the callback set in runJob.
    final List<Integer> results = new ArrayList<>();
    HttpServer server;

    static String sidecar(String... nodes) {
        return "{\"__typename\":\"GraphSidecar\",\"display_url\":\"https://cdn.example.com/cover.jpg\",\"edges\":["
                + String.join(",", nodes) + "]}";
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which post reads back; a backlog of 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String json = pages.get(exchange.getRequestURI().getPath());
            // An unknown path still gets a page, with the text null where the JSON goes, so only
            // the 404 status marks it as missing.
            byte[] body = ("<html><body><p>post</p><script>window._sharedData = " + json + ";</script></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(json == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** A post page served at /instagram/p/NAME/. */
    String post(String name, String json) {
        // The key must equal the request path exactly, trailing slash included, or the handler
        // answers 404.
        pages.put("/instagram/p/" + name + "/", json);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/instagram/p/" + name + "/";
    }

    /** Hands the job the intent that DownloadJobService.enqueueWork builds, as JobIntentService does. */
    void runJob(String url) {
        // The callback is bound to the main looper, so results arrive only when idle drains it
        // after the job.
        ServiceResultReceiver receiver = new ServiceResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setReceiver((code, data) -> results.add(code));
        Intent work = new Intent(RuntimeEnvironment.getApplication(), DownloadJobService.class)
                .putExtra(DownloadJobService.RECEIVER, receiver)
                .putExtra("CLIP_BOARD", url);
        // onHandleWork is called directly, so the whole job runs synchronously on the test thread
        // instead of through the scheduler.
        Robolectric.buildService(DownloadJobService.class).create().get().onHandleWork(work);
        idle();
    }

    /** Each queued request as "Title URL", checking that it goes to InstD under the name of its kind. */
    static List<String> queued() {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE));
        List<String> requests = new ArrayList<>();
        // Assumes the shadow numbers requests from 0 in enqueue order, so the list follows the
        // queue order.
        for (int id = 0; id < downloads.getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
            // Any title other than Image is checked as a video file.
            String name = "Image".equals(request.getTitle()) ? "_InstImage\\.jpg" : "_InstVideo\\.mp4";
            String destination = request.getDestination().getPath();
            // For example, a path ending /InstD/42_InstImage.jpg matches; the + also accepts a
            // doubled slash after InstD.
            assertTrue(destination, destination.matches(".*/InstD/+\\d+" + name));
            requests.add(request.getTitle() + " " + request.getUri());
        }
        return requests;
    }

    @Test
    public void copiedLinkIsQueuedAndEndsInTheDownloadedToast() {
        grantStorage();
        ActivityController<MainActivity> screen = launchScreen();
        String url = post("link", IMAGE);

        copy(url);
        idle();
        // The recording shadow keeps the work intent the activity enqueued, so the job can run
        // with exactly the extras the activity set.
        Intent work = ((TestShadows.WorkRecordingJobScheduler) Shadow.extract(jobScheduler())).lastWork;
        assertNotNull(shadowOf(jobScheduler()).getPendingJob(DownloadJobService.DOWNLOAD_JOB_ID));
        assertEquals(url, work.getStringExtra("CLIP_BOARD"));
        assertSame(ServiceResultReceiver.class, work.getParcelableExtra(DownloadJobService.RECEIVER).getClass());

        Robolectric.buildService(DownloadJobService.class).create().get().onHandleWork(work);
        idle();
        assertEquals(Arrays.asList("Image https://cdn.example.com/one.jpg"), queued());
        // The toast shows only after idle has run what the job posted to the main looper.
        assertEquals("downloaded", ShadowToast.getTextOfLatestToast());

        // Clears the job left by the first copy, so the null checks below see only jobs scheduled
        // afterwards.
        jobScheduler().cancelAll();
        // Text that is not a link gets a rejection toast and schedules no job.
        copy("Look at this cat");
        idle();
        assertEquals("Oops ! What you doing ?\n Come back to InstD", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(jobScheduler()).getPendingJob(DownloadJobService.DOWNLOAD_JOB_ID));

        // A copied picture holds no text: it gets the same answer.
        ShadowToast.reset();
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newRawUri("picture", Uri.parse("content://media/external/images/media/1")));
        idle();
        assertEquals("Oops ! What you doing ?\n Come back to InstD", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(jobScheduler()).getPendingJob(DownloadJobService.DOWNLOAD_JOB_ID));

        // A closed screen no longer takes copied links.
        screen.destroy();
        // Once the screen is destroyed, the same valid link schedules nothing.
        copy(url);
        idle();
        assertNull(shadowOf(jobScheduler()).getPendingJob(DownloadJobService.DOWNLOAD_JOB_ID));
    }

    @Test
    public void eachPostKindQueuesItsFilesAndReportsOnce() {
        // Each job fetches its own page, and the queue builds up across all five, so the order is
        // checked as a whole.
        runJob(post("image", IMAGE));
        runJob(post("video", VIDEO));
        runJob(post("mixed", MIXED));
        runJob(post("images", IMAGES));
        runJob(post("videos", VIDEOS));

        assertEquals(Arrays.asList(
                "Image https://cdn.example.com/one.jpg",
                "Video https://cdn.example.com/v.mp4",
                "Image https://cdn.example.com/s1.jpg", "Video https://cdn.example.com/s2.mp4",
                "Image https://cdn.example.com/i1.jpg", "Image https://cdn.example.com/i2.jpg",
                "Video https://cdn.example.com/w1.mp4", "Video https://cdn.example.com/w2.mp4"), queued());
        // One 123 per post, whether it queued one file or two.
        assertEquals(Arrays.asList(123, 123, 123, 123, 123), results);
    }

    @Test
    public void unreachablePageQueuesNothingAndReportsNothing() throws IOException {
        int closedPort;
        // Binding port 0 and then closing the socket leaves a port with no listener, so the second
        // link fails at connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        // A path with no pages entry, answered 404; the next two are a closed port and plain
        // words.
        runJob("http://127.0.0.1:" + server.getAddress().getPort() + "/instagram/p/gone/");
        runJob("http://127.0.0.1:" + closedPort + "/instagram/p/x/");
        runJob("Saw this on Instagram");

        assertEquals(0, queued().size());
        // None of the three failures reports a result code.
        assertEquals(0, results.size());
    }

    @Test
    public void downloadServiceQueuesThePageFromItsIntentData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getServiceInfo throws NameNotFoundException unless the manifest declares
        // DownloadService, which stops the test early.
        app.getPackageManager().getServiceInfo(new ComponentName(app, DownloadService.class), 0);
        Intent intent = new Intent(app, DownloadService.class).setData(Uri.parse(post("video", VIDEO)));

        // DownloadService takes the link from the intent's data, not from an extra.
        Robolectric.buildService(DownloadService.class, intent).create().get().onHandleIntent(intent);

        assertEquals(Arrays.asList("Video https://cdn.example.com/v.mp4"), queued());
        assertEquals("Video Post", ShadowToast.getTextOfLatestToast());

        Intent words = new Intent(app, DownloadService.class).setData(Uri.parse("Saw this on Instagram"));
        Robolectric.buildService(DownloadService.class, words).create().get().onHandleIntent(words);
        // Still 1: the data that is not a link added nothing to the request already queued.
        assertEquals(1, queued().size());
    }
}
