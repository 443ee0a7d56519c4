/*
 * Sets up one FloatingService for a test. It writes the given .gs files, and a config.json that
 * lists them, into the app's storage, then creates and starts the service through Robolectric.
 * Tests then expand the panel to load the scripts, evaluate JS on the JsRunner's thread with eval,
 * and wait on the runner or on any condition with await. While waiting, await keeps running the
 * main looper, so work that the runner posts there can finish.
 */
package ixlalor.gcfw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.AppHelper;
import app.overlay.ToastOverlay;

import ixlalor.gcfw.script.JsRunner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

/**
 * FloatingService as the system starts it, with the overlay permission granted, running .gs files
 * written to the app's storage: the path every script takes.
 */
public final class ServiceHarness {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The path that AppHelper reports after init; gs/ and config.json are written under it.
     */
    public final String storage;
    public ServiceController<FloatingService> controller;
    public FloatingService service;

    /** Writes gs/NAME for each name and source pair, lists them in config.json, starts the service. */
    public ServiceHarness(String... namesAndSources) throws Exception {
        // Arguments come in pairs, a name followed by its source; an odd count fails at
        // namesAndSources[i + 1].
        ShadowSettings.setCanDrawOverlays(true);
        // A fresh runner for each test; the old one's idle thread is a daemon.
        JsRunner.instance = null;
        // An activity an earlier test left resumed would take the messages meant for toasts.
        ToastOverlay.activityRef = ToastOverlay.EMPTY_ACTIVITY_REF;
        AppHelper.init(app);
        storage = AppHelper.getStoragePath(app);
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < namesAndSources.length; i += 2) {
            write("gs/" + namesAndSources[i], namesAndSources[i + 1]);
            // Builds the body of the JSON array; for example, a.gs and b.gs give "a.gs","b.gs".
            // Names are inserted as they are.
            list.append(list.length() == 0 ? "" : ",").append('"').append(namesAndSources[i]).append('"');
        }
        // Written after the scripts, so every listed file exists before the service starts, and
        // the list keeps the argument order.
        write("config.json", "{\"gsList\":[" + list + "],\"ignoredGs\":[]}");
        // Calls create and then startCommand with flags 0 and start id 1, the way the system would
        // deliver them.
        controller = Robolectric.buildService(FloatingService.class).create().startCommand(0, 1);
        service = controller.get();
    }

    public File write(String relativePath, String text) throws Exception {
        File file = new File(storage, relativePath);
        // Creates gs/, or any other parent directory, on first use; the file is overwritten on
        // each call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public JsRunner runner() {
        // Looked up on every call, because the constructor cleared JsRunner.instance.
        return JsRunner.getInstance(null);
    }

    /** Expands the panel, which loads and starts the scripts, and waits until they have run. */
    public void expand() {
        service.floatWindow.toggleExpanded();
        idleRunner();
    }

    /** Evaluates JS on the runner's thread, after what is queued, and returns its value. */
    public Object eval(String js) {
        CompletableFuture<Object> result = new CompletableFuture<>();
        // Posted behind whatever is already queued, so scripts that expand loaded run first.
        runner().postTask(() -> {
            try {
                result.complete(runner().callExpression(js));
            } catch (Throwable e) {
                // Script errors reach the caller, because join rethrows them wrapped in a
                // CompletionException.
                result.completeExceptionally(e);
            }
        });
        // Running the main looper while waiting lets script calls that go through the main thread
        // finish.
        await(result::isDone);
        return result.join();
    }

    /** Waits until the runner's queue is empty and nothing is running. */
    public void idleRunner() {
        // Both values are read on the test thread while the runner thread changes them.
        await(() -> runner().taskQueue.isEmpty() && !runner().running);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs the looper before each check, so work posted to the main thread counts before
            // the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The deadline is ten seconds from the call and is checked after each failed try.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text of the latest message, shown as a toast or through ToastOverlay. */
    public static String lastMessage() {
        // Null when no toast has been shown.
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? null : text.toString();
    }
}
