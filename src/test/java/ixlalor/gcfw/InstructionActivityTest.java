/*
 * Starts InstructionActivity with an optional section extra and checks what each section shows:
 * the examples list with collapsible code previews and a run button that saves an example into the
 * app's gs folder, the syntax help, the API text, and the running script read from running.js in
 * the external cache. Helpers find an example's row by index in examplesLayout, whose rows follow
 * Category.CATEGORIES in order, and click idles the main looper so posted work and dialogs are in
 * place before the next assertion.
 */
package ixlalor.gcfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.AppHelper;

import ixlalor.gcfw.editor.CodeLineNumbers;
import ixlalor.gcfw.script.Category;
import ixlalor.gcfw.script.JsRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;

/** The help screen's jobs, through InstructionActivity as MainActivity's help menu starts it. */
@RunWith(RobolectricTestRunner.class)
public class InstructionActivityTest {

    /**
     * A null section leaves the extra out, which is how the default visibility of each group is
     * tested.
     */
    static InstructionActivity start(String section) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstructionActivity.class);
        if (section != null) intent.putExtra(InstructionActivity.SECTION_KEY, section);
        return Robolectric.buildActivity(InstructionActivity.class, intent).setup().get();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static View entry(InstructionActivity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.examplesLayout)).getChildAt(index);
    }

    static String shown(InstructionActivity activity, int index) {
        return text(entry(activity, index).findViewById(R.id.editor));
    }

    /**
     * Raw resource text of the category at that index, the full code an expanded row shows.
     */
    static String script(int index) throws IOException {
        return AppHelper.readRawResource(RuntimeEnvironment.getApplication(),
                Category.CATEGORIES.get(index).resId);
    }

    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean visible(InstructionActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void examplesListPreviewsAndExpandOneAtATime() throws Exception {
        InstructionActivity activity = start(InstructionActivity.SECTION_EXAMPLES);
        ViewGroup list = activity.findViewById(R.id.examplesLayout);
        assertEquals(Category.CATEGORIES.size(), list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(Category.CATEGORIES.get(i).name, text(entry(activity, i).findViewById(R.id.title)));
            // Splitting with -1 keeps trailing empty strings, and Arrays.copyOf pads with nulls
            // that join would write as "null", so the expected preview holds only when every
            // example has at least MAX_PREVIEW_LINES lines.
            String[] lines = script(i).split("\n", -1);
            String preview = String.join("\n", java.util.Arrays.copyOf(lines, InstructionActivity.MAX_PREVIEW_LINES));
            // A collapsed row shows its preview lines followed by a newline and three dots.
            assertEquals(preview + "\n...", shown(activity, i));
        }

        // A tap on the row expands it to the whole script.
        click(entry(activity, 0));
        assertEquals(script(0), shown(activity, 0));
        // A tap on the second example's code expands it and collapses the first.
        click(entry(activity, 1).findViewById(R.id.editor));
        assertEquals(script(1), shown(activity, 1));
        assertTrue(shown(activity, 0).endsWith("\n..."));
        // A second tap on an expanded row collapses it again.
        click(entry(activity, 1));
        assertTrue(shown(activity, 1).endsWith("\n..."));
    }

    @Test
    public void runSavesExampleAndAsksBeforeOverwriting() throws Exception {
        InstructionActivity activity = start(InstructionActivity.SECTION_EXAMPLES);
        // Run writes to files/gs/ under the example's category name with a .gs suffix.
        File file = new File(activity.getFilesDir(), "gs/" + Category.CATEGORIES.get(0).name + ".gs");
        View run = entry(activity, 0).findViewById(R.id.runButton);
        click(run);
        assertEquals(script(0), AppHelper.readFile(file.getPath()));
        // The file did not exist, so it was written without asking.
        assertNull(ShadowDialog.getLatestDialog());

        // Once a file is there, run shows a dialog and writes nothing until it is answered; the
        // negative button keeps the old text, the positive one overwrites it with the example.
        AppHelper.writeFile(file.getPath(), "old");
        click(run);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("old", AppHelper.readFile(file.getPath()));
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("old", AppHelper.readFile(file.getPath()));

        click(run);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(script(0), AppHelper.readFile(file.getPath()));
    }

    @Test
    public void syntaxSectionShowsHelpWithEventListAlone() {
        InstructionActivity activity = start(InstructionActivity.SECTION_SYNTAX);
        String help = text(activity.findViewById(R.id.helpText));
        // The {EVENTS} placeholder in the help text is replaced by the event list, one name and
        // description per line.
        assertFalse(help.contains("{EVENTS}"));
        assertTrue(help.contains("onGsEnter: 在悬浮窗里切换到本脚本时"));
        assertTrue(help.contains("onWindowChanged: 前台窗口切换时"));
        assertTrue(visible(activity, R.id.helpTextGroup));
        assertFalse(visible(activity, R.id.examplesLayout));
        assertFalse(visible(activity, R.id.apiTextGroup));
        assertFalse(visible(activity, R.id.runningGroup));
    }

    @Test
    public void apiSectionShowsApiDocAlone() {
        InstructionActivity activity = start(InstructionActivity.SECTION_API);
        // The API text is shown exactly as JsRunner.API_DOC, with the other groups hidden.
        assertEquals(JsRunner.API_DOC, text(activity.findViewById(R.id.apiText)));
        assertTrue(visible(activity, R.id.apiTextGroup));
        assertFalse(visible(activity, R.id.examplesLayout));
        assertFalse(visible(activity, R.id.helpTextGroup));
        assertFalse(visible(activity, R.id.runningGroup));
    }

    @Test
    public void runningSectionShowsCachedScriptWithLineNumbersOrStoppedNotice() throws Exception {
        // With no running.js, the running group shows only the stopped notice.
        InstructionActivity stopped = start(InstructionActivity.SECTION_RUNNING);
        assertTrue(visible(stopped, R.id.runningGroup));
        assertTrue(visible(stopped, R.id.runningStopped));
        assertFalse(visible(stopped, R.id.runningTextGroup));

        File running = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "running.js");
        // The file ends with a newline, but the view shows the text without it, and the line
        // numbers count its three lines.
        AppHelper.writeFile(running.getPath(), "a();\nb();\nc();\n");
        InstructionActivity activity = start(InstructionActivity.SECTION_RUNNING);
        assertEquals("a();\nb();\nc();", text(activity.findViewById(R.id.runningText)));
        assertEquals(3, ((CodeLineNumbers) activity.findViewById(R.id.lineNumbers)).countLines());
        assertTrue(visible(activity, R.id.runningTextGroup));
        assertFalse(visible(activity, R.id.runningStopped));
        assertFalse(visible(activity, R.id.examplesLayout));
    }

    @Test
    public void withoutSectionLayoutVisibilityStays() throws Exception {
        // Without a section, the examples, help and API groups all stay visible, and the running
        // group is shown only when running.js exists.
        InstructionActivity activity = start(null);
        assertTrue(visible(activity, R.id.examplesLayout));
        assertTrue(visible(activity, R.id.helpTextGroup));
        assertTrue(visible(activity, R.id.apiTextGroup));
        assertFalse(visible(activity, R.id.runningGroup));

        AppHelper.writeFile(activity.getExternalCacheDir() + "/running.js", "a();");
        activity = start(null);
        assertTrue(visible(activity, R.id.runningGroup));
        assertTrue(visible(activity, R.id.examplesLayout));
        assertFalse(visible(activity, R.id.runningStopped));
    }
}
