package com.torvazo.common;

import android.content.Context;
import android.view.inputmethod.EditorInfo;

import com.torvazo.common.task.Callbacks;

import java.util.ArrayList;
import java.util.List;

/**
 * Actions on the file of a chooser item: opening it with another app, and the menu a long press
 * shows (open, open as, rename).
 */
public class FileActions {

    /**
     * Opens the file with the app for its MIME type, or asks which type to open it as when the
     * type is unknown.
     */
    public static void open(Context context, FileRef file) {
        FileUtils.openFileOrChooser(context, file, -1);
    }

    /**
     * Open and open as are offered for files only. After a rename, onRenamed receives the new
     * path. With withExtension false only the base name is edited and the extension is kept, as
     * for media items.
     */
    public static void showMenu(final Context context, final FileRef file,
                                final Callbacks.Consumer<String> onRenamed, final boolean withExtension) {
        final String open = context.getString(Resources2.String.open);
        final String openAs = context.getString(Resources2.String.open_as);
        final List<String> actions = new ArrayList<String>();
        if (file.isFile()) {
            actions.add(open);
            actions.add(openAs);
        }
        actions.add(context.getString(Resources2.String.rename));

        Dialogs.showSingleChoiceDefault(AppDialog.create(context, file.getName()), actions, new Callbacks.Predicate<Integer>() {
            @Override
            public boolean test(Integer index) {
                String action = actions.get(index);
                if (action.equals(open)) {
                    open(context, file);
                } else if (action.equals(openAs)) {
                    Dialogs.openFileWith(context, file, null, -1);
                } else {
                    rename(context, file, onRenamed, withExtension);
                }
                return true;
            }
        });
    }

    private static void rename(final Context context, final FileRef file,
                               final Callbacks.Consumer<String> onRenamed, boolean withExtension) {
        final String name = file.getName();
        final String baseName = withExtension ? name : FileUtils.removeExtension(name);
        // The extension as written, dot included; empty when the whole name is edited.
        final String extension = name.substring(baseName.length());
        String message = extension.isEmpty() ? context.getString(Resources2.String.enter_file_name)
                : context.getString(Resources2.String.enter_file_name_keep_extension) + " (*" + extension + ")";

        AppDialog dialog = AppDialog.create(context, context.getString(Resources2.String.rename), message);
        Dialogs.showTextInputDefault(dialog, baseName, 1, EditorInfo.IME_ACTION_DONE, new Callbacks.Predicate<String>() {
            @Override
            public boolean test(String newName) {
                if (!FileUtils.isValidFileName(newName)) {
                    StorageUtils.showToast(context, context.getString(Resources2.String.invalid_file_name_avoids_these_chars)
                            + " " + FileUtils.getInvalidCharsString());
                    return false;
                }
                if (newName.equals(baseName)) {
                    return true;
                }
                FileRef destination = new FileRef(file.getParentFile(), newName + extension);
                if (destination.exists()) {
                    StorageUtils.showToast(context, context.getString(Resources2.String.exists_file_with_same_name));
                    return false;
                }
                if (file.renameTo(destination)) {
                    MediaStoreUtil.moveMedia(context, file, destination, null);
                    onRenamed.accept(destination.getAbsolutePath());
                } else {
                    StorageUtils.showToast(context, context.getString(Resources2.String.operation_failed));
                }
                return true;
            }
        });
    }
}
