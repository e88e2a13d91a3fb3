/*
 * Shows the images of one folder as a swipeable pager with a horizontal thumbnail ribbon, and both
 * adapters are built over the same files list. onPrepare reads the image path from the pending
 * arguments. loadFiles fills files with the image entries of that path's folder, sorted by the
 * stored explorer order, and then selects the opened image. Page swipes and ribbon taps both go
 * through selectImage, which keeps selectedFile, the header title, the pager page and the ribbon
 * highlight in step. The header's more menu acts on that selection. Failed checks, back presses
 * and deleting the last image leave through openExplorer.
 */
package com.torvazo.fileselector.chooser;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torvazo.common.ClickListener;
import com.torvazo.common.Dialogs;
import com.torvazo.common.FileRef;
import com.torvazo.common.FileUtils;
import com.torvazo.common.Logger;
import com.torvazo.common.MediaStoreUtil;
import com.torvazo.common.AppDialog;
import com.torvazo.common.MenuPopup;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.beans.ActionGroup;
import com.torvazo.common.beans.ActionItem2;
import com.torvazo.common.task.Callbacks;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.adapter.GalleryPagerAdapter;
import com.torvazo.fileselector.adapter.RibbonAdapter;
import com.torvazo.fileselector.beans.ViewSpec;
import com.torvazo.fileselector.model.Cancellable;
import com.torvazo.fileselector.model.ExplorerType;
import com.torvazo.fileselector.model.MenuItem;
import com.torvazo.fileselector.model.NavAction;
import com.torvazo.fileselector.operations.AppHelper;
import com.torvazo.fileselector.operations.FileOperations;
import com.torvazo.fileselector.operations.FileSelectorMenus;
import com.torvazo.fileselector.operations.InputDialogs;

import java.util.ArrayList;
import java.util.List;

import me.panpf.sketch.Sketch;
import me.panpf.sketch.SketchImageView;

public class ImageGalleryFragment extends BaseChooserFragment implements Cancellable {

	private static final String TAG = ImageGalleryFragment.class.getName();

	private ViewPager pager;
	private RecyclerView ribbon;
	private LinearLayoutManager ribbonLayoutManager;

	private GalleryPagerAdapter imageAdapter;
	private RibbonAdapter ribbonAdapter;

	/**
	 * The file named by the pending arguments; its folder supplies the gallery list.
	 */
	private FileRef currentFile;
	/**
	 * The image now shown. Menu actions, deletion and openExplorer's highlight use it.
	 */
	private FileRef selectedFile;
	private int thumbnailSize;

	/**
	 * The one list handed to both adapters. loadFiles and deleteSelectedFile change it in place
	 * and then notify the adapters.
	 */
	private List<FileRef> files = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Sketch.a(getContext()).a().f().a(true);
		Sketch.a(getContext()).a().d().a(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_image_gallery, container, false);
		pager = (ViewPager) root.findViewById(R.id.viewPager);
		ribbon = (RecyclerView) root.findViewById(R.id.recyclerViewRibbon);

		imageAdapter = new GalleryPagerAdapter(pager, files);
		pager.setAdapter(imageAdapter);

		ribbonAdapter = new RibbonAdapter(getContext(), files);
		ribbon.setAdapter(ribbonAdapter);
		ribbonLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		ribbon.setLayoutManager(ribbonLayoutManager);
		thumbnailSize = StorageUtils.dpToPx(getAppResources(), 64);

		// Swiping the pager and tapping a ribbon thumbnail (below) both end in selectImage.
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectImage(position);
			}
		});
		// A tap on the image shows or hides the ribbon together with the header.
		imageAdapter.setItemClickListener(new ClickListener() {
			@Override
			public void onClick(View v) {
				toggleRibbon();
			}
		});

		// While the ribbon is dragged or settling, its image loader is paused. Once scrolling
		// stops, loading resumes and the ribbon is redrawn so its visible thumbnails are bound
		// again.
		ribbon.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
				switch (newState) {
					case RecyclerView.SCROLL_STATE_DRAGGING:
					case RecyclerView.SCROLL_STATE_SETTLING:
						ribbonAdapter.getImageLoader().setPaused(true);
						break;
					default:
						ribbonAdapter.getImageLoader().setPaused(false);
						ribbonAdapter.notifyDataSetChanged();
						break;
				}
			}
		});
		ribbonAdapter.setItemClickListener(new RibbonAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {

				selectImage(position);
			}
		});
		// The background comes from the stored gallery colour, which the more menu can change.
		pager.setBackgroundColor(storage.getGalleryBackground());

		loadFiles();
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		imageAdapter.release();
		ribbonAdapter.reset();
		Sketch.a(getContext()).a().f().d();
		Sketch.a(getContext()).a().d().b();
		Sketch.a(getContext()).a().e().a();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean isCancelled() {
		// Back is always handled here: the gallery leaves through openExplorer and reports true.
		openExplorer();
		return true;
	}

	@Override
	public void onModeChanged(NavAction mode) {
		// The header is rebuilt on every mode change. Only a non-BACK change rereads the pending
		// path and reloads the folder, so returning keeps the current list and selection.
		onViewReady();

		if (mode != NavAction.BACK) {
			onPrepare();
			loadFiles();
		}
	}

	@Override
	protected void onPrepare() {
		// Without pending arguments, currentFile is left as it was and the app goes to the home
		// view with auto-switch set.
		if (getPendingArgs() != null) {
			String filePath = getPendingArgs().getString("file-path");
			currentFile = new FileRef(filePath);
		} else {
			Logger.debug(TAG, "No image file!");
			Bundle args = new Bundle();
			args.putBoolean("auto-switch", true);
			navigateTo(MenuItem.HOME, ExplorerType.NONE, args);
		}
	}

	@Override
	protected void onViewReady() {
		setFragmentBelow2(0);
		// The header's more action opens showMoreMenu.
		setHeaderMoreAction2(true, true, new ClickListener() {
			@Override
			public void onClick(View v) {
				showMoreMenu();
			}
		});
	}

	@Override
	public boolean showMoreMenu() {
		boolean success = false;
		// The menu is anchored on header action view 0. Without that view nothing is shown and
		// false is returned.
		ImageView anchor = getHeaderActionView2(0);
		if (anchor != null) {
			ActionGroup group = new ActionGroup();
			Drawable icon = AppHelper.getFileIconDrawable(getContext(), R.drawable.ic_colorize);
			// The picked colour is applied to the pager at once and stored, so onCreateView uses
			// it next time.
			group.getActions().add(new ActionItem2(icon, loadString(R.string.background_color), new Callbacks() {
				@Override
				public void run() {
					int backgroundColor = storage.getGalleryBackground();
					InputDialogs.showColorPicker(getContext(), backgroundColor, new Callbacks.Consumer<Integer>() {
						@Override
						public void accept(Integer color) {

							pager.setBackgroundColor(color);
							storage.setGalleryBackground(color);
							storage.commit2();
						}
					});
				}
			}));
			icon = AppHelper.getFileIconDrawable(getContext(), R.drawable.ic_info);
			// Details and share act on selectedFile as it is when the item is chosen.
			group.getActions().add(new ActionItem2(icon, loadString(R.string.details), new Callbacks() {
				@Override
				public void run() {
					FileOperations.showDetails(getContext(), selectedFile);
				}
			}));
			icon = AppHelper.getFileIconDrawable(getContext(), R.drawable.ic_share);
			group.getActions().add(new ActionItem2(icon, loadString(R.string.share), new Callbacks() {
				@Override
				public void run() {
					FileOperations.shareFiles(getContext(), new FileRef[]{selectedFile});
				}
			}));
			icon = AppHelper.getFileIconDrawable(getContext(), R.drawable.ic_rotate_left);
			group.getActions().add(new ActionItem2(icon, loadString(R.string.rotate_to_left), new Callbacks() {
				@Override
				public void run() {
					rotateLeft();
				}
			}));
			icon = AppHelper.getFileIconDrawable(getContext(), R.drawable.ic_rotate_right);
			group.getActions().add(new ActionItem2(icon, loadString(R.string.rotate_to_right), new Callbacks() {
				@Override
				public void run() {
					rotateRight();
				}
			}));
			icon = AppHelper.getFileIconDrawable(getContext(), R.drawable.ic_delete);
			group.getActions().add(new ActionItem2(icon, loadString(R.string.remove), new Callbacks() {
				@Override
				public void run() {
					deleteSelectedFile();
				}
			}));
			MenuPopup.show(MenuPopup.create(getContext(), group), anchor);
			success = true;
		}
		return success;
	}

	private void loadFiles() {
		// The list is emptied and both adapters notified before any check, so a failed check
		// leaves the views empty while openExplorer runs.
		files.clear();
		imageAdapter.notifyDataSetChanged();
		ribbonAdapter.notifyDataSetChanged();
		// A missing, unreadable or non-image file leaves the gallery. Only the non-image case
		// shows a toast, and it names the file.
		if (!FileOperations.ensureExists(getContext(), currentFile)) {
			openExplorer();
		} else if (!FileOperations.ensureReadable(getContext(), currentFile)) {
			openExplorer();
		} else if (!FileUtils.isImageMime(FileUtils.getFileMimeType(currentFile))) {
			StorageUtils.showToast(getContext(), loadString(R.string.invalid_image) + "\n" + currentFile);
			openExplorer();
		} else {
			FileRef parent = currentFile.getParentFile();
			FileRef[] childs = parent.listFiles();
			// When the folder cannot be listed, the opened file alone forms the gallery.
			if (childs == null) {
				childs = new FileRef[]{currentFile};
			}
			FileUtils.sortFiles(childs, storage.getExpOrder());
			// idx counts only image entries, so selectedIdx is a position in files, not in childs.
			// Example: childs [a.txt, b.jpg, c.png] with c.png opened gives files [b.jpg, c.png]
			// and selectedIdx 1, not 2. If no entry equals currentFile, the first image is
			// selected.
			int selectedIdx = 0, idx = 0;
			for (int i = 0; i < childs.length; i++) {
				FileRef file = childs[i];
				if (FileUtils.isImageMime(FileUtils.getFileMimeType(file))) {
					files.add(file);
					if (file.equals(currentFile)) {
						selectedIdx = idx;
					}
					idx++;
				}
			}
			selectImage(selectedIdx);
			// A fresh load shows the ribbon and header.
			showRibbon();
		}
	}

	/**
	 * The ribbon's visibility is the toggle state, and the header follows it.
	 */
	private void toggleRibbon() {
		if (ribbon.getVisibility() == View.VISIBLE) {
			hideRibbon();
		} else {
			showRibbon();
		}
	}

	private void showRibbon() {
		setHeaderVisible2(true);
		ribbon.setVisibility(View.VISIBLE);
	}

	private void hideRibbon() {
		setHeaderVisible2(false);
		ribbon.setVisibility(View.GONE);
	}

	private void selectImage(int position) {
		// position must lie inside files. It comes from the pager, the ribbon or an index computed
		// against the current list.
		selectedFile = files.get(position);
		setHeaderTitle2(selectedFile.getName());
		// The adapters are notified first, so a list changed by loadFiles or a deletion is seen
		// before the pager and ribbon move to the position.
		imageAdapter.notifyDataSetChanged();
		ribbonAdapter.notifyDataSetChanged();
		pager.setCurrentItem(position);
		ribbonAdapter.setSelectedPosition(position);
		ribbonLayoutManager.scrollToPosition(position);
	}

	private void rotateLeft() {
		// Without a current image view the rotation is skipped.
		SketchImageView mImageView = imageAdapter.getCurrentImageView();
		if (mImageView != null) {
			int degrees = mImageView.getZoomer().c();
			mImageView.getZoomer().a(degrees - 90);
		}
	}

	private void rotateRight() {
		// Mirrors rotateLeft, with the step added instead of subtracted.
		SketchImageView mImageView = imageAdapter.getCurrentImageView();
		if (mImageView != null) {
			int degrees = mImageView.getZoomer().c();
			mImageView.getZoomer().a(degrees + 90);
		}
	}

	private void deleteSelectedFile() {
		// Nothing is removed until the user confirms; the message names the file.
		AppDialog dialog = AppDialog.create(getContext(), loadString(R.string.confirmation),
						loadString(R.string.sure_delete_file) + "\n" + selectedFile);
		Dialogs.showConfirmSimple(dialog, new Callbacks.Check() {
			@Override
			public boolean check() {
				// The file is deleted from disk and its media store entry removed before the list
				// is adjusted. Deleting the only remaining image leaves the gallery.
				FileUtils.deleteFile(selectedFile);
				MediaStoreUtil.removeFile(getContext().getContentResolver(), selectedFile);
				// total is the count after removal; selectedIdx is the ribbon highlight.
				int total = files.size() - 1;
				int selectedIdx = ribbonAdapter.getSelectedPosition();
				if (total <= 0) {
					openExplorer();
				} else {
					// keep the selection inside the list that remains after the removal
					if (total <= selectedIdx) {
						// Only reached when the last image was selected. Example: with five images
						// and index 4 selected, total is 4, so the selection moves to 3. Deleting
						// index 2 of five keeps 2, which then shows the image that followed.
						selectedIdx = total > selectedIdx - 1 ? selectedIdx - 1 : 0;
					}
					// All pages are marked removed before the list changes, and selectImage then
					// rebinds them.
					imageAdapter.markAllRemoved();
					// remove(Object) drops the first entry equal to selectedFile.
					files.remove(selectedFile);
					selectImage(selectedIdx);
				}
				return true;
			}
		});
	}

	private void openExplorer() {
		// Once the fragment is destroyed, nothing happens. Otherwise a request from this package
		// goes back, and any other opens the explorer at the image's folder, keeping the explorer
		// state copied from the pending arguments and highlighting selectedFile when one was
		// chosen.
		if (!wasDestroyed()) {
			if (FileSelectorMenus.isFromThisPackage(getContext(), getPendingArgs())) {
				goBackView();
			} else {
				Bundle args = FileSelectorMenus.copyExplorerState(getPendingArgs());
				args.putString("explorer-current", currentFile.getParentFile().getAbsolutePath());
				if (selectedFile != null) {
					args.putStringArray("explorer-highlight", new String[]{selectedFile.getAbsolutePath()});
				}
				showItem(new ViewSpec(MenuItem.EXPLORER, ExplorerType.ROOT, args), NavAction.EXPLORE);
			}
		}
	}

}
