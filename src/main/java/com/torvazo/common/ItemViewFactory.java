package com.torvazo.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torvazo.common.task.ListGridMode;

/**
 * Builds item views for a ListGridSwitcher from one layout for the list and one for the grid. A
 * fresh view gets the background resource; a recycled view is returned as it is.
 */
public class ItemViewFactory {

    private final LayoutInflater inflater;
    private final ViewGroup layoutRoot;
    private final int listLayoutResId;
    private final int gridLayoutResId;
    private final int backgroundResId;

    /**
     * A background resource of 0 leaves the layout's own background.
     */
    public ItemViewFactory(Context context, int listLayoutResId, int gridLayoutResId, int backgroundResId) {
        this.inflater = LayoutInflater.from(context);
        // Inflating against a parent keeps the layout_width and layout_height of each layout root.
        this.layoutRoot = new FrameLayout(context);
        this.listLayoutResId = listLayoutResId;
        this.gridLayoutResId = gridLayoutResId;
        this.backgroundResId = backgroundResId;
    }

    public int getBackgroundResId() {
        return backgroundResId;
    }

    /**
     * Returns the view for one item in the given mode; subclasses may choose the layout per item.
     */
    protected View createItemView(View convertView, ListGridMode mode, Object item) {
        return inflateItemView(convertView, mode == ListGridMode.GRID ? gridLayoutResId : listLayoutResId);
    }

    /**
     * Reuses convertView when there is one, otherwise inflates resId.
     */
    protected View inflateItemView(View convertView, int resId) {
        if (convertView != null) {
            return convertView;
        }
        View view = inflater.inflate(resId, layoutRoot, false);
        if (backgroundResId != 0) {
            view.setBackgroundResource(backgroundResId);
        }
        return view;
    }
}
