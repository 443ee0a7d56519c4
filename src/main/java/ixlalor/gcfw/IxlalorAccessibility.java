package ixlalor.gcfw;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.AppHelper;
import app.overlay.ToastOverlay;

import ixlalor.gcfw.script.EventNames;
import ixlalor.gcfw.script.JsRunner;
import ixlalor.gcfw.script.ScriptApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlSerializer;

/**
 * 无障碍服务：在当前活动窗口的节点树上执行脚本的点击、手势、节点查找和输入，
 * 并把窗口切换转发给脚本里登记的事件处理函数。
 */
public class IxlalorAccessibility extends AccessibilityService implements ScriptApi {
    /** 已连接的服务实例，连接前和销毁后为 null。 */
    public static IxlalorAccessibility instance;

    /** findNodes 的 limit 为 0 时的上限 */
    public static final int MAX_NODES = 100;
    public static final int MAX_TEXTS = 300;
    /** 轻点的按住时长(毫秒) */
    public static final long TAP_DURATION = 10L;
    public static final long SCREENSHOT_TIMEOUT_MS = 5000L;

    /** 事件名 -> 处理函数名，由 FloatingService 从已加载的脚本同步过来 */
    public volatile Map<String, List<String>> scriptHandlers;
    public volatile String topPackage;
    public volatile String topActivity;

    public static boolean isServiceRunning() {
        return instance != null;
    }

    public void setScriptHandlers(Map<String, List<String>> handlers) {
        scriptHandlers = handlers;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        // Scripts loaded before the service connected get their handlers now.
        if (FloatingService.instance != null) {
            FloatingService.instance.reconnectAccessibility();
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.getPackageName() == null) {
            return;
        }
        topPackage = event.getPackageName().toString();
        topActivity = event.getClassName() == null ? null : event.getClassName().toString();
        postHandlers(EventNames.ON_WINDOW_CHANGED, topPackage, topActivity);
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void dispatchEvent(String name) {
        postHandlers(name);
    }

    /** 把事件的处理函数排到 js 线程执行(和其他脚本任务一样排队) */
    public final void postHandlers(String name, Object... args) {
        Map<String, List<String>> handlers = scriptHandlers;
        JsRunner runner = JsRunner.instance;
        List<String> functions = handlers == null ? null : handlers.get(name);
        if (functions == null || runner == null) {
            return;
        }
        for (String function : functions) {
            runner.postCallFunction(function, args);
        }
    }

    // region 手势

    @Override
    public boolean clickGesture(float x, float y, long startTime, long duration,
                                GestureResultCallback callback, Handler handler) {
        Path path = new Path();
        path.moveTo(x, y);
        return dispatchStroke(path, startTime, duration, callback, handler);
    }

    @Override
    public boolean clickAt(float x, float y) {
        return clickGesture(x, y, 0L, TAP_DURATION, null, null);
    }

    @Override
    public boolean longClickAt(float x, float y) {
        return clickGesture(x, y, 0L, ViewConfiguration.getLongPressTimeout() + 100L, null, null);
    }

    @Override
    public boolean swipe(float x1, float y1, float x2, float y2, long duration) {
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        return dispatchStroke(path, 0L, duration, null, null);
    }

    public final boolean dispatchStroke(Path path, long startTime, long duration,
                                        GestureResultCallback callback, Handler handler) {
        try {
            GestureDescription gesture = new GestureDescription.Builder()
                    .addStroke(new GestureDescription.StrokeDescription(path, startTime, duration)).build();
            return dispatchGesture(gesture, callback, handler);
        } catch (IllegalArgumentException e) {
            // Negative coordinates, a negative start or a duration below 1 ms.
            return false;
        }
    }

    @Override
    public boolean dispatchGestureSteps(Iterator<?> steps, GestureResultCallback callback) {
        // Each a/add/addStroke starts a stroke with its start time and duration; the path commands
        // after it draw that stroke. Example: ["a", 0, 300, "m", 100, 800, "l", 100, 200].
        GestureDescription.Builder builder = new GestureDescription.Builder();
        Path path = null;
        long startTime = 0L;
        long duration = 0L;
        try {
            while (steps.hasNext()) {
                String step = String.valueOf(steps.next());
                if (step.equals("a") || step.equals("add") || step.equals("addStroke")) {
                    if (path != null) {
                        builder.addStroke(new GestureDescription.StrokeDescription(path, startTime, duration));
                    }
                    path = new Path();
                    startTime = nextNumber(steps).longValue();
                    duration = nextNumber(steps).longValue();
                    continue;
                }
                if (path == null) {
                    return false;
                }
                switch (step) {
                    case "m":
                    case "move":
                    case "moveTo":
                        path.moveTo(nextFloat(steps), nextFloat(steps));
                        break;
                    case "l":
                    case "line":
                    case "lineTo":
                        path.lineTo(nextFloat(steps), nextFloat(steps));
                        break;
                    case "q":
                    case "quad":
                    case "quadTo":
                        path.quadTo(nextFloat(steps), nextFloat(steps), nextFloat(steps), nextFloat(steps));
                        break;
                    case "c":
                    case "cubic":
                    case "cubicTo":
                        path.cubicTo(nextFloat(steps), nextFloat(steps), nextFloat(steps), nextFloat(steps),
                                nextFloat(steps), nextFloat(steps));
                        break;
                    default:
                        return false;
                }
            }
            if (path == null) {
                return false;
            }
            builder.addStroke(new GestureDescription.StrokeDescription(path, startTime, duration));
            return dispatchGesture(builder.build(), callback, null);
        } catch (RuntimeException e) {
            // A missing or non-numeric value, or a gesture the system rejects (too many strokes,
            // too long, negative coordinates).
            return false;
        }
    }

    public static Number nextNumber(Iterator<?> steps) {
        return (Number) steps.next();
    }

    public static float nextFloat(Iterator<?> steps) {
        return nextNumber(steps).floatValue();
    }

    // endregion

    // region 节点

    /** 广度优先遍历活动窗口的节点(从外到内、从上到下)，visitor 返回 false 时停止 */
    public final void walk(Predicate<AccessibilityNodeInfo> visitor) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            return;
        }
        ArrayDeque<AccessibilityNodeInfo> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            AccessibilityNodeInfo node = queue.poll();
            if (!visitor.test(node)) {
                return;
            }
            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityNodeInfo child = node.getChild(i);
                if (child != null) {
                    queue.add(child);
                }
            }
        }
    }

    public final List<AccessibilityNodeInfo> findAll(Predicate<AccessibilityNodeInfo> match, int limit) {
        List<AccessibilityNodeInfo> found = new ArrayList<>();
        walk(node -> {
            if (match.test(node)) {
                found.add(node);
            }
            return found.size() < limit;
        });
        return found;
    }

    public final AccessibilityNodeInfo findFirst(Predicate<AccessibilityNodeInfo> match) {
        List<AccessibilityNodeInfo> found = findAll(match, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * 文本或描述匹配：正则用 find，否则按系统规则做不区分大小写的包含匹配(空文本不匹配)
     */
    public static Predicate<AccessibilityNodeInfo> textMatcher(String text, boolean regex) {
        if (regex) {
            Pattern pattern = Pattern.compile(text);
            return node -> (node.getText() != null && pattern.matcher(node.getText()).find())
                    || (node.getContentDescription() != null && pattern.matcher(node.getContentDescription()).find());
        }
        if (TextUtils.isEmpty(text)) {
            return node -> false;
        }
        String lower = text.toLowerCase();
        return node -> containsIgnoreCase(node.getText(), lower) || containsIgnoreCase(node.getContentDescription(), lower);
    }

    public static boolean containsIgnoreCase(CharSequence value, String lower) {
        return value != null && value.toString().toLowerCase().contains(lower);
    }

    /** ViewID 匹配；pkg 为空时用节点自己的包名，即前台窗口所属的应用 */
    public static Predicate<AccessibilityNodeInfo> viewIdMatcher(String pkg, String vid) {
        return node -> {
            String owner = TextUtils.isEmpty(pkg) ? String.valueOf(node.getPackageName()) : pkg;
            return (owner + ":id/" + vid).equals(node.getViewIdResourceName());
        };
    }

    /** 节点不可点击时向上找最近的可点击父节点 */
    public static boolean clickNode(AccessibilityNodeInfo node) {
        while (node != null && !node.isClickable()) {
            node = node.getParent();
        }
        return node != null && node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }

    public static String str(CharSequence value) {
        return value == null ? "" : value.toString();
    }

    public static Map<String, Object> nodeInfo(AccessibilityNodeInfo node) {
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("text", str(node.getText()));
        info.put("desc", str(node.getContentDescription()));
        info.put("id", str(node.getViewIdResourceName()));
        info.put("cls", str(node.getClassName()));
        info.put("pkg", str(node.getPackageName()));
        info.put("bounds", Arrays.asList(bounds.left, bounds.top, bounds.right, bounds.bottom));
        info.put("x", bounds.centerX());
        info.put("y", bounds.centerY());
        info.put("clickable", node.isClickable());
        info.put("editable", node.isEditable());
        info.put("scrollable", node.isScrollable());
        info.put("checked", node.isChecked());
        info.put("selected", node.isSelected());
        info.put("enabled", node.isEnabled());
        return info;
    }

    @Override
    public boolean clickText(String text) {
        return clickByText(text, false);
    }

    @Override
    public boolean clickByText(String text, boolean regex) {
        return clickNode(findFirst(textMatcher(text, regex)));
    }

    @Override
    public boolean clickViewId(String pkg, String vid) {
        return clickNode(findFirst(viewIdMatcher(pkg, vid)));
    }

    @Override
    public boolean hasText(String text) {
        return findFirst(textMatcher(text, false)) != null;
    }

    @Override
    public boolean hasViewId(String pkg, String vid) {
        return findFirst(viewIdMatcher(pkg, vid)) != null;
    }

    @Override
    public String getTextByViewId(String pkg, String vid) {
        AccessibilityNodeInfo node = findFirst(viewIdMatcher(pkg, vid));
        return node == null || node.getText() == null ? null : node.getText().toString();
    }

    @Override
    public Map<String, Object> findNodeByViewId(String pkg, String vid) {
        AccessibilityNodeInfo node = findFirst(viewIdMatcher(pkg, vid));
        return node == null ? null : nodeInfo(node);
    }

    @Override
    public Map<String, Object> findNode(String text, boolean regex) {
        AccessibilityNodeInfo node = findFirst(textMatcher(text, regex));
        return node == null ? null : nodeInfo(node);
    }

    @Override
    public List<Map<String, Object>> findNodes(String text, boolean regex, int limit) {
        List<Map<String, Object>> nodes = new ArrayList<>();
        for (AccessibilityNodeInfo node : findAll(textMatcher(text, regex), limit <= 0 ? MAX_NODES : limit)) {
            nodes.add(nodeInfo(node));
        }
        return nodes;
    }

    @Override
    public List<String> getAllTexts() {
        Set<String> texts = new LinkedHashSet<>();
        walk(node -> {
            if (!TextUtils.isEmpty(node.getText())) {
                texts.add(node.getText().toString());
            }
            return texts.size() < MAX_TEXTS;
        });
        return new ArrayList<>(texts);
    }

    // endregion

    // region 文本输入

    public final AccessibilityNodeInfo findFocusedInput() {
        return findFirst(node -> node.isFocused() && node.isEditable());
    }

    @Override
    public boolean hasFocusedInput() {
        return findFocusedInput() != null;
    }

    @Override
    public String getEditText() {
        AccessibilityNodeInfo node = findFocusedInput();
        if (node == null) {
            return null;
        }
        // A hint shown in an empty field is not its text.
        return node.isShowingHintText() ? "" : str(node.getText());
    }

    @Override
    public boolean writeEditText(String text, boolean replaceAll) {
        AccessibilityNodeInfo node = findFocusedInput();
        if (node == null) {
            return false;
        }
        String value;
        int cursor;
        if (replaceAll) {
            value = text;
            cursor = text.length();
        } else {
            String current = node.isShowingHintText() ? "" : str(node.getText());
            int start = node.getTextSelectionStart();
            int end = node.getTextSelectionEnd();
            // No known cursor means the end of the text.
            if (start < 0 || end < 0) {
                start = end = current.length();
            }
            int from = Math.min(Math.min(start, end), current.length());
            int to = Math.min(Math.max(start, end), current.length());
            value = current.substring(0, from) + text + current.substring(to);
            cursor = from + text.length();
        }
        Bundle args = new Bundle();
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, value);
        if (!node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) {
            return false;
        }
        Bundle selection = new Bundle();
        selection.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, cursor);
        selection.putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, cursor);
        node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, selection);
        return true;
    }

    @Override
    public void paste() {
        AccessibilityNodeInfo node = findFocusedInput();
        if (node != null) {
            node.performAction(AccessibilityNodeInfo.ACTION_PASTE);
        }
    }

    // endregion

    // region 窗口、截屏、布局

    @Override
    public String getTopPackage() {
        return topPackage;
    }

    @Override
    public String getTopActivity() {
        return topActivity;
    }

    @Override
    public boolean takeScreenshot(String path) {
        CountDownLatch done = new CountDownLatch(1);
        Bitmap[] shot = new Bitmap[1];
        // The callback runs on the system's thread; the caller (the js thread) waits for it.
        takeScreenshot(Display.DEFAULT_DISPLAY, Runnable::run, new TakeScreenshotCallback() {
            @Override
            public void onSuccess(ScreenshotResult result) {
                // The bitmap keeps its own reference to the buffer.
                try (HardwareBuffer buffer = result.getHardwareBuffer()) {
                    shot[0] = Bitmap.wrapHardwareBuffer(buffer, result.getColorSpace());
                } catch (IllegalArgumentException e) {
                    Log.w("GCFW", "截屏失败", e);
                } finally {
                    done.countDown();
                }
            }

            @Override
            public void onFailure(int errorCode) {
                Log.w("GCFW", "截屏失败: " + errorCode);
                done.countDown();
            }
        });
        try {
            if (!done.await(SCREENSHOT_TIMEOUT_MS, TimeUnit.MILLISECONDS) || shot[0] == null) {
                return false;
            }
        } catch (InterruptedException e) {
            // Keeps the flag, so an interrupted script still stops at its next wait.
            Thread.currentThread().interrupt();
            return false;
        }
        File file = new File(path);
        AppHelper.makeParentDirs(file);
        try (FileOutputStream out = new FileOutputStream(file)) {
            return shot[0].compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void dumpUiXml(int rotation) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            ToastOverlay.showMessage(getString(R.string.msg_take_uix_failed_no_window));
            return;
        }
        boolean complete;
        try (FileOutputStream out = new FileOutputStream(new File(getExternalCacheDir(), "uix.xml"))) {
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out, "UTF-8");
            xml.startDocument("UTF-8", true);
            xml.startTag(null, "hierarchy");
            xml.attribute(null, "rotation", String.valueOf(rotation));
            complete = dumpNode(xml, root, 0);
            xml.endTag(null, "hierarchy");
            xml.endDocument();
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: text with characters XML cannot hold.
            Log.w("GCFW", "写 uix.xml 失败", e);
            ToastOverlay.showMessage(getString(R.string.msg_take_uix_failed));
            return;
        }
        if (!complete) {
            ToastOverlay.showMessage(getString(R.string.msg_ui_xml_incomplete));
        }
    }

    /**
     * UIAutomator 格式的一个 node 及其子节点；有子节点取不到(界面正在变化)时返回 false
     */
    public static boolean dumpNode(XmlSerializer xml, AccessibilityNodeInfo node, int index) throws IOException {
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        xml.startTag(null, "node");
        xml.attribute(null, "index", String.valueOf(index));
        xml.attribute(null, "text", str(node.getText()));
        // Only a node with a view id gets the attribute, so the panel draws no empty label.
        if (node.getViewIdResourceName() != null) {
            xml.attribute(null, "resource-id", node.getViewIdResourceName());
        }
        xml.attribute(null, "class", str(node.getClassName()));
        xml.attribute(null, "package", str(node.getPackageName()));
        xml.attribute(null, "content-desc", str(node.getContentDescription()));
        xml.attribute(null, "checkable", String.valueOf(node.isCheckable()));
        xml.attribute(null, "checked", String.valueOf(node.isChecked()));
        xml.attribute(null, "clickable", String.valueOf(node.isClickable()));
        xml.attribute(null, "enabled", String.valueOf(node.isEnabled()));
        xml.attribute(null, "focusable", String.valueOf(node.isFocusable()));
        xml.attribute(null, "focused", String.valueOf(node.isFocused()));
        xml.attribute(null, "scrollable", String.valueOf(node.isScrollable()));
        xml.attribute(null, "long-clickable", String.valueOf(node.isLongClickable()));
        xml.attribute(null, "password", String.valueOf(node.isPassword()));
        xml.attribute(null, "selected", String.valueOf(node.isSelected()));
        // "[l,t][r,b]"
        xml.attribute(null, "bounds", bounds.toShortString());
        boolean complete = true;
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child == null) {
                complete = false;
            } else if (!dumpNode(xml, child, i)) {
                complete = false;
            }
        }
        xml.endTag(null, "node");
        return complete;
    }

    // endregion
}
