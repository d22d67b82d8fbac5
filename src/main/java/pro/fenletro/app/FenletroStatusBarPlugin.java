/*
 * Lets the web layer choose dark or light status bar icons with a required darkIcons flag. A
 * missing flag is rejected before any UI work. Otherwise the window change runs on the UI thread,
 * and the call resolves there afterward.
 */
package pro.fenletro.app;

import android.view.View;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FenletroStatusBar")
public class FenletroStatusBarPlugin extends Plugin {

    @PluginMethod
    public void setAppearance(PluginCall call) {
        Boolean darkIcons = call.getBoolean("darkIcons");
        if (darkIcons == null) {
            call.reject("darkIcons is required");
            return;
        }

        getActivity().runOnUiThread(() -> {
            Window window = getActivity().getWindow();
            View decorView = window.getDecorView();
            WindowInsetsControllerCompat controller =
                    WindowCompat.getInsetsController(window, decorView);
            // true asks for dark icons, suited to a light status bar background. false gives light
            // icons.
            controller.setAppearanceLightStatusBars(darkIcons);
            call.resolve();
        });
    }
}
