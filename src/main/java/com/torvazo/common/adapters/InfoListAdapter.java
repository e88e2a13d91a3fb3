/*
 * Binds ChoiceItem objects into info rows, each with an optional icon, title, value text, text
 * action button and end icon, each hidden when the item's value for it is null. An item's single
 * click command goes to the button when the item has a caption and otherwise to the end icon. For
 * right-to-left locales the constructor forces the whole ListView left-to-right, and getView then
 * sets the direction of the icon and action views itself.
 */
package com.torvazo.common.adapters;

import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvazo.common.ClickListener;
import com.torvazo.common.Logger;
import com.torvazo.common.Resources2;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.beans.ChoiceItem;

import java.util.List;

public class InfoListAdapter extends ArrayAdapter<ChoiceItem> {

    private static final String logTag = InfoListAdapter.class.getName();

    private final LayoutInflater inflater;
    private final boolean rtlLayout;

    public InfoListAdapter(ListView listView, List<ChoiceItem> items) {
        super(listView.getContext(), 0, items);
        inflater = LayoutInflater.from(getContext());
        rtlLayout = StorageUtils.isRightToLeft(getContext());
        // The list is made left-to-right as a whole; only the views named at the end of getView
        // get their own direction.
        if (rtlLayout) {
            ViewCompat.setLayoutDirection(listView, ViewCompat.LAYOUT_DIRECTION_LTR);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;
        // Rows are inflated with no parent, and a recycled row comes back as it was, so each view
        // below is rebound for the new item.
        if (result == null) {
            result = inflater.inflate(Resources2.Layout.info_list_row, null);
        }
        ChoiceItem item = getItem(position);
        ImageView imageViewIcon = (ImageView) result.findViewById(Resources2.Id.imageViewIcon);
        Drawable icon = item.getIcon();
        imageViewIcon.setImageDrawable(icon);
        imageViewIcon.setVisibility(icon != null ? View.VISIBLE : View.GONE);
        TextView textViewTitle = (TextView) result.findViewById(Resources2.Id.textViewTitle);
        String title = item.getTitle();
        textViewTitle.setText(title);
        textViewTitle.setVisibility(title != null ? View.VISIBLE : View.GONE);
        TextView textViewValue = (TextView) result.findViewById(Resources2.Id.textViewValue);
        String value = item.getSubtitle();
        textViewValue.setText(value);
        textViewValue.setVisibility(value != null ? View.VISIBLE : View.GONE);
        final Button buttonAction = (Button) result.findViewById(Resources2.Id.buttonAction);
        String caption = item.getTag();
        buttonAction.setText(caption);
        buttonAction.setVisibility(caption != null ? View.VISIBLE : View.GONE);
        final ImageView imageViewAction = (ImageView) result.findViewById(Resources2.Id.imageViewAction);
        Drawable endIcon = item.getEndIcon();
        imageViewAction.setImageDrawable(endIcon);
        imageViewAction.setVisibility(endIcon != null ? View.VISIBLE : View.GONE);
        final ClickListener command = item.getListener();
        // Cleared first because a recycled row may still hold the previous item's command.
        buttonAction.setOnClickListener(null);
        imageViewAction.setOnClickListener(null);
        // A caption wins: when an item has both a caption and an end icon, only the button gets
        // the command; a command with neither gets a warning and no target.
        if (caption != null) {
            if (command != null) {
                buttonAction.setOnClickListener(new ClickListener() {
                    @Override
                    public void onClick(View v) {
                        command.onClick(buttonAction);
                    }
                });
            } else {
                // The button is shown but does nothing when clicked.
                Logger.warn(logTag, "No command for button component: " + title);
            }
        } else if (endIcon != null) {
            if (command != null) {
                imageViewAction.setOnClickListener(new ClickListener() {
                    @Override
                    public void onClick(View v) {
                        command.onClick(imageViewAction);
                    }
                });
            }
        } else if (command != null) {
            Logger.warn(logTag, "No component for command: " + title);
        }
        // Runs only for freshly inflated rows, so a recycled row keeps the layout directions it got
        // when first inflated.
        if (convertView == null && rtlLayout) {
            StorageUtils.setRightToLeft(imageViewIcon, true);
            StorageUtils.setRightToLeft(buttonAction, false);
            StorageUtils.setRightToLeft(imageViewAction, false);
        }
        return result;
    }

}
