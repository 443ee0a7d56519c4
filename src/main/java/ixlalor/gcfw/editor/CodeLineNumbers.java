/*
 * Draws right-aligned source-line numbers in a strip beside an attached TextView. attachTo copies
 * the editor's text size and typeface into the paint, then registers a text watcher and a layout
 * listener. Both of them call refreshLines, which recounts the newline-separated lines. It
 * requests a new measure only when that count changes, because the strip's width follows the digit
 * width of the largest number. onDraw reads the editor's Layout directly and shifts each baseline
 * by the vertical distance between the two views in the window, so the numbers line up with the
 * text rows.
 */
package ixlalor.gcfw.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ixlalor.gcfw.R;

/**
 * 为目标 TextView 绘制行号，数字右对齐。
 */
public class CodeLineNumbers extends View {

    /**
     * Gap in dp on each side of the numbers, converted to pixels once in the constructor.
     */
    public static final float PADDING_DP = 6f;

    /**
     * Stays null until attachTo runs; until then measuring gives a zero content height and drawing
     * is skipped.
     */
    public TextView target;
    public final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused buffer for getLocationInWindow, so no array is allocated on every draw.
     */
    public final int[] location = new int[2];
    /**
     * Number of source lines last counted. It starts at 1 because an empty text still shows the
     * number 1.
     */
    public int lineCount = 1;
    public final int padding;

    public CodeLineNumbers(Context context) {
        this(context, null);
    }

    public CodeLineNumbers(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(ContextCompat.getColor(context, R.color.gcfw_ln_color));
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: at density 2.0, 6 * 2.0 + 0.5 = 12.5, which truncates to
        // 12.
        padding = (int) (PADDING_DP * density + 0.5f);
    }

    public final int getContentHeight() {
        if (target == null) {
            return 0;
        }
        int contentHeight = 0;
        int targetHeight = target.getMeasuredHeight();
        Layout layout = target.getLayout();
        if (layout != null) {
            contentHeight = target.getPaddingTop() + layout.getHeight() + target.getPaddingBottom();
        }
        // Taking the larger value lets the strip cover both the editor's measured box and any
        // laid-out text that extends past it.
        return Math.max(targetHeight, contentHeight);
    }

    public final int countLines() {
        CharSequence text = target == null ? null : target.getText();
        if (text == null || text.length() == 0) {
            return 1;
        }
        // Counts source lines, not wrapped rows: "a\nb\n" has two newlines and gives 3.
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        return count;
    }

    /**
     * 绑定目标编辑器并同步字号/字体。
     */
    public void attachTo(TextView editor) {
        // Re-attaching the same editor returns early, so its listeners are not registered a second
        // time.
        if (target == editor) {
            return;
        }
        target = editor;
        linePaint.setTextSize(editor.getTextSize());
        linePaint.setTypeface(editor.getTypeface());
        // Right alignment makes x in onDraw the right edge of every number, so 9 and 10 end at the
        // same column.
        linePaint.setTextAlign(Paint.Align.RIGHT);

        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshLines();
            }
        });
        editor.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only a change in the editor's height alters getContentHeight, so only then is a new
            // measure requested.
            if (bottom - top != oldBottom - oldTop) {
                requestLayout();
            }
            refreshLines();
        });
        refreshLines();
    }

    public final int getViewTop(View view) {
        view.getLocationInWindow(location);
        return location[1];
    }

    public final int getNumberWidth() {
        // Measures the widest number, for example "100" once the text reaches 100 lines; ceil
        // avoids clipping a fractional width.
        return (int) Math.ceil(linePaint.measureText(String.valueOf(lineCount)));
    }

    public final void refreshLines() {
        int newCount = countLines();
        // A new count can change the number of digits and so the width from onMeasure; otherwise a
        // plain redraw is enough.
        if (newCount != lineCount) {
            lineCount = newCount;
            requestLayout();
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Layout layout = target == null ? null : target.getLayout();
        if (layout == null) {
            return;
        }
        int count = Math.max(1, layout.getLineCount());
        int drawWidth = getWidth();
        float x = drawWidth - padding;
        // Maps editor layout coordinates into this view. If the editor's top is 40 px lower in the
        // window than this view's top and its top padding is 8, each baseline moves down 48.
        int offset = target.getPaddingTop() + getViewTop(target) - getViewTop(this);
        int number = 0;
        for (int i = 0; i < count; i++) {
            // A wrapped line continues the source line above it and gets no number of its own.
            if (i > 0 && target.getText().charAt(layout.getLineStart(i) - 1) != '\n') continue;
            int baseline = layout.getLineBaseline(i) + offset;
            canvas.drawText(String.valueOf(++number), x, baseline, linePaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Number width plus padding on both sides: a 20 px wide "10" with 12 px padding asks for
        // 44 px.
        int desiredWidth = getNumberWidth() + padding * 2;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width;
        // EXACTLY keeps the given size, AT_MOST caps the desired size, and otherwise the desired
        // size is used as is; the height below follows the same rule.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(desiredWidth, widthSize);
        } else {
            width = desiredWidth;
        }

        int desiredHeight = getContentHeight();
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height;
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(desiredHeight, heightSize);
        } else {
            height = desiredHeight;
        }
        setMeasuredDimension(width, height);
    }
}
