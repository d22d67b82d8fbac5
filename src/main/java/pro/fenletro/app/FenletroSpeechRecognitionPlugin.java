/*
 * Wraps the platform SpeechRecognizer for the web layer. start checks that recognition is
 * available and that the microphone is allowed, asking for permission through
 * microphonePermsCallback when needed. startListening then builds a fresh recognizer and intent.
 * The listener turns audio levels, partial and final transcripts, and errors into speechLevel,
 * speechPartial, speechFinal, speechError and speechEnd events. continueListening restarts with
 * the stored intent after a session ends. abort and plugin destruction release the recognizer, its
 * intent and the listening flag.
 */
package pro.fenletro.app;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

@CapacitorPlugin(
        name = "FenletroSpeechRecognition",
        permissions = {
                @Permission(
                        alias = "microphone",
                        strings = { Manifest.permission.RECORD_AUDIO }
                ),
        }
)
public class FenletroSpeechRecognitionPlugin extends Plugin {

    // SpeechRecognizer has to be driven from the main thread, so startListening,
    // continueListening, stop and abort post their recognizer work through this handler.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SpeechRecognizer recognizer;
    private Intent listenIntent;
    // Set when listening starts and cleared only by onResults, onError or releaseRecognizer.
    // continueListening reads it so it does not restart a session that is still running.
    private boolean listening;

    @PluginMethod
    public void start(PluginCall call) {
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            call.reject("Speech recognition unavailable");
            return;
        }

        // Without the grant, the call is handed to the permission flow and finishes in
        // microphonePermsCallback.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "microphonePermsCallback");
            return;
        }

        startListening(call);
    }

    @PermissionCallback
    private void microphonePermsCallback(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("Microphone permission denied");
            return;
        }
        startListening(call);
    }

    private void startListening(PluginCall call) {
        // The language defaults to en-US. Boolean.TRUE.equals treats a null longListenSession as
        // false.
        String language = call.getString("language", "en-US");
        boolean longSession = Boolean.TRUE.equals(call.getBoolean("longListenSession", false));

        mainHandler.post(() -> {
            // Any earlier recognizer is destroyed first, so each start begins with a single fresh
            // instance and a new listener.
            releaseRecognizer();
            recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            recognizer.setRecognitionListener(buildListener());

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            // Only the top hypothesis is requested, which matches emitResults reading index 0.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            // Long sessions ask the recognizer to wait 10 to 12 seconds of silence before ending.
            // Normal sessions ask for 1.6 seconds. Both ask for a minimum input of 3.5 seconds.
            if (longSession) {
                intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 3500);
                intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 10000);
                intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 12000);
            } else {
                intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 3500);
                intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1600);
                intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 1600);
            }

            // Kept so continueListening can restart with the same language and timeouts.
            listenIntent = intent;
            listening = true;
            recognizer.startListening(intent);
            // Resolves as soon as listening begins. Transcripts arrive later as events.
            call.resolve();
        });
    }

    @PluginMethod
    public void continueListening(PluginCall call) {
        mainHandler.post(() -> {
            // Rejects before any start and after abort or destroy, since releaseRecognizer clears
            // both fields.
            if (recognizer == null || listenIntent == null) {
                call.reject("No active speech session");
                return;
            }
            // If a session is already running, the call resolves without a second startListening.
            if (listening) {
                call.resolve();
                return;
            }
            listening = true;
            recognizer.startListening(listenIntent);
            call.resolve();
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        mainHandler.post(() -> {
            // Unlike abort, stop keeps the recognizer and intent. listening is cleared later, when
            // the listener reports results or an error.
            if (recognizer != null && listening) {
                recognizer.stopListening();
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void abort(PluginCall call) {
        mainHandler.post(() -> {
            // After abort, continueListening rejects until start is called again.
            releaseRecognizer();
            call.resolve();
        });
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject result = new JSObject();
        result.put("available", SpeechRecognizer.isRecognitionAvailable(getContext()));
        call.resolve(result);
    }

    private RecognitionListener buildListener() {
        return new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                notifyListeners("speechStart", new JSObject());
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
                JSObject payload = new JSObject();
                // Scale the RMS dB value to a 0..1 level
                float level = Math.max(0f, Math.min(1f, (rmsdB + 2f) / 12f));
                // For example, rmsdB of 4 gives (4+2)/12 = 0.5. Values at or below -2 clamp to 0,
                // and values at or above 10 clamp to 1.
                payload.put("level", level);
                notifyListeners("speechLevel", payload);
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onError(int error) {
                // An error ends the session. Clearing listening lets continueListening restart it,
                // and speechEnd is always sent after speechError.
                listening = false;
                JSObject payload = new JSObject();
                payload.put("code", mapError(error));
                notifyListeners("speechError", payload);
                notifyListeners("speechEnd", new JSObject());
            }

            @Override
            public void onResults(Bundle results) {
                // Final results also end the session. speechFinal, if sent, comes before
                // speechEnd.
                listening = false;
                emitResults(results, true);
                notifyListeners("speechEnd", new JSObject());
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
                // Partial results leave listening unchanged.
                emitResults(partialResults, false);
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        };
    }

    // Only the first match is used, and it is trimmed. An empty list or a blank transcript sends
    // nothing. For example, a final bundle whose first match is " hello " sends speechFinal with
    // transcript hello and isFinal true.
    private void emitResults(Bundle bundle, boolean isFinal) {
        ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (matches == null || matches.isEmpty()) {
            return;
        }
        String transcript = matches.get(0);
        if (transcript == null || transcript.trim().isEmpty()) {
            return;
        }
        JSObject payload = new JSObject();
        payload.put("transcript", transcript.trim());
        payload.put("isFinal", isFinal);
        notifyListeners(isFinal ? "speechFinal" : "speechPartial", payload);
    }

    // Both network codes map to network, and no-match and speech timeout both map to no-speech.
    // Any code not listed, such as ERROR_SERVER, gives unknown.
    private static String mapError(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "audio-capture";
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "network";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "service-not-allowed";
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "no-speech";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "not-allowed";
            case SpeechRecognizer.ERROR_CLIENT:
                return "aborted";
            default:
                return "unknown";
        }
    }

    // With no recognizer, it still resets listenIntent and listening. If destroy throws, the error
    // is ignored and the reference is still dropped.
    private void releaseRecognizer() {
        if (recognizer != null) {
            try {
                recognizer.destroy();
            } catch (Exception ignored) {
            }
            recognizer = null;
        }
        listenIntent = null;
        listening = false;
    }

    @Override
    protected void handleOnDestroy() {
        // Called directly here, not through mainHandler, before the base class tears the plugin
        // down.
        releaseRecognizer();
        super.handleOnDestroy();
    }
}
