/*
 * Exercises the speech recognition plugin against Robolectric's shadow recognizer. Availability
 * depends on a registered recognition service, and a started session turns recognizer callbacks
 * into events for the web app. start rejects without a service or microphone permission, and
 * continueListening rejects without a session. Listeners are added before start; the test then
 * fires recognizer callbacks by hand and reads the answers recorded under each listener's callback
 * id.
 */
package pro.fenletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FenletroSpeechRecognitionPluginTest {

    private static final String PLUGIN = "FenletroSpeechRecognition";

    private AppDriver app;

    @Before
    public void setUp() {
        app = AppDriver.launch();
    }

    @Test
    public void isAvailableOnceARecognitionServiceIsInstalled() throws Exception {
        // With no service registered, nothing resolves for the recognition service interface.
        assertFalse(app.call(PLUGIN, "isAvailable", "{}").data.getBoolean("available"));
        installRecognitionService();
        assertTrue(app.call(PLUGIN, "isAvailable", "{}").data.getBoolean("available"));
    }

    @Test
    public void listensAndReportsWhatItHears() throws Exception {
        installRecognitionService();
        // Granting the permission up front lets start go ahead without a permission request.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String start = app.listen(PLUGIN, "speechStart");
        String level = app.listen(PLUGIN, "speechLevel");
        String partial = app.listen(PLUGIN, "speechPartial");
        String fin = app.listen(PLUGIN, "speechFinal");
        String error = app.listen(PLUGIN, "speechError");
        String end = app.listen(PLUGIN, "speechEnd");

        assertTrue(app.call(PLUGIN, "start", "{\"language\":\"de-DE\"}").success);
        // The plugin's recognizer is the latest one Robolectric created, so start must already
        // have run.
        ShadowSpeechRecognizer recognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("de-DE", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        recognizer.triggerOnReadyForSpeech(new Bundle());
        // Only the range of the reported level is checked: a value of 40 must come out between 0
        // and 1.
        recognizer.triggerOnRmsChanged(40f);
        recognizer.triggerOnPartialResults(heard("hello"));
        // The final transcript arrives padded with spaces and is expected back trimmed to "hello
        // world".
        recognizer.triggerOnResults(heard("  hello world "));
        // speechEnd follows the final result, so waiting for it means every earlier event has been
        // recorded.
        app.await(end);

        // Ready-for-speech must produce exactly one speechStart.
        assertEquals(1, app.answers(start).size());
        double heardLevel = app.await(level).data.getDouble("level");
        assertTrue(heardLevel >= 0 && heardLevel <= 1);
        assertEquals("hello", app.await(partial).data.getString("transcript"));
        JSObject result = app.await(fin).data;
        assertEquals("hello world", result.getString("transcript"));
        assertTrue(result.getBoolean("isFinal"));

        assertTrue(app.call(PLUGIN, "continueListening", "{}").success);
        // ERROR_NO_MATCH is expected as the code no-speech, and the session ends again, so a
        // second speechEnd arrives.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals("no-speech", app.await(error).data.getString("code"));
        AppDriver.waitUntil(() -> app.answers(end).size() == 2);
    }

    @Test
    public void rejectsWithoutServiceMicrophoneOrSession() throws Exception {
        assertEquals("Speech recognition unavailable", app.call(PLUGIN, "start", "{}").data.getString("message"));

        installRecognitionService();
        String start = app.send(PLUGIN, "start", "{}");
        ShadowActivity activity = shadowOf(app.activity);
        // Without the permission, start asks for it; the test answers that request with a denial
        // under the same request code.
        AppDriver.waitUntil(() -> activity.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("Microphone permission denied", app.await(start).data.getString("message"));

        assertEquals("No active speech session",
                app.call(PLUGIN, "continueListening", "{}").data.getString("message"));
    }

    /** Registers a recognition service in the package manager, as a device that has one. */
    private void installRecognitionService() {
        // The entry needs only a package and class name for the package manager query to return
        // it.
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "speech.service";
        info.serviceInfo.name = "speech.service.Recognizer";
        shadowOf(app.activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), info);
    }

    /**
     * Wraps one transcript in the results bundle that the recognizer callbacks carry, under
     * RESULTS_RECOGNITION.
     */
    private static Bundle heard(String transcript) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(transcript)));
        return bundle;
    }
}
