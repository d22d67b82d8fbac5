/*
 * Starts the Capacitor bridge activity with the app's plugins, then lets the window draw edge to
 * edge and lets the web view load mixed content.
 */
package pro.fenletro.app;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that loads them.
        registerPlugin(FenletroSaveDownloadPlugin.class);
        registerPlugin(FenletroSpeechRecognitionPlugin.class);
        registerPlugin(FenletroScreenOrientationPlugin.class);
        registerPlugin(FenletroNotificationSettingsPlugin.class);
        registerPlugin(FenletroStatusBarPlugin.class);
        super.onCreate(savedInstanceState);
        configureEdgeToEdge();
        applyMixedContentAllowance();
    }

    private void configureEdgeToEdge() {
        // Content draws behind the system bars. On Android 9 and later it also extends into
        // short-edge display cutouts.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // The status bar stays shown while content draws beneath it.
        controller.show(WindowInsetsCompat.Type.statusBars());
    }

    private void applyMixedContentAllowance() {
        Runnable applyFallback = new Runnable() {
            @Override
            public void run() {
                if (getBridge() == null) {
                    return;
                }
                WebView webView = getBridge().getWebView();
                if (webView == null) {
                    return;
                }
                // Compatibility mode allows some insecure subresources on a secure page and blocks
                // others.
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
        };

        // Tries once right away. If the bridge or web view is not ready yet, the same runnable is
        // posted to the decor view to run later, and its null checks make that retry do nothing if
        // they are still missing.
        applyFallback.run();

        if (getBridge() == null || getBridge().getWebView() == null) {
            getWindow().getDecorView().post(applyFallback);
        }
    }
}
