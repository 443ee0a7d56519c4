/*
 * Shows read-only, syntax-highlighted code. setCode and setScript both record the mode and replace
 * the text as a spannable buffer. highlight then adds colour spans through GsHighlighter, passing
 * the inverse of the script flag.
 */
package ixlalor.gcfw.editor;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 只读语法高亮代码视图，与可编辑的 {@link GsEditText} 共用 {@link GsHighlighter}。
 */
public class GsCodeView extends AppCompatTextView {

    public final int[] colors;
    public boolean scriptMode;

    public GsCodeView(Context context) {
        this(context, null);
    }

    public GsCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        colors = GsHighlighter.getColors(context);
        // Long lines scroll sideways instead of wrapping.
        setHorizontallyScrolling(true);
        setTextIsSelectable(true);
    }

    /** 设置代码文本并高亮。 */
    public void setCode(CharSequence code) {
        applyText(code, false);
    }

    /** 以脚本模式设置文本并高亮。 */
    public void setScript(CharSequence script) {
        applyText(script, true);
    }

    public final void applyText(CharSequence text, boolean script) {
        scriptMode = script;
        // The SPANNABLE buffer type is what lets highlight find a Spannable; a null argument
        // becomes an empty text.
        setText(text == null ? "" : text, TextView.BufferType.SPANNABLE);
        highlight();
    }

    /** 重新根据当前文本应用语法高亮（只读）。 */
    public void highlight() {
        CharSequence text = getText();
        if (!(text instanceof Spannable)) {
            Log.w("GCFW", "文本不支持 span, 跳过语法高亮");
            return;
        }
        try {
            GsHighlighter.highlightWithLimits((Spannable) text, colors, !scriptMode);
        } catch (Exception e) {
            Log.w("GCFW", "语法高亮失败", e);
        }
        invalidate();
    }
}
