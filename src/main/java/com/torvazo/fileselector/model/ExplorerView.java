/*
 * Contract for an explorer screen. Besides receiving menu navigation as a NavigationListener, it
 * navigates to a view spec with a NavAction and steps back. It also shows a subtitle, a list of
 * action items, header actions that can be shown or enabled by position, and custom header title
 * and left views.
 */
package com.torvazo.fileselector.model;

import android.view.View;
import android.widget.ImageView;

import com.torvazo.common.beans.ActionItem;
import com.torvazo.fileselector.beans.ViewSpec;

import java.util.List;

public interface ExplorerView extends NavigationListener {

	public void navigate(ViewSpec vSpec, NavAction nav);
	public void setSubtitle(String label);
	public boolean navigateBack();
	public ImageView getIconView(int id);
	public void setItems(List<ActionItem> items);
	public void setItemAt(int position, ActionItem item);
	public void setHeaderActionVisible(int position, boolean visible);
	public void setHeaderActionEnabled(int position, boolean enabled);
	public void setHeaderVisible(boolean visible);
	public void refreshLocalAccesses();
	public void setFragmentBelow(int viewId);
	public void setHeaderTitleView(View darkActionBarHome);
	public void setHeaderLeftView(View view);

}
