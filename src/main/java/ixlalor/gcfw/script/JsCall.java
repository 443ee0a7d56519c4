package ixlalor.gcfw.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 标记暴露给脚本的 API 方法, JsRunner 据此生成包装函数与 API 文档 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsCall {
    /** API 文档里的说明 */
    String des();

    /** 包装函数的参数名, 与 Java 参数一一对应 */
    String[] vars() default {};
}
