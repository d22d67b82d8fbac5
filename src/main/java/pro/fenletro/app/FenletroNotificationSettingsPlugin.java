/*
 * Gives the web layer two notification helpers. getStatus reports whether the app's notifications
 * are enabled, and open launches the system screen where the user can change them.
 */
package pro.fenletro.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FenletroNotificationSettings")
public class FenletroNotificationSettingsPlugin extends Plugin {

    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject result = new JSObject();
        result.put("enabled", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        call.resolve(result);
    }

    @PluginMethod
    public void open(PluginCall call) {
        String packageName = getContext().getPackageName();
        Intent intent;

        // Android 8.0 (API 26) and later have a per-app notification settings screen, which is
        // chosen by the package extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
        } else {
            // Older versions lack that screen, so the general app details page is opened through a
            // package: URI instead.
            intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + packageName)
            );
        }

        try {
            getActivity().startActivity(intent);
            call.resolve();
        } catch (RuntimeException e) {
            // Exceptions from startActivity, such as ActivityNotFoundException or a null activity,
            // turn into a rejection instead of escaping the plugin call.
            call.reject("Could not open notification settings", e);
        }
    }
}
