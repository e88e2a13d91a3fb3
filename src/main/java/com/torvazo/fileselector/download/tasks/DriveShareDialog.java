/*
 * Lets the user share Google Drive items or revoke their permissions through dialogs, then does
 * the work on a background thread with Drive batch requests. shareItems checks each item's share
 * capability and hands the shareable ones, with their web links, to a caller callback.
 * showShareDialog builds the options form for such items, and its confirm step calls
 * startShareTask, which validates the input and starts a ShareTask. showPermissions lists one
 * item's permissions and starts a revoke-only ShareTask for a clicked entry. The shareTask field
 * allows one task at a time: it is set when a task is created and cleared when that task's run
 * ends, and each task reports its results into its own progress dialog before calling its
 * completion listener.
 */
package com.torvazo.fileselector.download.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;
import com.torvazo.common.AppDialog;
import com.torvazo.common.ClickListener;
import com.torvazo.common.Dialogs;
import com.torvazo.common.EventLog;
import com.torvazo.common.Logger;
import com.torvazo.common.MenuPopup;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.Settings2;
import com.torvazo.common.task.UpdateListener;
import com.torvazo.common.beans.ActionItem2;
import com.torvazo.common.beans.ChoiceItem;
import com.torvazo.common.beans.ListEntry;
import com.torvazo.common.beans.NotifyBuilder;
import com.torvazo.common.beans.TaskResult;
import com.torvazo.common.comps.SomeMoreLayout;
import com.torvazo.common.comps.TextSpinner;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.beans.DriveFileItem;
import com.torvazo.fileselector.operations.AppHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DriveShareDialog {

    private static final String TAG = DriveShareDialog.class.getName();

    /**
     * Replaced by ShareTask.attach with the context the task is attached to, so later dialogs,
     * strings and toasts use that context.
     */
    private Context context;
    /**
     * Created in ShareTask.attach, so it stays null until the first ShareTask is constructed; the
     * task posts all dialog and list updates through it instead of making them on its own thread.
     */
    private EventLog handler;
    private final Drive drive;

    /**
     * Becomes the completion listener of tasks started by startShareTask, and showPermissions
     * calls it after a successful revoke.
     */
    private Callbacks.Consumer<Settings2> listener;
    /**
     * The single task allowed at a time: startShareTask and the revoke click start nothing new
     * while it is set, and ShareTask.run clears it in its finally block.
     */
    private ShareTask shareTask;

    public DriveShareDialog(final Context context, final Drive drive) {
        this.context = context;
        this.drive = drive;
    }

    public void setListener(final Callbacks.Consumer<Settings2> listener) {
        this.listener = listener;
    }

    /**
     * Splits items by the Drive capability flag canShare, where a null flag counts as not
     * shareable. When every item can be shared, the callback gets the original array and a links
     * array in the same order. Otherwise a warning lists the names of the others, and the callback
     * is reached only through Continue. Example: with three items where the second lacks the
     * right, the list shows one name and Continue passes the first and third items with their two
     * links. Null or empty input returns with no dialog and no callback.
     */
    public void shareItems(final DriveFileItem[] items, final Callbacks.BiConsumer<DriveFileItem[], String[]> callback) {
        if (items == null || items.length == 0) {
            return;
        }
        List<DriveFileItem> shareable = new ArrayList<DriveFileItem>();
        List<String> notShareable = new ArrayList<String>();
        // Filled for every item, but only passed on in the branch where all items are shareable.
        String[] links = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            DriveFileItem item = items[i];
            File file = item.getFile();
            Boolean canShare = file.getCapabilities().getCanShare();
            links[i] = file.getWebViewLink();
            if (canShare != null && canShare) {
                shareable.add(item);
            }
            else {
                notShareable.add(item.getName());
            }
        }
        if (!notShareable.isEmpty()) {
            final AppDialog dialog = AppDialog.create(context, context.getString(R.string.warning));
            dialog.setMessage(context.getString(R.string.not_have_permission_to_share));
            List<ChoiceItem> choices = new ArrayList<ChoiceItem>();
            for (String name : notShareable) {
                choices.add(new ChoiceItem(name, null));
            }
            // Continue is offered only when something can be shared; it passes the shareable
            // subset with their links.
            if (!shareable.isEmpty()) {
                dialog.setPositiveButton(context.getString(R.string.continue_), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface di, int which) {
                        dialog.dismiss();
                        // Links are rebuilt for the subset so that their indices match the
                        // filtered item array.
                        String[] shareableLinks = new String[shareable.size()];
                        for (int i = 0; i < shareableLinks.length; i++) {
                            shareableLinks[i] = shareable.get(i).getFile().getWebViewLink();
                        }
                        callback.accept(shareable.toArray(new DriveFileItem[shareable.size()]), shareableLinks);
                    }
                });
            }
            com.torvazo.common.Dialogs.showBeanListDefault(dialog, choices);
        }
        else {
            callback.accept(items, links);
        }
    }

    /**
     * selectedRadio and role are positions in the choices and roles lists built below, and
     * startShareTask maps these same positions to Drive values; emails prefills the address field.
     * items and links are read in matching order, as shareItems produces them.
     */
    public void showShareDialog(final DriveFileItem[] items, final String[] links, int selectedRadio, int role, String emails) {
        // The order of these four entries fixes the indices used by the visibility listener below
        // and by startShareTask, so reordering them changes what each index means.
        List<ListEntry> choices = Arrays.asList(
            new ListEntry(
                AppHelper.getImageIconDrawable(context, R.drawable.ic_public), 
                context.getString(R.string.public_on_the_web), 
                context.getString(R.string.public_on_the_web_description), 
                null).setChecked(true), 
            new ListEntry(
                AppHelper.getImageIconDrawable(context, R.drawable.ic_link), 
                context.getString(R.string.anyone_with_the_link), 
                context.getString(R.string.anyone_with_the_link_description), 
                null), 
            new ListEntry(
                AppHelper.getImageIconDrawable(context, R.drawable.ic_account_circle), 
                context.getString(R.string.specific_people), 
                context.getString(R.string.specific_people_description), 
                null), 
            new ListEntry(
                AppHelper.getImageIconDrawable(context, R.drawable.ic_lock), 
                context.getString(R.string.do_not_share), 
                context.getString(R.string.do_not_share_description), 
                null)
        );
        // Positions 0, 1 and 2 become writer, commenter and reader in startShareTask.
        List<String> roles = Arrays.asList(context.getString(R.string.can_edit), 
            context.getString(R.string.can_comment), 
            context.getString(R.string.can_view));
        final AppDialog dialog = AppDialog.create(context, context.getString(R.string.share_with_others));
        LinearLayout layout = (LinearLayout)View.inflate(context, R.layout.google_drive_share, null);

        LinearLayout linearLayoutRole = (LinearLayout)layout.findViewById(R.id.linearLayoutRole);
        LinearLayout linearLayoutSpecificPeople = (LinearLayout)layout.findViewById(R.id.linearLayoutSpecificPeople);
        LinearLayout linearLayoutMessage = (LinearLayout)layout.findViewById(R.id.linearLayoutMessage);

        SomeMoreLayout someMoreLayoutLinks = (SomeMoreLayout)layout.findViewById(R.id.someMoreLayoutLinks);
        someMoreLayoutLinks.setItems(links);
        // Tapping the links summary opens a list of every item with its web link. Each row has a
        // menu to copy that item's name and link, plus an edit entry when the file already carries
        // cached permissions.
        someMoreLayoutLinks.setOnClickListener(new ClickListener() {

            @Override
            public void onClick(View view) {
                final AppDialog itemsDialog = AppDialog.create(context, context.getString(R.string.items) + " (" + links.length + ")");
                List<ChoiceItem> choices = new ArrayList<ChoiceItem>();
                Drawable d = AppHelper.getImageIconDrawable(context, R.drawable.ic_more);
                for (int i = 0; i < items.length; i++) {
                    final DriveFileItem item = items[i];
                    String name = item.getName();
                    String link = item.getFile().getWebViewLink();
                    choices.add(new ChoiceItem().setTitle(name).setSubtitle(link).setEndIcon(d, new ClickListener() {

                        @Override
                        public void onClick(View view) {
                            List<ActionItem2> items2 = new ArrayList<ActionItem2>();
                            Drawable copy = AppHelper.getFileIconDrawable(context, R.drawable.ic_content_copy);
                            items2.add(new ActionItem2(copy, context.getString(R.string.copy), new Callbacks() {
                                @Override
                                public void run() {
                                    DriveShareDialog.copyLinks(context, false, item);
                                }
                            }));
                            // Permissions come from the file data already loaded and nothing is
                            // fetched here, so the edit entry appears only when that list is
                            // present and not empty.
                            final List<Permission> permissions = item.getFile().getPermissions();
                            if (permissions != null && !permissions.isEmpty()) {
                                Drawable edit = AppHelper.getFileIconDrawable(context, R.drawable.ic_edit);
                                items2.add(new ActionItem2(edit, context.getString(R.string.edit), new Callbacks() {
                                    @Override
                                    public void run() {
                                        showPermissions(item, permissions);
                                    }
                                }));
                            }
                            MenuPopup.show(MenuPopup.createFromItems(context, items2), view);
                        }
                    }));
                }
                com.torvazo.common.Dialogs.showBeanListDefault(itemsDialog, choices);
            }
        });

        ImageView imageViewCopyLinks = (ImageView)layout.findViewById(R.id.imageViewCopyLinks);
        imageViewCopyLinks.setOnClickListener(new ClickListener() {

            @Override
            public void onClick(View view) {
                // Copies every item, shared or not, because onlyShared is false.
                copyLinks(context, false, items);
            }
        });

        final TextSpinner spinnerType = (TextSpinner)layout.findViewById(R.id.spinnerType);
        // Index 3 (do not share) hides the role row because no role is sent, and only index 2
        // shows the address area.
        spinnerType.setOnTextSpinnerItemSelectedListener(new TextSpinner.ItemSelectedListener() {

            @Override
            public void onItemSelected(int pos) {
                linearLayoutRole.setVisibility(pos != 3 ? View.VISIBLE : View.GONE);
                linearLayoutSpecificPeople.setVisibility(pos == 2 ? View.VISIBLE : View.GONE);
            }
        });
        spinnerType.setOptionList(choices);
        spinnerType.setSelectedIndex(selectedRadio);

        final TextSpinner spinnerRole = (TextSpinner)layout.findViewById(R.id.spinnerRole);
        spinnerRole.setItemList(roles);
        spinnerRole.setSelectedIndex(role);

        final EditText editTextAddress = (EditText)layout.findViewById(R.id.editTextAddress);
        editTextAddress.setText(emails);

        ImageView imageViewClearEmails = (ImageView)layout.findViewById(R.id.imageViewClearEmails);
        imageViewClearEmails.setOnClickListener(new ClickListener() {

            @Override
            public void onClick(View view) {
                editTextAddress.setText("");
            }
        });

        final CheckBox checkBoxNotifyPeople = (CheckBox)layout.findViewById(R.id.checkBoxNotifyPeople);
        // Sets the message area to match the checkbox's starting state, since the listener below
        // only reacts to later changes.
        linearLayoutMessage.setVisibility(checkBoxNotifyPeople.isChecked() ? View.VISIBLE : View.GONE);
        checkBoxNotifyPeople.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                linearLayoutMessage.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        final EditText editTextMessage = (EditText)layout.findViewById(R.id.editTextMessage);
        dialog.setView(layout);

        // On confirm, the form values are read again; addresses, the notify flag and the message
        // are passed only for index 2, and are null or false otherwise. The boolean from
        // startShareTask is handed back to showConfirmNoTitle, and it is false only when
        // validation failed and a toast was shown.
        com.torvazo.common.Dialogs.showConfirmNoTitle(dialog, new Callbacks.Check() {

            @Override
            public boolean check() {
                int selectedRadio = spinnerType.getSelectedIndex();
                int role = spinnerRole.getSelectedIndex();
                String emails = selectedRadio == 2 ? editTextAddress.getText().toString() : null;
                boolean notifyPeople = selectedRadio == 2 && checkBoxNotifyPeople.isChecked();
                String message = selectedRadio == 2 ? editTextMessage.getText().toString() : null;
                return startShareTask(items, selectedRadio, role, emails, notifyPeople, message);
            }
        }, null);
        com.torvazo.common.Dialogs.addCancelButton(dialog, null);
        dialog.show();
    }

    /**
     * Turns the form indices into Drive permission fields and starts one ShareTask. The role is
     * mapped only when a type is set, so index 3 leaves both type and role null, which makes the
     * task revoke instead of create. Returns false after a toast when addresses are missing or one
     * is invalid. Returns true both when a task starts and, without starting anything, when a task
     * is already set.
     */
    public boolean startShareTask(DriveFileItem[] items, int selectedRadio, int role, String emails, boolean notifyPeople, String message) {
        // Options: 0 public on the web, 1 anyone with the link, 2 specific people, 3 do not share
        String type = null;
        String roleStr = null;
        boolean discovery = false;
        if (selectedRadio == 0) {
            type = "anyone";
            discovery = true;
        }
        else if (selectedRadio == 1) {
            type = "anyone";
            discovery = false;
        }
        else if (selectedRadio == 2) {
            // "specific" marks sharing with people; the address loop below gives each address its
            // own type: user, group or domain.
            type = "specific";
            discovery = false;
        }
        else if (selectedRadio == 3) {
            type = null;
            roleStr = null;
            discovery = false;
        }
        if (type != null) {
            // Any role index other than 0 or 1 falls back to reader.
            roleStr = role == 0 ? "writer" : role == 1 ? "commenter" : "reader";
        }
        String[] emailAddresses = null;
        String[] emailTypes = null;
        if (selectedRadio == 2) {
            if (StorageUtils.isNullOrEmpty(emails)) {
                StorageUtils.showToast(context, context.getString(R.string.invalid_address));
                return false;
            }
            emailAddresses = emails.split(",");
            emailTypes = new String[emailAddresses.length];
            for (int i = 0; i < emailAddresses.length; i++) {
                emailAddresses[i] = emailAddresses[i].trim();
                String email = emailAddresses[i];
                if (email.contains("@")) {
                    if (!StorageUtils.isValidEmail(email)) {
                        StorageUtils.showToast(context, context.getString(R.string.invalid_email) + ": " + email);
                        return false;
                    }
                    // A group when the domain part contains "googlegroups", otherwise a user.
                    emailTypes[i] = email.split("@")[1].contains("googlegroups") ? "group" : "user";
                }
                else {
                    if (!StorageUtils.isValidDomain(email)) {
                        StorageUtils.showToast(context, context.getString(R.string.invalid_domain) + ": " + email);
                        return false;
                    }
                    emailTypes[i] = "domain";
                }
            }
        }
        // Checked after validation, so invalid input still gets its toast while another task runs.
        if (shareTask != null) {
            return true;
        }
        shareTask = new ShareTask();
        shareTask.setShareItems(items);
        shareTask.setShareType(type);
        shareTask.setRole2(roleStr);
        shareTask.setAllowFileDiscovery2(discovery);
        shareTask.setEmails(emailAddresses, emailTypes);
        shareTask.setNotifyPeople(notifyPeople);
        shareTask.setMessage(message);
        // Share tasks get a Hide button; the revoke tasks from showPermissions don't.
        shareTask.setHideable(true);
        shareTask.setCompletionListener(listener);
        // The task is registered with TaskClipboard before its thread starts.
        TaskClipboard.getInstance().addTask(shareTask);
        shareTask.start();
        return true;
    }

    /**
     * Shows one item's permissions, each with a readable name and role label. Organizer and owner
     * rows get no remove icon; every other row can start a revoke task limited to that permission.
     * The dialog can't be cancelled, and a click does nothing while another task is set in
     * shareTask.
     */
    public void showPermissions(final DriveFileItem item, final List<Permission> permissions) {
        final AppDialog dialog = AppDialog.create(context, context.getString(R.string.permissions));
        dialog.setSubtitle(item.getName());
        dialog.setCancelable(false);

        List<ChoiceItem> items = new ArrayList<ChoiceItem>();
        Drawable d = AppHelper.getImageIconDrawable(context, R.drawable.ic_close);
        for (final Permission permission : permissions) {
            String role = permission.getRole();
            String name = getPermissionName(context, permission);
            String roleName = getPermissionRoleLabel(context, permission);
            ChoiceItem choice = new ChoiceItem(name, roleName);
            if (!"organizer".equals(role) && !"owner".equals(role)) {
                choice.setEndIcon(d, new ClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (shareTask == null) {
                            // No share type is set, so run() takes the revoke path for this single
                            // item, limited to the clicked permission.
                            shareTask = new ShareTask();
                            shareTask.setShareItems(new DriveFileItem[] { item });
                            shareTask.setRevokedPermission(permission);
                            shareTask.setAutoDismiss(true);
                            shareTask.setCompletionListener(new Callbacks.Consumer<Settings2>() {

                                @Override
                                public void accept(Settings2 t) {
                                    // Reacts only when the task finished without being cancelled
                                    // or failing and the removal succeeded. The removed entry is
                                    // dropped from the file's cached list and the dialog is
                                    // reopened while entries remain.
                                    if (t.getResult().isDone() && t.getSuccessCount() > 0) {
                                        dialog.dismiss();
                                        List<Permission> permissions = item.getFile().getPermissions();
                                        // Removes the same Permission object from the file's list,
                                        // so the reopened dialog and later revoke runs no longer
                                        // see it.
                                        permissions.remove(permission);
                                        if (!permissions.isEmpty()) {
                                            showPermissions(item, permissions);
                                        }
                                        if (listener != null) {
                                            listener.accept(t);
                                        }
                                    }
                                }
                            });
                            shareTask.start();
                        }
                    }
                });
            }
            items.add(choice);
        }
        com.torvazo.common.Dialogs.showBeanListDefault(dialog, items);
    }

    /**
     * Anyone-type permissions have no person to name, so they are labelled by their discovery
     * flag, with null read as false; every other type shows the permission's display name.
     */
    public static String getPermissionName(final Context context, final Permission permission) {
        return "anyone".equals(permission.getType()) ? 
            ((permission.getAllowFileDiscovery() != null ? permission.getAllowFileDiscovery().booleanValue() : false) ? 
                context.getString(R.string.public_on_the_web) : 
                context.getString(R.string.anyone_with_the_link))
            : permission.getDisplayName();
    }

    /**
     * Maps organizer, owner, writer and commenter to their labels; every other value, including
     * reader and null, gets the can view label.
     */
    public static String getPermissionRoleLabel(final Context context, final Permission permission) {
        String role = permission.getRole();
        return "organizer".equals(role) ? context.getString(R.string.organizer) :
            ("owner".equals(role) ? context.getString(R.string.owner) :
                ("writer".equals(role) ? context.getString(R.string.can_edit) :
                    ("commenter".equals(role) ? context.getString(R.string.can_comment) :
                        context.getString(R.string.can_view))));
    }

    /**
     * Copies name and web link pairs to the clipboard and shows a toast. With onlyShared, only
     * files whose shared flag is true are kept, and when none remain nothing is copied and no
     * toast appears. Example: items A and B give "A\nlinkA\n\nB\nlinkB", with a blank line between
     * pairs and none after the last.
     */
    public static void copyLinks(Context context, boolean onlyShared, DriveFileItem... items) {
        if (items == null || items.length == 0) {
            return;
        }
        DriveFileItem[] filteredItems = items;
        if (onlyShared) {
            List<DriveFileItem> filtered = new ArrayList<DriveFileItem>();
            for (int i = 0; i < items.length; i++) {
                DriveFileItem item = items[i];
                File file = item.getFile();
                if (file.getShared() != null && file.getShared()) {
                    filtered.add(item);
                }
            }
            filteredItems = filtered.toArray(new DriveFileItem[filtered.size()]);
            if (filteredItems.length == 0) {
                return;
            }
        }
        String links = "";
        for (int i = 0; i < filteredItems.length; i++) {
            DriveFileItem item = filteredItems[i];
            File file = item.getFile();
            links += item.getName() + "\n" + file.getWebViewLink();
            if (i < filteredItems.length - 1) {
                links += "\n\n";
            }
        }
        StorageUtils.copyToClipboard(context, links);
        StorageUtils.showToast(context, context.getString(R.string.copied_to_clipboard));
    }

    /**
     * Background thread that performs one create or revoke run and exposes its state through
     * Settings2. It owns a progress dialog whose list starts with a placeholder row and then gains
     * one row per finished request, and a NotifyBuilder whose texts describe the share type. The
     * setters are meant to be called before start(), since run reads these fields; a null
     * shareType selects the revoke path.
     */
    private class ShareTask extends Thread implements Settings2 {

        private final NotifyBuilder notification;
        /**
         * Holds the paused, done and elapsed values that run, cancelTask, finishShare and
         * isFinished share.
         */
        private final TaskResult progressState;
        private final String id;

        private DriveFileItem[] items;
        private String shareType;
        private String role;
        private String[] emails;
        private String message;
        private boolean allowFileDiscovery;
        private boolean notifyPeople;

        /**
         * Set only by showPermissions; limits a revoke run to the permission with this id.
         */
        private Permission revokedPermission;
        /**
         * Parallel to emails: user, group or domain for the address at the same index.
         */
        private String[] emailTypes;

        private boolean hideable;
        private boolean autoDismiss;
        private Callbacks.Consumer<Settings2> completionListener;

        private AppDialog dialog;
        private ChoiceItem progressItem;
        /**
         * Row 0 is the progress placeholder until finishShare removes it, and result rows follow
         * in completion order. The list is kept across attach calls, so a new dialog still shows
         * earlier results.
         */
        private final List<ChoiceItem> resultItems = new ArrayList<ChoiceItem>();

        private String currentItemName;
        private long startTime;
        /**
         * Number of steps: the item count for anyone, items times addresses for specific people,
         * and for revoking the sum computed in revokePermissions.
         */
        private int total;
        /**
         * Index of the current step, capped at total - 1 by onItemDone.
         */
        private int done;
        private int successCount;
        /**
         * Percentage computed by onItemDone; a revoke run holds it at -1 until revokePermissions
         * has counted its steps.
         */
        private int progress;

        private final Drawable okIcon;
        private final Drawable failIcon;
        /**
         * Set through apply and called with null after each visible change, so an outside view can
         * refresh.
         */
        private UpdateListener itemCallback;


        /**
         * attach runs here, which also creates the outer handler and the dialog that the rest of
         * the task posts to.
         */
        public ShareTask() {
            progressState = new TaskResult<>();
            id = UUID.randomUUID().toString();
            notification = new NotifyBuilder(context)
                .setAllTexts(context.getString(R.string.share))
                .setSyncAndCancelIcons(R.drawable.ic_notif_share)
                .setWarningIcon(R.drawable.ic_notif_alert)
                .setTaskBarIcon(R.drawable.ic_share);
            okIcon = AppHelper.getImageIconDrawable(context, R.drawable.ic_check);
            failIcon = AppHelper.getImageIconDrawable(context, R.drawable.ic_close);
            attach(context);
        }

        @Override
        public void run() {
            startTime = System.currentTimeMillis();
            try {
                // total starts as the item count, and the branches below adjust it.
                total = items.length;
                String shareTypeLabel;
                if ("anyone".equals(shareType)) {
                    // Link sharing sends no email, so the message and notify flag are cleared
                    // whatever the caller set.
                    message = null;
                    notifyPeople = false;
                    if (allowFileDiscovery) {
                        shareTypeLabel = context.getString(R.string.public_on_the_web);
                    }
                    else {
                        shareTypeLabel = context.getString(R.string.anyone_with_the_link);
                    }
                }
                else if (shareType != null) {
                    // One request per item per address: for example, 2 items and 3 addresses give
                    // 6 steps.
                    total *= emails.length;
                    shareTypeLabel = context.getString(R.string.share_with_others);
                }
                else {
                    // No share type: revoke the existing permissions
                    role = null;
                    emails = null;
                    message = null;
                    notifyPeople = false;
                    allowFileDiscovery = false;
                    // total and progress are placeholders until revokePermissions counts the
                    // removable permissions.
                    total = 0;
                    progress = -1;
                    shareTypeLabel = context.getString(R.string.do_not_share);
                    notification.setAllTexts(context.getString(R.string.revoking_permissions));
                }
                String tagLine = context.getString(R.string.type) + ": " + shareTypeLabel;
                notification.setContentText(tagLine)
                    .setSummary(shareTypeLabel)
                    .setTag(tagLine);

                // Reads the first item, so items must not be empty here.
                currentItemName = items[0].getName();
                // Dialog work is posted through handler instead of being done on this worker
                // thread.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dialog.setTitle(notification.getTitle());
                        showHideButton();
                        showDialog();
                        if (itemCallback != null) {
                            itemCallback.onUpdate(null);
                        }
                    }
                });
                // Both paths report each request through onItemDone. It is called from the batch
                // callbacks during execute, or directly when queueing fails or an item has nothing
                // to delete.
                if (shareType != null) {
                    createPermissions(new ShareResultListener() {
                        @Override
                        public void notifyResult(boolean ok, ShareCallback callback) {
                            onItemDone(ok, callback);
                        }
                    });
                }
                else {
                    revokePermissions(new ShareResultListener() {
                        @Override
                        public void notifyResult(boolean ok, ShareCallback callback) {
                            onItemDone(ok, callback);
                        }
                    });
                }
                // Reached only when no exception was thrown, and marks the run done unless it was
                // cancelled; finishShare reads this flag to choose canceled, failed or complete.
                progressState.setDone(!progressState.isPaused());
            } catch (Exception ex) {
                Logger.error(TAG, "share failed", ex);
            } finally {
                // Runs after success, cancel and failure alike. Clearing shareTask lets a new task
                // start, and storing the elapsed time is what makes isFinished return true.
                finishShare();
                shareTask = null;
                progressState.setElapsedMillis(System.currentTimeMillis() - startTime);
            }
        }

        @Override
        public String getTaskId() {
            return id;
        }

        @Override
        public TaskResult getResult() {
            return progressState;
        }

        @Override
        public NotifyBuilder getNotifyBuilder() {
            return notification;
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public String getTitle() {
            return currentItemName;
        }

        @Override
        public int getProgress() {
            return progress;
        }

        @Override
        public int getItemCount() {
            return total;
        }

        @Override
        public int getCurrentIndex() {
            return done;
        }

        @Override
        public int getSuccessCount() {
            return successCount;
        }

        @Override
        public boolean hasWarning() {
            return false;
        }

        @Override
        public String getWarning() {
            return null;
        }

        @Override
        public boolean isFinished() {
            // Finished once run has stored its elapsed time.
            return progressState.isElapsedKnown();
        }

        @Override
        public void showDialog() {
            // The dialog is not shown twice.
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }

        /**
         * Rebinds the task to a context: it updates the outer context, replaces handler and
         * dialog, and reuses resultItems so a new dialog keeps the rows already reported. The
         * placeholder row is created only when the list is empty; otherwise it is taken back from
         * index 0.
         */
        @Override
        public void attach(Context context) {
            DriveShareDialog.this.context = context;
            handler = new EventLog(context);
            dialog = AppDialog.create(context, notification.getTitle());
            dialog.setCancelable(false);
            if (resultItems.isEmpty()) {
                progressItem = new ChoiceItem().setTitle(context.getString(R.string.sending_requests) + " ..");
                resultItems.add(progressItem);
            }
            else {
                progressItem = resultItems.get(0);
            }
            dialog.setBeanItems(resultItems);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling after the run has stored its elapsed time does nothing.
                    if (!progressState.isElapsedKnown()) {
                        cancelTask();
                    }
                }
            });
            dialog.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Goes through the dialog's cancel, so the check in the cancel listener
                    // decides whether the task is cancelled.
                    ShareTask.this.dialog.cancel();
                }
            });
            showHideButton();
        }

        @Override
        public void cancelTask() {
            progressState.setPaused(true);
        }

        @Override
        public void apply(UpdateListener t) {
            itemCallback = t;
        }

        @Override
        public ClickListener getClickListener() {
            return null;
        }

        public void setShareItems(DriveFileItem... shareItems) {
            this.items = shareItems;
        }

        public void setShareType(String shareType) {
            this.shareType = shareType;
        }

        public void setRole2(String role) {
            this.role = role;
        }

        public void setEmails(String[] emails, String[] emailTypes) {
            this.emails = emails;
            this.emailTypes = emailTypes;
        }

        public void setRevokedPermission(Permission revokedPermission) {
            this.revokedPermission = revokedPermission;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setAllowFileDiscovery2(boolean allow) {
            this.allowFileDiscovery = allow;
        }

        public void setNotifyPeople(boolean notifyPeople) {
            this.notifyPeople = notifyPeople;
        }

        public void setHideable(boolean hideable) {
            this.hideable = hideable;
        }

        public void setAutoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
        }

        public void setCompletionListener(final Callbacks.Consumer<Settings2> completionListener) {
            this.completionListener = completionListener;
        }

        /**
         * Hide only dismisses the dialog while the task keeps running. The button is added only
         * for hideable tasks whose elapsed time is not yet stored.
         */
        private void showHideButton() {
            if (hideable && !progressState.isElapsedKnown()) {
                dialog.setPositiveButton(context.getString(R.string.hide), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ShareTask.this.dialog.dismiss();
                    }
                });
            }
        }

        /**
         * Queues every create request into one batch and sends it with a single execute, during
         * which the callbacks report each result. For specific people, each address gets its own
         * permission per item, using the type startShareTask chose for it; for anyone, one
         * permission per item carries the discovery flag. Nothing is sent when the task was
         * cancelled or nothing was queued. A failed execute is logged and rethrown, so run treats
         * the whole task as failed.
         */
        private void createPermissions(final ShareResultListener listener) throws IOException {
            Permission content = null;
            BatchRequest batch = drive.batch();
            for (int i = 0; i < items.length && !progressState.isPaused(); i++) {
                if (!"anyone".equals(shareType)) {
                    for (int j = 0; j < emails.length; j++) {
                        if (progressState.isPaused()) {
                            break;
                        }
                        String emailAddress = emails[j].trim();
                        content = new Permission().setType(emailTypes[j]).setRole(role);
                        if ("user".equals(emailTypes[j]) || "group".equals(emailTypes[j])) {
                            content.setEmailAddress(emailAddress);
                        }
                        else if ("domain".equals(emailTypes[j])) {
                            content.setDomain(emailAddress);
                            // For domains the discovery flag is passed through; startShareTask
                            // sets it to false for specific people.
                            content.setAllowFileDiscovery(allowFileDiscovery);
                        }
                        createPermission(i, batch, content, listener);
                    }
                }
                else {
                    content = new Permission().setType(shareType).setRole(role)
                        .setAllowFileDiscovery(Boolean.valueOf(allowFileDiscovery));
                    createPermission(i, batch, content, listener);
                }
            }
            try {
                if (!progressState.isPaused() && batch.size() > 0) {
                    batch.execute();
                }
            } catch(IOException ex) {
                Logger.error(TAG, "request failed: items=" + Arrays.toString(items), ex);
                throw ex;
            }
        }

        /**
         * Builds the callback that carries the item index and a result label, then queues the
         * create call. The label is display text naming the audience, address or domain, not a
         * URL. If queueing throws, the failure is reported at once, so the step is still counted.
         */
        private void createPermission(int index, BatchRequest batch, Permission content, final ShareResultListener listener) {
            final DriveFileItem item = items[index];
            final ShareCallback cb = new ShareCallback<Permission>() {
                public void handleResult(boolean ok) {
                    listener.notifyResult(ok, this);
                }
            };
            cb.setIndex(index);
            cb.setItem(item);
            if ("anyone".equals(shareType)) {
                if (allowFileDiscovery) {
                    cb.setLink(context.getString(R.string.public_on_the_web));
                }
                else {
                    cb.setLink(context.getString(R.string.share_with) + " " + context.getString(R.string.anyone_with_the_link));
                }
            }
            else if ("domain".equals(content.getType())) {
                cb.setLink(context.getString(R.string.share_with) + " " + content.getDomain());
            }
            else {
                cb.setLink(context.getString(R.string.share_with) + " " + content.getEmailAddress());
            }
            try {
                // Only the id field is requested. The notify flag and message decide whether Drive
                // sends the recipients an email.
                drive.permissions().create(item.getFile().getId(), content)
                    .setFields("id").setSendNotificationEmail(notifyPeople)
                    .setEmailMessage(message).queue(batch, cb);
            } catch (IOException ex) {
                Logger.error(TAG, "create permission failed: item=" + item + ", permission=" + content, ex);
                listener.notifyResult(false, cb);
            }
        }

        /**
         * Revokes in two passes. The first collects, per item id, the permissions that may be
         * removed: those that are not organizer or owner, and only the chosen one when
         * revokedPermission is set. The step count adds one per permission and one for an item
         * with none, so item A with two removable permissions and item B with only an owner give a
         * total of 3. The second pass queues the deletes into one batch and reports items with
         * nothing to remove as done.
         */
        private void revokePermissions(final ShareResultListener listener) throws IOException {
            BatchRequest batch = drive.batch();
            Map<Object, List<Permission>> map = new HashMap<Object, List<Permission>>();
            int permissions = 0;
            for (int i = 0; i < items.length && !progressState.isPaused(); i++) {
                DriveFileItem item = items[i];
                List<Permission> itemPermissions = item.getFile().getPermissions();
                List<Permission> list = new ArrayList<Permission>();
                if (itemPermissions != null) {
                    for (Permission permission : itemPermissions) {
                        String role = permission.getRole();
                        if ("organizer".equalsIgnoreCase(role) || "owner".equalsIgnoreCase(role)) {
                            continue;
                        }
                        // With a revoked permission set, only that one is removed.
                        if (revokedPermission != null && !revokedPermission.getId().equals(permission.getId())) {
                            continue;
                        }
                        list.add(permission);
                    }
                }
                map.put(item.getId(), list);
                // An item without removable permissions still counts as one step
                permissions += list.size() > 0 ? list.size() : 1;
            }
            // Replaces the placeholder total and progress set in run, and the posted update lets
            // the UI show the real count.
            total = permissions;
            progress = 0;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (itemCallback != null) {
                        itemCallback.onUpdate(null);
                    }
                }
            });
            for (int i = 0; i < items.length && !progressState.isPaused(); i++) {
                List<Permission> itemPermissions = map.get(items[i].getId());
                if (!itemPermissions.isEmpty()) {
                    for (Permission permission : itemPermissions) {
                        if (progressState.isPaused()) {
                            break;
                        }
                        revokePermission(i, batch, permission, listener);
                    }
                }
                else {
                    // With no permission, revokePermission reports success at once and the null
                    // batch is not used.
                    revokePermission(i, null, null, listener);
                }
            }
            try {
                if (!progressState.isPaused() && batch.size() > 0) {
                    batch.execute();
                }
            } catch(IOException ex) {
                Logger.error(TAG, "request failed: items=" + Arrays.toString(items), ex);
                throw ex;
            }
        }

        /**
         * Queues one delete, or reports success directly when the permission is null. The label
         * defaults to the not public text and names the permission when it has a display name.
         */
        private void revokePermission(int index, BatchRequest batch, Permission permission, final ShareResultListener listener) {
            DriveFileItem item = items[index];
            final ShareCallback cb = new ShareCallback<Void>() {
                public void handleResult(boolean ok) {
                    listener.notifyResult(ok, this);
                }
            };
            cb.setIndex(index);
            cb.setItem(item);
            cb.setLink(context.getString(R.string.not_public));
            if (permission != null) {
                if (permission.getDisplayName() != null) {
                    cb.setLink(context.getString(R.string.not_share_with) + " " + permission.getDisplayName());
                }
                try {
                    drive.permissions().delete(item.getFile().getId(), permission.getId())
                        .setFields("id").queue(batch, cb);
                } catch (IOException ex) {
                    Logger.error(TAG, "list/delete permissions failed: " + item + ", permission=" + permission, ex);
                    listener.notifyResult(false, cb);
                }
            }
            else {
                listener.notifyResult(true, cb);
            }
        }

        /**
         * Records one finished step: it counts successes, appends the error text to failed rows,
         * recomputes the percentage, and advances done and the current item name. Example with
         * total 4: the first result gives round(1 / 0.04) = 25 and the fourth gives 100. done
         * moves up on every step except the last step of the last item, so it ends at total - 1.
         * The row is added through handler, like the other dialog updates.
         */
        private void onItemDone(boolean ok, ShareCallback cb) {
            Drawable iconDrawable = ok ? okIcon : failIcon;
            String text = cb.getItemName();
            String tagLine = cb.getLink();
            if (ok) {
                successCount++;
            }
            else {
                tagLine += "\n" + cb.getErrorMessage();
            }
            final ChoiceItem choice = new ChoiceItem(iconDrawable, text, tagLine, null);
            double step = (total / 100.0);
            progress = (int)Math.round((done + 1) / step);
            if (done < total - 1 || cb.getIndex() < items.length - 1) {
                done++;
                if (cb.getIndex() < items.length - 1) {
                    // Shows the name of the item after the one just reported.
                    currentItemName = items[cb.getIndex() + 1].getName();
                }
            }
            handler.post(new Runnable() {

                @Override
                public void run() {
                    resultItems.add(choice);
                    progressItem.notifyAdapter();
                    if (itemCallback != null) {
                        itemCallback.onUpdate(null);
                    }
                }
            });
        }

        /**
         * Chooses the final status from the flags: paused means canceled, not done means an
         * exception ended run, and otherwise the run is complete. Through handler, an auto-dismiss
         * task (the revoke task from showPermissions) closes its dialog, while other tasks drop
         * the Hide button and the placeholder row so only results remain. A toast ending in
         * "(3/4)" would mean three successes out of four steps, and then the completion listener
         * receives this task.
         */
        private void finishShare() {
            String statusMsg;
            if (progressState.isPaused()) {
                statusMsg = notification.getCanceledText();
            }
            else if (!progressState.isDone()) {
                statusMsg = notification.getFailedText();
            }
            else {
                statusMsg = notification.getCompleteText();
            }
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (autoDismiss) {
                        dialog.dismiss();
                    }
                    else {
                        dialog.updateButton(DialogInterface.BUTTON_POSITIVE, null);
                        ChoiceItem progressItem = resultItems.remove(0);
                        progressItem.notifyAdapter();
                    }
                    if (itemCallback != null) {
                        itemCallback.onUpdate(null);
                    }
                    StorageUtils.showToast(context, statusMsg + " (" + successCount + "/" + total + ")");
                    if (completionListener != null) {
                        completionListener.accept(ShareTask.this);
                    }
                }
            });
        }
    }

    /**
     * Adapts a Drive batch callback to one boolean result: a failure keeps the Google error for
     * the row text and reports false, and a success reports true. Subclasses pass the result on
     * through handleResult together with this callback, so onItemDone can read its index, item and
     * label.
     */
    private abstract class ShareCallback<T> extends JsonBatchCallback<T> {

        private int index = -1;
        private DriveFileItem item;
        private String link;
        private GoogleJsonError error;
        private HttpHeaders headers;

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setItem(DriveFileItem item) {
            this.item = item;
        }
        
        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public String getItemName() {
            return item != null ? item.getName() : null;
        }

        /**
         * Falls back to a generic message when no Google error was stored, as when queueing failed
         * before the request was sent.
         */
        public String getErrorMessage() {
            return error != null ? error.getMessage() : context.getString(R.string.not_possible_share_file);
        }

        @Override
        public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders) {
            error = e;
            headers = responseHeaders;
            handleResult(false);
        }

        @Override
        public void onSuccess(T t, HttpHeaders responseHeaders) {
            headers = responseHeaders;
            handleResult(true);
        }

        public abstract void handleResult(boolean ok);
    }

    /**
     * Connects request callbacks to the task; run routes both create and revoke results to
     * onItemDone.
     */
    private interface ShareResultListener {

        void notifyResult(boolean ok, ShareCallback cb);

    }
}
