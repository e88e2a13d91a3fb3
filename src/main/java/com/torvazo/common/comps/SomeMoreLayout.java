package com.torvazo.common.comps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.TextViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvazo.common.Resources2;

/**
 * Vertical list of strings that shows at most sml_maxDisplay of them (all when unset). When more
 * are hidden, a last row reads "+n" with the sml_displayIcon; tapping it shows every item. Items
 * use the sml_itemStyle text appearance and the sml_itemWidth width (match_parent when unset).
 */
public class SomeMoreLayout extends LinearLayout {

    private final Drawable displayIcon;
    private final int itemStyle;
    private final int itemWidth;
    private final int maxDisplay;
    private String[] items = new String[0];
    private boolean expanded;

    public SomeMoreLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, Resources2.Styleable.SomeMoreLayout);
        displayIcon = a.getDrawable(Resources2.Styleable.SomeMoreLayout_sml_displayIcon);
        itemStyle = a.getResourceId(Resources2.Styleable.SomeMoreLayout_sml_itemStyle, 0);
        itemWidth = a.getDimensionPixelSize(Resources2.Styleable.SomeMoreLayout_sml_itemWidth, LayoutParams.MATCH_PARENT);
        maxDisplay = a.getInt(Resources2.Styleable.SomeMoreLayout_sml_maxDisplay, Integer.MAX_VALUE);
        a.recycle();
    }

    /**
     * Replaces the items and folds the list back to sml_maxDisplay entries.
     */
    public void setItems(String[] items) {
        this.items = items;
        this.expanded = false;
        bindItems();
    }

    private void bindItems() {
        removeAllViews();
        int shown = expanded ? items.length : Math.min(items.length, maxDisplay);
        for (int i = 0; i < shown; i++) {
            addView(createItemView(items[i]));
        }
        if (shown < items.length) {
            TextView moreView = createItemView("+" + (items.length - shown));
            moreView.setCompoundDrawablesWithIntrinsicBounds(displayIcon, null, null, null);
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expanded = true;
                    bindItems();
                }
            });
            addView(moreView);
        }
    }

    private TextView createItemView(String text) {
        TextView view = new TextView(getContext());
        if (itemStyle != 0) {
            TextViewCompat.setTextAppearance(view, itemStyle);
        }
        view.setText(text);
        view.setLayoutParams(new LayoutParams(itemWidth, LayoutParams.WRAP_CONTENT));
        return view;
    }
}
