package com.torvazo.common;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torvazo.common.beans.FileItem;
import com.torvazo.common.task.ListGridMode;

/**
 * Shows the same items in either a ListView or a GridView; only the view of the current mode is
 * shown. Item views come from the ItemViewFactory. The list view may be null when only the grid
 * is used.
 */
public class ListGridSwitcher {

    private final ListView listView;
    private final GridView gridView;
    private ItemViewFactory itemFactory;
    private ListGridMode mode;

    public ListGridSwitcher(ListView listView, GridView gridView, ItemViewFactory itemFactory) {
        this.listView = listView;
        this.gridView = gridView;
        this.itemFactory = itemFactory;
        this.mode = listView != null ? ListGridMode.LIST : ListGridMode.GRID;
        if (listView != null) {
            gridView.setVisibility(View.GONE);
        }
    }

    public Context getContext() {
        return gridView.getContext();
    }

    public ItemViewFactory getItemFactory() {
        return itemFactory;
    }

    public void setItemFactory(ItemViewFactory itemFactory) {
        this.itemFactory = itemFactory;
    }

    public GridView getGridView() {
        return gridView;
    }

    /**
     * The view of the new mode takes over the visibility of the previous one, which is hidden.
     */
    public void setMode(ListGridMode mode) {
        AbsListView previous = getCurrentView();
        this.mode = mode;
        AbsListView current = getCurrentView();
        if (current != previous) {
            current.setVisibility(previous.getVisibility());
            previous.setVisibility(View.GONE);
        }
    }

    /**
     * The list view in LIST mode, the grid view in GRID mode.
     */
    public AbsListView getCurrentView() {
        return mode == ListGridMode.GRID ? gridView : listView;
    }

    /**
     * Builds the view for an item in the current mode.
     */
    public View createView(View convertView, FileItem item) {
        return itemFactory.createItemView(convertView, mode, item);
    }

    /**
     * Marks an item view activated, which its background shows.
     */
    public void setActivated(View view, boolean activated) {
        view.setActivated(activated);
    }

    /**
     * Both views share the adapter, so a mode switch needs no new adapter.
     */
    public void setAdapter(ListAdapter adapter) {
        if (listView != null) {
            listView.setAdapter(adapter);
        }
        gridView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        if (listView != null) {
            listView.setOnItemClickListener(listener);
        }
        gridView.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        if (listView != null) {
            listView.setOnItemLongClickListener(listener);
        }
        gridView.setOnItemLongClickListener(listener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        if (listView != null) {
            listView.setOnScrollListener(listener);
        }
        gridView.setOnScrollListener(listener);
    }

    /**
     * Scrolls the current view so the item at position is shown.
     */
    public void setScrollPosition(int position) {
        getCurrentView().setSelection(position);
    }
}
