/*
 * Loads one script through the floating panel, connects IxlalorAccessibility against a node tree
 * the test builds, and drives the accessibility part of the script API from the script side
 * through the harness's eval. The tree's nodes record every action performed on them in actions
 * and apply text and selection changes to themselves, so the tests read what the service did from
 * the node objects and from the script's log array. Gesture dispatches and global actions are read
 * back from Robolectric's shadow of the service; each test starts from the window built by
 * window().
 */
package ixlalor.gcfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;


import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityService;

/**
 * The script API that works through the accessibility service: a script loaded by the floating
 * panel calls it on a node tree the test sets as the foreground app's active window.
 */
@RunWith(RobolectricTestRunner.class)
public class IxlalorAccessibilityTest {
    /**
     * The #on lines bind changed to onWindowChanged and stopped to onScriptsInterrupted, tapped
     * and cancelled are gesture callbacks named by string, and every handler appends to log, which
     * tests read back as JSON; ids maps a node list to the nodes' id fields.
     */
    private static final String SCRIPT = "#name t\n#on onWindowChanged = changed\n#on onScriptsInterrupted = stopped\n"
            + "#js\nvar log = [];\n"
            + "function tapped() { log.push(\"tapped\"); }\n"
            + "function cancelled() { log.push(\"cancelled\"); }\n"
            + "function changed(pkg, cls) { log.push(pkg + \" \" + cls); }\n"
            + "function stopped() { log.push(\"stopped\"); }\n"
            + "function ids(nodes) { var out = []; for (var i = 0; i < nodes.length; i++) out.push(nodes[i].id); return out; }\n";

    private ServiceHarness harness;
    private FloatingService service;
    /**
     * The accessibility service's controller, kept so a test and tearDown can destroy it.
     */
    private ServiceController<IxlalorAccessibility> a11y;
    private IxlalorAccessibility accessibility;
    /** Actions performed on the nodes, as "id:action" */
    private final List<String> actions = new ArrayList<>();
    /**
     * The focused EditText from window(), held so tests read what setText and inputText wrote into
     * it.
     */
    private AccessibilityNodeInfo input;

    @Before
    public void setUp() throws Exception {
        // The panel loads the scripts before the accessibility service connects; connecting hands
        // their handlers to it.
        harness = new ServiceHarness("t.gs", SCRIPT);
        service = harness.service;
        harness.expand();
        a11y = Robolectric.buildService(IxlalorAccessibility.class).create();
        accessibility = a11y.get();
        shadow().setRootInActiveWindow(window());
        // create alone does not call onServiceConnected, so it is called by hand once the active
        // window is in place.
        accessibility.onServiceConnected();
    }

    @After
    public void tearDown() {
        // The accessibility service is destroyed before the floating service, and the main looper
        // is idled so work they post finishes inside this test.
        a11y.destroy();
        harness.controller.destroy();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAccessibilityService shadow() {
        return shadowOf(accessibility);
    }

    /** Runs a script expression on the js thread, after every task queued before it */
    private String run(String expression) {
        return String.valueOf(harness.eval(expression));
    }

    /**
     * Every node belongs to com.demo, is visible and enabled, and gets an id only when one is
     * given; its action listener logs "id:action", with "null" as the id for id-less nodes, and
     * reports success for every action.
     */
    private AccessibilityNodeInfo node(String cls, String id, String text, Rect bounds, AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName("com.demo");
        node.setClassName(cls);
        if (id != null) {
            node.setViewIdResourceName("com.demo:id/" + id);
        }
        node.setText(text);
        node.setBoundsInScreen(bounds);
        node.setVisibleToUser(true);
        node.setEnabled(true);
        ShadowAccessibilityNodeInfo shadow = shadowOf(node);
        shadow.setOnPerformActionListener((action, args) -> {
            actions.add(id + ":" + action);
            // Text and cursor land on the node the test holds, as an editor would apply them.
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                node.setText(args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE));
            } else if (action == AccessibilityNodeInfo.ACTION_SET_SELECTION) {
                node.setTextSelection(args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT),
                        args.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT));
            }
            return true;
        });
        for (AccessibilityNodeInfo child : children) {
            shadow.addChild(child);
        }
        return node;
    }

    /**
     * root
     * ├─ send_box (clickable) ─ send "发送", hello "Hello World"
     * ├─ title "Hello World" (desc "标题")
     * ├─ history "历史记录"
     * └─ input "abc" (focused, editable)
     */
    private AccessibilityNodeInfo window() {
        AccessibilityNodeInfo box = node("android.widget.LinearLayout", "send_box", null, new Rect(100, 200, 500, 300),
                node("android.widget.TextView", "send", "发送", new Rect(120, 210, 480, 290)),
                node("android.widget.TextView", null, "Hello World", new Rect(120, 290, 480, 300)));
        box.setClickable(true);
        AccessibilityNodeInfo title = node("android.widget.TextView", "title", "Hello World", new Rect(0, 400, 1080, 500));
        title.setContentDescription("标题");
        input = node("android.widget.EditText", "input", "abc", new Rect(0, 600, 1080, 700));
        input.setEditable(true);
        input.setFocused(true);
        return node("android.widget.FrameLayout", null, null, new Rect(0, 0, 1080, 2400), box, title,
                node("android.widget.TextView", "history", "历史记录", new Rect(0, 500, 1080, 600)), input);
    }

    @Test
    public void findsAndReadsNodes() throws Exception {
        // x and y are the centre of the bounds: (120 + 480) / 2 = 300 and (210 + 290) / 2 = 250; a
        // node with no description gives an empty desc.
        assertEquals("{\"text\":\"发送\",\"desc\":\"\",\"id\":\"com.demo:id/send\",\"cls\":\"android.widget.TextView\","
                        + "\"pkg\":\"com.demo\",\"bounds\":[120,210,480,290],\"x\":300,\"y\":250,\"clickable\":false,"
                        + "\"editable\":false,\"scrollable\":false,\"checked\":false,\"selected\":false,\"enabled\":true}",
                run("JSON.stringify(getNode('发送'))"));
        // Outer to inner: the title sits one level above the text inside the button.
        assertEquals("[\"com.demo:id/title\",\"\"]", run("JSON.stringify(ids(getNodes('hello')))"));
        // A regex is matched as written, case included.
        assertEquals("[[\"com.demo:id/history\"],[]]",
                run("JSON.stringify([ids(getNodesMatch('记录$')), ids(getNodesMatch('^hello'))])"));
        // Case-insensitive contains, on the text or the description.
        assertEquals("[true,true,false]",
                run("JSON.stringify([hasText('hello wor'), hasText('标题'), hasText('再见')])"));
        // An empty package still finds com.demo's title, while the package com.other finds nothing
        // and gives null.
        assertEquals("[\"Hello World\",null,\"com.demo:id/title\"]",
                run("JSON.stringify([getTextByVid('', 'title'), getTextByVid('com.other', 'title'), "
                        + "getNodeByVid('com.demo', 'title').id])"));
        // With an empty package, hasVid is true for an id in the tree and false for one that is
        // absent.
        assertEquals("[true,false]", run("JSON.stringify([hasVid('', 'input'), hasVid('', 'nothing')])"));
        // "Hello World" is held by two nodes but listed once, and nodes without text add nothing.
        assertEquals("[\"Hello World\",\"历史记录\",\"abc\",\"发送\"]", run("JSON.stringify(getAllTexts())"));
        // No match gives null rather than an empty object.
        assertEquals("null", run("JSON.stringify(getNode('再见'))"));
    }

    @Test
    public void clicksNodesAndDispatchesGestures() throws Exception {
        // The text itself is not clickable, so its clickable parent is clicked.
        assertEquals("[true,true,true,false,false]", run("JSON.stringify([clickText('发送'), clickVid('', 'send'), "
                + "clickTextMatch('^发送$'), clickText('历史'), clickText('再见')])"));
        // 16 is ACTION_CLICK; only the three successful calls reached a node, all on send_box,
        // since history has no clickable node above it (the root is not clickable) and 再见 matches
        // nothing.
        assertEquals(List.of("send_box:16", "send_box:16", "send_box:16"), actions);

        // A tap at (300, 250) lasting 50 ms, with tapped and cancelled named as its completion and
        // cancel callbacks.
        assertEquals("true", run("String(click(300, 250, 0, 50, 'tapped', 'cancelled'))"));
        // No duration is given, and the dispatched stroke lasts 300 ms.
        assertEquals("true", run("String(swipe(100, 800, 100, 200))"));
        // Each 'a' opens a stroke whose first number is its start time, as the second stroke's
        // start of 100 shows; the 'm', 'l' and 'q' entries that follow add path steps to that
        // stroke.
        assertEquals("true", run("String(dispatchGesture('', 'cancelled', "
                + "['a', 0, 200, 'm', 10, 10, 'l', 50, 60, 'a', 100, 300, 'm', 5, 5, 'q', 20, 20, 40, 5]))"));
        // A path step before any stroke, or a word where a number belongs, dispatches nothing.
        assertEquals("[false,false]",
                run("JSON.stringify([dispatchGesture('', '', ['m', 1, 1]), dispatchGesture('', '', ['a', 0, 'x'])])"));

        List<ShadowAccessibilityService.GestureDispatch> gestures = shadow().getGesturesDispatched();
        assertEquals(3, gestures.size());
        GestureDescription.StrokeDescription tap = gestures.get(0).description().getStroke(0);
        assertEquals(50, tap.getDuration());
        // The tap's path is one point, so its bounds collapse to (300, 250, 300, 250).
        assertEquals(new RectF(300, 250, 300, 250), bounds(tap));
        GestureDescription.StrokeDescription swipe = gestures.get(1).description().getStroke(0);
        assertEquals(300, swipe.getDuration());
        // Bounds are ordered by value, so the upward swipe from y 800 to y 200 gives top 200 and
        // bottom 800.
        assertEquals(new RectF(100, 200, 100, 800), bounds(swipe));
        GestureDescription steps = gestures.get(2).description();
        assertEquals(2, steps.getStrokeCount());
        assertEquals(100, steps.getStroke(1).getStartTime());
        // The first stroke's path runs from the move to (10, 10) to the line end at (50, 60).
        assertEquals(new RectF(10, 10, 50, 60), bounds(steps.getStroke(0)));

        // The system reports the gestures' results; the named functions run on the script's queue.
        gestures.get(0).callback().onCompleted(gestures.get(0).description());
        gestures.get(2).callback().onCancelled(gestures.get(2).description());
        assertEquals("[\"tapped\",\"cancelled\"]", run("JSON.stringify(log)"));
    }

    /**
     * Path bounds computed exactly from the stroke's points, for comparing with a RectF.
     */
    private static RectF bounds(GestureDescription.StrokeDescription stroke) {
        RectF bounds = new RectF();
        stroke.getPath().computeBounds(bounds, true);
        return bounds;
    }

    @Test
    public void writesTheFocusedInput() throws Exception {
        // input is the focused editable node in the tree, so it is the one found and read.
        assertEquals("[true,\"abc\"]", run("JSON.stringify([haveFocusInput(), getEditText()])"));
        assertEquals("true", run("String(setText('hello'))"));
        assertEquals("hello", input.getText().toString());
        // After setText the cursor sits at the end of the five characters.
        assertEquals(5, input.getTextSelectionStart());
        // The copy of a child node that the service reads carries no cursor, so the text goes in
        // at the end.
        assertEquals("true", run("String(inputText('42'))"));
        assertEquals("hello42", run("getEditText()"));

        // In a window whose field has a selection, the input replaces the selected part.
        AccessibilityNodeInfo field = node("android.widget.EditText", "field", "0123456", new Rect(0, 0, 100, 100));
        field.setEditable(true);
        field.setFocused(true);
        field.setTextSelection(2, 5);
        shadow().setRootInActiveWindow(field);
        // Traced: the selection 2 to 5 of "0123456" is "234"; replacing it with "ab" gives
        // "01ab56", and the cursor lands after the insert at 2 + 2 = 4.
        assertEquals("true", run("String(inputText('ab'))"));
        assertEquals("01ab56", field.getText().toString());
        assertEquals(4, field.getTextSelectionStart());

        // With no focused node in the window, both writes fail and getEditText gives null.
        input.setFocused(false);
        shadow().setRootInActiveWindow(input);
        assertEquals("[false,false,null]", run("JSON.stringify([setText('x'), inputText('x'), getEditText()])"));
    }

    @Test
    public void performsGlobalActions() throws Exception {
        // 1 maps to GLOBAL_ACTION_BACK, as the recorded action shows.
        assertEquals("true", run("String(performGlobalAction(1))"));
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK), shadow().getGlobalActionsPerformed());
    }

    @Test
    public void writesUiXmlThatThePanelDraws() throws Exception {
        // takeUiXml writes uix.xml into the external cache: nodes are numbered by index among
        // their siblings, missing text becomes an empty attribute, and bounds read
        // "[left,top][right,bottom]".
        run("takeUiXml()");
        String xml = Files.readString(new File(service.getExternalCacheDir(), "uix.xml").toPath());
        assertTrue(xml, xml.contains("<hierarchy rotation=\"0\"><node index=\"0\" text=\"\" "
                + "class=\"android.widget.FrameLayout\" package=\"com.demo\" content-desc=\"\""));
        assertTrue(xml, xml.contains("<node index=\"0\" text=\"发送\" resource-id=\"com.demo:id/send\" "
                + "class=\"android.widget.TextView\""));
        assertTrue(xml, xml.contains("bounds=\"[120,210][480,290]\" />"));

        // showUiXml reads the file just written and draws labels in tree order, each named by the
        // part of the id after ":id/" and placed at its node's left edge.
        run("showUiXml()");
        idle();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < service.floatWindow.fullView.getChildCount(); i++) {
            TextView label = (TextView) service.floatWindow.fullView.getChildAt(i);
            labels.add(label.getText() + "@" + (int) label.getX());
        }
        // Nodes without a view id draw no label.
        assertEquals(List.of("send_box@100", "send@120", "title@0", "history@0", "input@0"), labels);

        // With no active window, takeUiXml shows the no-window failure message, which arrives only
        // after the looper is idled.
        shadow().setRootInActiveWindow(null);
        run("takeUiXml()");
        idle();
        assertEquals(service.getString(R.string.msg_take_uix_failed_no_window), ServiceHarness.lastMessage());
    }

    @Test
    public void handlersReceiveWindowChangesAndInterrupts() throws Exception {
        // A window state change from com.demo sets the top package and activity and calls changed
        // with both.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.demo");
        event.setClassName("com.demo.MainActivity");
        accessibility.onAccessibilityEvent(event);
        // Other event types are not forwarded.
        AccessibilityEvent content = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        content.setPackageName("com.other");
        accessibility.onAccessibilityEvent(content);
        assertEquals("[\"com.demo\",\"com.demo.MainActivity\"]", run("JSON.stringify([getTopPackage(), getTopActivity()])"));
        // Interrupting the scripts calls the onScriptsInterrupted handler, so stopped follows the
        // window change in log.
        harness.runner().interruptScripts();
        assertEquals("[\"com.demo com.demo.MainActivity\",\"stopped\"]", run("JSON.stringify(log)"));
    }

    @Test
    public void withoutTheServiceCallsFailAndSaySo() throws Exception {
        // After destroy, each call returns its failure value (false, null, an empty list, false),
        // the not-open message shows once the looper idles, and the static instance is cleared.
        a11y.destroy();
        assertEquals("[false,null,0,false]", run("JSON.stringify([clickText('发送'), getNode('发送'), "
                + "getNodes('发送').length, isAccessibilityEnabled()])"));
        idle();
        assertEquals(service.getString(R.string.msg_accessibility_not_open), ServiceHarness.lastMessage());
        assertNull(IxlalorAccessibility.instance);
    }
}
