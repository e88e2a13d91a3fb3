package com.torvazo.common;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import com.torvazo.common.task.Callbacks;

import java.util.LinkedList;

/**
 * Write access to secondary storage volumes (SD cards) from API 21 on: the user grants a volume
 * the app can't write by choosing its root in the system folder picker, and the grant is kept.
 * Requests are queued and settled one at a time; each callback runs once its request is settled,
 * granted or not, and at once when no access is needed. The host passes its activity results to
 * handleActivityResult.
 */
public class ActivityHelper {

    private static final int REQUEST_CODE = 4301;

    private final Activity activity;
    private final LinkedList<Request> queue = new LinkedList<Request>();
    private Request current;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the folder picker at once when the file's volume needs access. The callback may be
     * null.
     */
    public void queueAfterCheck(FileRef file, Callbacks callback) {
        queue.add(new Request(file, callback, false));
        next();
    }

    /**
     * Like queueAfterCheck, but first asks the user whether to grant access; declining settles the
     * request.
     */
    public void queueAfterConfirm(FileRef file, Callbacks callback) {
        queue.add(new Request(file, callback, true));
        next();
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || current == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri tree = data.getData();
            if (isRootOf(tree, current.volume)) {
                activity.getContentResolver().takePersistableUriPermission(tree,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                StorageUtils.showToast(activity, activity.getString(Resources2.String.permission_granted));
            } else {
                StorageUtils.showToast(activity, activity.getString(Resources2.String.not_selected_correct_directory));
            }
        }
        settle();
    }

    /**
     * Starts the next request that needs access; requests that don't are settled on the way.
     */
    private void next() {
        while (current == null && !queue.isEmpty()) {
            Request request = queue.poll();
            request.volume = findVolume(request.file);
            if (request.volume == null || !needsAccess(request.volume)) {
                if (request.callback != null) {
                    request.callback.run();
                }
            } else {
                current = request;
                if (request.confirm) {
                    confirm();
                } else {
                    StorageUtils.showToast(activity, activity.getString(Resources2.String.please_grant_writing_permission_to)
                            + " " + request.volume.getAbsolutePath());
                    openPicker();
                }
            }
        }
    }

    private void confirm() {
        AppDialog dialog = AppDialog.create(activity, activity.getString(Resources2.String.confirmation),
                activity.getString(Resources2.String.please_grant_writing_permission_to) + "\n" + current.volume.getAbsolutePath());
        Dialogs.showConfirm(dialog, null, new Callbacks.Check() {
            @Override
            public boolean check() {
                openPicker();
                return true;
            }
        }, null, new Callbacks() {
            @Override
            public void run() {
                settle();
            }
        });
    }

    private void openPicker() {
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_CODE);
    }

    private void settle() {
        Request request = current;
        current = null;
        if (request.callback != null) {
            request.callback.run();
        }
        next();
    }

    /**
     * The secondary storage root holding the file, or null when it is on none.
     */
    private FileRef findVolume(FileRef file) {
        for (FileRef root : StorageLocations.getSecondaryStorages(activity)) {
            if (root.equals(file) || FileUtils.isAncestorOf(root, file)) {
                return root;
            }
        }
        return null;
    }

    private boolean needsAccess(FileRef volume) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || volume.canWrite()) {
            return false;
        }
        for (UriPermission permission : activity.getContentResolver().getPersistedUriPermissions()) {
            if (permission.isWritePermission() && isRootOf(permission.getUri(), volume)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A volume's root folder has the document id "VOLUME-NAME:" in the external storage provider.
     */
    private static boolean isRootOf(Uri tree, FileRef volume) {
        return (volume.getName() + ":").equals(DocumentsContract.getTreeDocumentId(tree));
    }

    private static class Request {
        final FileRef file;
        final Callbacks callback;
        final boolean confirm;
        FileRef volume;

        Request(FileRef file, Callbacks callback, boolean confirm) {
            this.file = file;
            this.callback = callback;
            this.confirm = confirm;
        }
    }
}
