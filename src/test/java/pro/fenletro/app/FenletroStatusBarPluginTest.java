/*
 * Checks that setAppearance with darkIcons true sets the light-status-bars appearance flag, which
 * gives dark icons, that false clears it, and that a call without darkIcons is rejected with its
 * message.
 */
package pro.fenletro.app;

import static android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FenletroStatusBarPluginTest {

    private static final String PLUGIN = "FenletroStatusBar";

    @Test
    public void setsDarkOrLightStatusBarIcons() throws Exception {
        AppDriver app = AppDriver.launch();

        app.call(PLUGIN, "setAppearance", "{\"darkIcons\":true}");
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, lightStatusBars(app));
        app.call(PLUGIN, "setAppearance", "{\"darkIcons\":false}");
        assertEquals(0, lightStatusBars(app));

        assertEquals("darkIcons is required",
                app.call(PLUGIN, "setAppearance", "{}").data.getString("message"));
    }

    /**
     * Masks out every other appearance bit so only the status-bar flag is compared.
     */
    private static int lightStatusBars(AppDriver app) {
        return app.activity.getWindow().getInsetsController().getSystemBarsAppearance()
                & APPEARANCE_LIGHT_STATUS_BARS;
    }
}
