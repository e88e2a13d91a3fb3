/*
 * Shows the installed-apps list in the shared file-actions screen: onCreateView builds an AppItem
 * root and hands it to the chooser, and showExplorer later selects that root. onViewReady adds a
 * sort action and a header button that opens the more menu, whose entries come from
 * buildOperationInfo. getItemActions builds the menu for selected items and enables each entry by
 * how many items are selected. appsRootItem is the only state shared between these steps, so
 * showExplorer selects nothing until onCreateView has run.
 */
package com.torvazo.fileselector.screens;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvazo.common.ClickListener;
import com.torvazo.common.beans.ActionGroup;
import com.torvazo.common.beans.ActionItem;
import com.torvazo.common.beans.ActionItem2;
import com.torvazo.common.beans.FileItem;
import com.torvazo.common.task.Callbacks;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.beans.AppItem;
import com.torvazo.fileselector.operations.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class AppsFragment extends FileActionsFragment {
	private static final String TAG = AppsFragment.class.getName();
	
	private AppItem appsRootItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		// Rebuilt on each view creation, so a recreated view gets a fresh root; showExplorer reads
		// this field.
		appsRootItem = new AppItem(this, loadString(R.string.apps));
		
		chooserView.setRootItem(appsRootItem);
						
		return v;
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
	protected void onPrepare() {
	}
	
	@Override
	protected void onViewReady() {
		addSimpleSortAction(true);
		
		setHeaderMoreAction2(true, true, new ClickListener() {
			@Override
			public void onClick(View v) {
				showMoreMenu();
			}
		});
	}
		
	@Override
	protected void showExplorer() {
		// Still null if showExplorer runs before onCreateView, in which case nothing is selected.
		if(appsRootItem != null) {
			selectItem(appsRootItem, new String []{});
		}
	}
	
	@Override
	protected void operate() {
	}
	
	@Override
	protected ActionGroup buildOperationInfo() {
		// Read once when the menu is built, so the search entry opens with that item's Search even
		// if the current item changes before the entry is tapped.
		FileItem curr = chooserView.getCurrentItem();
		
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
		
		group.getActions().add(new ActionItem2(AppHelper.getFileIconDrawable(getContext(), R.drawable.ic_search), loadString(R.string.search), new Callbacks(){
			@Override
			public void run() {
				onSearch(curr.getSearch());
			}
		}));
		
		return group;
	}
	
	@Override
	protected List<ActionItem> getItemActions(final FileItem...items) {
		// Information and details read only items[0], so they are enabled only for exactly one
		// item; share, copy and compress take the whole array and need at least one. With three
		// items selected, the first two entries are disabled.
		int sz = items.length;
		
		List<ActionItem> options = new ArrayList<ActionItem>();
		
		options.add(new ActionItem(loadString(R.string.application_information), R.drawable.ic_settings_application).setClickListener(new ClickListener(){
			@Override
			public void onClick(View v) {
				items[0].onOpen(chooserView);
			}
		}).setEnabled(sz == 1));
		
		options.add(new ActionItem(loadString(R.string.details), R.drawable.ic_info).setClickListener(new ClickListener(){
			@Override
			public void onClick(View v) {
				showDetails(items[0]);
			}
		}).setEnabled(sz == 1));
		
		options.add(new ActionItem(loadString(R.string.share), R.drawable.ic_share).setClickListener(new ClickListener(){
			@Override
			public void onClick(View v) {
				shareItems(items);
			}
		}).setEnabled(sz > 0));
				
		options.add(new ActionItem(loadString(R.string.copy), R.drawable.ic_content_copy).setClickListener(new ClickListener(){
			@Override
			public void onClick(View v) {
				copyItems(items);
			}
		}).setEnabled(sz > 0));
		
		options.add(new ActionItem(loadString(R.string.compress), R.drawable.ic_compress).setClickListener(new ClickListener(){
			@Override
			public void onClick(View v) {
				compressItems(items);
			}
		}).setEnabled(sz > 0));
		
		return options;
	}
		
}
