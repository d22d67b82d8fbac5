/*
 * Launches the activity and checks the startup state the app relies on: a bridge holding all five
 * plugins by their registered names, a web view set to mixed content compatibility mode, and a
 * window laid out into the display cutout on short edges.
 */
package pro.fenletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.WindowManager;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithTheFivePluginsEdgeToEdge() {
        AppDriver app = AppDriver.launch();

        assertNotNull(app.bridge);
        for (String plugin : new String[] { "FenletroSaveDownload", "FenletroSpeechRecognition",
                "FenletroScreenOrientation", "FenletroNotificationSettings", "FenletroStatusBar" }) {
            // The plugin name is the assertion message, so a failure tells which plugin is
            // missing.
            assertNotNull(plugin, app.bridge.getPlugin(plugin));
        }
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE,
                app.bridge.getWebView().getSettings().getMixedContentMode());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                app.activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }
}
