package com.torvazo.common.comps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

import com.torvazo.common.Resources2;

/**
 * Horizontal progress bar with a line of text drawn centred over it. Reads tpb_text,
 * tpb_textColor (default black) and tpb_textSize (default 12sp).
 */
public class TextProgressBar extends ProgressBar {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text;

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        TypedArray a = context.obtainStyledAttributes(attrs, Resources2.Styleable.TextProgressBar);
        text = a.getString(Resources2.Styleable.TextProgressBar_tpb_text);
        textPaint.setColor(a.getColor(Resources2.Styleable.TextProgressBar_tpb_textColor, Color.BLACK));
        textPaint.setTextSize(a.getDimension(Resources2.Styleable.TextProgressBar_tpb_textSize,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics())));
        a.recycle();
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public String getText() {
        return text;
    }

    /**
     * A null text draws nothing over the bar.
     */
    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (text != null) {
            // The baseline is placed so the text is centred vertically.
            float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, getWidth() / 2f, y, textPaint);
        }
    }
}
