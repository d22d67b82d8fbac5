/*
 * Lets the web layer save a remote file into a document the user picks, and then control that
 * download. downloadToUserFile keeps the URL and filename and opens the system create-document
 * picker. saveDownloadResult takes persistent permission on the chosen URI and passes the job to
 * MovieFileDownloadService. The static activeDownloadCall and activePlugin hold the kept-alive
 * call and the instance that sends downloadStatusChange events. finishDownload clears both fields
 * and settles the call. Pause, resume, cancel and status requests read or change the shared state
 * in MovieDownloadEngine.
 */
package pro.fenletro.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FenletroSaveDownload")
public class FenletroSaveDownloadPlugin extends Plugin {

    /**
     * These are static because the static methods finishDownload and emitStatusChange need them
     * without an instance. Only one download call is tracked at a time.
     */
    private static PluginCall activeDownloadCall;
    private static FenletroSaveDownloadPlugin activePlugin;

    /**
     * Set by downloadToUserFile and read once in saveDownloadResult, which clears them on every
     * path, so they carry values only across the picker round trip.
     */
    private String pendingDownloadUrl;
    private String pendingDownloadFilename;

    @PluginMethod
    public void downloadToUserFile(PluginCall call) {
        String url = call.getString("url");
        // A missing filename defaults to video.mkv, which also gives the picker the Matroska MIME
        // type.
        String filename = call.getString("filename", "video.mkv");
        if (url == null || url.trim().isEmpty()) {
            call.reject("url required");
            return;
        }

        // Only the URL is trimmed. The filename is kept exactly as given.
        pendingDownloadUrl = url.trim();
        pendingDownloadFilename = filename;

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeTypeForFilename(filename));
        intent.putExtra(Intent.EXTRA_TITLE, filename);

        // The bridge saves this call and hands it back to saveDownloadResult when the picker
        // returns.
        startActivityForResult(call, intent, "saveDownloadResult");
    }

    @PluginMethod
    public void pauseDownload(PluginCall call) {
        // requestPause only sets a flag while the engine is downloading, so this resolves even
        // when nothing is running.
        MovieDownloadEngine.requestPause();
        emitStatusChange();
        call.resolve();
    }

    @PluginMethod
    public void resumeDownload(PluginCall call) {
        // There are two resume paths. If the engine is paused in memory, only the pause is
        // cleared. If the engine is not paused but a job is still stored in preferences, that job
        // is restarted through the service.
        MovieDownloadEngine.Status status = MovieDownloadEngine.getStatus();
        if (status == MovieDownloadEngine.Status.PAUSED) {
            MovieDownloadEngine.requestResume();
            emitStatusChange();
            call.resolve();
            return;
        }

        if (MovieDownloadEngine.getPersistedDestination(getContext()) != null) {
            // Loads the saved byte count. It can raise the in-memory progress but never lower it.
            MovieDownloadEngine.hydrateBytesFromPrefs(getContext());
            // Only one call is kept alive for finishDownload to settle. If one is already held,
            // this resume call resolves at once.
            if (activeDownloadCall == null) {
                activeDownloadCall = call;
                activePlugin = this;
                call.setKeepAlive(true);
            } else {
                call.resolve();
            }
            MovieDownloadEngine.markDownloading();
            MovieFileDownloadService.startResume(getActivity().getApplicationContext());
            emitStatusChange();
            return;
        }

        call.reject("No paused download");
    }

    @PluginMethod
    public void cancelDownload(PluginCall call) {
        // Read before requestCancel and clearPersistedJob, so the partly written document can
        // still be deleted.
        Uri destination = MovieDownloadEngine.getPersistedDestination(getContext());
        MovieDownloadEngine.requestCancel();
        emitStatusChange();

        if (destination != null && getActivity() != null) {
            try {
                DocumentsContract.deleteDocument(getActivity().getContentResolver(), destination);
            } catch (Exception ignored) {
            }
        }

        MovieDownloadEngine.clearPersistedJob(getContext());
        MovieDownloadEngine.resetProgress();
        emitStatusChange();
        // The error text cancelled makes finishDownload resolve the held download call with an
        // empty object rather than reject it.
        finishDownload(false, "cancelled");
        call.resolve();
    }

    @PluginMethod
    public void getDownloadStatus(PluginCall call) {
        call.resolve(buildStatusObject());
    }

    static void emitStatusChange() {
        FenletroSaveDownloadPlugin plugin = activePlugin;
        if (plugin == null) {
            return;
        }
        plugin.notifyListeners("downloadStatusChange", buildStatusObjectStatic(plugin));
    }

    private static JSObject buildStatusObjectStatic(FenletroSaveDownloadPlugin plugin) {
        MovieDownloadEngine.Status engineStatus = MovieDownloadEngine.getStatus();
        // An IDLE engine that still has a stored job is reported as paused, so the web layer sees
        // it as resumable.
        if (engineStatus == MovieDownloadEngine.Status.IDLE
                && MovieDownloadEngine.getPersistedDestination(plugin.getContext()) != null) {
            engineStatus = MovieDownloadEngine.Status.PAUSED;
        }

        JSObject result = new JSObject();
        // Status names are sent in lowercase, for example DOWNLOADING becomes downloading.
        result.put("status", engineStatus.name().toLowerCase());
        result.put("bytesDownloaded", MovieDownloadEngine.getBytesDownloaded());
        Long total = MovieDownloadEngine.getTotalBytes();
        // When the total is unknown, totalBytes is left out rather than sent as null.
        if (total != null) {
            result.put("totalBytes", total);
        }
        return result;
    }

    private JSObject buildStatusObject() {
        return buildStatusObjectStatic(this);
    }

    @ActivityCallback
    private void saveDownloadResult(PluginCall call, ActivityResult result) {
        // A null call means the bridge had no saved call to return. The pending values are dropped
        // and nothing is settled.
        if (call == null) {
            pendingDownloadUrl = null;
            pendingDownloadFilename = null;
            return;
        }

        if (result.getResultCode() != Activity.RESULT_OK) {
            pendingDownloadUrl = null;
            pendingDownloadFilename = null;
            call.reject("cancelled");
            return;
        }

        Intent data = result.getData();
        if (data == null || data.getData() == null) {
            pendingDownloadUrl = null;
            pendingDownloadFilename = null;
            call.reject("No destination selected");
            return;
        }

        Uri destination = data.getData();
        // Only the read and write grant bits of the returned intent are passed on. If persisting
        // the permission fails, the download still starts.
        int flags = data.getFlags()
                & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            getActivity().getContentResolver().takePersistableUriPermission(destination, flags);
        } catch (Exception ignored) {
        }

        String url = pendingDownloadUrl;
        String filename = pendingDownloadFilename != null ? pendingDownloadFilename : "video.mkv";
        pendingDownloadUrl = null;
        pendingDownloadFilename = null;

        if (url == null || url.isEmpty()) {
            call.reject("Missing download URL");
            return;
        }

        // This call stays open until finishDownload settles it, and it replaces any call held
        // before.
        activeDownloadCall = call;
        activePlugin = this;
        call.setKeepAlive(true);

        MovieFileDownloadService.start(
                getActivity().getApplicationContext(),
                url,
                destination,
                filename
        );
        emitStatusChange();
    }

    /**
     * The method is synchronized on the class, and it clears both fields before settling. A second
     * concurrent finisher therefore finds null and returns without settling the call twice.
     */
    static synchronized void finishDownload(boolean success, String error) {
        PluginCall call = activeDownloadCall;
        FenletroSaveDownloadPlugin plugin = activePlugin;
        activeDownloadCall = null;
        activePlugin = null;
        if (call == null || plugin == null) {
            return;
        }

        // Settling is posted to the main thread so that callers on any thread can finish the
        // download.
        plugin.getBridge().executeOnMainThread(() -> {
            if (success) {
                JSObject result = new JSObject();
                result.put("saved", true);
                call.resolve(result);
            } else if ("cancelled".equals(error)) {
                call.resolve(new JSObject());
            } else {
                call.reject(error != null ? error : "Download failed");
            }
        });
    }

    private static String mimeTypeForFilename(String filename) {
        // The suffix match ignores case, so Clip.MP4 gives video/mp4. A null filename or an
        // unknown suffix gives application/octet-stream.
        String lower = filename == null ? "" : filename.toLowerCase();
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".mkv")) return "video/x-matroska";
        if (lower.endsWith(".webm")) return "video/webm";
        return "application/octet-stream";
    }
}
