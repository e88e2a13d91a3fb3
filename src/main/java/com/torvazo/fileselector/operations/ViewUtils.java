package com.torvazo.fileselector.operations;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvazo.common.StorageUtils;
import com.torvazo.common.beans.ActionItem;
import com.torvazo.common.comps.ActionEditText;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.model.ThemeStyle;

/**
 * View helpers of the app's screens: header and footer action icons, grid column widths, text
 * field focus and keyboard, theme icons and small cards.
 */
public final class ViewUtils {

    /**
     * Binds item to oldView when it is an ImageView, otherwise to a new one: header-tinted icon,
     * label as content description, click listener, visibility and enabled look. The view's tag is
     * the item.
     */
    public static ImageView createActionIcon(Activity activity, View oldView, ActionItem item) {
        ImageView imageView;
        if (oldView instanceof ImageView) {
            imageView = (ImageView) oldView;
        } else {
            imageView = new ImageView(activity);
            int padding = StorageUtils.dpToPx(activity.getResources(), 12);
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            TypedValue value = new TypedValue();
            if (activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
                imageView.setBackgroundResource(value.resourceId);
            }
        }
        imageView.setImageDrawable(AppHelper.getHeaderIconDrawable(activity, item.getIconRes()));
        imageView.setContentDescription(item.getLabel());
        imageView.setOnClickListener(item.getClickListener());
        imageView.setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);
        setIconEnabled(imageView, item.isEnabled());
        imageView.setTag(item);
        return imageView;
    }

    /**
     * A disabled icon takes no clicks and is drawn at 40% alpha.
     */
    public static void setIconEnabled(ImageView imageView, boolean enabled) {
        imageView.setEnabled(enabled);
        imageView.setAlpha(enabled ? 1.0f : 0.4f);
    }

    /**
     * Sets the grid's column width from a dimension resource.
     */
    public static void setGridColumnWidth(GridView gridView, int dimenResId) {
        gridView.setColumnWidth(gridView.getResources().getDimensionPixelSize(dimenResId));
    }

    /**
     * Shows the text as a short toast.
     */
    public static void showHint(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Single-line text view for the "Selection (n/m)" label of the header.
     */
    public static TextView createSelectionText(Context context) {
        TextView textView = new TextView(context);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        int padding = StorageUtils.dpToPx(context.getResources(), 8);
        textView.setPadding(padding, 0, padding, 0);
        return textView;
    }

    /**
     * Round swatch of the theme: its primary colour, ringed with its accent colour.
     */
    public static Drawable getThemeIcon(Context context, ThemeStyle style) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(ContextCompat.getColor(context, style.getPrimaryColor()));
        drawable.setStroke(StorageUtils.dpToPx(context.getResources(), 4),
                ContextCompat.getColor(context, style.getAccentColor()));
        int size = StorageUtils.dpToPx(context.getResources(), 32);
        drawable.setSize(size, size);
        return drawable;
    }

    /**
     * Focuses the field and opens the soft keyboard for it.
     */
    public static void showKeyboard(ActionEditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Closes the soft keyboard of the activity's window.
     */
    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        View view = focus != null ? focus : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Focuses the field with the cursor after its text.
     */
    public static void focusEditText(ActionEditText editText) {
        editText.requestFocus();
        editText.setSelection(editText.length());
    }

    /**
     * all selects the whole text; otherwise the cursor goes after the text.
     */
    public static void selectText(ActionEditText editText, boolean all) {
        if (all) {
            editText.selectAll();
        } else {
            editText.setSelection(editText.length());
        }
    }

    /**
     * Binds icon and text to a card_item view, reusing convertView when given; the card's details
     * line and progress bar are hidden.
     */
    public static View createCard(Context context, View convertView, int iconResId, String text) {
        View card = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.card_item, null);
        ImageView iconView = (ImageView) card.findViewById(R.id.imageViewIcon);
        iconView.setImageDrawable(AppHelper.getBodyIconDrawable(context, iconResId));
        TextView nameView = (TextView) card.findViewById(R.id.textViewName);
        nameView.setText(text);
        card.findViewById(R.id.textViewDetails).setVisibility(View.GONE);
        card.findViewById(R.id.progressBar).setVisibility(View.GONE);
        return card;
    }
}
