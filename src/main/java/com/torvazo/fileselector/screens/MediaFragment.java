/*
 * Shows one media type as a thumbnail grid, first as a list of groups under a DriveRootItem and
 * then as the files of a chosen group. onPrepare reads the type, group name, title and highlight
 * paths from the pending arguments; onCreateView sets placeholder icons and the grid adapter;
 * showExplorer opens the named group if the MediaStore has it, otherwise the root, then queues
 * secondary storages one after another. While groups are shown, the menu and item actions switch
 * to group versions, and actions that need real files first expand the groups on a background
 * thread through prepareItems.
 */
package com.torvazo.fileselector.screens;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvazo.common.AppDialog;
import com.torvazo.common.ClickListener;
import com.torvazo.common.Dialogs;
import com.torvazo.common.FileRef;
import com.torvazo.common.Logger;
import com.torvazo.common.MediaStoreUtil;
import com.torvazo.common.StorageLocations;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.beans.ActionGroup;
import com.torvazo.common.beans.ActionItem;
import com.torvazo.common.beans.ActionItem2;
import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.beans.FileItem;
import com.torvazo.common.beans.MediaBucket;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.DisplayStyle;
import com.torvazo.common.task.DrawableCache;
import com.torvazo.common.task.MediaType;
import com.torvazo.common.task.ThumbSize;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.adapter.ChooserAdapter;
import com.torvazo.fileselector.beans.DriveRootItem;
import com.torvazo.fileselector.operations.AppHelper;
import com.torvazo.fileselector.operations.FileSelectorMenus;

import java.util.ArrayList;
import java.util.List;

public class MediaFragment extends FileActionsFragment {
	private static final String TAG = MediaFragment.class.getName();
	
	private String mediaGroupName;
	private String mediaTitle;
	private MediaType mediaType;
	private FileRef roots[];
	private int rootIndex;
	private String highlightPaths[];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// mediaType must already be set here, since a switch on a null enum throws
		// NullPointerException.
		switch(mediaType) {
			case IMAGE :
				chooserView.getAdapter().getIconResolver().setImageIcon(R.drawable.ic_media_unk_image);
				chooserView.getAdapter().getIconResolver().setUnknownFileIcon(R.drawable.ic_media_unk_image);
				break;
			case VIDEO :
				chooserView.getAdapter().getIconResolver().setVideoIcon(R.drawable.ic_media_unk_video);
				chooserView.getAdapter().getIconResolver().setUnknownFileIcon(R.drawable.ic_media_unk_video);
				break;
			case AUDIO :
				chooserView.getAdapter().getIconResolver().setAudioIcon(R.drawable.ic_media_unk_audio);
				chooserView.getAdapter().getIconResolver().setUnknownFileIcon(R.drawable.ic_media_unk_audio);
				break;
			case DOC :
				chooserView.getAdapter().getIconResolver().setAudioIcon(R.drawable.ic_media_unk_doc);
				chooserView.getAdapter().getIconResolver().setUnknownFileIcon(R.drawable.ic_media_unk_doc);
				break;
			default: break;
		}
		
		// The grid settings below go to the adapter applied here, so they must follow
		// applyAdapter.
		chooserView.applyAdapter(new ChooserAdapter(chooserView), true);
		chooserView.getAdapter().setViewMode(DisplayStyle.GRID);
		chooserView.getAdapter().setThumbnailSize(ThumbSize.MEDIUM);
		
		chooserView.getAdapter().setShowLeftDetail(true);
		chooserView.getAdapter().setShowRightDetail(true);
		
		chooserView.getAdapter().getImageLoader().getThumbProcessor().setExtractSize(ThumbSize.MEDIUM);
		
		// Columns are 160 dp wide, converted to pixels for the device's density.
		int width = StorageUtils.dpToPx(getContext().getResources(), 160);
				
		chooserView.getAdapter().setColumnWidth(width);
						
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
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
	protected DrawableCache createThumbCatcher() {
		// Thumbnails use the fallback memory cache built by AppHelper in place of the inherited
		// one.
		return AppHelper.createFallbackMemoryCache(getContext());
	}

	@Override
	protected void onPrepare() {
		if(getPendingArgs() != null) {
			// The type arrives as an int code and is mapped back with fromCode.
			mediaType = MediaType.fromCode(getPendingArgs().getInt("media-type"));
			mediaGroupName = getPendingArgs().getString("media-group-name");
			mediaTitle = getPendingArgs().getString("media-title");
			highlightPaths = getPendingArgs().getStringArray("explorer-highlight");
		}
	}
	
	@Override
	protected void onViewReady() {
		addSortAction(true, true);
		
		setHeaderMoreAction2(true, true, new ClickListener() {
			@Override
			public void onClick(View v) {
				showMoreMenu();
			}
		});
	}
	
	@Override
	protected void showExplorer() {
		// The root lists the groups of this media type under the given title.
		final DriveRootItem rootItem = new DriveRootItem(this, mediaType, mediaTitle);
		chooserView.setRootItem(rootItem);
				
		FileItem target = rootItem;
		
		String [] highlight = null;
		
		// A named group is opened only if the MediaStore still has a bucket for it; highlighting
		// applies only then, otherwise the root opens with nothing highlighted.
		if(mediaGroupName != null) {
			MediaBucket bucket = MediaStoreUtil.getBucketByPath(getContext().getContentResolver(), mediaType, mediaGroupName);
			
			if(bucket != null) {
				target = (DriveRootItem) DriveRootItem.fromBucket(rootItem, bucket);
				highlight = highlightPaths;
			}
		}
				
		selectItem(target, highlight);
		
		// Secondary storages are queued one at a time: loadNextRoot queues one and the next is
		// queued from its callback. rootIndex restarts at 0 on each showExplorer.
		roots = StorageLocations.getSecondaryStorages(getContext());
		
		rootIndex = 0;
		loadNextRoot();
	}
			 
	@Override
	protected void operate() {
		
	}
		
	@Override
	protected ActionGroup buildOperationInfo() {
		// Group lists get their own menu; inside a group the inherited menu is used.
		return isShowingGroups() ? buildGroupsMenu() : super.buildOperationInfo();
	}
	
	@Override
	protected List<ActionItem> getItemActions(FileItem... items) {
		return isShowingGroups() ? buildGroupActions(items) : super.getItemActions(items);
	}
	
	@Override
	protected void shareItems(final FileItem[] items) {
		// Groups are expanded into their files before the inherited share runs; plain files are
		// shared as they are.
		if(isShowingGroups()) {
			prepareItems(items, new Callbacks.Consumer<FileItem[]>(){
				@Override
				public void accept(FileItem[] results) {
					MediaFragment.super.shareItems(results);
				}
			});
		} else {
			super.shareItems(items);
		}
	}

	public MediaType getMediaType() {
		return mediaType;
	}
	
	/**
	 * Groups show at the root with no search, meaning a current item with no parent and no Search.
	 * Before any item is current this logs and returns false.
	 */
	public boolean isShowingGroups() {
		boolean isShowingGroups = false;
		
		final FileItem current = chooserView.getCurrentItem();
		
		if(current == null) {
			Logger.debug(TAG, "isShowingCroups() it must be called once the exploration is done");
		} else {
			isShowingGroups = current.getParentItem() == null && current.getSearch() == null;
		}
		
		return isShowingGroups;
	}
		
	private void loadNextRoot() {
		// Stops once every root is queued; an empty array queues nothing.
		if(rootIndex < roots.length) {
			queueAfterConfirm(roots[rootIndex++], new Callbacks(){
				@Override
				public void run() {
					loadNextRoot();
				}
			});
		}
	}
	
	// Expands the chosen groups into their files in the background, then hands them to the callback
	private void prepareItems(final FileItem[] items, final Callbacks.Consumer<FileItem[]> callback) {
		// Cancelling the progress dialog sets this token, which is passed to expandItems and
		// checked before posting the result.
		final CancelToken cancelToken = new CancelToken();
		
		final AppDialog dialog = AppDialog.create(getContext(), loadString(R.string.preparing) + " ..");
		
		Dialogs.showProgressDefault(dialog, new Callbacks(){
			@Override
			public void run() {
				cancelToken.setCancelled(true);
			}
		});
				
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Expansion runs off the calling thread; the result is posted back through
				// accessHelper, which dismisses the dialog and then calls the callback.
				final FileItem []expanded = FileSelectorMenus.expandItems(getContext(), cancelToken, items);
				
				// After a cancel the result is dropped and the callback is not called.
				if(!cancelToken.isCancelled()) {
					accessHelper.post(new Runnable(){
						@Override
						public void run() {
							dialog.dismiss();
							callback.accept(expanded);
						}
					});
				}
			}
		}).start();
	}
	
	private ActionGroup buildGroupsMenu() {
		// Read when the menu is built; the search entry uses that item's Search.
		final FileItem currentItem = chooserView.getCurrentItem();
		
		ActionGroup group = new ActionGroup();
		
		int ico = R.drawable.ic_refresh;
		Drawable drw = AppHelper.getFileIconDrawable(getContext(), ico);
		group.getActions().add(new ActionItem2(drw, loadString(R.string.reload), new Callbacks(){
			@Override
			public void run() {
				// Reload re-selects with an empty highlight list.
				selectPaths(new String []{});
			}
		}));
		
		group.getActions().add(new ActionItem2(AppHelper.getFileIconDrawable(getContext(), R.drawable.ic_media_manager), loadString(R.string.open_media_manager), new Callbacks(){
			@Override
			public void run() {
				MediaStoreUtil.clearMediaProviderData(getContext());
			}
		}));
		
		group.getActions().add(new ActionItem2(AppHelper.getFileIconDrawable(getContext(), R.drawable.ic_refresh_media), loadString(R.string.update_media), new Callbacks(){
			@Override
			public void run() {
				rescanMedia();
			}
		}));
		
		
		group.getActions().add(new ActionItem2(AppHelper.getFileIconDrawable(getContext(), R.drawable.ic_search), loadString(R.string.search), new Callbacks(){
			@Override
			public void run() {
				onSearch(currentItem.getSearch());
			}
		}));
		
		return group;
	}

	/**
	 * Every entry is enabled once at least one group is selected. Share goes through the
	 * overridden shareItems, which expands groups itself; copy, cut, move, compress and remove
	 * first expand the groups with prepareItems and then act on the resulting files.
	 */
	private List<ActionItem> buildGroupActions(final FileItem...items) {
		int sz = items.length;
		
		List<ActionItem> options = new ArrayList<ActionItem>();
		
		options.add(new ActionItem(loadString(R.string.share), R.drawable.ic_share).setClickListener(new ClickListener(){
			@Override
			public void onClick(View v) {
				shareItems(items);
			}
		}).setEnabled(sz > 0));
		
		options.add(new ActionItem(loadString(R.string.copy), R.drawable.ic_content_copy).setClickListener(new ClickListener(){
			@Override
			public void onClick(View v) {
				prepareItems(items, new Callbacks.Consumer<FileItem[]>(){
					@Override
					public void accept(FileItem[] results) {
						copyItems(results);
					}
				});
			}
		}).setEnabled(sz > 0));
		
		options.add(new ActionItem(loadString(R.string.cut), R.drawable.ic_content_cut).setClickListener(new ClickListener(){
			@Override
			public void onClick(View v) {
				prepareItems(items, new Callbacks.Consumer<FileItem[]>(){
					@Override
					public void accept(FileItem[] results) {
						cutItems(results);
					}
				});
			}
		}).setEnabled(sz > 0));
		
		options.add(new ActionItem(loadString(R.string.move_to), R.drawable.ic_move_to).setClickListener(new ClickListener(){
			@Override
			public void onClick(View v) {
				prepareItems(items, new Callbacks.Consumer<FileItem[]>(){
					@Override
					public void accept(FileItem[] results) {
						moveItems(results);
					}
				});
			}
		}).setEnabled(sz > 0));
		
		options.add(new ActionItem(loadString(R.string.compress), R.drawable.ic_compress).setClickListener(new ClickListener(){
			@Override
			public void onClick(View v) {
				prepareItems(items, new Callbacks.Consumer<FileItem[]>(){
					@Override
					public void accept(FileItem[] results) {
						compressItems(results);
					}
				});
			}
		}).setEnabled(sz > 0));
		
		options.add(new ActionItem(loadString(R.string.remove), R.drawable.ic_delete).setClickListener(new ClickListener(){
			@Override
			public void onClick(View v) {
				prepareItems(items, new Callbacks.Consumer<FileItem[]>(){
					@Override
					public void accept(FileItem[] results) {
						deleteItems(results);
					}
				});

			}
		}).setEnabled(sz > 0));
	
		return options;
	}
	
}
