/*
 * Grid adapter over ItemWrapper entries with COPY or CUT categories from TaskClipboard. Users tick
 * entries, and a selection label and a select-all or deselect-all toggle follow the ticks. The
 * constructor sets grid mode with the chooser_grid_item layout, an image loader on the given cache
 * that extracts video thumbnails, and itself as item callbacks. getView adds a tap toggle, a
 * long-press remove dialog and a copy or cut mini icon to each row. Changes go through
 * notifyDataSetChanged, which rewrites both text views.
 */
package com.torvazo.fileselector.adapter;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvazo.common.AppDialog;
import com.torvazo.common.ClickListener;
import com.torvazo.common.Dialogs;
import com.torvazo.common.ListGridSwitcher;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.adapters.ItemAdapter;
import com.torvazo.common.beans.FileItem;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.DisplayStyle;
import com.torvazo.common.task.DrawableCache;
import com.torvazo.common.task.FileType;
import com.torvazo.common.ImageLoader;
import com.torvazo.common.ItemViewFactory;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.beans.FileSelectorIconResolver;
import com.torvazo.fileselector.beans.ItemList;
import com.torvazo.fileselector.beans.ItemWrapper;
import com.torvazo.fileselector.download.tasks.TaskClipboard;
import com.torvazo.fileselector.model.ClipOperation;
import com.torvazo.fileselector.operations.AppHelper;
import com.torvazo.fileselector.operations.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectionGridAdapter extends ItemAdapter implements ItemAdapter.ItemCallbacks {

    /**
     * The raw list also handed to the base through ItemList; getCount and all the selection
     * methods read this one directly.
     */
    private final List<ItemWrapper> items2;
    private final TextView selectionLabel, selectToggle;
    private final Drawable selectAllIcon, deselectAllIcon;
    private final int itemBackgroundRes, iconSize, iconPadding;

    /**
     * Cached by the last notifyDataSetChanged; false only when every item is selected.
     */
    private boolean showSelectAll;

    public SelectionGridAdapter(GridView gridView,
                                List<ItemWrapper> items,
                                TextView selectionLabel,
                                TextView selectToggle,
                                DrawableCache mc)
    {
        super(gridView.getContext(), new ItemList(items));
        this.items2 = items;

        this.selectionLabel = selectionLabel;
        this.selectToggle = selectToggle;

        this.selectAllIcon = AppHelper.getAudioIconDrawable(getContext(), R.drawable.ic_select_all);
        this.deselectAllIcon = AppHelper.getAudioIconDrawable(getContext(), R.drawable.ic_deselect_all);

        TypedArray ta = getContext().obtainStyledAttributes(new int[]{R.attr.chooserBackgroundState});
        this.itemBackgroundRes = ta.getResourceId(0, 0);
        ta.recycle();

        setViewMode(DisplayStyle.GRID);
        int resource = R.layout.chooser_grid_item;
        ItemViewFactory f = new ItemViewFactory(gridView.getContext(), 0, resource, itemBackgroundRes);
        setViewFactory(new ListGridSwitcher(null, gridView, f));
        setImageLoader(new ImageLoader(getContext(), mc));
        setCallbacks(this);
        // Configures the loader set just above, so it must come after setImageLoader; video files
        // get extracted thumbnails.
        getImageLoader().getThumbProcessor().setExtractThumbType(FileType.VIDEO.code);
        setIconResolver(new FileSelectorIconResolver(getContext()));
        setShowExtension(AppSettings.getInstance(getContext()).isExpShowExtensions());

        // 24 dp and 4 dp are converted to pixels once, for the mini icon in getView.
        iconSize = StorageUtils.dpToPx(getContext().getResources(), 24);
        iconPadding = StorageUtils.dpToPx(getContext().getResources(), 4);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // The base builds or recycles the row; the listeners and mini icon below are reapplied
        // each time because a recycled view may have shown another entry.
        View v = super.getView(position, convertView, parent);

        final ItemWrapper p = items2.get(position);

        v.setOnClickListener(new ClickListener() {
            @Override public void onClick(View v) {
                // A tap flips only this entry's flag, then the refresh updates the grid, the label
                // and the toggle.
                p.setSelected(!p.isSelected());
                notifyDataSetChanged();
            }
        });

        v.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                final String[] options = new String[] {getContext().getString(R.string.remove)};
                AppDialog d = AppDialog.create(getContext(), p.getItem().getName());
                // One option is offered, so index 0 is the only expected choice; it removes this
                // entry from TaskClipboard.
                Dialogs.showSingleChoiceDefault(d, Arrays.asList(options), new Callbacks.Predicate<Integer>() {
                    @Override
                    public boolean test(Integer position) {
                        switch (position) {
                            case 0: TaskClipboard.getInstance().removeClipboardItems(p); break;
                            default: throw new IllegalStateException("Unk. add new option: " + position);
                        }
                        return true;
                    }
                });
                return true;
            }
        });

        ImageView v2 = (ImageView) v.findViewById(R.id.imageViewMiniIcon);
        v2.setVisibility(View.VISIBLE);
        // Sizes the mini icon to 24 dp square with 4 dp padding on each side.
        v2.getLayoutParams().width = iconSize;
        v2.getLayoutParams().height = iconSize;
        v2.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        v2.setBackgroundResource(AppHelper.getItemCheckBackgroundRes(getContext()));

        // Every entry must be COPY or CUT; any other category throws while the row is drawn.
        if (p.getCategory() == ClipOperation.COPY) {
            v2.setImageDrawable(AppHelper.getTextColor3Drawable(getContext(), R.drawable.ic_content_copy));
        } else if (p.getCategory() == ClipOperation.CUT) {
            v2.setImageDrawable(AppHelper.getTextColor3Drawable(getContext(), R.drawable.ic_content_cut));
        } else {
            throw new IllegalArgumentException("Unk. clipboard type: " + p.getCategory());
        }

        // The theme's chooserBackgroundState resource is applied to every row.
        v.setBackgroundResource(itemBackgroundRes);

        return v;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Example: 5 entries with 2 ticked give the selection text followed by (2/5) and the
        // select-all toggle. With all 5 ticked the toggle switches to deselect-all, and an empty
        // list clears the label.
        int total = getCount();
        int totalSelected = countSelected();
        selectionLabel.setText(total == 0 ? "" : (getContext().getString(R.string.selection)
                + " (" + totalSelected + "/" + total + ")"));

        // totalSelected == 0 adds something only when total is 0, where it keeps select-all shown
        // for an empty list.
        showSelectAll = (totalSelected == 0 || totalSelected < total);
        String txt = showSelectAll ? getContext().getString(R.string.select_all) :
                getContext().getString(R.string.deselect_all);
        Drawable img = showSelectAll ? selectAllIcon : deselectAllIcon;
        selectToggle.setText(txt);
        selectToggle.setCompoundDrawablesWithIntrinsicBounds(null, img, null, null);
    }

    @Override
    public void onViewModeChanged(DisplayStyle mode) {}

    @Override
    public boolean isSelectionActive() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean isSelected(FileItem item) {
        // True for every item; the per-row tick comes from isCheckable instead.
        return true;
    }

    @Override
    public boolean isCheckable(FileItem item) {
        // Iterates a copy and matches wrappers by reference; an item not in the list reports
        // false.
        List<ItemWrapper> list = new ArrayList<>(items2);
        for (ItemWrapper p : list) {
            if (p.getItem() == item) {
                return p.isSelected();
            }
        }
        return false;
    }

    @Override
    public void toggleSelection(FileItem item) {

    }

    public boolean isSelectAllShown() {
        return showSelectAll;
    }

    @Override
    public int getCount() {
        return items2.size();
    }

    public int countSelected() {
        // Works on a copy of the list, as selectAll and deselectAll do.
        List<ItemWrapper> list = new ArrayList<>(items2);
        int count = 0;
        for (ItemWrapper p : list) {
            if (p.isSelected()) {
                count++;
            }
        }
        return count;
    }

    public void selectAll() {
        // Sets every flag and then refreshes once, so the label and toggle update a single time.
        List<ItemWrapper> list = new ArrayList<>(items2);
        for (ItemWrapper p : list) {
            p.setSelected(true);
        }
        notifyDataSetChanged();
    }

    public void deselectAll() {
        // Clears every flag, then one refresh sets the label to 0 selected and shows select-all.
        List<ItemWrapper> list = new ArrayList<>(items2);
        for (ItemWrapper p : list) {
            p.setSelected(false);
        }
        notifyDataSetChanged();
    }
}
