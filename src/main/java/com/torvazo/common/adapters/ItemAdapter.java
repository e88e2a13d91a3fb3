/*
 * Turns FileItem objects into list or grid cells built by a ListGridSwitcher, filling in title,
 * detail texts, thumbnail, mini icon, selection checkbox and optional size and margin overrides. A
 * thumbnail either loads asynchronously through the ImageLoader, whose callbacks this adapter
 * receives, or resolves at once to an icon picked by the IconResolver. The view mode drives the
 * view type and which details show, and setViewMode pushes it into the factory and reports changes
 * to ItemCallbacks. Selection flags come from ItemCallbacks but are cached in
 * notifyDataSetChanged, so they change on screen only after that call.
 */
package com.torvazo.common.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvazo.common.ClickListener;
import com.torvazo.common.ImageLoader;
import com.torvazo.common.ListGridSwitcher;
import com.torvazo.common.MediaThumbnailLoader;
import com.torvazo.common.Resources2;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.ThumbnailBuilder;
import com.torvazo.common.beans.FileItem;
import com.torvazo.common.beans.IconResolver;
import com.torvazo.common.beans.Size;
import com.torvazo.common.beans.ThumbnailKey;
import com.torvazo.common.comps.ChooserView;
import com.torvazo.common.task.DisplayStyle;
import com.torvazo.common.task.ListGridMode;
import com.torvazo.common.task.ThumbSize;

import java.util.List;

public class ItemAdapter extends ArrayAdapter<FileItem> implements ImageLoader.LoadListener {

    private static final String logTag = ItemAdapter.class.getName();

    /**
     * The same list object given to the superclass; getItems returns it so another adapter can
     * share it.
     */
    private final List<FileItem> items;
    private ListGridSwitcher viewFactory;
    private ImageLoader imageLoader;
    private ItemCallbacks callbacks;
    private ThumbnailBuilder detailStyle;
    private IconResolver iconResolver;
    private DisplayStyle viewMode = DisplayStyle.LIST_WITH_DETAILS;
    private ThumbSize thumbnailSize = ThumbSize.SMALL;
    private boolean showExtension;
    private boolean showLeftDetail;
    private boolean showRightDetail;
    /**
     * Snapshots of the callbacks' answers taken in notifyDataSetChanged; getView reads only these
     * copies.
     */
    private boolean selectable, selectionActive;
    /**
     * Stays 0 until a positive width is set.
     */
    private int columnWidth;
    /**
     * Size and margin overrides; null keeps the layout's own value, and list and grid have
     * separate sets picked by the view mode.
     */
    private Size listItemSize;
    private Size listIconSize;
    private Size listMiniIconSize;
    private Size listCheckboxSize;
    private Size gridItemSize;
    private Size gridIconSize;
    private Size gridMiniIconSize;
    private Size gridCheckboxSize;
    private Rect listMiniIconMargins;
    private Rect listCheckboxMargins;
    private Rect gridMiniIconMargins;
    private Rect gridCheckboxMargins;

    /**
     * Each later setter re-pushes the detail style into the image loader's thumbnail processor, so
     * the style ends up with the resolver's directory icons.
     */
    public ItemAdapter(ListGridSwitcher viewFactory, List<FileItem> items, ImageLoader imageLoader) {
        this(viewFactory.getContext(), items);
        // setViewFactory also pushes the default LIST_WITH_DETAILS mode into the factory.
        setViewFactory(viewFactory);
        setImageLoader(imageLoader);
        setIconResolver(new IconResolver(getContext()));
        setDetailStyle(new MediaThumbnailLoader());
    }

    /**
     * Leaves view factory, image loader and icon resolver null; a subclass must set them before
     * getView runs.
     */
    protected ItemAdapter(Context context, List<FileItem> items) {
        super(context, 0, items);
        this.items = items;
    }

    /**
     * Shares the other adapter's item list object, view factory and image loader.
     */
    protected ItemAdapter(ChooserView other) {
        this(other.getAdapter().getViewFactory(), other.getAdapter().getItems(), other.getAdapter()
                .getImageLoader());
    }

    @Override
    public int getViewTypeCount() {
        return 2; // LIST = 1, GRID = 0
    }

    @Override
    public int getItemViewType(int position) {
        // Every non-grid mode shares type 1, so list and detailed-list rows recycle into each
        // other.
        return viewMode == DisplayStyle.GRID ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FileItem item = getItem(position);
        // The factory decides whether convertView is reused; the steps below rebind every field,
        // since a reused view may still show the previous item.
        View result = viewFactory.createView(convertView, item);
        // main text view - title of displayed file
        TextView textViewTitle = (TextView) result.findViewById(Resources2.Id.textViewTitle);
        String title = item.getName();
        // For example name photo with extension jpg shows as photo.jpg; directories and empty
        // extensions keep the bare name.
        if (showExtension && !item.isDirectory()) {
            String extension = item.getExtension();
            if (!StorageUtils.isNullOrEmpty(extension)) {
                title += "." + extension;
            }
        }
        textViewTitle.setText(title);
        // title detail(s)
        TextView textViewTitleDetail = (TextView) result.findViewById(Resources2.Id.textViewTitleDetail);
        // Some layouts lack the title detail; where present it shows only in LIST_WITH_DETAILS.
        if (textViewTitleDetail != null) {
            boolean visible = isDetailedList();
            textViewTitleDetail.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                item.bindTitleDetail(textViewTitleDetail);
            }
        }
        // left below detail
        boolean showLeftDetail = false;
        TextView textViewLeftDetail = (TextView) result.findViewById(Resources2.Id.textViewLeftDetail);
        if (textViewLeftDetail != null) {
            showLeftDetail = isShowDetail(true);
            textViewLeftDetail.setVisibility(showLeftDetail ? View.VISIBLE : View.GONE);
            if (showLeftDetail) {
                item.bindSize(textViewLeftDetail);
            }
        }
        // right below detail
        boolean showRightDetail = false;
        TextView textViewRightDetail = (TextView) result.findViewById(Resources2.Id.textViewRightDetail);
        if (textViewRightDetail != null) {
            showRightDetail = isShowDetail(false);
            textViewRightDetail.setVisibility(showRightDetail ? View.VISIBLE : View.GONE);
            if (showRightDetail) {
                item.bindDate(textViewRightDetail);
            }
        }
        // show / hide details panel
        LinearLayout layoutDetails = (LinearLayout) result.findViewById(Resources2.Id.linearLayoutDetails);
        // The details panel collapses only when neither detail is shown.
        layoutDetails.setVisibility(!showLeftDetail && !showRightDetail ? View.GONE : View.VISIBLE);
        // bind item view (handle item thumbnail)
        ImageView imageViewIcon = (ImageView) result.findViewById(Resources2.Id.imageViewIcon);
        ImageView imageViewOverlap = (ImageView) result.findViewById(Resources2.Id.imageViewOverlap);
        bindItemView(item, imageViewIcon, imageViewOverlap);
        // display mini icon if any
        ImageView imageViewMiniIcon = (ImageView) result.findViewById(Resources2.Id.imageViewMiniIcon);
        int miniIconResId = 0;
        // A symlink's arrow takes precedence over the base-name icon; when the chosen icon is no
        // resource, the item binds its own mini icon and its return decides visibility.
        if (item.isSymlink()) {
            miniIconResId = iconResolver.getSymlinkIcon(item.isBroken());
        } else {
            miniIconResId = iconResolver.getNameIcon(item.getBaseName());
        }
        if (miniIconResId == 0) {
            imageViewMiniIcon.setVisibility(item.bindMiniIcon(imageViewMiniIcon) ? View.VISIBLE
                    : View.GONE);
        } else {
            imageViewMiniIcon.setImageResource(miniIconResId);
            imageViewMiniIcon.setVisibility(View.VISIBLE);
        }
        // view item selection / activation stuff
        boolean selected = callbacks != null && callbacks.isCheckable(item);
        boolean checked = callbacks != null && callbacks.isSelected(item);
        ClickListener listener = null;
        // The checkbox takes its own clicks only while no selection is active; once one is, the
        // listener is null and the checkbox stops being clickable.
        if (selectable && selected && !selectionActive) {
            listener = new ClickListener() {
                @Override
                public void onClick(View v) {
                    callbacks.toggleSelection(item);
                }
            };
        }
        ImageView checkbox = (ImageView) result.findViewById(Resources2.Id.imageViewCheckbox);
        checkbox.setVisibility(selectable && selected ? View.VISIBLE : View.GONE);
        checkbox.setSelected(checked);
        checkbox.setOnClickListener(listener);
        checkbox.setClickable(listener != null);
        // Without selection mode a selected item is shown as activated instead of through a
        // checkbox.
        viewFactory.setActivated(result, item.isHighlighted() || (!selectable && checked));
        // dim hidden items
        StorageUtils.setViewAlpha(imageViewIcon, item.isHidden() ? 0.25f : 1.0f);
        StorageUtils.setViewAlpha(imageViewMiniIcon, item.isHidden() ? 0.25f : 1.0f);
        // update layout params
        if (viewMode.isList()) {
            if (listItemSize != null) {
                result.getLayoutParams().width = listItemSize.getWidth();
                result.getLayoutParams().height = listItemSize.getHeight();
            }
            if (listIconSize != null) {
                imageViewIcon.getLayoutParams().width = listIconSize.getWidth();
                imageViewIcon.getLayoutParams().height = listIconSize.getHeight();
            }
            if (listMiniIconSize != null) {
                imageViewMiniIcon.getLayoutParams().width = listMiniIconSize.getWidth();
                imageViewMiniIcon.getLayoutParams().height = listMiniIconSize.getHeight();
            }
            if (listCheckboxSize != null) {
                checkbox.getLayoutParams().width = listCheckboxSize.getWidth();
                checkbox.getLayoutParams().height = listCheckboxSize.getHeight();
            }
            // The cast needs the mini icon and checkbox to sit directly in a RelativeLayout.
            if (listMiniIconMargins != null) {
                ((RelativeLayout.LayoutParams) imageViewMiniIcon.getLayoutParams()).setMargins(
                        listMiniIconMargins.left, listMiniIconMargins.top,
                        listMiniIconMargins.right, listMiniIconMargins.bottom);
            }
            if (listCheckboxMargins != null) {
                ((RelativeLayout.LayoutParams) checkbox.getLayoutParams()).setMargins(
                        listCheckboxMargins.left, listCheckboxMargins.top,
                        listCheckboxMargins.right, listCheckboxMargins.bottom);
            }
        } else {
            if (gridItemSize != null) {
                result.getLayoutParams().width = gridItemSize.getWidth();
                result.getLayoutParams().height = gridItemSize.getHeight();
            }
            if (gridIconSize != null) {
                imageViewIcon.getLayoutParams().width = gridIconSize.getWidth();
                imageViewIcon.getLayoutParams().height = gridIconSize.getHeight();
            }
            if (gridMiniIconSize != null) {
                imageViewMiniIcon.getLayoutParams().width = gridMiniIconSize.getWidth();
                imageViewMiniIcon.getLayoutParams().height = gridMiniIconSize.getHeight();
            }
            if (gridCheckboxSize != null) {
                checkbox.getLayoutParams().width = gridCheckboxSize.getWidth();
                checkbox.getLayoutParams().height = gridCheckboxSize.getHeight();
            }
            if (gridMiniIconMargins != null) {
                ((RelativeLayout.LayoutParams) imageViewMiniIcon.getLayoutParams()).setMargins(
                        gridMiniIconMargins.left, gridMiniIconMargins.top,
                        gridMiniIconMargins.right, gridMiniIconMargins.bottom);
            }
            if (gridCheckboxMargins != null) {
                ((RelativeLayout.LayoutParams) checkbox.getLayoutParams()).setMargins(
                        gridCheckboxMargins.left, gridCheckboxMargins.top,
                        gridCheckboxMargins.right, gridCheckboxMargins.bottom);
            }
        }
        return result;
    }

    @Override
    public void notifyDataSetChanged() {
        // Both snapshots are refreshed before super notifies observers, so the redraw it triggers
        // reads current values.
        selectionActive = callbacks != null && callbacks.isSelectionActive();
        selectable = callbacks != null && callbacks.isSelectable();
        super.notifyDataSetChanged();
    }

    @Override
    public int getPlaceholderRes(ThumbnailKey key) {
        // The loader's placeholder icon comes from the resolver for the key.
        return iconResolver.getKeyIcon(key);
    }

    @Override
    public void onLoadSuccess(ImageView target, ThumbnailKey key) {
        // The overlay is found through the icon's parent, so it must be a sibling of the icon; a
        // detached icon or a parent without the overlay is left as is.
        ViewParent parent = target.getParent();
        if (parent instanceof ViewGroup) {
            ImageView imageViewOverlap = (ImageView) ((ViewGroup) parent)
                    .findViewById(Resources2.Id.imageViewOverlap);
            if (imageViewOverlap != null) {
                imageViewOverlap.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoadFailed(ImageView target, ThumbnailKey key) {
        // A failed load shows the same fallback icon the synchronous branches use.
        target.setImageResource(iconResolver.getFallbackIcon(key));
    }

    /**
     * The overlay is set but hidden until onLoadSuccess. Keys with a nonzero type load
     * asynchronously; otherwise the icon comes from a cached icon, directory icon, extension icon,
     * cached thumb or fallback. Setting fallbackOnly on a key records that only the fallback
     * applies, so later binds of the same key take the short branch.
     */
    public void bindItemView(FileItem item, ImageView imageViewIcon, ImageView imageViewOverlap) {
        ThumbnailKey key = item.getThumbnailKey();
        int fallbackResId = iconResolver.getFallbackIcon(key);
        int overlayResId = iconResolver.getVideoOverlayIcon(key);
        // The icon is centred unless the key has a video overlay or its thumbnails are extracted
        // at the current size, in which case it is stretched to fill the view.
        imageViewIcon.setScaleType(overlayResId == 0 && !shouldScaleThumbnail(key) ? ImageView.ScaleType.FIT_CENTER
                : ImageView.ScaleType.FIT_XY);
        imageViewOverlap.setImageResource(overlayResId);
        imageViewOverlap.setVisibility(View.GONE); // hide overlap
        // bind thumbnail / icon
        if (key.getType() != 0) {
            imageLoader.display(imageViewIcon, key, thumbnailSize);
        } else if (key.isFallbackOnly()) {
            imageViewIcon.setImageResource(fallbackResId);
        } else if (item.isDirectory()) {
            if (!item.applyCachedIcon(imageViewIcon)) {
                // The directory icon variant depends only on whether getSize is above zero.
                imageViewIcon.setImageResource(iconResolver
                        .getDirectoryIcon(item.getSize() > 0 ? true : false));
            }
        } else if (item.getExtension() != null) {
            // A known extension icon comes first; only when there is none does the item try its
            // own icon.
            int extensionResId = iconResolver.getExtensionIcon(item.getExtension());
            if (extensionResId != 0) {
                imageViewIcon.setImageResource(extensionResId);
            } else if (!item.loadIcon(imageViewIcon)) {
                key.setFallbackOnly(true);
                imageViewIcon.setImageResource(fallbackResId);
            }
        } else {
            key.setFallbackOnly(true);
            imageViewIcon.setImageResource(fallbackResId);
        }
    }

    /**
     * Requires an image loader; the detail style is optional.
     */
    public void releaseResources() {
        imageLoader.release();
        iconResolver.clearIcons();
        if (detailStyle != null) {
            detailStyle.recycleBitmaps();
        }
    }

    public final List<FileItem> getItems() {
        return items;
    }

    public ListGridSwitcher getViewFactory() {
        return viewFactory;
    }

    public final ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Registers this adapter as load listener and hands the current detail style to the thumbnail
     * processor; a null image loader is stored without either.
     */
    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        if (this.imageLoader != null) {
            this.imageLoader.setListener(this);
            this.imageLoader.getThumbProcessor().setGroupFactory(detailStyle);
        }
    }

    public IconResolver getIconResolver() {
        return iconResolver;
    }

    public void setIconResolver(IconResolver iconResolver) {
        this.iconResolver = iconResolver;
        // Re-running setDetailStyle copies the new resolver's directory icons into the current
        // style and re-pushes it through setImageLoader.
        setDetailStyle(detailStyle); // apply back and front cover icons
    }

    public ThumbnailBuilder getDetailStyle() {
        return detailStyle;
    }

    /**
     * Ends by calling setImageLoader so the processor receives the new style; with no resolver yet
     * the back and front icons are left as they are.
     */
    public void setDetailStyle(ThumbnailBuilder detailStyle) {
        this.detailStyle = detailStyle;
        if (this.detailStyle != null && this.iconResolver != null) {
            this.detailStyle.setBackRes(this.iconResolver.getDirectoryBackIcon());
            this.detailStyle.setFrontRes(this.iconResolver.getDirectoryFrontIcon());
        }
        setImageLoader(imageLoader);
    }

    public ItemCallbacks getCallbacks() {
        return callbacks;
    }

    public void setCallbacks(ItemCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public DisplayStyle getViewMode() {
        return viewMode;
    }

    public void setViewMode(DisplayStyle viewMode) {
        // The change is measured before the assignment, so callbacks hear only of real changes,
        // while a present factory gets the mode even when it is unchanged.
        boolean viewModeChanged = viewMode != this.viewMode;
        this.viewMode = viewMode;
        if (viewFactory != null) {
            // GRID maps to the grid mode and every other mode to the list mode.
            viewFactory.setMode(viewMode == DisplayStyle.GRID ? ListGridMode.GRID : ListGridMode.LIST);
        }
        if (callbacks != null && viewModeChanged) {
            callbacks.onViewModeChanged(this.viewMode);
        }
    }

    public ThumbSize getThumbnailSize() {
        return thumbnailSize;
    }

    public void setThumbnailSize(ThumbSize thumbnailSize) {
        // Read at the next bind and by shouldScaleThumbnail; nothing here redraws.
        this.thumbnailSize = thumbnailSize;
    }

    public boolean isShowExtension() {
        return showExtension;
    }

    public void setShowExtension(boolean showExtension) {
        this.showExtension = showExtension;
    }

    public boolean isShowLeftDetail() {
        return showLeftDetail;
    }

    public void setShowLeftDetail(boolean showLeftDetail) {
        this.showLeftDetail = showLeftDetail;
    }

    public boolean isShowRightDetail() {
        return showRightDetail;
    }

    public void setShowRightDetail(boolean showRightDetail) {
        this.showRightDetail = showRightDetail;
    }

    public int getColumnWidth() {
        return columnWidth;
    }

    public void setColumnWidth(int columnWidth) {
        // Zero or negative widths are ignored; a positive width needs a view factory with a grid
        // view.
        if (columnWidth > 0) {
            this.columnWidth = columnWidth;
            viewFactory.getGridView().setColumnWidth(columnWidth);
        }
    }

    public Size getListItemSize() {
        return listItemSize;
    }

    /**
     * This and the other size and margin setters take effect at the next getView; none of them
     * requests a redraw.
     */
    public void setListItemSize(Size listItemSize) {
        this.listItemSize = listItemSize;
    }

    public Size getListIconSize() {
        return listIconSize;
    }

    public void setListIconSize(Size listIconSize) {
        this.listIconSize = listIconSize;
    }

    public Size getListMiniIconSize() {
        return listMiniIconSize;
    }

    public void setListMiniIconSize(Size listMiniIconSize) {
        this.listMiniIconSize = listMiniIconSize;
    }

    public Size getListCheckboxSize() {
        return listCheckboxSize;
    }

    public void setListCheckboxSize(Size listCheckboxSize) {
        this.listCheckboxSize = listCheckboxSize;
    }

    public Size getGridItemSize() {
        return gridItemSize;
    }

    public void setGridItemSize(Size gridItemSize) {
        this.gridItemSize = gridItemSize;
    }

    public Size getGridIconSize() {
        return gridIconSize;
    }

    public void setGridIconSize(Size gridIconSize) {
        this.gridIconSize = gridIconSize;
    }

    public Size getGridMiniIconSize() {
        return gridMiniIconSize;
    }

    public void setGridMiniIconSize(Size gridMiniIconSize) {
        this.gridMiniIconSize = gridMiniIconSize;
    }

    public Size getGridCheckboxSize() {
        return gridCheckboxSize;
    }

    public void setGridCheckboxSize(Size gridCheckboxSize) {
        this.gridCheckboxSize = gridCheckboxSize;
    }

    public Rect getListMiniIconMargins() {
        return listMiniIconMargins;
    }

    public void setListMiniIconMargins(Rect listMiniIconMargins) {
        this.listMiniIconMargins = listMiniIconMargins;
    }

    public Rect getListCheckboxMargins() {
        return listCheckboxMargins;
    }

    public void setListCheckboxMargins(Rect listCheckboxMargins) {
        this.listCheckboxMargins = listCheckboxMargins;
    }

    public Rect getGridMiniIconMargins() {
        return gridMiniIconMargins;
    }

    public void setGridMiniIconMargins(Rect gridMiniIconMargins) {
        this.gridMiniIconMargins = gridMiniIconMargins;
    }

    public Rect getGridCheckboxMargins() {
        return gridCheckboxMargins;
    }

    public void setGridCheckboxMargins(Rect gridCheckboxMargins) {
        this.gridCheckboxMargins = gridCheckboxMargins;
    }

    protected void setViewFactory(ListGridSwitcher viewFactory) {
        this.viewFactory = viewFactory;
        // Re-applying the current mode hands it to the new factory.
        this.setViewMode(this.viewMode);
    }

    protected boolean isDetailedList() {
        // Only this mode shows the title detail.
        return viewMode == DisplayStyle.LIST_WITH_DETAILS;
    }

    protected boolean isShowDetail(boolean left) {
        // LIST_WITH_DETAILS shows both details, GRID shows each per its own flag, and any other
        // mode shows neither; for example GRID with only showLeftDetail set shows the size but not
        // the date.
        return viewMode == DisplayStyle.LIST_WITH_DETAILS
                || (viewMode == DisplayStyle.GRID && ((left && showLeftDetail) || (!left && showRightDetail)));
    }

    protected boolean shouldScaleThumbnail(ThumbnailKey key) {
        // A null key counts as type 0; an image loader must be set.
        return imageLoader.getThumbProcessor().shouldExtract(thumbnailSize,
                key != null ? key.getType() : 0);
    }

    /**
     * Supplied by the adapter's owner: isCheckable and isSelected are asked per item in getView,
     * isSelectable and isSelectionActive only in notifyDataSetChanged, and onViewModeChanged fires
     * from setViewMode.
     */
    public interface ItemCallbacks {

        void toggleSelection(FileItem item);

        boolean isSelectable();

        boolean isSelectionActive();

        boolean isSelected(FileItem item);

        boolean isCheckable(FileItem item);

        void onViewModeChanged(DisplayStyle viewMode);

    }

}
