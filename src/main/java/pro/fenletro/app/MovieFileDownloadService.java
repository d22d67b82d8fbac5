/*
 * Runs one HTTP download on a background thread inside a foreground service and writes the bytes
 * into a content Uri, resuming from the largest byte count it knows of. The static start and
 * startResume helpers record state in MovieDownloadEngine and send an intent; onStartCommand reads
 * the extras, shows the notification, takes a wake lock and hands off to runDownloadLoop. The loop
 * calls streamHttpUrlToContentUri, which polls MovieDownloadEngine's cancel and pause flags
 * between reads and reports them by throwing private exceptions. A pause parks the thread on the
 * shared pauseLock until the status leaves PAUSED, after which a new connection is opened with a
 * Range request.
 */
package pro.fenletro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import androidx.core.app.NotificationCompat;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Foreground service that streams a download into a content Uri, with pause, resume and cancel support.
 */
public class MovieFileDownloadService extends Service {

    /**
     * Shared by startForeground and updateNotification, so each status change replaces the one
     * visible notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 41001;
    private static final String CHANNEL_ID = "fenletro_movie_download";
    public static final String EXTRA_SOURCE_URL = "sourceUrl";
    public static final String EXTRA_DESTINATION_URI = "destinationUri";
    public static final String EXTRA_FILENAME = "filename";
    /**
     * When true, onStartCommand persists the job again, because the intent came from startResume
     * rather than from a fresh start.
     */
    public static final String EXTRA_RESUME_ONLY = "resumeOnly";

    /**
     * Held only while a download thread runs; it is acquired in onStartCommand and released in
     * that thread's finally block.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Static so that resumeIfWaiting, which has no service instance, can notify the thread blocked
     * in waitUntilResumedOrCancelled.
     */
    private static final Object pauseLock = new Object();

    /**
     * Resets progress and persists the job before the intent is sent, so the worker starts
     * counting from zero and startResume can later find the url, destination and filename.
     */
    public static void start(Context context, String sourceUrl, Uri destinationUri, String filename) {
        MovieDownloadEngine.resetProgress();
        MovieDownloadEngine.markDownloading();
        MovieDownloadEngine.persistJob(context, sourceUrl, destinationUri, filename);

        Intent intent = new Intent(context, MovieFileDownloadService.class);
        intent.putExtra(EXTRA_SOURCE_URL, sourceUrl);
        intent.putExtra(EXTRA_DESTINATION_URI, destinationUri.toString());
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_RESUME_ONLY, false);
        startServiceInternal(context, intent);
    }

    /**
     * Rebuilds the job from persisted values and does nothing when no url or destination was
     * saved; hydrateBytesFromPrefs restores the byte count so that resolveResumeOffset can use it.
     */
    public static void startResume(Context context) {
        String url = MovieDownloadEngine.getPersistedUrl(context);
        Uri destination = MovieDownloadEngine.getPersistedDestination(context);
        String filename = MovieDownloadEngine.getPersistedFilename(context);
        if (url == null || destination == null) {
            return;
        }
        MovieDownloadEngine.markDownloading();
        MovieDownloadEngine.hydrateBytesFromPrefs(context);

        Intent intent = new Intent(context, MovieFileDownloadService.class);
        intent.putExtra(EXTRA_SOURCE_URL, url);
        intent.putExtra(EXTRA_DESTINATION_URI, destination.toString());
        intent.putExtra(EXTRA_FILENAME, filename != null ? filename : "video.mkv");
        intent.putExtra(EXTRA_RESUME_ONLY, true);
        startServiceInternal(context, intent);
    }

    /**
     * On O and later the service is started with startForegroundService, which is why
     * onStartCommand calls startForeground before any work begins.
     */
    private static void startServiceInternal(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Only wakes the waiter, which rechecks the status in a loop and keeps waiting unless
     * MovieDownloadEngine's status has already left PAUSED.
     */
    static void resumeIfWaiting() {
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there are no extras to act on, so the service stops at once.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String sourceUrl = intent.getStringExtra(EXTRA_SOURCE_URL);
        String destinationRaw = intent.getStringExtra(EXTRA_DESTINATION_URI);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean resumeOnly = intent.getBooleanExtra(EXTRA_RESUME_ONLY, false);

        // Reports the failure through the plugin before stopping, because no worker thread will
        // run to report it.
        if (sourceUrl == null || destinationRaw == null) {
            FenletroSaveDownloadPlugin.finishDownload(false, "Missing download parameters");
            stopSelf();
            return START_NOT_STICKY;
        }

        Uri destination = Uri.parse(destinationRaw);
        if (filename == null || filename.isEmpty()) {
            filename = "video.mkv";
        }
        if (resumeOnly) {
            MovieDownloadEngine.persistJob(this, sourceUrl, destination, filename);
        }

        ensureNotificationChannel();
        // Runs before the thread starts so the service is already in the foreground while the
        // download proceeds; the first notification is ongoing.
        startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.download_in_progress), true));
        acquireWakeLock();

        // Copied into an effectively final local because filename may have been reassigned above,
        // and the lambda can only capture effectively final variables.
        String finalFilename = filename;
        // Network and file work runs off the main thread, one thread per start command; the
        // finally block always releases the wake lock, leaves the foreground state and stops the
        // service.
        new Thread(() -> {
            try {
                runDownloadLoop(sourceUrl, destination, finalFilename);
            } catch (Exception error) {
                MovieDownloadEngine.clearPersistedJob(this);
                MovieDownloadEngine.resetProgress();
                FenletroSaveDownloadPlugin.emitStatusChange();
                FenletroSaveDownloadPlugin.finishDownload(false,
                    error.getMessage() != null ? error.getMessage() : "Download failed");
            } finally {
                releaseWakeLock();
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            }
        }).start();

        return START_NOT_STICKY;
    }

    private void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            return;
        }
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fenletro:movie-download");
        // The timeout is 6 * 60 * 60 * 1000 = 21,600,000 ms, six hours, so the lock lapses by
        // itself if release is never reached.
        wakeLock.acquire(6 * 60 * 60 * 1000L);
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Cleared so that a later acquireWakeLock always starts with a new lock.
        wakeLock = null;
    }

    private void runDownloadLoop(
        String sourceUrl,
        Uri destination,
        String filename
    ) {
        // Each pass opens a new connection; only a pause followed by a resume loops again, and
        // every other outcome reports through finishDownload and returns.
        while (true) {
            try {
                streamHttpUrlToContentUri(sourceUrl, destination, filename);
                updateNotification(getString(R.string.download_complete), false);
                MovieDownloadEngine.clearPersistedJob(this);
                MovieDownloadEngine.resetProgress();
                FenletroSaveDownloadPlugin.emitStatusChange();
                FenletroSaveDownloadPlugin.finishDownload(true, null);
                return;
            } catch (DownloadPausedSignal paused) {
                updateNotification(getString(R.string.download_paused), true);
                FenletroSaveDownloadPlugin.emitStatusChange();
                try {
                    waitUntilResumedOrCancelled(destination);
                } catch (Exception waitError) {
                    MovieDownloadEngine.clearPersistedJob(this);
                    MovieDownloadEngine.resetProgress();
                    FenletroSaveDownloadPlugin.emitStatusChange();
                    FenletroSaveDownloadPlugin.finishDownload(
                        false,
                        waitError.getMessage() != null ? waitError.getMessage() : "Download failed"
                    );
                    return;
                }
                // A cancel seen after waking ends the job here without opening another connection.
                if (MovieDownloadEngine.isCancelRequested()) {
                    MovieDownloadEngine.clearPersistedJob(this);
                    MovieDownloadEngine.resetProgress();
                    FenletroSaveDownloadPlugin.emitStatusChange();
                    FenletroSaveDownloadPlugin.finishDownload(false, "cancelled");
                    return;
                }
                updateNotification(getString(R.string.download_in_progress), true);
            } catch (DownloadCancelledException cancelled) {
                MovieDownloadEngine.clearPersistedJob(this);
                MovieDownloadEngine.resetProgress();
                FenletroSaveDownloadPlugin.emitStatusChange();
                FenletroSaveDownloadPlugin.finishDownload(false, "cancelled");
                return;
            } catch (Exception error) {
                MovieDownloadEngine.clearPersistedJob(this);
                MovieDownloadEngine.resetProgress();
                FenletroSaveDownloadPlugin.emitStatusChange();
                FenletroSaveDownloadPlugin.finishDownload(
                    false,
                    error.getMessage() != null ? error.getMessage() : "Download failed"
                );
                return;
            }
        }
    }

    private void streamHttpUrlToContentUri(String sourceUrl, Uri destination, String filename) throws Exception {
        // Checked before connecting so that a cancel between passes never opens a new request.
        if (MovieDownloadEngine.isCancelRequested()) {
            deleteDestinationIfPossible(destination);
            throw new DownloadCancelledException();
        }

        // The offset is the largest of three counts: a file of 12 MB, a memory count of 10 MB and
        // a prefs count of 11 MB give 12 MB, and setBytesDownloaded aligns the counter with it.
        long resumeOffset = resolveResumeOffset(destination);
        if (resumeOffset > 0) {
            MovieDownloadEngine.setBytesDownloaded(resumeOffset);
        }

        URL url = new URL(sourceUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(120_000);
        // A read that gets no byte for 30 seconds fails the attempt, so a silently dropped
        // connection cannot block forever; the pause and cancel checks only run between reads.
        connection.setReadTimeout(30_000);

        if (resumeOffset > 0) {
            // An open-ended range asks for everything from the offset on, for example
            // bytes=1048576- after 1 MiB.
            connection.setRequestProperty("Range", "bytes=" + resumeOffset + "-");
        }

        connection.connect();
        int responseCode = connection.getResponseCode();
        // Any status of 400 or above fails this attempt, with the code in the message.
        if (responseCode >= 400) {
            connection.disconnect();
            throw new Exception("HTTP " + responseCode);
        }

        boolean partialContent = responseCode == HttpURLConnection.HTTP_PARTIAL;
        // Appends only when resuming and the reply is 206 or 200; with offset 0 the destination is
        // truncated instead.
        boolean appendMode = resumeOffset > 0 && (partialContent || responseCode == HttpURLConnection.HTTP_OK);

        // The content length is -1 when the server sends none, and then the total is left as it
        // was.
        long remoteHeaderLength = connection.getContentLengthLong();
        if (remoteHeaderLength > 0) {
            // A 206 reply's total is header length plus offset, so 70 MB reported after 30 MB on
            // disk gives 100 MB; a 200 reply carries the whole body, so its header length is used.
            long totalBytes = partialContent
                ? remoteHeaderLength + resumeOffset
                : remoteHeaderLength;
            MovieDownloadEngine.setTotalBytes(totalBytes);
        }
        FenletroSaveDownloadPlugin.emitStatusChange();

        try (InputStream input = connection.getInputStream()) {
            // Server ignored the Range header: drop the bytes already on disk
            if (resumeOffset > 0 && responseCode == HttpURLConnection.HTTP_OK && !partialContent) {
                // Reads and discards exactly resumeOffset bytes, so appending continues at the
                // matching position in the full body.
                skipFully(input, resumeOffset);
            }

            // A null stream from the resolver leaves buffered null, which the check below turns
            // into an error; both streams are closed when the block exits, which flushes buffered
            // data.
            try (OutputStream output = openDestinationOutputStream(destination, appendMode);
                 BufferedOutputStream buffered = output != null ? new BufferedOutputStream(output, 256 * 1024) : null) {
                if (buffered == null) {
                    throw new Exception("Cannot open destination file");
                }

                byte[] buffer = new byte[256 * 1024];
                int read;
                long snapshotBase = MovieDownloadEngine.getBytesDownloaded();
                // Progress is persisted and emitted every 2 MiB (2,097,152 bytes); starting from
                // 5,000,000, the first snapshot comes on the read that reaches 7,097,152 or more.
                long nextPersistAt = snapshotBase + (2L * 1024 * 1024);
                while ((read = input.read(buffer)) != -1) {
                    // The flags are polled once per read, before the write, so the bytes of the
                    // read that sees a flag are neither written nor counted.
                    if (MovieDownloadEngine.isCancelRequested()) {
                        deleteDestinationIfPossible(destination);
                        throw new DownloadCancelledException();
                    }
                    if (MovieDownloadEngine.isPauseRequested()) {
                        // Flushes before signalling so that every byte counted by addBytes is in
                        // the file when the next pass measures its size.
                        buffered.flush();
                        MovieDownloadEngine.markPaused();
                        throw new DownloadPausedSignal();
                    }

                    buffered.write(buffer, 0, read);
                    MovieDownloadEngine.addBytes(read);

                    long downloaded = MovieDownloadEngine.getBytesDownloaded();
                    if (downloaded >= nextPersistAt) {
                        // Flushed first, so the saved count never runs ahead of the bytes in the
                        // file if the process dies before the buffer would have been written.
                        buffered.flush();
                        MovieDownloadEngine.persistProgressSnapshot();
                        FenletroSaveDownloadPlugin.emitStatusChange();
                        // The next threshold counts from the actual total, so a read that
                        // overshoots does not shorten the following interval.
                        nextPersistAt = downloaded + (2L * 1024 * 1024);
                    }
                }
            }
        } finally {
            // Disconnects on success, pause, cancel and error alike.
            connection.disconnect();
        }
    }

    private void waitUntilResumedOrCancelled(Uri destination) throws Exception {
        synchronized (pauseLock) {
            // Loops on the status rather than trusting one notify, so a spurious wakeup waits
            // again; the 500 ms timeout also lets a cancel be noticed without any notify.
            while (MovieDownloadEngine.getStatus() == MovieDownloadEngine.Status.PAUSED) {
                if (MovieDownloadEngine.isCancelRequested()) {
                    deleteDestinationIfPossible(destination);
                    MovieDownloadEngine.requestCancel();
                    return;
                }
                try {
                    // wait releases pauseLock while sleeping, so resumeIfWaiting can enter its
                    // synchronized block.
                    pauseLock.wait(500);
                } catch (InterruptedException error) {
                    // Restores the interrupt flag before turning it into a failure that
                    // runDownloadLoop reports.
                    Thread.currentThread().interrupt();
                    throw new Exception("Interrupted");
                }
            }
        }
    }

    private long resolveResumeOffset(Uri destination) {
        long fromContent = queryContentUriSize(destination);
        long fromMemory = MovieDownloadEngine.getBytesDownloaded();
        long fromPrefs = MovieDownloadEngine.getPersistedBytesDownloaded(this);
        return Math.max(fromContent, Math.max(fromMemory, fromPrefs));
    }

    /**
     * skip may return 0 before the end of the stream, so a single read() tells a stall from end of
     * stream and advances by one byte.
     */
    private static void skipFully(InputStream input, long bytes) throws Exception {
        long remaining = bytes;
        while (remaining > 0) {
            long skipped = input.skip(remaining);
            if (skipped > 0) {
                remaining -= skipped;
                continue;
            }
            if (input.read() < 0) {
                throw new Exception("Unexpected end of stream while skipping");
            }
            remaining -= 1;
        }
    }

    /**
     * Returns 0 when the provider gives no size, the cursor is empty or the query throws, so a
     * missing file adds no resume offset.
     */
    private long queryContentUriSize(Uri uri) {
        try {
            try (Cursor cursor = getContentResolver().query(
                uri,
                new String[] { OpenableColumns.SIZE },
                null,
                null,
                null
            )) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (index >= 0 && !cursor.isNull(index)) {
                        return cursor.getLong(index);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Failures are swallowed; the cancel path continues either way.
     */
    private void deleteDestinationIfPossible(Uri uri) {
        try {
            DocumentsContract.deleteDocument(getContentResolver(), uri);
        } catch (Exception ignored) {
        }
    }

    /**
     * Mode wa appends and wt truncates; before Q, appending goes through a file descriptor wrapped
     * in a FileOutputStream, and a fresh download uses the resolver's default write mode.
     */
    private OutputStream openDestinationOutputStream(Uri destination, boolean append) throws Exception {
        if (append) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return getContentResolver().openOutputStream(destination, "wa");
            }
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(destination, "wa");
            if (pfd == null) {
                throw new Exception("Cannot open destination file");
            }
            return new FileOutputStream(pfd.getFileDescriptor());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return getContentResolver().openOutputStream(destination, "wt");
        }
        return getContentResolver().openOutputStream(destination);
    }

    /**
     * Recreating an existing channel has no effect, so this can run on every start command; low
     * importance keeps updates quiet.
     */
    private void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            getString(R.string.download_channel_name),
            NotificationManager.IMPORTANCE_LOW
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification(String text, boolean ongoing) {
        Intent launchIntent = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses an activity that is already on top instead of stacking a new copy when
        // the notification is tapped.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android targets, and
        // UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent contentIntent = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(ongoing)
            .setContentIntent(contentIntent)
            .build();
    }

    private void updateNotification(String text, boolean ongoing) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, buildNotification(text, ongoing));
        }
    }

    /**
     * Used as control flow from streamHttpUrlToContentUri to runDownloadLoop rather than as an
     * error; it is thrown right after markPaused.
     */
    private static final class DownloadPausedSignal extends Exception {
    }

    /**
     * Thrown only after deleteDestinationIfPossible; runDownloadLoop turns it into a cancelled
     * result.
     */
    private static final class DownloadCancelledException extends Exception {
    }
}
