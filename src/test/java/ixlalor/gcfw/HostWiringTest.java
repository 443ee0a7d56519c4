/*
 * Checks that script calls change the floating panel's window flags and report the panel's and the
 * screen's heights.
 */
package ixlalor.gcfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The script API calls that reach the panel and the screen through the host. */
@RunWith(RobolectricTestRunner.class)
public class HostWiringTest {
    @Test
    public void windowFlagsAndHeightsReachThePanelAndTheScreen() throws Exception {
        ServiceHarness h = new ServiceHarness("a.gs", "#name A\n面板 -> x\n#js\nfunction x() {}\n");
        h.expand();
        // 32 is FLAG_NOT_TOUCH_MODAL's value, as the awaited comparison shows; afterwards the
        // panel's flags equal exactly that flag.
        h.eval("setFloatingWindowLayoutParamsFlags(32)");
        ServiceHarness.await(() -> h.service.floatWindow.layoutParams.flags
                == WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        AudioManager audio = (AudioManager) h.app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(shadowOf(audio).getDispatchedMediaKeyEvents().isEmpty());

        int panel = h.service.floatWindow.rootView.getHeight();
        int screen = h.service.floatWindow.getScreenHeight();
        // The heights must differ, or the two getters could be swapped without the checks
        // noticing.
        assertTrue(panel > 0 && panel != screen);
        assertEquals(panel, ((Number) h.eval("getFloatingWindowHeight()")).intValue());
        assertEquals(screen, ((Number) h.eval("getScreenHeight()")).intValue());
    }
}
