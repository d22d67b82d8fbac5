/*
 * Locks the activity to landscape through the bridge and reads back the requested orientation,
 * checks that a lock without an orientation is rejected with its message, then unlocks and expects
 * the unspecified value.
 */
package pro.fenletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FenletroScreenOrientationPluginTest {

    private static final String PLUGIN = "FenletroScreenOrientation";

    @Test
    public void lockAndUnlockSetTheRequestedOrientation() {
        AppDriver app = AppDriver.launch();

        // call waits for the answer, and the plugin resolves only after applying the orientation,
        // so the read that follows sees it.
        app.call(PLUGIN, "lock", "{\"orientation\":\"landscape\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.getRequestedOrientation());

        AppDriver.Answer missing = app.call(PLUGIN, "lock", "{}");
        assertFalse(missing.success);
        assertEquals("orientation is required", missing.data.getString("message"));

        app.call(PLUGIN, "unlock", "{}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.activity.getRequestedOrientation());
    }
}
