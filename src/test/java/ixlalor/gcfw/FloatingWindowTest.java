/*
 * Each test builds a ServiceHarness from pairs of script file name and text, opens the panel with
 * expand, then acts on the panel's views as a user would and reads results back by evaluating
 * script expressions through the harness. Scripts use a #name line, entry lines of the form label
 * -> function, #on lines binding events to functions, and a #js section. Work that finishes after
 * the calling line is checked either after idleRunner or through await, which is given the
 * condition to wait for.
 */
package ixlalor.gcfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The floating window: FloatingService with its OverlayPanel, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {
    /** A script whose entry sleeps until it is interrupted, and then would mark "after". */
    static final String SLEEPER = "#name S\n睡 -> nap()\n#js\nfunction nap() { sleep(60000); setVariable('after', 1); }\n";

    /**
     * Casts the child to TextView, so it suits only lists whose rows are plain text views.
     */
    static String text(LinearLayout list, int index) {
        return ((TextView) list.getChildAt(index)).getText().toString();
    }

    @Test
    public void startShowsTheNotificationAndAttachesThePanel() throws Exception {
        ServiceHarness h = new ServiceHarness();
        // Right after start, the foreground notification's title is the float_ball_off string.
        Notification notification = shadowOf(h.service).getLastForegroundNotification();
        assertEquals(h.service.getString(R.string.float_ball_off),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(h.service.floatWindow.rootView.isAttachedToWindow());
    }

    @Test
    public void expandingLoadsStartsAndListsTheScripts() throws Exception {
        ServiceHarness h = new ServiceHarness(
                "a.gs", "#name 甲\n项 -> x()\n#js\nfunction x() {}\nvar loaded = 'yes';\n",
                "b.gs", "#name 乙\n#what\n");
        h.expand();
        LinearLayout list = h.service.floatWindow.configList;
        assertEquals(2, list.getChildCount());
        assertEquals("甲", text(list, 0));
        // b.gs has a line the format does not know and no #js section, yet it is still listed,
        // with a trailing warning sign after its name.
        assertEquals("乙 ⚠", text(list, 1));
        assertEquals("项", text(h.service.floatWindow.entryList, 0));
        // Reading the global loaded shows that expanding also ran a.gs's top-level js.
        assertEquals("yes", h.eval("loaded"));
        File running = new File(h.service.getExternalCacheDir(), "running.js");
        // running.js in the external cache receives the loaded js; await is used because it may be
        // written after expand returns.
        ServiceHarness.await(running::exists);
        assertTrue(Files.readString(running.toPath()).contains("var loaded = 'yes';"));
    }

    @Test
    public void tappingAnEntryRunsItsJs() throws Exception {
        ServiceHarness h = new ServiceHarness("a.gs", "#name A\n标记 -> mark()\n#js\nfunction mark() { setVariable('m', it); }\n");
        h.expand();
        h.service.floatWindow.entryList.getChildAt(0).performClick();
        h.idleRunner();
        // The entry function sees its own label as it, so the stored value is the entry text.
        assertEquals("标记", h.eval("getVariable('m')"));
    }

    @Test
    public void gestureOnScriptsCallTheirOnHandlers() throws Exception {
        String log = "var ev = [];\nfunction e(n) { ev.push(n); }\n";
        ServiceHarness h = new ServiceHarness(
                "a.gs", "#name A\n#on onGsEnter = aIn\n#on onGsExit = aOut\n#on onGsClick = aClick\n"
                        + "#on onGsDoubleClick = aDouble\n#on onGsLongClick = aLong\n项 -> x()\n#js\n" + log
                        + "function x() {}\nfunction aIn() { e('in'); }\nfunction aOut() { e('out'); }\n"
                        + "function aClick() { e('click'); }\nfunction aDouble() { e('double'); }\n"
                        + "function aLong() { e('long'); }\n",
                "b.gs", "#name B\n#on onGsEnter = bIn\n项 -> x()\n#js\nfunction bIn() { e('bIn'); }\n");
        h.expand();
        View a = h.service.floatWindow.configList.getChildAt(0);
        // Sequence traced to the expected log: the first tap switches to A (in) and counts as a
        // click; waiting one millisecond past the double-tap timeout keeps it apart from the next
        // two taps, which together count as a double click; the long press gives long; tapping B
        // leaves A (out) and enters B (bIn).
        a.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 1));
        a.performClick();
        a.performClick();
        a.performLongClick();
        h.service.floatWindow.configList.getChildAt(1).performClick();
        h.idleRunner();
        assertEquals("in,click,double,long,out,bIn", h.eval("ev.join()"));
    }

    @Test
    public void longPressOnTheIconInterruptsTheScripts() throws Exception {
        ServiceHarness h = new ServiceHarness("s.gs", SLEEPER);
        h.expand();
        h.service.floatWindow.entryList.getChildAt(0).performClick();
        ServiceHarness.await(() -> h.runner().running);
        View icon = h.service.floatWindow.iconView;
        // A press held 100 ms past the long-press timeout: both events share the down time, and
        // the up event is later by that span.
        long down = SystemClock.uptimeMillis();
        long up = down + ViewConfiguration.getLongPressTimeout() + 100;
        icon.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 10, 10, 0));
        h.idleRunner();
        // after is still unset, so the sleeping entry was interrupted before it reached
        // setVariable.
        assertNull(h.eval("getVariable('after')"));
        ServiceHarness.await(() -> h.service.getString(R.string.enable_mirror_scripts).equals(ServiceHarness.lastMessage()));
    }

    @Test
    public void screenTurningOffInterruptsTheScripts() throws Exception {
        ServiceHarness h = new ServiceHarness("s.gs", SLEEPER);
        h.expand();
        h.service.floatWindow.entryList.getChildAt(0).performClick();
        ServiceHarness.await(() -> h.runner().running);
        // A screen-off broadcast alone stops the sleeping entry, checked the same way as the long
        // press.
        h.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        h.idleRunner();
        assertNull(h.eval("getVariable('after')"));
    }

    @Test
    public void showUiXmlDrawsTheLayoutsLabels() throws Exception {
        ServiceHarness h = new ServiceHarness("a.gs", "#name A\n项 -> x()\n#js\nfunction x() {}\n");
        h.expand();
        // Of the two nodes only the first has a resource-id, so one label is drawn, reading the
        // part after ":id/", placed at the node's left edge and at its top minus the status bar
        // height (300 minus statusBarHeight).
        Files.write(new File(h.service.getExternalCacheDir(), "uix.xml").toPath(),
                ("<?xml version='1.0' encoding='UTF-8'?><hierarchy rotation=\"0\">"
                        + "<node bounds=\"[10,300][210,400]\" resource-id=\"com.x:id/send\" text=\"\"/>"
                        + "<node bounds=\"[0,0][5,5]\" text=\"no id\"/></hierarchy>").getBytes(StandardCharsets.UTF_8));
        h.eval("showUiXml()");
        ServiceHarness.await(() -> h.service.floatWindow.fullView.getChildCount() > 0);
        TextView label = (TextView) h.service.floatWindow.fullView.getChildAt(0);
        assertEquals(1, h.service.floatWindow.fullView.getChildCount());
        assertEquals("send", label.getText().toString());
        assertEquals(10f, label.getX(), 0f);
        assertEquals(300f - h.service.floatWindow.statusBarHeight, label.getY(), 0f);
    }

    @Test
    public void stoppingTheServiceRemovesThePanel() throws Exception {
        ServiceHarness h = new ServiceHarness();
        View root = h.service.floatWindow.rootView;
        // Destroying the service takes the panel off the window and leaves the foreground state.
        h.controller.destroy();
        assertFalse(root.isAttachedToWindow());
        assertTrue(shadowOf(h.service).isForegroundStopped());
    }
}
