package app.editor.search;

import android.app.Activity;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ScrollView;

import app.overlay.DialogHelper;
import app.overlay.ToastOverlay;

import androidx.appcompat.app.AlertDialog;

import ixlalor.gcfw.R;
import ixlalor.gcfw.editor.GsEditText;
import ixlalor.gcfw.editor.GsHighlighter;

public class SearchController {
  public final Activity activity;
  public final GsEditText editor;
  public final ScrollView scroll;

  public SearchController(Activity activity, GsEditText editor, ScrollView scroll) {
    this.activity = activity;
    this.editor = editor;
    this.scroll = scroll;
  }

  public final void showMessage(CharSequence message) {
    ToastOverlay.showInternal(activity, message);
  }

  public final void findNext(String query) {
    if (query == null || query.isEmpty()) {
      showMessage(activity.getString(R.string.find_query_required));
      return;
    }
    var text = editor.getText().toString();
    // A missing selection can report -1, so clamp to 0; searching from the selection end moves
    // past the current match.
    var start = Math.max(editor.getSelectionEnd(), 0);
    var index = text.indexOf(query, start);
    // Wraps around to the top when nothing follows the cursor.
    if (index < 0) index = text.indexOf(query);
    if (index < 0) {
      showMessage(activity.getString(R.string.find_not_found, query));
      return;
    }
    editor.requestFocus();
    editor.setSelection(index, index + query.length());
    scrollToOffset(index);
  }

  public void showFindDialog() {
    var content = View.inflate(activity, R.layout.dialog_find_replace, null);
    var query = (EditText) content.findViewById(R.id.find_query);
    var replacement = (EditText) content.findViewById(R.id.replacement_text);
    content.findViewById(R.id.find_next).setOnClickListener(v -> findNext(query.getText().toString()));
    content.findViewById(R.id.replace_next).setOnClickListener(v -> replaceSelection(query.getText().toString(), replacement.getText().toString()));
    content.findViewById(R.id.replace_all).setOnClickListener(v -> replaceAll(query.getText().toString(), replacement.getText().toString()));
    var builder = new AlertDialog.Builder(activity, 0);
    builder.setIcon(R.drawable.ic_find_replace);
    var dialog = builder
        .setTitle(R.string.menu_find_replace)
        .setView(content)
        .setNegativeButton(R.string.close, null)
        .create();
    dialog.show();
    DialogHelper.focusAndSelect(dialog, query);
  }

  public void showGotoDialog() {
    var input = new EditText(activity);
    input.setInputType(InputType.TYPE_CLASS_NUMBER);
    var builder = new AlertDialog.Builder(activity, 0);
    builder.setIcon(R.drawable.ic_go_to_line);
    var dialog = builder
        .setTitle(R.string.menu_go_to_line)
        .setMessage(activity.getString(R.string.line_hint, editor.getLineCount()))
        .setView(input)
        .setPositiveButton(R.string.go, (d, w) -> {
          int line;
          try {
            line = Integer.parseInt(input.getText().toString().trim());
          } catch (Exception e) {
            showMessage(activity.getString(R.string.line_invalid));
            return;
          }
          editor.setCursorToLine(line);
          scrollToOffset(editor.getSelectionStart());
        })
        .setNegativeButton(R.string.cancel, null)
        .create();
    dialog.show();
    DialogHelper.focusAndSelect(dialog, input);
  }

  public void showMenu(View anchor) {
    var templates = new String[] {
        "#name ",
        "#ui common",
        "#ui none",
        "#default ",
        "#on  = ",
        "#js",
        "-> ",
        "| ",
        "{  }",
        "// "
    };
    var popup = new PopupMenu(activity, anchor);
    for (int i = 0; i < templates.length; i++) {
      // The item id is the array index, read back in the click listener.
      popup.getMenu().add(Menu.NONE, i, i, templates[i]);
    }
    popup.setOnMenuItemClickListener(item -> {
      insertText(templates[item.getItemId()]);
      return true;
    });
    popup.show();
  }

  public final void insertText(String text) {
    var editable = editor.getText();
    int start = Math.max(0, Math.min(editor.getSelectionStart(), editable.length()));
    // End never precedes start, so a backwards selection inserts at its start without removing
    // anything.
    int end = Math.max(start, Math.min(editor.getSelectionEnd(), editable.length()));
    editable.replace(start, end, text);
  }

  public final void ensureVisible(int offset) {
    scrollToOffset(offset);
  }

  public final void replaceAll(String query, String replacement) {
    if (query == null || query.isEmpty()) {
      showMessage(activity.getString(R.string.find_query_required));
      return;
    }
    var source = editor.getText().toString();
    var replaced = source.replace(query, replacement);
    // Unchanged text means the query never occurred.
    if (replaced.equals(source)) {
      showMessage(activity.getString(R.string.find_not_found, query));
      return;
    }
    editor.setText(replaced);
    showMessage(activity.getString(R.string.find_replaced_all));
  }

  public final void replaceSelection(String query, String replacement) {
    if (query == null || query.isEmpty()) {
      showMessage(activity.getString(R.string.find_query_required));
      return;
    }
    // Orders the ends because a selection may run backwards.
    int start = Math.max(0, Math.min(editor.getSelectionStart(), editor.getSelectionEnd()));
    int end = Math.max(0, Math.max(editor.getSelectionStart(), editor.getSelectionEnd()));
    var selected = editor.getText().subSequence(start, end).toString();
    // Replaces only when the exact query is selected; otherwise this call just finds the next
    // match.
    if (end > start && selected.equals(query)) {
      editor.runSilently(() -> editor.getText().replace(start, end, replacement));
    }
    findNext(query);
  }

  public final void scrollToOffset(int offset) {
    var layout = editor.getLayout();
    var text = editor.getText();
    if (layout == null || text == null) return;
    // Clamps the offset to the last character of the shorter of editor text and layout text, e.g.
    // offset 500 with 100 characters gives 99; empty text gives 0.
    int line = layout.getLineForOffset(Math.max(0, Math.min(offset, Math.max(0, Math.min(text.length(), layout.getText().length()) - 1))));
    int y = layout.getLineTop(line);
    // Scrolls one line height above the target line so the line above it stays visible.
    scroll.smoothScrollTo(0, Math.max(0, y - editor.getLineHeight()));
  }

  public void formatScript() {
    var editable = editor.getText();
    if (editable == null) return;
    var all = editable.toString();
    int start = findScriptStart(all);
    if (start < 0) {
      showMessage(activity.getString(R.string.format_no_script));
      return;
    }
    var result = JsFormatter.format(all.substring(start));
    if (result == null) {
      showMessage(activity.getString(R.string.format_no_script));
      return;
    }
    if (result.formattedLines.equals(all.substring(start))) {
      showMessage(activity.getString(R.string.format_no_change));
      return;
    }
    // Maps the cursor's position inside the script into the formatted text, then shifts it back by
    // the script start.
    int selection = result.toFormattedOffset(Math.max(0, editor.getSelectionStart() - start)) + start;
    editor.runSilently(() -> editable.replace(start, all.length(), result.formattedLines));
    editor.setSelection(Math.max(0, Math.min(selection, editable.length())));
    // Posted so the scroll runs after the replacement has been handled.
    editor.post(() -> scrollToOffset(selection));
    showMessage(activity.getString(R.string.format_done));
  }

  // Offset just past the "#js" marker of the first script header line, or -1 if there is none.
  public static int findScriptStart(String source) {
    // Uses <= so empty source, or text after a final newline, is still checked as one empty line.
    for (int lineStart = 0; lineStart <= source.length(); ) {
      int lineEnd = source.indexOf('\n', lineStart);
      if (lineEnd < 0) lineEnd = source.length();
      var line = source.substring(lineStart, lineEnd).trim();
      if (line.startsWith("#") && GsHighlighter.isJsHeader(line))
        return Math.min(source.indexOf("#js", lineStart) + 3, source.length());
      if (lineEnd >= source.length()) break;
      lineStart = lineEnd + 1;
    }
    return -1;
  }
}
