package ixlalor.gcfw.script;

import java.util.function.IntFunction;

/** 按给定长度新建字符串数组的函数 */
public final class IntToObjectFunction implements IntFunction<Object[]> {
    @Override
    public Object[] apply(int size) {
        // Stateless; every call makes a new array.
        return new String[size];
    }
}
