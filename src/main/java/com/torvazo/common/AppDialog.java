package com.torvazo.common;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvazo.common.adapters.InfoListAdapter;
import com.torvazo.common.adapters.OptionAdapter;
import com.torvazo.common.beans.ChoiceItem;
import com.torvazo.common.beans.ListEntry;

import java.util.List;

/**
 * The app's dialog, over an AppCompat AlertDialog: a title, then a subtitle line, a message, a
 * custom view and a list, each shown once set. Unlike AlertDialog, its buttons don't close it:
 * a button's listener calls dismiss() or cancel() when it is done. Everything can be changed while
 * the dialog is showing. Listeners get this AppDialog as their DialogInterface.
 */
public class AppDialog implements DialogInterface {

    /**
     * Builds a dialog again, for example when it is to be shown in another context. old is the
     * dialog it replaces, if any.
     */
    public interface Factory {
        AppDialog create(DialogInterface old);
    }

    private static final int[] BUTTONS = {
            DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL
    };

    private final AlertDialog dialog;
    private final LinearLayout contentLayout;
    private final TextView subtitleView;
    private final TextView messageView;
    private final FrameLayout customLayout;
    private AbsListView listView;
    // Indexed by -which - 1: positive, negative, neutral.
    private final String[] buttonTexts = new String[3];
    private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];

    private AppDialog(Context context, String title, String message) {
        dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(title);
        Context themed = dialog.getContext();
        int padding = StorageUtils.dpToPx(themed.getResources(), 24);

        contentLayout = new LinearLayout(themed);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        subtitleView = new TextView(themed);
        TextViewCompat.setTextAppearance(subtitleView, android.R.style.TextAppearance_Small);
        subtitleView.setPadding(padding, StorageUtils.dpToPx(themed.getResources(), 8), padding, 0);
        subtitleView.setVisibility(View.GONE);
        contentLayout.addView(subtitleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        messageView = new TextView(themed);
        TextViewCompat.setTextAppearance(messageView, android.R.style.TextAppearance_Medium);
        messageView.setPadding(padding, StorageUtils.dpToPx(themed.getResources(), 8),
                padding, StorageUtils.dpToPx(themed.getResources(), 8));
        // A message taller than the room left scrolls within its view.
        messageView.setMovementMethod(new ScrollingMovementMethod());
        messageView.setVisibility(View.GONE);
        contentLayout.addView(messageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        customLayout = new FrameLayout(themed);
        customLayout.setVisibility(View.GONE);
        contentLayout.addView(customLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setView(contentLayout);
        setMessage(message);
    }

    public static AppDialog create(Context context, String title) {
        return new AppDialog(context, title, null);
    }

    /**
     * A null message shows none.
     */
    public static AppDialog create(Context context, String title, String message) {
        return new AppDialog(context, title, message);
    }

    /**
     * iconResId is shown beside the title.
     */
    public static AppDialog create(Context context, String title, String message, int iconResId) {
        AppDialog appDialog = new AppDialog(context, title, message);
        appDialog.dialog.setIcon(iconResId);
        return appDialog;
    }

    public static AppDialog create(Context context, String title, String message, Drawable icon) {
        AppDialog appDialog = new AppDialog(context, title, message);
        appDialog.dialog.setIcon(icon);
        return appDialog;
    }

    /**
     * The dialog's themed context, for building views shown in it.
     */
    public Context getContext() {
        return dialog.getContext();
    }

    public Window getWindow() {
        return dialog.getWindow();
    }

    public void show() {
        dialog.show();
        applyButtons();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Closes the dialog without cancelling; it can be shown again.
     */
    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Closes the dialog and runs the cancel listener, as back does on a cancelable dialog.
     */
    @Override
    public void cancel() {
        dialog.cancel();
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void setOnCancelListener(final DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                listener.onCancel(AppDialog.this);
            }
        });
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    /**
     * The line under the title; null hides it.
     */
    public void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(subtitle != null ? View.VISIBLE : View.GONE);
    }

    /**
     * null hides the message.
     */
    public void setMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(message != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows view below the message, in place of an earlier one.
     */
    public void setView(View view) {
        customLayout.removeAllViews();
        customLayout.addView(view);
        customLayout.setVisibility(View.VISIBLE);
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
    }

    public void setNeutralButton(String text, DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEUTRAL, text, listener);
    }

    /**
     * Sets the label of the button which (a DialogInterface.BUTTON_* constant), keeping its
     * listener; a null text removes the button.
     */
    public void updateButton(int which, String text) {
        setButton(which, text, buttonListeners[-which - 1]);
    }

    /**
     * Plain list of the strings.
     */
    public void setItems(List<String> items) {
        ListView view = new ListView(getContext());
        view.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, items));
        setListView(view);
    }

    /**
     * Rows of the items; a ChoiceItem changed later redraws its row through notifyAdapter.
     */
    public void setBeanItems(List<ChoiceItem> items) {
        ListView view = new ListView(getContext());
        view.setAdapter(new InfoListAdapter(view, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                getItem(position).setAdapter(this);
                return super.getView(position, convertView, parent);
            }
        });
        setListView(view);
    }

    /**
     * Radio list of the strings with checkedItem checked (none when negative).
     */
    public void setSingleChoiceItems(List<String> items, int checkedItem, AdapterView.OnItemClickListener listener) {
        ListView view = new ListView(getContext());
        view.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        view.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, items));
        if (checkedItem >= 0) {
            view.setItemChecked(checkedItem, true);
        }
        view.setOnItemClickListener(listener);
        setListView(view);
    }

    /**
     * List of the entries; checked entries show the radio indicator.
     */
    public void setBeanChoiceItems(List<ListEntry> entries, AdapterView.OnItemClickListener listener) {
        ListView view = new ListView(getContext());
        bindEntries(view, entries, listener);
    }

    /**
     * Grid of the entries with columns columnWidth pixels wide.
     */
    public void setBeanChoiceItemsAt(List<ListEntry> entries, int columnWidth, AdapterView.OnItemClickListener listener) {
        GridView view = new GridView(getContext());
        view.setColumnWidth(columnWidth);
        view.setNumColumns(GridView.AUTO_FIT);
        bindEntries(view, entries, listener);
    }

    private void bindEntries(AbsListView view, List<ListEntry> entries, AdapterView.OnItemClickListener listener) {
        // OptionAdapter reads the choice mode when it is built.
        view.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        view.setAdapter(new OptionAdapter(view, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                getItem(position).setAdapter(this);
                return super.getView(position, convertView, parent);
            }
        });
        view.setOnItemClickListener(listener);
        setListView(view);
    }

    // The list takes what height is left, scrolling when the items need more.
    private void setListView(AbsListView view) {
        if (listView != null) {
            contentLayout.removeView(listView);
        }
        listView = view;
        contentLayout.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    private void setButton(int which, String text, DialogInterface.OnClickListener listener) {
        buttonTexts[-which - 1] = text;
        buttonListeners[-which - 1] = listener;
        // The button views exist once the dialog has been created by its first show.
        if (dialog.getButton(which) != null) {
            applyButtons();
        }
    }

    // Binds labels and listeners to AlertDialog's button views; the listeners replace its own,
    // which would close the dialog after every click.
    private void applyButtons() {
        boolean any = false;
        for (final int which : BUTTONS) {
            final int index = -which - 1;
            Button button = dialog.getButton(which);
            button.setText(buttonTexts[index]);
            button.setVisibility(buttonTexts[index] != null ? View.VISIBLE : View.GONE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (buttonListeners[index] != null) {
                        buttonListeners[index].onClick(AppDialog.this, which);
                    }
                }
            });
            any |= buttonTexts[index] != null;
        }
        dialog.findViewById(android.support.v7.appcompat.R.id.buttonPanel)
                .setVisibility(any ? View.VISIBLE : View.GONE);
    }
}
