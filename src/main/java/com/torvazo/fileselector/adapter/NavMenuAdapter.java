/*
 * Feeds an ExpandableListView with a two-level navigation menu. Each key of the insertion-ordered
 * map becomes a group row, and its list of ExplorerInfo entries become the child rows. The
 * constructor reads the expander icons and the menu text color from the current theme once, and
 * getGroupView and getChildView then reuse them while binding recycled or freshly inflated rows.
 * Group and child rows share bindIcon, which tints UPDATE icons with the indian_red color and
 * draws every other icon as a folder icon.
 */
package com.torvazo.fileselector.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvazo.common.StorageUtils;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.beans.ExplorerInfo;
import com.torvazo.fileselector.beans.TabKey;
import com.torvazo.fileselector.model.MenuItem;
import com.torvazo.fileselector.operations.AppHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class NavMenuAdapter extends BaseExpandableListAdapter {

	private final Context context;
	private final int minimizedIconRes;
	private final int maximizedIconRes;
	private final int textColor;
	private final LayoutInflater inflater;
	private final boolean rtl;
	private final LinkedHashMap<TabKey, List<ExplorerInfo>> groups;


	/**
	 * In a right-to-left locale the list itself is forced to left-to-right. Rows then adjust their
	 * icons with StorageUtils.setRightToLeft when they are first inflated.
	 */
	public NavMenuAdapter(ExpandableListView list, LinkedHashMap<TabKey, List<ExplorerInfo>> groups) {
		context = list.getContext();
		this.groups = groups;
		inflater = LayoutInflater.from(context);

		// The order of this array matches the indices 0, 1 and 2 read below. An attribute missing
		// from the theme yields resource id 0.
		TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.expanderIconMinimized,
				R.attr.expanderIconMaximized, R.attr.navMenuItemText});

		minimizedIconRes = a.getResourceId(0, 0);
		maximizedIconRes = a.getResourceId(1, 0);
		int navMenuItemTextStyleRes = a.getResourceId(2, 0);
		a.recycle();

		// Reads textColor from the style that navMenuItemText points to, falling back to color 0
		// when none is found.
		a = context.obtainStyledAttributes(navMenuItemTextStyleRes, new int[] {android.R.attr.textColor});

		textColor = a.getColor(0, 0);
		a.recycle();

		rtl = StorageUtils.isRightToLeft(context);

		if (rtl) {
			ViewCompat.setLayoutDirection(list, ViewCompat.LAYOUT_DIRECTION_LTR);
		}
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A key mapped to a null list counts as having no children.
		TabKey groupKey = getGroupAt(groupPosition);

		int count = 0;

		if (groupKey != null) {
			List<ExplorerInfo> itemList = groups.get(groupKey);
			count = itemList == null ? 0 : itemList.size();
		}

		return count;
	}

	/**
	 * Copies the keys into a new list on every call, so each lookup costs time proportional to the
	 * group count. Group order is the map's insertion order. A position outside 0..size-1 throws
	 * IndexOutOfBoundsException instead of returning null.
	 */
	public TabKey getGroupAt(int groupPosition) {
		List<TabKey> tabKeys = new ArrayList<TabKey>(groups.keySet());
		return tabKeys.get(groupPosition);
	}

	public ExplorerInfo getChildAt(int groupPosition, int childPosition) {
		TabKey groupKey = getGroupAt(groupPosition);
		ExplorerInfo item = null;

		if (groupKey != null) {
			List<ExplorerInfo> itemList = groups.get(groupKey);
			// A child position past the end returns null instead of throwing, but a negative
			// position still reaches List.get and throws.
			item = itemList != null && itemList.size() > childPosition ? itemList.get(childPosition) : null;
		}

		return item;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return getGroupAt(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getChildAt(groupPosition, childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = convertView;

		// A null convertView means a fresh row. The RTL icon adjustment at the end runs only in
		// that case, so recycled rows keep the adjustment they got when inflated.
		if (view == null) {
			view = inflater.inflate(R.layout.nav_menu_group, null);
		}

		TabKey groupKey = getGroupAt(groupPosition);
		List<ExplorerInfo> itemList = groups.get(groupKey);
		int count = itemList != null ? itemList.size() : 0;

		ImageView imageViewIcon = (ImageView) view.findViewById(R.id.imageViewIcon);

		// The key's code is used as the icon resource, and a code of 0 hides the icon.
		bindIcon(groupKey.getViewType(), imageViewIcon, groupKey.getCode());

		TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);

		textViewTitle.setText(groupKey.getTitle());
		bindTitleColor(groupKey.getViewType(), textViewTitle);

		ImageView groupIndicator = (ImageView) view.findViewById(R.id.groupIndicator);
		// Shows the expanded icon when the group is open. The indicator is hidden for a group with
		// no children, for example a key mapped to an empty list.
		int iconRes = isExpanded ? maximizedIconRes : minimizedIconRes;

		groupIndicator.setImageResource(iconRes);
		groupIndicator.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

		if (convertView == null && rtl) {
			StorageUtils.setRightToLeft(imageViewIcon, true);
			StorageUtils.setRightToLeft(groupIndicator, false);
		}

		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
							 ViewGroup parent) {
		View view = convertView;

		if (view == null) {
			view = inflater.inflate(R.layout.nav_menu_item, null);
		}

		ExplorerInfo item = getChildAt(groupPosition, childPosition);

		ImageView imageViewIcon = (ImageView) view.findViewById(R.id.imageViewIcon);

		// Passing null as the type means child icons never get the UPDATE tint. The item's flags
		// serve as the drawable resource id, with 0 meaning no icon.
		bindIcon(null, imageViewIcon, item.getFlags());

		TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);

		textViewTitle.setText(item.getTitle());

		if (convertView == null && rtl) {
			StorageUtils.setRightToLeft(imageViewIcon, true);
		}

		return view;
	}

	/**
	 * An iconRes of 0 leaves the drawable null, which also hides the view. Any non-UPDATE type,
	 * including null, goes through AppHelper.getFolderIconDrawable.
	 */
	private void bindIcon(MenuItem itemType, ImageView imageView, int iconRes) {
		Drawable icon = null;

		if (iconRes != 0) {
			if (itemType == MenuItem.UPDATE) {
				icon = AppHelper.getTintedDrawable(context, iconRes, R.color.indian_red);
			} else {
				icon = AppHelper.getFolderIconDrawable(context, iconRes);
			}
		}

		imageView.setImageDrawable(icon);
		imageView.setVisibility(icon != null ? View.VISIBLE : View.GONE);
	}

	/**
	 * Mirrors bindIcon: UPDATE rows get indian_red, and all other rows get the theme text color
	 * read in the constructor.
	 */
	private void bindTitleColor(MenuItem itemType, TextView textView) {
		if (itemType == MenuItem.UPDATE) {
			textView.setTextColor(StorageUtils.getColor(context, R.color.indian_red));
		} else {
			textView.setTextColor(textColor);
		}
	}
}
