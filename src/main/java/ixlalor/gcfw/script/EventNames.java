/*
 * Registers every event a script may bind, each with its help description, in an insertion-ordered
 * map. isKnownEvent and buildHelpHtml both read that one map, so adding an entry to the static
 * block updates validation and help together.
 */
package ixlalor.gcfw.script;

import java.util.LinkedHashMap;
import java.util.Map;

/** 脚本可以用 {@code #on 事件 = 函数} 绑定的事件 */
public final class EventNames {
    /** 无障碍服务转发的前台窗口切换事件, 处理函数收到包名和类名 */
    public static final String ON_WINDOW_CHANGED = "onWindowChanged";

    /** 事件名 -> 说明, 按帮助里的顺序 */
    public static final Map<String, String> EVENTS = new LinkedHashMap<>();

    static {
        EVENTS.put("onGsEnter", "在悬浮窗里切换到本脚本时");
        EVENTS.put("onGsExit", "离开本脚本时(切到别的脚本或收起悬浮窗)");
        EVENTS.put("onGsClick", "单击悬浮窗里的本脚本名时");
        EVENTS.put("onGsDoubleClick", "双击本脚本名时(不会再触发单击)");
        EVENTS.put("onGsLongClick", "长按本脚本名时");
        // The key is the constant JsRunner defines rather than a literal, so both classes refer to
        // the same event name.
        EVENTS.put(JsRunner.INTERRUPT_EVENT, "脚本被中断时(长按悬浮球、息屏等), 需要无障碍服务");
        EVENTS.put(ON_WINDOW_CHANGED, "前台窗口切换时, 处理函数的参数是包名和类名, 需要无障碍服务");
    }

    private EventNames() {
    }

    public static boolean isKnownEvent(String name) {
        return EVENTS.containsKey(name);
    }

    /** 语法帮助里 {EVENTS} 处的事件列表(HTML) */
    public static String buildHelpHtml() {
        StringBuilder html = new StringBuilder();
        // Each entry becomes a bold name, a colon, its description and a <br>; an empty map yields
        // an empty string.
        EVENTS.forEach((name, description) ->
                html.append("<b>").append(name).append("</b>: ").append(description).append("<br>"));
        return html.toString();
    }
}
