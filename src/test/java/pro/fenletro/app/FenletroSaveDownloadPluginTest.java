/*
 * Drives the download plugin end to end against a local HTTP server that streams a 4 MiB random
 * body and stalls at its middle until a latch opens, which lets a test catch a job at exactly
 * half. A download takes three steps: the web call, the file picker answered with a temp file, and
 * the service started from the intent the app sent. Tests then read progress through
 * getDownloadStatus and events, and check the file, the Range headers the server saw and the
 * persisted job.
 */
package pro.fenletro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FenletroSaveDownloadPluginTest {

    private static final String PLUGIN = "FenletroSaveDownload";
    /**
     * The server writes 64 KB chunks, so 4 MiB is 64 chunks and HALF (2,097,152) is the start of
     * chunk 32. The stall therefore falls on a chunk boundary, and the app holds exactly HALF
     * bytes while it waits.
     */
    private static final int SIZE = 4 * 1024 * 1024;
    private static final int HALF = SIZE / 2;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final byte[] body = new byte[SIZE];
    /**
     * Written by the server's handler thread and read by the test thread, hence a concurrent list.
     * Only requests that carry a Range header are recorded, so a fresh download adds nothing.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /** The server stalls at the middle of the body until this opens. */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private AppDriver app;
    private File file;
    private Intent picker;
    private MovieFileDownloadService service;

    @Before
    public void setUp() throws Exception {
        // A fixed seed gives the same body in every run, and random bytes make any misplaced chunk
        // show up in the byte comparison.
        new Random(7).nextBytes(body);
        server = AppDriver.serve(body, gate, ranges);
        app = AppDriver.launch();
        file = new File(temp.getRoot(), "picked");
    }

    @After
    public void tearDown() {
        // Opening the latch first releases a handler still waiting at the middle before the server
        // is stopped with no delay.
        gate.countDown();
        server.stop(0);
    }

    @Test
    public void savesTheDownloadToThePickedFile() throws Exception {
        // The gate opens before the start, so this download streams straight through without a
        // stall.
        gate.countDown();
        // Subscribing before the download starts means no progress event is missed.
        String events = app.listen(PLUGIN, "downloadStatusChange");

        String call = startDownload("/file", "movie.mp4");

        // The picker's MIME type follows the suggested name: .mp4 here, .mkv in the next test.
        assertEquals("video/mp4", picker.getType());
        AppDriver.Answer answer = app.await(call);
        assertTrue(answer.data.getBoolean("saved"));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // At least one event must report the full 4 MiB as both downloaded and total; earlier
        // events may carry partial counts.
        assertTrue(app.answers(events).stream().anyMatch(event ->
                event.data.optLong("bytesDownloaded") == SIZE && event.data.optLong("totalBytes") == SIZE));
    }

    @Test
    public void pausesAndResumesFromTheBytesOnDisk() throws Exception {
        String call = startDownload("/file", "movie.mkv");
        assertEquals("video/x-matroska", picker.getType());
        // With the gate shut, the server stops at 2 MiB, so the count settles at HALF instead of
        // passing it.
        AppDriver.waitUntil(() -> status().optLong("bytesDownloaded") == HALF);
        // The count saved for a restart at 2 MiB is never ahead of the bytes in the file.
        AppDriver.waitUntil(() -> MovieDownloadEngine.getPersistedBytesDownloaded(app.activity) == HALF);
        assertEquals(HALF, file.length());

        // Pausing before the gate opens means the app has dropped the connection by the time the
        // server writes again; that write fails and the handler swallows it.
        app.call(PLUGIN, "pauseDownload", "{}");
        gate.countDown();
        AppDriver.waitUntil(() -> "paused".equals(status().getString("status")));
        assertTrue(app.call(PLUGIN, "resumeDownload", "{}").success);

        assertTrue(app.await(call).data.getBoolean("saved"));
        // One recorded header: the first request had no Range, and the resume asked from byte
        // 2,097,152 onward. That request starts its loop at HALF, meets the gate already open and
        // streams the second half.
        assertEquals(List.of("bytes=" + HALF + "-"), ranges);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void resumesAPersistedJobThroughTheServiceAfterARestart() throws Exception {
        gate.countDown();
        // The first half on disk plus a persisted job with the matching count is the state a
        // paused download leaves behind.
        Files.write(file.toPath(), Arrays.copyOf(body, HALF));
        Context context = app.activity.getApplicationContext();
        MovieDownloadEngine.persistJob(context, AppDriver.url(server, "/file"), Uri.fromFile(file), "movie.mkv");
        MovieDownloadEngine.setBytesDownloaded(HALF);
        // A new process: the job is on disk, the engine idle.
        MovieDownloadEngine.resetProgress();
        // With progress reset, the status comes from the persisted job, so it reads paused and not
        // idle.
        assertEquals("paused", status().getString("status"));

        // send and not call, because the answer only comes once the service started on the next
        // line finishes the download.
        String call = app.send(PLUGIN, "resumeDownload", "{}");
        startService();

        assertTrue(app.await(call).data.getBoolean("saved"));
        assertEquals(List.of("bytes=" + HALF + "-"), ranges);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void cancelStopsTheStreamAndClearsTheJob() throws Exception {
        String call = startDownload("/file", "movie.mkv");
        AppDriver.waitUntil(() -> status().optLong("bytesDownloaded") == HALF);

        assertTrue(app.call(PLUGIN, "cancelDownload", "{}").success);
        // The download call is awaited before the gate opens, so its answer cannot come from the
        // stream reaching the end.
        AppDriver.Answer download = app.await(call);
        gate.countDown();
        AppDriver.waitUntil(() -> shadowOf(service).isStoppedBySelf());

        assertTrue(download.success);
        // A cancel resolves the original download call successfully but with empty data, unlike a
        // completed save, which carries saved.
        assertEquals(0, download.data.length());
        assertEquals("idle", status().getString("status"));
        assertNull(MovieDownloadEngine.getPersistedDestination(app.activity));
        // No more than the bytes counted before the cancel ever reach the file.
        assertTrue(file.length() <= HALF);
    }

    @Test
    public void failsInsteadOfHangingWhenTheStreamGoesSilent() throws Exception {
        // The server stalls at the middle and sends nothing more for a minute.
        AppDriver.Answer download = app.await(startDownload("/file", "movie.mkv"));

        // The gate never opens here, so the server blocks at the middle and the app must end the
        // call with a rejection on its own.
        assertFalse(download.success);
        AppDriver.waitUntil(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("idle", status().getString("status"));
    }

    @Test
    public void reportsTheStatusBeforeDuringAndAfter() throws Exception {
        JSObject before = status();
        assertEquals("idle", before.getString("status"));
        assertEquals(0, before.getLong("bytesDownloaded"));

        String call = startDownload("/file", "movie.mkv");
        AppDriver.waitUntil(() -> status().optLong("bytesDownloaded") == HALF);
        JSObject during = status();
        assertEquals("downloading", during.getString("status"));
        assertEquals(SIZE, during.getLong("totalBytes"));

        gate.countDown();
        app.await(call);
        JSObject after = status();
        assertEquals("idle", after.getString("status"));
        assertEquals(0, after.getLong("bytesDownloaded"));
        // After the job ends, the total is dropped from the status entirely and not reported as
        // zero.
        assertFalse(after.has("totalBytes"));
    }

    @Test
    public void rejectsWhatItCannotDownload() throws Exception {
        gate.countDown();
        // Each rejection is checked by its message: no job to resume, no url, a picker the user
        // dismissed, and a server answering 404.
        assertEquals("No paused download", app.call(PLUGIN, "resumeDownload", "{}").data.getString("message"));
        assertEquals("url required", app.call(PLUGIN, "downloadToUserFile", "{}").data.getString("message"));

        String cancelled = app.send(PLUGIN, "downloadToUserFile", "{\"url\":\"" + AppDriver.url(server, "/file") + "\"}");
        answerPicker(Activity.RESULT_CANCELED);
        assertEquals("cancelled", app.await(cancelled).data.getString("message"));

        AppDriver.Answer missing = app.await(startDownload("/missing", "movie.mkv"));
        assertFalse(missing.success);
        assertEquals("HTTP 404", missing.data.getString("message"));
    }

    /**
     * The steps must run in this order: the picker request appears only after the send, and the
     * service intent only after the picker returns a file.
     */
    private String startDownload(String path, String filename) {
        String call = app.send(PLUGIN, "downloadToUserFile",
                "{\"url\":\"" + AppDriver.url(server, path) + "\",\"filename\":\"" + filename + "\"}");
        answerPicker(Activity.RESULT_OK);
        startService();
        return call;
    }

    /** Plays the CREATE_DOCUMENT picker: the user picks a file in the temp folder, or cancels. */
    private void answerPicker(int resultCode) {
        ShadowActivity activity = shadowOf(app.activity);
        // The picker request may not exist yet when this runs, so it waits while pumping the main
        // looper; the captured intent stays in picker for the MIME type checks.
        AppDriver.waitUntil(() -> activity.peekNextStartedActivityForResult() != null);
        picker = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The same file URI goes back with both result codes; with RESULT_CANCELED the plugin is
        // expected to reject with cancelled.
        activity.receiveResult(picker, resultCode, new Intent().setData(Uri.fromFile(file)));
    }

    /** Starts the download service from the intent that the app sent, as Android would. */
    private void startService() {
        // Robolectric only records a started service, so the test builds it from that intent and
        // runs onCreate and onStartCommand itself. The instance is kept for the isStoppedBySelf
        // checks.
        AppDriver.waitUntil(() -> shadowOf(app.activity.getApplication()).peekNextStartedService() != null);
        Intent intent = shadowOf(app.activity.getApplication()).getNextStartedService();
        service = Robolectric.buildService(MovieFileDownloadService.class, intent).create().startCommand(0, 1).get();
    }

    private JSObject status() {
        return app.call(PLUGIN, "getDownloadStatus", "{}").data;
    }
}
