/*
 * List adapter for DriveRootItem entries that replaces the base item factory with one inflating a
 * group layout for items with a group name and an item layout for the rest, keeping the old
 * factory's background resource.
 */
package com.torvazo.fileselector.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torvazo.common.ItemViewFactory;
import com.torvazo.common.adapters.ItemAdapter;
import com.torvazo.common.comps.ChooserView;
import com.torvazo.common.task.ListGridMode;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.beans.DriveRootItem;

public class ChooserAdapter extends ItemAdapter {

    public ChooserAdapter(ChooserView view) {
        super(view);
        // The factory is swapped in the constructor, before any row is built, and takes its
        // background from the factory it replaces.
        getViewFactory().setItemFactory(new ChooserItemFactory(getContext(), getViewFactory().getItemFactory().getBackgroundResId()));
    }

    // Group rows and plain item rows use separate view types.
    @Override
    public int getItemViewType(int position) {
        DriveRootItem di = (DriveRootItem) getItem(position);
        // These two type values match the layout choice in createItemView, so a recycled view only
        // serves rows of the same kind; every item must be a DriveRootItem or the cast throws.
        return di.getGroupName() != null ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }

    public class ChooserItemFactory extends ItemViewFactory {

        public ChooserItemFactory(Context context, int backgroundResId) {
            super(context, 0, 0, backgroundResId);
        }

        @Override
        protected View createItemView(View convertView, ListGridMode viewStyle, Object item) {
            DriveRootItem di = (DriveRootItem) item;
            int resId = di.getGroupName() != null ? R.layout.media_chooser_group : R.layout.media_chooser_item;
            return inflateItemView(convertView, resId);
        }
    }

}
