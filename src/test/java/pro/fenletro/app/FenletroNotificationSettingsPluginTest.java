/*
 * Checks, through the bridge the web app uses, that getStatus follows the system switch for app
 * notifications and that open starts the app's own notification settings screen. Status is read
 * once with notifications on by default, and again after the Robolectric notification manager
 * turns them off.
 */
package pro.fenletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FenletroNotificationSettingsPluginTest {

    private static final String PLUGIN = "FenletroNotificationSettings";

    @Test
    public void reportsAndOpensTheNotificationSettings() throws Exception {
        AppDriver app = AppDriver.launch();

        assertTrue(app.call(PLUGIN, "getStatus", "{}").data.getBoolean("enabled"));
        shadowOf(app.activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(app.call(PLUGIN, "getStatus", "{}").data.getBoolean("enabled"));

        assertTrue(app.call(PLUGIN, "open", "{}").success);
        // getNextStartedActivity removes the intent it returns, so only the activity started by
        // open is read here.
        Intent opened = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.getAction());
        assertEquals(app.activity.getPackageName(), opened.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
