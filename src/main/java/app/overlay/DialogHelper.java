/*
 * Builds AlertDialogs on a given context and shows them at once: message dialogs with
 * caller-labelled buttons, and a text input dialog whose OK button hands the typed text to a
 * callback. The input dialog is shown first, and only then does focusAndSelect move the cursor to
 * the end of the text and ask for the soft keyboard, because that request needs the dialog's
 * window.
 */
package app.overlay;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import ixlalor.gcfw.R;

import java.util.function.Consumer;


/**
 * 对话框辅助工具类 - 用于创建常见的输入和确认对话框
 */
public class DialogHelper {
    /**
     * Delivers the EditText's text as it is at call time; the dialog and the button index are not
     * read.
     */
    public static void handleConfirm(Consumer<String> onConfirm, EditText editText, DialogInterface dialog, int which) {
        onConfirm.accept(editText.getText().toString());
    }

    /**
     * Icon, title and message are set on the builder; the dialog is returned
     * already shown.
     */
    public static AlertDialog createDialog(Context context,
                                           int iconResId,
                                           CharSequence title,
                                           CharSequence message,
                                           CharSequence positiveText,
                                           DialogInterface.OnClickListener positiveListener,
                                           CharSequence negativeText,
                                           DialogInterface.OnClickListener negativeListener,
                                           boolean cancelable) {
        // Theme 0 makes the builder take the alert dialog theme from the context. Unlike
        // createSimpleDialog, the caller also supplies the negative button and the cancelable flag
        // here.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, 0);
        builder.setIcon(iconResId);
        builder.setTitle(title);
        builder.setMessage(message);
        return builder.setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .setCancelable(cancelable)
                .show();
    }

    /**
     * Call this after the dialog is shown, because the window is looked up here and may be null;
     * if it is, only focus and caret are set. Selecting at the text length puts the caret after
     * the last character, for example after the fourth one for "abcd".
     */
    public static void focusAndSelect(AlertDialog dialog, EditText editText) {
        editText.requestFocus();
        if (editText.getText() != null) {
            editText.setSelection(editText.getText().length());
        }
        Window win = dialog.getWindow();
        if (win != null) {
            win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * 创建输入对话框
     * 
     * @param context 上下文
     * @param iconResId 图标资源 ID
     * @param title 对话框标题
     * @param initialText 初始文本
     * @param onConfirm 确认回调，接收用户输入的文本
     */
    public static void createInputDialog(Context context,
                                          int iconResId,
                                          CharSequence title,
                                          CharSequence initialText,
                                          Consumer<String> onConfirm) {
        // A null initialText leaves the field empty.
        EditText editText = new EditText(context);
        if (initialText != null) {
            editText.setText(initialText);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, 0);
        builder.setIcon(iconResId);
        builder.setTitle(title);
        // 按钮文字取自字符串资源 ID
        AlertDialog dlg = builder
                .setView(editText)
                .setPositiveButton(R.string.btn_ok, (d, w) -> onConfirm.accept(editText.getText().toString()))
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
        // The text is read only when OK is tapped, so edits made in the dialog reach onConfirm.
        // Cancel has no listener and just closes the dialog.
        focusAndSelect(dlg, editText);
    }

    /**
     * 创建简单的确认对话框
     * 
     * @param context 上下文
     * @param iconResId 图标资源 ID
     * @param title 对话框标题
     * @param message 消息内容
     * @param positiveText 确认按钮文本
     * @param positiveListener 确认按钮监听器
     */
    public static AlertDialog createSimpleDialog(Context context, int iconResId, CharSequence title,
                                                 CharSequence message, CharSequence positiveText,
                                                 DialogInterface.OnClickListener positiveListener) {
        // Only a positive button is added, and cancelability keeps the builder's default.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, 0);
        builder.setIcon(iconResId);
        builder.setTitle(title);
        builder.setMessage(message);
        return builder
                .setPositiveButton(positiveText, positiveListener)
                .show();
    }
}
