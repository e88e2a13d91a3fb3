/*
 * Builds a drop-down menu from groups of entries and shows it under an anchor view. The factories
 * only fix the group list. Each call to show creates a new PopupWindow and builds fresh views: a
 * header per named group, then either one full-width row per visible entry or a grid made by
 * addColumns. The window is handed down to every entry so that a click can close it. A static
 * window size, set through setWindowSize, caps the width of menus shown afterwards.
 */
package com.torvazo.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.support.v4.widget.TextViewCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torvazo.common.beans.ActionGroup;
import com.torvazo.common.beans.ActionItem2;
import com.torvazo.common.beans.ColumnGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drop-down menu of ActionItem2 entries, shown in a PopupWindow below an anchor view. Entries come
 * in groups: a group's name is shown above its entries, and a ColumnGroup lays its entries out in
 * columns under its column names. Hidden entries are left out; disabled ones are dimmed and take
 * no clicks. A click closes the menu and runs the entry's action.
 */
public class MenuPopup {

    /**
     * Shared by all menus and read on each show. When it is null or its width is not positive, the
     * menu keeps its natural width.
     */
    private static Point windowSize;

    private final Context context;
    private final List<ActionGroup> groups;

    /**
     * Private, so menus are made only through the static factories. The group list is fixed from
     * here on.
     */
    private MenuPopup(Context context, List<ActionGroup> groups) {
        this.context = context;
        this.groups = groups;
    }

    /**
     * One unnamed group of entries, one per row.
     */
    public static MenuPopup createFromItems(Context context, List<ActionItem2> items) {
        ActionGroup group = new ActionGroup();
        group.getActions().addAll(items);
        // Wrapped in a one-element list by create. A header is shown only if the group has a
        // non-empty name.
        return create(context, group);
    }

    public static MenuPopup create(Context context, ActionGroup group) {
        return new MenuPopup(context, Collections.singletonList(group));
    }

    /**
     * One unnamed group laid out in columnCount columns.
     */
    public static MenuPopup createWithColumns(Context context, List<ActionItem2> items, int columnCount) {
        ColumnGroup group = new ColumnGroup(columnCount);
        group.getActions().addAll(items);
        return create(context, group);
    }

    public static MenuPopup createFromGroups(Context context, List<ActionGroup> groups) {
        // Copies the list, so later adds or removes on the caller's list do not change this menu.
        // The groups themselves are shared.
        return new MenuPopup(context, new ArrayList<ActionGroup>(groups));
    }

    /**
     * Size of the app's window; a positive width caps the width of later menus.
     */
    public static void setWindowSize(Point size) {
        // Takes effect at the next show call. A menu already on screen keeps its width.
        windowSize = size;
    }

    /**
     * Shows the menu below the anchor.
     */
    public static void show(MenuPopup popup, View anchor) {
        // A new window on each call, so the same MenuPopup can be shown again after it is
        // dismissed.
        PopupWindow window = new PopupWindow(popup.context);
        ScrollView scrollView = new ScrollView(popup.context);
        // The scroll view lets a menu taller than the space below the anchor scroll.
        scrollView.addView(popup.createContent(window));
        window.setContentView(scrollView);
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        if (windowSize != null && windowSize.x > 0) {
            // Measured without limits to get the natural width. For example, a natural width of
            // 900px against a window width of 720 sets the popup to 720, while a natural width of
            // 600 stays at WRAP_CONTENT.
            scrollView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            if (scrollView.getMeasuredWidth() > windowSize.x) {
                window.setWidth(windowSize.x);
            }
        }
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.showAsDropDown(anchor);
    }

    private View createContent(PopupWindow window) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        for (ActionGroup group : groups) {
            String name = group.getName();
            // A null or empty name adds no header row.
            if (name != null && name.length() > 0) {
                TextView header = createText(name, android.R.attr.textAppearanceSmall);
                header.setTypeface(header.getTypeface(), Typeface.BOLD);
                Resources res = context.getResources();
                header.setPadding(StorageUtils.dpToPx(res, 16), StorageUtils.dpToPx(res, 8),
                        StorageUtils.dpToPx(res, 16), StorageUtils.dpToPx(res, 4));
                content.addView(header, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Hidden entries are filtered out before layout, so grid positions count only visible
            // ones. With 3 columns and 5 entries where the second is hidden, the 4 that remain
            // fill a row of 3 and then a row of 1.
            List<ActionItem2> items = new ArrayList<ActionItem2>();
            for (ActionItem2 item : group.getActions()) {
                if (item.isVisible()) {
                    items.add(item);
                }
            }
            if (group instanceof ColumnGroup) {
                addColumns(content, (ColumnGroup) group, items, window);
            } else {
                for (ActionItem2 item : items) {
                    content.addView(createEntry(item, false, window), new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        }
        return content;
    }

    private void addColumns(LinearLayout content, ColumnGroup group, List<ActionItem2> items, PopupWindow window) {
        int columns = group.getColumnCount();
        // The names row uses the same weights as the entry rows, so each name sits above its
        // column.
        if (!group.getNames().isEmpty()) {
            LinearLayout row = createRow(columns);
            for (String columnName : group.getNames()) {
                TextView label = createText(columnName, android.R.attr.textAppearanceSmall);
                label.setGravity(Gravity.CENTER);
                Resources res = context.getResources();
                label.setPadding(StorageUtils.dpToPx(res, 8), StorageUtils.dpToPx(res, 4),
                        StorageUtils.dpToPx(res, 8), StorageUtils.dpToPx(res, 4));
                row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            content.addView(row);
        }
        // The column count must be at least 1, because i % columns divides by it. The first pass,
        // where i is 0, always creates a row before any cell is added.
        LinearLayout row = null;
        for (int i = 0; i < items.size(); i++) {
            // A new row starts at every multiple of the column count. For example, 7 entries in 3
            // columns start rows at 0, 3 and 6, giving rows of 3, 3 and 1.
            if (i % columns == 0) {
                row = createRow(columns);
                content.addView(row);
            }
            row.addView(createEntry(items.get(i), true, window),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    // Cells of all rows share the width of the widest row, split evenly over the columns.
    private LinearLayout createRow(int columns) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The weight sum equals the column count, so in a short last row each cell still takes one
        // column's share of the width.
        row.setWeightSum(columns);
        row.setMeasureWithLargestChildEnabled(true);
        row.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    // A row entry shows icon, title and subtitle side by side; a cell stacks icon and title.
    private View createEntry(final ActionItem2 item, boolean cell, final PopupWindow window) {
        LinearLayout entry = new LinearLayout(context);
        entry.setOrientation(cell ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        entry.setGravity(cell ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        // Falls back to no minimum height when the theme lacks the attribute.
        entry.setMinimumHeight(resolveDimension(android.R.attr.listPreferredItemHeightSmall));
        Resources res = context.getResources();
        int padding = StorageUtils.dpToPx(res, cell ? 8 : 16);
        entry.setPadding(padding, StorageUtils.dpToPx(res, 4), padding, StorageUtils.dpToPx(res, 4));
        TypedValue value = new TypedValue();
        // Gives the theme's pressed feedback as the background. It is skipped when the theme does
        // not define it.
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
            entry.setBackgroundResource(value.resourceId);
        }

        if (item.getIcon() != null) {
            ImageView iconView = new ImageView(context);
            iconView.setImageDrawable(item.getIcon());
            entry.addView(iconView);
        }
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(cell ? Gravity.CENTER_HORIZONTAL : Gravity.START);
        if (item.getTitle() != null) {
            texts.addView(createText(item.getTitle(), android.R.attr.textAppearanceSmallPopupMenu));
        }
        if (item.getSubtitle() != null) {
            texts.addView(createText(item.getSubtitle(), android.R.attr.textAppearanceSmall));
        }
        // The text column is added only when the entry has a title or a subtitle.
        if (texts.getChildCount() > 0) {
            // The 16dp gap only applies in a row, where the icon sits beside the text. A cell
            // stacks them instead.
            if (item.getIcon() != null && !cell) {
                texts.setPadding(StorageUtils.dpToPx(res, 16), 0, 0, 0);
            }
            entry.addView(texts);
        }

        // A disabled entry gets no click listener and is drawn at 40% opacity.
        entry.setEnabled(item.isEnabled());
        if (item.isEnabled()) {
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is closed before the action runs.
                    window.dismiss();
                    // Enabled entries need a non-null action, because it is run without a check.
                    item.getMenuAction().run();
                }
            });
        } else {
            entry.setAlpha(0.4f);
        }
        return entry;
    }

    private TextView createText(String text, int appearanceAttr) {
        TextView textView = new TextView(context);
        TypedValue value = new TypedValue();
        // Without the theme attribute, the text keeps the TextView's default appearance.
        if (context.getTheme().resolveAttribute(appearanceAttr, value, true)) {
            TextViewCompat.setTextAppearance(textView, value.resourceId);
        }
        textView.setText(text);
        return textView;
    }

    private int resolveDimension(int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // getDimension converts the theme value to pixels, and the cast drops the fraction:
            // 48.7 becomes 48.
            return (int) value.getDimension(context.getResources().getDisplayMetrics());
        }
        return 0;
    }
}
