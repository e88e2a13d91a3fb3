/*
 * Builds and shows AppDialog instances through static helpers that add a content view, buttons and
 * listeners, then call show(). Button and list callbacks are predicates or checks, and the dialog
 * is dismissed only when one returns true. Each cancel button calls cancel(), which is the route
 * setCancelListener and bindCompletion listen on to report the outcome. showAndWait posts dialog
 * creation to a Handler and parks the calling thread on a lock until a button callback records the
 * choice in a StatusHolder and notifies it. The two conflict resolvers share a
 * ValueHolder<ConflictAction> across calls, so an apply-to-all choice answers later conflicts
 * without a dialog.
 */
package com.torvazo.common;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.torvazo.common.beans.ChoiceItem;
import com.torvazo.common.beans.ListEntry;
import com.torvazo.common.beans.NotifyBuilder;
import com.torvazo.common.beans.StatusHolder;
import com.torvazo.common.beans.ValueHolder;
import com.torvazo.common.comps.ActionEditText;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.ConflictAction;
import com.torvazo.common.task.DialogAction;

import java.util.Arrays;
import java.util.List;

/**
 * Holds only static helpers and no fields; every method works on the dialog and callbacks passed
 * in.
 */
public class Dialogs {

    /**
     * Replaces the dialog's view with a large spinner centred in a vertical layout. When a cancel
     * button is requested, it gets the default cancel text because null is passed as its label.
     */
    public static void showProgress(final AppDialog dialog, boolean cancelButton, Callbacks cancelListener) {
        LinearLayout root = new LinearLayout(dialog.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        ProgressBar progressBar = new ProgressBar(dialog.getContext(), null, android.R.attr.progressBarStyleLarge);
        root.addView(progressBar, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setView(root);
        setCancelListener(dialog, cancelListener);
        if (cancelButton)
            addCancelButton(dialog, null);
        dialog.show();
    }

    public static void showProgressDefault(AppDialog dialog, Callbacks cancelListener) {
        showProgress(dialog, true, cancelListener);
    }

    /**
     * Shows a dialog whose content the caller already set up, adding only the cancel hook and an
     * optional default cancel button.
     */
    public static void showDialogWithOptions(AppDialog dialog, boolean cancelButton, Callbacks cancelListener) {
        setCancelListener(dialog, cancelListener);

        if (cancelButton)
            addCancelButton(dialog, null);

        dialog.show();
    }

    public static void showPlain(AppDialog dialog) {
        showDialogWithOptions(dialog, true, null);
    }

    /**
     * The items reach the dialog as plain strings, and no click handler is passed from here.
     */
    public static void showList(AppDialog dialog, List<String> items, boolean cancelButton, Callbacks cancelListener) {
        dialog.setItems(items);

        setCancelListener(dialog, cancelListener);
        if (cancelButton)
            addCancelButton(dialog, null);
        dialog.show();
    }

    public static void showListDefault(AppDialog dialog, List<String> items) {
        showList(dialog, items, true, null);
    }

    /**
     * Same flow as showList, but with ChoiceItem beans set through setBeanItems.
     */
    public static void showBeanList(AppDialog dialog, List<ChoiceItem> items, boolean cancelButton, Callbacks cancelListener) {
        dialog.setBeanItems(items);

        setCancelListener(dialog, cancelListener);
        if (cancelButton)
            addCancelButton(dialog, null);
        dialog.show();
    }

    public static void showBeanListDefault(AppDialog dialog, List<ChoiceItem> items) {
        showBeanList(dialog, items, true, null);
    }

    /**
     * Puts one ActionEditText in a vertical container and gives the positive predicate two routes:
     * the IME action or Enter key, and the positive button. Both read the current text at the
     * moment of use, and the dialog is dismissed only when the predicate returns true, so
     * returning false keeps it open for correction. The positive button is added only when
     * positive is non-null; the cancel button is always added.
     */
    public static void showTextInput(final AppDialog dialog, String text, int lines,
                                     int imeAction, String positiveText, final Callbacks.Predicate<String> positive,
                                     String cancelText, Callbacks cancelListener) {
        LinearLayout container = new LinearLayout(dialog.getContext());
        container.setOrientation(LinearLayout.VERTICAL);

        TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These are raw pixel values given to setMargins: 20 on the left and right, none on the
        // top and bottom.
        params.setMargins(20, 0, 20, 0);

        final ActionEditText inputText = new ActionEditText(dialog.getContext());
        inputText.setLines(lines);
        // Top gravity keeps the text at the top of the box when lines is greater than one.
        inputText.setGravity(Gravity.TOP);
        inputText.setLayoutParams(params);
        inputText.setText(text);
        // The IME route calls dismiss itself because it does not go through the button listener
        // that would otherwise dismiss. With a negative imeAction, bindImeAction registers nothing
        // and only the button submits.
        bindImeAction(inputText, imeAction, new Callbacks() {
            @Override
            public void run() {
                if (positive.test(inputText.getText().toString()))
                    dialog.dismiss();
            }
        });

        container.addView(inputText);
        dialog.setView(container);
        setCancelListener(dialog, cancelListener);
        // The supplier is read at click time, not here, so the predicate sees what the user typed.
        addPositiveButtonWithResult(dialog, positiveText, positive, new Callbacks.Supplier<String>() {
            @Override
            public String get() {
                return inputText.getText().toString();
            }
        });
        addCancelButton(dialog, cancelText);
        dialog.show();
    }

    /**
     * Null button texts fall back to the accept and cancel strings inside the button helpers, and
     * no cancel listener is set.
     */
    public static void showTextInputDefault(final AppDialog dialog, String text, int lines,
                                            int imeAction, Callbacks.Predicate<String> positive) {
        showTextInput(dialog, text, lines, imeAction, null, positive, null, null);
    }

    /**
     * Adds a checkbox only when checkBoxText is non-null, then shares one supplier of its state
     * among the positive button, the negative button and the cancel path. The negative button
     * appears only when negativeText, negative and the supplier are all non-null. The cancel
     * button is always added and reports through completion. For example, with checkBoxText null
     * every callback receives false.
     */
    public static void showCheckBoxDialog(AppDialog dialog, String checkBoxText, boolean checkBoxChecked,
                                          String positiveText, Callbacks.Predicate<Boolean> positive,
                                          String negativeText, Callbacks.Predicate<Boolean> negative,
                                          String cancelText, Callbacks.Consumer<Boolean> completion) {
        CheckBox chkBox = null;

        if (checkBoxText != null) {
            LinearLayout container = new LinearLayout(dialog.getContext());
            container.setOrientation(LinearLayout.VERTICAL);
            container.setPadding(10, 10, 10, 10);

            TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            chkBox = new CheckBox(dialog.getContext());
            chkBox.setGravity(Gravity.CENTER_VERTICAL);
            chkBox.setLayoutParams(params);
            chkBox.setText(checkBoxText);
            chkBox.setChecked(checkBoxChecked);

            container.addView(chkBox);
            dialog.setView(container);
        }

        // A final copy is needed so the anonymous supplier can capture it, since chkBox is
        // assigned only conditionally.
        final CheckBox finalChkBox = chkBox;
        Callbacks.Supplier<Boolean> supplier = new Callbacks.Supplier<Boolean>() {
            @Override
            public Boolean get() {
                // Returns false when no checkbox was created, so callers always get a plain
                // boolean and never null.
                return finalChkBox != null && finalChkBox.isChecked();
            }
        };

        // Completion is registered as the cancel listener, so it receives the checkbox state read
        // at the moment of cancellation.
        bindCompletion(dialog, completion, supplier);
        addPositiveButtonWithResult(dialog, positiveText, positive, supplier);
        addNegativeButtonWithResult(dialog, negativeText, negative, supplier);
        addCancelButton(dialog, cancelText);

        dialog.show();
    }

    public static void showCheckBoxSimple(AppDialog dialog, String checkBoxText, boolean checkBoxChecked,
                                          Callbacks.Predicate<Boolean> positive) {
        showCheckBoxDialog(dialog, checkBoxText, checkBoxChecked, null, positive, null, null, null, null);
    }

    /**
     * Confirmation with a positive button that dismisses only if positive.check() returns true;
     * null texts use the accept and cancel strings.
     */
    public static void showConfirm(AppDialog dialog, String positiveText, Callbacks.Check positive,
                                   String cancelText, Callbacks cancelListener) {
        setCancelListener(dialog, cancelListener);
        addPositiveButton(dialog, positiveText, positive);
        addCancelButton(dialog, cancelText);
        dialog.show();
    }

    /**
     * Uses the default button texts and, unlike showConfirmSimple, keeps the given cancel
     * listener.
     */
    public static void showConfirmNoTitle(AppDialog dialog, Callbacks.Check positive, Callbacks cancelListener) {
        showConfirm(dialog, null, positive, null, cancelListener);
    }

    public static void showConfirmSimple(AppDialog dialog, Callbacks.Check positive) {
        showConfirm(dialog, null, positive, null, null);
    }

    /**
     * Tapping a row passes its position to onSelect, and the dialog is dismissed only when that
     * returns true. A null onSelect leaves taps with no effect on the dialog. checkedItem is
     * handed to setSingleChoiceItems as the preselected index.
     */
    public static void showSingleChoice(final AppDialog dialog, List<String> items, int checkedItem, boolean cancelButton,
                                        final Callbacks.Predicate<Integer> onSelect, Callbacks cancelListener) {
        setCancelListener(dialog, cancelListener);
        dialog.setSingleChoiceItems(items, checkedItem, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onSelect != null && onSelect.test(position)) {
                    dialog.dismiss();
                }
            }
        });

        if (cancelButton)
            addCancelButton(dialog, null);
        dialog.show();
    }

    public static void showSingleChoiceDefault(AppDialog dialog, List<String> items, Callbacks.Predicate<Integer> onSelect) {
        // Passes -1 as checkedItem and adds the default cancel button without a cancel listener.
        showSingleChoice(dialog, items, -1, true, onSelect, null);
    }

    /**
     * Same selection and dismiss rule as showSingleChoice, with ListEntry beans and no preselected
     * index.
     */
    public static void showBeanChoice(final AppDialog dialog, List<ListEntry> entries, boolean cancelButton,
                                      final Callbacks.Predicate<Integer> onSelect, Callbacks cancelListener) {
        setCancelListener(dialog, cancelListener);
        dialog.setBeanChoiceItems(entries, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onSelect != null && onSelect.test(position)) {
                    dialog.dismiss();
                }
            }
        });

        if (cancelButton)
            addCancelButton(dialog, null);
        dialog.show();
    }

    public static void showBeanChoiceDefault(AppDialog dialog, List<ListEntry> items, Callbacks.Predicate<Integer> onSelect) {
        showBeanChoice(dialog, items, true, onSelect, null);
    }

    /**
     * Variant of showBeanChoice that also passes columnWidth to setBeanChoiceItemsAt; the meaning
     * of position and the dismiss rule are unchanged.
     */
    public static void showBeanChoiceAt(final AppDialog dialog, List<ListEntry> entries, int columnWidth,
                                        boolean cancelButton, final Callbacks.Predicate<Integer> onSelect, Callbacks cancelListener) {
        setCancelListener(dialog, cancelListener);
        dialog.setBeanChoiceItemsAt(entries, columnWidth, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onSelect != null && onSelect.test(position)) {
                    dialog.dismiss();
                }
            }
        });

        if (cancelButton)
            addCancelButton(dialog, null);
        dialog.show();
    }

    public static void showBeanChoiceAtDefault(AppDialog dialog, List<ListEntry> items,
                                               int columnWidth, Callbacks.Predicate<Integer> onSelect) {
        showBeanChoiceAt(dialog, items, columnWidth, true, onSelect, null);
    }

    /**
     * Adapts showCheckBoxDialog for a waiting thread: each outcome writes a DialogAction and the
     * checkbox state into holder, then wakes the thread waiting on lock. The labels shift slots:
     * neutralLabel goes to the negative button, and negativeLabel goes to the cancel button, whose
     * outcome arrives through the completion consumer. The holder is written before notify, so the
     * woken thread reads a complete result.
     */
    public static void showBlockingDialog(final Object lock, final StatusHolder holder, final AppDialog dialog,
                                          String checkText, boolean checked, String positivelabel, String neutralLabel, String negativeLabel) {
        showCheckBoxDialog(dialog, checkText, checked,
                positivelabel, new Callbacks.Predicate<Boolean>() {
                    @Override
                    public boolean test(Boolean applyToAll) {
                        holder.setStatus(DialogAction.POSITIVE);
                        holder.setChecked(applyToAll);
                        // notify must run while holding the lock's monitor; otherwise it throws
                        // IllegalMonitorStateException.
                        synchronized (lock) {
                            lock.notify();
                        }

                        // Returning true lets the button helper dismiss the dialog after the
                        // waiting thread has been released.
                        return true;
                    }
                }, neutralLabel, new Callbacks.Predicate<Boolean>() {
                    @Override
                    public boolean test(Boolean applyToAll) {
                        holder.setStatus(DialogAction.NEUTRAL);
                        holder.setChecked(applyToAll);
                        synchronized (lock) {
                            lock.notify();
                        }
                        return true;

                    }
                }, negativeLabel, new Callbacks.Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean applyToAll) {
                        holder.setStatus(DialogAction.NEGATIVE);
                        holder.setChecked(applyToAll);
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                });
    }

    // Shows the dialog on the handler's thread and blocks the caller until one of its buttons is pressed.
    public static StatusHolder showAndWait(Handler handler, final Callbacks.Supplier<AppDialog> dialogSupplier,
                                           final String checkText, final boolean checked,
                                           final String positiveLabel, final String neutralLabel, final String negativeLabel) {
        // A fresh lock and holder per call keep separate waits apart; the posted runnable and this
        // thread share only these two objects.
        final Object lock = new Object();
        final StatusHolder holder = new StatusHolder();

        // dialogSupplier runs on the handler's thread, so the dialog is created there. This method
        // must not be called on that same thread, because the posted runnable could not run while
        // that thread waits.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppDialog dialog = dialogSupplier.get();
                showBlockingDialog(lock, holder, dialog, checkText, checked, positiveLabel, neutralLabel, negativeLabel);
            }
        });

        synchronized (lock) {
            try {
                // If the wait is interrupted, the exception is swallowed and the holder is
                // returned with whatever status it has at that moment.
                lock.wait();
            } catch (InterruptedException e) {
                // noop
            }

            return holder;
        }
    }


    /**
     * Offers five open-as choices and maps the picked index to a MIME type for FileUtils.openFile.
     * Returns the shown dialog, or null when the file does not exist; in that case only a toast
     * naming the file is shown.
     */
    public static AppDialog openFileWith(final Context context, final FileRef file,
                                         final Bundle extras, final int requestCode) {
        AppDialog dialog = null;
        if (file.exists()) {
            final List<String> apps = Arrays.asList(context.getString(Resources2.String.text), context.getString(Resources2.String.image),
                    context.getString(Resources2.String.audio), context.getString(Resources2.String.video),
                    context.getString(Resources2.String.other));

            dialog = AppDialog.create(context, context.getString(Resources2.String.open_as));
            showSingleChoice(dialog, apps, -1, true, new Callbacks.Predicate<Integer>() {
                @Override
                public boolean test(Integer index) {
                    switch (index) {
                        case 0:
                            FileUtils.openFile(context, file, "text/plain", extras, requestCode);
                            break;
                        case 1:
                            FileUtils.openFile(context, file, "image/*", extras, requestCode);
                            break;
                        case 2:
                            FileUtils.openFile(context, file, "audio/*", extras, requestCode);
                            break;
                        case 3:
                            FileUtils.openFile(context, file, "video/*", extras, requestCode);
                            break;
                        case 4:
                            FileUtils.openFile(context, file, "*/*", extras, requestCode);
                            break;
                        default:
                            // Positions outside 0 to 4 cannot come from this five-item list; the
                            // throw catches the list and the switch falling out of step.
                            throw new IllegalArgumentException("Unk. open as: " + index);
                    }

                    // Returning true dismisses the chooser once the open request has been made.
                    return true;
                }
            }, null);

        } else {
            StorageUtils.showToast(context, context.getString(Resources2.String.file_not_found) + ":\n" + file);
        }

        return dialog;
    }

    /**
     * Decides which FileRef the caller should write to and hands it to result: the original to
     * overwrite or combine, a unique name to keep both, or null to skip. conflictAction carries a
     * remembered choice between calls, and a null value is treated as NONE. When a dialog is shown
     * it is returned and result fires later from a button; otherwise result fires before return
     * and null is returned.
     */
    public static AppDialog resolveFileConflict(final Context context, final ValueHolder<ConflictAction> conflictAction,
                                                String applyToAllText, boolean applyToAllChecked, String cancelText, final FileRef file,
                                                final Callbacks.Consumer<FileRef> result) {
        AppDialog dialog = null;
        if (conflictAction.getValue() == null)
            conflictAction.setValue(ConflictAction.NONE);

        // A file that is not present passes through unchanged, and a remembered KEEP_BOTH takes a
        // unique name, without asking.
        if (conflictAction.getValue() != ConflictAction.KEEP_BOTH && FileUtils.isPresent(file)) {
            // A remembered OVERWRITE or SKIP answers at once; any other value falls through to the
            // prompt.
            if (conflictAction.getValue() == ConflictAction.OVERWRITE)
                result.accept(file);
            else if (conflictAction.getValue() == ConflictAction.SKIP)
                result.accept(null);
            else {
                // The title, message and positive label switch between the folder strings and the
                // file strings.
                boolean isDirectory = file.isDirectory();

                String title = (isDirectory ? context.getString(Resources2.String.combine_folder) : context.getString(Resources2.String.overwrite_file));
                String msg = isDirectory ? context.getString(Resources2.String.already_exists_folder)
                        : context.getString(Resources2.String.already_exists_file);

                msg = msg + ":\n" + file + "\n" + context.getString(Resources2.String.you_want_to_continue);
                String positiveString = (isDirectory ? context.getString(Resources2.String.combine) : context.getString(Resources2.String.overwrite));
                String neutralString = context.getString(Resources2.String.keep_both);

                dialog = AppDialog.create(context, title, msg);
                // Button slots: positive overwrites or combines, the negative slot carries keep
                // both, and the cancel button skips through the completion consumer.
                showCheckBoxDialog(dialog, applyToAllText, applyToAllChecked, positiveString,
                        new Callbacks.Predicate<Boolean>() {
                            @Override
                            public boolean test(Boolean overApplyToAll) {
                                // With the box ticked the choice is stored for later calls;
                                // unticked resets to NONE so the next conflict asks again. For
                                // example, ticking apply to all and pressing overwrite stores
                                // OVERWRITE, and the next present file is then accepted unchanged
                                // without a dialog.
                                conflictAction.setValue(overApplyToAll ? ConflictAction.OVERWRITE : ConflictAction.NONE);
                                result.accept(file);
                                return true;
                            }
                        },
                        neutralString,
                        new Callbacks.Predicate<Boolean>() {
                            @Override
                            public boolean test(Boolean keepBothApplyToAll) {
                                conflictAction.setValue(keepBothApplyToAll ? ConflictAction.KEEP_BOTH : ConflictAction.NONE);
                                // makeUniqueFile supplies the alternative name. A stored KEEP_BOTH
                                // makes later calls take that route before any presence check.
                                result.accept(FileUtils.makeUniqueFile(file));
                                return true;
                            }
                        },
                        cancelText, new Callbacks.Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean skipApplyToAll) {
                                conflictAction.setValue(skipApplyToAll ? ConflictAction.SKIP : ConflictAction.NONE);
                                result.accept(null);
                            }
                        });
            }
        } else
            result.accept(conflictAction.getValue() == ConflictAction.KEEP_BOTH ? FileUtils.makeUniqueFile(file) : file);

        return dialog;
    }

    /**
     * Uses a fresh ValueHolder, so nothing is remembered between calls. The null applyToAllText
     * means no checkbox, so every choice stores NONE.
     */
    public static AppDialog resolveFileConflictDefault(Context context, FileRef file,
                                                       Callbacks.Consumer<FileRef> result) {
        return resolveFileConflict(context, new ValueHolder<ConflictAction>(), null, false,
                context.getString(Resources2.String.cancel), file, result);
    }

    /**
     * Blocking version of resolveFileConflict for any result type; it waits in showAndWait, so it
     * must run off the handler's thread. conflicting returns the existing item, or null when there
     * is none. neutral builds the keep-both alternative and is also the value passed on when
     * nothing conflicts. Every path that returns normally calls result first.
     */
    public static <T> void resolveGenericConflict(final Context context, final Handler handler,
                                                 final ValueHolder<ConflictAction> conflictAction,
                                                 String applyToAllText, boolean applyToAllChecked, String cancelText,
                                                 final String fileName, final boolean isDirectory,
                                                 final Callbacks.Supplier<T> conflicting,
                                                 Callbacks.Supplier<T> neutral, Callbacks.Consumer<T> result) {
        if (conflictAction.getValue() == null)
            conflictAction.setValue(ConflictAction.NONE);

        // A remembered KEEP_BOTH skips even the conflicting lookup.
        if (conflictAction.getValue() == ConflictAction.KEEP_BOTH)
            result.accept(neutral.get());
        else {
            // conflicting is called once and its value reused, so a non-null result serves both as
            // the conflict test and as the item handed on for overwrite.
            T con = conflicting.get();

            if (con != null) {
                if (conflictAction.getValue() == ConflictAction.OVERWRITE)
                    result.accept(con);
                else if (conflictAction.getValue() == ConflictAction.SKIP)
                    result.accept(null);
                else {
                    final String title = (isDirectory ? context.getString(Resources2.String.combine_folder) : context.getString(Resources2.String.overwrite_file));

                    String msg = isDirectory ? context.getString(Resources2.String.already_exists_folder)
                            : context.getString(Resources2.String.already_exists_file);

                    final String finalMsg = msg + ":\n" + fileName + "\n" + context.getString(Resources2.String.you_want_to_continue);

                    String positiveString = (isDirectory ? context.getString(Resources2.String.combine) : context.getString(Resources2.String.overwrite));
                    String neutralString = context.getString(Resources2.String.keep_both);

                    // Only the dialog creation runs on the handler; the title and message are
                    // built here and captured as finals.
                    StatusHolder holder = Dialogs.showAndWait(handler, new Callbacks.Supplier<AppDialog>() {
                        @Override
                        public AppDialog get() {
                            return AppDialog.create(context, title, finalMsg);
                        }
                    }, applyToAllText, applyToAllChecked, positiveString, neutralString, cancelText);

                    // The status comes from the button pressed, and the checkbox state in holder
                    // decides whether that choice is stored for later calls or reset to NONE.
                    switch (holder.getStatus()) {
                        case POSITIVE:
                            conflictAction.setValue(holder.isChecked() ? ConflictAction.OVERWRITE : ConflictAction.NONE);
                            result.accept(con);
                            break;
                        case NEUTRAL:
                            conflictAction.setValue(holder.isChecked() ? ConflictAction.KEEP_BOTH : ConflictAction.NONE);
                            result.accept(neutral.get());
                            break;
                        case NEGATIVE:
                            conflictAction.setValue(holder.isChecked() ? ConflictAction.SKIP : ConflictAction.NONE);
                            result.accept(null);
                            break;
                        default:
                            // Any other status, which showBlockingDialog never sets, is rejected
                            // here.
                            throw new IllegalStateException("Unexpected action type: " + holder.getStatus());
                    }
                }
            } else
                result.accept(neutral.get());
        }
    }

    /**
     * Uses the apply-to-all text with the box unticked, and the skip string as the cancel label.
     */
    public static <T> void resolveGenericConflictDefault(Context context, Handler handler,
                                                         ValueHolder<ConflictAction> conflictAction, String fileName, boolean isDirectory,
                                                         Callbacks.Supplier<T> conflicting, Callbacks.Supplier<T> neutral, Callbacks.Consumer<T> result) {
        resolveGenericConflict(context, handler, conflictAction, context.getString(Resources2.String.apply_to_all), false,
                context.getString(Resources2.String.skip), fileName, isDirectory, conflicting, neutral, result);
    }

    /**
     * A null listener leaves any existing cancel listener in place rather than clearing it.
     */
    public static void setCancelListener(AppDialog dialog, final Callbacks cancelListener) {
        if (cancelListener != null)
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelListener.run();
                }
            });
    }

    /**
     * Feeds completion the supplier's value at cancel time; if either argument is null, nothing is
     * registered.
     */
    public static <T> void bindCompletion(AppDialog dialog, final Callbacks.Consumer<T> completion, final Callbacks.Supplier<T> supplier) {
        if (completion != null && supplier != null) {
            setCancelListener(dialog, new Callbacks() {
                @Override
                public void run() {
                    completion.accept(supplier.get());
                }
            });
        }
    }

    /**
     * A null text uses the accept string. dismiss is called only when check is non-null and returns
     * true.
     */
    public static <T> void addPositiveButton(final AppDialog dialog, String text, final Callbacks.Check check) {
        dialog.setPositiveButton(text == null ? dialog.getContext().getString(Resources2.String.accept) : text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (check != null && check.check())
                    dialog.dismiss();
            }
        });
    }

    /**
     * Unlike the positive button, the negative button is skipped entirely when text or check is
     * null, so it has no default label.
     */
    public static <T> void addNegativeButton(final AppDialog dialog, String text, final Callbacks.Check check) {
        if (text != null && check != null)
            dialog.setNegativeButton(text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (check.check())
                        dialog.dismiss();
                }
            });
    }

    /**
     * Adds the positive button only when both predicate and supplier are given; the value is
     * pulled at click time, and a true test dismisses.
     */
    public static <T> void addPositiveButtonWithResult(AppDialog dialog, String text, final Callbacks.Predicate<T> predicate,
                                                       final Callbacks.Supplier<T> supplier) {
        if (predicate != null && supplier != null)
            addPositiveButton(dialog, text, new Callbacks.Check() {
                @Override
                public boolean check() {
                    return predicate.test(supplier.get());
                }
            });
    }

    /**
     * Also requires text, matching addNegativeButton, which skips a null label anyway.
     */
    public static <T> void addNegativeButtonWithResult(AppDialog dialog, String text, final Callbacks.Predicate<T> predicate,
                                                       final Callbacks.Supplier<T> supplier) {
        if (text != null && predicate != null && supplier != null)
            addNegativeButton(dialog, text, new Callbacks.Check() {
                @Override
                public boolean check() {
                    return predicate.test(supplier.get());
                }
            });
    }

    /**
     * Goes in the neutral slot and calls cancel() rather than dismiss(), so closing by this button
     * is a cancellation, the route setCancelListener and bindCompletion listen on.
     */
    public static void addCancelButton(final AppDialog dialog, String text) {
        dialog.setNeutralButton(text == null ? dialog.getContext().getString(Resources2.String.cancel) : text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.cancel();
            }
        });
    }

    // Runs the action on the given IME action or on an Enter key press.
    public static void bindImeAction(final ActionEditText input, final int imeAction, final Callbacks action) {
        // A negative imeAction registers nothing and leaves the field's default IME behaviour.
        if (imeAction >= 0) {
            input.setImeOptions(imeAction);
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionid, KeyEvent event) {
                    // Either the configured action id or an Enter key-down counts. A hardware
                    // Enter can arrive with a different action id but a non-null event. Returning
                    // intercept consumes only these events, so all others keep their default
                    // handling.
                    boolean intercept = actionid == imeAction || (event != null &&
                            event.getAction() == KeyEvent.ACTION_DOWN &&
                            event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
                    if (intercept && action != null)
                        action.run();

                    return intercept;
                }
            });
        }
    }

    /**
     * Sets the window type, title, subtitle and message from a notification builder. overlay
     * selects TYPE_SYSTEM_ALERT so the dialog can sit over other apps, and otherwise
     * TYPE_APPLICATION is used. On Android the system-alert type needs the overlay permission.
     */
    static void applyWindowSettings(AppDialog dialog, String title, String msg, boolean overlay,
                                    AppPrefs prefs, NotifyBuilder builder) {
        Context context = dialog.getContext();
        int windowType = overlay ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION;

        dialog.getWindow().setType(windowType);

        // Only an overlay shown to a user who is not ad-free gets the app name prefixed. For
        // example, the title Upload becomes the app name followed by (Upload); otherwise the title
        // is left unchanged.
        if (overlay && !prefs.isAdFree())
            dialog.setTitle(context.getString(Resources2.String.app_name) + " (" + title + ")");

        String ticker = builder.getTicker();
        // The ticker text is preferred as the subtitle, falling back to the builder's title when
        // the ticker is null.
        dialog.setSubtitle(ticker == null ? builder.getTitle() : ticker);
        dialog.setMessage(msg);
    }
}
