package ixlalor.gcfw.script;

import java.util.function.Function;

/** 把 {@code Class<?>} 交给 {@code JsRunner} 转换的映射函数 */
public final class ClassFunction implements Function<Class<?>, Object> {
    @Override
    public Object apply(Class<?> cls) {
        // Stateless; the result is whatever JsRunner returns, typed as Object.
        return JsRunner.typeLiteral(cls);
    }
}
