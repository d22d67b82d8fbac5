/*
 * Holds the state of a single download job in static fields: a status, pause and cancel flags, and
 * byte counters, shared with MovieFileDownloadService. persistJob stores the job's URL,
 * destination and filename in a private SharedPreferences file, and the getPersisted methods read
 * them back, so the job outlives the in-memory state. The byte count is written there by
 * markPaused, setBytesDownloaded, persistJob and persistProgressSnapshot. Those writes happen only
 * after appContext has been set by persistJob, hydrateBytesFromPrefs or clearPersistedJob.
 */
package pro.fenletro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** Shared pause/resume/cancel state for movie file downloads. */
final class MovieDownloadEngine {

    enum Status {
        IDLE,
        DOWNLOADING,
        PAUSED
    }

    private static final String PREFS = "fenletro_movie_download";
    private static final String KEY_URL = "sourceUrl";
    private static final String KEY_DEST = "destinationUri";
    private static final String KEY_FILENAME = "filename";
    private static final String KEY_BYTES = "bytesDownloaded";

    /**
     * Lets flushes write without a caller context. It stays null until a context-taking method
     * runs, and flushes are skipped while it is null.
     */
    private static Context appContext;

    private static final AtomicBoolean pauseRequested = new AtomicBoolean(false);
    private static final AtomicBoolean cancelRequested = new AtomicBoolean(false);
    private static volatile Status status = Status.IDLE;
    private static final AtomicLong bytesDownloaded = new AtomicLong(0);
    private static volatile Long totalBytes = null;

    private MovieDownloadEngine() {
    }

    /**
     * Returns to IDLE with zero bytes and an unknown total. cancelRequested is not touched, so a
     * pending cancel stays set until markDownloading clears it.
     */
    static synchronized void resetProgress() {
        bytesDownloaded.set(0);
        totalBytes = null;
        pauseRequested.set(false);
        status = Status.IDLE;
    }

    static void markDownloading() {
        status = Status.DOWNLOADING;
        pauseRequested.set(false);
        cancelRequested.set(false);
    }

    /**
     * Has no effect unless the status is DOWNLOADING. It only sets the flag; the status becomes
     * PAUSED when markPaused runs.
     */
    static void requestPause() {
        if (status == Status.DOWNLOADING) {
            pauseRequested.set(true);
        }
    }

    static void requestResume() {
        if (status == Status.PAUSED) {
            status = Status.DOWNLOADING;
            pauseRequested.set(false);
            MovieFileDownloadService.resumeIfWaiting();
        }
    }

    /**
     * Unlike a pause, a cancel applies in any status and also drops a pending pause request.
     */
    static void requestCancel() {
        cancelRequested.set(true);
        pauseRequested.set(false);
        status = Status.IDLE;
        MovieFileDownloadService.resumeIfWaiting();
    }

    static boolean isPauseRequested() {
        return pauseRequested.get();
    }

    static boolean isCancelRequested() {
        return cancelRequested.get();
    }

    /**
     * Writes the current byte count to preferences, so a later hydrateBytesFromPrefs can restore
     * it.
     */
    static void markPaused() {
        status = Status.PAUSED;
        pauseRequested.set(false);
        flushBytesDownloadedToPrefs();
    }

    /**
     * A zero or negative delta is ignored, so addBytes(-1) leaves the count unchanged. Unlike
     * setBytesDownloaded, this does not write to preferences.
     */
    static void addBytes(int delta) {
        if (delta > 0) {
            bytesDownloaded.addAndGet(delta);
        }
    }

    static void setBytesDownloaded(long value) {
        bytesDownloaded.set(value);
        flushBytesDownloadedToPrefs();
    }

    static void setTotalBytes(Long value) {
        totalBytes = value;
    }

    static Status getStatus() {
        return status;
    }

    static long getBytesDownloaded() {
        return bytesDownloaded.get();
    }

    static Long getTotalBytes() {
        return totalBytes;
    }

    /**
     * The byte count stored here is the current in-memory value. The edits are applied
     * asynchronously.
     */
    static void persistJob(Context context, String url, Uri destination, String filename) {
        appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(KEY_URL, url)
                .putString(KEY_DEST, destination.toString())
                .putString(KEY_FILENAME, filename)
                .apply();
        flushBytesDownloadedToPrefs();
    }

    /**
     * Only ever raises the count. With 5000 saved and 2000 in memory it becomes 5000; with 8000 in
     * memory it stays 8000.
     */
    static void hydrateBytesFromPrefs(Context context) {
        appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long persisted = prefs.getLong(KEY_BYTES, 0);
        if (persisted > bytesDownloaded.get()) {
            bytesDownloaded.set(persisted);
        }
    }

    static long getPersistedBytesDownloaded(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getLong(KEY_BYTES, 0);
    }

    private static void flushBytesDownloadedToPrefs() {
        if (appContext == null) {
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putLong(KEY_BYTES, bytesDownloaded.get()).apply();
    }

    static void persistProgressSnapshot() {
        flushBytesDownloadedToPrefs();
    }

    /**
     * Removes every key, including the byte count. Afterward getPersistedDestination returns null,
     * which the plugin reads as no resumable job.
     */
    static void clearPersistedJob(Context context) {
        appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    static String getPersistedUrl(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_URL, null);
    }

    /**
     * Returns null when no job is stored.
     */
    static Uri getPersistedDestination(Context context) {
        String value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DEST, null);
        return value != null ? Uri.parse(value) : null;
    }

    static String getPersistedFilename(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_FILENAME, null);
    }
}
