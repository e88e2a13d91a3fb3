/*
 * Static helpers for a file chooser screen: popup menus that switch a ChooserView's display style
 * or sort order and save the choice in AppSettings, a select/deselect-all menu, name, type and
 * rename dialogs, and item conversion and expansion. They also carry explorer state (package, root
 * path, current path) in a Bundle and check that chosen items still exist and are readable or
 * writable before confirming. The rb flag passed through the menu builders picks whether the
 * chooser or the explorer settings keys are written. The methods share no fields; the only common
 * state they touch is the AppSettings instance fetched from the view's context.
 */
package com.torvazo.fileselector.operations;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.torvazo.common.AppDialog;
import com.torvazo.common.Dialogs;
import com.torvazo.common.FileRef;
import com.torvazo.common.FileUtils;
import com.torvazo.common.MenuPopup;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.beans.ActionGroup;
import com.torvazo.common.beans.ActionItem;
import com.torvazo.common.beans.ActionItem2;
import com.torvazo.common.beans.CancelToken;
import com.torvazo.common.beans.ColumnGroup;
import com.torvazo.common.beans.FileItem;
import com.torvazo.common.beans.ListEntry;
import com.torvazo.common.beans.Size;
import com.torvazo.common.comps.ChooserView;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.DisplayStyle;
import com.torvazo.common.task.SortOrder;
import com.torvazo.fileselector.beans.AppItem;
import com.torvazo.fileselector.beans.DocumentItem;
import com.torvazo.fileselector.beans.DriveFileItem;
import com.torvazo.fileselector.beans.DriveRootItem;
import com.torvazo.fileselector.beans.NamedList;
import com.torvazo.fileselector.beans.StreamableItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileSelectorMenus {

	private static final String TAG= FileSelectorMenus.class.getName();
	
	/**
	 * Only the exact MEDIA_MOUNTED state yields the empty string; every other state, including the
	 * separate MEDIA_MOUNTED_READ_ONLY state, gets the not-mounted message.
	 */
	public static String getStorageStatusMessage(Context context)  {
		String state= Environment.getExternalStorageState();
    	
    	String message;
        if ( state.equals(Environment.MEDIA_MOUNTED) ) {
        	message= context.getString(com.torvazo.fileselector.R.string.empty);
        } else {
        	message= context.getString(com.torvazo.fileselector.R.string.media_not_mounted); 
        }
        
        return message;
	}
	
    /**
     * Maps each of the eight SortOrder values to its direction-specific icon, e.g. DOWN_SIZE to
     * ic_order_size_down. Any other value throws IllegalArgumentException, and a null order fails
     * with NullPointerException in the switch.
     */
    public static Drawable getOrderIcon(Context context, SortOrder order) {
    	int id;
		switch (order) {
		case UP_NAME:
			id= com.torvazo.fileselector.R.drawable.ic_order_name_up;
			break;
		case UP_TIME:
			id= com.torvazo.fileselector.R.drawable.ic_order_time_up;
			break;
		case UP_SIZE:
			id= com.torvazo.fileselector.R.drawable.ic_order_size_up;
			break;
		case UP_TYPE:
			id= com.torvazo.fileselector.R.drawable.ic_order_type_up;
			break;
		case DOWN_NAME:
			id= com.torvazo.fileselector.R.drawable.ic_order_name_down;
			break;
		case DOWN_TIME:
			id= com.torvazo.fileselector.R.drawable.ic_order_time_down;
			break;
		case DOWN_SIZE:
			id= com.torvazo.fileselector.R.drawable.ic_order_size_down;
			break;
		case DOWN_TYPE:
			id= com.torvazo.fileselector.R.drawable.ic_order_type_down;
			break;
		default:
			throw new IllegalArgumentException("Unk. chooser order: " + order);
		}
		return AppHelper.getFileIconDrawable(context, id);
    }
    
    /**
     * Same mapping scheme as getOrderIcon, for the three display styles; an unlisted style throws
     * IllegalArgumentException.
     */
    public static Drawable getDesignIcon(Context context, DisplayStyle design) {
    	int id; 
		switch (design) {
		case LIST:
			id= com.torvazo.fileselector.R.drawable.ic_design_list;
			break;
		case LIST_WITH_DETAILS:
			id= com.torvazo.fileselector.R.drawable.ic_design_list_with_details;
			break;
		case GRID:
			id= com.torvazo.fileselector.R.drawable.ic_design_grid;
			break;
		default:
			throw new IllegalArgumentException("Unk. chooser design: " + design);
		}
		return AppHelper.getFileIconDrawable(context, id);
    }
    
    /**
     * Builds one item per display style in the fixed order LIST, LIST_WITH_DETAILS, GRID, and
     * marks the view's current style. The rb flag is captured by every callback and decides which
     * settings key is written when an item is chosen.
     */
    private static ColumnGroup buildViewMenu(final ChooserView v, final boolean rb) {
    	final AppSettings settings= AppSettings.getInstance(v.getContext());
    	
    	ColumnGroup g= new ColumnGroup(v.getContext().getString(com.torvazo.fileselector.R.string.see_as), 3);
		DisplayStyle ds= v.getAdapter().getViewMode();
		
		for (final DisplayStyle dnn : new DisplayStyle[] {DisplayStyle.LIST, 
				DisplayStyle.LIST_WITH_DETAILS, DisplayStyle.GRID}) {
			Drawable d= getDesignIcon(v.getContext(), dnn);
			
			// The callback applies the style to the view first, then stores it under the chooser
			// key (rb true) or the explorer key (rb false); commit2 follows either branch.
			ActionItem2 item= new ActionItem2(d, null, new Callbacks() {
				@Override
				public void run() {
					v.setDisplayStyle(dnn);
					if (rb) {
						settings.setChooserDesign(dnn);
					} else {
						settings.setExpDesign(dnn);
					}
					settings.commit2();
				}
				
			});
			// current
			if (dnn == ds) {
				// The square-root sign serves as a check mark on the item matching the adapter's
				// current mode; the other items get no subtitle.
				item.setSubtitle("\u221a");
			}
			g.getActions().add(item);
		}
		
		return g;
    }
    
    private static ColumnGroup buildSortMenu(final ChooserView v, final boolean rb) {
    	final AppSettings settings= AppSettings.getInstance(v.getContext());
    	
    	// Four names are added below, one per sort kind. The eight orders are laid out as the four
    	// ascending kinds followed by the four descending kinds in the same name, time, size, type
    	// sequence, so e.g. UP_TIME and DOWN_TIME both sit second in their half.
    	ColumnGroup g= new ColumnGroup(v.getContext().getString(com.torvazo.fileselector.R.string.sort_by), 4);
		SortOrder so= v.getOrder();
		String[] names= new String[] {
			v.getContext().getString(com.torvazo.fileselector.R.string.name),
			v.getContext().getString(com.torvazo.fileselector.R.string.time),
			v.getContext().getString(com.torvazo.fileselector.R.string.size),
			v.getContext().getString(com.torvazo.fileselector.R.string.type)
		};
		final SortOrder[] orders= new SortOrder[] {
			SortOrder.UP_NAME, 
			SortOrder.UP_TIME, 
			SortOrder.UP_SIZE, 
			SortOrder.UP_TYPE,
			SortOrder.DOWN_NAME,
			SortOrder.DOWN_TIME, 
			SortOrder.DOWN_SIZE, 
			SortOrder.DOWN_TYPE
		};			
		g.getNames().addAll(Arrays.asList(names));
		
		for (final SortOrder order : orders) {
			Drawable d= getOrderIcon(v.getContext(), order);
			
			ActionItem2 item= new ActionItem2(d, null, new Callbacks() {
				
				@Override
				public void run() {
					// The order is applied to the view before being saved, under the chooser key
					// when rb is true and the explorer key otherwise.
					v.applyOrder(order);
					if (rb) {
						settings.setChooserOrder(order);
					} else {
						settings.setExpOrder(order);
					}
					settings.commit2();
				}
				
			});
			// current
			if (order == so) {
				item.setSubtitle("\u221a");
			}
			g.getActions().add(item);
		}
		
		return g;
    }
    
    /**
     * The view group is added before the sort group, so the popup lists them in that order; rb is
     * passed unchanged to both builders.
     */
    public static void showViewAndSortMenu(final ChooserView v, View anchorView, boolean rb) {
    	List groups= new ArrayList();

    	groups.add(buildViewMenu(v, rb));
    	groups.add(buildSortMenu(v, rb));

		MenuPopup menuPopup= MenuPopup.createFromGroups(v.getContext(), groups);
		
		MenuPopup.show(menuPopup, anchorView);
    }
    
    /**
     * Same as showViewAndSortMenu but with only the sort group.
     */
    public static void showSortMenu(final ChooserView v, View anchorView, boolean rb) {
    	List groups= new ArrayList();

    	groups.add(buildSortMenu(v, rb));

		MenuPopup menuPopup= MenuPopup.createFromGroups(v.getContext(), groups);
		
		MenuPopup.show(menuPopup, anchorView);
    }
    
	/**
	 * The folder and file cases differ in prefill and message. A folder is prefilled with the
	 * localized folder word and shows the plain hint. A file is prefilled with the localized file
	 * word plus ".txt" and asks the user to give an extension. The callback receives the entered
	 * text.
	 */
	public static void showNewItemNameDialog(Context context, boolean folder, 
			Callbacks.Predicate<String> callback) {
		String title= folder 
				? context.getString(com.torvazo.fileselector.R.string.add_folder)
				: context.getString(com.torvazo.fileselector.R.string.add_file);
		
		String hint= context.getString(com.torvazo.fileselector.R.string.enter_file_name);
		String text= folder ? context.getString(com.torvazo.fileselector.R.string.folder)
				: context.getString(com.torvazo.fileselector.R.string.file) + ".txt";
		String message= folder ? hint 
				: context.getString(com.torvazo.fileselector.R.string.enter_file_name_provide_extension);
		
		InputDialogs.showTextInput(context, title, message, text, true, callback);
	}

	/**
	 * The choice index maps to the callback's boolean through the order of names: 0 is file
	 * (false), 1 is folder (true). Any other index throws IllegalStateException rather than
	 * calling back.
	 */
	public static void showNewItemTypeDialog(final Context context, final Callbacks.Consumer<Boolean> callback) {
		String title= context.getString(com.torvazo.fileselector.R.string.add_new);
		AppDialog builder= AppDialog.create(context, title, null);
		
		List<String> names= Arrays.asList(
				context.getString(com.torvazo.fileselector.R.string.file),
				context.getString(com.torvazo.fileselector.R.string.folder)
				);
		
		Callbacks.Predicate<Integer> action= new Callbacks.Predicate<Integer>() {

			@Override
			public boolean test(Integer index) {
				boolean isFolder;
				if (index == 0) {
					isFolder= false;
				} else if (index == 1) {
					isFolder= true;
				} else {
					throw new IllegalStateException("Unk. add new option: " + index);
				}
				
				callback.accept(isFolder);
				
				return true;
			}
			
		};
		
		Dialogs.showSingleChoiceDefault(builder, names, action);
	}

	/**
	 * The dialog is prefilled with oldName. When ext is non-null the message gains a suffix naming
	 * the extension to keep, e.g. ext "pdf" appends " (*.pdf)"; with a null ext the plain
	 * enter-name text is shown.
	 */
	public static void showRenameDialog(Context context, String oldName, String ext,
			Callbacks.Predicate<String> callback) {
		String title= context.getString(com.torvazo.fileselector.R.string.rename);
		
		String text= context.getString(com.torvazo.fileselector.R.string.enter_file_name);
		String message= text;
		if (ext != null) {
			message= context.getString(com.torvazo.fileselector.R.string.enter_file_name_keep_extension) + " (*." + ext + ")";
		}
		
		InputDialogs.showTextInput(context, title, message, oldName, true, callback);
	}
	
	/**
	 * A null view returns without showing anything.
	 */
	public static void showSelectionMenu(final ChooserView v, View anchorView) {
		if (v == null) {
			return;
		}
		
		Context context= v.getContext();
		
		List<ActionItem2> items= new ArrayList<ActionItem2>();
		
		int nSelected= v.getSelectionCount();
		int nSelectable= v.getSelectableCount();
		
		ActionItem2 item;
		
		// Select all is offered only while some selectable items are unselected. With 0 of 5
		// selected only select all appears, with 2 of 5 both appear, and with 5 of 5 only deselect
		// all appears.
		if (nSelected < nSelectable) {
			Drawable d= AppHelper.getFileIconDrawable(context, com.torvazo.fileselector.R.drawable.ic_check_box_on);
			item= new ActionItem2(d, 
					context.getString(com.torvazo.fileselector.R.string.select_all), new Callbacks() {
				@Override
				public void run() {
					v.selectAll();
				}
			});
			items.add(item);
			
		}
		
		// Deselect all needs at least one selection; with 0 selectable and 0 selected, neither
		// item is added and the popup is built from an empty list.
		if (nSelected > 0 && nSelected <= nSelectable) {
			Drawable d= AppHelper.getFileIconDrawable(context, com.torvazo.fileselector.R.drawable.ic_check_box_indet);

			item= new ActionItem2(d, 
					context.getString(com.torvazo.fileselector.R.string.deselect_all), new Callbacks() {
				@Override
				public void run() {
					v.deselectAll();
				}
			});
			items.add(item);
			
		}
		
		
		MenuPopup menuPopup= MenuPopup.createFromItems(context, items);
		MenuPopup.show(menuPopup, anchorView);
	}

	/**
	 * Expands only one level. Each directory is replaced by its direct children, and non-directory
	 * items are dropped, not kept. Cancellation is checked before each item and each child, so a
	 * cancelled run returns whatever was collected so far. cancelToken must be non-null.
	 */
	public static FileItem[] expandItems(Context context,
			CancelToken cancelToken, FileItem... items) {
		List<FileItem> expanded= new ArrayList<FileItem>();
		
		for (FileItem fi : items) {
			if (cancelToken.isCancelled()) {
				break;
			}
			// file
			if (!fi.isDirectory()) {
				continue;
			}
			for (FileItem item : fi.getChildren(context, cancelToken)) {
				if (cancelToken.isCancelled()) {
					break;
				}
				expanded.add(item);
			}
		}
		
		return expanded.toArray(new FileItem[expanded.size()] );
	}
	
	/**
	 * Length and order are preserved. Each element is cast, so any item that is not a
	 * StreamableItem throws ClassCastException, while a null element stays null.
	 */
	public static StreamableItem[] toFileItems(FileItem... items) {
		StreamableItem[] result= new StreamableItem[items.length];
		
		for (int i= 0; i < items.length; i++) {
			result[i]= (StreamableItem) items[i];
		}
		
		return result;
	}
	
	/**
	 * Same as toFileItems, but each element must be a DriveFileItem or the cast throws.
	 */
	public static DriveFileItem[] toFolderItems(FileItem... items) {
		DriveFileItem[] result= new DriveFileItem[items.length];
		
		for (int i= 0; i < items.length; i++) {
			result[i]= (DriveFileItem) items[i];
		}
		
		return result;
	}
	
	/**
	 * Names come back in the same order as items, one per element.
	 */
	public static String[] getItemNames(FileItem[] items) {
		String[] names= new String[items.length];
		
		for (int i= 0; i < names.length; i++) {
			names[i]= items[i].getName();
		}
		
		return names;
	}
	
	/**
	 * The bundle always records this app's package name. It records root and current folder paths
	 * only when the view has them, using the same keys that copyExplorerState and
	 * isFromThisPackage read.
	 */
	public static void launchExplorerIntent(ChooserView chooserView, FileRef file) {
		Context context= chooserView.getContext();
		
		FileItem root= chooserView.getRootItem();
		FileItem folder= chooserView.getCurrentItem();
		
		Bundle b= new Bundle();
		b.putString("intent-package", context.getPackageName());
		
		if (root != null) {
			b.putString("explorer-root", root.getPath());
		}
		
		if (folder != null) {
			b.putString("explorer-current", folder.getPath());
		}
		
		FileUtils.openFileOrChooser(context, file, b, -1);
	}
	
	/**
	 * Copies just the three explorer keys; any other extras in src are not carried over. A null
	 * src gives an empty bundle, and keys missing from src stay missing.
	 */
	public static Bundle copyExplorerState(Bundle src) {
		Bundle b= new Bundle();
		
		if (src == null) {
			return b;
		}
		
		String origin= src.getString("intent-package");
		String rootName= src.getString("explorer-root");
		String folderName= src.getString("explorer-current");
		
		if (origin != null) {
			b.putString("intent-package", origin);
		}
		
		if (rootName != null) {
			b.putString("explorer-root", rootName);
		}
		
		if (folderName != null) {
			b.putString("explorer-current", folderName);
		}
		
		return b;
	}
	
	/**
	 * A bundle without the key yields a null origin, so equals returns false; b itself must be
	 * non-null.
	 */
	public static boolean isFromThisPackage(Context context, final Bundle b) {
		String origin= b.getString("intent-package");
		if (context.getPackageName().equals(origin)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Icon size and paddings are given in dp and converted to pixels: 24dp icons, 10dp left and
	 * right, 14dp top and bottom. One Size and one Rect instance are shared by all entries.
	 */
	public static void showItemsPopup(Context context, String title, final List<ActionItem> items) {
		AppDialog dialog= AppDialog.create(context, title);
		
		final List<ListEntry> entries= new ArrayList<ListEntry>();
		ListEntry e;
		
		int size= 24;
		int hpadding= 10;
		int vpadding= 14;
		
		size= StorageUtils.dpToPx(context.getResources(), size);
		hpadding= StorageUtils.dpToPx(context.getResources(), hpadding);
		vpadding= StorageUtils.dpToPx(context.getResources(), vpadding);

		Size imageSize= new Size(size, size);
		Rect padding= new Rect(hpadding, vpadding, hpadding, vpadding);
		
		// Disabled items are skipped, so entries indexes do not line up with items indexes. The
		// click handler therefore reads the listener back from the chosen entry's value rather
		// than from items.
		for (ActionItem item : items) {
			if (!item.isEnabled()) {
				continue;
			}
			e= new ListEntry().setTitle(item.getLabel()).setIcon(AppHelper.getImageIconDrawable(context, item.getIconRes()))
					.setIconSize(imageSize).setValue(item.getClickListener()).setBounds(padding);
			entries.add(e);
		}
		
		// When no item is enabled, no dialog is shown at all.
		if (!entries.isEmpty()) {
			Callbacks.Predicate<Integer> action= new Callbacks.Predicate<Integer>() {
				@Override
				public boolean test(Integer index) {
					
					View.OnClickListener listener= (View.OnClickListener) entries.get(index).getValue();
					// The listener is called with a null view, so it must not depend on the
					// clicked view.
					listener.onClick(null);
					
					return true;
				}
			};
			
			Dialogs.showBeanChoiceDefault(dialog, entries, action);
		}
	}
	
	/**
	 * Unlike showItemsPopup, disabled items are still added here but carry their enabled flag.
	 * Each menu action calls the item's click listener with a null view.
	 */
	public static void addMenuItems(Context context, ActionGroup group, List<ActionItem> items) {
		for (final ActionItem item : items) {
			group.getActions().add(
					new ActionItem2().setTitle(item.getLabel()).setIcon(AppHelper.getFileIconDrawable(context, item.getIconRes()))
					.setMenuAction(new Callbacks() {

						@Override
						public void run() {
							item.getClickListener().onClick(null);
						}

					}).setEnabled(item.isEnabled()));
		}
	}
	
	/**
	 * Returns a new list holding the enabled actions in their original order; the input list is
	 * left unchanged.
	 */
	public static List<ActionItem> getEnabledActions(List<ActionItem> actions) {
		List<ActionItem> enabled= new ArrayList<ActionItem>();
		
		for (ActionItem action : actions) {
			if (action.isEnabled()) {
				enabled.add(action);
			}
		}
		
		return enabled;
	}
	
	/**
	 * Each item is resolved to a local file through resolveFile, so an item of an unsupported type
	 * throws IllegalStateException. Null or empty input throws IllegalArgumentException before any
	 * dialog is built.
	 */
	public static void checkItemsAccess(Context context, FileItem[] items, boolean write, 
			final Callbacks.Consumer<FileItem[]> callback) {
		if (items == null || items.length == 0) {
			throw new IllegalArgumentException("No items to displace!");
		}
		
		List<FileItem> its= new ArrayList<FileItem>();
		
		NamedList notFound= new NamedList(context.getString(com.torvazo.fileselector.R.string.file_not_found));
		NamedList inaccessible= null;
		if (write) {
			inaccessible= new NamedList(context.getString(com.torvazo.fileselector.R.string.file_not_writable));
		} else {
			inaccessible= new NamedList(context.getString(com.torvazo.fileselector.R.string.file_not_readable));
		}
		
		for (FileItem fi : items) {
			FileRef f= FileSelectorMenus.resolveFile(fi);
			
			// Existence is tested first, so a missing file lands only in notFound and is never
			// also counted as inaccessible.
			if (!f.exists()) {
				notFound.addItem(f.toString());
				continue;
			}
			
			// Only the permission matching the mode is checked: write access when write is true,
			// read access otherwise. Items passing the check keep their original FileItem.
			if (write && !f.canWrite()) {
				inaccessible.addItem(f.toString());
			} else if (!write && !f.canRead()) {
				inaccessible.addItem(f.toString());
			} else {
				its.add(fi);
			}
		}
		
		// confirm
		InputDialogs.showConfirmation(context, callback, 
				its.toArray(new FileItem[its.size()]), notFound, inaccessible);
	}

	/**
	 * Unwraps (local) file.
	 * 
	 * @param item The item to unwrap.
	 * 
	 * @return The file.
	 */
	public static FileRef resolveFile(FileItem item) {
		// Only DocumentItem, DriveRootItem and AppItem are unwrapped. Any other type throws, and
		// so does a null item, because instanceof is false for null and the else branch is
		// reached.
		FileRef file= null;
		if (item instanceof DocumentItem) {
			file= ((DocumentItem) item).getFile();
		} else if (item instanceof DriveRootItem) {
			file= ((DriveRootItem) item).getFile();
		} else if (item instanceof AppItem) {
			file= ((AppItem) item).getFile();
		} else {
			throw new IllegalStateException("Unk. local chooser item: " + item);
		}
		
		return file;
	}
	
	/**
	 * Unwraps (local) file.
	 * 
	 * @param items The items to unwrap.
	 * 
	 * @return The files.
	 */
	public static FileRef[] resolveFiles(FileItem[] items) {
		// Null or empty input returns null rather than an empty array. Otherwise each element goes
		// through resolveFile, so one unsupported item aborts the whole call.
		FileRef[] files= null;
		
		if (items != null && items.length != 0) {
			files= new FileRef[items.length];
			for (int i= 0; i < files.length; i++) {
				files[i]= resolveFile(items[i]);
			}
		}
		
		return files;
	}
	
}
