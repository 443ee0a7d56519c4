/*
 * Supplies a fresh empty handler list, via ScriptParser.listFor, the first time parseOnDirective's
 * computeIfAbsent meets an event name.
 */
package ixlalor.gcfw.script;

import java.util.List;
import java.util.function.Function;

/**
 * 脚本配置 {@code events} 映射的懒加载函数: 事件名第一次登记处理函数时,
 * 为该事件懒创建一个处理函数列表
 */
public final class EventListFactory implements Function<String, List<String>> {
    @Override
    public List<String> apply(String event) {
        return ScriptParser.listFor(event);
    }
}
