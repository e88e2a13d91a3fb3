package com.torvazo.common.comps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvazo.common.ClickListener;
import com.torvazo.common.ImageLoader;
import com.torvazo.common.ListGridSwitcher;
import com.torvazo.common.Logger;
import com.torvazo.common.MenuPopup;
import com.torvazo.common.Resources2;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.ItemViewFactory;
import com.torvazo.common.adapters.ItemAdapter;
import com.torvazo.common.beans.ActionItem;
import com.torvazo.common.beans.ActionItem2;
import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.beans.FileItem;
import com.torvazo.common.beans.Search;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.ChooserFilter;
import com.torvazo.common.task.DisplayStyle;
import com.torvazo.common.task.DoneState;
import com.torvazo.common.task.DrawableCache;
import com.torvazo.common.task.ItemIterator;
import com.torvazo.common.task.SelectionMode;
import com.torvazo.common.task.SortOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * RelativeLayout that implements a chooser for files and directories.
 */
public class ChooserView extends RelativeLayout {
	private static final String TAG = ChooserView.class.getName();


	/** Listener called when item listing is started. */
	public interface StartedListener {

		/** Called when item listing is started. */
		void onStarted();
	}


	/** Listener called when a tag is long clicked. */
	public interface TagLongClickListener {

		/** Called when a tag is long clicked. */
		void onTagLongClick(View view, ActionItem tag);
	}


	/** Listener called when a search tag is clicked. */
	public interface SearchTagClickListener {

		/** Called when a search tag is clicked. */
		void onSearchTagClick(FileItem folder);
	}


	/** Listener that filters items. */
	public interface FilterListener {

		/** Called for each item to check if the item should appears in the list. */
		boolean accept(FileItem item);
	}


	/** Listener called when a folder starts loading. */
	public interface LoadListener {

		/** Called before the given folder is listed. Cancelable with cancel signal. */
		void onLoad(FileItem item, CancelToken cancelSignal);
	}


	/** Listener called during item validation. */
	public interface ProgressListener {

		/** Called during item validation. Cancelable with cancel signal. */
		void onProgress(CancelToken cancelSignal);
	}


	/** Listener called on done state change. */
	public interface DoneStateListener {

		/** Called on done state change. Invoked in UI thread. */
		void onDoneStateChanged(DoneState doneState);
	}


	/** Listener called when the done button is pressed. */
	public interface DoneListener {

		/** Called when the done button is pressed. Invoked in UI thread. */
		void onDone();
	}


	private boolean headerLayoutUsed;
	private boolean subHeaderLayoutUsed;
	private boolean usePrepareLayout;
	private HeaderLayout headerLayout;
	private ImageView designImage;
	private ImageView orderImage;
	private TextView selectionText;
	private TextView doneText;
	private boolean darkHeader;
	private boolean darkDropDown;
	private HorizontalScrollView pathScroll;
	private LinearLayout pathLayout;
	private LinearLayout prepareLayout;
	private String emptyText;
	private TextView emptyView;
	private int backgroundStateRes;
	private int subHeaderTagRes;
	private int subHeaderSepRes;
	private int searchTagIconRes;
	private ListGridSwitcher listContainer;
	private LinearLayout footerLayout;
	private TagLongClickListener tagLongClickListener;
	private SearchTagClickListener searchTagClickListener;
	private ItemAdapter adapter;
	private boolean multiSelect;
	private boolean checkableOnUniqueSelect;
	private boolean dontOpenWithSelection = true;
	private boolean openOnItemClick;
	private boolean editOnItemLongClick;
	private boolean showHidden;
	private boolean showOnlyDirs;
	private boolean showDesignControl = true;
	private boolean showOrderControl = true;
	private boolean genTags = true;
	private boolean genDisabledTags;
	private boolean allowStartSelectionMode = true;
	private boolean autoShowList = true;
	private boolean interrupted;
	private String fileFilter;
	private int doneIconRes;
	private DoneStateListener doneStateListener;
	private DoneListener doneListener;
	private FileItem rootItem;
	private SortOrder order = SortOrder.DOWN_TIME;
	private ChooserFilter selectionType = ChooserFilter.ONLY_FILES;
	private SelectionMode selectionMode = SelectionMode.AUTO;
	private FileItem currentItem;
	private FileItem previousItem;
	private FileItem backItem;
	private LoadListener loadListener;
	private FilterListener filteringListener;
	private final Object loadLock = new Object();
	// Opens and validations take loadLock one at a time, in the order they were asked for.
	private final ExecutorService loadQueue = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private CancelableThread currentTask;
	private List<FileItem> historyList = new ArrayList<FileItem>();
	private Map<String, Integer> scrollPositions = new HashMap<String, Integer>();
	private int pendingScrollPosition;
	private int firstVisibleItem;
	private int historySize = 100;
	private long highlightTime = 2000;



	/** Creates instance from resources. */
	public ChooserView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs);

		TypedArray array = getContext().obtainStyledAttributes(attrs, Resources2.Styleable.ChooserView, defStyleAttr, 0);
		headerLayoutUsed = array.getBoolean(Resources2.Styleable.ChooserView_useHeaderLayout, false);
		subHeaderLayoutUsed = array.getBoolean(Resources2.Styleable.ChooserView_useSubHeaderLayout, false);
		usePrepareLayout = array.getBoolean(Resources2.Styleable.ChooserView_usePrepareLayout, false);
		array.recycle();
		
		initViews(null);
	}


	/** Creates a chooser with the given layout options. */
	public ChooserView(Context context, boolean headerLayoutUsed, boolean subHeaderLayoutUsed, boolean usePrepareLayout, DrawableCache thumbCatcher) {
		super(context);
		this.headerLayoutUsed = headerLayoutUsed;
		this.subHeaderLayoutUsed = subHeaderLayoutUsed;
		this.usePrepareLayout = usePrepareLayout;
		initViews(thumbCatcher);
	}


	/** Creates a chooser with header, sub header and prepare layouts. */
	public ChooserView(Context context, DrawableCache thumbCatcher) {
		this(context, true, true, true, thumbCatcher);
	}


	/** Creates instance from resources. */
	public ChooserView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}


	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// discard/resume unused thumbs
		super.onVisibilityChanged(changedView, visibility);
		if(!isInEditMode()) {
			if(visibility == VISIBLE) {
				adapter.getImageLoader().setPaused(false);
				adapter.notifyDataSetChanged();
			} else {
				adapter.getImageLoader().setPaused(true);
			}
		}
	}


	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if(currentTask != null) {
			currentTask.cancel();
		}
		
		adapter.releaseResources();
	}


	public void setThumbCatcher(DrawableCache thumbCatcher) {
		if(thumbCatcher != null) {
			adapter.setImageLoader(new ImageLoader(getContext(), thumbCatcher));
		}
	}


	public void setOnLoadListener(LoadListener l) {
		loadListener = l;
	}


	public void setOnFilteringListener(FilterListener l) {
		filteringListener = l;
	}


	public void setOnTagLongClickListener(TagLongClickListener l) {
		tagLongClickListener = l;
	}


	public void setOnSearchTagClickListener(SearchTagClickListener l) {
		searchTagClickListener = l;
	}


	public void setOnDoneStateListener(DoneStateListener l) {
		doneStateListener = l;
	}


	public void setOnDoneListener(DoneListener l) {
		if(!headerLayoutUsed) {
			Logger.warn(TAG, "HeaderLayout not used!");
		}

		doneListener = l;

		if(l == null) {
			updateDoneState();
		}
	}


	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		listContainer.setOnItemClickListener(l);
	}


	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener l) {
		listContainer.setOnItemLongClickListener(l);
	}


	public ItemAdapter getAdapter() {
		return adapter;
	}


	public void applyAdapter(ItemAdapter a, boolean attachArrayList) {
		if(a.getCallbacks() == null) {
			a.setCallbacks(new ItemAdapter.ItemCallbacks() {

				@Override
				public void onViewModeChanged(DisplayStyle displayStyle) {
					if(headerLayoutUsed) {
						designImage.setImageResource(displayStyle.next().getDesignRes(darkHeader));
					}
				}


				@Override
				public boolean isSelectionActive() {
					return isSelecting();
				}


				@Override
				public boolean isSelectable() {
					return isSelectionEnabled();
				}


				@Override
				public boolean isCheckable(FileItem item) {
					return ChooserView.this.isSelectable(item);
				}


				@Override
				public boolean isSelected(FileItem item) {
					return item.isSelected();
				}


				@Override
				public void toggleSelection(FileItem item) {
					ChooserView.this.toggleSelection(item);
				}
			});
		}

		if(adapter != null && attachArrayList) {
			a.setIconResolver(adapter.getIconResolver());
			a.setDetailStyle(adapter.getDetailStyle());
			a.setCallbacks(adapter.getCallbacks());
			a.setViewMode(adapter.getViewMode());

			a.setThumbnailSize(adapter.getThumbnailSize());

			a.setShowExtension(adapter.isShowExtension());
			a.setShowLeftDetail(adapter.isShowLeftDetail());
			a.setShowRightDetail(adapter.isShowRightDetail());

			a.setColumnWidth(adapter.getColumnWidth());

			a.setListItemSize(adapter.getListItemSize());
			a.setListIconSize(adapter.getListIconSize());
			a.setListMiniIconSize(adapter.getListMiniIconSize());
			a.setListCheckboxSize(adapter.getListCheckboxSize());

			a.setGridItemSize(adapter.getGridItemSize());
			a.setGridIconSize(adapter.getGridIconSize());
			a.setGridMiniIconSize(adapter.getGridMiniIconSize());
			a.setGridCheckboxSize(adapter.getGridCheckboxSize());

			a.setListMiniIconMargins(adapter.getListMiniIconMargins());
			a.setListCheckboxMargins(adapter.getListCheckboxMargins());
			a.setGridMiniIconMargins(adapter.getGridMiniIconMargins());
			a.setGridCheckboxMargins(adapter.getGridCheckboxMargins());

			a.getItems().clear();
			a.getItems().addAll(adapter.getItems());

			adapter.getItems().clear();
			adapter.notifyDataSetChanged();

			a.notifyDataSetChanged();
		}

		if(headerLayoutUsed) {
			designImage.setImageResource(a.getViewMode().next().getDesignRes(darkHeader));
		}

		listContainer.setAdapter(a);

		adapter = a;
	}


	public SortOrder getOrder() {
		return order;
	}


	public void setOrder(SortOrder order) {
		this.order = order;
	}


	public ChooserFilter getSelectionType() {
		return selectionType;
	}


	/** Sets the selection type. */
	public void setSelectionType(ChooserFilter selectionType) {
		this.selectionType = selectionType;
	}


	public SelectionMode getSelectionMode() {
		return selectionMode;
	}


	/** Sets the selection mode. */
	public void setSelectionMode(SelectionMode selectionMode) {
		this.selectionMode = selectionMode;
	}


	/** Checks if multiple selection is active. */
	public boolean isSelecting() {
		return selectionType.isSimpleMode() &&
			(selectionMode == SelectionMode.STARTED ||
			selectionMode == SelectionMode.AUTO && multiSelect && dontOpenWithSelection && hasSelection());
	}


	/** Enables or disables selection for multiple items. */
	public void setMultiSelect(boolean enabled) {
		if(selectionType == ChooserFilter.AS_EXPLORER) {
			Logger.info(TAG, "Useless multiSelect with AS_EXPLORER!");
		}

		this.multiSelect = enabled;
	}


	/** Enables or disables checkboxes for single item. */
	public void setCheckableOnUniqueSelect(boolean enabled) {
		if(selectionType == ChooserFilter.AS_EXPLORER) {
			Logger.info(TAG, "Useless checkableOnUniqueSelect with AS_EXPLORER!");
		}

		this.checkableOnUniqueSelect = enabled;
	}


	/** Enables or disables "don't open" on files and dir with selection. */
	public void setDontOpenWithSelection(boolean enabled) {
		this.dontOpenWithSelection = enabled;
	}


	/** Enables or disables "open on click" on files and dir without selection. */
	public void setOpenOnItemClick(boolean enabled) {
		this.openOnItemClick = enabled;
	}


	/** Enables or disables "edit on long click" on items without selection. */
	public void setEditOnItemLongClick(boolean enabled) {
		this.editOnItemLongClick = enabled;
	}


	public boolean isShowHidden() {
		return showHidden;
	}


	/** Shows/hides hidden files and directories. */
	public void setShowHidden(boolean showHidden) {
		this.showHidden = showHidden;
	}


	/** Shows or hide only directories (used with ChooserFilter.ONLY_DIRS). */
	public void setShowOnlyDirs(boolean showOnlyDirs) {
		if(selectionType != ChooserFilter.ONLY_DIRS) {
			Logger.info(TAG, "Without sense showOnlyDirs with " + selectionType + "!");
		}

		this.showOnlyDirs = showOnlyDirs;
	}


	/** Makes view mode control visible or gone, when there is no selection. */
	public void setShowDesignControl(boolean show) {
		if(!headerLayoutUsed) {
			Logger.warn(TAG, "HeaderLayout not used!");
		}

		this.showDesignControl = show;
	}


	/** Makes order control visible or gone, when there is no selection. */
	public void setShowOrderControl(boolean show) {
		if(!headerLayoutUsed) {
			Logger.warn(TAG, "HeaderLayout not used!");
		}

		this.showOrderControl = show;
	}


	/** Generates tags while exploring. */
	public void setGenTags(boolean genTags) {
		this.genTags = genTags;
	}


	/** Generates disabled tags while exploring. */
	public void setGenDisabledTags(boolean genDisabledTags) {
		this.genDisabledTags = genDisabledTags;
	}


	/** Starts multiple selection with pressed and hold item, if items is selectable. */
	public void setAllowStartSelectionMode(boolean allowStartSelectionMode) {
		this.allowStartSelectionMode = allowStartSelectionMode;
	}


	/* Returns the highlight time. */
	public long getHighlightTime() {
		return highlightTime;
	}


	/** Sets the highlight time after scroll. */
	public void setHighlightTime(long highlightTime) {
		this.highlightTime = highlightTime;
	}


	/** Returns the max history size. */
	public int getHistMaxSize() {
		return historySize;
	}


	public void setHistMaxSize(int maxSize) {
		this.historySize = maxSize < 0 ? 0 : maxSize;
	}


	/** Returns the files filter. */
	public String getFileFilter() {
		return fileFilter;
	}


	/** Sets the files filter, as comma separated extensions (e.g. "avi,avx,mpg,m4v"). */
	public void setFileFilter(String filter) {
		fileFilter = filter;
	}


	public void setDoneIcon(int resId) {
		if(!headerLayoutUsed) {
			Logger.warn(TAG, " HeaderLayout not used!");
		}

		doneIconRes = resId;
	}


	public void setEmptyText(String text) {
		emptyText = text;
	}


	public void setLoading(boolean loading) {
		boolean empty = !interrupted && adapter.getItems().isEmpty() && (!showOnlyDirs && fileFilter == null || emptyText != null);

		if(usePrepareLayout) {
			prepareLayout.setVisibility(loading ? VISIBLE : GONE);
		}

		if(loading) {
			emptyView.setVisibility(GONE);
			getCurrentAbsListView().setVisibility(GONE);
		} else {
			emptyView.setText(emptyText != null ? emptyText : getContext().getString(Resources2.String.empty));
			emptyView.setVisibility(empty ? VISIBLE : GONE);
			getCurrentAbsListView().setVisibility(empty ? GONE : VISIBLE);
		}
	}


	/** Resets history. */
	public void reset() {
		historyList.clear();
		scrollPositions.clear();
		currentItem = null;
		backItem = null;
		previousItem = null;
	}


	/** Returns the history list. */
	public List<FileItem> getHistList() {
		return historyList;
	}


	/** Returns the navigation and listing root. */
	public FileItem getRootItem() {
		return rootItem;
	}


	/** Sets the root item that limits the generated path tags. */
	public void setRootItem(FileItem rootItem) {
		this.rootItem = rootItem;
	}


	/** Returns the current shown folder. */
	public FileItem getCurrentItem() {
		return currentItem;
	}


	/** Checks if items are selected. */
	public boolean hasSelection() {
		return getSelectionCount() > 0;
	}


	/** Clears the selection. */
	public void clearSelection() {
		deselectAll();
	}


	/** When auto selection mode is started, exits from it and clears selection. */
	public boolean exitStartedSelection() {
		if(selectionMode == SelectionMode.STARTED) {
			setSelectionMode(SelectionMode.ENABLED);
			clearSelection();
			return true;
		}

		return false;
	}


	public FileItem[] getItems() {
		@SuppressWarnings("unchecked")
		List<FileItem> list = new ArrayList<FileItem>(adapter.getItems());
		return list.toArray(new FileItem[list.size()]);
	}


	public FileItem[] getSelectedItems() {
		@SuppressWarnings("unchecked")
		List<FileItem> list = new ArrayList<FileItem>(adapter.getItems());
		List<FileItem> selection = new ArrayList<FileItem>();

		for(FileItem item : list) {
			if(item.isSelected()) {
				selection.add(item);
			}
		}

		return selection.toArray(new FileItem[selection.size()]);
	}


	public FileItem getSelectedItem() {
		FileItem[] selection = getSelectedItems();

		return selection.length > 0 ? selection[0] : !multiSelect && selectionType.includesDirs()? currentItem : null;
	}


	/** Explores the given folder, if not null. */
	public void openItem(final FileItem item, final StartedListener l, final String... preselectedNames) {
		if(item != null) {
			if(Looper.getMainLooper().getThread() != Thread.currentThread()) {
				throw new IllegalStateException("Only the original thread that explore a item.");
			}

			exitStartedSelection();

			loadQueue.execute(new Runnable() {

				@Override
				public void run() {
					synchronized(loadLock) {
						while(currentTask != null) {
							currentTask.cancel();

							 try {
								 loadLock.wait();
							 } catch(InterruptedException e) {
								 // ignore and wait again
							 }
						}

						currentItem = item;
						currentTask = new ListingThread(item, preselectedNames);
						currentTask.start();

						if(l != null) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									l.onStarted();
								}
							});
						}
					}
				}
			});
		}
	}


	public void openItem(final FileItem item, final String... preselectedNames) {
		openItem(item, null, preselectedNames);
	}


	/** Reloads the current folder. */
	public void reloadCurrentItem(String... preselectedNames) {
		openItem(currentItem, preselectedNames);
	}


	public void validateItems(final ProgressListener progressListener) {
		if(currentItem != null) {
			loadQueue.execute(new Runnable() {

				@Override
				public void run() {
					synchronized(loadLock) {
						while(currentTask != null) {
							currentTask.cancel();

							 try {
								 loadLock.wait();
							 } catch(InterruptedException e) {
								 // ignore and wait again
							 }
						}

						currentTask = new ValidateThread(progressListener);
						currentTask.start();
					}
				}
			});
		}
	}


	public boolean navigateBack() {
		if(currentItem != null && currentItem.getSearch() != null) {// is searching
			currentItem.setSearch(null);
			openItem(currentItem);
			return true;
		} else if(!historyList.isEmpty()) {
			backItem = historyList.remove(historyList.size() - 1);
			openItem(backItem);
			return true;
		} else {
			if(currentTask != null) {
				currentTask.cancel();
			}

			return false;
		}
	}


	public boolean handleBack() {
		if(exitStartedSelection()) {
			return true;
		} else if(hasSelection()) {
			clearSelection();
			return true;
		} else {
			return navigateBack();
		}
	}


	public HeaderLayout getHeaderLayout() {
		return headerLayout;
	}


	public LinearLayout getFooterLayout() {
		return footerLayout;
	}


	public AbsListView getCurrentAbsListView() {
		return listContainer.getCurrentView();
	}


	/** Scrolls to given position (at least). */
	public void setScrollPosition(int position) {
		listContainer.setScrollPosition(position);
	}


	public void setDisplayStyle(DisplayStyle displayStyle) {
		adapter.setViewMode(displayStyle);
		setScrollPosition(firstVisibleItem);
		adapter.notifyDataSetChanged();
	}


	public void applyOrder(SortOrder order) {
		setOrder(order);

		FileItem[] items = getItems();
		sortItems(items);

		adapter.getItems().clear();
		adapter.getItems().addAll(Arrays.asList(items));

		adapter.notifyDataSetChanged();
	}


	public int getCount() {
		return adapter.getItems().size();
	}


	public int getSelectionCount() {
		int count = 0;

		for(FileItem item : new ArrayList<FileItem>(adapter.getItems())) {
			count += item.isSelected() ? 1 : 0;
		}

		return count;
	}


	public int getSelectableCount() {
		int count = 0;

		for(FileItem item : new ArrayList<FileItem>(adapter.getItems())) {
			count += isSelectable(item) ? 1 : 0;
		}

		return count;
	}


	public void toggleSelection(FileItem item) {
		boolean checked = item.isSelected();

		if(!multiSelect) {
			for(FileItem i : new ArrayList<FileItem>(adapter.getItems())) {
				i.setSelected(false);
			}
		}

		item.setSelected(!checked);
		adapter.notifyDataSetChanged();
		updateDoneState();
	}


	/** Selects exactly the given items. */
	private void setSelection(FileItem... items) {
		for(FileItem item : new ArrayList<FileItem>(adapter.getItems())) {
			item.setSelected(false);
		}

		for(FileItem item : items) {
			item.setSelected(true);
		}

		adapter.notifyDataSetChanged();
		updateDoneState();
	}


	/** Selects all selectable child items. */
	public void selectAll() {
		for(FileItem item : new ArrayList<FileItem>(adapter.getItems())) {
			if(isSelectable(item)) {
				item.setSelected(true);
			}
		}

		adapter.notifyDataSetChanged();
		updateDoneState();
	}


	/** Deselects all child items. */
	public void deselectAll() {
		for(FileItem item : new ArrayList<FileItem>(adapter.getItems())) {
			item.setSelected(false);
		}

		adapter.notifyDataSetChanged();
		updateDoneState();
	}


	/** Sorts given array by order, where dirs are always preceded to files. */
	public void sortItems(FileItem[] items) {
		if(items == null || items.length == 0) {
			return;
		}

		if(order == SortOrder.UP_NAME || order == SortOrder.DOWN_NAME) {
			Arrays.sort(items, new Comparator<FileItem>() {

				@Override
				public int compare(FileItem a, FileItem b) {
					String name1 = a.getName();
					String name2 = b.getName();

					if(a.isDirectory()) {
						name1 = (order == SortOrder.UP_NAME ? "\u0000" : "\uFDFD") + name1;
					}

					if(b.isDirectory()) {
						name2 = (order == SortOrder.UP_NAME ? "\u0000" : "\uFDFD") + name2;
					}

					return order == SortOrder.UP_NAME ?
						name1.compareToIgnoreCase(name2) :
						name2.compareToIgnoreCase(name1);
				}
			});
		} else if(order == SortOrder.UP_TIME || order == SortOrder.DOWN_TIME) {
			final long now = System.currentTimeMillis();

			Arrays.sort(items, new Comparator<FileItem>() {

				@Override
				public int compare(FileItem a, FileItem b) {
					long time1 = a.getLastModified();
					long time2 = b.getLastModified();

					if(a.isDirectory()) {
						time1 += order == SortOrder.UP_TIME ? -now : now;
					}

					if(b.isDirectory()) {
						time2 += order == SortOrder.UP_TIME ? -now : now;
					}

					return time1 == time2 ? 0 :
						order == SortOrder.UP_TIME ?
							time1 < time2 ? -1 : 1 :
							time1 <= time2 ? 1 : -1;
				}
			});
		} else if(order == SortOrder.UP_SIZE || order == SortOrder.DOWN_SIZE) {
			Arrays.sort(items, new Comparator<FileItem>() {

				@Override
				public int compare(FileItem a, FileItem b) {
					long size1 = a.getSize();
					long size2 = b.getSize();

					if(a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}

					return size1 == size2 ? 0 :
						order == SortOrder.UP_SIZE ?
							size1 < size2 ? -1 : 1 :
							size1 <= size2 ? 1 : -1;
				}
			});
		} else if(order == SortOrder.UP_TYPE || order == SortOrder.DOWN_TYPE) {
			Arrays.sort(items, new Comparator<FileItem>() {

				@Override
				public int compare(FileItem a, FileItem b) {
					String item1, item2;

					if(a.isDirectory()) {
						item1 = order == SortOrder.UP_TYPE ? "" : "\uFDFD";
					} else {
						item1 = a.getExtension();
						item1 = StorageUtils.isNullOrEmpty(item1) ? "\u0000" : item1;
					}

					if(b.isDirectory()) {
						item2 = order == SortOrder.UP_TYPE ? "" : "\uFDFD";
					} else {
						item2 = b.getExtension();
						item2 = StorageUtils.isNullOrEmpty(item2) ? "\u0000" : item2;
					}

					return order == SortOrder.UP_TYPE ?
						item1.compareToIgnoreCase(item2) :
						item2.compareToIgnoreCase(item1);
				}
			});
		}
	}


	/** Checks if given item is selectable. */
	public boolean isSelectable(FileItem item) {
		if(!item.isSelectable()) {
			return false;
		} else if(item.isDirectory()) {
			return selectionType.includesDirs();
		} else {
			return selectionType.includesFiles();
		}
	}


	public boolean isCurrentDirSelectable() {
		// single selection of the current directory
		return !multiSelect && selectionType == ChooserFilter.ONLY_DIRS && currentItem != null && isSelectable(currentItem);
	}


	public boolean isSelectionEnabled() {
		if(selectionType.isSimpleMode()) {
			switch(selectionMode) {
				case AUTO:
					// AUTO: enabled with multi selection or checkable unique selection
					return multiSelect || checkableOnUniqueSelect;
				case ENABLED:
					return false;
				case STARTED:
					return true;
				default:
					throw new IllegalArgumentException("Unk. selection mode: " + selectionMode);
			}
		}

		return false;
	}


	/** Returns true if there is no root item or the given folder is not an ancestor of it. */
	public boolean isOutsideRoot(FileItem folder) {
		return rootItem == null || !folder.isAncestorOf(rootItem);
	}


	private void initViews(DrawableCache thumbCatcher) {
		final TypedArray a = getContext().obtainStyledAttributes(new int[] {
			Resources2.Attr.darkHeader,
			Resources2.Attr.darkDropDown,
			Resources2.Attr.chooserBackgroundState,
			Resources2.Attr.subHeaderTag,
			Resources2.Attr.subHeaderSep,
			Resources2.Attr.subHeaderSearchTagIcon
		});
		darkHeader = a.getBoolean(0, false);
		darkDropDown = a.getBoolean(1, false);
		backgroundStateRes = a.getResourceId(2, 0);
		subHeaderTagRes = a.getResourceId(3, 0);
		subHeaderSepRes = a.getResourceId(4, 0);
		searchTagIconRes = a.getResourceId(5, 0);
		a.recycle();

		LayoutInflater.from(getContext()).inflate(Resources2.Layout.chooser_view, this);
		headerLayout = (HeaderLayout)findViewById(Resources2.Id.headerLayout);
		designImage = (ImageView)findViewById(Resources2.Id.imageViewDesign);
		orderImage = (ImageView)findViewById(Resources2.Id.imageViewOrder);
		selectionText = (TextView)findViewById(Resources2.Id.textViewSelection);
		doneText = (TextView)findViewById(Resources2.Id.textViewDone);
		emptyView = (TextView)findViewById(Resources2.Id.textViewEmpty);
		pathScroll = (HorizontalScrollView)findViewById(Resources2.Id.horizontalScrollViewPath);
		pathLayout = (LinearLayout)findViewById(Resources2.Id.linearLayoutPath);
		prepareLayout = (LinearLayout)findViewById(Resources2.Id.linearLayoutPrepare);
		ListView itemsListView = (ListView)findViewById(Resources2.Id.listViewItems);
		GridView itemsGridView = (GridView)findViewById(Resources2.Id.gridViewItems);
		footerLayout = (LinearLayout)findViewById(Resources2.Id.linearLayoutFooter);

		ItemViewFactory ivf = new ItemViewFactory(getContext(),
			Resources2.Layout.chooser_list_item,
			Resources2.Layout.chooser_grid_item,
			backgroundStateRes);
		listContainer = new ListGridSwitcher(itemsListView, itemsGridView, ivf);

		ViewCompat.setLayoutDirection(pathScroll, ViewCompat.LAYOUT_DIRECTION_LTR);

		listContainer.setOnScrollListener(scrollListener);
		setOnItemClickListener(itemClickListener);
		setOnItemLongClickListener(itemLongClickListener);

		applyAdapter(new ItemAdapter(listContainer, new ArrayList<FileItem>(), null), false);

		setThumbCatcher(thumbCatcher);

		if(headerLayoutUsed) {
			// detach the selection text, it is set as left view of the header when needed
			((ViewGroup)selectionText.getParent()).removeView(selectionText);
			orderImage.setImageResource(darkHeader ? Resources2.Drawable2.light_order : Resources2.Drawable2.dark_order);

			designImage.setOnClickListener(new ClickListener() {

				@Override
				public void onClick(View v) {
					DisplayStyle style = adapter.getViewMode();
					style = style.next();
					setDisplayStyle(style);
				}
			});

			orderImage.setOnClickListener(new ClickListener() {

				@Override
				public void onClick(View v) {
					List<ActionItem2> actionItems = new ArrayList<ActionItem2>();

					for(final SortOrder currentOrder : new SortOrder[] {
						SortOrder.UP_NAME,
						SortOrder.UP_TIME,
						SortOrder.UP_SIZE,
						SortOrder.UP_TYPE,
						SortOrder.DOWN_NAME,
						SortOrder.DOWN_TIME,
						SortOrder.DOWN_SIZE,
						SortOrder.DOWN_TYPE
					}) {
						Drawable dr = StorageUtils.getDrawable(getContext(), currentOrder.getIconRes(darkDropDown));
						actionItems.add(new ActionItem2(dr, null, new Callbacks() {

							@Override
							public void run() {
								applyOrder(currentOrder);
							}

						}).setSubtitle(currentOrder == order ? "\u221a" : null));
					}

					MenuPopup.show(MenuPopup.createWithColumns(
						getContext(), actionItems, 4), orderImage);
				}
			});

			selectionText.setOnClickListener(new ClickListener() {

				@Override
				public void onClick(View v) {
					List<ActionItem2> actionItems = new ArrayList<ActionItem2>();

					int selectedCount = getSelectionCount();
					int clickableCount = getSelectableCount();

					if(selectedCount < clickableCount) {
						Drawable dr = StorageUtils.getDrawable(getContext(), darkDropDown ? Resources2.Drawable2.light_select_all : Resources2.Drawable2.dark_select_all);

						actionItems.add(new ActionItem2(dr, getContext().getString(Resources2.String.select_all), new Callbacks() {

							@Override
							public void run() {
								selectAll();
							}
						}));
					}

					if(selectedCount > 0 && selectedCount <= clickableCount) {
						Drawable dr = StorageUtils.getDrawable(getContext(), darkDropDown ? Resources2.Drawable2.light_deselect_all : Resources2.Drawable2.dark_deselect_all);

						actionItems.add(new ActionItem2(dr, getContext().getString(Resources2.String.deselect_all), new Callbacks() {

							@Override
							public void run() {
								deselectAll();
							}
						}));
					}


					MenuPopup.show(MenuPopup.createFromItems(getContext(), actionItems), selectionText);
				}
			});

			doneText.setOnClickListener(new ClickListener() {

				@Override
				public void onClick(View v) {
					if(doneListener != null) {
						doneListener.onDone();
					}
				}
			});
		} else {
			((ViewGroup)headerLayout.getParent()).removeView(headerLayout);
			headerLayout = null;
			designImage = null;
			orderImage = null;
			selectionText = null;
			doneText = null;
		}

		if(!subHeaderLayoutUsed) {
			((ViewGroup)pathScroll.getParent()).removeView(pathScroll);
			pathScroll = null;
			pathLayout = null;
		}

		if(!usePrepareLayout) {
			((ViewGroup)prepareLayout.getParent()).removeView(prepareLayout);
			prepareLayout = null;
		}
	}


	private void setDoneState(DoneState doneState) {
		if(headerLayoutUsed) {
			boolean done = doneState == DoneState.DONE;
			boolean noSelection = doneState == DoneState.NO_SELECTION;

			doneText.setVisibility(done ? VISIBLE : GONE);
			designImage.setVisibility(showDesignControl && noSelection ? VISIBLE : GONE);
			orderImage.setVisibility(showOrderControl && noSelection ? VISIBLE : GONE);

			if(done) {
				doneText.setText(doneIconRes == 0 ? getContext().getString(Resources2.String.done) : "");

				if(doneIconRes != 0) {
					doneText.setCompoundDrawablesWithIntrinsicBounds(doneIconRes, 0, 0, 0);
				}
			}

			if(multiSelect && done) {
				selectionText.setText(getContext().getString(Resources2.String.selection) + " (" + getSelectionCount() + ")");
				headerLayout.setLeftView(selectionText);
			} else {
				headerLayout.clearLeftView();
			}
		}

		if(doneStateListener != null) {
			doneStateListener.onDoneStateChanged(doneState);
		}
	}


	private void updateDoneState() {
		DoneState doneState = DoneState.NO_SELECTION;

		if(selectionType.isSimpleMode()) {
			if(isCurrentDirSelectable() || hasSelection()) {
				doneState = DoneState.DONE;
			}
		}

		setDoneState(doneState);
	}


	private void addPathButton(final ActionItem item) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(StorageUtils.dpToPx(getResources(), 100), StorageUtils.dpToPx(getResources(), 40));

		TextView itemView = new TextView(new ContextThemeWrapper(getContext(), subHeaderTagRes));
		itemView.setLayoutParams(params);
		itemView.setText(item.getLabel());
		itemView.setCompoundDrawablesWithIntrinsicBounds(item.getIconRes(), 0, 0, 0);
		itemView.setOnClickListener(item.getClickListener());
		itemView.setEnabled(item.isEnabled());

		pathLayout.addView(itemView);

		if(tagLongClickListener != null) {
			itemView.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					tagLongClickListener.onTagLongClick(v, item);
					return true;
				}
			});
		}
	}


	private void addPathItem(final FileItem item, boolean dir) {
		ActionItem tag = new ActionItem().setLabel(item.getName()).setClickListener(new ClickListener() {

			@Override
			public void onClick(View v) {
				item.setSearch(null);
				openItem(item);
			}
		}).setEnabled(dir);

		addPathButton(tag);
	}


	private void addPathSeparator() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, StorageUtils.dpToPx(getResources(), 16));
		ImageView imageView = new ImageView(getContext());
		imageView.setLayoutParams(params);
		imageView.setImageResource(subHeaderSepRes);
		pathLayout.addView(imageView);
	}


	private void clearHighlightLater() {
		@SuppressWarnings("unchecked")
		final List<FileItem> items = new ArrayList<FileItem>(adapter.getItems());

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(highlightTime);
				} catch(InterruptedException ie) {
					// ignore
				}

				for(FileItem item : items) {
					item.setHighlighted(false);
				}

				handler.post(new Runnable() {

					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}


	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {

		@Override
		public synchronized void handleMessage(Message msg) {
			switch(msg.what) {
				case 0: {
					FileItem item = (FileItem)msg.obj;
					setLoading(true);
					setDoneState(DoneState.LOADING);

					if(backItem != null && item.equals(backItem)) {
						backItem = null;
					} else if(previousItem != null && !item.equals(previousItem)) {
						historyList.add(previousItem);

						while(historyList.size() > historySize) {
							historyList.remove(0);
						}

						scrollPositions.put(previousItem.getPath(), firstVisibleItem);
					}

					adapter.getItems().clear();
					adapter.notifyDataSetChanged();

					if(headerLayoutUsed) {
						headerLayout.setTitle(item.getName());
					}

					if(subHeaderLayoutUsed) {
						pathLayout.removeAllViews();
					}

					previousItem = item;

					break;
				}

				case 1: {
					if(msg.obj instanceof FileItem) {// FileItem
						FileItem item = (FileItem)msg.obj;
						boolean clickable = msg.arg1 == 1;// is shown also if not clickable
						boolean selected = msg.arg2 == 1;

						if(subHeaderLayoutUsed) {
							addPathItem(item, clickable);

							if(!selected) {
								addPathSeparator();
							}
						}
					} else {// ActionItem
						ActionItem item = (ActionItem)msg.obj;

						if(subHeaderLayoutUsed) {
							addPathButton(item);
						}
					}

					break;
				}

				case 2: {
					FileItem item = (FileItem)msg.obj;
					adapter.getItems().add(item);
					adapter.notifyDataSetChanged();

					if(autoShowList) {
						if(adapter.getItems().size() == 1) {
							getCurrentAbsListView().setVisibility(VISIBLE);
						}
					}

					break;
				}

				case 3: {
					if(subHeaderLayoutUsed) {
						boolean visible = pathLayout.getChildCount() > 0;
						pathLayout.setVisibility(visible ? VISIBLE : GONE);

						if(visible) {
							pathScroll.post(new Runnable() {

								@Override
								public void run() {
									pathScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
								}
							});
						}
					}

					updateDoneState();
					setLoading(false);

					int scrollPos = 0;

					if(pendingScrollPosition != -1) {
						scrollPos = pendingScrollPosition;
					} else if(previousItem != null) {
						Integer cachedScrollPos = scrollPositions.remove(previousItem.getPath());
						scrollPos = cachedScrollPos != null ? cachedScrollPos : 0;
					}

					setScrollPosition(scrollPos);

					if(pendingScrollPosition != -1) {
						clearHighlightLater();
					}

					currentTask = null;

					synchronized(loadLock) {
						loadLock.notify();
					}

					break;
				}

				case 4:
					setDoneState(DoneState.LOADING);
					break;

				case 5:
					FileItem item = (FileItem)msg.obj;
					adapter.getItems().remove(item);
					adapter.notifyDataSetChanged();
					break;

				case 6: {
					@SuppressWarnings("unchecked")
					List<FileItem> items = (List<FileItem>)msg.obj;
					adapter.getItems().clear();
					adapter.getItems().addAll(items);
					adapter.notifyDataSetChanged();
					break;
				}

				case 7:
					updateDoneState();
					currentTask = null;

					synchronized(loadLock) {
						loadLock.notify();
					}

					break;

				default:

					break;
			}
		}
	};

	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) {
				adapter.getImageLoader().setSuspended(true);
			} else {
				adapter.getImageLoader().setSuspended(false);
				adapter.notifyDataSetChanged();
			}
		}


		@Override
		public void onScroll(AbsListView view, int first, int visible, int total) {
			firstVisibleItem = first;
		}
	};

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			FileItem item = adapter.getItem(position);

			if(isSelecting()) {
				// force selection
				if(isSelectable(item)) {
					toggleSelection(item);
				}
			} else if(!item.isDirectory()) {
				if(selectionType.isSimpleMode() && !openOnItemClick) {
					if(isSelectable(item)) {
						toggleSelection(item);
					}
				} else {
					item.onOpen(ChooserView.this);
				}
			} else if(!item.hasCustomOpen()) {
				openItem(item);
			} else {
				item.openCustom(ChooserView.this);
			}
		}
	};

	private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			FileItem item = adapter.getItem(position);

			if(allowStartSelectionMode && selectionType.isSimpleMode() && selectionMode == SelectionMode.ENABLED) {
				setSelectionMode(SelectionMode.STARTED);

				if(isSelectable(item)) {
					toggleSelection(item);
				}

				return true;
			} else {
				return editOnItemLongClick ? item.onSelect(ChooserView.this) : false;
			}
		}
	};


	/** Cancelable thread. */
	private class CancelableThread extends Thread {
		protected final CancelToken cancelSignal = new CancelToken();


		/** Signals that this thread has to be canceled. */
		public void cancel() {
			cancelSignal.setCancelled(true);
		}
	}


	/** Thread that lists items. */
	private class ListingThread extends CancelableThread {
		private final FileItem folder;
		private final List<String> preselectNames;
		private Search searchResult;


		private ListingThread(FileItem folder, String... preselectedNames) {
			this.folder = folder;
			this.preselectNames = preselectedNames != null ? Arrays.asList(preselectedNames) : new ArrayList<String>();
			ChooserView.this.pendingScrollPosition = -1;
			ChooserView.this.interrupted = false;
			ChooserView.this.autoShowList = false;
		}
		@Override
		public void run() {
			try {
				handler.obtainMessage(0, folder).sendToTarget();

				// wait for folder to be ready
				while(folder.isLoading()) {
					try {
						Thread.sleep(75);
					} catch(InterruptedException e) {
						// ignore and continue sleeping
					}
				}

				if(cancelSignal.isCancelled()) {
					return;
				}

				if(loadListener != null) {
					loadListener.onLoad(folder, cancelSignal);

					if(cancelSignal.isCancelled()) {
						return;
					}
				}

				if(!folder.isDirectory()) {
					Logger.warn(TAG, folder + " is not a directory");
					return;
				}

				searchResult = folder.getSearch();
				autoShowList = searchResult != null;

				if(genTags) {
					// collect the parent folders for the path tags
					List<FileItem> parents = new ArrayList<FileItem>();
					List<Boolean> parentsEx = new ArrayList<Boolean>();
					FileItem li = folder;

					do {
						if(cancelSignal.isCancelled()) {
							return;
						}

						boolean ex = isOutsideRoot(li);

						if(ex || genDisabledTags) {
							parents.add(li);
							parentsEx.add(ex);

							li = li.getParentItem();
						} else {
							break;
						}
					} while(li != null);

					for(int i = parents.size() - 1; i >= 0; i--) {
						handler.obtainMessage(1, parentsEx.get(i) ? 1 : 0, i == 0 && searchResult == null ? 1 : 0, parents.get(i)).sendToTarget();
					}

					if(searchResult != null) {
						ActionItem a = new ActionItem(searchResult.getQuery(), searchTagIconRes);

						if(searchTagClickListener != null) {
							a.setClickListener(new ClickListener() {

								@Override
								public void onClick(View v) {
									searchTagClickListener.onSearchTagClick(folder);
								}
							});
						} else {
							a.setEnabled(false);
						}

						handler.obtainMessage(1, a).sendToTarget();
					}

					if(cancelSignal.isCancelled()) {
						return;
					}
				}

				if(searchResult != null) {
					ItemIterator<FileItem> iterator = searchResult.getItemIterator();

					if(iterator != null) {
						iterator.reset();

						while(iterator.hasNext()) {
							if(cancelSignal.isCancelled()) {
								return;
							}

							try {
								FileItem item = iterator.next();

								if(item != null) {
									handler.obtainMessage(2, item).sendToTarget();
								}
							} catch(IndexOutOfBoundsException e) {
								// iterator is out of range, stop listing
								Logger.warn(TAG, "ChooserItemIterator break: " + e.getMessage());
								break;
							}
						}

						return;
					}
				}

				postItems(folder);
			} finally {
				interrupted = cancelSignal.isCancelled();
				handler.obtainMessage(3).sendToTarget();
			}
		}


		private void postItems(FileItem folder) {
			FileItem[] items = folder.getChildren(getContext(), cancelSignal);
			int selPos = 0;

			if(items != null) {
				sortItems(items);

				String[] filters = fileFilter != null ? fileFilter.split(",") : null;

				for(int i = 0; i < items.length; i++) {
					if(cancelSignal.isCancelled()) {
						return;
					}

					FileItem currentItem = items[i];

					if(currentItem.isHidden() && !showHidden) {
						continue;
					}

					boolean dir = currentItem.isDirectory();

					if(showOnlyDirs && !dir) {
						continue;
					}

					if(!dir && filters != null) {
						boolean found = false;

						for(String filter : filters) {
							if(filter.trim().equalsIgnoreCase(currentItem.getExtension())) {
								found = true;
								break;
							}
						}

						if(!found) {
							continue;
						}
					}

					if(filteringListener == null || filteringListener.accept(currentItem)) {
						if(searchResult != null) {
							if(dir) {
								postItems(currentItem);
							}

							if(!searchResult.matches(currentItem)) {
								continue;
							}
						} else if(preselectNames.contains(currentItem.getId())) {
							if(pendingScrollPosition == -1) {
								pendingScrollPosition = selPos;
							}

							currentItem.setHighlighted(true);
						}

						handler.obtainMessage(2, currentItem).sendToTarget();
						selPos++;
					}
				}
			}
		}
	}


	/** Thread that validates items. */
	private class ValidateThread extends CancelableThread {
		private ProgressListener progressListener;


		public ValidateThread(ProgressListener progressListener) {
			this.progressListener = progressListener;
		}


		@Override
		public void run() {
			if(currentItem == null) {
				Logger.warn(TAG, "No current item!");
				handler.obtainMessage(7).sendToTarget();
			} else {
				Logger.verbose(TAG, "INIT_VALIDATE");

				handler.obtainMessage(4).sendToTarget();
				
				try {
					@SuppressWarnings("unchecked")
					List<FileItem> items = new ArrayList<FileItem>(adapter.getItems());
					
					if(currentItem.getSearch() != null) {
						// search results: remove items that are no longer valid
						for(FileItem item : items) {
							if(progressListener != null) {
								progressListener.onProgress(cancelSignal);
							}
							
							if(cancelSignal.isCancelled()) {
								return;
							}
	
							if(!item.exists(getContext())) {
								handler.obtainMessage(5, item).sendToTarget();
							}
						}
					} else {
						items = collectItems(items);
						
						if(!cancelSignal.isCancelled()) {
							handler.obtainMessage(6, items).sendToTarget();
						}
					}
				} finally {
					handler.obtainMessage(7).sendToTarget();
					Logger.verbose(TAG, "FINISH_VALIDATE");
				}
			}
		}


		private List<FileItem> collectItems(List<FileItem> oldItems) {
			FileItem[] items = currentItem.getChildren(getContext(), cancelSignal);
			List<FileItem> newItems = new ArrayList<FileItem>();

			if(items != null) {
				sortItems(items);

				String[] filters = fileFilter != null ? fileFilter.split(",") : null;

				for(int i = 0; i < items.length; i++) {
					if(progressListener != null) {
						progressListener.onProgress(cancelSignal);
					}

					if(cancelSignal.isCancelled()) {
						return newItems;
					}

					FileItem currentItem = items[i];

					if(currentItem.isHidden() && !showHidden) {
						continue;
					}

					boolean dir = currentItem.isDirectory();

					if(showOnlyDirs && !dir) {
						continue;
					}

					if(!dir && filters != null) {
						boolean found = false;

						for(String filter : filters) {
							if(filter.trim().equalsIgnoreCase(currentItem.getExtension())) {
								found = true;
								break;
							}
						}

						if(!found) {
							continue;
						}
					}

					if(filteringListener == null || filteringListener.accept(currentItem)) {
						int index = oldItems.indexOf(currentItem);

						if(index >= 0) {
							currentItem = oldItems.get(index);
						}

						newItems.add(currentItem);
					}
				}
			}

			return newItems;
		}
	}
}
