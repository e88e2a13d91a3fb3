/*
 * Builds the explorer screen around a ChooserView, configures it from an optional ChooserConfig,
 * and routes navigation actions to reload, explore, operate or revalidate the list. The lifecycle
 * sets things up in order: onAttach creates the icon resolver and captures the host, onCreate
 * reads the config, onCreateView builds and configures the views and calls applySettings, and
 * onActivityCreated calls showExplorer. Subclasses supply the menus, the exploration and the
 * operations through the abstract methods. Header widgets such as the action bar spinner and the
 * selection text exist only when hasController() is true, so every method that touches them checks
 * it first.
 */
package com.torvazo.fileselector.chooser.explorer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvazo.common.ClickListener;
import com.torvazo.common.FileRef;
import com.torvazo.common.FileUtils;
import com.torvazo.common.Logger;
import com.torvazo.common.MenuPopup;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.beans.ActionGroup;
import com.torvazo.common.beans.ActionItem;
import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.beans.FileItem;
import com.torvazo.common.beans.Search;
import com.torvazo.common.comps.ChooserView;
import com.torvazo.common.comps.TextProgressBar;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.ChooserFilter;
import com.torvazo.common.task.DisplayStyle;
import com.torvazo.common.task.DoneState;
import com.torvazo.common.task.DrawableCache;
import com.torvazo.common.task.FileType;
import com.torvazo.common.task.SelectionMode;
import com.torvazo.common.task.SortOrder;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.beans.ChooserConfig;
import com.torvazo.fileselector.beans.ChooserRequest;
import com.torvazo.fileselector.beans.ItemWrapper;
import com.torvazo.fileselector.beans.FileSelectorIconResolver;
import com.torvazo.fileselector.chooser.BaseChooserFragment;
import com.torvazo.fileselector.gdrive.DownloadChooserFragment;
import com.torvazo.fileselector.screens.MediaFragment;
import com.torvazo.fileselector.comps.ToolbarSpinner;
import com.torvazo.fileselector.model.Cancellable;
import com.torvazo.fileselector.model.FragmentHost;
import com.torvazo.fileselector.model.NavAction;
import com.torvazo.fileselector.model.StorageType;
import com.torvazo.fileselector.operations.AppHelper;
import com.torvazo.fileselector.operations.FileOperations;
import com.torvazo.fileselector.operations.FileSelectorMenus;
import com.torvazo.fileselector.operations.InputDialogs;
import com.torvazo.fileselector.operations.ViewUtils;

import java.util.ArrayList;
import java.util.List;

abstract public class ChooserFragment extends BaseChooserFragment implements Cancellable
{
	/**
	 * Tag for the debug log written when a typed folder path cannot be resolved in chooseFolder.
	 */
	private final static String TAG   = ChooserFragment.class.getName();
    /**
     * Null when there are no pending args or they hold no "chooser-config" parcel. Null keeps the
     * explorer defaults, and non-null switches the view to chooser behaviour and to the chooser
     * design and order settings.
     */
    protected ChooserConfig     chooserConfig;
	protected ToolbarSpinner    actionBar;
	protected ChooserView       chooserView;
	/**
	 * Created in onAttach and shared with the adapter as its icon resolver. applySettings
	 * re-applies it each time and counts its result as a settings change, so it must exist before
	 * onCreateView runs.
	 */
	protected FileSelectorIconResolver state;
	/**
	 * Set to null in onCreateView when the config is not openable, so later code must check for
	 * null before using it.
	 */
	protected TextProgressBar   usageBar;
	/**
	 * Created only when hasController() is true. updateSelectionHeader writes the "selection
	 * (n/total)" label into it.
	 */
	protected TextView          selectionText;

    /**
     * Stays null when the attaching context does not implement FragmentHost; setLoadedState then
     * does nothing without a controller.
     */
    protected FragmentHost fragmentHost;

	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
		state = new FileSelectorIconResolver(context);
		if (context instanceof FragmentHost) {
			fragmentHost = (FragmentHost) context;
		}
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		if (getPendingArgs() != null) {
			chooserConfig = getPendingArgs().getParcelable("chooser-config");
		}
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.fragment_explorer, container, false);

        chooserView = view.findViewById(R.id.chooserView);
        usageBar = view.findViewById(R.id.progressBarUsage);

        // These are the explorer-mode defaults. The chooserConfig block below overrides most of
        // them when a config is present.
        chooserView.setThumbCatcher(createThumbCatcher());
        chooserView.setSelectionType(ChooserFilter.FILES_AND_DIRS);
        chooserView.setSelectionMode(SelectionMode.ENABLED);
        chooserView.setHistMaxSize(100);
        chooserView.setMultiSelect(true);
        chooserView.setOpenOnItemClick(true);
        chooserView.setEditOnItemLongClick(true);
        chooserView.setLoading(true);

        chooserView.getAdapter().getImageLoader().setPaused(false);
        // Thumbnails are extracted only for the video file type code.
        chooserView.getAdapter().getImageLoader().getThumbProcessor().setExtractThumbType(FileType.VIDEO.code);

        chooserView.setEmptyText(FileSelectorMenus.getStorageStatusMessage(getContext()));

        // grid column width
        ViewUtils.setGridColumnWidth(chooserView.getAdapter().getViewFactory().getGridView(), R.dimen.ChooserGridColumnWidth);

        chooserView.getAdapter().setIconResolver(state);

        // Runs before the config overrides, so the display style, order and hidden/extension flags
        // come from storage, which the config block does not touch.
        applySettings();

        // set click callbacks
        chooserView.setOnTagLongClickListener(new ChooserView.TagLongClickListener() {
            @Override
            public void onTagLongClick(View view, ActionItem item) {
                ViewUtils.showHint(getContext(), item.getLabel());
            }
        });

		chooserView.setOnSearchTagClickListener(new ChooserView.SearchTagClickListener() {
			@Override
			public void onSearchTagClick(FileItem tagItem) {
				selectPaths(tagItem.getPath());
			}
		});

		if(chooserConfig != null) {
			chooserView.setSelectionMode(SelectionMode.AUTO);
			chooserView.setSelectionType(chooserConfig.getMode());
			chooserView.setFileFilter(chooserConfig.getFilter());
			chooserView.setEmptyText(chooserConfig.getDefaultName());
			chooserView.setMultiSelect(chooserConfig.isMultiSelect());
			chooserView.setCheckableOnUniqueSelect(chooserConfig.isMultiple());
			chooserView.setDontOpenWithSelection(chooserConfig.isFolderOnly());
			chooserView.setOpenOnItemClick(chooserConfig.isSelectable());
			chooserView.setEditOnItemLongClick(chooserConfig.isWritable());
			chooserView.setShowOnlyDirs(chooserConfig.isOnlyDirs());

            // A config that is not openable drops the usage bar from the layout entirely. Setting
            // the field to null makes the progress initialisation below skip it.
            if(!chooserConfig.isOpenable()) {
                ((ViewGroup) usageBar.getParent()).removeView(usageBar);
                usageBar = null;
            }
		}

	    if(usageBar != null) {
            usageBar.setProgress(0);
            usageBar.setText(loadString(R.string.loading) + " ..");
        }

		if(hasController()) {
		    actionBar = new ToolbarSpinner(getContext());
		    actionBar.setTitle(loadString(R.string.app_name));

            selectionText = ViewUtils.createSelectionText(getContext());
            selectionText.setOnClickListener(new ClickListener() {
                @Override
                public void onClick(View v) {
                    FileSelectorMenus.showSelectionMenu(chooserView, selectionText);
                }
            });
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Selection changes refresh the header only when a controller exists, because
        // selectionText and the header are created only in that case.
        if(hasController()) {
            chooserView.setOnDoneStateListener(new ChooserView.DoneStateListener() {
                @Override
                public void onDoneStateChanged(DoneState state) {
                    updateSelectionHeader();
                }
            });
        }

        showExplorer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Settings are re-applied before the action is handled. A BACK after a change is upgraded to
     * RELOAD, so for example a user who switched on hidden files elsewhere and comes back gets a
     * reload through selectPaths() with no paths, not a stale list.
     */
    @Override
	public final void onModeChanged(NavAction action) {
		super.onModeChanged(action);

		boolean modeChanged = applySettings();

		if(modeChanged && action == NavAction.BACK) {
			action = NavAction.RELOAD;
		}

		switch (action) {
			case BACK:
			    updateSelectionHeader();

				// revalidate the listed items, cancelled once the view is no longer ready
				if(this instanceof DownloadChooserFragment || this instanceof MediaFragment) {
					runOnItems(new ChooserView.ProgressListener() {
						@Override
						public void onProgress(CancelToken cancelToken) {
							if (!isReady()) {
								cancelToken.setCancelled(true);
							}
						}
					});
				}
				break;

			case RELOAD:
				selectPaths();
				break;

			case EXPLORE:
				showExplorer();
				break;

			case OPERATE:
				// After a mode change the current item is reopened first, and operate runs only
				// from the started callback. Without a mode change it runs at once.
				if(modeChanged) {
                    chooserView.openItem(chooserView.getCurrentItem(), new ChooserView.StartedListener() {
                        @Override
                        public void onStarted() {
                            operate();
                        }
                    });

				}
				else {
					operate();
				}

				break;
		}
	}

	@Override
	protected void onViewReady() {
		super.onViewReady();
	}

	@Override
	public boolean showMoreMenu() {
        // The result tells the caller whether the popup was shown. It is false when header action
        // view 0 does not exist.
        boolean captured = false;

		// Handles more actions popups
        ImageView more = getHeaderActionView2(0);

        if(more != null) {
            List<ActionGroup> groups = new ArrayList<>();
            FileItem[] items = chooserView.getSelectedItems();

            // The subclass's operation info group always comes first. Item actions for the current
            // selection are added only when the lower menu bar is off, because with it on the same
            // actions are shown in the footer by onSelectionCountChanged.
            groups.add(buildOperationInfo());

            if(!storage.isExpUseLowerMenuBar()) {
                ActionGroup actions = new ActionGroup(""); // index 1
                FileSelectorMenus.addMenuItems(getContext(), actions, getItemActions(items));
                groups.add(actions);

            }

            MenuPopup.show(MenuPopup.createFromGroups(getContext(), groups), more);

            captured = true;
        }

        return captured;
    }

	abstract protected ActionGroup buildOperationInfo();

	public ChooserView getChooserView() {
		return chooserView;
	}

	public void showItemMenu(FileItem item) {
		List<ActionItem> items = getItemActions(item);
		FileSelectorMenus.showItemsPopup(getContext(), item.getName(), items);
	}

	/**
	 * By default this declines the chosen files by returning false; subclasses that accept them
	 * override it.
	 */
	public boolean onFilesChosen(ItemWrapper items[], Callbacks.Consumer<String[]> callback) {
		return false;
	}

	protected void onSelectionCountChanged(int selCount) {
		// The footer lists the enabled actions for the selection only while something is selected
		// and the lower menu bar setting is on. Any other case removes it.
		if (selCount > 0  && storage.isExpUseLowerMenuBar()) {
			setFooter2(FileSelectorMenus.getEnabledActions(getItemActions(chooserView.getSelectedItems())));
		}
		else {
			discardFooter2();
		}
	}

	protected DrawableCache createThumbCatcher() {
		return AppHelper.createMemoryCache(this.getContext());
	}

	/**
	 * Returns true if show-hidden, show-extension, display style, order or the app settings changed.
	 * MediaFragment keeps its own display style, so its style never counts as a change.
	 */
	protected boolean applySettings() {
		boolean showOnlyDirs = this instanceof MediaFragment;
		boolean changedUI = false;

		// Values are captured before the storage settings are written, then compared afterwards to
		// detect a change.
		boolean showHidden = chooserView.isShowHidden();
		boolean preferDate = chooserView.getAdapter().isShowExtension();

		DisplayStyle type = chooserView.getAdapter().getViewMode();
		SortOrder order = chooserView.getOrder();

		boolean appSettingsChanged = state.applySettings();

		chooserView.setShowHidden(storage.isExpShowHidden());

		chooserView.getAdapter().setShowExtension(storage.isExpShowExtensions());

		// A chooser uses the chooser design and order settings, while the plain explorer uses its
		// own. MediaFragment keeps its view mode in both cases and sets only the order.
		if(chooserConfig != null) {
			if (!showOnlyDirs) {
				chooserView.getAdapter().setViewMode(storage.getChooserDesign());
			}
			chooserView.setOrder(storage.getChooserOrder());
		}
		else {
			if (!showOnlyDirs) {
				chooserView.getAdapter().setViewMode(storage.getExpDesign());
			}
			chooserView.setOrder(storage.getExpOrder());
		}

		if (showHidden != chooserView.isShowHidden()) {
			changedUI = true;
		}

		if (preferDate != chooserView.getAdapter().isShowExtension()) {
			changedUI = true;
		}

		// The style comparison is skipped for MediaFragment, matching the skipped write above.
		if (!showOnlyDirs && type != chooserView.getAdapter().getViewMode()) {
			changedUI = true;
		}

		if (order != chooserView.getOrder()) {
			changedUI = true;
		}

		if (appSettingsChanged) {
			changedUI = true;
		}

		return changedUI;
	}

    abstract public boolean createItem(String filePath, boolean preferChooser);
    abstract public void onSearch(Search search);
	abstract protected List<ActionItem> getItemActions(FileItem... items);
	abstract protected void showExplorer();
	abstract protected void operate();

    protected void setActionItem(String selTitle, String selSubtitle, ClickListener selTitleListener, boolean enabled) {
		// Does nothing without a controller, since actionBar is then null.
		if(hasController()) {
			actionBar.setTitle(selTitle);
			actionBar.setDescription(selSubtitle);
			actionBar.setOnClickListener(selTitleListener);
			actionBar.setEnabled(enabled);

			setHeaderTitleView2(actionBar);
		}
	}

    // true if view and sort action, false if sort only
	protected void addSortAction(boolean enabled, boolean moreEnabled) {
		// Uses header slot 1. The slot's view is looked up at click time and serves as the popup
		// anchor, so a click does nothing when that view is absent.
		setHeaderAction2(1, new ActionItem(loadString(R.string.see), R.drawable.ic_sort)
				.setEnabled(enabled)
				.setClickListener(new ClickListener() {
					@Override
					public void onClick(View v) {
						ImageView view = getHeaderActionView2(1);

						if(view != null) {
							if (moreEnabled) {
								FileSelectorMenus.showViewAndSortMenu(chooserView, view, false);
							} else {
								FileSelectorMenus.showSortMenu(chooserView, view, false);
							}
						}
					}
				}));
	}

	protected void addSimpleSortAction(boolean enabled) {
		// Sort-only variant: the menu never offers the view options.
		this.addSortAction(enabled, false);
	}

    @Override
    protected void enableHeaderActions2() {
		// Without a controller nothing is enabled, not even the base header actions. With one, the
		// action bar spinner is enabled along with them.
		if(hasController()) {
			actionBar.setEnabled(true);
			super.enableHeaderActions2();
		}
    }

	/**
	 * Loaded enables the header actions or shows this fragment in the host. Not loaded goes back a
	 * view or tells the host, which closes the picker.
	 */
	protected void setLoadedState(boolean loaded) {
		if(loaded) {
			if(hasController()) {
				enableHeaderActions2();
			}
			else if(fragmentHost != null) {
				fragmentHost.showFragment(this);
			}
		}
		else {
			if(hasController()) {
				goBackView();
			}
			else if(fragmentHost != null) {
				fragmentHost.onLoadFailed();
			}
		}
	}

    public boolean acceptsPaste() {
		return false;
	}

	@Override
	public boolean isCancelled() {
		// Cancellation is reported from the chooser view's back handling, so the result is
		// whatever handleBack returns for the current navigation state.
		return chooserView.handleBack();
	}

    protected void selectItem(FileItem item, String... paths) {
		// These helpers are no-ops once the fragment was destroyed, so late asynchronous callbacks
		// can call them without touching a dead view.
		if(!wasDestroyed()) {
			chooserView.openItem(item, paths);
		}
	}

	protected void selectPaths(String... paths) {
		if(!wasDestroyed()) {
			chooserView.reloadCurrentItem(paths);
		}
	}

    protected void runOnItems (ChooserView.ProgressListener listener) {
		if(!wasDestroyed()) {
			chooserView.validateItems(listener);
		}
	}

    /**
     * Shows a path input dialog with two hooks. The browse hook opens a folder chooser and feeds
     * the picked path back into the dialog. The predicate checks the typed text and hands the
     * folder to callback only when it resolves to a directory and passes the writability check.
     */
    protected void chooseFolder(String title, String defDir, final Callbacks.Consumer<FileRef> callback) {
		String location = loadString(R.string.location);

		InputDialogs.showPathInput(getContext(), title, location, defDir, new Callbacks.BiConsumer<String, Callbacks.Consumer<String>>() {
			@Override
			public void accept(final String currentPath, final Callbacks.Consumer<String> pathCallback) {
				// pickCallback must be set before the chooser starts so that its result can reach
				// the dialog. Only the first returned path is used.
				pickCallback = new Callbacks.Consumer<String[]>() {
					@Override
					public void accept(String[] value) {
						pathCallback.accept(value[0]);
					}
				};

				ChooserRequest folderRequest = ChooserRequest.folderRequest()
						.setSource(StorageType.FILE_SYSTEM)
						.setTitle(loadString(R.string.select_folder))
						.setCallerTitle(title);

				// The chooser opens at the typed path only when that path is non-empty and
				// resolves to a directory. An unresolvable path is logged and the request keeps
				// its defaults.
				if (!StorageUtils.isNullOrEmpty(currentPath)) {
					FileRef folder = FileUtils.getDirectory(currentPath);
					if(folder != null) {
						folderRequest.setCurrentPath(folder.getAbsolutePath());
					}
					else {
						Logger.debug(TAG, "invalid path: " + currentPath);
					}
				}

				// The folder chooser is launched with request code 100.
				AppHelper.startChooser(getHostActivity(), folderRequest, 100);
			}
		}, new Callbacks.Predicate<String>() {
			@Override
			public boolean test(String s) {
				boolean valid = true;

				// The text is trimmed before resolving. A path that is not a directory shows a
				// toast, and a failed writability check also returns false, so callback runs only
				// in the valid case.
				FileRef folder = FileUtils.getDirectory(s.trim());

				if (folder == null) {
					StorageUtils.showToast(getContext(), loadString(R.string.invalid_path));
					valid = false;
				}
				else if (FileOperations.ensureWritable(getContext(), folder)) {
					callback.accept(folder);
				}
				else {
					valid = false;
				}

				return valid;
			}
		});
	}

	/**
	 * With a controller ready and selection started, the header shows the count over the total,
	 * for example 3 of 20 items gives "(3/20)". Otherwise it clears the left header view and
	 * reports 0, which also removes the footer.
	 */
	private void updateSelectionHeader() {
		if(isReady()) {
			if (chooserView.getSelectionMode() == SelectionMode.STARTED) {
				int selCount = chooserView.getSelectionCount();
				selectionText.setText(loadString(R.string.selection) + " (" + selCount + "/" + chooserView.getCount() + ")");
				setHeaderLeftView2(selectionText);

				onSelectionCountChanged(selCount);
			}
			else {
				setHeaderLeftView2(null);
				onSelectionCountChanged(0);
			}
		}
	}
}
