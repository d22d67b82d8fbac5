/*
 * Lets the web app lock the activity to portrait or landscape, or unlock it and hand the choice
 * back to the system. Bad input is rejected before anything changes, and both calls end in one
 * helper that applies the value and then resolves.
 */
package pro.fenletro.app;

import android.content.pm.ActivityInfo;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FenletroScreenOrientation")
public class FenletroScreenOrientationPlugin extends Plugin {

    @PluginMethod
    public void lock(PluginCall call) {
        String orientation = call.getString("orientation");
        // A missing key rejects before any orientation is touched.
        if (orientation == null) {
            call.reject("orientation is required");
            return;
        }

        int requested;
        // Matching is exact and case-sensitive, so "Portrait" falls through to the rejection
        // below.
        if ("portrait".equals(orientation)) {
            requested = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if ("landscape".equals(orientation)) {
            requested = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            call.reject("Unsupported orientation: " + orientation);
            return;
        }

        setRequestedOrientation(call, requested);
    }

    @PluginMethod
    public void unlock(PluginCall call) {
        setRequestedOrientation(call, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private void setRequestedOrientation(PluginCall call, int requested) {
        getActivity().runOnUiThread(() -> {
            getActivity().setRequestedOrientation(requested);
            // Resolving inside the posted task means the web app hears back only after the
            // activity has the new orientation.
            call.resolve();
        });
    }
}
