/*
 * A TextView that behaves like a spinner: tapping it opens a single-choice dialog over either a
 * list of strings or a list of ListEntry beans, and the picked index becomes its text. The two
 * lists are exclusive, since setting one clears the other and resets the selection to the first
 * entry. setSelectedIndex is the one path that updates the text, the entry checked flags and the
 * ItemSelectedListener, for both the dialogs and callers. setStyle applies view attributes from a
 * style resource taken from the XML attribute or the theme.
 */
package com.torvazo.common.comps;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.torvazo.common.AppDialog;
import com.torvazo.common.AttributeIndex;
import com.torvazo.common.ClickListener;
import com.torvazo.common.Dialogs;
import com.torvazo.common.R;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.beans.ListEntry;
import com.torvazo.common.task.Callbacks;

import java.util.ArrayList;
import java.util.List;

public class TextSpinner extends TextView {

    private String chooserTitle;
    private int styleResId;

    /**
     * -1 means nothing selected.
     */
    private int selectedIndex = -1;
    private List<ListEntry> optionList;
    private List<String> itemList;
    private ItemSelectedListener itemSelectedListener;

    public TextSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextSpinner(Context context) {
        this(context, null);
    }

    public TextSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // defStyle is used as the default style attribute when resolving the spi_ attributes.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TextSpinner, defStyle, 0);
        chooserTitle = a.getString(R.styleable.TextSpinner_spi_chooserTitle);
        styleResId = a.getResourceId(R.styleable.TextSpinner_spi_style, 0);
        a.recycle();

        // Fall back to the style given by the theme
        if (styleResId == 0) {
            TypedArray themeAttrs = context.obtainStyledAttributes(new int[] {R.attr.textSpinner});
            styleResId = themeAttrs.getResourceId(0, 0);
            themeAttrs.recycle();
        }

        setStyle(styleResId);

        setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing while neither list has entries; the string list wins when set,
                // and the exclusive setters make it the only one.
                if ((itemList == null || itemList.size() == 0) && (optionList == null || optionList.size() == 0)) {
                    return;
                }
                if (itemList != null) {
                    // The current index is passed as the dialog's default; the chosen index comes
                    // back through setSelectedIndex, so text and listener update as for a call
                    // from code.
                    showItemChooser(
                            getContext(),
                            chooserTitle,
                            itemList,
                            selectedIndex,
                            new Callbacks.Predicate<Integer>() {
                                @Override
                                public boolean test(Integer index) {
                                    setSelectedIndex(index);
                                    return true;
                                }
                            }
                    );
                } else {
                    // No default index is passed here; the entries carry the checked flags that
                    // setSelectedIndex sets.
                    showOptionChooser(
                            getContext(),
                            chooserTitle,
                            optionList,
                            new Callbacks.Predicate<Integer>() {
                                @Override
                                public boolean test(Integer index) {
                                    setSelectedIndex(index);
                                    return true;
                                }
                            }
                    );
                }
            }
        });
    }

    /**
     *
     * @return R.styleable.TextSpinner_spi_chooserTitle
     */
    public String getChooserTitle() {
        return chooserTitle;
    }

    /**
     *
     * @param chooserTitle R.styleable.TextSpinner_spi_chooserTitle
     */
    public void setChooserTitle(String chooserTitle) {
        this.chooserTitle = chooserTitle;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Any negative index becomes -1, which only clears the field and leaves the text as it was;
     * the same index again returns early without a callback. A non-negative index must lie within
     * the active list, or list access throws.
     */
    public void setSelectedIndex(int index) {
        if (index < 0) {
            index = -1;
        }
        if (index == selectedIndex) {
            return;
        }
        selectedIndex = index;
        if (index != -1) {
            if (itemList != null) {
                setText(itemList.get(index));
            } else {
                // Checks only the chosen entry and unchecks the rest, so at most one entry stays
                // checked.
                for (int i = 0; i < optionList.size(); i++) {
                    optionList.get(i).setChecked(i == index);
                }
                setText(optionList.get(index).getTitle());
            }
            // The listener fires only for an actual change to a non-negative index.
            if (itemSelectedListener != null) {
                itemSelectedListener.onItemSelected(index);
            }
        }
    }

    public void setOptionList(List<ListEntry> optionList) {
        this.optionList = optionList;
        this.itemList = null;
        // Clearing the index first keeps the equality check in setSelectedIndex from skipping
        // index 0, e.g. when the old list also had 0 selected, so the text and listener follow the
        // new list.
        this.selectedIndex = -1;
        setSelectedIndex(optionList != null && optionList.size() > 0 ? 0 : -1);
    }

    /**
     * Stores the caller's list itself, so later changes to it show up in the chooser; a null or
     * empty list leaves nothing selected and the old text in place.
     */
    public void setItemList(List<String> itemList) {
        this.itemList = itemList;
        this.optionList = null;
        this.selectedIndex = -1;
        setSelectedIndex(itemList != null && itemList.size() > 0 ? 0 : -1);
    }

    public void setOnTextSpinnerItemSelectedListener(ItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }

    public void setStyle(int styleResId) {
        // 0 means no style and changes nothing.
        if (styleResId == 0) {
            return;
        }
        int[] attrList = {
                android.R.attr.gravity,
                android.R.attr.background,
                android.R.attr.textSize,
                android.R.attr.textColor,
                android.R.attr.textStyle,
                android.R.attr.paddingLeft,
                android.R.attr.paddingRight,
                android.R.attr.paddingTop,
                android.R.attr.paddingBottom,
                android.R.attr.drawablePadding,
                android.R.attr.singleLine,
                android.R.attr.maxWidth,
                android.R.attr.ellipsize,
                android.R.attr.state_selected
        };
        AttributeIndex indice = new AttributeIndex(attrList);
        TypedArray a = getContext().obtainStyledAttributes(styleResId, indice.attrs);

        // Fallbacks when the style omits an attribute: start and center-vertical gravity, 18dp
        // text size, normal style, single line, no ellipsize and not selected.
        int gravity = a.getInt(indice.next(), Gravity.START | Gravity.CENTER_VERTICAL);
        int backgroundResourceId = a.getResourceId(indice.next(), 0);
        int textSize = a.getDimensionPixelSize(indice.next(), StorageUtils.dpToPx(getResources(), 18));
        ColorStateList textColor = a.getColorStateList(indice.next());
        int textStyle = a.getInt(indice.next(), Typeface.NORMAL);
        int paddingLeft = a.getDimensionPixelSize(indice.next(), 0);
        int paddingRight = a.getDimensionPixelSize(indice.next(), 0);
        int paddingTop = a.getDimensionPixelSize(indice.next(), 0);
        int paddingBottom = a.getDimensionPixelSize(indice.next(), 0);
        int drawablePadding = a.getDimensionPixelSize(indice.next(), 0);
        boolean singleLine = a.getBoolean(indice.next(), true);
        int maxWidth = a.getDimensionPixelSize(indice.next(), 0);
        int ellipsize = a.getInt(indice.next(), -1);
        boolean selected = a.getBoolean(indice.next(), false);

        a.recycle();

        setGravity(gravity);

        // A missing background gives 0, and setBackgroundResource(0) removes the current
        // background.
        setBackgroundResource(backgroundResourceId);

        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // A missing text color keeps the current one; likewise maxWidth is applied only when
        // positive.
        if (textColor != null) {
            setTextColor(textColor);
        }

        setTypeface(getTypeface(), textStyle);

        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        setCompoundDrawablePadding(drawablePadding);

        setSingleLine(singleLine);

        if (maxWidth > 0) {
            setMaxWidth(maxWidth);
        }

        // Values follow android:ellipsize: 1 start, 2 middle, 3 end, 4 marquee; anything else,
        // including -1 for missing, leaves the setting unchanged.
        switch (ellipsize) {
            case 1:
                setEllipsize(TextUtils.TruncateAt.START);
                break;

            case 2:
                setEllipsize(TextUtils.TruncateAt.MIDDLE);
                break;

            case 3:
                setEllipsize(TextUtils.TruncateAt.END);
                break;

            case 4:
                setEllipsize(TextUtils.TruncateAt.MARQUEE);
                break;
        }

        setSelected(selected);
    }

    /**
     * Fills the spinner with the given enum values and selects the default one.
     *
     * @param mapper A map function to convert an object in array to a string
     */
    public static <E extends Enum> List<String> fillFromEnum(
            TextSpinner textSpinner,
            E[] array,
            E defaultValue,
            Callbacks.Mapper<E, String> mapper) {

        // A defaultValue not found in the array leaves index 0.
        int defaultIndex = 0;
        List<String> itemList = new ArrayList<>();
        for (int i = 0; i < array.length; i++) {
            itemList.add(mapper.apply(array[i]));
            if (array[i] == defaultValue) {
                defaultIndex = i;
            }
        }
        // setItemList selects 0 first, so the listener can fire twice, e.g. 0 then 2 when the
        // default is the third constant.
        textSpinner.setItemList(itemList);
        textSpinner.setSelectedIndex(defaultIndex);

        // The returned list is the same one the spinner now holds.
        return itemList;
    }

    public interface ItemSelectedListener {

        void onItemSelected(int index);
    }

    public static void showItemChooser(
            Context context,
            String title,
            List<String> itemList,
            int defaultIndex,
            Callbacks.Predicate<Integer> onItemSelected) {

        // Needs no spinner instance; the dialog is titled through AppDialog.create.
        Dialogs.showSingleChoice(
                AppDialog.create(context, title),
                itemList,
                defaultIndex,
                false,
                onItemSelected,
                null
        );
    }

    public static void showOptionChooser(
            Context context,
            String title,
            List<ListEntry> optionList,
            Callbacks.Predicate<Integer> onItemSelected) {

        Dialogs.showBeanChoice(
                AppDialog.create(context, title),
                optionList,
                false,
                onItemSelected,
                null
        );
    }
}
