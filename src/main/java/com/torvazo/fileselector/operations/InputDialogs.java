/*
 * Builds the app's small input and choice dialogs on AppDialog: free text, a name with a path, a
 * path alone, theme and folder icon choosers, a color grid and a confirmation listing. Text
 * dialogs read their fields only on submit, by the keyboard Done action or the positive button,
 * and pass the text to a predicate; on the Done key, a true result closes the dialog. Path dialogs
 * add one card per storage root that fills the path field, plus an edit icon that hands the
 * current path to the caller and takes new values back through a callback. Choice dialogs report
 * the picked value through a consumer.
 */
package com.torvazo.fileselector.operations;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvazo.common.AppDialog;
import com.torvazo.common.ClickListener;
import com.torvazo.common.Dialogs;
import com.torvazo.common.FileRef;
import com.torvazo.common.StorageLocations;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.beans.ListEntry;
import com.torvazo.common.beans.Size;
import com.torvazo.common.comps.ActionEditText;
import com.torvazo.common.comps.SomeMoreLayout;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.Callbacks.BiConsumer;
import com.torvazo.common.task.Callbacks.BiPredicate;
import com.torvazo.common.task.Callbacks.Check;
import com.torvazo.common.task.Callbacks.Consumer;
import com.torvazo.common.task.Callbacks.Predicate;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.beans.NamedList;
import com.torvazo.fileselector.model.FolderColor;
import com.torvazo.fileselector.model.ThemeStyle;

import java.util.ArrayList;
import java.util.List;

public class InputDialogs {

    private static final String TAG = InputDialogs.class.getName();

    /**
     * lines above 1 gives a top-aligned box of that many rows. A null hint hides the title row,
     * and selectAll applies only when value is non-empty. If onResult returns false, the Done key
     * leaves the dialog open so the caller can reject the input.
     */
    public static void showTextInput(Context context, String title, String hint,
                                     int lines, String value,
                                     boolean selectAll, Predicate<String> onResult) {
        final AppDialog dialog = AppDialog.create(context, title);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.input_value, null);
        final TextView titleView = layout.findViewById(R.id.textViewValueTitle);
        titleView.setText(hint);
        titleView.setVisibility(hint != null ? View.VISIBLE : View.GONE);
        final ActionEditText input = layout.findViewById(R.id.editTextValue);
        // Always cleared, so even the one-line overload does not force single-line mode; lines
        // only sets the visible height.
        input.setSingleLine(false);
        if (lines > 1) {
            input.setLines(lines);
            input.setGravity(Gravity.TOP);
        }
        input.setText(value);
        Dialogs.bindImeAction(input, EditorInfo.IME_ACTION_DONE, new Callbacks() {
            @Override
            public void run() {
                // The text is read at submit time, not when the dialog was built.
                if (onResult.test(input.getText().toString())) dialog.dismiss();
            }
        });
        ViewUtils.focusEditText(input);
        if (!StorageUtils.isNullOrEmpty(value) && selectAll) {
            ViewUtils.selectText(input, true);
        }
        dialog.setView(layout);
        // The positive button's check returns the same predicate's result, so Done and the button
        // apply one test to the text.
        Dialogs.addPositiveButton(dialog, null, new Check() {
            @Override
            public boolean check() {
                return onResult.test(input.getText().toString());
            }
        });
        Dialogs.addCancelButton(dialog, null);
        dialog.show();
    }

    public static void showTextInput(Context context, String title, String hint,
                                     String value, boolean selectAll,
                                     Predicate<String> onResult) {
        // Same as the main form with the line count fixed at 1.
        showTextInput(context, title, hint, 1, value, selectAll, onResult);
    }

    /**
     * Null hints fall back to the localized name and path labels. If onPathEdit is null, the edit
     * icon does nothing; otherwise it gets the current path and a callback whose null arguments
     * leave the matching field unchanged.
     */
    public static void showNamePathInput(Context context, String title,
                                         String nameHint, String nameValue,
                                         String pathHint, String pathValue,
                                         final BiConsumer<String, BiConsumer<String, String>> onPathEdit,
                                         final BiPredicate<String, String> onResult) {
        final AppDialog dialog = AppDialog.create(context, title);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.input_name_path, null);
        TextView textView = layout.findViewById(R.id.textViewNameTitle);
        textView.setText(nameHint == null ? context.getString(R.string.name) : nameHint);
        final ActionEditText nameInput = layout.findViewById(R.id.editTextName);
        nameInput.setText(nameValue);
        // Next moves from the name field to the path field, so only the path field submits from
        // the keyboard.
        nameInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        textView = layout.findViewById(R.id.textViewPathTitle);
        textView.setText(pathHint == null ? context.getString(R.string.path) : pathHint);
        final ActionEditText pathInput = layout.findViewById(R.id.editTextPath);
        pathInput.setText(pathValue);
        // The path field, not the name field, gets the initial focus.
        ViewUtils.focusEditText(pathInput);
        Dialogs.bindImeAction(pathInput, EditorInfo.IME_ACTION_DONE, new Callbacks() {
            @Override
            public void run() {
                if (onResult.test(nameInput.getText().toString(), pathInput.getText().toString()))
                    dialog.dismiss();
            }
        });
        ImageView imageView = layout.findViewById(R.id.imageViewEditPath);
        imageView.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                if (onPathEdit != null) {
                    String path = pathInput.getText().toString();
                    onPathEdit.accept(path, new BiConsumer<String, String>() {
                        @Override
                        public void accept(String nameResult, String pathResult) {
                            if (nameResult != null) nameInput.setText(nameResult);
                            if (pathResult != null) {
                                pathInput.setText(pathResult);
                                // The path field is refocused only when its text is replaced; a
                                // name-only result leaves focus where it was.
                                ViewUtils.focusEditText(pathInput);
                            }
                        }
                    });
                }
            }
        });
        LinearLayout linearLayout = layout.findViewById(R.id.linearLayoutCards);
        // Tapping a storage card replaces the path with that root's absolute path and leaves the
        // name untouched.
        addStorageCards(linearLayout, new Consumer<String>() {
            @Override
            public void accept(String s) {
                pathInput.setText(s);
                ViewUtils.focusEditText(pathInput);
            }
        });
        dialog.setView(layout);
        Dialogs.addPositiveButton(dialog, null, new Check() {
            @Override
            public boolean check() {
                // Both fields are passed in name, path order, the same as the Done action.
                return onResult.test(nameInput.getText().toString(), pathInput.getText().toString());
            }
        });
        Dialogs.addCancelButton(dialog, null);
        dialog.show();
    }

    public static void showNamePathInput(Context context, String title,
                                         String nameValue, String pathValue,
                                         BiConsumer<String, BiConsumer<String, String>> onPathEdit,
                                         BiPredicate<String, String> onResult) {
        // Passes null hints, so the default name and path labels are shown.
        showNamePathInput(context, title,
                null, nameValue, null, pathValue,
                onPathEdit, onResult);
    }

    /**
     * Works like showNamePathInput without a name field. The path editor callback delivers only a
     * path, and null leaves the field as it is.
     */
    public static void showPathInput(Context context, String title,
                                     String hint, String value,
                                     final BiConsumer<String, Consumer<String>> onPathEdit,
                                     final Predicate<String> onResult) {
        final AppDialog dialog = AppDialog.create(context, title);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.input_path, null);
        // 10 dp on every side, converted to pixels for the screen density.
        int padding = StorageUtils.dpToPx(context.getResources(), 10);
        layout.setPadding(padding, padding, padding, padding);
        TextView textView = layout.findViewById(R.id.textViewPathTitle);
        textView.setText(hint == null ? context.getString(R.string.path) : hint);
        final ActionEditText pathInput = layout.findViewById(R.id.editTextPath);
        pathInput.setText(value);
        ViewUtils.focusEditText(pathInput);
        Dialogs.bindImeAction(pathInput, EditorInfo.IME_ACTION_DONE, new Callbacks() {
            @Override
            public void run() {
                if (onResult.test(pathInput.getText().toString())) {
                    dialog.dismiss();
                }
            }
        });
        ImageView imageView = layout.findViewById(R.id.imageViewEditPath);
        imageView.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                if (onPathEdit != null) {
                    String path = pathInput.getText().toString();
                    onPathEdit.accept(path, new Consumer<String>() {
                        @Override
                        public void accept(String s) {
                            if (s != null) {
                                pathInput.setText(s);
                                ViewUtils.focusEditText(pathInput);
                            }
                        }
                    });
                }
            }
        });
        LinearLayout linearLayout = layout.findViewById(R.id.linearLayoutCards);
        addStorageCards(linearLayout, new Consumer<String>() {
            @Override
            public void accept(String s) {
                pathInput.setText(s);
                ViewUtils.focusEditText(pathInput);
            }
        });
        dialog.setView(layout);
        Dialogs.addPositiveButton(dialog, null, new Check() {
            @Override
            public boolean check() {
                return onResult.test(pathInput.getText().toString());
            }
        });
        Dialogs.addCancelButton(dialog, null);
        dialog.show();
    }

    /**
     * Lists every ThemeStyle in declaration order and checks the one equal to current. The chosen
     * position indexes items directly, so a position maps back to the enum value built at that
     * index.
     */
    public static void showStyleChooser(Context context, ThemeStyle current,
                                        final Consumer<ThemeStyle> onSelect) {
        AppDialog dialog = AppDialog.create(context,
                context.getString(R.string.app_style));
        final List<ListEntry> items = new ArrayList<>();
        int w = StorageUtils.dpToPx(context.getResources(), 100);
        for (ThemeStyle theme : ThemeStyle.values()) {
            items.add(new ListEntry()
                    .setTitle(theme.getLabel(context))
                    .setIcon(ViewUtils.getThemeIcon(context, theme))
                    .setValue(theme)
                    .setChecked(theme == current));
        }
        // The predicate returns true every time, after passing the chosen value on.
        Dialogs.showBeanChoiceAtDefault(dialog, items, w, new Predicate<Integer>() {
            @Override
            public boolean test(Integer value) {
                onSelect.accept((ThemeStyle) items.get(value).getValue());
                return true;
            }
        });
    }

    /**
     * Follows the style chooser's pattern with 80 dp instead of 100 dp, using each FolderColor's
     * getIconRes(true) icon.
     */
    public static void showFolderIconChooser(Context context, FolderColor current,
                                             final Consumer<FolderColor> onSelect) {
        AppDialog dialog = AppDialog.create(context,
                context.getString(R.string.folder_icon));
        final List<ListEntry> items = new ArrayList<>();
        int w = StorageUtils.dpToPx(context.getResources(), 80);
        for (FolderColor color : FolderColor.values()) {
            items.add(new ListEntry()
                    .setIcon(StorageUtils.getDrawable(context, color.getIconRes(true)))
                    .setTitle(color.getLabel(context))
                    .setValue(color)
                    .setChecked(color == current));
        }
        Dialogs.showBeanChoiceAtDefault(dialog, items, w,
                new Predicate<Integer>() {
                    @Override
                    public boolean test(Integer value) {
                        onSelect.accept((FolderColor) items.get(value).getValue());
                        return true;
                    }
                });
    }

    /**
     * When sections is null or every section is empty, no dialog is shown and onConfirmed runs at
     * once. Otherwise each non-empty section is shown under its name. If items is non-empty the
     * user may continue with them; if not, only a warning with Cancel appears and onConfirmed is
     * never called. items must be non-null whenever a section has elements.
     */
    public static <T> void showConfirmation(Context context,
                                            final Consumer<T[]> onConfirmed,
                                            final T[] items,
                                            NamedList... sections) {
        boolean haveElements = false;
        if (sections != null) {
            for (NamedList list : sections) {
                if (!list.isEmpty()) {
                    haveElements = true;
                    break;
                }
            }
        }
        if (!haveElements) {
            onConfirmed.accept(items);
            return;
        }
        // without items to go on with, the dialog only warns
        boolean requestConfirmation = items.length > 0;
        AppDialog dialog = AppDialog.create(context, requestConfirmation
                ? context.getString(R.string.confirmation)
                : context.getString(R.string.warning));
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        // sections cannot be null here, because haveElements is true only after looping over it.
        for (NamedList section : sections) {
            if (section.isEmpty()) continue;
            LinearLayout sectionLayout = (LinearLayout) inflater.inflate(
                    R.layout.dialog_list_section, null);
            TextView textView = sectionLayout.findViewById(R.id.textViewTitle);
            textView.setText(section.getName());
            SomeMoreLayout someMoreLayout = sectionLayout.findViewById(R.id.someMoreLayout);
            // Each section's elements are shown as the strings from toStringArray.
            someMoreLayout.setItems(section.toStringArray());
            linearLayout.addView(sectionLayout);
        }
        if (requestConfirmation) {
            TextView textView = new TextView(context);
            textView.setText(context.getString(R.string.you_want_to_continue_without_these_elements));
            int padding = StorageUtils.dpToPx(context.getResources(), 10);
            textView.setPadding(padding, padding, padding, padding);
            linearLayout.addView(textView);
        }
        dialog.setView(linearLayout);
        if (requestConfirmation) {
            Dialogs.addPositiveButton(dialog, null, new Check() {
                @Override
                public boolean check() {
                    onConfirmed.accept(items);
                    return true;
                }
            });
        }
        Dialogs.addCancelButton(dialog, null);
        dialog.show();
    }

    /**
     * Adds one card per storage root in StorageLocations order. Index 0 gets the internal-storage
     * label and SD icon; the rest get their folder name and the other card icon. Unlike
     * addStorageRoots in the quick-access table, roots are not filtered by exists().
     */
    private static void addStorageCards(final LinearLayout linearLayout,
                                        final Consumer<String> onClick) {
        Context context = linearLayout.getContext();
        FileRef[] files = StorageLocations.getAllStorages(context);
        for (int i = 0; i < files.length; i++) {
            final FileRef file = files[i];
            int icon = i == 0 ? R.drawable.ic_sd_card : R.drawable.ic_gb_card;
            String text = i == 0 ? context.getString(R.string.internal_storage) :
                    file.getName();
            View card = ViewUtils.createCard(context, null, icon, text);
            card.setOnClickListener(new ClickListener() {
                @Override
                public void onClick(View v) {
                    onClick.accept(file.getAbsolutePath());
                }
            });
            linearLayout.addView(card);
        }
    }

    /**
     * Offers twelve fixed colors as circle icons and checks the one equal to value. For example,
     * value Color.RED checks the seventh circle, and a value outside the set checks none. A tap
     * reports the color and closes the dialog at once, so Cancel is the only button added.
     */
    public static void showColorPicker(Context context, int value,
                                       final Consumer<Integer> onSelected) {
        final AppDialog dialog = AppDialog.create(context,
                context.getString(R.string.select_color));
        int[] items = new int[]{
                Color.TRANSPARENT, Color.BLACK, Color.DKGRAY, Color.GRAY, Color.LTGRAY, Color.WHITE,
                Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA,
        };
        final List<ListEntry> colors = new ArrayList<>();
        int size = StorageUtils.dpToPx(context.getResources(), 32);
        int h = StorageUtils.dpToPx(context.getResources(), 64);
        int padding = StorageUtils.dpToPx(context.getResources(), 16);
        for (int i = 0; i < items.length; i++) {
            int color = items[i];
            // Cast to GradientDrawable so setColor can fill the circle; circle_shape therefore has
            // to inflate to a shape drawable.
            GradientDrawable dr = (GradientDrawable) StorageUtils.getDrawable(context,
                    R.drawable.circle_shape);
            dr.setColor(color);
            colors.add(new ListEntry()
                    .setIcon(dr)
                    .setValue(Integer.valueOf(color))
                    .setChecked(color == value)
                    .setIconSize(new Size(size, size))
                    .setBounds(new Rect(0, padding, 0, padding)));
        }
        dialog.setBeanChoiceItemsAt(colors, h, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unboxes the Integer stored as the entry's value; position follows the order of
                // the items array.
                onSelected.accept(((Integer) colors.get(position).getValue()).intValue());
                dialog.dismiss();
            }
        });
        Dialogs.addCancelButton(dialog, null);
        dialog.show();
    }

}
