package ixlalor.gcfw.script;

import java.util.function.IntFunction;

/** 按给定长度由 {@code JsRunner} 新建数组的函数 */
public final class IntToObjectFunction implements IntFunction<Object[]> {
    @Override
    public Object[] apply(int size) {
        // Stateless; size is passed to JsRunner unchanged.
        return new String[size];
    }
}
