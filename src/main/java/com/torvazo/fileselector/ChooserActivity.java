/*
 * Shows a file or folder picker and returns the user's choice to the calling activity as its
 * result. onCreate wires the header and footer buttons with the see, add and done icons disabled.
 * Once storage permission is held or granted through EasyPermissions, showChooser reads the
 * launching intent into a ChooserConfig, creates a local or Google Drive chooser fragment and
 * posts its placement. When the fragment reports back through showFragment, a done-state listener
 * enables the done button and updates the selection count. Done, cancel and back all end in
 * finish, which packs the selection as URIs for the local file system or as item ids for remote
 * storage.
 */
package com.torvazo.fileselector;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvazo.common.ClickListener;
import com.torvazo.common.FileRef;
import com.torvazo.common.FileUtils;
import com.torvazo.common.Logger;
import com.torvazo.common.MenuPopup;
import com.torvazo.common.StorageLocations;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.beans.ActionItem2;
import com.torvazo.common.beans.FileItem;
import com.torvazo.common.comps.ChooserView;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.ChooserFilter;
import com.torvazo.common.task.DoneState;
import com.torvazo.fileselector.beans.ChooserConfig;
import com.torvazo.fileselector.model.FragmentHost;
import com.torvazo.fileselector.model.NavAction;
import com.torvazo.fileselector.model.StorageType;
import com.torvazo.fileselector.operations.AppHelper;
import com.torvazo.fileselector.operations.FileSelectorMenus;
import com.torvazo.fileselector.operations.ViewUtils;
import com.torvazo.fileselector.chooser.explorer.ChooserFragment;
import com.torvazo.fileselector.gdrive.GoogleDriveExplorer;
import com.torvazo.fileselector.screens.FolderFragment;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class ChooserActivity extends BaseActivity implements FragmentHost, EasyPermissions.PermissionCallbacks {

    private static final String TAG = ChooserActivity.class.getName();

    private LinearLayout parentLayout;
    private TextView selectionLabel;
    private ImageView seeButton;
    private ImageView addButton;
    private ImageView cancelButton;
    private ImageView doneButton;

    /**
     * Raw list holding Uri items for the file system or String ids for remote types; null or empty
     * makes finish report RESULT_CANCELED.
     */
    private ArrayList selection;
    private ChooserFragment chooserFragment;
    private ChooserConfig chooserConfig;
    /**
     * Defaults to the local file system; readIntent overwrites it from the "chooser-type" extra,
     * and finish echoes it back to the caller.
     */
    private StorageType chooserType = StorageType.FILE_SYSTEM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chooser);

        this.parentLayout = findViewById(R.id.linearLayoutParent);
        this.headerLayout = findViewById(R.id.headerLayout);
        this.footerLayout = findViewById(R.id.footerLayout);
        this.selectionLabel = findViewById(R.id.toolBarSelection);
        this.seeButton = findViewById(R.id.toolBarSee);
        this.addButton = findViewById(R.id.toolBarAdd);
        this.cancelButton = findViewById(R.id.footBarCancel);
        this.doneButton = findViewById(R.id.footBarDone);

        // --- preliminary configuration, before intent resolve & fragment set ---
        // remove selection label from its parent, it is shown in the header when needed
        ((ViewGroup) selectionLabel.getParent()).removeView(selectionLabel);

        this.selectionLabel.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                FileSelectorMenus.showSelectionMenu(chooserFragment.getChooserView(), selectionLabel);
            }
        });
        this.seeButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                // Guarded because the fragment may not have a chooser view yet, in which case the
                // sort menu is not shown.
                if (chooserFragment.getChooserView() != null)
                    FileSelectorMenus.showViewAndSortMenu(chooserFragment.getChooserView(), seeButton, true);
            }
        });

        this.addButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                // The popup items are rebuilt on every tap, so the list follows the config that
                // readIntent built.
                List<ActionItem2> items = new ArrayList<>();
                // Folders-only mode, which the folder intent types set, offers only folder creation.
                if (!chooserConfig.isOnlyDirs()) {
                    Drawable drawable = AppHelper.getFileIconDrawable(ChooserActivity.this, R.drawable.ic_file);
                    items.add(new ActionItem2(drawable, getString(R.string.add_file), new Callbacks() {
                        @Override
                        public void run() {
                            FileSelectorMenus.showNewItemNameDialog(ChooserActivity.this, false, new Callbacks.Predicate<String>() {
                                @Override
                                public boolean test(String o) {
                                    if (!FileUtils.isValidFileName(o)) {
                                        StorageUtils.showToast(ChooserActivity.this, getString(R.string.invalid_file_name_avoids_these_chars) + ":\n\t " + FileUtils.getInvalidCharsString());
                                        return false;
                                    }
                                    // The typed name is checked first, so createItem only receives
                                    // names that pass isValidFileName.
                                    return chooserFragment.createItem(o, false);
                                }
                            });
                        }
                    }));
                }

                Drawable drawable = AppHelper.getFileIconDrawable(ChooserActivity.this, R.drawable.ic_folder);
                items.add(new ActionItem2(drawable, getString(R.string.add_folder), new Callbacks() {
                    @Override
                    public void run() {
                        FileSelectorMenus.showNewItemNameDialog(ChooserActivity.this, true, new Callbacks.Predicate<String>() {
                            @Override
                            public boolean test(String o) {
                                // Same name check as the file entry; the boolean passed to
                                // showNewItemNameDialog and createItem is true here for a folder
                                // and false in the file entry above.
                                if (!FileUtils.isValidFileName(o)) {
                                    StorageUtils.showToast(ChooserActivity.this, getString(R.string.invalid_file_name_avoids_these_chars) + ":\n\t " + FileUtils.getInvalidCharsString());
                                    return false;
                                }
                                return chooserFragment.createItem(o, true);
                            }
                        });
                    }
                }));

                MenuPopup.show(MenuPopup.createFromItems(ChooserActivity.this, items), addButton);
            }
        });

        this.cancelButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the selection makes finish return RESULT_CANCELED even if items were
                // ticked.
                selection = null;
                finish();
            }
        });
        this.doneButton.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is computed before finish, which reads it to choose the result
                // code and extras.
                selection = getResultSelection();
                finish();
            }
        });
        // These stay disabled until showFragment confirms a chooser view exists; done then follows
        // the view's done state.
        ViewUtils.setIconEnabled(seeButton, false);
        ViewUtils.setIconEnabled(addButton, false);
        ViewUtils.setIconEnabled(doneButton, false);

        this.applyChooserSize(getResources().getConfiguration().orientation);

        // The chooser only appears with write access to external storage; otherwise the request
        // with code 19 continues in onPermissionsGranted or onPermissionsDenied.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showChooser();
        } else {
            // Ask for one permission
            EasyPermissions.requestPermissions(this,
                    getString(R.string.this_app_needs_to_access_your_storage),
                    19,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The width cap is recomputed because the screen width changes with rotation.
        this.applyChooserSize(newConfig.orientation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Fragments start their requests from this activity, so their results arrive here.
        chooserFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // When the fragment reports isCancelled as true the press is swallowed and the activity
        // stays; otherwise the selection is dropped and the default back handling finishes with
        // RESULT_CANCELED.
        if (!this.chooserFragment.isCancelled()) {
            this.selection = null;
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // Every result, even a cancel, carries the chooser-type code so the caller can tell how to
        // read the payload.
        Intent intent = new Intent();
        intent.putExtra("chooser-type", chooserType.code);
        if (this.selection == null || this.selection.size() <= 0) {
            setResult(Activity.RESULT_CANCELED, intent);
        } else {
            putResultExtras(intent);
            setResult(Activity.RESULT_OK, intent);
        }
        super.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions; fragment requests were answered by super.
        if (requestCode == 19) EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only the storage request (19) reaches here.
        this.showChooser();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Denial ends the activity; finish then returns RESULT_CANCELED because no selection was
        // made.
        StorageUtils.showToast(this, getString(R.string.this_app_can_not_work_without_required_permissions));
        finish();
    }

    @Override
    public void showFragment(Fragment fragment) {
        // Called by the fragment through FragmentHost once it is shown; a null chooser view means
        // creation failed and the activity closes.
        if (this.chooserFragment.getChooserView() == null) {
            // error creating chooser
            finish();
        } else {
            ViewUtils.setIconEnabled(this.seeButton, true);
            ViewUtils.setIconEnabled(this.addButton, true);

            this.chooserFragment.getChooserView().setOnDoneStateListener(new ChooserView.DoneStateListener() {
                @Override
                public void onDoneStateChanged(DoneState doneState) {
                    // Done can only be pressed in the DONE state; any other state also hides the
                    // count label.
                    ViewUtils.setIconEnabled(doneButton, doneState == DoneState.DONE);
                    // The count label only appears when the config's multi-select flag is set,
                    // which readIntent sets for the "multiple" intent types.
                    if (doneState == DoneState.DONE && chooserConfig.isMultiSelect()) {
                        // Example: 3 of 12 items ticked gives the selection string followed by "
                        // (3/12)".
                        selectionLabel.setText(getString(R.string.selection) + " (" + chooserFragment.getChooserView().getSelectionCount() + "/" + chooserFragment.getChooserView().getCount() + ")");
                        headerLayout.setLeftView(selectionLabel);
                    } else {
                        headerLayout.clearLeftView();
                    }
                }
            });
        }
    }

    @Override
    public void onLoadFailed() {
        this.finish();
    }

    /**
     * Caps the chooser panel width at 560dp when the screen, less a 20dp margin, is wider;
     * otherwise the panel fills its parent. Example at 2 px per dp: a 1440px screen leaves 1400,
     * which exceeds 1120, so the width is 1120px; a 1080px screen leaves 1040, so MATCH_PARENT is
     * used.
     */
    private void applyChooserSize(int orientation) {
        // change chooser size
        Point size = StorageUtils.getScreenSize(this);
        int interval = StorageUtils.dpToPx(getResources(), 20);
        int availableWidth = size.x - interval;
        int maxWidth = StorageUtils.dpToPx(getResources(), 560);
        Logger.info(TAG, "Setting chooser size: screenSize=" + size + ", maxWidth=" + maxWidth);

        if (availableWidth > maxWidth) {
            parentLayout.getLayoutParams().width = maxWidth;
        } else {
            parentLayout.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        }
    }

    private void showChooser() {
        // readIntent must run first because it creates chooserFragment and chooserConfig, which
        // the next lines use.
        this.readIntent(this.getIntent());

        Bundle args = new Bundle();
        args.putParcelable("chooser-config", this.chooserConfig);
        this.chooserFragment.setMode(NavAction.NONE, args);

        // Placement is posted to the main handler and committed allowing state loss, so the commit
        // does not throw if the activity state has already been saved.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // place the chooser fragment in the activity layout
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                ft.replace(R.id.fragment_container, chooserFragment, null);
                ft.commitAllowingStateLoss();
            }
        });
    }

    private void readIntent(Intent intent) {
        // An unknown code maps to null and falls back to FILE_SYSTEM with a warning; a missing
        // extra keeps the current type.
        this.chooserType = StorageType.fromCode(intent.getIntExtra("chooser-type", this.chooserType.code));
        if (this.chooserType == null) {
            this.chooserType = StorageType.FILE_SYSTEM;
            Logger.warn(TAG, "Unk. chooser type!");
        }
        // The fragment is created before the config is built and only receives that config later,
        // through showChooser's setMode call.
        this.chooserFragment = this.createChooserFragment();

        // default config
        this.chooserConfig = new ChooserConfig(ChooserFilter.ONLY_FILES, null, null);
        this.chooserConfig.setFolderOnly(true);

        // filter, from types like file/<ext>[/multiple], any/<ext>[/multiple], folder/[multiple] or resource/folder
        String intentType = intent.getType();
        // A type matching none of the prefixes below leaves the default config untouched.
        if (intentType != null) {
            if (intentType.startsWith("file/") || intentType.startsWith("any/")) {
                // only files or both files and folders
                this.chooserConfig.setMode(intentType.startsWith("file/") ? ChooserFilter.ONLY_FILES : ChooserFilter.FILES_AND_DIRS);
                this.chooserConfig.setMultiple(true);
                String[] parts = intentType.split("/");
                if (parts.length > 1) {
                    if (!StorageUtils.isNullOrEmpty(parts[1]) && !parts[1].equals("*") && !parts[1].equals("multiple")) {
                        // specific filter ext
                        this.chooserConfig.setFilter(parts[1]);
                    }
                }
                // && binds tighter than ||, so "multiple" counts in either the second or the third
                // segment.
                if (parts.length > 1 && parts[1].equals("multiple") || parts.length > 2 && parts[2].equals("multiple")) {
                    // multiple
                    this.chooserConfig.setMultiSelect(true);
                }
            } else if (intentType.startsWith("folder/") || intentType.equals("resource/folder")) {
                // folders only
                this.chooserConfig.setMode(ChooserFilter.ONLY_DIRS);
                this.chooserConfig.setOnlyDirs(true);
                String[] parts = intentType.split("/");
                // "resource/folder" has "folder" as its second segment, so it stays single-select
                // and gets the select-this-folder default name.
                if (parts.length > 1 && parts[1].equals("multiple") || parts.length > 2 && parts[2].equals("multiple")) {
                    // multiple
                    this.chooserConfig.setMultiSelect(true);
                } else {
                    // set selection label
                    this.chooserConfig.setDefaultName(getString(R.string.select_this_folder));
                }
            }
        }

        // root
        String homePath = this.getRootPath(intent);
        if (homePath != null) {
            this.chooserConfig.setRootPath(homePath);
        }

        // current
        String currentPath = this.getCurrentPath(intent);
        if (currentPath != null) {
            this.chooserConfig.setCurrentPath(currentPath);
        }

        // title
        String title = intent.getStringExtra(Intent.EXTRA_TITLE);
        if (title == null) {
            // With no EXTRA_TITLE, only ONLY_FILES mode gets the file title; folder and mixed
            // modes both get the folder title.
            if (this.chooserConfig.getMode() == ChooserFilter.ONLY_FILES) {
                title = getString(R.string.select_file);
            } else {
                title = getString(R.string.select_folder);
            }
        }
        // caller
        String caller = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (caller == null) {
            // Falls back from EXTRA_SUBJECT to the calling app's label, then to the calling
            // activity's short class name; ".." remains if that lookup throws, as it does when
            // getCallingActivity returns null for an activity not started for a result.
            caller = StorageUtils.getAppLabel(this.getPackageManager(), this.getCallingPackage());
            if (caller == null) {
                caller = "..";
                try {
                    caller = this.getCallingActivity().getShortClassName();
                } catch (RuntimeException e) {
                    // ignore
                }
            }
        }

        this.headerLayout.setTitle(title);
        this.footerLayout.setTitle(caller);
    }

    private ChooserFragment createChooserFragment() {
        ChooserFragment chooserFragment;
        // Each storage type maps to its fragment; a type with no case here throws
        // IllegalArgumentException.
        switch (this.chooserType) {
            case FILE_SYSTEM:
                chooserFragment = new FolderFragment();
                break;
            case GOOGLE_DRIVE:
                chooserFragment = new GoogleDriveExplorer();
                break;
            default:
                throw new IllegalArgumentException("Unk. chooser type: " + this.chooserType);
        }
        return chooserFragment;
    }

    private String getRootPath(Intent intent) {
        String intentHomePath = intent.getStringExtra("chooser-root");
        // Remote types without a "chooser-root" extra return null, leaving the config's root path
        // unset.
        if (intentHomePath == null) {
            if (this.chooserType == StorageType.FILE_SYSTEM) {
                // default device root
                intentHomePath = "/";
            }
        }
        return intentHomePath;
    }

    private String getCurrentPath(Intent intent) {
        String currentPath;
        switch (this.chooserType) {
            case FILE_SYSTEM:
                // 1. first check intent data
                FileRef source = AppHelper.getSourceFromIntent(this, intent);
                if (source != null) {
                    if (!source.isDirectory()) {
                        source = source.getParentFile();
                    }
                    if (source != null && source.isDirectory()) {
                        // we have a source dir
                        currentPath = source.getAbsolutePath();
                        break;
                    }
                }
                // 2. then intent extra
                currentPath = intent.getStringExtra("chooser-current");
                if (currentPath != null) {
                    try {
                        // Example: "/sdcard/notes.txt" naming a file resolves to its parent
                        // "/sdcard"; a path that makes FileRef throw a runtime exception is logged
                        // and falls through to primary storage.
                        source = new FileRef(currentPath);
                        if (!source.isDirectory()) {
                            source = source.getParentFile();
                        }
                        if (source != null && source.isDirectory()) {
                            // we have a source dir
                            currentPath = source.getAbsolutePath();
                            break;
                        }
                    } catch (RuntimeException e) {
                        Logger.warn(TAG, "invalid path: " + currentPath);
                    }
                }
                // 3. use primary storage location
                currentPath = StorageLocations.primaryStorage().getAbsolutePath();
                break;
            case GOOGLE_DRIVE:
            case ONE_DRIVE:
                // Remote types take the extra as it is, possibly null, which leaves the config's
                // current path unset.
                currentPath = intent.getStringExtra("chooser-current");
                break;
            default:
                throw new IllegalArgumentException("Unk. chooser type: " + this.chooserType);
        }
        return currentPath;
    }

    private ArrayList getResultSelection() {
        ArrayList selection;
        // FILE_SYSTEM results are file URIs; remote results are item id strings.
        switch (this.chooserType) {
            case FILE_SYSTEM:
                selection = this.getSelectedUris();
                break;
            case GOOGLE_DRIVE:
                selection = this.getSelectedPaths();
                break;
            case ONE_DRIVE:
                selection = this.getSelectedPaths();
                break;
            default:
                throw new IllegalArgumentException("Unk. chooser type: " + this.chooserType);
        }
        return selection;
    }

    private ArrayList<Uri> getSelectedUris() {
        // get the selection of the list
        ArrayList<Uri> selected;
        // When the current folder itself is selectable, it alone is returned, whatever items are
        // ticked.
        if (this.chooserFragment.getChooserView().isCurrentDirSelectable()) {
            selected = new ArrayList<>();
            FileItem file = this.chooserFragment.getChooserView().getCurrentItem();
            selected.add(Uri.fromFile(new FileRef(file.getPath())));
        } else {
            FileItem[] items = this.chooserFragment.getChooserView().getSelectedItems();
            // No ticked items gives null, which finish treats as a cancel.
            if (items == null || items.length == 0) {
                selected = null;
            } else {
                selected = new ArrayList<>();
                for (FileItem file : items) {
                    selected.add(Uri.fromFile(new FileRef(file.getPath())));
                }
            }
        }
        return selected;
    }

    // Remote items are returned as strings instead of uris
    private ArrayList<String> getSelectedPaths() {
        // get the selection of the list
        ArrayList<String> selected;
        if (this.chooserFragment.getChooserView().isCurrentDirSelectable()) {
            selected = new ArrayList<>();
            selected.add(this.chooserFragment.getChooserView().getCurrentItem().getId());
        } else {
            FileItem[] items = this.chooserFragment.getChooserView().getSelectedItems();
            if (items == null || items.length == 0) {
                selected = null;
            } else {
                selected = new ArrayList<>();
                for (FileItem file : items) {
                    selected.add(file.getId());
                }
            }
        }
        return selected;
    }

    private void putResultExtras(Intent intent) {
        if (this.selection == null || this.selection.size() == 0) {
            Logger.warn(TAG, "Invalid selection: " + this.selection);
            return;
        }

        switch (this.chooserType) {
            case FILE_SYSTEM:
                ArrayList<Uri> uriList = this.selection;
                // A single URI goes in the intent data and two or more go as a parcelable list in
                // EXTRA_STREAM; remote ids always use EXTRA_STREAM, even for one item.
                if (uriList.size() == 1) {
                    Uri uri = uriList.get(0);
                    intent.setData(uri);
                } else {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                }
                break;
            case GOOGLE_DRIVE:
            case ONE_DRIVE:
                ArrayList<String> pathList = this.selection;
                intent.putStringArrayListExtra(Intent.EXTRA_STREAM, pathList);
                break;
            default:
                throw new IllegalArgumentException("Unk. chooser type: " + this.chooserType);
        }
    }
}
