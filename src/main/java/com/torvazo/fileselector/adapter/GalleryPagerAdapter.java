/*
 * Pager adapter with one zoomable image page per FileRef. instantiateItem inflates a page, shows
 * its progress bar and hands the file's absolute path to the image view. The display listener
 * hides the progress bar, and two of its callbacks also show the fallback image. Created pages are
 * tracked in activeViews until destroyItem removes them. setPrimaryItem keeps currentView for
 * getCurrentImageView, markAllRemoved tags tracked pages so the pager rebuilds them, and release
 * drops all tracking.
 */
package com.torvazo.fileselector.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.torvazo.common.FileRef;
import com.torvazo.fileselector.R;

import java.util.ArrayList;
import java.util.List;

import me.panpf.sketch.SketchImageView;
import me.panpf.sketch.c.i;
import me.panpf.sketch.i.d;
import me.panpf.sketch.i.h;
import me.panpf.sketch.i.q;
import me.panpf.sketch.i.w;

public class GalleryPagerAdapter extends PagerAdapter {

    private final ViewPager pager;
    /**
     * Stored by reference, so after changing the list the caller must notify the pager for
     * getCount to take effect.
     */
    private final List<FileRef> images;
    private final LayoutInflater inflater;

    /**
     * Exactly the pages currently attached to the pager; markAllRemoved tags these.
     */
    private List<View> activeViews = new ArrayList<>();
    private View currentView;
    private View.OnClickListener itemClickListener;

    public GalleryPagerAdapter(ViewPager pager, List<FileRef> images) {
        Context context = pager.getContext();
        this.pager = pager;
        this.images = images;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override 
    public int getCount() {
        return images.size();
    }

    // Pages tagged "rem" are dropped by the pager so they get recreated.
    @Override
    public int getItemPosition(Object object) {
        int position;
        View v = (View) object;

        if ("rem".equals(v.getTag())) {
            position = POSITION_NONE;
        } else {
            // Untagged pages get the default, which reports POSITION_UNCHANGED, so the pager keeps
            // them.
            position = super.getItemPosition(object);
        }
        return position;
    }

    @Override 
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
 
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Updated each time the pager sets its primary page, so getCurrentImageView follows
        // swipes.
        currentView = (View) object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = inflater.inflate(R.layout.gallery_pager_item, container, false);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        final ImageView unkImageView = (ImageView) view.findViewById(R.id.imageViewUnk);
        SketchImageView imageView = (SketchImageView) view.findViewById(R.id.sketchImageView);
        FileRef imageFile = images.get(position);

        // Each new page starts with the spinner showing and the fallback hidden; the listener
        // below changes them.
        progressBar.setVisibility(View.VISIBLE);
        unkImageView.setVisibility(View.GONE);

        imageView.setZoomEnabled(true);
        // Takes the listener set at this moment; pages created before setItemClickListener keep
        // whatever was set then, possibly null.
        imageView.setOnClickListener(itemClickListener);
        imageView.setDisplayListener(new h() {
            @Override
            public void a() {

            }

            @Override
            public void a(Drawable drawable, w sketchLoadFrom, i sketchImageFrom) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void a(q failedCause) {
                progressBar.setVisibility(View.GONE);
                unkImageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void a(d canceledCause) {
                progressBar.setVisibility(View.GONE);
                unkImageView.setVisibility(View.VISIBLE);
            }
        });
        imageView.a(imageFile.getAbsolutePath());

        ViewPager vp = (ViewPager) container;
        // The page is added to the pager and also returned as the key object, which
        // isViewFromObject compares by identity.
        vp.addView(view);

        activeViews.add(view);
        return view;
    }
 
    @Override 
    public void destroyItem(ViewGroup container, int position, Object object) {
        View v = (View) object;
        activeViews.remove(v);
        ViewPager vp = (ViewPager) container;
        vp.removeView(v);
    }

    public SketchImageView getCurrentImageView() {
        // Null before the first setPrimaryItem and after release.
        if (currentView != null) {
            return (SketchImageView) currentView.findViewById(R.id.sketchImageView);
        } else {
            return null;
        }
    }

    public void setItemClickListener(View.OnClickListener listener) {
        itemClickListener = listener;
    }

    public void markAllRemoved() {
        for (View v : activeViews) {
            v.setTag("rem");
        }
    }

    /**
     * Afterwards activeViews is null, so a later instantiateItem, destroyItem or markAllRemoved
     * throws NullPointerException; call it only once the pager is finished.
     */
    public void release() {
        activeViews.clear();
        activeViews = null;
        currentView = null;
    }

}
