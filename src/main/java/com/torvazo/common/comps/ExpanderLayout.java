/*
 * Builds a collapsible section: a header text view that shows or hides a content container when
 * clicked, with an optional menu icon beside it. The constructor reads XML attributes, inflates a
 * fixed layout into itself, fills missing icons from the theme, applies optional style resources
 * to header, menu and body, then sets the starting expanded state. Children declared in XML are
 * moved into the content container after inflation. The header's compound drawable shows the
 * expanded or collapsed icon, on the right side when the context is right to left.
 */
package com.torvazo.common.comps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvazo.common.AttributeIndex;
import com.torvazo.common.ClickListener;
import com.torvazo.common.Resources2;
import com.torvazo.common.StorageUtils;

public class ExpanderLayout extends RelativeLayout {

	private TextView headerView;

	private ImageView menuView;

	private LinearLayout contentLayout;

	private RelativeLayout rootLayout;

	private int minimizedIcon;

	private int maximizedIcon;

	private int menuIcon;

	private boolean expanded;

	private boolean rightToLeft;

	public ExpanderLayout(Context context) {
		this(context, null);
	}

	public ExpanderLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ExpanderLayout(Context context, AttributeSet attrs, int defStyle) {
		// defStyle reaches only obtainStyledAttributes, not the superclass constructor.
		super(context, attrs);

		TypedArray array;
		String title;
		boolean expanded;
		int hstyle, mstyle, bstyle;

		array = getContext().obtainStyledAttributes(attrs, Resources2.Styleable.ExpanderLayout, defStyle, 0);
		title = array.getString(Resources2.Styleable.ExpanderLayout_exp_title);
		// A zero resource id means the attribute was absent; loadDefaultIcons later replaces those
		// zeros.
		minimizedIcon = array.getResourceId(Resources2.Styleable.ExpanderLayout_exp_minimizedIcon, 0);
		maximizedIcon = array.getResourceId(Resources2.Styleable.ExpanderLayout_exp_maximizedIcon, 0);
		menuIcon = array.getResourceId(Resources2.Styleable.ExpanderLayout_exp_menuIcon, 0);
		hstyle = array.getResourceId(Resources2.Styleable.ExpanderLayout_exp_headerStyle, 0);
		mstyle = array.getResourceId(Resources2.Styleable.ExpanderLayout_exp_menuStyle, 0);
		bstyle = array.getResourceId(Resources2.Styleable.ExpanderLayout_exp_bodyStyle, 0);
		expanded = array.getBoolean(Resources2.Styleable.ExpanderLayout_exp_expanded, false);
		array.recycle();
		// Must be known before initViews, which sets layout directions, and before any updateIcon
		// call, which picks the drawable side.
		rightToLeft = StorageUtils.isRightToLeft(getContext());
		// Order matters: the views must exist before styles, title and icons are applied, and
		// icons must be defaulted before setExpanded draws the first one.
		initViews();
		loadDefaultIcons();
		setHeaderStyle(hstyle);
		setMenuStyle(mstyle);
		setBodyStyle(bstyle);
		setTitle(title);
		setMenuIcon(this.menuIcon);
		setExpanded(expanded);
		// Hides the menu icon until a caller sets a listener.
		setOnMenuClickListener(null);
		headerView.setOnClickListener(new ClickListener() {

			@Override
			public void onClick(View v) {
				ExpanderLayout.this.setExpanded(!ExpanderLayout.this.expanded);
			}

		});
	}

	// Moves the children declared in XML (after the inflated root) into the content container.
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		View v;

		// Index 0 is the inflated root, so each pass moves whatever sits at index 1 into the
		// content container until only the root is left.
		while ((v = getChildAt(1)) != null) {
			removeView(v);
			addContent(v);
		}
	}

	// Children must be added through addContent or setContentView.
	@Override
	@Deprecated
	public void addView(View child) {
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		rootLayout.setEnabled(enabled);
		headerView.setEnabled(enabled);
		// A disabled header and menu are drawn at 40% opacity.
		StorageUtils.setViewAlpha(headerView, enabled ? 1.0f : 0.4f);
		menuView.setEnabled(enabled);
		StorageUtils.setViewAlpha(menuView, !enabled ? 0.4f : 1.0f);
	}

	public void setTitle(String title) {
		headerView.setText(title);
	}

	public void setTitleColor(int color) {
		headerView.setTextColor(color);
	}

	public void setMinimizedIcon(int minimizedIcon) {
		this.minimizedIcon = minimizedIcon;
		updateIcon();
	}

	public void setMaximizedIcon(int maximizedIcon) {
		this.maximizedIcon = maximizedIcon;
		updateIcon();
	}

	public void setMenuIcon(int menuIcon) {
		menuView.setImageResource(menuIcon);
	}

	public void setMenuIcon(Drawable icon) {
		menuView.setImageDrawable(icon);
	}

	public void setOnMenuClickListener(OnClickListener listener) {
		menuView.setOnClickListener(listener);
		// A null listener also hides the icon, so its visibility follows whether a handler is set.
		menuView.setVisibility(listener != null ? View.VISIBLE : View.GONE);
	}

	public ImageView getImageViewMenu() {
		return menuView;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		// GONE rather than INVISIBLE, so collapsed content takes no space in the layout.
		contentLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);
		updateIcon();
	}

	public View getContentContainer() {
		return contentLayout;
	}

	public void setContentView(View v) {
		// Replaces all content; a null view just leaves the container empty.
		contentLayout.removeAllViews();
		if (v != null) {
			contentLayout.addView(v);
		}
	}

	public void addContent(View child) {
		contentLayout.addView(child);
	}

	private void initViews() {
		LayoutInflater inflater;

		inflater = LayoutInflater.from(getContext());
		inflater.inflate(Resources2.Layout.expander_layout, this);
		rootLayout = (RelativeLayout) findViewById(Resources2.Id.relativeLayoutRoot);
		contentLayout = (LinearLayout) findViewById(Resources2.Id.linearLayoutContent);
		headerView = (TextView) findViewById(Resources2.Id.textViewHeader);
		menuView = (ImageView) findViewById(Resources2.Id.imageViewMenu);
		// In right-to-left mode the whole layout is forced left to right while the header alone is
		// set right to left.
		if (rightToLeft) {
			ViewCompat.setLayoutDirection(this, ViewCompat.LAYOUT_DIRECTION_LTR);
			StorageUtils.setRightToLeft(headerView, true);
			ViewCompat.setLayoutDirection(headerView, ViewCompat.LAYOUT_DIRECTION_RTL);
		}
	}

	// Fills icons not set in XML from the theme, falling back to the library defaults.
	private void loadDefaultIcons() {
		final int attrs[] = { Resources2.Attr.expanderIconMinimized, Resources2.Attr.expanderIconMaximized, Resources2.Attr.expanderMenuIcon };
		TypedArray array;
		int min, max, menu;

		// Theme values are read by position, so indices 0 to 2 match the minimized, maximized and
		// menu attributes in this array.
		array = getContext().obtainStyledAttributes(attrs);
		min = array.getResourceId(0, Resources2.Drawable2.Default_ExpanderIconMinimized);
		max = array.getResourceId(1, Resources2.Drawable2.Default_ExpanderIconMaximized);
		menu = array.getResourceId(2, Resources2.Drawable2.Default_ExpanderMenuIcon);
		array.recycle();
		// Only zero ids, meaning no XML value, are replaced, so icons given in XML win over theme
		// and library defaults.
		if (minimizedIcon == 0) {
			minimizedIcon = min;
		}
		if (maximizedIcon == 0) {
			maximizedIcon = max;
		}
		if (menuIcon == 0) {
			menuIcon = menu;
		}
	}

	private void setHeaderStyle(int hstyle) {
		AttributeIndex index;
		TypedArray array;
		int background, tsize, color, style, padding, padding2;

		if (hstyle != 0) {
			// The reads below follow the same order as the attributes listed here, each position
			// fetched through index.next().
			index = new AttributeIndex(
					android.R.attr.background,
					android.R.attr.textSize,
					android.R.attr.textColor,
					android.R.attr.textStyle,
					android.R.attr.padding,
					android.R.attr.drawablePadding
			);
			array = getContext().obtainStyledAttributes(hstyle, index.attrs);
			background = array.getResourceId(index.next(), 0);
			// Defaults when absent: 20dp converted to pixels, opaque black text, style 0, no
			// padding.
			tsize = array.getDimensionPixelSize(index.next(), StorageUtils.dpToPx(getResources(), 20));
			color = array.getColor(index.next(), 0xff000000);
			style = array.getInt(index.next(), 0);
			padding = array.getDimensionPixelSize(index.next(), 0);
			padding2 = array.getDimensionPixelSize(index.next(), 0);
			array.recycle();

			headerView.setBackgroundResource(background);
			// The size is already in pixels, so the unit must be PX or it would be scaled a second
			// time.
			headerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, tsize);
			headerView.setTextColor(color);
			headerView.setTypeface(headerView.getTypeface(), style);
			// One padding value goes on all four sides; drawablePadding sets the gap between the
			// text and the state icon.
			headerView.setPadding(padding, padding, padding, padding);
			headerView.setCompoundDrawablePadding(padding2);
		}
	}

	private void setMenuStyle(int mstyle) {
		AttributeIndex index;
		TypedArray array;
		int background, padding;

		if (mstyle != 0) {
			index = new AttributeIndex(android.R.attr.background, android.R.attr.padding);
			array = getContext().obtainStyledAttributes(mstyle, index.attrs);
			background = array.getResourceId(index.next(), 0);
			padding = array.getDimensionPixelSize(index.next(), 0);
			array.recycle();

			menuView.setBackgroundResource(background);
			menuView.setPadding(padding, padding, padding, padding);
		}
	}

	private void setBodyStyle(int bstyle) {
		AttributeIndex index;
		TypedArray array;
		int background, padding, margin;

		if (bstyle != 0) {
			index = new AttributeIndex(android.R.attr.background, android.R.attr.padding, android.R.attr.layout_margin);
			array = getContext().obtainStyledAttributes(bstyle, index.attrs);
			background = array.getResourceId(index.next(), 0);
			padding = array.getDimensionPixelSize(index.next(), 0);
			margin = array.getDimensionPixelSize(index.next(), 0);
			array.recycle();

			contentLayout.setBackgroundResource(background);
			contentLayout.setPadding(padding, padding, padding, padding);
			((RelativeLayout.LayoutParams) contentLayout.getLayoutParams()).setMargins(margin, margin, margin, margin);
		}
	}

	private void updateIcon() {
		if (rightToLeft) {
			// Example: expanded in right-to-left mode puts maximizedIcon in the right slot;
			// collapsed left to right puts minimizedIcon in the left slot, since the arguments are
			// left, top, right, bottom.
			headerView.setCompoundDrawablesWithIntrinsicBounds(0, 0, expanded ? maximizedIcon : minimizedIcon, 0);
		} else {
			headerView.setCompoundDrawablesWithIntrinsicBounds(expanded ? maximizedIcon : minimizedIcon, 0, 0, 0);
		}
	}

}
