/*
 * Drives MainActivity under Robolectric through its menus, list rows and dialogs, then checks the
 * results in the app's files: the script lists in config.json and the sources under gs/. A
 * loopback HttpServer serves a temporary copy of the update host files, and a JVM-wide URL handler
 * sends the update host's https requests to it, so the update check and download read local files.
 * settled() is the shared step: it runs an action, joins the unnamed threads that action started
 * and drains the main looper, so assertions see what those threads posted. Other helpers read
 * config.json and gs/ files back from disk, find views inside dialogs and read the current
 * ToastOverlay text.
 */
package ixlalor.gcfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.AppHelper;
import app.overlay.ToastOverlay;

import com.sun.net.httpserver.HttpServer;

import ixlalor.gcfw.script.AppConfig;
import ixlalor.gcfw.script.Category;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The launcher screen's jobs, through MainActivity as the app starts it. The update host is the
 * stand-in of stubs/update-host, served on loopback; https://downloads.example reaches it through
 * this test's URL handler.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Checked-in files that are copied into served before each test; the update test also reads
     * the newer version from here.
     */
    static final File HOST_FILES = new File("stubs/update-host/gcfw/release");
    /**
     * Kept static and created once, because the URL handler factory below captures this server and
     * the JVM accepts such a factory only once.
     */
    static HttpServer server;
    /**
     * The temporary directory the handler reads from; tests change what is served through
     * offerVersion or by deleting files here.
     */
    static File served;

    /** Serves the stand-in's files; each test starts with the app's own version on offer. */
    @Before
    public void serveStandIn() throws Exception {
        // Only the first test creates the server and installs the handler; later tests reuse both.
        if (server == null) {
            served = Files.createTempDirectory("update-host").toFile();
            // Port 0 lets the system pick a free port, which the URL handler later reads back from
            // server.getAddress().
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/gcfw/release/", exchange -> {
                // Only the last path segment is used, so every request under the context maps to a
                // flat file; for example /gcfw/release/versionName.txt reads
                // served/versionName.txt.
                File file = new File(served, new File(exchange.getRequestURI().getPath()).getName());
                byte[] body = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
                // A missing file gets 404 with no body. A length of -1 tells HttpServer that no
                // body follows, which also covers an existing empty file answered with 200.
                exchange.sendResponseHeaders(file.exists() ? 200 : 404, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            // Built before the factory is set, so this URL keeps the default https handler and can
            // serve as the context for other hosts below.
            URL https = new URL("https://downloads.example/");
            // Only https is taken over; returning null leaves every other protocol on its default
            // handler.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    // The update host becomes plain http on the loopback port, with the same path
                    // and query. Any other host is reparsed against the https URL above, which
                    // reuses that URL's default handler and so does not call back into this
                    // factory.
                    return "downloads.example".equals(u.getHost())
                            ? new URL("http", server.getAddress().getHostString(), server.getAddress().getPort(), u.getFile()).openConnection()
                            : new URL(https, u.toString()).openConnection();
                }
            });
        }
        // Copying before every test restores files a test changed or deleted, such as the apk that
        // the update test removes.
        for (File file : HOST_FILES.listFiles()) {
            Files.copy(file.toPath(), new File(served, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Written after the copy, so it overrides the copied versionName.txt.
        offerVersion("1.0.9.24");
    }

    @AfterClass
    public static void stopHost() {
        // Stops at once, without waiting for exchanges in progress; the static fields stay set.
        if (server != null) server.stop(0);
    }

    static void offerVersion(String version) throws IOException {
        // The handler reads the file on each request, so the next check sees the new text.
        Files.writeString(new File(served, "versionName.txt").toPath(), version);
    }

    /**
     * Runs action, waits for the unnamed threads it starts (AppUpdater's check) and runs what they
     * post.
     */
    static <T> T settled(Supplier<T> action) throws InterruptedException {
        // Taken before the action, so only threads the action starts are waited for.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        T result = action.get();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Thread- is the prefix of default thread names. Each join waits up to ten seconds,
            // and a thread that has already ended returns at once.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(10000);
        }
        // Runs what those threads posted to the main looper, such as dialogs and toasts.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    static MainActivity start() throws InterruptedException {
        // Using settled lets the check that the activity starts on launch finish before the test
        // looks for its dialog.
        return settled(() -> Robolectric.setupActivity(MainActivity.class));
    }

    static void menu(MainActivity activity, int id) throws InterruptedException {
        // Menu items that start a thread, such as the update check, are settled the same way.
        settled(() -> shadowOf(activity).clickMenuItem(id));
    }

    static AppConfig config(MainActivity activity) throws IOException {
        // Parses config.json from disk on every call, so the result reflects the last write rather
        // than the activity's in-memory state.
        return activity.fileHelper.gson.fromJson(
                AppHelper.readFile(activity.getFilesDir() + "/config.json"), AppConfig.class);
    }

    static String read(MainActivity activity, String name) throws IOException {
        return AppHelper.readFile(activity.getFilesDir() + "/gs/" + name);
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Searches depth-first in child order and returns the first view of the type, the starting
        // view included, or null when none is found.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types text into the latest dialog's field and presses its positive button. */
    static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Throws a NullPointerException if the latest dialog holds no EditText.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted before the test checks any files.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.gs_list);
        // A null convertView builds a fresh row from the adapter's current data, so clicks on its
        // children act on that position.
        return list.getAdapter().getView(position, null, list);
    }

    static String toast() {
        // Null when no overlay toast is showing.
        return ToastOverlay.currentView == null ? null : ToastOverlay.currentView.getText().toString();
    }

    @Test
    public void firstStartListsTheBundledScripts() throws Exception {
        MainActivity activity = start();
        List<String> bundled = new ArrayList<>();
        // The bundled scripts in Category order; the list rows, config.json and gs/ must all agree
        // with this list.
        Category.CATEGORIES.forEach(item -> bundled.add(item.getFileName()));
        ListView list = activity.findViewById(R.id.gs_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) row(activity, i).findViewById(R.id.item_name)).getText().toString());
        }
        assertEquals(bundled, rows);
        assertEquals(bundled, config(activity).getGsList());
        // Each bundled file must have been written with content.
        for (String name : bundled) assertFalse(read(activity, name).isEmpty());
    }

    @Test
    public void addAndRenameWriteGsAndConfig() throws Exception {
        MainActivity activity = start();
        menu(activity, R.id.gs_add);
        // Adding creates the file with a #name header built from the typed name and opens that
        // text in the editor.
        answer("新脚本");
        assertEquals("#name 新脚本\n", read(activity, "新脚本.gs"));
        assertEquals("#name 新脚本\n", activity.editor.getText().toString());
        assertTrue(config(activity).getGsList().contains("新脚本.gs"));

        // A rename must keep the script at the same index in gsList.
        int index = config(activity).getGsList().indexOf("新脚本.gs");
        menu(activity, R.id.gs_rename);
        answer("改名");
        // The old file is gone, and its content moved unchanged to the new name.
        assertFalse(new File(activity.getFilesDir(), "gs/新脚本.gs").exists());
        assertEquals("#name 新脚本\n", read(activity, "改名.gs"));
        assertEquals("改名.gs", config(activity).getGsList().get(index));

        // A blank name is refused like in add: the file and config.json stay.
        String configBefore = AppHelper.readFile(activity.getFilesDir() + "/config.json");
        menu(activity, R.id.gs_rename);
        // A name made only of spaces must bring the same empty-name message as an empty name.
        answer("  ");
        assertEquals(activity.getString(R.string.msg_file_name_empty), toast());
        assertEquals("#name 新脚本\n", read(activity, "改名.gs"));
        assertFalse(new File(activity.getFilesDir(), "gs/.gs").exists());
        assertEquals(configBefore, AppHelper.readFile(activity.getFilesDir() + "/config.json"));
    }

    @Test
    public void deleteTakesOffTheListAndOpenBringsBack() throws Exception {
        MainActivity activity = start();
        String first = config(activity).getGsList().get(0);
        // The delete button moves the name from gsList to ignoredGs and leaves the file on disk.
        row(activity, 0).findViewById(R.id.item_delete).performClick();
        assertFalse(config(activity).getGsList().contains(first));
        assertTrue(config(activity).getIgnoredGs().contains(first));
        assertTrue(new File(activity.getFilesDir(), "gs/" + first).exists());

        menu(activity, R.id.gs_open);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // Clicks the entry whose text is the deleted name, passing its position as both position
        // and id.
        for (int i = 0; i < choices.getCount(); i++) {
            if (first.equals(choices.getItemAtPosition(i))) choices.performItemClick(null, i, i);
        }
        // Confirming brings the chosen script back into gsList and takes it off ignoredGs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(config(activity).getGsList().contains(first));
        assertFalse(config(activity).getIgnoredGs().contains(first));
    }

    @Test
    public void pinMovesToTheTop() throws Exception {
        MainActivity activity = start();
        String third = config(activity).getGsList().get(2);
        // Pinning the script at index 2 moves it to index 0 of gsList.
        row(activity, 2).findViewById(R.id.item_pin).performClick();
        assertEquals(third, config(activity).getGsList().get(0));
    }

    @Test
    public void openEditSave() throws Exception {
        MainActivity activity = start();
        String name = config(activity).getGsList().get(1);
        // Clicking a row's name loads that script's file into the editor.
        row(activity, 1).findViewById(R.id.item_name).performClick();
        assertEquals(read(activity, name), activity.editor.getText().toString());

        activity.editor.setText("#name 改过\n");
        // Save writes the editor text back under the name of the open script.
        menu(activity, R.id.gs_save);
        assertEquals("#name 改过\n", read(activity, name));
    }

    @Test
    public void findReplaceGotoAndFormatChangeTheEditor() throws Exception {
        MainActivity activity = start();
        activity.editor.setText("#name t\n#js\nfunction f(){var a=1;return a;}\n");
        activity.findViewById(R.id.ed_find).performClick();
        View find = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Find next with an empty query only shows a toast.
        find.findViewById(R.id.find_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.find_query_required), toast());
        ((EditText) find.findViewById(R.id.find_query)).setText("var a");
        ((EditText) find.findViewById(R.id.replacement_text)).setText("let b");
        // Replace all changes every match directly in the editor text.
        find.findViewById(R.id.replace_all).performClick();
        assertTrue(activity.editor.getText().toString().contains("let b=1;"));

        activity.findViewById(R.id.ed_goto).performClick();
        answer("3");
        assertEquals(activity.editor.getText().toString().indexOf("function"), activity.editor.getSelectionStart());

        String before = activity.editor.getText().toString();
        // Format rewrites only the JS after #js: the header lines stay, and the function body is
        // split onto lines indented by four spaces.
        activity.findViewById(R.id.ed_format).performClick();
        String after = activity.editor.getText().toString();
        assertNotEquals(before, after);
        assertTrue(after.startsWith("#name t\n#js\n"));
        assertTrue(after.contains("\n    return a;"));
    }

    @Test
    public void menuStartsTheFloatingWindowAndOpensHelp() throws Exception {
        MainActivity activity = start();
        // Without overlay permission, the menu item opens the overlay permission settings and
        // starts no service.
        ShadowSettings.setCanDrawOverlays(false);
        menu(activity, R.id.menu_float_window);
        // getNextStartedActivity and getNextStartedService consume the intent they return, so each
        // later check sees only newer starts.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedService());

        // With permission granted, the same item starts FloatingService.
        ShadowSettings.setCanDrawOverlays(true);
        menu(activity, R.id.menu_float_window);
        assertEquals(FloatingService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        menu(activity, R.id.menu_accessibility);
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Parallel arrays: the menu item at each index must open InstructionActivity on the
        // section at the same index.
        int[] items = {R.id.menu_examples, R.id.menu_syntax, R.id.menu_api, R.id.menu_running};
        String[] sections = {InstructionActivity.SECTION_EXAMPLES, InstructionActivity.SECTION_SYNTAX,
                InstructionActivity.SECTION_API, InstructionActivity.SECTION_RUNNING};
        for (int i = 0; i < items.length; i++) {
            menu(activity, items[i]);
            Intent help = shadowOf(activity).getNextStartedActivity();
            assertEquals(InstructionActivity.class.getName(), help.getComponent().getClassName());
            assertEquals(sections[i], help.getStringExtra(InstructionActivity.SECTION_KEY));
        }
    }

    @Test
    public void updateChecksAgainstTheStandIn() throws Exception {
        // The checked-in version file holds the version offered as newer; it replaces the reset
        // version before launch, so the check on start finds it.
        String newer = Files.readString(new File(HOST_FILES, "versionName.txt").toPath());
        offerVersion(newer);
        MainActivity activity = start();
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        // The update dialog shows the offered version text as its message.
        assertEquals(newer, ((TextView) update.findViewById(android.R.id.message)).getText().toString());

        // When the offered version equals the app's, the menu check only shows a toast saying the
        // app is up to date.
        offerVersion("1.0.9.24");
        menu(activity, R.id.menu_check_update);
        assertEquals(activity.getString(R.string.msg_version_latest), toast());
        // A lower offered version gets msg_version_newer instead.
        offerVersion("1.0.9.23");
        menu(activity, R.id.menu_check_update);
        assertEquals(activity.getString(R.string.msg_version_newer), toast());

        // Once the offered version is ignored, a start's silent check stays quiet about it and
        // only the menu's full check shows it.
        offerVersion(newer);
        ((AlertDialog) update).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Counting shown dialogs before the relaunch and after each check shows whether that check
        // opened a new dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        activity = start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        menu(activity, R.id.menu_check_update);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

        // A download that fails closes its progress dialog and says so.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted, the download goes ahead; deleting the apk makes the server answer
        // 404.
        new File(served, "app-release.apk").delete();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        // The click runs inside settled, so the download thread is joined and its failure handling
        // runs on the main looper before the checks.
        settled(() -> offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.msg_download_failed), toast());
    }
}
