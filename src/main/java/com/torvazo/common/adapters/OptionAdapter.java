/*
 * Binds ListEntry items to the rows of a ListView or the cells of another AbsListView, showing
 * icon, title, subtitle and either a choice indicator or a selected background. The constructor
 * inspects the host view once. The choice mode picks the themed indicator drawable, single choice
 * mode unchecks every checked entry after the first, and right-to-left locales switch the host
 * view to left-to-right. getView reuses or inflates a row, records default padding and icon size
 * from newly inflated rows, and then applies per-entry overrides. clearIndicator drops the
 * indicator, so rows bound afterwards show the selected background instead.
 */
package com.torvazo.common.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvazo.common.Resources2;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.beans.ListEntry;
import com.torvazo.common.beans.Size;

import java.util.List;

public class OptionAdapter extends ArrayAdapter<ListEntry> {

    private final LayoutInflater inflater;
    private final boolean isListView;
    private final boolean isRtl;
    /**
     * 0 means no indicator; checked rows then get selectedBackground.
     */
    private int choiceIndicatorRes;
    private Drawable selectedBackground;
    private int defaultIconWidth;
    private int defaultIconHeight;
    private Rect defaultPadding;

    public OptionAdapter(AbsListView view, List<ListEntry> entries) {
        super(view.getContext(), 0, entries);

        Context ctx = getContext();

        inflater = LayoutInflater.from(ctx);
        isListView = view instanceof ListView;
        isRtl = StorageUtils.isRightToLeft(ctx);

        // In right-to-left locales the host view is forced to left-to-right layout direction;
        // getView sets the layout direction of newly inflated rows for the same case.
        if (isRtl) {
            ViewCompat.setLayoutDirection(view, ViewCompat.LAYOUT_DIRECTION_LTR);
        }

        // Index of the first checked entry, or -1 if none is checked.
        int theOtherSelectedEntry = -1;
        if (view.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
            for (int i = 0; i < entries.size(); i++) {
                ListEntry entry = entries.get(i);
                if (entry.isChecked()) {
                    // Example: if entries 1 and 3 are checked in single choice mode, index 1 is
                    // kept and entry 3 is unchecked in the caller's list.
                    if (theOtherSelectedEntry == -1) {
                        theOtherSelectedEntry = i;
                    } else {
                        // in single choice mode only the first checked entry stays checked
                        entry.setChecked(false);
                    }
                }
            }
        }

        // In single choice mode the indicator is loaded only if some entry is checked; with none
        // checked it stays 0 and rows use the background instead. Multiple choice mode always
        // loads its indicator.
        if (theOtherSelectedEntry > -1) {
            TypedArray ta = view.getContext().obtainStyledAttributes(new int[]{android.R.attr.listChoiceIndicatorSingle});
            choiceIndicatorRes = ta.getResourceId(0, 0);
            ta.recycle();
        } else if (view.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            TypedArray ta = view.getContext().obtainStyledAttributes(new int[]{android.R.attr.listChoiceIndicatorMultiple});
            choiceIndicatorRes = ta.getResourceId(0, 0);
            ta.recycle();
        }

        // Themed background drawn behind checked rows when there is no choice indicator.
        TypedArray ta = getContext().obtainStyledAttributes(new int[]{Resources2.Attr.itemBackgroundState});
        int resId = ta.getResourceId(0, 0);
        ta.recycle();

        selectedBackground = StorageUtils.getDrawable(getContext(), resId);
    }

    /**
     * Affects only rows bound after this call.
     */
    public void clearIndicator() {
        choiceIndicatorRes = 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View convertView = view;
        if (convertView == null) {
            int res = isListView ? Resources2.Layout.option_list_item : Resources2.Layout.option_grid_item;
            convertView = inflater.inflate(res, null);
            // Taken from a freshly inflated row, so rows whose entry has no bounds can be reset to
            // the layout's own padding.
            defaultPadding = new Rect(convertView.getPaddingLeft(), convertView.getPaddingTop(),
                    convertView.getPaddingRight(), convertView.getPaddingBottom());
        }

        ListEntry entry = getItem(position);
        boolean enabled = entry.isEnabled();
        boolean checked = entry.isChecked();

        ImageView iconView = (ImageView) convertView.findViewById(Resources2.Id.imageViewIcon);
        Drawable iconDrw = entry.getIcon();
        Size iconSize = entry.getIconSize();

        // A null incoming view means this row was just inflated, so its layout params still hold
        // the icon size from the layout.
        if (null == view) {
            defaultIconWidth = iconView.getLayoutParams().width;
            defaultIconHeight = iconView.getLayoutParams().height;
        }

        // Recycled rows keep the previous entry's icon size, so it is reset to the defaults when
        // the entry gives none.
        if (iconSize != null) {
            iconView.getLayoutParams().width = iconSize.getWidth();
            iconView.getLayoutParams().height = iconSize.getHeight();
        } else {
            iconView.getLayoutParams().width = defaultIconWidth;
            iconView.getLayoutParams().height = defaultIconHeight;
        }

        iconView.setImageDrawable(iconDrw);
        iconView.setEnabled(enabled);
        // Disabled entries are dimmed to 40% alpha.
        StorageUtils.setViewAlpha(iconView, enabled ? 1.0F : 0.4F);

        TextView titleView = (TextView) convertView.findViewById(Resources2.Id.textViewTitle);
        String title = entry.getTitle();
        titleView.setText(title);
        titleView.setVisibility(null != title ? View.VISIBLE : View.GONE);
        // Titles are centered only in grid cells that have no indicator.
        titleView.setGravity(isListView || choiceIndicatorRes != 0 ? Gravity.START : Gravity.CENTER);
        titleView.setEnabled(enabled);

        TextView valueView = (TextView) convertView.findViewById(Resources2.Id.textViewValue);
        String subTitle = entry.getSubtitle();
        valueView.setText(subTitle);
        valueView.setVisibility(null != subTitle ? View.VISIBLE : View.GONE);
        valueView.setEnabled(enabled);

        CheckedTextView checkedView = (CheckedTextView) convertView.findViewById(Resources2.Id.checkedTextView);
        // A resource of 0 clears the background, and the view is also hidden.
        checkedView.setBackgroundResource(choiceIndicatorRes);
        checkedView.setVisibility(0 != choiceIndicatorRes ? View.VISIBLE : View.GONE);
        checkedView.setEnabled(enabled);
        checkedView.setChecked(checked);

        if (choiceIndicatorRes == 0) {
            StorageUtils.setViewBackground(convertView, checked ? selectedBackground : null);
        }

        convertView.setEnabled(enabled);

        // Mirroring is done only on inflation, and recycled rows keep it. The icon is mirrored
        // only in lists, and the checked view is mirrored only in grids.
        if (null == view && isRtl) {
            if (isListView) {
                StorageUtils.setRightToLeft(iconView, true);
            }

            StorageUtils.setRightToLeft(checkedView, !isListView);
        }

        Rect bounds = entry.getBounds();

        // Entry bounds override the padding; otherwise the default is restored, so a recycled row
        // doesn't keep another entry's padding.
        if (null != bounds) {
            convertView.setPadding(bounds.left, bounds.top, bounds.right, bounds.bottom);
        } else if (null != defaultPadding) {
            convertView.setPadding(defaultPadding.left, defaultPadding.top, defaultPadding.right, defaultPadding.bottom);
        }

        return convertView;
    }

}
