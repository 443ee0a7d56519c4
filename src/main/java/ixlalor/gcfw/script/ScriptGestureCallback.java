/*
 * Carries a gesture result back into the script. It stores the runner's generation at creation. On
 * completion or cancellation it posts the matching named function with no arguments, but only
 * while the runner's current generation still equals the stored one, so results from before an
 * interruption are dropped.
 */
package ixlalor.gcfw.script;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;

/** 手势结果回调: 脚本没被中断时, 把完成/取消函数排到 js 线程执行 */
public class ScriptGestureCallback extends AccessibilityService.GestureResultCallback {
    public final JsRunner runner;
    public final int generation;
    public final String onCompleted;
    public final String onCancelled;

    public ScriptGestureCallback(JsRunner runner, int generation, String onCompleted, String onCancelled) {
        this.runner = runner;
        this.generation = generation;
        this.onCompleted = onCompleted;
        this.onCancelled = onCancelled;
    }

    @Override
    public void onCompleted(GestureDescription gestureDescription) {
        if (generation == runner.generation.get()) {
            runner.postCallFunction(onCompleted, new Object[]{});
        }
    }

    @Override
    public void onCancelled(GestureDescription gestureDescription) {
        if (generation == runner.generation.get()) {
            runner.postCallFunction(onCancelled, new Object[]{});
        }
    }
}
