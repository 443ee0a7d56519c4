/*
 * Declares what a script can do through the accessibility service: taps, swipes and step-built
 * gestures, node lookup by text or view id, reading and writing the focused input, global actions,
 * foreground app queries, screenshots, UI dumps and script event dispatch. Most calls report
 * success or a match as a boolean; lookups return node maps in the documented shape.
 */
package ixlalor.gcfw.script;

import android.accessibilityservice.AccessibilityService;
import android.os.Handler;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 脚本经由无障碍服务调用的接口(点击、手势、节点查找、输入、截屏、布局提取、事件)。
 * 节点信息是 {text, desc, id, cls, pkg, bounds:[l,t,r,b], x, y, clickable, editable, scrollable,
 * checked, selected, enabled} 形式的 Map。
 */
public interface ScriptApi {

    /** 在 (x, y) 按住 duration 毫秒, 从 startTime 开始; 返回是否成功下发手势 */
    boolean clickGesture(float x, float y, long startTime, long duration,
                         AccessibilityService.GestureResultCallback callback, Handler handler);

    /** 轻点 (x, y) */
    boolean clickAt(float x, float y);

    /** 长按 (x, y), 时长为系统长按超时 + 100ms */
    boolean longClickAt(float x, float y);

    boolean swipe(float x1, float y1, float x2, float y2, long duration);

    /** 按 a/m/l/q/c 步骤序列组装手势并下发, 序列不合法时返回 false */
    boolean dispatchGestureSteps(Iterator<?> steps, AccessibilityService.GestureResultCallback callback);

    /** 点击文本包含 text 的第一个节点(不区分大小写) */
    boolean clickText(String text);

    /** 点击第一个匹配的节点, regex 为 true 时 text 是正则 */
    boolean clickByText(String text, boolean regex);

    /** pkg 为空时用前台应用的包名 */
    boolean clickViewId(String pkg, String vid);

    boolean hasText(String text);

    boolean hasViewId(String pkg, String vid);

    String getTextByViewId(String pkg, String vid);

    Map<String, Object> findNodeByViewId(String pkg, String vid);

    /**
     * Single-result form of findNodes, with text matched the same way as in clickByText.
     */
    Map<String, Object> findNode(String text, boolean regex);

    /** 最多 limit 个(0 表示 100), 从外到内、从上到下 */
    List<Map<String, Object>> findNodes(String text, boolean regex, int limit);

    /** 屏幕上的文本, 去重, 最多 300 条 */
    List<String> getAllTexts();

    boolean hasFocusedInput();

    String getEditText();

    /** replaceAll 为 false 时在光标处插入(有选中时替换选中部分), 为 true 时整段覆盖并把光标移到末尾 */
    boolean writeEditText(String text, boolean replaceAll);

    void paste();

    /** action 是系统的 GLOBAL_ACTION_* 值 */
    boolean performGlobalAction(int action);

    String getTopPackage();

    String getTopActivity();

    /** 截屏保存成 PNG, 失败或超时返回 false */
    boolean takeScreenshot(String path);

    /** 把当前窗口的节点写成外部缓存目录下的 uix.xml */
    void dumpUiXml(int rotation);

    /** 执行脚本里为该事件登记的函数 */
    void dispatchEvent(String name);
}
