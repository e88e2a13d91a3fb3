/*
 * Draws a horizontal rule with an optional title between two separator views, inflated from a
 * layout into this LinearLayout. The constructor reads the XML attributes with sentinels (0 for
 * colors and sizes, -1 for margins and text style, null for text) and hands each to its setter,
 * which ignores its sentinel, so unset attributes keep the layout's own look. setGravity decides
 * which separators show: aligning the title to one side hides that side's separator.
 */
package com.torvazo.common.comps;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvazo.common.R;

public class TitleDivider extends LinearLayout {

    private static final String TAG = TitleDivider.class.getName();

    private int gravity = Gravity.CENTER;
    private View leftSeparator;
    private View rightSeparator;
    private TextView titleView;

    public TitleDivider(Context context) {
        this(context, null);
    }

    public TitleDivider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleDivider(Context context, AttributeSet attrs, int defStyleAttr) {
        // defStyleAttr is used only for this class's own attributes; the superclass gets the
        // two-argument constructor.
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleDivider, defStyleAttr, 0);
        int dividerColor = a.getColor(R.styleable.TitleDivider_dividerColor, 0);
        int dividerSize = a.getDimensionPixelSize(R.styleable.TitleDivider_dividerSize, 0);
        // -1 marks a missing margin, so a margin of 0 can still be set explicitly.
        int dividerMargin = a.getDimensionPixelSize(R.styleable.TitleDivider_dividerMargin, -1);
        String dividerText = a.getString(R.styleable.TitleDivider_dividerText);
        int dividerTextColor = a.getColor(R.styleable.TitleDivider_dividerTextColor, 0);
        int dividerTextSize = a.getDimensionPixelSize(R.styleable.TitleDivider_dividerTextSize, 0);
        int dividerTextMargin = a.getDimensionPixelSize(R.styleable.TitleDivider_dividerTextMargin, -1);
        int dividerTextStyle = a.getInt(R.styleable.TitleDivider_dividerTextStyle, -1);
        a.recycle();

        // Apply the given layout_width with a wrap_content height; ignored if the width is missing.
        int[] attrs1 = new int[]{android.R.attr.layout_width};
        a = context.obtainStyledAttributes(attrs, attrs1);
        try {
            // getLayoutDimension accepts match_parent and wrap_content as well as pixel sizes.
            int width = a.getLayoutDimension(0, "layout_width");
            LayoutParams layoutParams = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
            setLayoutParams(layoutParams);
        } catch (RuntimeException e) {

        } finally {
            a.recycle();
        }

        initViews();

        setGravity(gravity);
        setDividerColor(dividerColor);
        // Sizes go before margins because setDividerSize replaces the separators' layout params,
        // which would drop margins set earlier.
        setDividerSize(dividerSize);
        setDividerMargin(dividerMargin);
        setTitle(dividerText);
        setTextColor(dividerTextColor);
        setTextSize(dividerTextSize);
        setTextMargin(dividerTextMargin);
        setTextStyle(dividerTextStyle);
    }

    /**
     *
     * @param color R.styleable.TitleDivider_dividerColor
     */
    public void setDividerColor(int color) {
        if (color != 0) {
            leftSeparator.setBackgroundColor(color);
            rightSeparator.setBackgroundColor(color);
        }
    }

    /**
     *
     * @param size R.styleable.TitleDivider_dividerSize
     */
    public void setDividerSize(int size) {
        if (size != 0) {
            // Width 0 with weight 1 makes the two separators split the space beside the title
            // equally; size is their height in pixels.
            leftSeparator.setLayoutParams(new LinearLayout.LayoutParams(0, size, 1));
            rightSeparator.setLayoutParams(new LinearLayout.LayoutParams(0, size, 1));
        }
    }

    /**
     *
     * @param margin R.styleable.TitleDivider_dividerMargin
     */
    public void setDividerMargin(int margin) {
        // Sets only the outer margins: the left separator's left edge and the right separator's
        // right edge.
        if (margin != -1) {
            ((LinearLayout.LayoutParams) leftSeparator.getLayoutParams()).setMargins(margin, 0, 0, 0);
            ((LinearLayout.LayoutParams) rightSeparator.getLayoutParams()).setMargins(0, 0, margin, 0);
        }
    }

    /**
     *
     * @param title R.styleable.TitleDivider_dividerText
     */
    public void setTitle(String title) {
        titleView.setText(title);
        // Only null hides the title; an empty string keeps it visible.
        titleView.setVisibility(title != null ? VISIBLE : GONE);
    }

    /**
     *
     * @param color R.styleable.TitleDivider_dividerTextColor
     */
    public void setTextColor(int color) {
        if (color != 0) {
            titleView.setTextColor(color);
        }
    }

    /**
     *
     * @param size R.styleable.TitleDivider_dividerTextSize
     */
    public void setTextSize(int size) {
        if (size != 0) {
            // Size is in pixels, matching the dimension read from XML.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     *
     * @param margin R.styleable.TitleDivider_dividerTextMargin
     */
    public void setTextMargin(int margin) {
        if (margin != -1) {
            ((LinearLayout.LayoutParams) titleView.getLayoutParams()).setMargins(margin, 0, margin, 0);
        }
    }

    /**
     *
     * @param style R.styleable.TitleDivider_dividerTextStyle
     */
    public void setTextStyle(int style) {
        if (style != -1) {
            // style is a Typeface style such as Typeface.BOLD, applied to the current typeface.
            titleView.setTypeface(titleView.getTypeface(), style);
        }
    }

    /**
     * 0 is ignored for both the separators and the text.
     */
    public void setColor(int color) {
        setDividerColor(color);
        setTextColor(color);
    }

    @Override
    public void setGravity(int gravity) {
        this.gravity = gravity;

        super.setGravity(gravity);

        // Calls can arrive before initViews has found the separators; then only the gravity is
        // stored and passed on.
        if (leftSeparator == null || rightSeparator == null) {
            return;
        }

        // Both are shown first so switching sides restores the separator hidden before; CENTER
        // matches neither test below, so both stay.
        leftSeparator.setVisibility(VISIBLE);
        rightSeparator.setVisibility(VISIBLE);

        // Hide the separator on the side the title is aligned to
        if ((gravity & Gravity.LEFT) == Gravity.LEFT ||
                (gravity & Gravity.START) == Gravity.START) {

            leftSeparator.setVisibility(GONE);
        } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT ||
                (gravity & Gravity.END) == Gravity.END) {

            rightSeparator.setVisibility(GONE);
        }
    }

    /**
     * Inflating with this as root adds the layout's children to this LinearLayout, and the setters
     * reach them through these fields.
     */
    private void initViews() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.title_divider, this);
        leftSeparator = rootView.findViewById(R.id.leftSep);
        rightSeparator = rootView.findViewById(R.id.rightSep);
        titleView = (TextView) rootView.findViewById(R.id.textView);
    }
}
