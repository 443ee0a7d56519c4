/*
 * Runs user JavaScript on a single Rhino thread and exposes the app's automation, file, network,
 * media and floating-window features to it as global functions. A static block reflects over every
 * public method that carries JsCall and builds three things: a JS prelude of wrapper functions
 * that call back into this singleton through javaContext, text documentation, and a name list.
 * Script work of every kind (posted function names, callbacks, timer ticks, gesture and HTTP
 * results) is queued to taskQueue. workerLoop runs it on jsThread, and jsSleep and waitUntil also
 * run it nested while they wait. The shared generation counter is read when work is scheduled and
 * compared when it runs, so interruptCurrentScript voids everything from an older script by
 * incrementing it. Device features are reached through the HostBridge in host and the ScriptApi
 * service it returns.
 */
package ixlalor.gcfw.script;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.Toast;

import com.faendir.rhino_android.RhinoAndroidHelper;
import com.hjq.toast.ToastUtils;

import app.AppHelper;
import app.overlay.ToastOverlay;

import ixlalor.gcfw.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.TopLevel;

/**
 * JS 脚本运行环境(Rhino)
 * <p>
 * 所有脚本在同一个 js 线程里按队列顺序执行，不会并发：
 * 事件、回调、定时器、http 回调都排队执行。
 */
public class JsRunner {

    /**
     * 事件队列长度上限
     */
    public static final int MAX_TASKS = 200;
    /**
     * 定时器数量上限
     */
    public static final int MAX_TIMERS = 64;
    /**
     * 中断脚本时通知无障碍服务的事件名
     */
    public static final String INTERRUPT_EVENT = "onScriptsInterrupted";
    /**
     * script.log 大小上限(512KB)
     */
    public static final long MAX_LOG_BYTES = 512 * 1024;
    /**
     * Created on the first getInstance call and reused after that; host may be swapped later while
     * jsThread and the queue stay the same.
     */
    public static JsRunner instance;

    /**
     * The queue itself has no bound; the MAX_TASKS cap exists only because postTask drops the
     * oldest entries. workerLoop takes from it, and jsSleep and waitUntil also poll it directly,
     * so queued work keeps running while a script waits.
     */
    public final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    /**
     * The only thread that evaluates script code. callFunction, runCallback, callExpression and
     * runEntryWithIt compare against it and re-post themselves when called from any other thread.
     */
    public final Thread jsThread;

    /** 每次中断脚本递增，用来让过期的等待/回调/定时器作废 */
    public final AtomicInteger generation = new AtomicInteger();
    /**
     * Live timers by id, written from jsThread (scheduleTimer) and from the main thread
     * (runTimerTick), hence the concurrent map. The stored Runnable is the exact instance posted
     * to mainHandler, so removeCallbacks can find it.
     */
    public final Map<Integer, Runnable> timers = new ConcurrentHashMap<>();
    /**
     * Starts at 1, so the 0 that scheduleTimer returns on rejection never names a real timer.
     */
    public final AtomicInteger timerIds = new AtomicInteger(1);
    /**
     * Main-looper handler for delayed work: timer ticks, jsCallFunctionDelay and fallback toasts.
     * interruptCurrentScript empties it wholesale with removeCallbacksAndMessages(null).
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts the runTask frames open on jsThread. It rises above 1 when jsSleep or waitUntil run
     * queued tasks from inside a running task, and only jsThread touches it.
     */
    public int nestingDepth;
    /**
     * True while any task is executing on jsThread. It is volatile so that interruptCurrentScript,
     * called from other threads, sees it and knows whether jsThread needs interrupting.
     */
    public volatile boolean running;
    /**
     * Global scope built by initScript; it holds the prelude wrappers, the user's functions and
     * the it property set by runEntryWithIt. It is null until the first load, which callFunction
     * and callExpression check before using it.
     */
    public Scriptable scope;
    /**
     * Context entered by initScript on jsThread and reused for function and callback calls. Its
     * language version is copied into every context that createRhinoContext makes later.
     */
    public Context rhinoContext;
    /**
     * Full text last evaluated by initScript: API_PRELUDE, a newline, then each non-empty code
     * chunk on its own line.
     */
    public String source;
    /**
     * Backs setVariable and getVariable. No reload or interrupt clears it, so stored values
     * outlive individual scripts.
     */
    public ArrayMap<String, Object> variables = new ArrayMap<>();
    /**
     * Runs the shell commands behind jsExecute and reports standard output, error text and exit
     * code through three separate callbacks.
     */
    public ShellExecutor shellRunner = new ShellExecutor();
    /**
     * Bridge to the app side: config, files, window, media and the accessibility service. Any
     * non-null bridge passed to getInstance replaces it, and many API methods call it directly.
     */
    public HostBridge host;

    /**
     * Starting the worker in the constructor means the queue is drained as soon as the instance
     * exists. The daemon flag keeps this thread from holding the process alive.
     */
    private JsRunner() {
        jsThread = new Thread(this::workerLoop, "gcfw-js");
        jsThread.setDaemon(true);
        jsThread.start();
    }

    /**
     * Returns the singleton, creating it on first use. A null bridge leaves the current host
     * untouched, so a caller that only needs the runner can pass null without detaching the app
     * side.
     */
    public static JsRunner getInstance(HostBridge bridge) {
        if (instance == null) {
            instance = new JsRunner();
        }
        if (bridge != null) {
            instance.host = bridge;
        }
        return instance;
    }

    /**
     * 把 Java 值转成给 js 用的对象：Map/List 要转成 js 的对象和数组
     */
    public final Object toJsValue(Object value) {
        // Converts recursively. A Map becomes a NativeObject whose values are converted in turn,
        // and a List becomes a NativeArray, so a node map with bounds [l,t,r,b] reaches JS as a
        // real object holding a real array. Keys are stringified with String.valueOf; any other
        // value is returned unchanged for Rhino's own wrapping.
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            NativeObject object = new NativeObject();
            // Linked to the script scope, so the object has Object's methods (toString etc.)
            ScriptRuntime.setBuiltinProtoAndParent(object, scope, TopLevel.Builtins.Object);
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // 1: 只读属性
                object.defineProperty(String.valueOf(entry.getKey()), toJsValue(entry.getValue()), ScriptableObject.READONLY);
            }
            return object;
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            Object[] items = new Object[list.size()];
            for (int i = 0; i < list.size(); i++) {
                items[i] = toJsValue(list.get(i));
            }
            NativeArray array = new NativeArray(items);
            // Linked the same way as objects, so the array gets the Array prototype methods such
            // as map and forEach.
            ScriptRuntime.setBuiltinProtoAndParent(array, scope, TopLevel.Builtins.Array);
            return array;
        }
        return value;
    }

    /**
     * A null list is treated as empty, so a service call that produced nothing (for instance
     * requireService returning null when accessibility is off) still gives the script an empty
     * array instead of null.
     */
    public final NativeArray toNativeArray(List<?> list) {
        return (NativeArray) toJsValue(list == null ? new ArrayList<>() : list);
    }

    /**
     * 异常链里是否有 InterruptedException
     */
    public static boolean causedByInterrupt(Throwable throwable) {
        // Follows getCause until it reaches null. Rhino wraps Java exceptions thrown from host
        // methods, so an InterruptedException from jsStopScript or jsSleep can sit one or more
        // levels down the chain.
        Throwable cursor = throwable;
        while (cursor != null) {
            if (cursor instanceof InterruptedException) {
                return true;
            }
            cursor = cursor.getCause();
        }
        return false;
    }

    // region 事件队列

    /**
     * 把一个任务排到 js 线程执行(队列满了会丢弃最早的任务)
     */
    public void postTask(Runnable task) {
        // A null task is ignored, so callers do not need to check.
        if (task == null) {
            return;
        }
        // Read at post time, before the task is wrapped. Work posted before an interrupt is
        // skipped when it finally runs, while work posted right after restartScripts increments
        // the counter still runs.
        int gen = generation.get();
        // 队列满时丢掉最早的任务
        while (taskQueue.size() >= MAX_TASKS) {
            taskQueue.poll();
        }
        // 脚本被中断后就不用执行旧脚本的任务了
        taskQueue.offer(() -> runIfCurrent(gen, task));
    }

    /**
     * Runs the task only if no interrupt has happened since the generation was captured; a stale
     * task is dropped silently.
     */
    public final void runIfCurrent(int generation, Runnable runnable) {
        if (generation != this.generation.get()) {
            return;
        }
        runnable.run();
    }

    /**
     * js 线程事件循环：按提交顺序逐条执行
     */
    public final void workerLoop() {
        // Never exits. Each task taken here goes through runTask, so nesting and running are
        // tracked the same way as for tasks run from jsSleep or waitUntil.
        while (true) {
            try {
                // take blocks until a task arrives. If an interrupt aimed at a task lands after
                // that task has finished, the thread's interrupt flag stays set and take throws at
                // once; the InterruptedException branch absorbs it and the loop resumes waiting.
                Runnable runnable = taskQueue.take();
                runTask(runnable);
            } catch (InterruptedException e) {
                // 被打断(一般是脚本被中断)，继续等待
            } catch (Throwable e) {
                Log.e("GCFW", "JS 线程出错", e);
            }
        }
    }

    public final void runTask(Runnable runnable) {
        // Only the outermost frame may clear running. When a nested task from jsSleep finishes,
        // the outer script is still executing and must not look idle to interruptCurrentScript.
        boolean outermost = nestingDepth == 0;
        nestingDepth++;
        running = true;
        try {
            runnable.run();
        } catch (Throwable e) {
            // 脚本被中断抛的中断很正常，不写日志
            if (!causedByInterrupt(e)) {
                Log.e("GCFW", "JS 任务出错", e);
            }
        } finally {
            // Done in finally so that an exception from the task, including the interrupt used to
            // stop scripts, cannot leave the depth counting a frame that has already exited.
            nestingDepth--;
            if (outermost) {
                running = false;
            }
        }
    }
    // endregion

    // region 调用其他函数 API

    @JsCall(des = "执行一个已定义的 js 函数(排到当前脚本之后再执行, 不会打断当前脚本)\n" +
            "  functionName: 函数名(字符串), 脚本里没有这个函数时只记日志\n" +
            "  常用来把耗时操作拆成多段, 让事件有机会插进来", vars = "functionName")
    public void jsCallFunction(String functionName) {
        // Goes through the queue even when already on jsThread, so the function starts only after
        // the current task and everything queued ahead of it.
        postCallFunction(functionName, new Object[]{});
    }

    /**
     * 延迟若干毫秒后执行一个已定义的 js 函数(排到当前脚本之后, 不阻塞脚本)
     */
    @JsCall(des = "延迟若干毫秒后执行一个已定义的 js 函数(排到当前脚本之后, 不阻塞脚本)\n" +
            "  functionName: 函数名\n" +
            "  delay: 延迟时间(毫秒)\n" +
            "  arg1: 可选参数1\n" +
            "  arg2: 可选参数2", vars = {"functionName", "delay", "arg1", "arg2"})
    public void jsCallFunctionDelay(String functionName, Number delay, String arg1, String arg2) {
        // The delay runs on the main looper, so interruptCurrentScript cancels pending calls by
        // clearing mainHandler. When the delay expires the call is only queued, not run. intValue
        // truncates fractional milliseconds, so 250.9 waits 250.
        mainHandler.postDelayed(() -> postCallFunctionWithArgs(functionName, arg1, arg2), delay.intValue());
    }

    // endregion

    // region 定时器 API(setInterval/setTimeout，排到事件队列里执行)

    public final void postCallFunctionWithArgs(String functionName, String arg1, String arg2) {
        // Both optional arguments are always passed, so an omitted one reaches the JS function as
        // null rather than being absent.
        postCallFunction(functionName, new String[]{arg1, arg2});
    }

    @JsCall(des = "取消 setInterval 创建的定时器\n" +
            "  id: setInterval 返回的 id", vars = "id")
    public void jsClearInterval(Number id) {
        // Same as jsClearTimeout: both kinds of timer share one id space and one map, so either
        // name cancels either timer.
        cancelTimer(id);
    }

    @JsCall(des = "取消 setTimeout 创建的定时器\n" +
            "  id: setTimeout 返回的 id", vars = "id")
    public void jsClearTimeout(Number id) {
        cancelTimer(id);
    }

    /**
     * 在 js 线程执行一个已定义的 js 函数，不在 js 线程时排进队列
     *
     * @param functionName 函数名
     * @param args         参数数组
     */
    public Object callFunction(String functionName, Object[] args) {
        // Looks the name up as a property of the global scope and calls it with scope as this. Off
        // jsThread it only queues itself and returns null, so callers on other threads never see
        // the function's result.
        if (functionName == null || functionName.isEmpty()) {
            return null;
        }
        if (scope == null) {
            Log.e("GCFW", "JsRunner.callFunction: 脚本作用域未初始化");
            return null;
        }
        if (Thread.currentThread() != jsThread) {
            // 不在 js 线程：排进队列等当前脚本执行完
            postTask(() -> callFunction(functionName, args));
            return null;
        }
        // Captured before the call. If the script is stopped while the function runs, the
        // resulting exception is only logged, not toasted, because showScriptMessage compares
        // against this value.
        int generation = this.generation.get();
        try {
            Object result = scope.get(functionName, scope);
            // A missing name or a non-function value only logs a warning, which is the behaviour
            // jsCallFunction documents for scripts.
            if (!(result instanceof Function)) {
                Log.w("GCFW", "脚本里没有函数: " + functionName);
                return null;
            }
            Function function = (Function) result;
            return function.call(rhinoContext, scope, scope, args);
        } catch (RhinoException e) {
            // The line number counts from the start of the evaluated source. For code loaded by
            // initScript that source begins with API_PRELUDE, so the number includes the prelude
            // lines.
            showScriptMessage(generation, AppHelper.getStringRes(R.string.msg_check_js_code_line, e.lineNumber()));
            Log.e("GCFW", AppHelper.formatStackTrace(e));
        } catch (IllegalStateException | ClassCastException e) {
            showScriptMessage(generation, AppHelper.getStringRes(R.string.msg_check_js_code));
            Log.e("GCFW", AppHelper.formatStackTrace(e));
        } catch (Exception e) {
            showScriptMessage(generation, AppHelper.formatStackTrace(e));
        }
        return null;
    }

    /**
     * 执行一个 js 回调函数(确保在 js 线程里执行)
     *
     * @param callback 回调函数
     * @param args     回调参数
     * @param <T>      返回值类型
     * @return 回调结果
     */
    public <T> T runCallback(Function callback, Object[] args) {
        // Runs a script function object rather than a name. Off jsThread it queues itself and
        // returns null, so only callers on jsThread, or invokeCallbackAs through its future, get
        // the value.
        if (callback == null) {
            return null;
        }
        if (Thread.currentThread() != jsThread) {
            // 不在 js 线程：排进队列
            postTask(() -> runCallback(callback, args));
            return null;
        }
        // Captured for the same reason as in callFunction: errors from a script interrupted
        // mid-call go to the log, not to a toast.
        int generation = this.generation.get();
        try {
            // A bound or arrow function, unlike a NativeFunction, does not open a top call itself.
            Object result = callback instanceof NativeFunction || ScriptRuntime.hasTopCall(rhinoContext)
                    ? callback.call(rhinoContext, scope, scope, args)
                    : ScriptRuntime.doTopCall(callback, rhinoContext, scope, scope, args);
            // A null result stays null. Anything else is cast unchecked to the caller's T, so a
            // type mismatch surfaces where the caller uses the value, not here.
            if (result != null) {
                return (T) result;
            }
        } catch (RhinoException e) {
            showScriptMessage(generation, AppHelper.getStringRes(R.string.msg_check_js_code_line, e.lineNumber()));
            Log.e("GCFW", AppHelper.formatStackTrace(e));
        } catch (Exception e) {
            showScriptMessage(generation, AppHelper.formatStackTrace(e));
        }
        return null;
    }

    /**
     * 把一个函数名排到 js 线程执行
     */
    public void postCallFunction(String functionName, Object[] args) {
        // Null or empty names are dropped here rather than queued, the same check callFunction
        // makes itself.
        if (functionName == null || functionName.isEmpty()) {
            return;
        }
        postTask(() -> callFunction(functionName, args));
    }

    /**
     * 把一个 js 回调函数排到 js 线程执行
     */
    public void postCallback(Function callback, Object[] args) {
        if (callback == null) {
            return;
        }
        postTask(() -> runCallback(callback, args));
    }

    // endregion

    // region 无障碍 API(点击/手势/节点查找等)

    /**
     * 跨线程回调需要判断进度是否过期(脚本被中断会递增 generation)，过期就丢弃结果
     */
    public final void postCallbackIfCurrent(int generation, NativeFunction callback, Object[] args) {
        // Used for results that arrive on other threads, such as shell output and HTTP. This check
        // drops results from an old script, and postTask applies a second check when the queued
        // call actually runs.
        if (generation == this.generation.get()) {
            postCallback(callback, args);
        }
    }

    @JsCall(des = "点击屏幕坐标(x, y), 可指定开始时间与按住时长, 并拿到完成回调(需要无障碍服务)\n" +
            "  x: 横坐标(从左到右), y: 纵坐标(从上到下), 单位像素\n" +
            "  startTime: 手势开始时间(毫秒), 一般传 0\n" +
            "  duration: 按住时长(毫秒), 传 10 相当于轻点\n" +
            "  onCompleted: 手势完成后执行的函数名, 不传传空字符串\n" +
            "  onCancelled: 手势被系统取消后执行的函数名, 不传传空字符串\n" +
            "  返回: 是否成功下发手势\n" +
            "  连点就是在这个回调里再调一次 click (见内置的 连点器.gs)", vars = {"x", "y", "startTime", "duration", "onCompleted", "onCancelled"})
    public Boolean jsClick(Number x, Number y, Number startTime, Number duration, String onCompleted, String onCancelled) {
        // Captured before dispatch. The gesture callbacks arrive later and queue onCompleted or
        // onCancelled only if no interrupt happened in between; an empty name is then ignored by
        // postCallFunction.
        int generation = this.generation.get();
        AccessibilityService.GestureResultCallback callback = new AccessibilityService.GestureResultCallback() {
            @Override
            public void onCompleted(GestureDescription gestureDescription) {
                if (generation == JsRunner.this.generation.get()) {
                    postCallFunction(onCompleted, new Object[]{});
                }
            }

            @Override
            public void onCancelled(GestureDescription gestureDescription) {
                if (generation == JsRunner.this.generation.get()) {
                    postCallFunction(onCancelled, new Object[]{});
                }
            }
        };
        // When no accessibility service is available, runGuarded shows a toast and returns false
        // without calling dispatchGestureRaw.
        return runGuarded(() -> dispatchGestureRaw(x, y, startTime, duration, callback));
    }

    @JsCall(des = "点击屏幕坐标(x, y), 不依赖节点(需要无障碍服务)\n" +
            "  x: 横坐标(从左到右)\n" +
            "  y: 纵坐标(从上到下)\n" +
            "  单位是像素, 与 click(x, y, 0, 10, \"\", \"\") 等效\n" +
            "  返回: 是否成功下发手势", vars = {"x", "y"})
    public Boolean jsClickPos(Number x, Number y) {
        return runGuarded(() -> clickPosition(x, y));
    }

    @JsCall(des = "点击屏幕上文本包含 text 的节点(需要无障碍服务)\n" +
            "  text: 要查找的文本, 按系统规则做包含匹配(不区分大小写), 命中多个时只用第一个\n" +
            "  节点本身不可点击时, 会向上找最近的、可点击的父节点\n" +
            "  返回: 是否点击成功(找不到节点返回 false)", vars = "text")
    public Boolean jsClickText(String text) {
        return runGuarded(() -> clickTextNode(text));
    }

    @JsCall(des = "用正则匹配并点击第一个命中的节点(需要无障碍服务)\n" +
            "  regex: 正则表达式\n" +
            "  返回: 点到返回 true; 没命中或节点不可点返回 false\n" +
            "  节点本身不可点击时会向上找最近的、可点击的父节点", vars = "regex")
    public Boolean jsClickTextMatch(String regex) {
        return runGuarded(() -> clickTextMatching(regex));
    }

    @JsCall(des = "点击指定 ViewID 的节点(需要无障碍服务)\n" +
            "  pkg: 包名, 可为空(用当前前台应用)\n" +
            "  vid: ViewID, 不带包名前缀(如 tv_title)\n" +
            "  节点不可点击时向上找可点击的父节点\n" +
            "  返回: 是否点击成功", vars = {"pkg", "vid"})
    public Boolean jsClickVid(String pkg, String vid) {
        return runGuarded(() -> clickVidNode(pkg, vid));
    }

    @JsCall(des = "删除文件或空目录(目录非空会失败)\n" +
            "  path: 绝对路径\n" +
            "  返回: 是否成功", vars = "path")
    public Boolean jsDeleteFile(String path) {
        return host.deleteFile(path);
    }

    @JsCall(des = "执行手势(需要无障碍服务)\n" +
            "  onCompleted: 手势完成后执行的函数名, 不传传空字符串\n" +
            "  onCancelled: 手势被系统取消后执行的函数名, 不传传空字符串\n" +
            "  array: 参数数组, 由字符串和数字组成, 按键值顺序排列\n" +
            "    a/add/addStroke, startTime, duration\n" +
            "    m/move/moveTo, x, y\n" +
            "    l/line/lineTo, x, y\n" +
            "    q/quad/quadTo, x1, y1, x2, y2\n" +
            "    c/cubic/cubicTo, x1, y1, x2, y2, x3, y3\n" +
            "  返回: 是否成功下发手势", vars = {"onCompleted", "onCancelled", "array"})
    public Boolean jsDispatchGesture(String onCompleted, String onCancelled, NativeArray array) {
        // Taken before dispatch and handed to ScriptGestureCallback together with this runner and
        // the two callback names.
        int generation = this.generation.get();
        return runGuarded(() -> dispatchGestureArray(array, generation, onCompleted, onCancelled));
    }

    // endregion

    /**
     * 起独立线程发 http 请求，回调结果排回 js 线程执行
     */
    public final void startHttpRequest(String method, String url, Map<String, String> headers, String body,
                                       Object onSuccessObj, Object onErrorObj) {
        // Arguments that are not script functions (omitted, null, or a name string) become null. A
        // null onSuccess then makes postCallback discard the result, and a null onError falls back
        // to a toast.
        NativeFunction onSuccess = onSuccessObj instanceof NativeFunction ? (NativeFunction) onSuccessObj : null;
        NativeFunction onError = onErrorObj instanceof NativeFunction ? (NativeFunction) onErrorObj : null;
        int generation = this.generation.get();
        // A fresh thread for each request keeps the blocking network call off jsThread; its result
        // comes back only through the queue.
        new Thread(() -> performHttpRequest(method, url, headers, body, generation, onSuccess, onError)).start();
    }


    // region UI / 系统 API

    @JsCall(des = "关闭悬浮窗")
    public void jsCloseFloatingWindow() {
        host.closeFloatingWindow();
    }

    @JsCall(des = "执行 shell 命令(同步等待命令结束, 会阻塞当前脚本)\n" +
            "  cmd: 命令, 如 \"ls -l /sdcard\"\n" +
            "  onOutput(text): 标准输出片段(不保证按行, 一次可能给一段), 可不传\n" +
            "  onError(text): 错误输出片段, 可不传\n" +
            "  onProcessResult(exitCode): 命令结束时回调, 参数是退出码, 可不传\n" +
            "  只能执行普通应用有权限的命令(没有 root)", vars = {"cmd", "onOutput", "onError", "onProcessResult"})
    public void jsExecute(String cmd, Object onOutputObj, Object onErrorObj, Object onProcessResultObj) {
        // Only real function objects are kept; an omitted callback becomes null and postCallback
        // discards its output. Every callback is queued, so none of them runs until the calling
        // task ends or yields in jsSleep or waitUntil.
        NativeFunction onOutput = onOutputObj instanceof NativeFunction ? (NativeFunction) onOutputObj : null;
        NativeFunction onError = onErrorObj instanceof NativeFunction ? (NativeFunction) onErrorObj : null;
        NativeFunction onProcessResult = onProcessResultObj instanceof NativeFunction ? (NativeFunction) onProcessResultObj : null;
        int generation = this.generation.get();
        shellRunner.execShell(cmd,
                output -> postOutputCallback(generation, onOutput, output),
                error -> postErrorCallback(generation, onError, error),
                exitCode -> postExitCodeCallback(generation, onProcessResult, exitCode));
    }

    public final void postOutputCallback(int generation, NativeFunction callback, String output) {
        postCallbackIfCurrent(generation, callback, new Object[]{output});
    }

    @JsCall(des = "发起 GET 请求(在后台线程执行, 不阻塞脚本)\n" +
            "  url: 请求地址\n" +
            "  headers: 请求头, js对象(如 {\"User-Agent\": \"xxx\"}), 可不传\n" +
            "  onSuccess(body, statusCode): 收到 HTTP 响应就回调, 4xx/5xx 也会回调(body 是响应内容)\n" +
            "  onError(error): 连接失败/超时等才回调, 参数是错误信息, 可不传\n" +
            "  回调在 JS 线程排队执行, 不会和脚本并发", vars = {"url", "headers", "onSuccess", "onError"})
    public void jsHttpGet(String url, Object headers, Object onSuccess, Object onError) {
        // toStringMap returns an empty map when the headers argument is missing.
        startHttpRequest("GET", url, toStringMap(headers), null, onSuccess, onError);
    }

    public final void postErrorCallback(int generation, NativeFunction callback, String output) {
        postCallbackIfCurrent(generation, callback, new Object[]{output});
    }

    @JsCall(des = "发起 POST 请求(在后台线程执行, 不阻塞脚本)\n" +
            "  url: 请求地址\n" +
            "  body: 请求体字符串\n" +
            "  contentType: 内容类型, 如 application/json, 可不传(默认表单)\n" +
            "  headers: 请求头, js对象, 可不传\n" +
            "  onSuccess(body, statusCode): 收到 HTTP 响应就回调(含 4xx/5xx)\n" +
            "  onError(error): 连接失败/超时等才回调, 可不传", vars = {"url", "body", "contentType", "headers", "onSuccess", "onError"})
    public void jsHttpPost(String url, String body, String contentType, Object headers, Object onSuccess, Object onError) {
        // The map is a fresh HashMap, so adding Content-Type cannot change the script's object. An
        // explicit contentType replaces a headers entry spelled exactly "Content-Type".
        Map<String, String> headerMap = toStringMap(headers);
        if (contentType != null && !contentType.isEmpty()) {
            headerMap.put("Content-Type", contentType);
        }
        startHttpRequest("POST", url, headerMap, body, onSuccess, onError);
    }

    public final void postExitCodeCallback(int generation, NativeFunction callback, int exitCode) {
        postCallbackIfCurrent(generation, callback, new Object[]{exitCode});
    }

    @JsCall(des = "发起任意方法的 HTTP 请求(在后台线程执行, 不阻塞脚本)\n" +
            "  method: 请求方法, 如 GET/POST/PUT/DELETE\n" +
            "  url: 请求地址\n" +
            "  headers: 请求头, js对象, 可不传\n" +
            "  body: 请求体字符串, GET 时可传 null\n" +
            "  onSuccess(body, statusCode): 收到 HTTP 响应就回调(含 4xx/5xx)\n" +
            "  onError(error): 连接失败/超时等才回调, 可不传", vars = {"method", "url", "headers", "body", "onSuccess", "onError"})
    public void jsHttpRequest(String method, String url, Object headers, String body, Object onSuccess, Object onError) {
        startHttpRequest(method, url, toStringMap(headers), body, onSuccess, onError);
    }

    /**
     * 把 js 对象转成字符串键值表
     */
    public final Map<String, String> toStringMap(Object value) {
        // Copies only the object's string-named ids; ids that getIds reports as non-strings, such
        // as integer indexes, are skipped. Null values are left out, and other values go through
        // Java's String.valueOf rather than JS string conversion. Any argument that is not a
        // NativeObject yields an empty, mutable map.
        Map<String, String> map = new HashMap<>();
        if (value instanceof NativeObject) {
            NativeObject object = (NativeObject) value;
            for (Object key : object.getIds()) {
                if (!(key instanceof String)) {
                    continue;
                }
                String name = (String) key;
                Object item = object.get(name, object);
                if (item != null) {
                    map.put(name, String.valueOf(item));
                }
            }
        }
        return map;
    }

    public final void performHttpRequest(String method, String url, Map<String, String> headers, String body,
                                         int generation, NativeFunction onSuccess, NativeFunction onError) {
        try {
            // Blocking call on the request thread; the returned pair holds the status code first
            // and the body second.
            Pair<Integer, String> response = AppHelper.httpRequest(method, url, headers, body, 10000, 30000);
            // Reordered into the documented JS order (body, statusCode). Every HTTP status, 4xx
            // and 5xx included, takes this path.
            postCallbackIfCurrent(generation, onSuccess, new Object[]{response.second, response.first});
        } catch (Exception e) {
            // A failure from an earlier script is dropped without any message.
            if (generation != this.generation.get()) {
                // 脚本已经被中断了，不打扰
                return;
            }
            // Without an error callback, the stack trace goes to the overlay, but only once
            // ToastUtils has been initialised.
            if (onError != null) {
                postCallback(onError, new Object[]{e.toString()});
            } else if (ToastUtils.isInit()) {
                ToastOverlay.showMessage(AppHelper.formatStackTrace(e));
            }
        }
    }

    /**
     * 注入脚本的 API 包装代码
     */
    public static final String API_PRELUDE;

    /**
     * 脚本 API 文档
     */
    public static final String API_DOC;

    static {
        // Declares ScriptAPI in JS as this class, loaded through the javaLoader global. initScript
        // defines that global before evaluating, so the prelude depends on initScript's scope.
        StringBuilder apiBody = new StringBuilder(String.format("var ScriptAPI = java.lang.Class.forName(\"%s\", true, javaLoader);\n", JsRunner.class.getName()));
        // apiBool and apiNum normalise results: null or undefined become false or 0, JS primitives
        // pass through unchanged, and Java wrappers are unboxed with booleanValue or doubleValue.
        apiBody.append("function apiBool(v)\n{\n    return v === null || v === undefined ? false : (typeof v === \"boolean\" ? v : v.booleanValue());\n}\n");
        apiBody.append("function apiNum(v)\n{\n    return v === null || v === undefined ? 0 : (typeof v === \"number\" ? v : v.doubleValue());\n}\n");
        // An argument a script leaves out arrives as null, not as the text "undefined".
        apiBody.append("function apiArg(v)\n{\n    return v === undefined ? null : v;\n}\n");
        StringBuilder doc = new StringBuilder();
        doc.append("//=================== 脚本 API ===================\n" +
                "// 下面都是脚本里可以直接调用的全局函数, 参数按括号里的顺序传\n" +
                "// 标着(需要无障碍服务)的接口, 在无障碍服务没开启时不会执行(会有提示), 返回布尔值的接口返回 false\n" +
                "// 用法示例见\"示例\"一栏, 脚本文件格式见\"语言格式\"一栏\n\n");
        StringJoiner funcNames = new StringJoiner("\n");
        List<Method> methods = new ArrayList<>();
        // getMethods lists only public methods, inherited ones included, so a JsCall annotation on
        // a non-public method never reaches the prelude.
        for (Method method : JsRunner.class.getMethods()) {
            if (method.isAnnotationPresent(JsCall.class)) {
                methods.add(method);
            }
        }

        // Sorted by the generated JS name, so the prelude, the documentation and API_NAMES come
        // out in alphabetical, stable order; getMethods itself guarantees no order.
        methods.sort(Comparator.comparing(JsRunner::jsFunctionName));
        for (Method method : methods) {
            if (!method.isAnnotationPresent(JsCall.class)) {
                continue;
            }
            String methodName = method.getName();
            // Each parameter type is written as a JS expression naming the class, with primitives
            // mapped to their TYPE constants, so reflection finds the exact method signature.
            String paramStr = String.join(", ", Arrays.stream(method.getParameterTypes()).map(JsRunner::typeLiteral).toArray(String[]::new));
            // For jsClickPos(Number, Number) with vars x, y this emits `var method_Api_jsClickPos
            // = ScriptAPI.getMethod("jsClickPos", [java.lang.Number, java.lang.Number]);` and
            // `function clickPos(x, y) { return apiBool(method_Api_jsClickPos.invoke(javaContext,
            // [apiArg(x), apiArg(y)])); }`. The arguments go to invoke as one array, so that a
            // single null or array argument is not taken for the whole argument array.
            apiBody.append(String.format("var method_Api_%s = ScriptAPI.getMethod(\"%s\", [%s]);\n", methodName, methodName, paramStr));

            JsCall callAnnotation = method.getAnnotation(JsCall.class);
            if (callAnnotation == null) { //如果没有注解就跳过不写入api文档
                continue;
            }
            // For example, jsGetNodesMatch becomes getNodesMatch. A name without the js prefix
            // keeps its full name and logs a warning.
            String functionName = jsFunctionName(method);
            funcNames.add(functionName);
            String varsStr = String.join(", ", callAnnotation.vars());

            apiBody.append(String.format("function %s(%s)\n{\n    ", functionName, varsStr));
            // With no vars, the call passes only javaContext and invoke gets an empty argument
            // list. Otherwise every parameter is wrapped, so vars {x, y} produce [apiArg(x),
            // apiArg(y)].
            String callExpr = String.format("method_Api_%s.invoke(javaContext%s)", methodName,
                    varsStr.isEmpty() ? "" : ", [apiArg(" + String.join("), apiArg(", callAnnotation.vars()) + ")]");
            // The wrapper's return handling follows the Java return type: Boolean and number kinds
            // are normalised, other non-void results are returned as they are, and void methods
            // get a body with no return.
            Class<?> returnType = method.getReturnType();
            String typeName = returnType.getSimpleName();
            if (isBooleanType(returnType)) {
                // 布尔可能返回 null(Boolean 装箱)：兜底成 false 在脚本里好判断
                apiBody.append("return apiBool(").append(callExpr).append(");\n}\n");
            } else if (isNumericType(returnType)) {
                // 数字可能返回 null(Number 装箱)：兜底成 0 在脚本里好计算
                apiBody.append("return apiNum(").append(callExpr).append(");\n}\n");
            } else if (returnType != Void.TYPE) {
                apiBody.append("return ").append(callExpr).append(";\n}\n");
            } else {
                apiBody.append(callExpr).append(";\n}\n");
            }

            // 把js函数描述内容写入到文档里
            String des = callAnnotation.des();
            // Each line of des becomes a // line. Blank lines are kept because split with limit -1
            // keeps trailing empty strings.
            if (!des.isEmpty()) {
                for (String desc : des.split("\n", -1)) {
                    doc.append("//").append(desc).append('\n');
                }
            }
            // Signature line after the description, using the Java simple type name, for example
            // "Boolean clickPos(x, y)" or "void sleep(millis)".
            doc.append(String.format("%s %s(%s)\n\n", typeName, functionName, varsStr));
        }
        API_PRELUDE = apiBody.toString();
        // trim removes the blank line left after the final entry.
        API_DOC = doc.toString().trim();
        // One JS function name per line, in the same sorted order as the prelude.
        API_NAMES = funcNames.toString();
    }

    /**
     * 所有 API 函数名, 换行分隔
     */
    public static final String API_NAMES;

    /**
     * Primitive classes have no JS-reachable class name, so they are written as the wrapper's TYPE
     * field; int, for example, gives java.lang.Integer.TYPE. Every other class is written by its
     * fully qualified name.
     */
    public static String typeLiteral(Class<?> clazz) {
        if (clazz == boolean.class) {
            return "java.lang.Boolean.TYPE";
        } else if (clazz == byte.class) {
            return "java.lang.Byte.TYPE";
        } else if (clazz == char.class) {
            return "java.lang.Character.TYPE";
        } else if (clazz == short.class) {
            return "java.lang.Short.TYPE";
        } else if (clazz == int.class) {
            return "java.lang.Integer.TYPE";
        } else if (clazz == long.class) {
            return "java.lang.Long.TYPE";
        } else if (clazz == float.class) {
            return "java.lang.Float.TYPE";
        } else if (clazz == double.class) {
            return "java.lang.Double.TYPE";
        } else {
            return clazz.getName();
        }
    }

    /**
     * js api 函数名=方法名去掉 js 前缀后首字母小写(jsClick→click)
     */
    public static String jsFunctionName(Method method) {
        String methodName = method.getName();
        // A name that is exactly "js" also takes this branch, because there is no third character
        // to lowercase.
        if (!methodName.startsWith("js") || methodName.length() <= 2) {
            Log.w("GCFW", "JS API 方法名应以 js 开头: " + methodName);
            return methodName;
        }
        // Only the third character is lowercased, so jsGetTopPackage gives getTopPackage and
        // jsSetFloatingWindowPos gives setFloatingWindowPos.
        return Character.toLowerCase(methodName.charAt(2)) + methodName.substring(3);
    }

    /**
     * 判断返回值是否是布尔类型(基本类型或装箱)
     */
    public static boolean isBooleanType(Class<?> returnType) {
        // Covers both boolean and Boolean, so either return style gets the apiBool wrapper.
        return returnType == boolean.class || Boolean.class.equals(returnType);
    }

    @JsCall(des = "取已安装应用的包名列表(按字母排序)\n" +
            "  返回: 字符串数组; 列表可能很长, 一般配合 isAppInstalled / getAppName 用")
    public NativeArray jsGetAppList() {
        return toNativeArray(host.getAppList());
    }

    /**
     * 判断返回值是否是数字类型(Number 子类或除 boolean/char/void 外的基本类型)
     */
    public static boolean isNumericType(Class<?> returnType) {
        // Number subclasses and the numeric primitives byte, short, int, long, float and double
        // qualify. char and boolean are excluded as primitives that are not numbers, and void is
        // excluded because Void.TYPE also reports itself as primitive.
        return Number.class.isAssignableFrom(returnType) || (returnType.isPrimitive() && returnType != boolean.class && returnType != char.class && returnType != void.class);
    }

    public static void appendLine(StringBuilder builder, String text) {
        // Null or empty chunks add nothing, not even a blank line.
        if (text == null || text.isEmpty()) {
            return;
        }
        builder.append(text).append("\n");
    }

    // endregion

    // region 脚本生命周期(Rhino 上下文初始化、脚本重新加载、脚本中断)

    /**
     * 初始化 Rhino 作用域并执行脚本(在 js 线程执行，脚本里的定义后续可重复调用)
     *
     * @param code 脚本代码
     */
    public final void initScript(String... code) {
        // Rebuilds the whole environment. The prelude is prepended on every load, and a new
        // context and fresh top-level scope replace the old ones, so functions defined by a
        // previous script are gone afterwards.
        StringBuilder sb = new StringBuilder(API_PRELUDE);
        sb.append('\n');
        Arrays.asList(code).forEach((item) -> {
            appendLine(sb, item);
        });
        source = sb.toString();
        try {
            rhinoContext = createRhinoContext();
            // Standard objects are created unsealed, so scripts can add or replace globals.
            ScriptableObject object = rhinoContext.initStandardObjects(null, false);
            scope = object;
            // javaContext is this runner wrapped for JS. Every generated wrapper passes it as the
            // target of Method.invoke, which is how the wrappers reach this instance.
            ScriptableObject.putProperty(object, "javaContext", Context.javaToJS(this, object));
            // The app's class loader; the prelude's Class.forName uses it to load this class.
            ScriptableObject.putProperty(scope, "javaLoader", Context.javaToJS(getClass().getClassLoader(), scope));
            rhinoContext.evaluateString(scope, source, getClass().getSimpleName(), 1, null);
        } catch (RhinoException e) {
            // A line number of zero or less gives no usable position, so the generic message is
            // shown instead.
            ToastOverlay.showMessage(e.lineNumber() > 0 ? AppHelper.getStringRes(R.string.msg_check_js_code_line, e.lineNumber()) : AppHelper.getStringRes(R.string.msg_check_js_code));
            Log.e("GCFW", AppHelper.formatStackTrace(e));
        } catch (IllegalStateException e) {
            ToastOverlay.showMessage(AppHelper.getStringRes(R.string.msg_check_js_code));
            Log.e("GCFW", AppHelper.formatStackTrace(e));
        } catch (Exception e) {
            ToastOverlay.showMessage(AppHelper.formatStackTrace(e));
        }
    }

    @JsCall(des = "启动一个应用\n" +
            "  pkg: 包名\n" +
            "  cls: Activity 全类名, 留空则打开该应用的默认启动界面(推荐留空)\n" +
            "  返回: 是否启动成功(应用不存在时返回 false)", vars = {"pkg", "cls"})
    public Boolean jsLaunchApp(String pkg, String cls) {
        return host.launchApp(pkg, cls);
    }

    @JsCall(des = "持久化保存一个字符串(重启应用后还在; 与只在内存里的 setVariable 不同)\n" +
            "  key: 名字\n" +
            "  value: 值(任意类型, 会转成字符串)", vars = {"key", "value"})
    public void jsSaveConfig(String key, Object value) {
        // Context.toString applies JS string conversion, so the number 5 is stored as "5" and true
        // as "true"; null stays null.
        host.saveConfig(key, value == null ? null : Context.toString(value));
    }

    @JsCall(des = "读取全局变量表里保存的值\n" +
            "  name: 变量名\n" +
            "  返回: 之前 setVariable 存进去的值, 没存过返回 null", vars = "name")
    public Object jsGetVariable(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        // Returns the stored object as it was put in; a null or empty name always gives null.
        return variables.get(name);
    }

    @JsCall(des = "列出目录里的内容\n" +
            "  dir: 目录绝对路径(可以用 getFilesDir() 拼)\n" +
            "  返回: 数组, 每项 {name, path, dir(是否目录), size(字节), modified(毫秒时间戳)}; 目录不存在或没权限返回空数组", vars = "dir")
    public NativeArray jsListFiles(String dir) {
        return (NativeArray) toJsValue(host.listFiles(dir));
    }

    @JsCall(des = "写一行调试日志: 输出到 logcat(tag 是 GCFW-Script), 同时追加到缓存目录的 script.log\n" +
            "  text: 内容(任意类型会转成字符串; 对象建议自己拼好再传)\n" +
            "  日志文件超过 512KB 会自动清空重写", vars = "text")
    public void jsLog(Object text) {
        // JS string conversion again, so undefined is logged as "undefined" and objects as their
        // JS string form.
        String message = Context.toString(text);
        Log.i("GCFW-Script", message);
        host.appendLog(message);
    }

    @JsCall(des = "获取悬浮窗相对屏幕中心的偏移 x(与 setFloatingWindowPos 的 x 同一含义)\n" +
            "  返回: 像素值(0 表示屏幕正中); 悬浮窗没显示时返回 0")
    public Number jsGetFloatingWindowX() {
        return host.getWindowX();
    }

    @JsCall(des = "长按屏幕坐标(x, y)(需要无障碍服务)\n" +
            "  x: 横坐标(从左到右)\n" +
            "  y: 纵坐标(从上到下)\n" +
            "  单位是像素, 按住时长 = 系统长按超时 + 100ms\n" +
            "  返回: 是否成功下发手势", vars = {"x", "y"})
    public Boolean jsLongClick(Number x, Number y) {
        return runGuarded(() -> longPressAt(x, y));
    }

    @JsCall(des = "把剪贴板内容粘贴到正在编辑的文本框(需要无障碍服务, 相当于文本框的粘贴菜单)\n" +
            "  没有正在编辑的文本框时不执行")
    public void jsPaste() {
        requireServiceThen(() -> pasteClipboard());
    }

    @JsCall(des = "保持屏幕常亮(长时间跑脚本时用)\n" +
            "  on: true 常亮, false 恢复\n" +
            "  注意: 用的是老的屏幕 WakeLock, 个别机型或新系统上可能无效", vars = "on")
    public void jsKeepScreenOn(Boolean on) {
        // A missing argument counts as false.
        host.keepScreenOn(on != null && on);
    }

    @JsCall(des = "执行系统全局动作(需要无障碍服务, 返回键/主页/通知栏等)\n" +
            "  action: 动作编号\n" +
            "    1 返回, 2 主页, 3 最近任务, 4 通知栏, 5 快捷设置\n" +
            "    6 电源菜单, 7 分屏, 8 锁屏(API28+), 9 截屏(API28+)\n" +
            "    10 耳机按键, 11 无障碍按钮(API31+), 12 无障碍按钮选择(API31+)\n" +
            "    13 无障碍快捷键(API31+), 14 全部应用(API34+), 15 收起通知栏(API31+)\n" +
            "    16~20 方向键上/下/左/右/确定(API34+)\n" +
            "  返回: 是否执行成功(系统版本不够或该动作不可用时返回 false)\n" +
            "  例: performGlobalAction(1) 相当于按返回键", vars = "action")
    public Boolean jsPerformGlobalAction(Number action) {
        return runGuarded(() -> runGlobalAction(action));
    }

    @JsCall(des = "读取一个文本文件(UTF-8)\n" +
            "  path: 文件路径, 用绝对路径(如 /sdcard/a.txt)\n" +
            "  返回: 文件内容, 读取失败(不存在/没权限)返回 null\n" +
            "  访问外部存储需要先在系统里授予\"所有文件访问\"权限", vars = "path")
    public String jsReadFile(String path) {
        // Any failure, such as a missing file or a permission error, becomes null for the script.
        try {
            return AppHelper.readFile(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 停下正在执行的脚本并丢掉排队的任务(同 restartScripts), 再把 task 排进队列;
     * after 不为 null 时在 task 之后执行(task 出错也执行)
     */
    public void stopThenPost(Runnable task, Runnable after) {
        // Interrupting first means the new task is posted under the incremented generation.
        // Clearing the queue next ensures nothing from the old script runs before it.
        interruptCurrentScript();
        taskQueue.clear();
        // after is chained in finally, so it runs even when task throws; the exception then
        // continues to runTask, which logs it.
        postTask(() -> {
            try {
                task.run();
            } finally {
                if (after != null) {
                    after.run();
                }
            }
        });
    }

    /**
     * 重新加载 js 脚本
     *
     * @param code 脚本代码
     */
    public void restartScripts(String[] code, Runnable initCallback) {
        interruptCurrentScript();
        taskQueue.clear();
        // Posted, so initScripts runs on jsThread, and initCallback fires after loading whether it
        // succeeded or not.
        postTask(() -> initScripts(code, initCallback));
    }

    /**
     * 初始化脚本，结束后(不论成败)执行回调
     */
    public final void initScripts(String[] code, Runnable initCallback) {
        // initScript already catches and shows script errors. This outer catch covers anything
        // else, so the callback is still reached.
        try {
            initScript(code);
        } catch (Throwable e) {
            Log.e("GCFW", "初始化脚本失败", e);
        } finally {
            // Callback failures are logged and swallowed so they cannot end the worker task.
            if (initCallback != null) {
                try {
                    initCallback.run();
                } catch (Throwable e) {
                    Log.e("GCFW", "初始化回调出错", e);
                }
            }
        }
    }

    /**
     * 中断脚本并通知无障碍服务
     */
    public void interruptScripts() {
        // Same stop-and-clear as restartScripts but nothing new is queued; a connected service
        // then receives INTERRUPT_EVENT.
        interruptCurrentScript();
        taskQueue.clear();
        if (isServiceConnected()) {
            getService().dispatchEvent(INTERRUPT_EVENT);
        }
    }

    /**
     * 中断当前脚本：作废排队的回调与定时器，正在执行时打断 js 线程
     *
     * @return 是否打断了正在执行的脚本
     */
    public final boolean interruptCurrentScript() {
        // Incremented first, so every captured generation (queued tasks, gesture and HTTP
        // callbacks, timers, waits) is now stale.
        generation.incrementAndGet();
        // Drops every pending main-handler message: timer ticks, jsCallFunctionDelay calls not yet
        // due, and queued fallback toasts.
        mainHandler.removeCallbacksAndMessages(null);
        timers.clear();
        // With no task running there is nothing to break out of; stale queue entries are skipped
        // by their generation check.
        if (!running) {
            return false;
        }
        // The interrupt acts only where the code blocks, such as the queue polls in jsSleep and
        // waitUntil, which then throw InterruptedException out of the script.
        jsThread.interrupt();
        return true;
    }

    @JsCall(des = "运行另一个脚本: 调它的 #default 函数(没写 #default 时跑它的第一个条目)\n" +
            "  name: 脚本名, 可带或不带 .gs, 也可以用脚本的显示名\n" +
            "  返回: 找到并执行返回 true; 没这个脚本、或脚本没有任何可执行内容时返回 false\n" +
            "  当场执行(和直接调用函数一样), 会占用当前脚本的执行", vars = "name")
    public Boolean jsRunGs(String name) {
        // Runs synchronously inside the caller's task, because on jsThread callFunction and
        // runEntryWithIt execute directly.
        GsConfig config = findGsConfig(name);
        if (config == null) {
            return false;
        }
        String defaultFunction = config.getDefaultFunction();
        if (defaultFunction != null && !defaultFunction.isEmpty()) {
            callFunction(defaultFunction, new Object[]{});
            return true;
        }
        // Only the first entry runs, since the loop returns on its first pass; an empty entry list
        // falls through to false.
        for (GsConfig.Entry entry : config.getEntries()) {
            runEntryWithIt(entry.getValue(), entry.getKey());
            return true;
        }
        return false;
    }

    @JsCall(des = "运行另一个脚本里的某个条目(和手点悬浮窗里的那个条目完全一样, 条目动作里可以用 it 拿到显示名)\n" +
            "  name: 脚本名, 可带或不带 .gs\n" +
            "  label: 条目显示名(悬浮窗左边那一列的字)\n" +
            "  返回: 找到并执行返回 true", vars = {"name", "label"})
    public Boolean jsRunGsEntry(String name, String label) {
        GsConfig config = findGsConfig(name);
        if (config == null) {
            return false;
        }
        for (GsConfig.Entry entry : config.getEntries()) {
            // Exact, case-sensitive label match; the first matching entry wins.
            if (entry.getKey() != null && entry.getKey().equals(label)) {
                runEntryWithIt(entry.getValue(), entry.getKey());
                return true;
            }
        }
        return false;
    }

    @JsCall(des = "获取悬浮窗在屏幕上的绝对矩形\n" +
            "  返回: {left, top, right, bottom}(像素); 悬浮窗没显示时返回 null\n" +
            "  例: 判断悬浮球有没有挡住要点的位置")
    public Object jsGetFloatingWindowRect() {
        Map<String, Object> rect = host.getWindowRect();
        // A null rect from host comes back as JS null rather than an empty object.
        return rect == null ? null : toJsValue(rect);
    }

    @JsCall(des = "获取当前屏幕上所有可见文本(去重, 需要无障碍服务)\n" +
            "  返回: 字符串数组(最多 300 条); 无障碍没开启时返回空数组\n" +
            "  常用来判断\"现在在哪一页\"、找关键词、写运行日志")
    public NativeArray jsGetAllTexts() {
        // requireService yields null when accessibility is off, and toNativeArray turns that into
        // an empty array, matching the documented result.
        return toNativeArray(requireService(this::getAllTexts));
    }

    /**
     * 获取当前编辑的文本节点文本
     */
    @JsCall(des = "获取正在编辑的文本框的文本(需要无障碍服务)\n" +
            "  返回: 文本, 没有正在编辑的文本框时返回 null")
    public String jsGetEditText() {
        return requireService(this::getEditText);
    }

    @JsCall(des = "读取 saveConfig 保存的字符串\n" +
            "  key: 名字\n" +
            "  返回: 之前保存的值, 没保存过返回 null", vars = "key")
    public String jsGetConfig(String key) {
        return host.getConfig(key);
    }

    @JsCall(des = "按文本查找节点, 返回它的信息(需要无障碍服务)\n" +
            "  text: 要查找的文本, 包含匹配且不区分大小写(也可以用 getNodesMatch 走正则)\n" +
            "  返回: 对象 {text, desc, id, cls, pkg, bounds:[l,t,r,b], x, y, clickable, editable, scrollable, checked, selected, enabled}; 没找到返回 null\n" +
            "  例: var n = getNode(\"发送\"); if (n) click(n.x, n.y)", vars = "text")
    public Object jsGetNode(String text) {
        Map<String, Object> node = requireService(() -> getNodeByText(text));
        // Both a null from the service and the null from a missing service become JS null.
        return node == null ? null : toJsValue(node);
    }

    @JsCall(des = "按 ViewID 查找节点(需要无障碍服务)\n" +
            "  pkg: 包名, 可为空(用当前前台应用的包名)\n" +
            "  vid: ViewID, 不带包名前缀, 如 tv_title\n" +
            "  返回: 节点信息对象, 没找到返回 null", vars = {"pkg", "vid"})
    public Object jsGetNodeByVid(String pkg, String vid) {
        Map<String, Object> node = requireService(() -> getNodeByVid(pkg, vid));
        return node == null ? null : toJsValue(node);
    }

    @JsCall(des = "按文本查找所有匹配的节点(需要无障碍服务)\n" +
            "  text: 文本, 包含匹配不区分大小写\n" +
            "  返回: 节点信息数组(最多 100 个), 遍历顺序是从外到内、从上到下\n" +
            "  列表里有多个同名项时用得上(比如第二个\"删除\"按钮): getNodes(\"删除\")[1]", vars = "text")
    public NativeArray jsGetNodes(String text) {
        return toNativeArray(requireService(() -> findNodesByText(text)));
    }

    @JsCall(des = "用正则查找所有匹配的节点(需要无障碍服务)\n" +
            "  regex: 正则表达式(js 写法), 如 \"^确认\\\\d+$\"、\"金额.*元\"\n" +
            "  返回: 节点信息数组(最多 100 个)", vars = "regex")
    public NativeArray jsGetNodesMatch(String regex) {
        return toNativeArray(requireService(() -> findNodesByRegex(regex)));
    }

    @JsCall(des = "获取屏幕旋转方向\n" +
            "  返回: 0/1/2/3 对应 0°/90°/180°/270°\n" +
            "  点击坐标不受旋转影响(都是当前屏幕的左上角为原点)")
    public Number jsGetRotation() {
        return host.getDisplayRotation();
    }

    @JsCall(des = "获取屏幕宽度\n" +
            "  返回: 屏幕总宽度(像素)")
    public Number jsGetScreenWidth() {
        return host.getScreenWidth();
    }

    @JsCall(des = "获取屏幕高度\n" +
            "  返回: 像素值")
    public Number jsGetScreenHeight() {
        return host.getScreenHeight();
    }

    @JsCall(des = "读取 ViewID 对应节点的文本(需要无障碍服务)\n" +
            "  pkg: 包名, 可为空(用当前前台应用)\n" +
            "  vid: ViewID, 不带包名前缀(如 tv_title)\n" +
            "  返回: 文本, 没有该节点或节点没有文本时返回 null", vars = {"pkg", "vid"})
    public String jsGetTextByVid(String pkg, String vid) {
        return requireService(() -> getTextByVid(pkg, vid));
    }

    @JsCall(des = "获取当前前台页面的类名(取自最近一次窗口变化, 需要无障碍服务)\n" +
            "  返回: 类名; 还没收到窗口变化事件时返回 null")
    public String jsGetTopActivity() {
        return requireService(() -> getTopActivity());
    }

    @JsCall(des = "获取当前前台应用的包名(需要无障碍服务)\n" +
            "  返回: 包名; 拿不到返回 null")
    public String jsGetTopPackage() {
        return requireService(() -> getTopPackage());
    }

    @JsCall(des = "电池电量\n" +
            "  返回: 0 ~ 100; 读不到返回 -1")
    public Number jsGetBatteryLevel() {
        return host.getBatteryLevel();
    }

    @JsCall(des = "取脚本与配置所在的应用私有目录(gs/ 脚本目录、config.json 都在这里)\n" +
            "  返回: 绝对路径; 写文件时可以直接拼它")
    public String jsGetFilesDir() {
        return host.getStoragePath();
    }

    @JsCall(des = "获取悬浮窗宽度\n" +
            "  返回: 像素值; 收起时是悬浮球的宽度, 展开时含脚本与条目面板\n" +
            "  悬浮窗没显示、或刚显示还没完成布局时返回 0")
    public Number jsGetFloatingWindowWidth() {
        return host.getViewWidth();
    }

    @JsCall(des = "获取悬浮窗相对屏幕中心的偏移 y(与 setFloatingWindowPos 的 y 同一含义)\n" +
            "  返回: 像素值(0 表示屏幕正中); 悬浮窗没显示时返回 0")
    public Number jsGetFloatingWindowY() {
        return host.getWindowY();
    }

    @JsCall(des = "获取悬浮窗高度\n" +
            "  返回: 像素值; 收起时是悬浮球的高度, 展开时含脚本与条目面板\n" +
            "  悬浮窗没显示、或刚显示还没完成布局时返回 0")
    public Number jsGetFloatingWindowHeight() {
        return host.getViewHeight();
    }

    @JsCall(des = "判断悬浮窗是否已展开(展开时显示脚本与条目面板)\n" +
            "  返回: 已展开返回 true, 收起(只剩悬浮球)返回 false")
    public Boolean jsIsFloatingWindowExpand() {
        return host.isWindowExpanded();
    }

    @JsCall(des = "弹一条 Toast 提示\n" +
            "  text: 内容, 任意类型(会转成字符串)", vars = "text")
    public void jsShowToast(Object text) {
        // Uses the app's overlay once ToastUtils is initialised; otherwise it falls back to a
        // system Toast built from text.toString().
        if (ToastUtils.isInit()) {
            ToastOverlay.showObject(text);
        } else {
            // A system Toast must be shown from the main thread, so it is posted there;
            // interruptCurrentScript also drops it if it is still pending.
            mainHandler.post(() -> showToast(text));
        }
    }

    @JsCall(des = "设置悬浮窗整体不透明度\n" +
            "  alpha: 0.2 ~ 1(小于 0.2 按 0.2, 太淡会看不见也点不到)\n" +
            "  例: setFloatingWindowAlpha(0.5)", vars = "alpha")
    public void jsSetFloatingWindowAlpha(Number alpha) {
        // A missing alpha means 1, fully opaque.
        host.setWindowAlpha(alpha == null ? 1f : alpha.floatValue());
    }

    @JsCall(des = "在正在编辑的文本框的光标处插入文本(需要无障碍服务)\n" +
            "  text: 要输入的文本(非字符串会转成字符串)\n" +
            "  有选中内容时替换选中部分, 与 setText 的覆盖整段不同\n" +
            "  返回: 是否成功(没有正在编辑的文本框时返回 false)", vars = "text")
    public Boolean jsInputText(Object text) {
        return runGuarded(() -> inputText(text));
    }

    @JsCall(des = "拼一个 Intent 并启动(参数按 动作, 值... 依次排列)\n" +
            "  pkg: 包名; 非空时以该应用的启动界面为基础, 传 \"\" 则从空白 Intent 开始\n" +
            "  array: 字符串与数字混排的序列, 支持的动作:\n" +
            "    setAction, 动作名(如 android.intent.action.DIAL)\n" +
            "    setData, uri; 以 \"$f\" 开头时表示外部存储目录下的文件(经 FileProvider 授权分享)\n" +
            "    setDataAndType, uri, mimeType\n" +
            "    setType, mimeType\n" +
            "    setPackage, 包名\n" +
            "    setComponent, 包名, 类名\n" +
            "    setFlags / addFlags, 整数标志(如 268435456 = FLAG_ACTIVITY_NEW_TASK)\n" +
            "    addCategory, 类别\n" +
            "    putExtra, 键, 值(值为 字符串/数字/布尔)\n" +
            "  没有返回值, 启动失败时弹提示(IllegalArgument + 异常信息)\n" +
            "  例: startActivity(\"\", [\"setAction\", \"android.intent.action.DIAL\", \"setData\", \"tel:12345\"])", vars = {"pkg", "array"})
    public void jsStartActivity(Object pkg, NativeArray array) {
        host.startIntent(pkg, array.iterator());
    }

    @JsCall(des = "立刻结束当前脚本(后面的代码不再执行, 排队的回调与定时器一起作废)\n" +
            "  相当于长按悬浮球中断脚本, 但由脚本自己决定什么时候停")
    public void jsStopScript() throws InterruptedException {
        // The generation is incremented before the throw, so whichever handler catches the
        // unwinding exception (callFunction, runCallback or callExpression) sees a stale
        // generation and only logs it.
        interruptCurrentScript();
        throw new InterruptedException("脚本已停止");
    }

    @JsCall(des = "滑动屏幕(需要无障碍服务)\n" +
            "  x1, y1: 起点坐标\n" +
            "  x2, y2: 终点坐标\n" +
            "  duration: 滑动时长(毫秒), 可不传(默认300), 越大滑得越慢\n" +
            "  返回: 是否成功下发手势", vars = {"x1", "y1", "x2", "y2", "duration"})
    public Boolean jsSwipe(Number x1, Number y1, Number x2, Number y2, Object duration) {
        // An omitted duration arrives as null through apiArg and falls back to 300 ms; any number
        // is truncated to whole milliseconds.
        long timeMillis = duration instanceof Number ? ((Number) duration).longValue() : 300L;
        return runGuarded(() -> swipeGesture(x1, y1, x2, y2, timeMillis));
    }

    @JsCall(des = "截屏并保存成 PNG(需要无障碍服务, Android 11 及以上)\n" +
            "  path: 保存路径(绝对路径, 上一级目录会自动创建)\n" +
            "  返回: 成功 true, 失败或超时返回 false\n" +
            "  注意: 这是新加的能力, 升级后要在系统里重新开关一次无障碍才会生效", vars = "path")
    public Boolean jsTakeScreenshot(String path) {
        return runGuarded(() -> takeScreenshot(path));
    }

    @JsCall(des = "把当前界面提取成布局文件(需要无障碍服务)\n" +
            "  保存到 /Android/data/ixlalor.gcfw/cache/uix.xml\n" +
            "  之后可以用 showUiXml() 在悬浮窗里查看节点结构")
    public void jsTakeUiXml() {
        requireServiceThen(() -> writeUiXml());
    }

    @JsCall(des = "按波形震动(等待/震动交替)\n" +
            "  repeat: 从第几个时间点开始重复, -1 表示不重复; 传 0 会一直震, 需要 cancelVibrate() 停\n" +
            "  timings: 时间数组 [等待, 震动, 等待, 震动, ...] (毫秒)\n" +
            "  amplitudes: 强度数组, 长度与 timings 一致, 可不传", vars = {"repeat", "timings", "amplitudes"})
    public void jsVibrateWaveform(Number repeat, NativeArray timings, Object amplitudes) {
        host.vibrateWaveform(timings, amplitudes, repeat.intValue());
    }

    @JsCall(des = "等屏幕上出现包含该文本的节点(需要无障碍服务)\n" +
            "  text: 文本, 包含匹配不区分大小写\n" +
            "  timeout: 最长等待(毫秒), 可不传(默认 5000)\n" +
            "  interval: 轮询间隔(毫秒), 可不传(默认 200)\n" +
            "  返回: 出现返回 true, 超时返回 false\n" +
            "  等待期间照常处理事件与回调; 比 sleep 猜时间稳得多, 被中断时立刻结束", vars = {"text", "timeout", "interval"})
    public Boolean jsWaitForText(String text, Number timeout, Number interval) throws InterruptedException {
        return waitUntil(() -> hasTextNow(text), timeout, interval);
    }

    @JsCall(des = "等屏幕上出现指定 ViewID 的节点(需要无障碍服务)\n" +
            "  pkg: 包名, 可为空(用当前前台应用)\n" +
            "  vid: ViewID, 不带包名前缀\n" +
            "  timeout: 最长等待(毫秒), 可不传(默认 5000)\n" +
            "  interval: 轮询间隔(毫秒), 可不传(默认 200)\n" +
            "  返回: 出现返回 true, 超时返回 false", vars = {"pkg", "vid", "timeout", "interval"})
    public Boolean jsWaitForVid(String pkg, String vid, Number timeout, Number interval) throws InterruptedException {
        return waitUntil(() -> hasVidNow(pkg, vid), timeout, interval);
    }

    @JsCall(des = "等屏幕上包含该文本的节点消失(需要无障碍服务)\n" +
            "  text: 文本, 包含匹配不区分大小写\n" +
            "  timeout: 最长等待(毫秒), 可不传(默认 5000)\n" +
            "  interval: 轮询间隔(毫秒), 可不传(默认 200)\n" +
            "  返回: 已消失返回 true, 超时(还在)返回 false\n" +
            "  常用来等启动画面/弹窗结束", vars = {"text", "timeout", "interval"})
    public Boolean jsWaitGone(String text, Number timeout, Number interval) throws InterruptedException {
        return waitUntil(() -> isTextGone(text), timeout, interval);
    }

    @JsCall(des = "在悬浮窗里打开网页, 并能拦下页面里的跳转(常用来拉起别的 App)\n" +
            "  url: 要打开的网址\n" +
            "  shouldOverride(url): 返回 true 表示这次跳转不加载, 改用 getScheme(url) 的结果交给系统打开\n" +
            "  getScheme(url): shouldOverride 返回 true 时调用, 返回要打开的 URI(如 \"alipays://...\")\n" +
            "  onPageFinished(url): 可选, 页面加载完成后调用; 返回非空字符串时用它继续加载,\n" +
            "    以 \"javascript:\" 开头会先当脚本执行(返回非空则加载脚本结果)", vars = {"url", "shouldOverride", "getScheme", "onPageFinished"})
    public void jsWebViewJump(String url, NativeFunction shouldOverride, NativeFunction getScheme, Object onPageFinished) {
        // Only a real function for onPageFinished enables the page-finished hook. Otherwise null
        // is passed, and the other two hooks are wired through the Load variants.
        if (onPageFinished instanceof NativeFunction) {
            host.webViewJump(url,
                    (item) -> shouldOverrideJs(shouldOverride, item),
                    (item) -> getSchemeJs(getScheme, item),
                    (item) -> pageFinishedJs(onPageFinished, item));
        } else {
            host.webViewJump(url,
                    (item) -> shouldOverrideLoad(shouldOverride, item),
                    (item) -> getSchemeLoad(getScheme, item), null);
        }
    }

    @JsCall(des = "写入一个文本文件(UTF-8, 覆盖原内容)\n" +
            "  path: 文件路径, 用绝对路径; 上一级目录不存在时自动创建\n" +
            "  text: 内容, 传 null 相当于写空文件\n" +
            "  返回: 是否写入成功", vars = {"path", "text"})
    public Boolean jsWriteFile(String path, String text) {
        try {
            // A null text writes an empty file, and any exception becomes false.
            AppHelper.writeFile(path, text == null ? "" : text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 执行一个已定义的 JS 函数，返回 js 函数返回值
     *
     * @param functionName 函数名
     * @param args         参数数组
     * @return 函数执行的返回值
     */
    public Object invokeJsFunction(String functionName, Object[] args) {
        return callFunction(functionName, args);
    }

    /**
     * 把 it 设成条目显示名后执行条目代码
     * 不在 js 线程时排进队列
     */
    public Object runEntryWithIt(String command, String label) {
        // Off jsThread the call re-posts itself and returns null, so the entry's value reaches
        // only callers that are already on jsThread.
        if (Thread.currentThread() != jsThread) {
            // 不在 js 线程：排进队列等当前脚本执行完
            postTask(() -> runEntryWithIt(command, label));
            return null;
        }
        if (scope != null) {
            // it is a plain global property overwritten on every entry run, so entry code reads
            // the label it was started with; a null label becomes the empty string.
            ScriptableObject.putProperty(scope, "it", label == null ? "" : label);
        }
        return callExpression(command);
    }

    @JsCall(des = "执行一段js代码并返回最后一个表达式的值\n" +
            "  expression: js代码, 如 callExpression(\"clickText('发送')\")\n" +
            "  动态拼出来的代码可以用它执行", vars = "expression")
    public Object jsCallExpression(String expression) {
        return callExpression(expression);
    }

    @JsCall(des = "设置悬浮窗的窗口标志(整体替换原有标志, 对应 WindowManager.LayoutParams.flags)\n" +
            "  flags: 标志值, 常用 8 = FLAG_NOT_FOCUSABLE(不抢输入焦点, 默认值)、32 = FLAG_NOT_TOUCH_MODAL\n" +
            "  例: 32 让悬浮窗能拿到焦点, 后台应用要读剪贴板就得先用它\n" +
            "  可以写 8|32 这样的按位或组合", vars = "flags")
    public void jsSetFloatingWindowLayoutParamsFlags(Number flags) {
        host.setWindowFlags(flags.intValue());
    }

    /**
     * 执行一段 js 代码并返回最后一个表达式的值
     * <p>
     * 脚本内可以 callExpression("clickText('发送')") 执行动态拼出来的代码
     */
    public Object callExpression(String expression) {
        // Evaluates in the shared global scope, so var and function declarations in the expression
        // become globals that later calls can see.
        if (expression == null || expression.isEmpty()) {
            return null;
        }
        if (scope == null) {
            Log.e("GCFW", "JsRunner.callExpression: 脚本作用域未初始化");
            return null;
        }
        if (Thread.currentThread() != jsThread) {
            postTask(() -> callExpression(expression));
            return null;
        }
        int generation = this.generation.get();
        Context context = null;
        try {
            // Entered here and exited in finally, so each evaluation balances its own
            // Context.enter.
            context = createRhinoContext();
            return context.evaluateString(scope, expression, "gsEntry", 1, null);
        } catch (RhinoException e) {
            showScriptMessage(generation, AppHelper.getStringRes(R.string.msg_script_runtime_error, e.getMessage()));
            Log.e("GCFW", AppHelper.formatStackTrace(e));
        } catch (Exception e) {
            showScriptMessage(generation, AppHelper.formatStackTrace(e));
        } finally {
            if (context != null) {
                Context.exit();
            }
        }
        return null;
    }

    public <T> T invokeCallbackAs(NativeFunction callback, Object[] args) {
        // On jsThread the callback runs directly. Waiting on a future here could never finish,
        // because only this thread can run the queued task.
        if (Thread.currentThread() == jsThread) {
            return runCallback(callback, args);
        }
        // WebView asks on the main thread and needs the answer: the callback runs on the JS thread
        // and is waited for. An interrupted script or a JS thread busy for 3 s gives null.
        CompletableFuture<T> result = new CompletableFuture<>();
        postTask(() -> result.complete(runCallback(callback, args)));
        try {
            // A timeout after 3 s, an interruption or a failed callback all give null. A task
            // dropped as stale never completes the future, so that wait ends by timeout.
            return result.get(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    @JsCall(des = "隐藏/显示悬浮窗(不停服务, 脚本继续跑)\n" +
            "  show: false 隐藏, true 显示\n" +
            "  隐藏后想恢复可以再调 showFloatingBall(true), 或关掉再重新开悬浮窗", vars = "show")
    public void jsShowFloatingBall(Boolean show) {
        // A missing argument means show.
        host.setWindowVisible(show == null || show);
    }

    @JsCall(des = "静音 / 取消静音某个音频流\n" +
            "  stream: 同 setVolume\n" +
            "  mute: true 静音, false 取消\n" +
            "  例: setMute(2, true) 静音铃声", vars = {"stream", "mute"})
    public void jsSetMute(Number stream, Boolean mute) {
        // A missing stream falls back to the music stream, and a missing mute means unmute.
        host.setMute(stream == null ? AudioManager.STREAM_MUSIC : stream.intValue(), mute != null && mute);
    }

    @JsCall(des = "展开或收起悬浮窗\n" +
            "  expand: true 展开菜单, false 收起成悬浮球", vars = "expand")
    public void jsSetFloatingWindowExpand(Boolean expand) {
        host.setWindowExpanded(expand);
    }

    @JsCall(des = "开关手电筒\n" +
            "  enabled: true 打开, false 关闭\n" +
            "  设备没有闪光灯或被占用时无效(只记日志)", vars = "enabled")
    public void jsSetTorchMode(Boolean enabled) {
        host.setTorchMode(enabled);
    }

    @JsCall(des = "设置剪贴板数据(不需要无障碍权限)\n" +
            "  text: 要写入剪贴板的文本\n" +
            "  注意: Android 10 起只有当前有输入焦点的应用才能写剪贴板", vars = "text")
    public void jsSetClipboard(String text) {
        host.setClipboard(text);
    }

    @JsCall(des = "在悬浮窗里显示上次提取的布局\n" +
            "  读取 /Android/data/ixlalor.gcfw/cache/uix.xml, 先用 takeUiXml() 生成")
    public void jsShowUiXml() {
        host.showUiXml();
    }

    @JsCall(des = "设置音量\n" +
            "  stream: 0 通话 / 1 系统 / 2 铃声 / 3 音乐 / 4 闹钟 / 5 通知\n" +
            "  percent: 0 ~ 100\n" +
            "  例: setVolume(3, 50) 把媒体音量设成一半", vars = {"stream", "percent"})
    public void jsSetVolume(Number stream, Number percent) {
        // Missing arguments give the music stream and 0 percent.
        host.setVolume(stream == null ? AudioManager.STREAM_MUSIC : stream.intValue(), percent == null ? 0 : percent.intValue());
    }

    /**
     * Removing the id from timers also stops a repeating timer whose tick is executing right now,
     * because runTimerTick re-posts only while the id is still in the map.
     */
    public final void cancelTimer(Number id) {
        if (id == null) {
            return;
        }
        Runnable timer = timers.remove(id.intValue());
        if (timer != null) {
            mainHandler.removeCallbacks(timer);
        }
    }

    @JsCall(des = "每隔一段时间重复执行一个函数(setInterval)\n" +
            "  fn: 函数名(字符串)或函数本身, 如 setInterval(function () { ... }, 1000)\n" +
            "  millis: 间隔(毫秒)\n" +
            "  返回: 定时器 id, 用 clearInterval(id) 取消\n" +
            "  回调在 JS 线程排队执行, 不会和正在跑的脚本并发; 换脚本/锁屏/长按图标中断时自动取消\n" +
            "  函数执行时间超过间隔时会排队, 队列满了会丢最早的排队任务", vars = {"fn", "millis"})
    public Number jsSetInterval(Object name, Number millis) {
        return scheduleTimer(name, millis, true);
    }

    @JsCall(des = "延迟一段时间后执行一次函数(setTimeout)\n" +
            "  fn: 函数名(字符串)或函数本身\n" +
            "  millis: 延迟(毫秒)\n" +
            "  返回: 定时器 id, 可用 clearTimeout(id) 取消", vars = {"fn", "millis"})
    public Number jsSetTimeout(Object name, Number millis) {
        return scheduleTimer(name, millis, false);
    }

    public final Number scheduleTimer(Object name, Number millis, boolean repeat) {
        // NativeFunction is itself a Function, so this accepts any string name or any Rhino
        // function. Anything else is refused with a toast and id 0.
        if (!(name instanceof String) && !(name instanceof NativeFunction) && !(name instanceof Function)) {
            ToastOverlay.showMessage("定时器要传函数名或函数本身, 例如 setInterval(\"tick\", 1000)");
            return 0;
        }
        if (timers.size() >= MAX_TIMERS) {
            ToastOverlay.showMessage("定时器太多(上限 64 个), 请先 clearInterval/clearTimeout");
            return 0;
        }
        // Negative or missing delays become 0, so setTimeout(f, -5) fires as soon as the main
        // looper reaches it.
        long delay = Math.max(0L, millis == null ? 0L : millis.longValue());
        int id = timerIds.getAndIncrement();
        int generation = this.generation.get();
        // 回调要在取消时能拿到(mainHandler.removeCallbacks 需要同一个实例)，所以先声明再赋值
        final Runnable[] holder = new Runnable[1];
        // The tick closes over holder rather than over itself, so it can re-post the same
        // Runnable; that instance is what timers stores and what cancelTimer removes.
        holder[0] = () -> runTimerTick(generation, id, name, repeat, holder, delay);
        timers.put(id, holder[0]);
        mainHandler.postDelayed(holder[0], delay);
        return id;
    }

    /**
     * 定时器到点(主线程)：把回调排到 js 线程，重复定时器续到下一轮
     *
     * @param generation 创建定时器时的脚本进度
     * @param id         定时器 id
     * @param name       函数名或函数本身
     * @param repeat     是否重复
     */
    public final void runTimerTick(int generation, int id, Object name, boolean repeat, Runnable[] holder, long delay) {
        // Runs on the main thread. A tick from an earlier script removes its own entry and stops;
        // this catches a tick that was already executing when interruptCurrentScript cleared the
        // map and handler.
        if (generation != this.generation.get()) {
            timers.remove(id);
            return;
        }
        // Only queues the callback. The next tick is scheduled without waiting for it, so
        // intervals are measured between ticks, and a slow callback lets ticks pile up in
        // taskQueue, where MAX_TASKS drops the oldest.
        runTimerCallback(name);
        // 定时器可能已经被 clearInterval 取消
        if (repeat && generation == this.generation.get() && timers.containsKey(id)) {
            mainHandler.postDelayed(holder[0], delay);
        } else {
            timers.remove(id);
        }
    }

    public final void runTimerCallback(Object name) {
        // Functions are queued as callbacks; anything else is treated as a function name through
        // String.valueOf.
        if (name instanceof Function) {
            postCallback((Function) name, new Object[]{});
        } else {
            postCallFunction(String.valueOf(name), new Object[]{});
        }
    }
    // endregion

    // region 其余 API

    @JsCall(des = "写入(覆盖)一个脚本, 并立即重新加载脚本列表\n" +
            "  name: 脚本名, 不带 .gs\n" +
            "  src: 脚本完整内容(和编辑页里看到的一样)\n" +
            "  注意: 重新加载会中断正在运行的脚本, 调用后的代码可能不会再执行完\n" +
            "  例: addGs(\"临时\", \"#name 临时\\n#default clickSend\\n要发送的文字\")", vars = {"name", "src"})
    public void jsAddGs(String name, String src) {
        host.addGs(name, src);
    }

    @JsCall(des = "把文本追加到文件末尾(文件不存在时自动创建, 自动补一个换行)\n" +
            "  path: 绝对路径\n" +
            "  text: 内容\n" +
            "  返回: 是否成功", vars = {"path", "text"})
    public Boolean jsAppendFile(String path, String text) {
        return host.appendFile(path, text);
    }

    @JsCall(des = "把文本追加到一个脚本的末尾, 不覆盖已有内容(脚本不存在时自动创建并加 #name)\n" +
            "  name: 脚本名, 不带 .gs\n" +
            "  text: 要追加的内容, 需要自己以换行结尾\n" +
            "  和 addGs 一样会重新加载脚本并中断当前脚本", vars = {"name", "text"})
    public void jsAppendGs(String name, String text) {
        host.appendGs(name, text);
    }

    @JsCall(des = "停止正在进行的震动(含 repeat 未结束的波形震动)")
    public void jsCancelVibrate() {
        host.cancelVibrate();
    }

    @JsCall(des = "下载文件(同步执行, 会一直阻塞脚本到下载结束)\n" +
            "  url: 下载地址\n" +
            "  filePath: 保存路径, 用绝对路径; 覆盖同名文件, 下载失败不会留下半个文件\n" +
            "  返回: 是否下载成功(HTTP 状态码不是 200 也算失败)", vars = {"url", "filePath"})
    public Boolean jsDownload(String url, String filePath) {
        return AppHelper.download(url, filePath);
    }

    @JsCall(des = "判断文件或目录是否存在\n" +
            "  path: 路径, 用绝对路径\n" +
            "  返回: 是否存在", vars = "path")
    public Boolean jsFileExists(String path) {
        return AppHelper.fileExists(path);
    }

    @JsCall(des = "取应用名(桌面上显示的名字)\n" +
            "  pkg: 包名\n" +
            "  返回: 应用名; 没装返回 null", vars = "pkg")
    public String jsGetAppName(String pkg) {
        return host.getAppName(pkg);
    }

    @JsCall(des = "取缓存目录(running.js、uix.xml、script.log 在这里)\n" +
            "  返回: 绝对路径")
    public String jsGetCacheDir() {
        return host.getCachePath();
    }

    @JsCall(des = "读取剪贴板内容(不需要无障碍权限, 但后台应用读不到, 见下)\n" +
            "  index: 剪贴板条目序号, 一般传 0\n" +
            "  返回: 文本; 图片/文件等没有文本的条目返回 URI; 没有内容时返回字符串 \"null\"\n" +
            "  注意: Android 10 起后台应用读不到剪贴板, 可以先用 setFloatingWindowLayoutParamsFlags(32)\n" +
            "  让悬浮窗拿到焦点再读", vars = "index")
    public String jsGetClipboard(Object index) {
        try {
            // A non-number index, including an omitted one, reads item 0. Any exception is
            // returned as its text instead of being thrown.
            if (index instanceof Number) {
                return host.getClipboard(((Number) index).intValue());
            }
            return host.getClipboard(0);
        } catch (Exception e) {
            return e.toString();
        }
    }

    @JsCall(des = "读取音量\n" +
            "  stream: 同 setVolume, 常用 3 = 音乐\n" +
            "  返回: 0 ~ 100; 读不到返回 -1", vars = "stream")
    public Number jsGetVolume(Number stream) {
        return host.getVolume(stream == null ? AudioManager.STREAM_MUSIC : stream.intValue());
    }

    @JsCall(des = "判断屏幕上是否存在包含该文本的节点(需要无障碍服务)\n" +
            "  text: 文本, 按系统规则做包含匹配(不区分大小写)\n" +
            "  返回: 是否存在", vars = "text")
    public Boolean jsHasText(String text) {
        return runGuarded(() -> hasTextNode(text));
    }

    @JsCall(des = "用正则判断屏幕上是否存在匹配的节点(需要无障碍服务)\n" +
            "  regex: 正则表达式, 如 \"待收货|待付款\"\n" +
            "  返回: 有匹配返回 true", vars = "regex")
    public Boolean jsHasTextMatch(String regex) {
        return runGuarded(() -> hasTextMatchNode(regex));
    }

    @JsCall(des = "判断屏幕上是否存在该 ViewID 的节点(需要无障碍服务)\n" +
            "  pkg: 包名, 可为空(用当前前台应用)\n" +
            "  vid: ViewID, 不带包名前缀(如 tv_title)\n" +
            "  返回: 是否存在", vars = {"pkg", "vid"})
    public Boolean jsHasVid(String pkg, String vid) {
        return runGuarded(() -> hasVidNode(pkg, vid));
    }

    @JsCall(des = "判断当前是否有正在编辑的文本框(需要无障碍服务)\n" +
            "  返回: 有可编辑的输入框获得焦点时返回 true\n" +
            "  输入前先判断它, 可以避免点到别的控件上")
    public Boolean jsHaveFocusInput() {
        return runGuarded(() -> haveFocusInput());
    }

    @JsCall(des = "无障碍服务是否已连接(能用点击/读屏类 API 的前提)\n" +
            "  返回: 已连接返回 true; 脚本里可以先判断它再决定走哪条分支")
    public Boolean jsIsAccessibilityEnabled() {
        return isServiceConnected();
    }

    @JsCall(des = "判断应用是否已安装\n" +
            "  pkg: 包名\n" +
            "  返回: 已安装 true", vars = "pkg")
    public Boolean jsIsAppInstalled(String pkg) {
        return host.isAppInstalled(pkg);
    }

    @JsCall(des = "是否正在充电\n" +
            "  返回: 充电中 true")
    public Boolean jsIsCharging() {
        return host.isCharging();
    }

    @JsCall(des = "屏幕是否亮着(交互状态)\n" +
            "  返回: 亮屏 true; 可以用它判断熄屏后要不要暂停")
    public Boolean jsIsScreenOn() {
        return host.isScreenOn();
    }

    @JsCall(des = "下一首 / 下一集\n" +
            "  注意: 部分机型或系统版本可能不响应")
    public void jsMediaNext() {
        host.sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    @JsCall(des = "播放/暂停媒体(相当于耳机线控的播放键)\n" +
            "  注意: 部分机型或系统版本可能不响应")
    public void jsMediaPlayPause() {
        host.sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    @JsCall(des = "上一首 / 上一集\n" +
            "  注意: 部分机型或系统版本可能不响应")
    public void jsMediaPrev() {
        host.sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    @JsCall(des = "递归创建目录(已存在也算成功)\n" +
            "  path: 绝对路径\n" +
            "  返回: 是否成功", vars = "path")
    public Boolean jsMkdirs(String path) {
        return host.mkdirs(path);
    }

    @JsCall(des = "用系统浏览器打开地址(也可以是 alipays:// 这类 scheme)\n" +
            "  url: 地址\n" +
            "  返回: 是否成功拉起", vars = "url")
    public Boolean jsOpenUrl(String url) {
        return host.openUrl(url);
    }

    @JsCall(des = "移动悬浮窗\n" +
            "  x, y: 相对屏幕中心的偏移(像素), (0, 0) 就是屏幕正中\n" +
            "  范围限制在 ±半个屏幕内, 免得窗口滑出屏幕后点不到\n" +
            "  要放到某个屏幕坐标(sx, sy): 传 sx - getScreenWidth() / 2, sy - getScreenHeight() / 2", vars = {"x", "y"})
    public void jsSetFloatingWindowPos(Number x, Number y) {
        host.setPosition(x.intValue(), y.intValue());
    }

    @JsCall(des = "设置正在编辑的文本框的文本(整段覆盖, 并把光标移到末尾)(需要无障碍服务)\n" +
            "  text: 要写入的文本\n" +
            "  返回: 是否成功(没有正在编辑的文本框时返回 false)", vars = "text")
    public Boolean jsSetText(String text) {
        return runGuarded(() -> setEditText(text));
    }

    @JsCall(des = "保存一个值到全局变量表(所有脚本共用, 应用进程存活期间一直在)\n" +
            "  name: 变量名, 可以是运行时拼出来的字符串\n" +
            "  value: 任意值(数字/字符串/对象都行)", vars = {"name", "value"})
    public void jsSetVariable(String name, Object value) {
        // A null or empty name stores nothing.
        if (name != null && !name.isEmpty()) {
            variables.put(name, value);
        }
    }

    @JsCall(des = "分享文件: 弹出系统分享面板(内部用 FileProvider 授权, 不需要额外权限)\n" +
            "  path: 文件绝对路径(应用私有目录或外部存储都行)\n" +
            "  text: 附带文字, 可不传\n" +
            "  返回: 是否成功弹出分享面板", vars = {"path", "text"})
    public Boolean jsShareFile(String path, String text) {
        return host.shareFile(path, text);
    }

    @JsCall(des = "等待指定毫秒(阻塞当前脚本, 相当于休眠)\n" +
            "  millis: 等待时长(毫秒)\n" +
            "  等待期间照常处理排队中的无障碍事件与回调(不会和脚本并发执行)\n" +
            "  被中断(长按图标/锁屏/换脚本)时立刻结束等待", vars = "millis")
    public void jsSleep(Number millis) throws InterruptedException {
        int generation = this.generation.get();
        // The wait drains the queue instead of calling Thread.sleep: each pass waits up to the
        // remaining time for a task and runs it nested through runTask. For sleep(500) with a
        // callback arriving at 100 ms, the callback runs then and the wait resumes for about 400
        // ms.
        long deadline = millis.longValue() + System.currentTimeMillis();
        while (generation == this.generation.get()) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0L) {
                return;
            }
            // poll throws InterruptedException when interruptCurrentScript interrupts jsThread,
            // ending the sleep at once. A null result means the time ran out.
            Runnable task = taskQueue.poll(remaining, TimeUnit.MILLISECONDS);
            if (task == null) {
                return;
            }
            runTask(task);
        }
        // Reached when a nested task, or another thread, advanced the generation during the sleep.
        throw new InterruptedException("脚本已中断");
    }

    @JsCall(des = "震动一次\n" +
            "  milliseconds: 震动时长(毫秒)\n" +
            "  amplitude: 强度 1~255, 可不传; 设备不支持强度控制时忽略", vars = {"milliseconds", "amplitude"})
    public void jsVibrate(Number milliseconds, Object amplitude) {
        host.vibrate(milliseconds, amplitude);
    }

    // endregion

    // region 内部辅助

    /**
     * 轮询等待条件成立，等待期间照常执行排队的任务；脚本被中断时抛 InterruptedException
     */
    public final boolean waitUntil(Supplier<Boolean> condition, Number timeout, Number interval) throws InterruptedException {
        int generation = this.generation.get();
        // Defaults are a 5000 ms timeout and a 200 ms interval. Negative timeouts become 0 and
        // intervals below 20 ms are raised to 20, so an interval of 5 polls every 20 ms.
        long timeoutMillis = Math.max(0L, timeout == null ? 5000L : timeout.longValue());
        long intervalMillis = Math.max(20L, interval == null ? 200L : interval.longValue());
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (generation == this.generation.get()) {
            // The condition is tested before any waiting, so an already-true condition returns at
            // once and a timeout of 0 still checks once.
            if (Boolean.TRUE.equals(condition.get())) {
                return true;
            }
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0L) {
                return false;
            }
            // Waits at most one interval, less near the deadline. A task that arrives sooner is
            // run right away and the condition is re-tested, so checks can happen more often than
            // the interval while events keep coming.
            Runnable task = taskQueue.poll(Math.min(intervalMillis, remaining), TimeUnit.MILLISECONDS);
            if (task != null) {
                runTask(task);
            }
        }
        throw new InterruptedException("脚本已中断");
    }

    /**
     * 脚本仍是当前进度时才弹提示，否则只记日志
     */
    public final void showScriptMessage(int generation, CharSequence message) {
        // Messages from a script that has since been interrupted go only to the log, so stopping a
        // script does not leave error toasts behind.
        if (generation == this.generation.get()) {
            ToastOverlay.showMessage(message);
        } else {
            Log.i("GCFW", "脚本已中断: " + message);
        }
    }

    public final ScriptApi getService() {
        // Copied into a local so the null check and the call use the same bridge, even if
        // getInstance replaces host in between.
        HostBridge bridge = host;
        return bridge == null ? null : bridge.getAccessibilityService();
    }

    public final boolean isServiceConnected() {
        // Connected means only that a bridge exists and returns a non-null service; no other state
        // is checked.
        return getService() != null;
    }

    /**
     * 无障碍服务已连接时取值，否则提示并返回 null
     */
    public <T> T requireService(Supplier<T> supplier) {
        // Every accessibility API goes through here or requireServiceThen. A missing service gives
        // a toast, when the overlay is ready, and null instead of calling the supplier.
        if (isServiceConnected()) {
            return supplier.get();
        }
        if (ToastUtils.isInit()) {
            ToastOverlay.showMessage(AppHelper.getStringRes(R.string.msg_accessibility_not_open));
        }
        return null;
    }

    /**
     * 无障碍服务已连接时执行，否则提示
     */
    public void requireServiceThen(Runnable runnable) {
        if (isServiceConnected()) {
            runnable.run();
        } else if (ToastUtils.isInit()) {
            ToastOverlay.showMessage(AppHelper.getStringRes(R.string.msg_accessibility_not_open));
        }
    }

    public boolean runGuarded(Supplier<Boolean> supplier) {
        // A missing service and a null result from the call both count as false.
        Boolean result = requireService(supplier);
        return result != null && result;
    }

    /**
     * Called by initScript and by each callExpression. Without a host it falls back to a plain
     * Context.enter; otherwise it enters through RhinoAndroidHelper with the host's Android
     * context.
     */
    public final Context createRhinoContext() {
        HostBridge bridge = host;
        Context context;
        if (bridge == null) {
            context = Context.enter();
        } else {
            context = new RhinoAndroidHelper(bridge.getContext()).enterContext();
        }
        // Optimization level -1 selects Rhino's interpreter mode instead of generating bytecode
        // classes.
        context.setOptimizationLevel(-1);
        // With primitive wrapping off, Java strings, numbers and booleans returned to scripts
        // become JS primitives, so getTopPackage() === "x" compares as a JS string.
        context.getWrapFactory().setJavaPrimitiveWrap(false);
        Context current = rhinoContext;
        if (current != null) {
            // Later contexts keep the script context's language version, so callExpression parses
            // with the same JS version as the loaded script.
            context.setLanguageVersion(current.getLanguageVersion());
        }
        return context;
    }

    /**
     * 按文件名(可带 .gs)或显示名查找脚本
     */
    public final GsConfig findGsConfig(String name) {
        // The .gs suffix is stripped once. Each config then matches on its file name with or
        // without .gs, or on its title compared with the stripped name, and the first match in
        // host order wins. So "demo.gs" and "demo" both find a config named demo.gs.
        if (name != null && !name.isEmpty() && host != null) {
            if (name.endsWith(".gs")) {
                name = name.substring(0, name.length() - 3);
            }
            for (GsConfig config : host.getGsConfigs()) {
                String configName = config.getName();
                if (configName != null && (configName.equals(name) || configName.equals(name + ".gs"))) {
                    return config;
                }
                if (name.equals(config.getTitle())) {
                    return config;
                }
            }
        }
        return null;
    }

    public final Boolean dispatchGestureRaw(Number x, Number y, Number startTime, Number duration,
                                            AccessibilityService.GestureResultCallback callback) {
        return getService().clickGesture(x.floatValue(), y.floatValue(), startTime.longValue(), duration.longValue(), callback, null);
    }

    public final Boolean clickPosition(Number x, Number y) {
        return getService().clickAt(x.floatValue(), y.floatValue());
    }

    public final Boolean clickTextNode(String text) {
        return getService().clickText(text);
    }

    public final Boolean clickTextMatching(String regex) {
        return getService().clickByText(regex, true);
    }

    public final Boolean clickVidNode(String pkg, String vid) {
        return getService().clickViewId(pkg, vid);
    }

    public final Boolean dispatchGestureArray(NativeArray array, int generation, String onCompleted, String onCancelled) {
        return getService().dispatchGestureSteps(array.iterator(), new ScriptGestureCallback(this, generation, onCompleted, onCancelled));
    }

    public final List getAllTexts() {
        return getService().getAllTexts();
    }

    public final String getEditText() {
        return getService().getEditText();
    }

    public final Map getNodeByText(String text) {
        return getService().findNode(text, false);
    }

    public final Map getNodeByVid(String pkg, String vid) {
        return getService().findNodeByViewId(pkg, vid);
    }

    public final List findNodesByText(String text) {
        return getService().findNodes(text, false, 0);
    }

    public final List findNodesByRegex(String regex) {
        return getService().findNodes(regex, true, 0);
    }

    public final String getTextByVid(String pkg, String vid) {
        return getService().getTextByViewId(pkg, vid);
    }

    public final String getTopActivity() {
        return getService().getTopActivity();
    }

    public final String getTopPackage() {
        return getService().getTopPackage();
    }

    public final Boolean hasTextNode(String text) {
        return getService().hasText(text);
    }

    public final Boolean hasTextMatchNode(String regex) {
        // A limit of 1 lets the search stop at the first match, enough for a yes-or-no answer.
        return !getService().findNodes(regex, true, 1).isEmpty();
    }

    public final Boolean hasVidNode(String pkg, String vid) {
        return getService().hasViewId(pkg, vid);
    }

    public final Boolean haveFocusInput() {
        return getService().hasFocusedInput();
    }

    /**
     * Passes false where setEditText passes true; the API texts of inputText and setText describe
     * these as inserting at the cursor versus overwriting the whole field.
     */
    public final Boolean inputText(Object text) {
        return getService().writeEditText(text.toString(), false);
    }

    public final Boolean longPressAt(Number x, Number y) {
        return getService().longClickAt(x.floatValue(), y.floatValue());
    }

    public final void pasteClipboard() {
        getService().paste();
    }

    public final Boolean runGlobalAction(Number action) {
        return getService().performGlobalAction(action.intValue());
    }

    public final Boolean setEditText(String text) {
        return getService().writeEditText(text, true);
    }

    public final void showToast(Object text) {
        Toast.makeText(host.getContext(), text.toString(), Toast.LENGTH_SHORT).show();
    }

    public final Boolean swipeGesture(Number x1, Number y1, Number x2, Number y2, long duration) {
        return getService().swipe(x1.floatValue(), y1.floatValue(), x2.floatValue(), y2.floatValue(), duration);
    }

    public final Boolean takeScreenshot(String path) {
        return getService().takeScreenshot(path);
    }

    public final void writeUiXml() {
        try {
            // Sends the current display rotation with the dump request. Failures are shown as a
            // stack trace once the toast overlay is ready.
            getService().dumpUiXml(host.getDisplayRotation());
        } catch (Exception e) {
            if (ToastUtils.isInit()) {
                ToastOverlay.showMessage(AppHelper.formatStackTrace(e));
            }
        }
    }

    public final Boolean hasTextNow(String text) {
        // Checks the connection on every poll, so losing the service during waitForText keeps the
        // condition false until the timeout.
        return isServiceConnected() && getService().hasText(text);
    }

    public final Boolean hasVidNow(String pkg, String vid) {
        return isServiceConnected() && getService().hasViewId(pkg, vid);
    }

    public final Boolean isTextGone(String text) {
        // Here a lost service counts as gone, so waitGone returns true at its next check.
        return !isServiceConnected() || !getService().hasText(text);
    }

    /**
     * Called by the WebView on the main thread; invokeCallbackAs waits for the JS thread's result.
     */
    public final Boolean shouldOverrideJs(NativeFunction function, String url) {
        // Reached from the WebView on the main thread. A null from invokeCallbackAs (timeout,
        // stale task or non-returning callback) passes through the cast as null.
        return (Boolean) invokeCallbackAs(function, new Object[]{url});
    }

    public final String getSchemeJs(NativeFunction function, String url) {
        return (String) invokeCallbackAs(function, new Object[]{url});
    }

    public final String pageFinishedJs(Object function, String url) {
        return (String) invokeCallbackAs((NativeFunction) function, new Object[]{url});
    }

    public final Boolean shouldOverrideLoad(NativeFunction function, String url) {
        return (Boolean) invokeCallbackAs(function, new Object[]{url});
    }

    public final String getSchemeLoad(NativeFunction function, String url) {
        return (String) invokeCallbackAs(function, new Object[]{url});
    }
    // endregion
}
