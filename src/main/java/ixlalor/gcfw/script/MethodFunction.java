package ixlalor.gcfw.script;

import java.lang.reflect.Method;
import java.util.function.Function;

/** 把 {@code Method} 交给 {@code JsRunner} 转换的映射函数 */
public final class MethodFunction implements Function<Method, String> {
    @Override
    public String apply(Method method) {
        // Stateless, so a single instance can be reused for any number of methods.
        return JsRunner.jsFunctionName(method);
    }
}
