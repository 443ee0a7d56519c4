/*
 * Shows a help screen with example scripts, syntax help, an API reference and the script that is
 * currently running. onCreate reads each category's raw resource into a collapsible entry that
 * shows a short preview until tapped, and mSelected tracks the one expanded entry. An entry's run
 * button writes its script under the storage path, asking first when that file already exists. The
 * "section" intent extra chooses which part is shown. The running script is read from running.js
 * in the external cache directory, and whether it was found also decides what is shown.
 */
package ixlalor.gcfw;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.AppHelper;
import app.overlay.ToastOverlay;


import ixlalor.gcfw.editor.CodeLineNumbers;
import ixlalor.gcfw.editor.GsCodeView;
import ixlalor.gcfw.script.Category;
import ixlalor.gcfw.script.EventNames;
import ixlalor.gcfw.script.JsRunner;

import java.io.File;
import java.io.IOException;

public class InstructionActivity extends AppCompatActivity {

    /**
     * Intent extra read in onCreate; showSection acts only on the four SECTION_ values below or on
     * a missing extra.
     */
    public static final String SECTION_KEY = "section";
    public static final String SECTION_EXAMPLES = "examples";
    public static final String SECTION_SYNTAX = "syntax";
    public static final String SECTION_API = "api";
    public static final String SECTION_RUNNING = "running";

    /**
     * previewOf cuts at the newline that ends this many lines. A 12-line script keeps eight lines
     * plus a "..." line.
     */
    public static final int MAX_PREVIEW_LINES = 8;
    /**
     * The expanded example holder, or null; toggleSelection keeps it pointing at the only expanded
     * entry.
     */
    public ExampleHolder mSelected;

    /**
     * Pairs an example's code view with its full and preview text; it starts collapsed because the
     * constructor shows the preview, and setSelected swaps the text.
     */
    public static class ExampleHolder {
        public final GsCodeView editor;
        public final String fullScript;
        public final String previewScript;
        public boolean selected;

        public ExampleHolder(GsCodeView editor, String fullScript, String previewScript) {
            this.editor = editor;
            this.fullScript = fullScript;
            this.previewScript = previewScript;
            editor.setScript(previewScript);
        }

        public boolean getSelected() {
            return this.selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
            this.editor.setScript(selected ? this.fullScript : this.previewScript);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instruction);

        AppHelper.setupEdgeToEdge(this, findViewById(R.id.scrollView1),
                findViewById(R.id.topToolbar));

        LinearLayout examplesLayout = findViewById(R.id.examplesLayout);
        Category.CATEGORIES.stream()
                .map(this::loadScript)
                .map(this::createExampleView)
                .forEach(examplesLayout::addView);

        ((TextView) findViewById(R.id.helpText)).setText(
                Html.fromHtml(buildHelpHtml(), Html.FROM_HTML_MODE_LEGACY));
        ((GsCodeView) findViewById(R.id.apiText)).setCode(JsRunner.API_DOC);
        // loadRunningScript runs first because its result decides whether the running group and
        // the stopped notice are shown.
        showSection(getIntent().getStringExtra(SECTION_KEY), loadRunningScript());
    }

    public final View createExampleView(Category category) {
        final View parentView = View.inflate(this, R.layout.example_script, null);
        ((TextView) parentView.findViewById(R.id.title)).setText(category.getTitle());

        GsCodeView editor = parentView.findViewById(R.id.editor);
        editor.setTextIsSelectable(false);

        // The script text is used both here and in saveScript.
        final ExampleHolder holder = new ExampleHolder(editor, category.getScript(),
                previewOf(category.getScript()));

        // The same listener is set on the card and on its code view, so a tap on either one
        // toggles the entry.
        View.OnClickListener entryListener = (view) -> onEntryClicked(parentView, holder, view);
        parentView.setOnClickListener(entryListener);
        editor.setOnClickListener(entryListener);

        parentView.findViewById(R.id.runButton).setOnClickListener(
                (view) -> onRunClicked(category, view));
        return parentView;
    }

    public final void onEntryClicked(View entry, ExampleHolder holder, View sourceView) {
        toggleSelection(entry, holder);
        AppHelper.refreshViewDelayed(sourceView);
    }

    public final void onRunClicked(Category category, View sourceView) {
        confirmOverwrite(category);
        AppHelper.refreshViewDelayed(sourceView);
    }

    public void confirmOverwrite(Category category) {
        // Builds <storage>/gs/<title>.gs; saveScript builds the same path, so the two must stay in
        // step or the overwrite check tests a different file.
        final File file = new File(String.format("%s/gs/%s.gs", AppHelper.getStoragePath(this), category.getTitle()));
        if (file.exists()) {
            // Theme id 0 makes the builder use the context's default alert dialog theme.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);
            builder.setIcon(R.drawable.settings_24px);
            builder.setTitle(getString(R.string.error_overwrite));
            builder.setMessage(getString(R.string.confirm_overwrite));
            builder.setPositiveButton(this.getString(R.string.overwrite),
                            (dialog, which) -> saveScriptOnConfirm(category, dialog, which))
                    .setNegativeButton(this.getString(R.string.cancel), InstructionActivity::dismissDialog)
                    .show();
        } else {
            saveScript(category);
            ToastOverlay.showInternal(this, getString(R.string.script_saved));
        }
    }

    /**
     * Does nothing; AlertDialog already dismisses the dialog when a button is pressed.
     */
    public static void dismissDialog(DialogInterface dialog, int which) {
    }

    public static void ignoreDialogClick(DialogInterface dialog, int which) {
    }

    /**
     * The dialog and which arguments are unused; the positive button closes the dialog by itself.
     */
    public final void saveScriptOnConfirm(Category category, DialogInterface dialog, int which) {
        saveScript(category);
    }

    public void saveScript(Category category) {
        try {
            AppHelper.writeFile(String.format("%s/gs/%s.gs",
                    AppHelper.getStoragePath(this), category.getTitle()), category.getScript());
        } catch (IOException e) {
            // A write failure is shown as a toast with the exception text and is not passed to the
            // caller.
            ToastOverlay.showInternal(this, e.toString());
        }
    }

    public Category loadScript(Category.CategoryItem item) {
        try {
            return new Category(item.name, AppHelper.readRawResource(this, item.resId));
        } catch (IOException e) {
            // A resource that cannot be read still gives a category, with an empty script, so its
            // entry still appears in the list.
            return new Category(item.name, "");
        }
    }

    /**
     * Counts newlines and cuts just before the eighth one. A script with fewer than eight newlines
     * is returned unchanged. A script of exactly eight lines that each end in a newline still gets
     * "..." added, because its last newline is the eighth.
     */
    public final String previewOf(String script) {
        int nlCount = 0;
        for (int i = 0; i < script.length(); i++) {
            if (script.charAt(i) == '\n' && ++nlCount >= MAX_PREVIEW_LINES) {
                return script.substring(0, i) + "\n...";
            }
        }
        return script;
    }

    public final String readRawResource(int resId) {
        try {
            return AppHelper.readRawResource(this, resId);
        } catch (IOException e) {
            // On failure the exception text is returned in place of the content, so the help view
            // shows the error.
            return e.toString();
        }
    }

    public final void scrollToView(View view) {
        final ScrollView scrollView = findViewById(R.id.scrollView1);
        if (scrollView == null) return;
        // Posting delays the check to a later pass of the UI thread, which lets a newly expanded
        // entry be laid out before its position is read.
        scrollView.post(() -> ensureVisible(view, scrollView));
    }

    public static void ensureVisible(View view, ScrollView scrollView) {
        int top = view.getTop();
        // Scrolls only when the view's top is above the visible area or its bottom is below it;
        // with scrollY 100, height 800 and a view 300 tall, it scrolls when top is below 100 or
        // above 600.
        if (top < scrollView.getScrollY()
                || top > scrollView.getScrollY() + scrollView.getHeight() - view.getHeight()) {
            scrollView.smoothScrollTo(0, Math.max(top, 0));
        }
    }

    public final void setViewVisible(int viewId, boolean visible) {
        findViewById(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final boolean loadRunningScript() {
        // getExternalCacheDir returns null when external storage is unavailable, which is treated
        // the same as no running script.
        final File cacheDir = getExternalCacheDir();
        if (cacheDir == null) return false;
        final File file = new File(cacheDir.getPath() + "/running.js");
        if (!file.exists()) return false;

        try {
            String textValue = AppHelper.readFile(file.getPath());
            // Only one trailing newline is removed; any blank lines before it stay in the text.
            if (textValue.endsWith("\n")) {
                textValue = textValue.substring(0, textValue.length() - 1);
            }
            GsCodeView editor = findViewById(R.id.runningText);
            editor.setCode(textValue);
            ((CodeLineNumbers) findViewById(R.id.lineNumbers)).attachTo(editor);
            // The group is made visible only after the text has been read without error.
            findViewById(R.id.runningTextGroup).setVisibility(View.VISIBLE);
            return true;
        } catch (IOException e) {
            ToastOverlay.showInternal(this, e.toString());
            return false;
        }
    }

    public final void showSection(String sectionKey, boolean runningFound) {
        // With no section requested, only the running group changes, and it is shown when a
        // running script was found.
        if (sectionKey == null) {
            setViewVisible(R.id.runningGroup, runningFound);
            return;
        }

        final boolean examplesVisible = SECTION_EXAMPLES.equals(sectionKey);
        final boolean syntaxVisible = SECTION_SYNTAX.equals(sectionKey);
        final boolean apiVisible = SECTION_API.equals(sectionKey);
        final boolean runningVisible = SECTION_RUNNING.equals(sectionKey);

        // An unrecognised key returns here, leaving every group as the layout defined it.
        if (!examplesVisible && !syntaxVisible && !apiVisible && !runningVisible) return;

        setViewVisible(R.id.examplesLayout, examplesVisible);
        setViewVisible(R.id.helpTextGroup, syntaxVisible);
        setViewVisible(R.id.apiTextGroup, apiVisible);
        setViewVisible(R.id.runningGroup, runningVisible);
        // The stopped notice appears only when the running section was asked for and no running.js
        // was loaded.
        setViewVisible(R.id.runningStopped, runningVisible && !runningFound);
    }

    public final String buildHelpHtml() {
        // If syntax cannot be read, readRawResource returns the exception text, which has no
        // {EVENTS} placeholder and is shown unchanged.
        return readRawResource(R.raw.syntax).replace("{EVENTS}", EventNames.buildHelpHtml());
    }

    /**
     * For example, with A expanded, a tap on B collapses A, expands B and sets mSelected to B. A
     * second tap on B collapses it and sets mSelected to null.
     */
    public final void toggleSelection(View entry, ExampleHolder holder) {
        final boolean selected = holder.getSelected();
        final boolean newSelected = !selected;
        if (!selected && mSelected != null && mSelected != holder) {
            mSelected.setSelected(false);
        }
        holder.setSelected(newSelected);
        mSelected = selected ? null : holder;

        // Follow the newly expanded example so it is not left off-screen.
        if (!selected) {
            scrollToView(entry);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // ToastOverlay is given the activity in onResume and cleared here, so it holds the
        // activity only while it is in the foreground.
        ToastOverlay.clearActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ToastOverlay.setActivity(this);
    }
}
