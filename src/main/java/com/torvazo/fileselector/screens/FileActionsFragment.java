/*
 * Provides the actions that chooser screens offer for the current folder and for selected items,
 * varying the entries and their behavior by the concrete screen type found with instanceof checks.
 * Each selected FileItem is resolved to a FileRef through FileSelectorMenus before any file work.
 * Long operations build a task whose progress view gets a completion callback, which refreshes the
 * list or opens the destination, and a click listener, which opens the explorer at the
 * destination. Each task is registered with the shared TaskClipboard before it is started.
 * Preferences held in storage decide whether informational dialogs appear first, and the
 * ActivityHelper built in onCreate serves result handling and the queue helpers.
 */
package com.torvazo.fileselector.screens;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvazo.common.ActivityHelper;
import com.torvazo.common.AppDialog;
import com.torvazo.common.ClickListener;
import com.torvazo.common.Dialogs;
import com.torvazo.common.FileRef;
import com.torvazo.common.FileSearchDialog;
import com.torvazo.common.FileUtils;
import com.torvazo.common.MediaMounter;
import com.torvazo.common.MediaStoreUtil;
import com.torvazo.common.StorageLocations;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.ZipCompressTask;
import com.torvazo.common.ZipExtractor;
import com.torvazo.common.beans.ActionGroup;
import com.torvazo.common.beans.ActionItem;
import com.torvazo.common.beans.ActionItem2;
import com.torvazo.common.beans.FileItem;
import com.torvazo.common.beans.Search;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.MediaType;
import com.torvazo.common.task.SearchScope;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.beans.ItemWrapper;
import com.torvazo.fileselector.download.tasks.ArchiveTask;
import com.torvazo.fileselector.download.tasks.DeleteFiles;
import com.torvazo.fileselector.download.tasks.DisplaceFiles;
import com.torvazo.fileselector.download.tasks.TaskClipboard;
import com.torvazo.fileselector.download.tasks.VisibilityToggle;
import com.torvazo.fileselector.model.ClipOperation;
import com.torvazo.fileselector.model.ExplorerType;
import com.torvazo.fileselector.model.MenuItem;
import com.torvazo.fileselector.operations.AppHelper;
import com.torvazo.fileselector.operations.FileOperations;
import com.torvazo.fileselector.operations.FileSelectorMenus;
import com.torvazo.fileselector.chooser.explorer.ChooserFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared file actions for chooser screens. The menu entries and some behavior depend on whether
 * the concrete fragment is a FolderFragment, MediaFragment or AppsFragment.
 */
abstract public class FileActionsFragment extends ChooserFragment {
    private static final String TAG5 = FileActionsFragment.class.getName();

    /**
     * Created in onCreate and used by onActivityResult and the two queue methods, so those calls
     * need onCreate to have run first or they fail on a null helper.
     */
    private ActivityHelper helper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built after super.onCreate so the host activity is available; every later use of helper
        // depends on this assignment.
        helper = new ActivityHelper(getHostActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The usage bar created by the superclass view is detached from its parent and the field
        // is cleared, so these screens show no usage bar and the field no longer refers to a
        // removed view.
        if (usageBar != null) {
            ViewGroup group = (ViewGroup) usageBar.getParent();
            group.removeView(usageBar);
            usageBar = null;
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loaded state is set as soon as the activity exists, right after the superclass
        // setup.
        setLoadedState(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper sees the result before the superclass does, so anything it queued through
        // queueAfterCheck or queueAfterConfirm can proceed on this result.
        helper.handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Builds the toolbar actions in a fixed order: Reload first, then Add new only on folder
     * screens or Update media only on media screens, then Search last. An apps screen therefore
     * gets two entries, Reload and Search, and a folder screen gets three. The current item is
     * captured when the group is built, so Search later uses that item's stored search.
     */
    @Override
    protected ActionGroup buildOperationInfo() {
        final FileItem current = chooserView.getCurrentItem();
        ActionGroup info = new ActionGroup();

        Drawable iconRefresh = AppHelper.getFileIconDrawable(getContext(), R.drawable.ic_refresh);
        info.getActions().add(new ActionItem2(iconRefresh, loadString(R.string.reload), new Callbacks() {
            @Override
            public void run() {
                // Calling selectPaths with no paths reloads the listing without highlighting
                // anything.
                selectPaths();
            }
        }));

        if (this instanceof FolderFragment) {
            Drawable iconAddFile = AppHelper.getFileIconDrawable(getContext(), R.drawable.ic_add_file);
            info.getActions().add(new ActionItem2(iconAddFile, loadString(R.string.add_new), new Callbacks() {
                @Override
                public void run() {
                    addNewFile();
                }
            }));
        } else if (this instanceof MediaFragment) {
            Drawable iconRefreshMedia = AppHelper.getFileIconDrawable(getContext(), R.drawable.ic_refresh_media);
            info.getActions().add(new ActionItem2(iconRefreshMedia, loadString(R.string.update_media), new Callbacks() {
                @Override
                public void run() {
                    rescanMedia();
                }
            }));
        }
        Drawable iconSearch = AppHelper.getFileIconDrawable(getContext(), R.drawable.ic_search);
        info.getActions().add(new ActionItem2(iconSearch, loadString(R.string.search), new Callbacks() {
            @Override
            public void run() {
                // The stored search may be null; onSearch then starts from an empty Search.
                onSearch(current.getSearch());
            }
        }));
        return info;
    }

    /**
     * Builds the item menu for a selection; every entry is added, and its enabled flag is computed
     * from the selection size. For example, with two items Open, Details, Rename and Uncompress
     * are disabled while Share, Copy, Cut, Move, Compress and Remove stay enabled. Hide and Show
     * appear only when the selection contains a matching file, and Go to location appears only on
     * media screens.
     */
    @Override
    protected List<ActionItem> getItemActions(final FileItem... items) {
        int size = items.length;
        List<ActionItem> list = new ArrayList<>();

        //Open
        list.add(new ActionItem(loadString(R.string.open), R.drawable.ic_open_in_new).setClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                // Only reachable when exactly one item, not a directory, is selected, so items[0]
                // is present here.
                items[0].onOpen(chooserView);
            }
        }).setEnabled(size == 1 && !items[0].isDirectory()));

        //Details
        list.add(new ActionItem(loadString(R.string.details), R.drawable.ic_info).setClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                // Enabled only for a single item, so items[0] is the whole selection.
                showDetails(items[0]);
            }
        }).setEnabled(size == 1));

        //Share
        list.add(new ActionItem(loadString(R.string.share), R.drawable.ic_share).setClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                // All items go to the share step together, resolved to files in shareItems.
                shareItems(items);
            }
        }).setEnabled(size > 0));

        //Copy
        list.add(new ActionItem(loadString(R.string.copy), R.drawable.ic_content_copy).setClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                copyItems(items);
            }
        }).setEnabled(size > 0));

        //Cut
        list.add(new ActionItem(loadString(R.string.cut), R.drawable.ic_content_cut).setClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                cutItems(items);
            }
        }).setEnabled(size > 0));

        //Rename
        list.add(new ActionItem(loadString(R.string.rename), R.drawable.ic_edit).setClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                // Rename works on one item only; the enabled flag keeps larger selections out.
                renameItem(items[0]);
            }
        }).setEnabled(size == 1));

        //Move
        list.add(new ActionItem(loadString(R.string.move_to), R.drawable.ic_move_to).setClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                moveItems(items);
            }
        }).setEnabled(size > 0));

        //Compress
        list.add(new ActionItem(loadString(R.string.compress), R.drawable.ic_compress).setClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                compressItems(items);
            }
        }).setEnabled(size > 0));

        //Uncompress
        list.add(new ActionItem(loadString(R.string.uncompress), R.drawable.ic_uncompress).setClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                // The enabled test short-circuits on size before touching items[0], so an empty
                // selection never reads the array. The entry is enabled only when the single item
                // resolves to a zip file.
                uncompressItem(items[0]);
            }
        }).setEnabled(size == 1 && FileUtils.isZipFile(FileSelectorMenus.resolveFile(items[0]))));

        // Classifies the selection by hidden state and stops scanning once both kinds are found.
        // For example, with [visible, hidden, visible] the loop stops after the second item, so
        // both Hide and Show are added. An all-visible selection adds only Hide, and an empty
        // selection adds neither.
        boolean hasVisible = false, hasHidden = false;
        for (int i = 0; i < items.length; i++) {
            FileRef file = FileSelectorMenus.resolveFile(items[i]);
            if (!file.isHidden()) {
                hasVisible = true;
            } else {
                hasHidden = true;
            }
            if (hasHidden && hasVisible) {
                break;
            }
        }
        //Hide
        if (hasVisible) {
            // hasVisible can only be true when at least one item exists, so size > 0 always holds
            // for this entry.
            list.add(new ActionItem(loadString(R.string.hide), R.drawable.ic_hide).setClickListener(new ClickListener() {
                @Override
                public void onClick(View view) {
                    hideItems(items);
                }
            }).setEnabled(size > 0));
        }
        //Show
        if (hasHidden) {
            list.add(new ActionItem(loadString(R.string.make_visible), R.drawable.ic_eye).setClickListener(new ClickListener() {
                @Override
                public void onClick(View view) {
                    showItems(items);
                }
            }).setEnabled(size > 0));
        }

        //Location
        if (this instanceof MediaFragment) {
            list.add(new ActionItem(loadString(R.string.go_to_location), R.drawable.ic_arrow_forward).setClickListener(new ClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the explorer at the first item's parent folder with the item
                    // highlighted. Nothing happens if ensureExists reports the file missing.
                    FileRef file = FileSelectorMenus.resolveFile(items[0]);
                    if (FileOperations.ensureExists(getContext(), file)) {
                        FileRef selectedFile = file.getParentFile();
                        Bundle extras = new Bundle();
                        extras.putString("explorer-current", selectedFile.getAbsolutePath());
                        extras.putStringArray("explorer-highlight", new String[]{file.getAbsolutePath()});
                        navigateTo(MenuItem.EXPLORER, ExplorerType.ROOT, extras);
                    }
                }
            }).setEnabled(size == 1));
        }

        //Remove
        list.add(new ActionItem(loadString(R.string.remove), R.drawable.ic_delete).setClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                deleteItems(items);
            }
        }).setEnabled(size > 0));

        return list;
    }

    /**
     * This class creates nothing and reports false. addNewFile's name predicate returns this
     * value.
     */
    @Override
    public boolean createItem(String path, boolean isDir) {
        //Do nothing
        return false;
    }

    /**
     * Opens the search dialog for the current item. Empty queries are accepted, and a null search
     * is replaced by a fresh one. Confirming stores the search on the current item and selects
     * that item again.
     */
    @Override
    public void onSearch(Search search) {
        if (search == null) {
            search = new Search();
        }

        FileSearchDialog dg = new FileSearchDialog(getContext(), search);
        dg.setAllowEmpty(true);
        // Media and apps views force a fixed scope and hide the scope selector. Media uses its
        // root id, and apps searches anywhere.
        if (this instanceof MediaFragment) {
            dg.setScopeVisible(false);
            // The scope is derived from the screen's media type, overwriting whatever scope the
            // search carried.
            search.setScope(SearchScope.fromFileType(((MediaFragment) this).getMediaType()));
        } else if (this instanceof AppsFragment) {
            dg.setScopeVisible(false);
            search.setScope(SearchScope.ANY);
        }
        final FileItem current = chooserView.getCurrentItem();
        // A final copy is needed because search may have been reassigned above and the anonymous
        // callback can only capture final locals.
        final Search fusearch = search;
        dg.show(new Callbacks.Check() {
            @Override
            public boolean check() {
                // Stores the search on the item captured when the dialog opened, not on whatever
                // is current when the user confirms.
                current.setSearch(fusearch);
                selectItem(current);
                // Returning true accepts the dialog input.
                return true;
            }
        });
    }

    /**
     * Forwards to the helper created in onCreate. Whatever the callback waits on is resolved
     * through onActivityResult, which hands results to the same helper.
     */
    protected void queueAfterCheck(FileRef file, Callbacks callback) {
        helper.queueAfterCheck(file, callback);
    }

    protected void queueAfterConfirm(FileRef file, Callbacks callback) {
        helper.queueAfterConfirm(file, callback);
    }

    protected void rescanMedia() {
        String extState = Environment.getExternalStorageState();
        // No scan starts unless external storage is mounted, or while a mount is in progress or
        // the external volume is already being scanned.
        if (!extState.equals(Environment.MEDIA_MOUNTED)) {
            StorageUtils.showToast(getContext(), loadString(R.string.media_not_mounted));
        } else if (MediaMounter.isMounting() || MediaStoreUtil.isExternalVolumeScanning(getContext().getContentResolver())) {
            StorageUtils.showToast(getContext(), loadString(R.string.media_already_being_scanned));
        } else {
            // When the preference is off, the scan starts with no dialog. Otherwise a confirmation
            // with an unchecked "do not show again" box is shown. Ticking it clears and commits
            // the preference so later rescans skip the dialog, and the scan starts in either case
            // once the dialog accepts.
            if (!storage.isShowMsgUpMediaTakes()) {
                startMediaScan();
            } else {
                AppDialog dg = AppDialog.create(getContext(),
                        loadString(R.string.confirmation),
                        loadString(R.string.this_operation_take_several_minutes) + "\n" + loadString(R.string.you_want_to_continue));
                Dialogs.showCheckBoxSimple(dg, loadString(R.string.do_not_show_this_message_anymore), false, new Callbacks.Predicate<Boolean>() {
                    @Override
                    public boolean test(Boolean t) {
                        if (t) {
                            storage.setShowMsgUpMediaTakes(false);
                            storage.commit2();
                        }
                        startMediaScan();
                        return true;
                    }
                });
            }
        }

    }


    /**
     * Adds a file or folder to the current folder in two dialog steps, choosing the type and then
     * the name. Nothing opens unless the folder is writable. The name predicate returns false for
     * an invalid name and otherwise returns createItem's result.
     */
    protected void addNewFile() {
        FileRef path = FileSelectorMenus.resolveFile(chooserView.getCurrentItem());
        if (FileOperations.ensureWritable(getContext(), path)) {
            FileSelectorMenus.showNewItemTypeDialog(getContext(), new Callbacks.Consumer<Boolean>() {
                @Override
                public void accept(final Boolean isDir) {
                    FileSelectorMenus.showNewItemNameDialog(getContext(), isDir.booleanValue(), new Callbacks.Predicate<String>() {
                        @Override
                        public boolean test(String name) {
                            if (!FileOperations.ensureValidName(getContext(), name)) {
                                return false;
                            }
                            return createItem(name, isDir.booleanValue());
                        }
                    });
                }
            });
        }
    }

    protected void showDetails(FileItem item) {
        FileRef file = FileSelectorMenus.resolveFile(item);
        FileOperations.showDetails(getContext(), file);
    }

    /**
     * Renames one file after checking that it exists and is writable. On media screens the user
     * edits the name without its extension and the extension is reattached. For example,
     * "song.mp3" shows as "song", and typing "tune" gives "tune.mp3". On other screens the full
     * name is edited and the extension is passed to the dialog separately.
     */
    protected void renameItem(FileItem item) {
        final FileRef file = FileSelectorMenus.resolveFile(item);
        if (!FileOperations.ensureExists(getContext(), file)) return;
        if (!FileOperations.ensureWritable(getContext(), file)) return;

        final boolean isMedia = this instanceof MediaFragment;

        String name = file.getName();
        final String name2 = isMedia ? FileUtils.removeExtension(name) : name;
        final String ext = FileUtils.getExtension(name);

        FileSelectorMenus.showRenameDialog(getContext(), name2, isMedia ? null : ext, new Callbacks.Predicate<String>() {
            @Override
            public boolean test(String newName) {
                // An invalid name returns false. A name-conflict check further down also returns
                // false.
                if (!FileOperations.ensureValidName(getContext(), newName)) {
                    return false;
                }
                // An unchanged name skips the rename but still returns true. On non-media screens
                // the comparison is against the full name, extension included.
                if (!newName.equals(name2)) {
                    // Without an extension the typed name is used as it stands, even on media
                    // screens.
                    String finalName = isMedia && ext != null ? newName + "." + ext : newName;
                    FileRef rootFile = file.getParentFile();
                    FileRef destination = new FileRef(rootFile, finalName);

                    if (FileOperations.checkNameConflict(getContext(), destination)) {
                        return false;
                    }
                    // The destination shares the file's parent folder. mkdirs makes sure that
                    // folder exists before renameTo.
                    destination.getParentFile().mkdirs();
                    if (file.renameTo(destination)) {
                        // The media type is passed only on media screens and is null elsewhere.
                        // The media store entry is moved only after the rename succeeds, and the
                        // renamed path is then selected.
                        MediaType mtype = isMedia ? ((MediaFragment) FileActionsFragment.this).getMediaType() : null;
                        MediaStoreUtil.moveMedia(getContext(), file, destination, mtype);
                        selectPaths(destination.getAbsolutePath());
                    } else {
                        StorageUtils.showToast(getContext(), loadString(R.string.operation_failed));
                    }
                }
                return true;
            }
        });
    }

    protected void shareItems(FileItem[] items) {
        FileRef[] files = FileSelectorMenus.resolveFiles(items);
        FileOperations.shareFiles(getContext(), files);
    }

    /**
     * Only the items accepted by the access check are added to the task clipboard, each wrapped
     * with the COPY operation. copyItems passes false to the check and cutItems passes true. Both
     * show the same toast.
     */
    protected void copyItems(FileItem[] items) {
        FileSelectorMenus.checkItemsAccess(getContext(), items, false, new Callbacks.Consumer<FileItem[]>() {
            @Override
            public void accept(FileItem[] tsitems) {
                for (FileItem item : tsitems) {
                    ItemWrapper wrapp = new ItemWrapper(item, ClipOperation.COPY);
                    TaskClipboard.getInstance().addClipboardItems(wrapp);
                }
                StorageUtils.showToast(getContext(), loadString(R.string.copied_to_taskbar));
            }
        });
    }

    protected void cutItems(FileItem[] items) {
        FileSelectorMenus.checkItemsAccess(getContext(), items, true, new Callbacks.Consumer<FileItem[]>() {
            @Override
            public void accept(FileItem[] tsitems) {
                for (FileItem item : tsitems) {
                    // Same as copy, except items are wrapped with CUT, and the access check
                    // receives true instead of false.
                    ItemWrapper wrapp = new ItemWrapper(item, ClipOperation.CUT);
                    TaskClipboard.getInstance().addClipboardItems(wrapp);
                }
                StorageUtils.showToast(getContext(), loadString(R.string.copied_to_taskbar));
            }
        });
    }

    /**
     * The folder picker always starts at primary storage, whatever folder is currently shown.
     */
    protected void moveItems(final FileItem[] items) {
        FileRef file = StorageLocations.primaryStorage();
        chooseFolder(loadString(R.string.move_to), file.getAbsolutePath(), new Callbacks.Consumer<FileRef>() {
            @Override
            public void accept(FileRef path) {
                moveToDirectory(path, items);
            }
        });
    }

    /**
     * A null path, meaning no folder was picked, or an unresolvable selection ends here with no
     * effect. displaceFiles is called with true here and with false in compressToDirectory. The
     * files it passes on are moved by a DisplaceFiles task with canonical checking enabled. On
     * completion the destination opens with the moved files highlighted, or the list reloads if
     * openPath declines.
     */
    protected void moveToDirectory(final FileRef path, final FileItem[] items) {
        if (path == null) return;
        FileRef[] fls = FileSelectorMenus.resolveFiles(items);
        if (fls == null) return;
        FileOperations.displaceFiles(getContext(), path, fls, true, new Callbacks.Consumer<FileRef[]>() {
            @Override
            public void accept(FileRef[] value) {
                final DisplaceFiles displaceTask = new DisplaceFiles(getContext(), path, value);
                displaceTask.showNotification(loadString(R.string.move_to), R.drawable.ic_move_to, R.drawable.ic_notif_move_to);
                displaceTask.getTask().setCanonicalCheck(true);
                displaceTask.getManager().getProgressView().setOnComplete(new Callbacks() {
                    @Override
                    public void run() {
                        // Only files the task reports as completed are highlighted, so files that
                        // failed are not highlighted.
                        FileRef[] fetchfiles = displaceTask.getTask().getCompletedFiles();
                        if (!openPath(path, FileUtils.getAbsolutePaths(fetchfiles))) {
                            selectPaths();
                        }
                    }
                });
                displaceTask.getManager().getProgressView().setClickListener(new ClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the progress entry opens the explorer at the destination folder
                        // without highlighting.
                        Bundle extras = new Bundle();
                        extras.putString("explorer-current", path.getAbsolutePath());
                        sHost.onNavigation(MenuItem.EXPLORER, ExplorerType.ROOT, extras);
                    }
                });
                TaskClipboard.getInstance().addTask(displaceTask.getManager().getProgressView());
                displaceTask.start();
            }
        });
    }

    protected void compressItems(final FileItem[] items) {
        // The picker starts in the current folder on folder screens and at primary storage
        // elsewhere. The callback's parameter path shadows this variable, so the archive goes to
        // the chosen folder.
        final FileRef path = this instanceof FolderFragment ? FileSelectorMenus.resolveFile(chooserView.getCurrentItem()) : StorageLocations.primaryStorage();
        chooseFolder(loadString(R.string.compress_to), path.getAbsolutePath(), new Callbacks.Consumer<FileRef>() {
            @Override
            public void accept(FileRef path) {
                compressToDirectory(path, items);
            }
        });
    }

    /**
     * As with moving, a null folder or an unresolvable selection ends here. The archive is placed
     * where ZipCompressTask.zipFileIn decides inside the chosen folder, and that archive is
     * highlighted when the task completes.
     */
    protected void compressToDirectory(final FileRef path, final FileItem[] items) {
        if (path == null) return;
        FileRef[] fls = FileSelectorMenus.resolveFiles(items);
        if (fls == null) return;
        FileOperations.displaceFiles(getContext(), path, fls, false, new Callbacks.Consumer<FileRef[]>() {
            @Override
            public void accept(FileRef[] value) {
                final FileRef zipFile = ZipCompressTask.zipFileIn(path, value);
                ArchiveTask archiveTask = new ArchiveTask(getContext(), zipFile, value);
                archiveTask.getTask().getProgressView().setOnComplete(new Callbacks() {
                    @Override
                    public void run() {
                        // openPath's result is ignored here, so if it declines there is no reload
                        // fallback as there is after a move.
                        openPath(path, zipFile.getAbsolutePath());
                    }
                });
                archiveTask.getTask().getProgressView().setClickListener(new ClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle extras = new Bundle();
                        extras.putString("explorer-current", path.getAbsolutePath());
                        sHost.onNavigation(MenuItem.EXPLORER, ExplorerType.ROOT, extras);
                    }
                });
                TaskClipboard.getInstance().addTask(archiveTask.getTask().getProgressView());
                archiveTask.start();
            }
        });
    }

    protected void uncompressItem(FileItem item) {
        promptUncompressDestination(FileSelectorMenus.resolveFile(item));
    }

    /**
     * The picker defaults to the archive's own folder. The archive must exist before the picker
     * opens, and uncompressArchive checks again once a folder is chosen.
     */
    protected void promptUncompressDestination(final FileRef file) {
        if (!FileOperations.ensureExists(getContext(), file)) return;

        final FileRef defaultDir = file.getParentFile();
        chooseFolder(loadString(R.string.uncompress_to), defaultDir.getAbsolutePath(), new Callbacks.Consumer<FileRef>() {
            @Override
            public void accept(FileRef dir) {
                uncompressArchive(dir, file);
            }
        });
    }

    protected void uncompressArchive(final FileRef destDir, final FileRef file) {
        // A null destination means no folder was chosen, and nothing happens.
        if (destDir == null) return;
        if (!FileOperations.ensureExists(getContext(), file)) return;
        // ZipExtractor.extractDirIn decides the folder created under destDir for the extracted
        // content. That folder is highlighted when extraction completes.
        final FileRef extractDirIn = ZipExtractor.extractDirIn(destDir, file);
        ArchiveTask archiveTask = new ArchiveTask(getContext(), file, extractDirIn);
        archiveTask.getTask().getProgressView().setOnComplete(new Callbacks() {
            @Override
            public void run() {
                openPath(destDir, extractDirIn.getAbsolutePath());
            }
        });
        archiveTask.getTask().getProgressView().setClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                Bundle extras = new Bundle();
                extras.putString("explorer-current", destDir.getAbsolutePath());
                sHost.onNavigation(MenuItem.EXPLORER, ExplorerType.ROOT, extras);
            }
        });
        TaskClipboard.getInstance().addTask(archiveTask.getTask().getProgressView());
        archiveTask.start();
    }


    /**
     * Hides the given files. When the hint preference is on, an info dialog explains how to see
     * hidden files, with its "do not show again" box pre-checked. Accepting with the box ticked
     * clears and commits the preference. The files are hidden whether or not the dialog appears.
     */
    protected void hideItems(final FileItem[] items) {
        if (items == null || items.length == 0) return;

        if (!storage.isShowMsgHowToSeeHidden()) {
            updateVisibility(items, true);
        } else {
            AppDialog dg = AppDialog.create(getContext(),
                    loadString(R.string.info),
                    loadString(R.string.to_see_hidden_files_go_to_config));
            Dialogs.showCheckBoxSimple(dg, loadString(R.string.do_not_show_this_message_anymore), true, new Callbacks.Predicate<Boolean>() {
                @Override
                public boolean test(Boolean t) {
                    if (t) {
                        storage.setShowMsgHowToSeeHidden(false);
                        storage.commit2();
                    }
                    updateVisibility(items, true);
                    return true;
                }
            });
        }
    }

    /**
     * Making files visible never shows a dialog, unlike hiding.
     */
    protected void showItems(FileItem[] items) {
        if (items == null || items.length == 0) return;
        updateVisibility(items, false);
    }


    /**
     * Files that no longer exist are removed from the media store and left out of the deletion. If
     * none remain, the list reloads and no dialog appears. For example, with three items selected
     * and one missing, the missing one is purged and the plural confirmation covers the other two.
     * A single remaining file is named in the message.
     */
    protected void deleteItems(final FileItem[] items) {
        if (items == null || items.length == 0) return;
        List<FileRef> list = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            FileRef file = FileSelectorMenus.resolveFile(items[i]);
            if (!file.exists()) {
                MediaStoreUtil.removeFile(getContext().getContentResolver(), file);
            } else {
                list.add(file);
            }
        }
        if (list.isEmpty()) {
            selectPaths();
            return;
        }

        final FileRef[] files = list.toArray(new FileRef[list.size()]);
        String message = files.length == 1 ? loadString(R.string.sure_delete_file) + "\n" + files[0] :
                loadString(R.string.sure_delete_selected_files);
        AppDialog dg = AppDialog.create(getContext(), loadString(R.string.confirmation), message);
        Dialogs.showConfirmSimple(dg, new Callbacks.Check() {
            @Override
            public boolean check() {
                // Deletion starts only after confirmation, and the list reloads when it completes.
                DeleteFiles deleteTask = new DeleteFiles(getContext(), files);
                deleteTask.getTask().setOnComplete(new Callbacks() {
                    @Override
                    public void run() {
                        selectPaths();
                    }
                });
                // Only multi-file deletions are listed as tasks in the task clipboard; a single
                // file is deleted without an entry there.
                if (files.length > 1) {
                    TaskClipboard.getInstance().addTask(deleteTask.getTask());
                }
                deleteTask.start();
                return true;
            }
        });
    }

    /**
     * Returns true when it handled the destination, and callers such as moveToDirectory reload on
     * false. A destroyed fragment returns true so no reload is attempted. If the destination is
     * the current item, it is selected with the highlights. Otherwise, when the auto-go preference
     * is on, the list reloads and the explorer opens at the destination with auto-switch set.
     */
    protected boolean openPath(FileRef file, String... highlight) {
        if (wasDestroyed()) return true;

        FileItem curr = findCurrentItem(file);
        if (curr != null) {
            selectItem(curr, highlight);
            return true;
        }
        if (storage.isExpAutoGotoDestTask()) {
            selectPaths();
            Bundle extras = new Bundle();
            extras.putString("explorer-current", file.getAbsolutePath());
            extras.putStringArray("explorer-highlight", highlight);
            extras.putBoolean("auto-switch", true);
            navigateTo(MenuItem.EXPLORER, ExplorerType.ROOT, extras);
            return true;
        }
        return false;
    }

    /**
     * Scans every storage returned by listStorages with one MediaMounter, whose notifier is styled
     * as a scan notification. A notification is shown only if the task-notification preference is
     * on, and progress is always shown. The list reloads when the scan completes.
     */
    private void startMediaScan() {
        FileRef[] mounts = StorageLocations.listStorages(getContext());

        final MediaMounter mounter = new MediaMounter(getContext(), mounts);
        AppHelper.buildWarningNotification(mounter.getMountNotifier().getNotifyBuilder(), loadString(R.string.scan_media), null)
                .setSyncAndCancelIcons(R.drawable.ic_notif_refresh)
                .setTaskBarIcon(R.drawable.ic_refresh)
                .setContentText(loadString(R.string.local_storage));

        //Queue refresh at end
        mounter.setShowProgress(true);
        mounter.setShowNotification(storage.isUseNotifWithTasks());
        mounter.getMountNotifier().setOnComplete(new Callbacks() {
            @Override
            public void run() {
                selectPaths();
            }
        });

        // The notifier is registered before start so the task appears in the task clipboard before
        // work begins.
        TaskClipboard.getInstance().addTask(mounter.getMountNotifier());
        mounter.start();
    }

    /**
     * Media screens always get null, because their current item is not matched against folders. On
     * other screens the current item is returned only when its resolved file equals the given one.
     */
    private FileItem findCurrentItem(FileRef file) {
        FileItem current = null;
        if (!(this instanceof MediaFragment)) {
            current = chooserView.getCurrentItem();
            FileRef path = FileSelectorMenus.resolveFile(current);
            if (file.equals(path)) {
                return current;
            }
        }
        return null;
    }

    /**
     * val true hides the files and false makes them visible. modifyFiles decides which files go to
     * the VisibilityToggle task, and media screens pass their media type along. When the task
     * completes and nothing changed, nothing happens. Otherwise the list reloads: made-visible
     * files are highlighted, while hidden files are highlighted only in selection mode. For
     * example, hiding two files outside selection mode calls selectPaths(null).
     */
    private void updateVisibility(FileItem[] items, final boolean val) {
        FileRef[] files = FileSelectorMenus.resolveFiles(items);
        if (files != null) {
            final boolean isMedia = this instanceof MediaFragment;
            FileOperations.modifyFiles(getContext(), files, new Callbacks.Consumer<FileRef[]>() {
                @Override
                public void accept(FileRef[] value) {
                    final VisibilityToggle toggle = new VisibilityToggle(getContext(), val, value);
                    if (isMedia) {
                        toggle.setMediaType(((MediaFragment) FileActionsFragment.this).getMediaType());
                    }
                    toggle.getTask().getProgress().setOnComplete(new Callbacks() {
                        @Override
                        public void run() {
                            List<FileRef> flist = toggle.getChanged();
                            if (flist.isEmpty()) {
                                return;
                            }
                            // Highlight changed files unless they were hidden outside selection mode
                            String[] paths = !val || chooserView != null && chooserView.isSelecting() ? FileUtils.getAbsolutePaths(flist) : null;
                            selectPaths(paths);
                        }
                    });

                    TaskClipboard.getInstance().addTask(toggle.getTask().getProgress());
                    toggle.start();
                }
            });
        }
    }


}
