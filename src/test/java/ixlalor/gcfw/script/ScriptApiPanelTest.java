/*
 * Checks the script functions that read and change the floating panel by comparing the script's
 * answers with OverlayPanel's own fields. setUp starts a one-entry script, expands it and keeps
 * h.service.floatWindow, which every test inspects. Setters take effect asynchronously. Each one
 * is therefore followed by ServiceHarness.await on the panel state before the matching getter or
 * assertion runs.
 */
package ixlalor.gcfw.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import app.overlay.OverlayPanel;

import java.io.File;
import java.nio.file.Files;

import ixlalor.gcfw.FloatingService;
import ixlalor.gcfw.ServiceHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 脚本里读写悬浮窗的位置、透明度、展开、显示, 读尺寸与屏幕, 关闭悬浮窗 */
@RunWith(RobolectricTestRunner.class)
public class ScriptApiPanelTest {
    private ServiceHarness h;
    private OverlayPanel panel;

    @Before
    public void setUp() throws Exception {
        h = new ServiceHarness("p.gs", "#name P\n面板 -> x\n#js\nfunction x() {}\n");
        h.expand();
        panel = h.service.floatWindow;
    }

    /**
     * A script number may come back as Integer or Double, so it goes through Number.
     */
    private int num(String js) {
        return ((Number) h.eval(js)).intValue();
    }

    @Test
    public void positionAlphaExpansionAndVisibilityFollowTheScript() {
        // A negative y is accepted as given and read back unchanged.
        h.eval("setFloatingWindowPos(12, -34)");
        ServiceHarness.await(() -> panel.layoutParams.x == 12 && panel.layoutParams.y == -34);
        assertEquals(12, num("getFloatingWindowX()"));
        assertEquals(-34, num("getFloatingWindowY()"));

        // 低于 0.2 的按 0.2
        h.eval("setFloatingWindowAlpha(0.1)");
        ServiceHarness.await(() -> panel.rootView.getAlpha() == 0.2f);

        // After setUp's expand the panel is expanded. Collapsing it hides the toolbar with GONE.
        assertEquals(true, h.eval("isFloatingWindowExpand()"));
        h.eval("setFloatingWindowExpand(false)");
        ServiceHarness.await(() -> !panel.isExpanded());
        assertEquals(View.GONE, panel.toolbar.getVisibility());
        assertEquals(false, h.eval("isFloatingWindowExpand()"));

        // Hiding uses INVISIBLE, not GONE, so the root keeps its place in the layout.
        h.eval("showFloatingBall(false)");
        ServiceHarness.await(() -> panel.rootView.getVisibility() == View.INVISIBLE);
        h.eval("showFloatingBall(true)");
        ServiceHarness.await(() -> panel.rootView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aLoneLeftOutNullOrArrayArgumentReachesTheApi() throws Exception {
        // Round-trips text through the clipboard functions.
        h.eval("setClipboard('第一项')");
        assertEquals("第一项", h.eval("getClipboard()"));

        h.eval("showFloatingBall(false)");
        ServiceHarness.await(() -> panel.rootView.getVisibility() == View.INVISIBLE);
        // With the argument left out, showFloatingBall shows the panel again, so a missing boolean
        // acts as true.
        h.eval("showFloatingBall()");
        ServiceHarness.await(() -> panel.rootView.getVisibility() == View.VISIBLE);

        // An array given to log is written in its JS string form, items joined by commas, and
        // ended with a newline.
        h.eval("log(['x', 'y'])");
        File log = new File(h.service.getExternalCacheDir(), "script.log");
        assertEquals("x,y\n", Files.readString(log.toPath()));
    }

    @Test
    public void sizesRectAndScreenAreReported() {
        // The panel must already be laid out with a positive width for the size getters to be
        // meaningful.
        int width = panel.rootView.getWidth();
        assertTrue(width > 0);
        assertEquals(width, num("getFloatingWindowWidth()"));
        int[] bounds = panel.getBoundsOnScreen();
        // The rect is expected as left, top, left+width, top+height from the on-screen bounds. For
        // example, bounds (10, 20) with a 100x50 root give '10,20,110,70'.
        assertEquals(bounds[0] + "," + bounds[1] + "," + (bounds[0] + width) + "," + (bounds[1] + panel.rootView.getHeight()),
                h.eval("var b = getFloatingWindowRect(); [b.left, b.top, b.right, b.bottom].join(',')"));

        WindowManager wm = (WindowManager) h.service.getSystemService(Context.WINDOW_SERVICE);
        assertEquals(wm.getCurrentWindowMetrics().getBounds().width(), num("getScreenWidth()"));
        // Rotation is read from the default display when asked, so changing the shadow's rotation
        // shows at once.
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(Surface.ROTATION_90, num("getRotation()"));
    }

    @Test
    public void closeFloatingWindowRemovesThePanelAndStopsTheService() {
        // The service stops itself from inside. Afterwards the panel must be detached from the
        // window manager and FloatingService.instance cleared.
        h.eval("closeFloatingWindow()");
        ServiceHarness.await(() -> shadowOf(h.service).isStoppedBySelf());
        assertFalse(panel.isAttached());
        assertFalse(panel.rootView.isAttachedToWindow());
        assertNull(FloatingService.instance);
    }
}
