/*
 * Lets the user browse and manage a Drive account inside the chooser fragment. connectDrive checks
 * Google Play Services, the chosen account and the network, then builds the Drive client;
 * initAsync loads the quota and the starting folder on a worker thread. Listings start at a
 * synthetic root whose children are My Drive, Shared with me, Starred and, outside chooser mode,
 * Bin. DriveFileItem objects built with this class as their source call back into listChildren,
 * openStream and getRootId. Edit actions send their Drive requests through BackgroundRunner,
 * MoveTask or UploadTask workers and post a refresh through accessHelper. The fields rootFile and
 * currentFolder are read and written from both worker and UI threads; they decide which top-level
 * folder is current, and that choice shapes queries, menus and where new files go.
 */
package com.torvazo.fileselector.gdrive;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.torvazo.common.AppDialog;
import com.torvazo.common.BitmapUtils;
import com.torvazo.common.ClickListener;
import com.torvazo.common.Dialogs;
import com.torvazo.common.FileRef;
import com.torvazo.common.FileSearchDialog;
import com.torvazo.common.FileUtils;
import com.torvazo.common.Logger;
import com.torvazo.common.ReflectionUtils;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.beans.ActionGroup;
import com.torvazo.common.beans.ActionItem;
import com.torvazo.common.beans.ActionItem2;
import com.torvazo.common.beans.BitmapEntry;
import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.beans.ChoiceItem;
import com.torvazo.common.beans.FileItem;
import com.torvazo.common.beans.FileSignature;
import com.torvazo.common.beans.Search;
import com.torvazo.common.beans.ThumbnailKey;
import com.torvazo.common.beans.ValueHolder;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.ConflictAction;
import com.torvazo.common.task.CountingInputStream;
import com.torvazo.common.task.ImageContext;
import com.torvazo.common.task.ItemIterator;
import com.torvazo.common.task.Settings2;
import com.torvazo.common.task.ThumbSize;
import com.torvazo.common.task.TransferCallbacks;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.beans.ChooserRequest;
import com.torvazo.fileselector.beans.DriveFileItem;
import com.torvazo.fileselector.beans.RemoteFile;
import com.torvazo.fileselector.beans.SelectionState;
import com.torvazo.fileselector.download.DownloadContent;
import com.torvazo.fileselector.download.tasks.BackgroundRunner;
import com.torvazo.fileselector.download.tasks.DriveShareDialog;
import com.torvazo.fileselector.download.tasks.MoveTask;
import com.torvazo.fileselector.download.tasks.TaskClipboard;
import com.torvazo.fileselector.download.tasks.UploadTask;
import com.torvazo.fileselector.model.EntryResolver;
import com.torvazo.fileselector.model.ExplorerException;
import com.torvazo.fileselector.model.ExplorerType;
import com.torvazo.fileselector.model.MenuItem;
import com.torvazo.fileselector.model.StorageType;
import com.torvazo.fileselector.operations.AppHelper;
import com.torvazo.fileselector.operations.FileOperations;
import com.torvazo.fileselector.operations.FileSelectorMenus;
import com.torvazo.fileselector.operations.InputDialogs;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Passed as the source to every DriveFileItem it builds, and receives the GET_ACCOUNTS permission
 * result through the EasyPermissions callbacks.
 */
public class GoogleDriveExplorer extends DownloadChooserFragment implements
    DriveFileItem.DriveSource, EasyPermissions.PermissionCallbacks {

  static final String TAG4 = GoogleDriveExplorer.class.getName();

  /**
   * The single full-access Drive scope that the credential asks for in onCreate.
   */
  private static final String[] SCOPES = {
      "https://www.googleapis.com/auth/drive"
  };

  // ids of the virtual folders shown by this explorer
  private static final String FOLDER_ROOT = "fictitiousRoot";
  /**
   * These ids, together with FOLDER_ROOT, are compared locally in listChildren, applyListQuery,
   * setCurrentFolder and the menu builders, and are turned into Drive queries rather than sent as
   * folder ids.
   */
  private static final String FOLDER_SHARED_WITH_ME = "fictitiousSharedWithMe";
  private static final String FOLDER_STARRED = "fictitiousStarred";
  private static final String FOLDER_BIN = "fictitiousBin";

  /**
   * Request codes that onActivityResult tells apart; REQUEST_PERMISSION_GET_ACCOUNTS instead comes
   * back through EasyPermissions, and REQUEST_CHOOSER starts the file and folder pickers.
   */
  private static final int REQUEST_GOOGLE_ACCOUNT = 2000;
  private static final int REQUEST_AUTHORIZATION = 2001;
  private static final int REQUEST_GOOGLE_PLAY_SERVICES = 2002;
  private static final int REQUEST_PERMISSION_GET_ACCOUNTS = 2003;
  private static final int REQUEST_CHOOSER = 100;

  /**
   * Preference key for the last chosen account name; pickAccount(false) reads it and
   * onActivityResult writes it.
   */
  private static final String PREF_ACCOUNT_NAME = "gDriveAccountName";
  /**
   * Bundle keys read in onPrepare; the completion handlers and the upload progress click write
   * KEY_CURRENT when they navigate back to this explorer.
   */
  private static final String KEY_ROOT = "explorer-root";
  private static final String KEY_CURRENT = "explorer-current";

  private SharedPreferences prefs;
  private GoogleAccountCredential credential;

  /**
   * Null until connectDrive builds it, and every request path dereferences it, so no Drive call
   * may run before connectDrive has succeeded once.
   */
  Drive drive;
  /**
   * Bytes left in the quota as last computed by refreshUsage; it stays 0 until a quota with a
   * limit is read, and it caps upload size in uploadSelected.
   */
  private long freeSpace;

  /**
   * Set while the account chooser is open, so repeated header clicks don't start a second chooser;
   * onActivityResult and pickAccount clear it.
   */
  private boolean accountPicking;
  /**
   * Set on the initAsync worker only after both the quota and the root items have loaded;
   * showExplorer uses it to choose between a full connectDrive and a plain reload.
   */
  private boolean initialized;

  /**
   * Start locations taken from pending arguments or, when present, the chooser configuration;
   * setupRootItems reads them.
   */
  private String rootId;
  private String currentId;

  /**
   * Holds the real My Drive folder once listChildren or setupRootItems fetches the "root" file;
   * until then it is an empty File whose id is null.
   */
  private File rootFile = new File();
  /**
   * The top-level folder the current listing belongs to; it is an empty File with a null id while
   * the synthetic root is shown, which getCurrentFolderId passes on.
   */
  private File currentFolder = new File();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The preferences come from the shared storage object and keep the chosen account name between
    // sessions.
    prefs = storage.getPrefs();

    // Initialize credentials and service object.
    credential =
        GoogleAccountCredential.usingOAuth2(getContext(), Arrays.asList(SCOPES))
            .setBackOff(new ExponentialBackOff());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean isCancelled() {
    return super.isCancelled();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Each branch either continues the connect sequence by calling connectDrive again or marks the
    // view as not loaded.
    switch (requestCode) {
    case REQUEST_GOOGLE_ACCOUNT: {
      // A chosen account is saved, set on the credential and used to reconnect; without extras or
      // a name the result is ignored apart from the flag reset.
      if (resultCode == Activity.RESULT_OK && data != null
          && data.getExtras() != null) {
        String accountName = data.getStringExtra(
            AccountManager.KEY_ACCOUNT_NAME);
        if (accountName != null) {
          SharedPreferences.Editor editor = prefs.edit();
          editor.putString(PREF_ACCOUNT_NAME, accountName);
          editor.apply();
          credential.setSelectedAccountName(accountName);
          connectDrive();
        }
      } else if (credential.getSelectedAccountName() == null) {
        setLoadedState(false);
      }
      // Cleared on every path of this case so the header click can open the chooser again.
      accountPicking = false;
    }
      break;
    // Result of the consent screen started from initAsync after a UserRecoverableAuthIOException;
    // approval retries the whole connect sequence.
    case REQUEST_AUTHORIZATION: {
      if (resultCode == Activity.RESULT_OK) {
        connectDrive();
      } else {
        setLoadedState(false);
      }
    }
      break;
    // Result of the Play Services error dialog; a failed fix falls back to the install toast.
    case REQUEST_GOOGLE_PLAY_SERVICES: {
      if (resultCode == Activity.RESULT_OK) {
        connectDrive();
      } else {
        showInstallPlayServices();
      }
    }
      break;
    default:
      break;
    }
  }

  @Override
  protected boolean applySettings() {
    final boolean changed = super.applySettings();
    // Reapplies the first visible row so reapplying settings does not make the list jump back to
    // the top.
    int state = chooserView.getCurrentAbsListView().getFirstVisiblePosition();
    chooserView.setScrollPosition(state);
    return changed;
  }

  @Override
  protected void onPrepare() {
    // Pending arguments carry the navigation target set by sHost.onNavigation calls elsewhere in
    // this class, such as KEY_CURRENT from a finished task.
    if (getPendingArgs() != null) {
      rootId = getPendingArgs().getString(KEY_ROOT);
      currentId = getPendingArgs().getString(KEY_CURRENT);
    }
  }

  @Override
  protected void onViewReady() {

    // The header shows the account name, or ".." while none is selected.
    String accountName = credential.getSelectedAccountName();
    // placeholder while no account is selected
    if (StorageUtils.isNullOrEmpty(accountName)) {
      accountName = "..";
    }

    setActionItem(loadString(R.string.google_drive), accountName,
        new ClickListener() {

          @Override
          public void onClick(View v) {
            // A header click always shows the account chooser (force is true), even when a saved
            // account exists, which is how the user switches accounts.
            if (!accountPicking) {
              accountPicking = true;
              pickAccount(true);
            }
          }
        }, initialized);

    // The sort action and the more menu are only enabled once initAsync has finished.
    addSimpleSortAction(initialized);

    setHeaderMoreAction2(true, initialized, new ClickListener() {

      @Override
      public void onClick(View v) {
        showMoreMenu();
      }
    });
  }

  @Override
  protected void showExplorer() {
    // The first display runs the full connect sequence; later displays only reload the quota and
    // root items with the existing client.
    if (!initialized) {
      connectDrive();
    } else {
      initAsync();
    }
  }

  @Override
  protected void operate() {
  }

  @Override
  protected ActionGroup buildOperationInfo() {
    // Captured when the menu is built; the search action reopens the dialog with whatever criteria
    // this item holds.
    final DriveFileItem currentItem = (DriveFileItem) chooserView
        .getCurrentItem();
    final String currentFolderId = getCurrentFolderId();

    ActionGroup group = new ActionGroup();

    Drawable drawable;

    drawable = AppHelper.getFileIconDrawable(getContext(), R.drawable.ic_refresh);
    group.getActions().add(
        new ActionItem2(drawable, loadString(R.string.reload), new Callbacks() {
          @Override
          public void run() {
            selectPaths();
          }
        }));

    drawable = AppHelper.getFileIconDrawable(getContext(), R.drawable.ic_add_file);
    group.getActions().add(
        new ActionItem2(drawable, loadString(R.string.add_new),
            new Callbacks() {
              @Override
              public void run() {
                addNewItem();
              }
            }));

    drawable = AppHelper.getFileIconDrawable(getContext(), R.drawable.ic_file_upload);
    group.getActions().add(
        new ActionItem2(drawable, loadString(R.string.file_upload),
            new Callbacks() {
              @Override
              public void run() {
                pickUploadFiles();
              }
            }));

    // Search and Empty trash are mutually exclusive: searching is hidden in the bin, whose query
    // would exclude trashed files anyway, and emptying the trash is offered only there.
    if (!FOLDER_BIN.equals(currentFolderId)) {
      drawable = AppHelper.getFileIconDrawable(getContext(), R.drawable.ic_search);
      group.getActions().add(
          new ActionItem2(drawable, loadString(R.string.search),
              new Callbacks() {
                @Override
                public void run() {
                  onSearch(currentItem.getSearch());
                }
              }));
    }

    if (FOLDER_BIN.equals(currentFolderId)) {
      drawable = AppHelper.getFileIconDrawable(getContext(), R.drawable.ic_delete_sweep);
      group.getActions().add(
          new ActionItem2(drawable, loadString(R.string.empty_trash),
              new Callbacks() {
                @Override
                public void run() {
                  confirmEmptyTrash();
                }
              }));
    }

    return group;
  }

  @Override
  protected List<ActionItem> getItemActions(final FileItem... items) {

    final DriveFileItem currentItem = (DriveFileItem) chooserView
        .getCurrentItem();
    final String currentFolderId = getCurrentFolderId();

    final int len = items.length;
    final List<ActionItem> actions = new ArrayList<>();

    // In the bin only restore and permanent delete are offered, both working on the selected
    // trashed items.
    if (FOLDER_BIN.equals(currentFolderId)) {
      actions.add(
          new ActionItem(loadString(R.string.restore), R.drawable.ic_restore)
              .setClickListener(new ClickListener() {
                @Override
                public void onClick(View v) {
                  setTrashed(items, false);
                }
              }).setEnabled(len > 0));

      actions.add(new ActionItem(loadString(R.string.remove_forever),
          R.drawable.ic_delete_forever)
              .setClickListener(new ClickListener() {
                @Override
                public void onClick(View v) {
                  deleteForever(items);
                }
              }).setEnabled(len > 0));

    } else
    if (!FOLDER_ROOT.equals(currentItem.getFile().getId())
        || currentItem.getSearch() != null) {

      // Reached when the current item is not the synthetic root or holds search results; at the
      // plain synthetic root the list stays empty, so the virtual folders get no item actions.
      actions.add(new ActionItem(loadString(R.string.get_and_open),
          R.drawable.ic_open_in_new)
              .setClickListener(new ClickListener() {
                @Override
                public void onClick(View v) {
                  // items[0] is only touched when the action is enabled, which needs exactly one
                  // item that is not a folder.
                  items[0].onOpen(chooserView);
                }
              }).setEnabled(len == 1 && !items[0].isDirectory()));

      actions.add(new ActionItem(loadString(R.string.details),
          R.drawable.ic_info).setClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
              showDetails(items[0]);
            }
          }).setEnabled(len == 1));

      actions.add(new ActionItem(loadString(R.string.share),
          R.drawable.ic_share).setClickListener(new ClickListener() {
        @Override
        public void onClick(View v) {
          shareFiles(items);
        }
      }).setEnabled(len > 0));

      actions.add(new ActionItem(loadString(R.string.get_shareable_link),
          R.drawable.ic_link).setClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
              // Opens the share dialog with fixed presets instead of ones derived from the items:
              // in the scale used by shareFiles(FileItem[]), access 1 is what an "anyone"
              // permission without discovery yields, sharing 2 is the value kept when no writer or
              // commenter role exists, and no email list is prefilled.
              shareFiles(items, 1, 2, null);
            }
          }).setEnabled(len > 0));

      // Items under Shared with me get Add to My Drive, which opens the folder picker at My Drive;
      // other folders get a plain move.
      if (FOLDER_SHARED_WITH_ME.equals(currentFolderId)) {
        actions.add(new ActionItem(loadString(R.string.add_to_my_drive),
            R.drawable.ic_google_add_to_my_drive)
                .setClickListener(new ClickListener() {
                  @Override
                  public void onClick(View v) {
                    addToMyDrive(items);
                  }
                }).setEnabled(len > 0));
      } else {
        actions.add(new ActionItem(loadString(R.string.move_to),
            R.drawable.ic_move_to)
                .setClickListener(new ClickListener() {
                  @Override
                  public void onClick(View v) {
                    moveTo(items);
                  }
                }).setEnabled(len > 0));
      }

      // allNotStarred returns true as soon as one item is unstarred, so a mixed selection offers
      // Add star and only a fully starred selection offers Remove star; an empty selection shows a
      // disabled Add star.
      if (len == 0 || allNotStarred(items)) {
        actions.add(new ActionItem(loadString(R.string.add_star),
            R.drawable.ic_star).setClickListener(new ClickListener() {
              @Override
              public void onClick(View v) {
                setStarred(items, true);
              }
            }).setEnabled(len > 0));
      } else {
        actions.add(new ActionItem(loadString(R.string.remove_star),
            R.drawable.ic_star_border)
                .setClickListener(new ClickListener() {
                  @Override
                  public void onClick(View v) {
                    setStarred(items, false);
                  }
                }).setEnabled(len > 0));
      }

      actions.add(new ActionItem(loadString(R.string.rename),
          R.drawable.ic_edit).setClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
              rename(items[0]);
            }
          }).setEnabled(len == 1));

      // Copying is limited to files, so it is disabled when any selected item is a folder.
      actions.add(new ActionItem(loadString(R.string.make_a_copy),
          R.drawable.ic_content_copy)
              .setClickListener(new ClickListener() {
                @Override
                public void onClick(View v) {
                  copyFiles(items);
                }
              }).setEnabled(len > 0 && noneAreFolders(items)));

      actions.add(new ActionItem(loadString(R.string.download),
          R.drawable.ic_cloud_download)
              .setClickListener(new ClickListener() {
                @Override
                public void onClick(View v) {
                  openSelected(true, FileSelectorMenus.toFileItems(items));
                }
              }).setEnabled(len > 0));

      actions.add(new ActionItem(loadString(R.string.remove),
          R.drawable.ic_delete).setClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
              setTrashed(items, true);
            }
          }).setEnabled(len > 0));
    }

    return actions;
  }

  @Override
  public boolean createItem(final String name, final boolean isFolder) {
    final String progressTitle = isFolder ? loadString(R.string.add_folder)
        : loadString(R.string.add_file);
    final String progressMessage = loadString(R.string.sending_requests) + " ..";
    final BackgroundRunner runner = new BackgroundRunner(getContext(),
        progressTitle, progressMessage);

    // True when the current top-level folder is My Drive; the current item is then the folder
    // being viewed under it and becomes the parent.
    final boolean inRoot = isRootFolderCurrent();
    final DriveFileItem item = inRoot ? (DriveFileItem) chooserView.getCurrentItem()
        : null;
    // Outside My Drive the parent stays null, so createFileMetadata sets no parents and Drive
    // places the new item in the top of My Drive.
    final String parentId = inRoot ? item.getFile().getId() : null;

    runner.start(new Runnable() {
      @Override
      public void run() {
        String code;
        File file = createFileMetadata(parentId, name, isFolder);

        try {
          // Only the id is requested, since it is all the follow-up selection needs.
          File r = drive.files().create(file).setFields("id").execute();
          final String itemId = r.getId();
          code = loadString(R.string.operation_complete);

          // Three outcomes: inside My Drive the current folder is reloaded with the new id
          // highlighted; elsewhere with the auto-go-to setting on, My Drive is opened with it
          // highlighted; otherwise the success message says the file was created in My Drive.
          if (inRoot || storage.isExpAutoGotoDestTask()) {
            accessHelper.post(new Runnable() {
              @Override
              public void run() {
                if (inRoot) {
                  selectItem(item, new String[] {itemId});
                } else {
                  reloadFolder(itemId);
                }
              }
            });
          } else {
            code = loadString(R.string.file_created_in_my_drive);
          }
        } catch (IOException e) {
          Logger.error(TAG4, "create file failed: " + name, e);
          code = loadString(R.string.operation_failed_try_again);
        }

        // One message is shown on both paths, success or failure.
        accessHelper.showMessage(code);
      }
    });

    // Returns true at once, before the request has finished, so the name dialog accepts the name;
    // a failed request is reported only by the message.
    return true;
  }

  @Override
  public void onSearch(final Search criteria) {
    // A null criteria starts from a fresh Search, and the dialog may be confirmed with an empty
    // query, which turns into name contains '' and matches every name.
    final Search searchCriteria = criteria == null ? new Search() : criteria;
    FileSearchDialog dialog = new FileSearchDialog(getContext(),
        searchCriteria);
    dialog.setAllowEmpty(true);

    // The root item is captured here because every search hit is rebuilt as a path below it by
    // buildPath.
    final DriveFileItem rootItem = (DriveFileItem) chooserView
        .getRootItem();
    final DriveFileItem currentItem = (DriveFileItem) chooserView
        .getCurrentItem();

    dialog.show(new Callbacks.Check() {

      @Override
      public boolean check() {
        chooserView.setAllowStartSelectionMode(true);
        String currentFileId = currentItem.getFile().getId();
        // Read when the dialog is confirmed, so the query is limited to the virtual folder being
        // shown at that moment.
        final String currentFolderId = getCurrentFolderId();

        if (!DriveFileItem.isFictitiousRoot(currentFileId)) {
        }

        // Results are paged lazily: nextItem fetches another page whenever every buffered file has
        // been handed out, filters sizes on the client and turns each hit into an item with its
        // full parent path.
        searchCriteria.setItemIterator(new ItemIterator() {

          // Paging state is private to this iterator, so each search keeps its own page token and
          // buffer.
          private String nextPageToken;
          private int index;
          private final Map<String, DriveFileItem> itemCache = new HashMap<>();
          private final List<File> files = new ArrayList<>();

          @Override
          public Object next() {
            return nextItem();
          }

          @Override
          public boolean hasNext() {
            return true;
          }

          public FileItem nextItem() {
            // Reaching the end of the buffer triggers another page, appended to the same list, so
            // index keeps counting across pages.
            if (index == files.size()) {
              fetchPage();
            }
            File file = files.get(index++);
            // Items are cached by Drive id because buildPath costs one request per ancestor; a
            // null result from a failed parent lookup is returned but not cached.
            DriveFileItem tmpItem = itemCache.get(file.getId());
            if (tmpItem == null) {
              tmpItem = buildPath(rootItem, file);
              if (tmpItem != null) {
                itemCache.put(file.getId(), tmpItem);
              }
            }
            return tmpItem;
          }

          @Override
          public void reset() {
            files.clear();
            itemCache.clear();
            index = 0;
            nextPageToken = null;
          }

          private void fetchPage() {
            // after the first page, only continue while a next page exists
            if (index > 0 && nextPageToken == null) {
              return;
            }
            try {
              String query = buildQuery();
              Logger.debug(TAG4, "search query: " + query);
              // nextPageToken is requested next to the same file fields used by folder listings,
              // so search hits carry the same data as listed items.
              FileList result = drive.files().list().setFields(
                  "nextPageToken, " + buildFilesFields())
                  .setQ(query)
                  .setPageToken(nextPageToken)
                  .execute();

              List<File> items = result.getFiles();
              if (items != null) {
                for (File item : items) {
                  Long itemSize = item.getSize();
                  // A size bound of -1 means unset. With min 1000 and no max, a 500-byte file and
                  // a file with no size are skipped and a 2000-byte file is kept; with max 5000, a
                  // file with no size passes and a 6000-byte one is skipped.
                  if (searchCriteria.getMinSize() != -1L
                      && (itemSize == null
                          || itemSize < searchCriteria.getMinSize())
                      || searchCriteria.getMaxSize() != -1L
                          && itemSize != null
                          && itemSize > searchCriteria.getMaxSize()) {
                    continue;
                  }
                  files.add(item);
                }
              }

              // Saved for the next fetch; it is null after the last page, which stops further
              // requests.
              nextPageToken = result.getNextPageToken();
            } catch (IOException ex) {
              Logger.error(TAG4, "search failed: " + String.valueOf(searchCriteria),
                  ex);
            }
          }

          private String buildQuery() {
            // Clauses are joined with and; for example "foo" searched while Starred is shown with
            // scope IMAGE gives name contains 'foo' and starred=true and trashed=false and
            // mimeType contains 'image/'.
            String listName = searchCriteria.getQuery();
            String query = "name contains '"
                + (StorageUtils.isNullOrEmpty(listName) ? "" : escapeQuery(listName))
                + "'";

            if (FOLDER_SHARED_WITH_ME.equals(currentFolderId)) {
              query += " and sharedWithMe=true";
            } else if (FOLDER_STARRED.equals(currentFolderId)) {
              query += " and starred=true";
            }

            // Trashed files are always left out of search results.
            query += " and trashed=false";

            switch (searchCriteria.getScope()) {
            case ANY:
              break;
            case IMAGE:
              query += " and mimeType contains 'image/'";
              break;
            case AUDIO:
              query += " and mimeType contains 'audio/'";
              break;
            case VIDEO:
              query += " and mimeType contains 'video/'";
              break;
            case APP:
              // App packages are matched by name, not by MIME type.
              query += " and name contains '.apk'";
              break;
            case DOC:
              query += " and mimeType contains 'document'";
              break;
            case UNK:
              query += " and mimeType contains 'unknown'";
              break;
            default:
              // Any scope without a branch here throws, which ends query building for that page.
              throw new IllegalArgumentException(
                  "Unk. scope: " + searchCriteria.getScope());
            }

            // Date bounds use -1 as unset, like the size bounds.
            if (searchCriteria.getMinDate() != -1L) {
              String afterDate = formatDate(
                  searchCriteria.getMinDate());
              query += " and modifiedTime >= '" + afterDate + "'";
            }

            if (searchCriteria.getMaxDate() != -1L) {
              String beforeDate = formatDate(
                  searchCriteria.getMaxDate());
              query += " and modifiedTime <= '" + beforeDate + "'";
            }

            return query;
          }

          // Formats epoch milliseconds in the device's default time zone with no offset suffix,
          // and the query sends that text as is.
          private String formatDate(long time) {
            DateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss",
                Locale.US);
            Date date = new Date();
            date.setTime(time);
            return dateFormat.format(date);
          }
        });

        // Storing the criteria on the item makes getItemActions treat the view as a search and
        // lets the search action reopen with the same values.
        currentItem.setSearch(searchCriteria);

        // Reselecting the current item runs the listing again, which now draws its entries from
        // the iterator above.
        selectItem(currentItem, new String[0]);

        return true;
      }
    });
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    // Results must also reach EasyPermissions, which routes them to onPermissionsGranted or
    // onPermissionsDenied.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Forward results to EasyPermissions
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,
        this);
  }

  @Override
  public void onPermissionsGranted(int requestCode, List<String> perms) {
    // Once access to accounts is granted, account selection resumes in non-forced mode, which
    // tries the saved account first.
    if (requestCode == REQUEST_PERMISSION_GET_ACCOUNTS) {
      pickAccount(false);
    }
  }

  @Override
  public void onPermissionsDenied(int requestCode, List<String> perms) {
    if (requestCode == REQUEST_PERMISSION_GET_ACCOUNTS) {
      // Without the permission no account can be chosen, so the view stays unloaded.
      setLoadedState(false);
    }
  }

  public String getCurrentFolderId() {
    // Null while the synthetic root is shown, because setCurrentFolder stores an empty File there.
    return currentFolder.getId();
  }

  @Override
  public String getRootId() {
    return rootFile.getId();
  }

  @Override
  public List<File> listChildren(File file) {
    // Returns null for a missing file or a destroyed fragment, and also after any request failure.
    if (file == null || wasDestroyed()) {
      return null;
    }
    List<File> files = null;

    // The empty text is set before loading so an empty folder shows the chooser's default name
    // when one is configured.
    if (chooserConfig != null
        && chooserConfig.getDefaultName() != null) {
      chooserView.setEmptyText(chooserConfig.getDefaultName());
    } else {
      chooserView.setEmptyText(loadString(R.string.empty));
    }

    // The current folder is updated before any request, so menus built during or after loading
    // already see it.
    setCurrentFolder(file);

    try {
      // At the synthetic root My Drive is fetched again on every listing, refreshing rootFile, and
      // three virtual folders are added after it; Bin is listed only when no chooser configuration
      // is set, and selection mode is switched off.
      if (file.getId().equals(FOLDER_ROOT)) {
        rootFile = drive.files().get("root").execute();
        File sharedWithMe = createSharedWithMeFile();
        File starred = createStarredFile();
        File bin = createBinFile();
        files = new ArrayList<>();
        files.add(rootFile);
        files.add(sharedWithMe);
        files.add(starred);
        if (chooserConfig == null) {
          files.add(bin);
        }
        chooserView.setAllowStartSelectionMode(false);
      } else {
        // Every other folder is loaded fully: the loop follows page tokens until Drive returns
        // none, so large folders cost several requests.
        Drive.Files.List list = drive.files().list()
            .setFields("nextPageToken, " + buildFilesFields());
        applyListQuery(file, list);
        chooserView.setAllowStartSelectionMode(true);

        files = new ArrayList<>();
        do {
          FileList result = list.execute();
          if (result.getFiles() != null) {
            files.addAll(result.getFiles());
          }
          // A null next-page token ends the loop on the following check.
          list.setPageToken(result.getNextPageToken());
        } while (list.getPageToken() != null);
      }
    } catch (Exception e) {
      Logger.error(TAG4, "error loading gDrive file: " + file, e);
      showError(loadString(R.string.load_error), null);
      files = null;
    }

    return files;
  }

  public int countChildren(File file) {
    if (file == null || wasDestroyed()) {
      return 0;
    }

    if (file.getId().equals(FOLDER_ROOT)) {
      // children: my drive, shared with me, starred and bin
      return 4;
    }

    try {
      // Only ids are requested, to keep pages small; the same query as listChildren is applied so
      // counts match what the folder shows.
      Drive.Files.List list = drive.files().list().setFields("nextPageToken, files(id)");
      applyListQuery(file, list);
      int count = 0;
      do {
        FileList result = list.execute();
        List<File> files = result.getFiles();
        if (files != null) {
          count += files.size();
        }
        list.setPageToken(result.getNextPageToken());
      } while (list.getPageToken() != null);
      return count;
    } catch (Exception e) {
      // A failure is logged and reported as 0, the same as an empty folder.
      Logger.error(TAG4, "error loading gDrive file child count: " + file, e);
    }

    return 0;
  }

  @Override
  public InputStream openStream(File file) {
    InputStream in = null;
    if (file == null) {
      return in;
    }

    HttpResponse response;
    try {
      // Downloads the raw content first; native Drive documents have no raw bytes and fail here,
      // which leads to the export fallback.
      response = drive.files().get(file.getId()).executeMedia();
    } catch (Exception e) {
      Logger.error(TAG4, "gDrive executeMedia to get stream failed: " + file, e);

      // google documents can't be downloaded directly, export them instead
      try {
        // The export type comes from the name's extension, then from the Drive MIME type; when
        // neither gives one, null is returned and nothing is exported.
        String contentType = resolveExportType(file, null);
        if (contentType == null) {
          return in;
        }
        response = drive.files().export(file.getId(), contentType)
            .executeMedia();
      } catch (Exception e2) {
        Logger.error(TAG4, "gDrive export to get stream failed: " + file, e2);
        response = null;
      }
    }

    // Both requests may fail, so callers receive null and must handle it.
    if (response != null) {
      try {
        in = response.getContent();
      } catch (IOException e) {
        Logger.error(TAG4, "gDrive get stream content failed: " + file, e);
      }
    }
    return in;
  }

  @Override
  public void selectItem(DriveFileItem item) {
    // Opens the item with nothing highlighted.
    selectItem(item, new String[0]);
  }

  @Override
  public synchronized boolean isStale(String path,
      FileSignature signature, CancelToken token) {
    // Always reports not stale, so cached thumbnails are kept without any check against Drive.
    return false;
  }

  @Override
  public synchronized BitmapEntry create(ImageContext context,
      ThumbnailKey key, ThumbSize size, boolean cancel) {
    // The thumbnail key carries the Drive File as its extra, and a thumbnail is made only when
    // Drive supplied a thumbnail link.
    final File file = (File) key.getExtra();
    if (file.getThumbnailLink() == null || wasDestroyed()) {
      return null;
    }

    // The image is fetched from the link at the pixel size the image context gives for the
    // requested thumbnail size.
    BitmapEntry bitmap = BitmapUtils.fetchFromUrl(file.getThumbnailLink(),
        context.getSize(size), null);

    // The fragment is checked again because the network fetch may have outlived it.
    if (bitmap == null || wasDestroyed()) {
      return null;
    }

    FileItem currentItem = chooserView.getCurrentItem();
    String displayPath = currentItem != null ? currentItem.getId() : null;

    // The signature records the format, the size (0 when Drive gives none), the modification time
    // and the path of the folder being viewed.
    FileSignature signature = new FileSignature(1001,
        key.getFormat(), null,
        file.getSize() != null ? file.getSize().longValue() : 0L,
        DriveFileItem.getTimestamp(file), displayPath);
    bitmap.setInfo(signature);

    return bitmap;
  }

  private void setCurrentFolder(File folder) {
    // The synthetic root clears the current folder to an empty File; other folders replace it only
    // when DriveFileItem.isSameOrFictitious accepts them against the My Drive id, so opening a
    // deeper folder keeps the top-level folder it came from.
    if (folder.getId().equals(FOLDER_ROOT)) {
      currentFolder = new File();
    } else if (DriveFileItem.isSameOrFictitious(
        folder.getId(), rootFile.getId())) {
      currentFolder = folder;
    }
  }

  private void applyListQuery(File parent, Drive.Files.List list) {
    // Virtual folders map to account-wide queries, for example Bin to explicitlyTrashed=true; a
    // real folder id X becomes 'X' in parents and trashed=false, or trashed=true when the folder
    // itself is trashed, so trashed folders opened from the bin list their trashed contents.
    if (parent.getId().equals(FOLDER_SHARED_WITH_ME)) {
      list.setQ("sharedWithMe=true");
    } else if (parent.getId().equals(FOLDER_STARRED)) {
      list.setQ("starred=true");
    } else if (parent.getId().equals(FOLDER_BIN)) {
      list.setQ("explicitlyTrashed=true");
    } else if (parent.getTrashed() != null
        && parent.getTrashed()) {
      list.setQ("'" + parent.getId() + "' in parents and trashed=true");
    } else {
      list.setQ("'" + parent.getId() + "' in parents and trashed=false");
    }
  }

  private String buildFields(String... extras) {
    // Every listing, search and lookup asks for this field list; extras are appended after a
    // comma, so buildFilesFields("a") gives files(id, name, ..., description, a).
    String fields = "id, name, mimeType, modifiedTime, size, thumbnailLink, "
        + "webViewLink, trashed, shared, starred, sharedWithMeTime, owners, "
        + "permissions, capabilities, parents, description";
    for (String extra : extras) {
      fields = fields + ", " + extra;
    }
    return fields;
  }

  private String buildFilesFields(String... extras) {
    return "files(" + buildFields(extras) + ")";
  }

  // escapes a value placed inside single quotes of a Drive query
  private static String escapeQuery(String value) {
    // Backslashes are doubled first so the backslashes added for quotes are not escaped again; for
    // example a'b becomes a\'b.
    return value.replace("\\", "\\\\").replace("'", "\\'");
  }

  private boolean isDocument(String ext) {
    // Some extensions such as xml, rtf, csv, txt, vor and uof appear in several of these lists;
    // mimeTypeForExtension checks the document list first, and its earlier explicit branches catch
    // txt, rtf and csv before any list is consulted.
    String[] exts = {"doc", "dot", "xml", "docx", "docm", "dotx", "dotm",
        "wpd", "wps", "rtf", "txt", "csv", "sdw", "sgl", "vor", "uot",
        "uof", "jtd", "jtt", "hwp", "602", "pdb", "psw"};
    for (String str : exts) {
      if (str.equalsIgnoreCase(ext)) {
        return true;
      }
    }
    return false;
  }

  private boolean isSpreadsheet(String ext) {
    // Extensions mapped to the OpenDocument spreadsheet type when the document list did not match.
    String[] exts = {"xls", "xlw", "xlt", "xml", "xlsx", "xlsm", "xltx",
        "xltm", "xlsb", "wk1", "wks", "123", "dif", "rtf", "csv", "txt",
        "sdc", "vor", "dbf", "slk", "uos", "uof", "htm", "html", "pxl",
        "wb2"};
    for (String str : exts) {
      if (str.equalsIgnoreCase(ext)) {
        return true;
      }
    }
    return false;
  }

  private boolean isPresentation(String ext) {
    // Extensions mapped to the OpenDocument presentation type; pdf is listed but never reaches
    // this check, because the explicit pdf branch comes first.
    String[] exts = {"ppt", "pps", "pot", "pptx", "pptm", "potx", "potm",
        "sda", "sdd", "sdp", "vor", "uop", "uof", "cgm", "pdf"};
    for (String str : exts) {
      if (str.equalsIgnoreCase(ext)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns fb unchanged when ext is null or nothing matches. Matching ignores case and stops at
   * the first hit, so "DOCX" gives the OpenDocument text type and "xml" gives it too because the
   * document list wins over the spreadsheet list.
   */
  private String mimeTypeForExtension(String ext, String fb) {
    if (ext != null) {
      if ("txt".equalsIgnoreCase(ext)) {
        fb = "text/plain";
      } else if ("rtf".equalsIgnoreCase(ext)) {
        fb = "application/rtf";
      } else if ("jpeg".equalsIgnoreCase(ext)) {
        fb = "image/jpeg";
      } else if ("png".equalsIgnoreCase(ext)) {
        fb = "image/png";
      } else if ("pdf".equalsIgnoreCase(ext)) {
        fb = "application/pdf";
      } else if ("epub".equalsIgnoreCase(ext)) {
        fb = "application/epub+zip";
      } else if ("csv".equalsIgnoreCase(ext)) {
        fb = "text/csv";
      } else if ("tsv".equalsIgnoreCase(ext)) {
        fb = "text/tab-separated-values";
      } else if ("svg".equalsIgnoreCase(ext)) {
        fb = "image/svg+xml";
      } else if ("json".equalsIgnoreCase(ext) || "gson".equalsIgnoreCase(ext)) {
        fb = "application/vnd.google-apps.script+json";
      } else if ("html".equalsIgnoreCase(ext) || "htm".equalsIgnoreCase(ext)) {
        fb = "text/html";
      } else if (isDocument(ext)) {
        fb = "application/vnd.oasis.opendocument.text";
      } else if (isSpreadsheet(ext)) {
        fb = "application/x-vnd.oasis.opendocument.spreadsheet";
      } else if (isPresentation(ext)) {
        fb = "application/vnd.oasis.opendocument.presentation";
      } else {
        // Last resort: the generic lookup from FileUtils, whose null result keeps the fallback.
        String type = FileUtils.getMimeType(ext);
        if (type != null) {
          fb = type;
        }
      }
    }
    return fb;
  }

  /**
   * Maps native Drive types to the format used for export; drawings and photos become PNG, scripts
   * plain text, and any other type returns fb.
   */
  private String exportMimeType(String mimeType, String fb) {
    if (mimeType != null) {
      if ("application/vnd.google-apps.spreadsheet".equals(mimeType)) {
        fb = "application/x-vnd.oasis.opendocument.spreadsheet";
      } else if ("application/vnd.google-apps.presentation".equals(mimeType)) {
        fb = "application/vnd.oasis.opendocument.presentation";
      } else if ("application/vnd.google-apps.document".equals(mimeType)) {
        fb = "application/vnd.oasis.opendocument.text";
      } else if ("application/vnd.google-apps.drawing".equals(mimeType)) {
        fb = "image/png";
      } else if ("application/vnd.google-apps.script".equals(mimeType)) {
        fb = "text/plain";
      } else if ("application/vnd.google-apps.photo".equals(mimeType)) {
        fb = "image/png";
      } else if (!"application/vnd.google-apps.form".equals(mimeType)
          && !"application/vnd.google-apps.fusiontable".equals(mimeType)
          && !"application/vnd.google-apps.map".equals(mimeType)
          && "application/vnd.google-apps.site".equals(mimeType)) {
        // forms, fusion tables, maps and sites keep the fallback type
      }
    }
    return fb;
  }

  private String resolveExportType(File file, String fallbackType) {
    // The extension wins over the native type; for example a native document named plan.pdf is
    // exported as PDF, while one whose extension gives no type falls back to the OpenDocument text
    // export.
    String ext = FileUtils.getExtension(file.getName());
    String mimeType = mimeTypeForExtension(ext, null);
    if (mimeType == null) {
      mimeType = exportMimeType(file.getMimeType(), fallbackType);
    }

    return mimeType;
  }

  private void showError(final String text, final String alertText) {
    if (wasDestroyed()) {
      return;
    }
    // The empty text is set on the calling thread, while the loading flag, the usage bar and the
    // toast are changed in a posted runnable.
    chooserView.setEmptyText(text);
    accessHelper.post(new Runnable() {
      @Override
      public void run() {
        // The fragment may be destroyed between posting and running, so the check is repeated
        // inside the runnable.
        if (wasDestroyed()) {
          return;
        }
        chooserView.setLoading(false);
        if (usageBar != null) {
          usageBar.setProgress(0);
          // A failed load leaves the usage bar at 0 with "!?" instead of the last quota.
          usageBar.setText("!?");
        }
        if (alertText != null) {
          // A toast appears only when alertText is given; listChildren passes null and shows just
          // the empty text.
          StorageUtils.showToast(getContext(), alertText);
        }
      }
    });
  }

  private void connectDrive() {
    // Checked in this order; each failing step starts a flow (error dialog, account chooser) whose
    // success leads back here, so the client is built only once every check passes.
    if (!isPlayServicesAvailable()) {
      checkPlayServices();
    } else if (credential.getSelectedAccountName() == null) {
      pickAccount(false);
    } else if (!AppHelper.isNetworkConnected(getContext())) {
      showError(loadString(R.string.load_error),
          loadString(R.string.no_network_connection_available));
    } else {
      HttpTransport transport = AndroidHttp.newCompatibleTransport();
      JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
      // The root URL can be overridden through the torvazo.drive.url system property and otherwise
      // is the library default.
      drive = new Drive.Builder(transport, jsonFactory, credential)
          .setRootUrl(System.getProperty("torvazo.drive.url", Drive.DEFAULT_ROOT_URL))
          .setApplicationName(loadString(R.string.app_name))
          .build();

      // Quota and root items load only after the client exists, since both use drive.
      initAsync();
    }
  }

  /**
   * @return true if Google Play Services is available and up to date on this
   *         device; false otherwise.
   */
  private boolean isPlayServicesAvailable() {
    final int connectionStatusCode = GoogleApiAvailability
        .getInstance().isGooglePlayServicesAvailable(getContext());
    return connectionStatusCode == ConnectionResult.SUCCESS;
  }

  /**
   * Attempt to resolve a missing, out-of-date, invalid or disabled Google
   * Play Services installation via a user dialog, if possible.
   */
  private void checkPlayServices() {
    GoogleApiAvailability apiAvailability = GoogleApiAvailability
        .getInstance();
    int connectionStatusCode = apiAvailability
        .isGooglePlayServicesAvailable(getContext());
    if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
      showPlayServicesError(connectionStatusCode);
    } else {
      showInstallPlayServices();
    }
  }

  private void showPlayServicesError(final int connectionStatusCode) {
    // The view is unloaded before the dialog is shown; the dialog's result returns through
    // REQUEST_GOOGLE_PLAY_SERVICES.
    setLoadedState(false);
    if (wasDestroyed()) {
      return;
    }

    Dialog dialog = GoogleApiAvailability.getInstance()
        .getErrorDialog(getHostActivity(), connectionStatusCode,
            REQUEST_GOOGLE_PLAY_SERVICES);
    dialog.show();
  }

  /**
   * Used when Play Services cannot be fixed through a dialog or the fix was declined.
   */
  private void showInstallPlayServices() {
    StorageUtils.showToast(getContext(),
        loadString(R.string.please_install_google_play_services));
    setLoadedState(false);
  }

  /**
   * Sets the account used with the API credentials. If an account name was
   * previously saved it is used, otherwise an account picker is shown. The
   * GET_ACCOUNTS permission is requested first if it is missing.
   */
  private void pickAccount(boolean force) {
    // force skips the saved account and always shows the chooser; it is only used from the header
    // click.
    if (EasyPermissions.hasPermissions(getContext(),
        Manifest.permission.GET_ACCOUNTS)) {
      if (force) {
        startActivityForResult(credential.newChooseAccountIntent(),
            REQUEST_GOOGLE_ACCOUNT);
      } else {
        String accountName = prefs.getString(PREF_ACCOUNT_NAME,
            null);
        // The selection is read back from the credential rather than trusting the saved string,
        // and a null saved value leads to the chooser below.
        credential.setSelectedAccountName(accountName);
        if (credential.getSelectedAccountName() != null) {
          connectDrive();
          // Cleared once the saved account is in use, so the header click works again.
          accountPicking = false;
        } else {
          // Start a dialog from which the user can choose an
          // account
          startActivityForResult(credential.newChooseAccountIntent(),
              REQUEST_GOOGLE_ACCOUNT);
        }
      }
    } else {
      // Request the GET_ACCOUNTS permission via a user dialog
      EasyPermissions.requestPermissions(this,
          loadString(R.string.this_app_needs_to_access_contacts),
          REQUEST_PERMISSION_GET_ACCOUNTS,
          Manifest.permission.GET_ACCOUNTS);
    }
  }

  private void initAsync() {

    // The account name is shown in the action bar before any request runs.
    if (actionBar != null) {
      actionBar.setDescription(credential.getSelectedAccountName());
    }

    // Network calls cannot run on the UI thread, so the quota and root loading happen on a new
    // thread.
    Thread tank = new Thread(new Runnable() {
      @Override
      public void run() {
        if (wasDestroyed()) {
          return;
        }
        try {
          // initialized is set only if both calls succeed; any exception leaves it false, so the
          // next showExplorer retries a full connect.
          refreshUsage();
          setupRootItems();
          initialized = true;

          accessHelper.post(new Runnable() {
            @Override
            public void run() {
              // The loaded state changes views, so it is posted to the UI thread.
              setLoadedState(true);
            }
          });
        } catch (final GooglePlayServicesAvailabilityIOException e) {
          accessHelper.post(new Runnable() {
            @Override
            public void run() {
              // The error dialog needs the UI thread, hence the post.
              showPlayServicesError(e.getConnectionStatusCode());
            }
          });
        } catch (UserRecoverableAuthIOException e) {
          // Opens the consent screen from the worker thread; its result arrives as
          // REQUEST_AUTHORIZATION and reconnects on approval.
          startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
        } catch (Exception e) {
          Logger.error(TAG4, "failure init", e);
          showError(loadString(R.string.load_error),
              loadString(R.string.operation_failed_try_again));
        }
      }
    });
    tank.start();
  }

  private void refreshUsage() throws IOException {
    // Does nothing when no usage bar exists. It runs on worker threads, from initAsync and after
    // uploads finish.
    if (usageBar != null) {
      final int previousProgress = usageBar.getProgress();
      final String preText = usageBar.getText();
      usageBar.setProgress(0);
      usageBar.setText(loadString(R.string.loading) + " ..");
      try {
        About.StorageQuota quota = drive.about().get()
            .setFields("user, storageQuota")
            .execute()
            .getStorageQuota();
        long usage = quota.getUsage();
        long usageDrive = quota.getUsageInDrive();
        Long limit = quota.getLimit();

        // With a limit, for example usage 3,000,000,000 and limit 15,000,000,000, progress is
        // round(0.2 × 100) = 20, freeSpace becomes 12,000,000,000 and the text shows both sizes,
        // plus the Drive-only usage when not on a tablet.
        if (limit != null && limit > 0L) {
          this.freeSpace = limit - usage;
          usageBar.setProgress((int) Math.round((double) usage / limit.longValue() * 100.0));
          String text = loadString(R.string.used) + " " + FileUtils.formatSize(usage)
              + " / " + FileUtils.formatSize(limit.longValue());
          if (!usingTablet) {
            text += " - Drive " + FileUtils.formatSize(usageDrive);
          }
          usageBar.setText(text);
        } else {
          // Without a positive limit the text shows Infinity and freeSpace keeps its previous
          // value.
          usageBar.setProgress(0);
          usageBar.setText(loadString(R.string.used) + " "
              + FileUtils.formatSize(usage) + " / Infinity");
        }
      } catch (UserRecoverableAuthIOException e) {
        // Caught before the general handler so an authorization error is passed on to initAsync
        // without restoring the old bar state.
        throw e;
      } catch (Exception e) {
        // roll back
        usageBar.setProgress(previousProgress);
        usageBar.setText(preText);
        throw e;
      }
    }
  }

  private void setupRootItems() throws IOException {

    // A chooser configuration replaces any start locations taken from pending arguments.
    if (chooserConfig != null) {
      rootId = chooserConfig.getRootPath();
      currentId = chooserConfig.getCurrentPath();
    }

    DriveFileItem rootItem;
    // An explicit root id is fetched as a real Drive folder; otherwise the synthetic root with the
    // virtual folders is used.
    if (rootId != null) {
      File root = drive.files().get(rootId)
          .execute();
      rootItem = new DriveFileItem(this, null, root);
    } else {
      rootItem = new DriveFileItem(this, null, createRootFile());
    }
    chooserView.setRootItem(rootItem);

    DriveFileItem currentItem = null;
    if (currentId != null) {
      // Opening a folder directly skips the listing of the root, which loads my drive.
      rootFile = drive.files().get("root").execute();
      // buildPath returns null when a parent lookup fails, in which case startItem falls back to
      // the root item.
      currentItem = buildPath(rootItem, drive.files().get(currentId)
          .setFields(buildFields()).execute());
      // the current folder follows the nearest ancestor matching the root, as in selectItem
      for (DriveFileItem a = currentItem; a != null; a = (DriveFileItem) a.getParent()) {
        if (DriveFileItem.isSameOrFictitious(a.getId(), rootFile.getId())) {
          setCurrentFolder(a.getFile());
          break;
        }
      }
    }

    // The start item is the requested folder when its path was built, otherwise the root.
    final DriveFileItem startItem = currentItem != null ? currentItem : rootItem;
    accessHelper.post(new Runnable() {
      @Override
      public void run() {
        // the list belongs to the UI thread
        chooserView.clearSelection();
        selectItem(startItem, new String[0]);
      }
    });
  }

  /**
   * Wraps folder in an item under parent on a new thread, walks that item's ancestors to update
   * currentFolder, then posts the selection to the UI thread with ids highlighted. The folder
   * itself is never checked, only its ancestors.
   */
  private void selectItem(final DriveFileItem parent, final File folder,
      final String... ids) {
    if (wasDestroyed()) {
      return;
    }

    // The loading indicator is switched on here on the calling thread and left for the selection
    // call to clear.
    chooserView.setLoading(true);
    final Thread tank = new Thread(new Runnable() {
      @Override
      public void run() {
        final DriveFileItem child = new DriveFileItem(GoogleDriveExplorer.this, parent, folder);
        DriveFileItem ancestor = child;
        // the current folder follows the nearest ancestor matching the root
        while (true) {
          ancestor = (DriveFileItem) ancestor.getParent();
          if (ancestor == null) {
            break;
          }
          if (DriveFileItem.isSameOrFictitious(ancestor.getId(), rootFile.getId())) {
            setCurrentFolder(ancestor.getFile());
            break;
          }
        }

        accessHelper.post(new Runnable() {
          @Override
          public void run() {
            selectItem(child, ids);
          }
        });
      }
    });
    tank.start();
  }

  private void reloadFolder(final String... ids) {
    if (wasDestroyed()) {
      return;
    }
    // Opens My Drive directly below the chooser root, highlighting ids, no matter which folder is
    // being viewed.
    selectItem((DriveFileItem) chooserView.getRootItem(), rootFile, ids);
  }

  private File createRootFile() {
    // The synthetic root uses the folder MIME type so the chooser opens it as a directory; its id
    // never reaches Drive.
    File file = new File();
    file.setId(FOLDER_ROOT);
    file.setName("/");
    file.setMimeType("application/vnd.google-apps.folder");
    return file;
  }

  private File createSharedWithMeFile() {
    // Like the other virtual folders, it carries the folder MIME type so it opens as a directory,
    // and listChildren turns its id into a query.
    File file = new File();
    file.setId(FOLDER_SHARED_WITH_ME);
    file.setName(loadString(R.string.shared_with_me));
    file.setMimeType("application/vnd.google-apps.folder");
    return file;
  }

  private File createStarredFile() {
    File file = new File();
    file.setId(FOLDER_STARRED);
    file.setName(loadString(R.string.starred));
    file.setMimeType("application/vnd.google-apps.folder");
    return file;
  }

  private File createBinFile() {
    File bin = new File();
    bin.setId(FOLDER_BIN);
    bin.setName(loadString(R.string.bin));
    bin.setMimeType("application/vnd.google-apps.folder");
    return bin;
  }

  private DriveFileItem createRootItem() {
    // A My Drive item parented under the chooser root, used as the upload target when the current
    // folder is not My Drive.
    return new DriveFileItem(this, (DriveFileItem) chooserView
        .getRootItem(), rootFile);
  }

  private boolean isRootFolderCurrent() {
    // True only while the current top-level folder is My Drive; it depends on rootFile having been
    // fetched, since an unfetched rootFile has a null id.
    return rootFile.getId().equals(getCurrentFolderId());
  }

  private File createFileMetadata(final String parentId, String fileName, boolean isFolder) {
    String mimeType;
    // Folders get the folder MIME type; files get one from their extension, falling back to plain
    // text, so a.png becomes image/png and notes becomes text/plain.
    if (isFolder) {
      mimeType = "application/vnd.google-apps.folder";
    } else {
      // plain text unless the extension tells otherwise
      mimeType = mimeTypeForExtension(FileUtils.getExtension(fileName), "text/plain");
    }

    File fileMetadata = new File();
    fileMetadata.setName(fileName);
    fileMetadata.setMimeType(mimeType);
    // Without a parent id no parents are set, so Drive places the item in the top of My Drive.
    if (parentId != null) {
      fileMetadata.setParents(Collections.singletonList(parentId));
    }
    return fileMetadata;
  }

  private List<File> findFiles(String parentId, String fileName) throws IOException {
    // Exact-name match in one parent, excluding trashed items; only the first result page is read,
    // and the name is escaped while the parent id is inserted as given.
    FileList result = drive.files().list()
        .setFields(buildFilesFields())
        .setQ("'" + parentId + "' in parents and name = '" + escapeQuery(fileName)
            + "' and trashed=false")
        .execute();
    return result.getFiles();
  }

  private File findFile(String parentId, String fileName, boolean folder) throws IOException {
    List<File> files = findFiles(parentId, fileName);
    if (files != null && !files.isEmpty()) {
      for (File file : files) {
        // Entries without a MIME type are skipped, and the first entry of the requested kind wins;
        // null means no match of that kind.
        if (file.getMimeType() != null) {
          if (folder) {
            if (!DriveFileItem.isFolder(file)) {
              continue;
            }
          } else {
            if (DriveFileItem.isFolder(file)) {
              continue;
            }
          }
          return file;
        }
      }
    }
    return null;
  }

  // collects all ancestors of the given file, nearest first
  private void applyQuery(File child, List<File> files) throws IOException {
    // One get request per ancestor; a file with several parents adds each parent's chain to the
    // same list, and any failed request aborts the walk with an IOException. A file in folder A
    // under My Drive yields [A, MyDrive].
    List<String> parents = child.getParents();
    if (parents != null) {
      for (String parent : parents) {
        File file = drive.files().get(parent).setFields(buildFields())
            .execute();
        files.add(file);
        applyQuery(file, files);
      }
    }
  }

  private DriveFileItem buildPath(DriveFileItem topItem, File item) {
    DriveFileItem parent = topItem;
    List<File> files = new ArrayList<>();

    try {
      applyQuery(item, files);
    } catch (IOException ex) {
      // Callers treat null as a failed lookup and either skip the item or fall back to the root.
      Logger.error(TAG4, "get parents failed: " + item, ex);
      return null;
    }

    // Trashed items are placed under Bin, and when their farthest ancestor is My Drive it is
    // dropped, so a trashed file in A shows as Bin > A > file.
    if (item.getTrashed() != null
        && item.getTrashed()) {
      parent = new DriveFileItem(this, parent, createBinFile());

      if (files.size() > 0) {
        File firstParentItem = files.get(files.size() - 1);
        // trashed items are shown under the bin, not under my drive
        if (firstParentItem.getId().equals(rootFile.getId())) {
          files.remove(files.size() - 1);
        }
      }

    } else if (item.getSharedWithMeTime() != null) {
      parent = new DriveFileItem(this, parent, createSharedWithMeFile());
    }

    // The list is nearest-first, so it is walked backwards to chain items from the top down; [A,
    // MyDrive] under topItem gives topItem > MyDrive > A > item.
    for (int i = files.size() - 1; i >= 0; i--) {
      parent = new DriveFileItem(this, parent, files.get(i));
    }

    return new DriveFileItem(this, parent, item);
  }

  private MoveTask showSelectionDialog(int iconId, String progressTitle,
      FileItem[] items, final EntryResolver resolver, final String... resultNames) {

    final FileItem currentItem = chooserView.getCurrentItem();
    // Builds, but does not start, a MoveTask that runs the resolver once per item and reports
    // progress in a notification; callers set a pause and start it.
    final MoveTask task = new MoveTask(getContext());
    task.getNotifyBuilder().setTitle(progressTitle)
        .setIcon(iconId)
        .setSummary(loadString(R.string.google_drive))
        .setContentText(currentItem.getPath())
        .setSubText(loadString(R.string.sending_requests) + " ..");
    task.setItems(items);
    task.setListener(new MoveTask.MoveListener() {
      @Override
      public boolean isReady() {
        return true;
      }

      @Override
      public SelectionState createItem(FileItem original) {
        // Each item's Drive request runs inside the resolver, which reports success through the
        // returned state's enabled flag.
        return resolver.resolveEntry(original);
      }

      @Override
      public void onDone() {
        task.getNotifyBuilder().setSubText(null);
      }
    });

    task.setCallback(new Callbacks() {
      @Override
      public void run() {
        if (AppHelper.isSelectable(task)) {
          // Reloads the listing with resultNames highlighted; only setStarred passes names, the
          // other callers pass none.
          selectPaths(resultNames);
        }
      }
    });

    task.setCompletionHandler(new ClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping the finished task navigates back to the folder that was current when the task
        // was created.
        Bundle args = new Bundle();
        args.putString(KEY_CURRENT, currentItem.getId());
        sHost.onNavigation(MenuItem.EXPLORER,
            ExplorerType.GOOGLE_DRIVE, args);
      }
    });

    TaskClipboard.getInstance().addTask(task);
    return task;
  }

  private boolean allNotStarred(FileItem[] items) {
    // Returns true as soon as one item is not starred, with a null flag counting as not starred;
    // it returns false only when every item is starred or the array is empty.
    for (FileItem item : items) {
      File file = ((DriveFileItem) item).getFile();
      if (file.getStarred() == null
          || !file.getStarred()) {
        return true;
      }
    }
    return false;
  }

  private boolean noneAreFolders(FileItem[] items) {
    for (FileItem item : items) {
      if (item.isDirectory()) {
        return false;
      }
    }
    return true;
  }

  private void addNewItem() {
    // Asks for the item type first, then the name; a name with invalid characters is rejected with
    // a toast, and returning false keeps the dialog from accepting it.
    FileSelectorMenus.showNewItemTypeDialog(getContext(),
        new Callbacks.Consumer<Boolean>() {
          @Override
          public void accept(final Boolean isFolder) {
            FileSelectorMenus.showNewItemNameDialog(getContext(), isFolder.booleanValue(),
                new Callbacks.Predicate<String>() {
                  @Override
                  public boolean test(String name) {
                    if (!FileUtils.isValidFileName(name)) {
                      StorageUtils.showToast(getContext(),
                          loadString(R.string.invalid_file_name_avoids_these_chars)
                          + ":\n\t " + FileUtils.getInvalidCharsString());
                      return false;
                    }
                    return createItem(name, isFolder.booleanValue());
                  }
                });
          }
        });
  }

  private void pickUploadFiles() {
    // pickCallback receives the paths chosen in the file system picker started below with
    // REQUEST_CHOOSER.
    pickCallback = new Callbacks.Consumer<String[]>() {
      @Override
      public void accept(String[] results) {
        uploadFiles(results);
      }
    };
    ChooserRequest request = ChooserRequest.multipleRequest()
        .setSource(StorageType.FILE_SYSTEM)
        .setTitle(loadString(R.string.select_files))
        .setCallerTitle(loadString(R.string.file_upload));
    AppHelper.startChooser(getHostActivity(), request,
        REQUEST_CHOOSER);
  }

  private void uploadFiles(String[] paths) {
    // A null or empty selection uploads nothing.
    if (paths == null || paths.length == 0) {
      return;
    }

    FileRef[] files = FileUtils.toFiles(paths);

    // The selected paths pass through FileOperations.readFiles, and only the references it hands
    // back are uploaded.
    FileOperations.readFiles(getContext(), files, new Callbacks.Consumer<FileRef[]>() {
      @Override
      public void accept(FileRef[] filterRefs) {
        uploadSelected(filterRefs);
      }
    });
  }

  private void uploadSelected(FileRef[] files) {

    // Filled in onPrepare, so the progress view click can navigate to the upload target.
    final ValueHolder<DriveFileItem> targetHolder = new ValueHolder<>();
    final UploadTask task = new UploadTask(getContext(),
        loadString(R.string.google_drive));
    task.setFiles(files);
    // The upload is capped by the last free space that refreshUsage computed.
    task.setMaxSize(freeSpace);
    task.setReportTotal(true);
    task.setShowSize(true);

    // Uploads go into the folder being viewed when it lies under My Drive, otherwise into the top
    // of My Drive.
    final boolean inRoot = isRootFolderCurrent();
    final DriveFileItem item = inRoot ? (DriveFileItem) chooserView.getCurrentItem()
        : createRootItem();

    task.getTask().setOnPrepare(new Callbacks() {
      @Override
      public void run() {
        // The parent is resolved when the task prepares, and the target item is kept for the click
        // handler.
        final String parentId = item.getFile().getId();
        final String path = item.getPath();
        task.setParent(new RemoteFile(parentId, path));
        targetHolder.setValue(item);
      }
    });

    task.setListener(new UploadTask.UploadListener() {

      // One holder serves the whole task and is passed to every conflict prompt for its files and
      // folders.
      private final ValueHolder<ConflictAction> conflictHolder = new ValueHolder<>();

      // Asks how to handle a name clash and stores the outcome in holder: null skips the entry, a
      // File with an id is the existing entry to reuse or replace, and a File without an id is new
      // metadata to create.
      private void resolveFileWithConflict(final RemoteFile parent,
          final String name, final boolean folder, final ValueHolder<File> holder) {
        final String path = parent.getPath() + "/" + name;
        Dialogs.resolveGenericConflictDefault(getContext(),
            accessHelper, conflictHolder, path, folder,
            new Callbacks.Supplier<File>() {
              @Override
              public File get() {
                try {
                  return findFile(parent.getId(), name, folder);
                } catch (IOException e) {
                  Logger.error(TAG4, "failed get file: parent=" + String.valueOf(parent)
                      + ", name=" + name, e);
                }
                return null;
              }
            },
            new Callbacks.Supplier<File>() {
              @Override
              public File get() {
                return createFileMetadata(parent.getId(), name, folder);
              }
            },
            new Callbacks.Consumer<File>() {
              @Override
              public void accept(File value) {
                holder.setValue(value);
              }
            });
      }

      @Override
      public RemoteFile createFolder(final RemoteFile parent, String folderName)
          throws IOException {

        final ValueHolder<File> holder = new ValueHolder<>();
        resolveFileWithConflict(parent, folderName, true, holder);
        File folder = holder.getValue();

        if (folder == null) {
          return null;
        }

        // A missing id means the entry must be created; the name is made unique first, so an
        // existing "Photos" gives "Photos (0)", then "Photos (1)" if that is taken too.
        if (folder.getId() == null) {
          String name = folder.getName();
          int i = 0;
          while (findFile(parent.getId(), name, true) != null) {
            name = folder.getName() + " (" + i + ")";
            ++i;
          }
          folder.setName(name);
          folder.setId(drive.files().create(folder)
              .setFields("id")
              .execute()
              .getId());
        }

        // When an existing folder was chosen its id is reused, so uploaded files merge into it.
        String path = parent.getPath() + "/" + folder.getName();
        return new RemoteFile(folder.getId(), path);
      }

      @Override
      public RemoteFile resolveFile(final RemoteFile parent, final FileRef ref,
          final TransferCallbacks callbacks) throws ExplorerException, IOException {
        // The MIME type comes from the file's extension, and the upload content wraps the local
        // reference.
        File file = createFileMetadata(parent.getId(), ref.getName(), false);
        final DownloadContent content = new DownloadContent(
            file.getMimeType(), ref);
        content.setListener(new CountingInputStream.Listener() {
          @Override
          public void onRead(int length) {
          }

          // Progress is reported on flush, not on read, so it counts bytes actually pushed to the
          // upload.
          @Override
          public void onFlush(int length) {
            callbacks.onBytes(length);
          }
        });

        // Set in the finally block, so the watcher thread ends however the upload ends.
        final CancelToken cancel = new CancelToken();
        final ValueHolder<MediaHttpUploader> holder = new ValueHolder<>();
        try {
          // watches the task and aborts the running upload once it is cancelled
          Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
              while (!cancel.isCancelled()) {
                try {
                  // The watcher polls task cancellation every 150 milliseconds.
                  Thread.sleep(150L);
                } catch (InterruptedException ignore) {
                }
                if (!task.isCancelled()) {
                  continue;
                }
                // On cancel, retries are turned off and the local stream is closed; the uploader's
                // own input stream is then closed through reflection, and the loop keeps polling
                // until the uploader has been stored.
                content.setRetryEnabled(false);
                content.closeStream();
                MediaHttpUploader uploader = holder.getValue();
                if (uploader == null) {
                  continue;
                }
                try {
                  ((InputStream) ReflectionUtils.getFieldValue(uploader,
                      "contentInputStream")).close();
                } catch (Exception ignore) {
                }
                break;
              }
            }
          });
          t.start();

          String replaceId = null;
          final ValueHolder<File> existingHolder = new ValueHolder<>();
          resolveFileWithConflict(parent, ref.getName(), false, existingHolder);
          File existingFile = existingHolder.getValue();
          // A skip choice surfaces as an ExplorerException for this file only.
          if (existingFile == null) {
            throw new ExplorerException("skipping file: " + ref);
          }
          // Replacing uploads a new file first and deletes the old one afterwards; otherwise the
          // name is numbered until it is free and the task status shows the final path.
          if (existingFile.getId() != null) {
            replaceId = existingFile.getId();
          } else {
            String name = file.getName();
            int i = 0;
            while (findFile(parent.getId(), name, false) != null) {
              name = FileUtils.makeNumberedName(file.getName(), i);
              ++i;
            }
            file.setName(name);
            task.updateStatus(parent.getPath() + "/" + name);
          }

          Drive.Files.Create create = drive.files()
              .create(file, content);
          // The uploader is stored before execute so the watcher can reach it while the upload is
          // running.
          holder.setValue(create.getMediaHttpUploader());
          String id = create.setFields("id").execute().getId();

          if (replaceId != null) {
            // remove the replaced file once the upload succeeded
            drive.files().delete(replaceId).execute();
          }

          return new RemoteFile(id, parent.getPath() + "/" + file.getName());
        } finally {
          cancel.setCancelled(true);
        }
      }
    });

    task.getTask().getProgressView().setOnComplete(new Callbacks() {

      @Override
      public void run() {
        // Nothing is refreshed when AppHelper.isSelectable rejects the progress view.
        if (!AppHelper.isSelectable(task.getTask().getProgressView())) {
          return;
        }
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              // The quota is refreshed on a new thread because it makes a network request.
              refreshUsage();
            } catch (Exception e) {
              Logger.error(TAG4, "refreshUsage failed", e);
            }
          }
        }).start();

        List<RemoteFile> paths = task.getUploaded();
        String[] ids = new String[paths.size()];
        for (int i = 0; i < ids.length; ++i) {
          ids[i] = paths.get(i).getId();
        }
        // The same pattern as createItem: reload the folder being viewed, jump to My Drive when
        // the auto-go-to setting is on, otherwise leave the view alone.
        if (inRoot) {
          selectPaths(ids);
        } else if (storage.isExpAutoGotoDestTask()) {
          reloadFolder(ids);
        }
      }
    });

    task.getTask().getProgressView().setClickListener(new ClickListener() {
      @Override
      public void onClick(View v) {
        // The target is only known after onPrepare ran, so a click before that does nothing.
        DriveFileItem target = targetHolder.getValue();
        if (target != null) {
          Bundle args = new Bundle();
          args.putString(KEY_CURRENT, target.getId());
          sHost.onNavigation(MenuItem.EXPLORER,
              ExplorerType.GOOGLE_DRIVE, args);
        }
      }
    });

    // The progress view is registered in the shared task clipboard before the upload starts.
    TaskClipboard.getInstance().addTask(task.getTask().getProgressView());
    task.start();
  }

  private void setTrashed(final FileItem[] items, final boolean trashed) {
    showSelectionDialog(
        (trashed ? R.drawable.ic_delete : R.drawable.ic_restore),
        trashed ? loadString(R.string.remove) : loadString(R.string.restore),
        items, new EntryResolver() {
          @Override
          public SelectionState resolveEntry(FileItem original) {
            File file = ((DriveFileItem) original).getFile();
            SelectionState state = new SelectionState();
            try {
              // The update body carries only the trashed flag, so the file's other fields are left
              // as they are.
              File f = new File();
              f.setTrashed(trashed);
              drive.files().update(file.getId(), f).execute();
              state.setEnabled(true);
            } catch (IOException e) {
              Logger.error(TAG4, "set trashed failed: trashed=" + trashed
                  + ", file=" + file, e);
            }
            String title = original.getPath();
            // Each item gets its own line with its path and Done or Operation failed.
            String message = state.isEnabled() ? loadString(R.string.done)
                : loadString(R.string.operation_failed);
            state.setSelection(new ChoiceItem(null, title, message, null));
            return state;
          }
        }).setPauseMillis(1000L).start();
  }

  private void deleteForever(final FileItem[] items) {
    showSelectionDialog(
        R.drawable.ic_delete_forever,
        loadString(R.string.remove_forever),
        items, new EntryResolver() {
          @Override
          public SelectionState resolveEntry(FileItem original) {
            File file = ((DriveFileItem) original).getFile();
            SelectionState state = new SelectionState();
            try {
              // Deletes permanently, skipping the bin; the failure text in the log below refers to
              // untrash.
              drive.files().delete(file.getId()).execute();
              state.setEnabled(true);
            } catch (IOException e) {
              Logger.error(TAG4, "untrash file failed: " + file, e);
            }

            ChoiceItem choice = new ChoiceItem(null, original.getPath(),
                state.isEnabled() ? loadString(R.string.done)
                    : loadString(R.string.operation_failed),
                null);
            state.setSelection(choice);
            return state;
          }
        }).setPauseMillis(1000L).start();
  }

  private void confirmEmptyTrash() {
    AppDialog dialog = AppDialog.create(getContext(),
        loadString(R.string.empty_trash),
        loadString(R.string.sure_delete_all_files_in_trash));
    Dialogs.showConfirmSimple(dialog,
        new Callbacks.Check() {
          @Override
          public boolean check() {
            // The trash is emptied only after the user confirms.
            emptyTrash2();
            return true;
          }
        });
  }

  private void emptyTrash2() {
    String title = loadString(R.string.empty_trash);
    final String progressMessage = loadString(R.string.sending_requests) + " ..";
    BackgroundRunner runner = new BackgroundRunner(getContext(),
        title, progressMessage);

    runner.start(new Runnable() {
      @Override
      public void run() {
        String code;
        try {
          // Removes every trashed file of the account in one request, then reloads the current
          // listing.
          drive.files().emptyTrash().execute();
          code = loadString(R.string.operation_complete);

          accessHelper.post(new Runnable() {
            @Override
            public void run() {
              selectPaths();
            }
          });
        } catch (IOException e) {
          Logger.error(TAG4, "empty trash failed", e);
          code = loadString(R.string.operation_failed_try_again);
        }

        accessHelper.showMessage(code);
      }
    });
  }

  private void showDetails(final FileItem item0) {
    final DriveFileItem item = (DriveFileItem) item0;
    final File file = item.getFile();

    Drawable copyIcon = AppHelper.getImageIconDrawable(getContext(),
        R.drawable.ic_content_copy);
    Drawable editIcon = AppHelper.getImageIconDrawable(getContext(),
        R.drawable.ic_edit);

    final AppDialog dialog = AppDialog.create(getContext(),
        loadString(R.string.details));
    final List<ChoiceItem> list = new ArrayList<>();

    // Cancelled when the details dialog closes, so the child count from loadChildCount is then not
    // written into the dialog.
    final CancelToken token = new CancelToken();
    list.add(new ChoiceItem(
        loadString(R.string.id), file.getId())
            .setEndIcon(copyIcon, new ClickListener() {
              @Override
              public void onClick(View v) {
                StorageUtils.copyToClipboard(getContext(), file.getId());
                StorageUtils.showToast(getContext(),
                    loadString(R.string.copied_to_clipboard));
              }
            }));
    list.add(new ChoiceItem(
        loadString(R.string.name), file.getName())
            .setEndIcon(copyIcon, new ClickListener() {
              @Override
              public void onClick(View v) {
                StorageUtils.copyToClipboard(getContext(), file.getName());
                StorageUtils.showToast(getContext(),
                    loadString(R.string.copied_to_clipboard));
              }
            }));
    // The location is the parent item's path, so the item must have a parent in the chooser tree.
    list.add(new ChoiceItem(
        loadString(R.string.location), item.getParent().getPath())
            .setEndIcon(copyIcon, new ClickListener() {
              @Override
              public void onClick(View v) {
                StorageUtils.copyToClipboard(getContext(), item.getParent().getPath());
                StorageUtils.showToast(getContext(),
                    loadString(R.string.copied_to_clipboard));
              }
            }));
    // Type and size are shown for files; folders get a content row with ".." that loadChildCount
    // replaces with the count.
    if (!item.isDirectory()) {
      String type = file.getMimeType();
      if (StorageUtils.isNullOrEmpty(type)) {
        type = "n/a";
      }
      list.add(new ChoiceItem(loadString(R.string.type), type));
    }
    String date = FileUtils.formatDate(item.getLastModified());
    list.add(new ChoiceItem(loadString(R.string.last_modified), date));

    ChoiceItem esti = null;
    if (item.isDirectory()) {
      esti = new ChoiceItem(loadString(R.string.content), "..");
      list.add(esti);
    } else {
      list.add(new ChoiceItem(loadString(R.string.size),
          FileUtils.formatSize(item.getSize(), null, StorageUtils.DECIMAL_PLACES)));
    }

    String owners = DriveFileItem.joinOwnerNames(file, 10, "\n");
    list.add(new ChoiceItem(loadString(R.string.owners), owners));
    String permissions = DriveFileItem.joinPermissionNames(getContext(), file, 10, "\n");
    list.add(new ChoiceItem(loadString(R.string.permissions), permissions));

    Dialogs.showBeanList(dialog, list, true,
        new Callbacks() {
          @Override
          public void run() {
            token.setCancelled(true);
          }
        });

    // The description row is added after the list is already on screen, and it edits the full
    // description while showing a version shortened by AppHelper.truncate.
    final String description = file.getDescription();
    String shortDescription = AppHelper.truncate(description, 500);
    list.add(new ChoiceItem(
        loadString(R.string.description), shortDescription)
            .setEndIcon(editIcon, new ClickListener() {
              @Override
              public void onClick(View v) {
                InputDialogs.showTextInput(getContext(),
                    loadString(R.string.description),
                    null, 10, description, false, new Callbacks.Predicate<String>() {
                      @Override
                      public boolean test(String value) {
                        // Unchanged text (both values empty, or equal strings) closes the input
                        // without a request; a change is saved and the details dialog is closed.
                        if (StorageUtils.isNullOrEmpty(value)
                            && StorageUtils.isNullOrEmpty(description)
                            || value.equals(description)) {
                          return true;
                        }

                        setDescription(file, value);
                        dialog.cancel();
                        return true;
                      }
                    });
              }
            }));

    if (esti != null) {
      // The count is loaded last, once the dialog is on screen.
      loadChildCount(file, esti, token);
    }
  }

  private void loadChildCount(final File file, final ChoiceItem choice,
      final CancelToken token) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // countChildren follows every page, so large folders can take several requests; for 250
        // children the row reads "250 " followed by the items label.
        final int items = countChildren(file);
        if (!token.isCancelled()) {
          accessHelper.runOnUiThread(new Callbacks() {
            @Override
            public void run() {
              choice.setTitle(
                  items + " " + FileItem.itemsLabel);
              choice.notifyAdapter();
            }
          });
        }
      }
    }).start();
  }

  private void shareFiles(final FileItem[] items) {
    // Presets are derived from the permissions of all items, ignoring owners and organizers.
    // Access starts at 3: any non-anyone permission lowers it to 2, an anyone permission sets 1,
    // or 0 with discovery, and once 0 it stays. Sharing starts at 2 and drops to 1 on a commenter
    // or 0 on a writer.
    int maxAccess = 3;
    int sharing = 2;
    List<String> emails = new ArrayList<>();

    for (FileItem item : items) {
      List<Permission> permissions = ((DriveFileItem) item).getFile().getPermissions();
      if (permissions == null) {
        continue;
      }

      for (Permission permission : permissions) {
        String type = permission.getType();
        String role = permission.getRole();
        String email = permission.getEmailAddress();
        boolean discover = permission.getAllowFileDiscovery() != null
            ? permission.getAllowFileDiscovery().booleanValue() : false;

        // owners and organizers do not affect the preset
        if ("organizer".equals(role) || "owner".equals(role)) {
          continue;
        }

        if (maxAccess > 0) {
          if ("anyone".equals(type)) {
            maxAccess = discover ? 0 : 1;
          } else if (maxAccess > 2) {
            maxAccess = 2;
          }
        }

        if (sharing > 0) {
          if ("writer".equals(role)) {
            sharing = 0;
          } else if (sharing > 1 && "commenter".equals(role)) {
            sharing = 1;
          }
        }

        // Emails are collected once each, in first-seen order, and joined with ", " to prefill the
        // dialog; two distinct addresses give "first, second".
        if (email != null && !emails.contains(email)) {
          emails.add(email);
        }
      }
    }

    String shared = "";
    for (int i = 0; i < emails.size(); ++i) {
      shared += emails.get(i);
      if (i < emails.size() - 1) {
        shared += ", ";
      }
    }
    shareFiles(items, maxAccess, sharing, shared);
  }

  private void shareFiles(FileItem[] items,
      final int maxAccess, final int sharing, final String shared) {
    // The share dialog gets the Drive client directly and calls the listener when its task
    // finishes, which reloads the listing.
    final DriveShareDialog shareDialog = new DriveShareDialog(getContext(), drive);
    shareDialog.setListener(new Callbacks.Consumer<Settings2>() {
      @Override
      public void accept(Settings2 task) {
        if (AppHelper.isSelectable(task)) {
          selectPaths();
        }
      }
    });
    // shareItems prepares the items and their MIME types, and only then is the dialog shown with
    // the presets.
    shareDialog.shareItems(FileSelectorMenus.toFolderItems(items),
        new Callbacks.BiConsumer<DriveFileItem[], String[]>() {
          @Override
          public void accept(DriveFileItem[] driveItems, String[] mimeTypes) {
            shareDialog.showShareDialog(driveItems, mimeTypes, maxAccess, sharing, shared);
          }
        });
  }

  private void addToMyDrive(final FileItem[] items) {
    // The picker opens at My Drive; moveTo passes null and lets the picker choose its own start.
    chooseDestination(items, rootFile.getId());
  }

  private void moveTo(FileItem[] items) {
    chooseDestination(items, null);
  }

  private void chooseDestination(final FileItem[] items, String rootPath) {
    final DriveFileItem currentItem = (DriveFileItem) chooserView.getCurrentItem();
    pickCallback = new Callbacks.Consumer<String[]>() {
      @Override
      public void accept(String[] value) {

        // Only the first chosen id is used. A virtual folder id is rejected and only logged, and
        // the folder currently shown is rejected with a toast.
        String id = value[0];
        if (DriveFileItem.isFictitiousRoot(id)) {
          Logger.error(TAG4, "selected fictitious id: " + id);
        } else if (id.equals(currentItem.getId())) {
          StorageUtils.showToast(getContext(),
              loadString(R.string.invalid_path));
        } else {
          moveFilesTo(FileSelectorMenus.toFolderItems(items), id);
        }
      }
    };
    ChooserRequest request = ChooserRequest.folderRequest()
        .setSource(StorageType.GOOGLE_DRIVE)
        .setTitle(loadString(R.string.select_folder))
        .setCallerTitle(loadString(R.string.move_to))
        .setCurrentPath(rootPath);
    AppHelper.startChooser(getHostActivity(), request,
        REQUEST_CHOOSER);
  }

  private void moveFilesTo(final DriveFileItem[] items, final String id) {

    final MoveTask task = new MoveTask(getContext());
    task.getNotifyBuilder().setTitle(loadString(R.string.move_to))
        .setIcon(R.drawable.ic_move_to)
        .setSummary(loadString(R.string.google_drive))
        .setSubText(loadString(R.string.sending_requests) + " ..");
    task.setItems(items);

    final DriveFileItem root = (DriveFileItem) chooserView.getRootItem();

    task.setListener(new MoveTask.MoveListener() {

      // Run once before the items: the destination is fetched and its path built, and the
      // resulting item is stored as the task tag for createItem and the handlers; false is
      // returned when either step fails.
      @Override
      public boolean isReady() {
        try {
          File file = drive.files().get(id).setFields(buildFields())
              .execute();
          DriveFileItem item = buildPath(root, file);
          if (item == null) {
            return false;
          }
          String parentPath = item.getPath();

          String message = loadString(R.string.destination) + ": " + parentPath;
          task.getNotifyBuilder().setContentText(message)
              .setSummary(parentPath);
          task.setTag(item);
          return true;
        } catch (final IOException e) {
          Logger.error(TAG4, "get file failed: " + id, e);
          return false;
        }
      }

      @Override
      public SelectionState createItem(FileItem original) {
        DriveFileItem p = (DriveFileItem) task.getTag();
        File f = ((DriveFileItem) original).getFile();

        List<String> parents = f.getParents();
        // Strip the existing parents, add the new parent directory id.
        SelectionState state = new SelectionState();
        try {
          // The update sends no metadata and only changes parents: it adds the destination and
          // removes the comma-joined ids of every current parent.
          Drive.Files.Update r = drive.files().update(f.getId(),
              null).setAddParents(p.getId());

          if (parents != null && parents.size() > 0) {
            StringBuilder removeParents = new StringBuilder();
            for (String parent : parents) {
              removeParents.append(parent);
              removeParents.append(',');
            }
            r.setRemoveParents(removeParents.toString());
          }

          // Only the id and parents are requested back, since the response is not used beyond
          // success.
          r.setFields("id, parents").execute();
          state.setEnabled(true);
        } catch (IOException e) {
          Logger.error(TAG4, "move file failed: " + f, e);
        }

        String title = original.getPath();
        String message = loadString(R.string.to)
            + " " + p.getPath() + "/" + original.getName();

        if (!state.isEnabled()) {
          message += "\n" + loadString(R.string.operation_failed);
        }
        state.setSelection(new ChoiceItem(null, title, message, null));
        return state;
      }

      @Override
      public void onDone() {
        task.getNotifyBuilder().setSubText(null);
      }
    });

    task.setPauseMillis(1000L);

    task.setCallback(new Callbacks() {
      @Override
      public void run() {
        // With the auto-go-to setting on, the destination folder is opened with the moved items'
        // names highlighted.
        if (storage.isExpAutoGotoDestTask() && AppHelper.isSelectable(task)) {
          String[] oldNames = FileSelectorMenus.getItemNames(items);
          DriveFileItem p = (DriveFileItem) task.getTag();
          selectItem((DriveFileItem) p.getParent(), p.getFile(), oldNames);
        }
      }
    });

    task.setCompletionHandler(new ClickListener() {
      @Override
      public void onClick(View v) {
        DriveFileItem p = (DriveFileItem) task.getTag();
        // no destination is kept when isReady failed
        if (p != null) {
          selectItem((DriveFileItem) p.getParent(), p.getFile());
        }
      }
    });

    TaskClipboard.getInstance().addTask(task);
    task.start();
  }

  private void setStarred(final FileItem[] items, final boolean starred) {
    // Item names are passed so the reload after the task highlights the starred or unstarred
    // items.
    showSelectionDialog(starred ? R.drawable.ic_star : R.drawable.ic_star_border,
        starred ? loadString(R.string.add_star) : loadString(R.string.remove_star),
        items, new EntryResolver() {
          @Override
          public SelectionState resolveEntry(FileItem original) {
            File file = ((DriveFileItem) original).getFile();
            SelectionState state = new SelectionState();
            try {
              File update = new File();
              update.setStarred(starred);
              drive.files().update(file.getId(), update).execute();
              state.setEnabled(true);
            } catch (IOException e) {
              Logger.error(TAG4, "set starred failed: starred=" + starred
                  + ", file=" + file, e);
            }
            String title = original.getPath();
            String message = state.isEnabled() ? loadString(R.string.done)
                : loadString(R.string.operation_failed);
            state.setSelection(new ChoiceItem(null, title, message, null));
            return state;
          }
        }, FileSelectorMenus.getItemNames(items)).setPauseMillis(1000L).start();
  }

  private void rename(final FileItem item) {
    final File file = ((DriveFileItem) item).getFile();
    final String oldName = file.getName();
    // The dialog gets the old name and the item's extension.
    String title = item.getExtension();
    FileSelectorMenus.showRenameDialog(getContext(), oldName, title,
        new Callbacks.Predicate<String>() {
          @Override
          public boolean test(final String newName) {
            if (!FileUtils.isValidFileName(newName)) {
              StorageUtils.showToast(getContext(),
                  loadString(R.string.invalid_file_name_avoids_these_chars)
                  + ":\n\t " + FileUtils.getInvalidCharsString());
              return false;
            }

            // An unchanged name closes the dialog without sending a request.
            if (!newName.equals(oldName)) {
              renameFile(file, newName);
            }

            return true;
          }
        });
  }

  private void renameFile(final File file, final String newName) {
    String title = loadString(R.string.rename);
    final String progressMessage = loadString(R.string.sending_requests) + " ..";
    BackgroundRunner runner = new BackgroundRunner(getContext(),
        title, progressMessage);

    runner.start(new Runnable() {
      @Override
      public void run() {
        String code;
        try {
          // Only the name is sent, and the reload afterwards highlights the renamed file by its
          // id.
          File f = new File();
          f.setName(newName);
          drive.files().update(file.getId(), f).execute();
          code = loadString(R.string.operation_complete);
          accessHelper.post(new Runnable() {
            @Override
            public void run() {
              selectPaths(new String[] {file.getId()});
            }
          });
        } catch (IOException e) {
          Logger.error(TAG4, "rename failed: newName=" + newName
              + ", file=" + String.valueOf(file), e);
          code = loadString(R.string.operation_failed_try_again);
        }

        accessHelper.showMessage(code);
      }
    });
  }

  private void copyFiles(final FileItem[] items) {
    // Filled by the resolver with the id of each successful copy and read by the callback when the
    // task finishes.
    final List<String> ids = new ArrayList<>();

    showSelectionDialog(
        R.drawable.ic_content_copy,
        loadString(R.string.make_a_copy),
        items, new EntryResolver() {

          @Override
          public SelectionState resolveEntry(FileItem original) {
            File file = ((DriveFileItem) original).getFile();
            SelectionState state = new SelectionState();
            File copyMetadata = new File();
            // The copy's name is the localized "copy of" prefix plus the original name.
            copyMetadata.setName(loadString(R.string.copy_of) + " " + file.getName());
            try {
              String id = drive.files()
                  .copy(file.getId(), copyMetadata)
                  .setFields("id")
                  .execute()
                  .getId();
              state.setEnabled(true);
              ids.add(id);
            } catch (IOException e) {
              Logger.error(TAG4, "make copy failed: " + file, e);
            }

            String title = original.getPath();
            String message = state.isEnabled()
                ? loadString(R.string.to) + " " + copyMetadata.getName()
                : loadString(R.string.operation_failed);
            state.setSelection(new ChoiceItem(null, title, message, null));
            return state;
          }
        }).setCallback(new Callbacks() {
          @Override
          public void run() {
            String[] paths = ids.toArray(new String[ids.size()]);
            // The copies are highlighted when My Drive is current, My Drive is opened when the
            // auto-go-to setting is on, and otherwise a toast says the files were created in My
            // Drive.
            if (isRootFolderCurrent()) {
              selectPaths(paths);
            } else if (storage.isExpAutoGotoDestTask()) {
              reloadFolder(paths);
            } else {
              StorageUtils.showToast(getContext(),
                  loadString(R.string.file_created_in_my_drive));
            }
          }
        }).setPauseMillis(1000L).start();
  }

  private void setDescription(final File file, final String value) {
    String title = loadString(R.string.set_description);
    final String progressMessage = loadString(R.string.sending_requests) + " ..";
    BackgroundRunner runner = new BackgroundRunner(getContext(),
        title, progressMessage);

    runner.start(new Runnable() {
      @Override
      public void run() {
        String code;
        try {
          // Only the description is sent, then the current listing is reloaded.
          File f = new File();
          f.setDescription(value);
          drive.files().update(file.getId(), f).execute();
          code = loadString(R.string.operation_complete);
          accessHelper.post(new Runnable() {
            @Override
            public void run() {
              selectPaths();
            }
          });
        } catch (IOException e) {
          Logger.error(TAG4, "set description failed: newDesc=" + value
              + ", file=" + String.valueOf(file), e);
          code = loadString(R.string.operation_failed_try_again);
        }

        accessHelper.showMessage(code);
      }
    });
  }
}
