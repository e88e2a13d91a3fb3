package com.torvazo.common.comps;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvazo.common.Resources2;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal bar: a title, or a left view shown in its place, followed by a row of right views
 * (action icons). hdl_title, hdl_titleStyle (a text appearance) and hdl_leftIcon / hdl_rightIcon
 * (drawn at the title's start and end) come from the styleable. Children given in XML become
 * right views.
 */
public class HeaderLayout extends LinearLayout {

    private final FrameLayout leftLayout;
    private final TextView titleView;
    private final LinearLayout rightLayout;

    public HeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        leftLayout = new FrameLayout(context);
        leftLayout.setVisibility(GONE);
        addView(leftLayout, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        rightLayout = new LinearLayout(context);
        rightLayout.setOrientation(HORIZONTAL);
        rightLayout.setGravity(Gravity.CENTER_VERTICAL);
        addView(rightLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        TypedArray a = context.obtainStyledAttributes(attrs, Resources2.Styleable.HeaderLayout);
        int titleStyle = a.getResourceId(Resources2.Styleable.HeaderLayout_hdl_titleStyle, 0);
        if (titleStyle != 0) {
            TextViewCompat.setTextAppearance(titleView, titleStyle);
        }
        titleView.setCompoundDrawablesWithIntrinsicBounds(
                a.getDrawable(Resources2.Styleable.HeaderLayout_hdl_leftIcon), null,
                a.getDrawable(Resources2.Styleable.HeaderLayout_hdl_rightIcon), null);
        titleView.setText(a.getString(Resources2.Styleable.HeaderLayout_hdl_title));
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children declared in XML were added after the three own parts; they move to the right.
        while (getChildCount() > 3) {
            View child = getChildAt(3);
            removeView(child);
            rightLayout.addView(child);
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Shows view in place of the title; it replaces any earlier left view.
     */
    public void setLeftView(View view) {
        leftLayout.removeAllViews();
        leftLayout.addView(view);
        leftLayout.setVisibility(VISIBLE);
        titleView.setVisibility(GONE);
    }

    /**
     * Removes the left view and shows the title again.
     */
    public void clearLeftView() {
        leftLayout.removeAllViews();
        leftLayout.setVisibility(GONE);
        titleView.setVisibility(VISIBLE);
    }

    /**
     * Replaces all right views with view; null only removes them.
     */
    public void setRightView(View view) {
        rightLayout.removeAllViews();
        if (view != null) {
            rightLayout.addView(view);
        }
    }

    public void addRightView(View view) {
        rightLayout.addView(view);
    }

    public void addRightViewAt(View view, int index) {
        rightLayout.addView(view, index);
    }

    public int getRightViewCount() {
        return rightLayout.getChildCount();
    }

    public View getRightViewAt(int index) {
        return rightLayout.getChildAt(index);
    }

    public List<View> getRightViews() {
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < rightLayout.getChildCount(); i++) {
            views.add(rightLayout.getChildAt(i));
        }
        return views;
    }

    /**
     * The right view whose id is id, or null.
     */
    public View getViewAt(int id) {
        for (int i = 0; i < rightLayout.getChildCount(); i++) {
            View view = rightLayout.getChildAt(i);
            if (view.getId() == id) {
                return view;
            }
        }
        return null;
    }

    /**
     * Removes the right view whose id is id, if there is one. Unlike ViewGroup.removeViewAt, id is
     * not a child position.
     */
    @Override
    public void removeViewAt(int id) {
        View view = getViewAt(id);
        if (view != null) {
            rightLayout.removeView(view);
        }
    }
}
