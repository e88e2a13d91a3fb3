/*
 * RecyclerView adapter that binds each FileRef to a small thumbnail through its own ImageLoader
 * and memory cache. The row at selectedPosition gets the theme's itemBackgroundState drawable. The
 * adapter is its own load listener: a failed load shows the unknown-image icon and records the
 * key's file id. onBindViewHolder checks that record against the item's absolute path before
 * loading. Clicks report the holder's current adapter position to an OnItemClickListener, and
 * reset clears the failure record and releases the loader.
 */
package com.torvazo.fileselector.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torvazo.common.ClickListener;
import com.torvazo.common.FileRef;
import com.torvazo.common.ImageLoader;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.beans.ThumbnailKey;
import com.torvazo.common.task.DrawableCache;
import com.torvazo.common.task.FileType;
import com.torvazo.common.task.ThumbSize;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.operations.AppHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RibbonAdapter extends RecyclerView.Adapter<RibbonAdapter.ItemViewHolder> implements ImageLoader.LoadListener {

    private final Context context;
    private final LayoutInflater inflater;
    private final List<FileRef> items;
    private final ImageLoader imageLoader;
    /**
     * Filled only by onLoadFailed and emptied only by reset.
     */
    private final Set<String> failedPaths = new HashSet<>();

    private Drawable selectedBackground;
    /**
     * Starts at 0, so the first item is highlighted until setSelectedPosition is called; the
     * setter does not notify, so the caller must refresh the affected rows.
     */
    private int selectedPosition;
    private OnItemClickListener clickListener;

    public RibbonAdapter(Context context, List<FileRef> items) {
        this.context = context;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Resolved once; if the theme lacks itemBackgroundState the resource id is 0.
        TypedArray ta = context.obtainStyledAttributes(new int[] {R.attr.itemBackgroundState});
        int r = ta.getResourceId(0, 0);
        ta.recycle();
        this.selectedBackground = StorageUtils.getDrawable(context, r);

        // Each adapter builds its own cache and loader; reset releases the loader.
        DrawableCache mc = AppHelper.createMemoryCache(context);
        this.imageLoader = new ImageLoader(context, mc);
        this.imageLoader.setListener(this);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.gallery_ribbon_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        FileRef item = items.get(position);
        String path = item.getAbsolutePath();

        // A path that already failed gets the unknown-image icon directly instead of another load
        // attempt.
        if (failedPaths.contains(path)) {
            holder.thumbnail.setImageResource(R.drawable.ic_media_unk_image);
        } else {
            Bitmap.CompressFormat ext = ThumbnailKey.formatForFile(item);
            // The key combines the image type code, a compress format chosen from the file, and
            // the path.
            ThumbnailKey thumbDb = new ThumbnailKey(FileType.IMAGE.code, ext, path);
            imageLoader.display(holder.thumbnail, thumbDb, ThumbSize.SMALL);
        }

        // Set on every bind, including null for unselected rows, so a recycled view loses a
        // highlight left from another position.
        Drawable d = position == selectedPosition ? selectedBackground : null;
        StorageUtils.setViewBackground(holder.itemView, d);

        if (clickListener != null) {
            holder.itemView.setOnClickListener(new ClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the holder's position at click time rather than the bound position, so
                    // it stays right after items move.
                    clickListener.onItemClick(v, holder.getAdapterPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getPlaceholderRes(ThumbnailKey thumbnailDb) {
        // Every thumbnail shows the same loading drawable until its load finishes.
        return R.drawable.loading_image;
    }

    @Override
    public void onLoadSuccess(ImageView target, ThumbnailKey thumbnailDb) {

    }

    @Override
    public void onLoadFailed(ImageView target, ThumbnailKey thumbnailDb) {
        // Replaces the placeholder right away; the recorded id also stops later binds from
        // retrying that path.
        target.setImageResource(R.drawable.ic_media_unk_image);
        failedPaths.add(thumbnailDb.getFileId());
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public void reset() {
        failedPaths.clear();
        imageLoader.release();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;

        public ItemViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.imageViewIcon);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

}
