/*
 * Covers the runner side of the script API: queued and delayed calls, timers, running other .gs
 * scripts, expressions, sleep, stopping, shared variables, logging, error reports, file and
 * directory helpers, saved config, adding scripts and toasts. started builds a harness from SCRIPT
 * plus any extra file name and content pairs, then expands it. Time moves only when a test moves
 * it: advance runs the Robolectric main looper forward, then drains the runner. got and
 * getVariable show what ran and in which order.
 */
package ixlalor.gcfw.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;


import ixlalor.gcfw.FloatingService;
import ixlalor.gcfw.R;
import ixlalor.gcfw.ServiceHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The script API's running code, files, own store and toast, called from a .gs script. */
@RunWith(RobolectricTestRunner.class)
public class ScriptApiRunTest {
    /**
     * got records calls in order. g also sets the shared variable g, so a later eval can tell it
     * ran, and f records which arguments arrived.
     */
    static final String SCRIPT = "#name A\n项 -> x()\n#js\nvar got = [];\nfunction x() {}\n"
            + "function g() { got.push('g'); setVariable('g', 'ran'); }\n"
            + "function f(a, b) { got.push(a + '/' + b); }\n";

    /**
     * Extra arguments are alternating file names and contents placed after a.gs. For example,
     * started("b.gs", src) builds the harness from {a.gs, SCRIPT, b.gs, src}.
     */
    static ServiceHarness started(String... more) throws Exception {
        String[] all = Arrays.copyOf(new String[]{"a.gs", SCRIPT}, 2 + more.length);
        System.arraycopy(more, 0, all, 2, more.length);
        ServiceHarness h = new ServiceHarness(all);
        h.expand();
        return h;
    }

    /**
     * The main looper moves forward by the given time first, and the runner's queue is idled after
     * it. A timer due within that time has therefore run when this returns.
     */
    static void advance(ServiceHarness h, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        h.idleRunner();
    }

    @Test
    public void callFunctionQueuesAndCallFunctionDelayWaitsWithItsArgs() throws Exception {
        ServiceHarness h = started();
        // callFunction only queues g, so got is still empty inside the same eval; idleRunner then
        // runs g.
        assertEquals("", h.eval("callFunction('g'); got.join()"));
        h.idleRunner();
        // Only 'x' is passed, so f's b arrives as null, not undefined. Nothing runs at 99 ms, and
        // f runs at exactly 100 ms.
        h.eval("callFunctionDelay('f', 100, 'x')");
        advance(h, 99);
        assertEquals("g", h.eval("got.join()"));
        advance(h, 1);
        assertEquals("g,x/null", h.eval("got.join()"));
    }

    @Test
    public void timersRepeatFireOnceAndClear() throws Exception {
        ServiceHarness h = started();
        // setInterval is given the function's name as a string. Over 150 ms the interval fires at
        // 50, 100 and 150 (n = 3), and the 120 ms timeout fires once. The 10 ms timeout is cleared
        // before it can run.
        h.eval("var n = 0; function tick() { n++; } var iv = setInterval('tick', 50); var t = '';"
                + "setTimeout(function () { t = 'once'; }, 120);"
                + "clearTimeout(setTimeout(function () { t = 'cleared'; }, 10));");
        for (int i = 0; i < 3; i++) advance(h, 50);
        assertEquals("3,once", h.eval("n + ',' + t"));
        // After clearInterval, 200 more ms add no ticks.
        h.eval("clearInterval(iv)");
        advance(h, 200);
        assertEquals("3,once", h.eval("n + ',' + t"));
        // A bound function is a Function but no NativeFunction.
        h.eval("setTimeout(tick.bind(null), 10)");
        // The bound function must still be accepted and run, bringing n to 4.
        advance(h, 10);
        assertEquals("4,once", h.eval("n + ',' + t"));
    }

    @Test
    public void runGsAndRunGsEntryRunAnotherScript() throws Exception {
        // runGs finds a script by its #name and runs its #default function. runGsEntry takes the
        // file name and an entry label and runs that entry, with it set to the label. An unknown
        // name gives false.
        ServiceHarness h = started("b.gs", "#name 乙\n#default bDef\n条目 -> bEntry()\n#js\n"
                + "function bDef() { setVariable('r', 'def'); }\nfunction bEntry() { setVariable('e', it); }\n");
        assertEquals("true,true,false", h.eval("runGs('乙') + ',' + runGsEntry('b.gs', '条目') + ',' + runGs('无')"));
        assertEquals("def,条目", h.eval("getVariable('r') + ',' + getVariable('e')"));
    }

    @Test
    public void callExpressionEvaluatesInTheScriptsScope() throws Exception {
        ServiceHarness h = started();
        // The code runs in the script's scope, so var z is still visible afterwards: v is 6, and 6
        // + 2 = 8.
        assertEquals(8.0, ((Number) h.eval("var v = callExpression('var z = 2; z * 3'); v + z")).doubleValue(), 0);
    }

    @Test
    public void sleepWaitsAndRunsQueuedTasksMeanwhile() throws Exception {
        ServiceHarness h = started();
        // sleep must block for at least 100 ms yet run the queued g meanwhile, so g is already set
        // when sleep returns.
        assertEquals("true,ran", h.eval("callFunction('g'); var t0 = Date.now(); sleep(100);"
                + "(Date.now() - t0 >= 100) + ',' + getVariable('g')"));
    }

    @Test
    public void stopScriptEndsTheScriptAndDropsWhatIsQueued() throws Exception {
        ServiceHarness h = started();
        // stopScript ends the eval at once, so 'after' is never stored. The queued g never runs,
        // even after idleRunner.
        h.eval("callFunction('g'); setVariable('a', 'before'); stopScript(); setVariable('a', 'after');");
        h.idleRunner();
        assertEquals("before,null", h.eval("getVariable('a') + ',' + getVariable('g')"));
    }

    @Test
    public void variablesOutliveARestartOfTheScripts() throws Exception {
        ServiceHarness h = started();
        // The restart reuses the service's own sources, and the stored object's field is still
        // readable afterwards.
        h.eval("setVariable('k', {a: 5})");
        h.runner().restartScripts(h.service.configStore.getJsSources().toArray(new String[0]), null);
        h.idleRunner();
        assertEquals(5.0, ((Number) h.eval("getVariable('k').a")).doubleValue(), 0);
    }

    @Test
    public void logAppendsToScriptLog() throws Exception {
        ServiceHarness h = started();
        // Each call appends one line; the number is written as 42, not 42.0.
        h.eval("log('你好'); log(42)");
        File log = new File(h.service.getExternalCacheDir(), "script.log");
        assertEquals("你好\n42\n", Files.readString(log.toPath()));
    }

    @Test
    public void aScriptErrorIsShownWithItsLineInRunningJs() throws Exception {
        // nothing is undefined, so calling bad throws a ReferenceError. The reported line number
        // refers to running.js in the cache dir, not to b.gs, so the test finds that line by its
        // text.
        ServiceHarness h = started("b.gs", "#name B\n#js\nfunction bad() {\n    nothing.here = 1;\n}\n");
        h.eval("callFunction('bad')");
        File running = new File(h.service.getExternalCacheDir(), "running.js");
        List<String> lines = Files.readAllLines(running.toPath());
        int line = lines.indexOf("    nothing.here = 1;") + 1;
        assertTrue(line > 0);
        String expected = h.service.getString(R.string.msg_check_js_code_line, line);
        ServiceHarness.await(() -> expected.equals(ServiceHarness.lastMessage()));
    }

    @Test
    public void filesAreWrittenAppendedAndRead() throws Exception {
        ServiceHarness h = started();
        assertEquals(h.storage, h.eval("getFilesDir()"));
        // 'x' followed by an appended 'y' leaves 'xy\n', so a newline is added after appended text
        // only.
        assertEquals(true, h.eval("var p = getFilesDir() + '/d/a.txt'; writeFile(p, 'x') && appendFile(p, 'y')"));
        assertEquals("xy\n", Files.readString(new File(h.storage, "d/a.txt").toPath()));
        // readFile returns the text unchanged, and null for a file that does not exist.
        assertEquals("xy\n,null", h.eval("readFile(p) + ',' + readFile(p + '.no')"));
    }

    @Test
    public void directoriesAreMadeListedAndDeleted() throws Exception {
        ServiceHarness h = started();
        assertEquals(h.service.getExternalCacheDir().getPath(), h.eval("getCacheDir()"));
        String js = "var d = getCacheDir() + '/m'; mkdirs(d + '/n'); writeFile(d + '/f.txt', 'abc');"
                + "var list = listFiles(d), names = [];"
                + "for (var i = 0; i < list.length; i++) names.push(list[i].name + ':' + (list[i].dir ? 'dir' : list[i].size));"
                + "names.sort().join()";
        // Each listFiles item has name, dir and size. f.txt is 3 bytes, confirming that writeFile
        // adds no newline, and n is a directory.
        assertEquals("f.txt:3,n:dir", h.eval(js));
        // deleteFile refuses the non-empty d but removes the empty n, while f.txt stays.
        assertEquals("false,true,false,true", h.eval("deleteFile(d) + ',' + deleteFile(d + '/n') + ','"
                + " + fileExists(d + '/n') + ',' + fileExists(d + '/f.txt')"));
    }

    @Test
    public void saveConfigOutlivesARestartOfTheRunner() throws Exception {
        ServiceHarness h = started();
        h.eval("saveConfig('city', '杭州'); saveConfig('n', 5)");
        // Destroying the service and clearing JsRunner.instance forces a new runner. The new
        // service is then built and expanded as in started, and both values must come back from
        // it, the number as 5.
        h.controller.destroy();
        JsRunner.instance = null;
        h.controller = Robolectric.buildService(FloatingService.class).create().startCommand(0, 1);
        h.service = h.controller.get();
        h.expand();
        assertEquals("杭州,5", h.eval("getConfig('city') + ',' + getConfig('n')"));
    }

    @Test
    public void addGsAndAppendGsWriteTheScriptAndReloadTheList() throws Exception {
        ServiceHarness h = started();
        String src = "#name 新的\n做 -> y()\n#js\nfunction y() {}\n";
        // The source sits inside a JS string literal, so its newlines are escaped.
        h.eval("addGs('新', '" + src.replace("\n", "\\n") + "')");
        // addGs writes gs/新.gs and reloads the list, which then holds two configs labelled by
        // #name; the entry list shows 做.
        ServiceHarness.await(() -> h.service.floatWindow.configList.getChildCount() == 2);
        assertEquals("新的", ((TextView) h.service.floatWindow.configList.getChildAt(1)).getText().toString());
        assertEquals("做", ((TextView) h.service.floatWindow.entryList.getChildAt(0)).getText().toString());
        // appendGs adds text to an existing file. For an unknown name it creates the file with
        // '#name ' plus that name and then the text, as the second file shows.
        h.eval("appendGs('新', 'function w() {}\\n'); appendGs('记', '存 -> w()\\n')");
        ServiceHarness.await(() -> h.service.floatWindow.configList.getChildCount() == 3);
        assertEquals(src + "function w() {}\n", Files.readString(new File(h.storage, "gs/新.gs").toPath()));
        assertEquals("#name 记\n存 -> w()\n", Files.readString(new File(h.storage, "gs/记.gs").toPath()));
        // Once the runner idles, the appended w is defined in the script's scope.
        h.idleRunner();
        assertEquals("function", h.eval("typeof w"));
    }

    @Test
    public void showToastShowsTheText() throws Exception {
        ServiceHarness h = started();
        h.eval("showToast('你好')");
        // The toast text reaches ServiceHarness.lastMessage asynchronously, hence the wait.
        ServiceHarness.await(() -> "你好".equals(ServiceHarness.lastMessage()));
    }
}
