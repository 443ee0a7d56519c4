/*
 * Code editor with auto-indent after a typed newline, Tab and Shift+Tab line shifting, and
 * debounced syntax highlighting. The change watcher flags a single inserted newline in
 * onTextChanged and fixes the indent in afterTextChanged. Every change then restarts a 120 ms
 * timer on the main looper, and the timer runs highlightSyntax. The editor's own insertions and
 * replacements set suppressChanges around the edit so they are not auto-indented themselves;
 * runSilently gives callers the same guard.
 */
package ixlalor.gcfw.editor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * 代码编辑器：语法高亮、自动缩进、Tab 缩进/反缩进。
 */
public class GsEditText extends AppCompatEditText {

    public static final long HIGHLIGHT_DELAY_MS = 120;

    /**
     * Main-looper handler, so the delayed highlight runs on the UI thread that owns the text.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so removeCallbacks can match and cancel the pending instance.
     */
    public final Runnable highlightRunnable = this::highlightSyntax;
    public final int[] colors;
    /**
     * True only while this class or runSilently is making an edit; afterTextChanged checks it.
     */
    public boolean suppressChanges;
    public boolean autoIndentPending;

    public GsEditText(Context context) {
        this(context, null);
    }

    public GsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        colors = GsHighlighter.getColors(context);
        addTextChangedListener(changeWatcher);
        // Queues a first highlight, because text applied by the superclass constructor arrived
        // before the watcher was added.
        scheduleHighlight();
    }

    @Override
    public int getLineCount() {
        Layout l = getLayout();
        if (l != null) {
            // With a layout this counts visual rows, so a wrapped line counts more than once; the
            // newline count below is only a fallback before layout.
            return Math.max(1, l.getLineCount());
        }
        CharSequence text = getText();
        if (text == null || text.length() == 0) {
            return 1;
        }
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') count++;
        }
        return count;
    }

    public final TextWatcher changeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 新插入了一个换行符：标记待自动缩进
            if (count == 1 && start >= 0 && start < s.length() && s.charAt(start) == '\n') {
                autoIndentPending = true;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Edits made while suppressChanges is set are not auto-indented, and their newline
            // leaves nothing pending. Every change still reschedules highlighting.
            if (autoIndentPending) {
                autoIndentPending = false;
                if (!suppressChanges) applyAutoIndent(s);
            }
            scheduleHighlight();
        }
    };

    /**
     * 修正自动缩进：保持上一行基础缩进；上一行以 { 结尾则新增一级；光标紧随 } 时去掉一级。
     */
    public final void applyAutoIndent(Editable text) {
        int cursor = getSelectionStart();
        // Runs only when the caret sits right after a newline, as it does after pressing Enter.
        if (cursor <= 0 || cursor > text.length() || text.charAt(cursor - 1) != '\n') {
            return;
        }
        int lineEnd = cursor - 1;
        int lineStart = lineEnd;
        while (lineStart > 0 && text.charAt(lineStart - 1) != '\n') {
            lineStart--;
        }
        // 上一行的前导空白
        StringBuilder indent = new StringBuilder();
        for (int i = lineStart; i < lineEnd; i++) {
            char c = text.charAt(i);
            if (c == ' ' || c == '\t') {
                indent.append(c);
            } else {
                break;
            }
        }
        // 上一行末尾字符（去掉行尾空白）若为 {，额外加一级缩进
        int last = cursor - 2;
        while (last >= lineStart && Character.isWhitespace(text.charAt(last))) {
            last--;
        }
        if (last >= lineStart && text.charAt(last) == '{') {
            for (int i = 0; i < INDENT_SIZE; i++) {
                indent.append(' ');
            }
        }
        // 光标就在这行的 } 之前：缩进往回收一级
        if (cursor < text.length() && text.charAt(cursor) == '}') {
            for (int i = 0; i < INDENT_SIZE; i++) {
                if (indent.length() > 0) {
                    indent.deleteCharAt(indent.length() - 1);
                }
            }
        }
        if (indent.length() == 0) {
            return;
        }
        // Guards the insert so the nested change events it fires cannot start another auto-indent.
        suppressChanges = true;
        try {
            text.insert(cursor, indent);
        } finally {
            suppressChanges = false;
        }
        setSelection(Math.min(cursor + indent.length(), text.length()));
    }

    public final void highlightSyntax() {
        Editable text = getText();
        if (text == null) {
            return;
        }
        try {
            GsHighlighter.highlightWithLimits(text, colors, false);
        } catch (Exception e) {
            Log.w("GCFW", "语法高亮失败", e);
        }
    }

    public final void scheduleHighlight() {
        // Cancelling first means a burst of edits less than 120 ms apart produces one highlight,
        // after the last edit.
        handler.removeCallbacks(highlightRunnable);
        handler.postDelayed(highlightRunnable, HIGHLIGHT_DELAY_MS);
    }

    /** 获取布局中第 line 行（0 基，越界时取边界行）的顶部 y 坐标。 */
    public int getLineTopOf(int line) {
        Layout layout = getLayout();
        if (layout == null) {
            return 0;
        }
        line = Math.max(0, Math.min(line, layout.getLineCount() - 1));
        return layout.getLineTop(line);
    }

    /** 将光标移动到第 lineNumber 行（1 基）开头。 */
    public void setCursorToLine(int lineNumber) {
        Layout layout = getLayout();
        CharSequence text = getText();
        if (layout == null || text == null) {
            return;
        }
        // Lines here are layout rows, so with wrapping lineNumber counts visual rows rather than
        // newline-separated lines.
        int line = Math.max(0, Math.min(lineNumber - 1, layout.getLineCount() - 1));
        int pos = Math.min(layout.getLineStart(line), text.length());
        requestFocus();
        setSelection(pos);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_TAB) {
            if (event.isShiftPressed()) {
                unindentSelection();
            } else {
                indentSelection();
            }
            // Consuming Tab keeps the key from reaching the default key handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void indentSelection() {
        shiftLines(true);
    }

    public void unindentSelection() {
        shiftLines(false);
    }

    /** 对当前内容重新应用语法高亮。 */
    public void rehighlight() {
        highlightSyntax();
    }

    /** 在不触发自动缩进的情况下执行编辑。 */
    public void runSilently(Runnable edit) {
        suppressChanges = true;
        try {
            // Edits inside still reschedule highlighting and clear any pending auto-indent flag;
            // they are only excluded from indenting.
            edit.run();
        } finally {
            suppressChanges = false;
        }
    }

    public static final int INDENT_SIZE = 4;

    public final void shiftLines(boolean indent) {
        Editable text = getText();
        if (text == null) {
            return;
        }
        String value = text.toString();
        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        int lo = Math.max(0, Math.min(selectionStart, selectionEnd));
        int hi = Math.max(Math.max(selectionStart, selectionEnd), lo);
        // Widens the selection to whole lines: in "ab\ncd" with lo = 4, the last newline before
        // index 4 is at 2, so lineStart = 3.
        int lineStart = value.lastIndexOf('\n', Math.max(0, lo - 1)) + 1;
        int lineEnd = value.indexOf('\n', hi);
        if (lineEnd < 0) {
            lineEnd = value.length();
        }
        // This happens only for an empty selection at 0 when the text starts with a newline, where
        // lineStart becomes 1 while lineEnd is 0.
        if (lineStart > lineEnd) {
            return;
        }
        String block = value.substring(lineStart, lineEnd);
        // The -1 limit keeps trailing empty strings, so every line in the block is rebuilt, even
        // an empty last one, and the newline count stays the same.
        String[] lines = block.split("\n", -1);
        StringBuilder rebuilt = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                rebuilt.append('\n');
            }
            String line = lines[i];
            if (indent) {
                // Indenting always adds four spaces, even to empty lines.
                rebuilt.append("    ").append(line);
            } else {
                int spaces = 0;
                // Removes up to INDENT_SIZE leading spaces, and a single leading tab only when
                // there is no leading space, so "  \tx" loses just its two spaces.
                while (spaces < INDENT_SIZE && spaces < line.length() && line.charAt(spaces) == ' ') {
                    spaces++;
                }
                if (spaces == 0 && line.startsWith("\t")) {
                    spaces = 1;
                }
                rebuilt.append(line.substring(spaces));
            }
        }
        String replacement = rebuilt.toString();
        // When nothing changes, as when unindenting lines with no leading whitespace, the text and
        // selection are left untouched.
        if (replacement.equals(block)) {
            return;
        }
        suppressChanges = true;
        try {
            text.replace(lineStart, lineEnd, replacement);
        } finally {
            suppressChanges = false;
        }
        // Selects the whole rewritten block so repeated Tab presses shift the same lines.
        setSelection(lineStart, Math.min(lineStart + replacement.length(), text.length()));
        scheduleHighlight();
    }
}
