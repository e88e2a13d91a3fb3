/*
 * Adds a drag-to-open panel to a RelativeLayout: a tab image at one edge with a content area
 * beside it, where the panel's width is the slide position. The constructor reads icons and the
 * tab size from the theme, inflates the panel hidden and puts a touch listener on the tab. open
 * measures the screen or window params into a closed width (the tab) and an open width, then shows
 * the panel. handleTouch turns drags into widths and snaps to open or closed on release, and
 * updateTouchTarget moves the listener between tab and whole panel and reports the state to the
 * StateListener.
 */
package com.torvazo.common.comps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torvazo.common.AttributeIndex;
import com.torvazo.common.R;
import com.torvazo.common.StorageUtils;

public class SlidingSideTab {

    private static final String TAG = SlidingSideTab.class.getName();

    public enum Side {
        LEFT(0),
        RIGHT(1);

        public int id;

        Side(int id) {
            this.id = id;
        }
    }

    public interface StateListener {

        void onStateChanged(boolean open);
    }

    /**
     * Panel view added to the caller's RelativeLayout; its layout width is the current slide
     * position.
     */
    private final ViewGroup root;
    private ImageView tabImage;
    private LinearLayout contentLayout;
    private View contentView;

    private int maxWidth;
    private Point tabSize;
    private Side side;
    private int offset;
    /**
     * Raw value from setThreshold; measurePanel accepts it only in the range 1 to openPosition.
     */
    private int thresholdSetting;
    private WindowManager.LayoutParams windowParams;
    private WindowManager.LayoutParams customWindowParams;
    private StateListener stateListener;

    private Drawable leftIcon;
    private Drawable rightIcon;
    private Drawable leftBackground;
    private Drawable rightBackground;

    private boolean open;
    private Point screenSize;
    private int tabMargin;
    /**
     * Closed width: tab width minus the absolute tab margin, computed in measurePanel.
     */
    private int closedPosition;
    /**
     * Open width: maxWidth when positive, otherwise the window width, less offset.
     */
    private int openPosition;
    private int snapThreshold;
    /**
     * Width the panel last settled at; isFullyOpen compares it with openPosition.
     */
    private int lastPosition;
    /**
     * Width the panel is being dragged or moved to; -1 until the first measurePanel, which then
     * sets it to the closed width.
     */
    private int targetPosition = -1;

    private Context context;

    @SuppressLint({"ClickableViewAccessibility", "ResourceType"})
    public SlidingSideTab(RelativeLayout rootView, int layout_id) {
        this.context = rootView.getContext();

        int[] attrList = {
                R.attr.slidingSideTab,
                R.attr.slidingSideTabLeftIcon,
                R.attr.slidingSideTabRightIcon,
                R.attr.slidingSideTabLeftBackgroundState,
                R.attr.slidingSideTabRightBackgroundState
        };
        // Indexes 0 to 4 follow attrList; a missing theme attribute yields resource id 0, which
        // leaves that drawable null.
        TypedArray a = context.obtainStyledAttributes(attrList);
        int tabStyleResId = a.getResourceId(0, 0);
        int leftIconResId = a.getResourceId(1, 0);
        int rightIconResId = a.getResourceId(2, 0);
        int leftBackIconResId = a.getResourceId(3, 0);
        int rightBackIconResId = a.getResourceId(4, 0);
        a.recycle();

        this.leftIcon = leftIconResId != 0 ? StorageUtils.getDrawable(context, leftIconResId) : null;
        this.rightIcon = rightIconResId != 0 ? StorageUtils.getDrawable(context, rightIconResId) : null;
        this.leftBackground = leftBackIconResId != 0 ? StorageUtils.getDrawable(context, leftBackIconResId) : null;
        this.rightBackground = rightBackIconResId != 0 ? StorageUtils.getDrawable(context, rightBackIconResId) : null;

        // Read from the tab style. Width and height give tabSize, and layout_marginRight is stored
        // as tabMargin, which is used as the tab's margin and subtracted from the closed width.
        AttributeIndex indice = new AttributeIndex(
                android.R.attr.layout_width,
                android.R.attr.layout_height,
                android.R.attr.layout_marginRight);
        a = context.obtainStyledAttributes(
                tabStyleResId,
                indice.attrs);
        int tabWidth = a.getDimensionPixelSize(indice.next(), 0);
        int tabHeight = a.getDimensionPixelSize(indice.next(), 0);
        // Only the absolute value of this margin is subtracted, so a negative margin shrinks the
        // closed width the same as a positive one.
        this.tabMargin = a.getDimensionPixelSize(indice.next(), 0);
        a.recycle();
        this.tabSize = new Point(tabWidth, tabHeight);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with a null parent, so root has no layout params until addView below generates
        // RelativeLayout ones; setSide must come after that, since applyLayoutParams casts them.
        this.root = (ViewGroup) inflater.inflate(R.layout.sliding_side_layout, null);
        this.contentLayout = (LinearLayout) root.findViewById(R.id.linearLayoutContent);
        this.tabImage = (ImageView) root.findViewById(R.id.imageViewTab);

        rootView.addView(root);
        root.setVisibility(View.GONE);

        // side starts null, so this call always runs applyLayoutParams.
        setSide(Side.RIGHT);
        setContentLayout(layout_id);

        // Starts with only the tab listening; no StateListener can be set yet, so nothing is
        // notified.
        updateTouchTarget(false);
    }

    /**
     * Only swaps the shown image when the icon belongs to the current side; otherwise it is kept
     * for a later setSide.
     */
    public void setLeftIcon(Drawable icon) {
        this.leftIcon = icon;
        if (side == Side.LEFT) {
            tabImage.setImageDrawable(icon);
        }
    }

    public void setRightIcon(Drawable icon) {
        this.rightIcon = icon;
        if (side == Side.RIGHT) {
            tabImage.setImageDrawable(icon);
        }
    }

    public void setSide(Side side) {
        if (side != this.side) {
            this.side = side;
            applyLayoutParams();
        }
    }

    /**
     * Takes effect at the next open or refresh, which recompute the open width.
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Distance the panel has to be dragged before it snaps to the other state.
     * If not set, it would be half of the open width.
     */
    public void setThreshold(int threshold) {
        // Zero, negative or values larger than the open width fall back to openPosition / 2 + 1,
        // e.g. 301 for an open width of 600.
        this.thresholdSetting = threshold;
    }

    public void setWindowParams(WindowManager.LayoutParams params) {
        // Read at the next open or refresh; a non-positive width or height in these params is
        // overwritten in place with the screen size, and x is the reference point for drags.
        this.customWindowParams = params;
    }

    public void setContent(View contentView) {
        if (contentView != null) {
            this.contentView = contentView;
            contentLayout.removeAllViews();
            contentLayout.addView(contentView);
        }
    }

    /**
     * 0 means no layout and leaves the current content.
     */
    public void setContentLayout(int layout_id) {
        if (layout_id != 0) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View contentView = inflater.inflate(layout_id, null);
            setContent(contentView);
        }
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isFullyOpen() {
        return open && lastPosition == openPosition;
    }

    /**
     * Works only while the panel is shown; it jumps straight to the open or closed width without a
     * drag, and when the width changes it moves the touch listener, which also notifies the
     * StateListener.
     */
    public void setOpen(boolean open) {
        if (this.open) {
            targetPosition = open ? openPosition : closedPosition;
            boolean changed = targetPosition != lastPosition;
            lastPosition = targetPosition;
            if (changed) {
                setRootWidth(targetPosition);
                updateTouchTarget(targetPosition == openPosition);
            }
        }
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    /**
     * Measures before showing so the first visible layout already has its width; close keeps
     * targetPosition, so the panel reopens open unless it was closed.
     */
    public void open() {
        if (!this.open) {
            this.open = true;
            measurePanel();
            setRootWidth(targetPosition);
            root.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-measures with the current screen, params and offset, keeping the open or closed state at
     * the new widths.
     */
    public void refresh() {
        if (this.open) {
            measurePanel();
            setRootWidth(isFullyOpen() ? openPosition : closedPosition);
        }
    }

    /**
     * Only hides the panel; positions and touch listeners stay as they were.
     */
    public void close() {
        if (this.open) {
            this.open = false;
            root.setVisibility(View.GONE);
        }
    }

    private void measurePanel() {
        this.screenSize = StorageUtils.getScreenSize(context);

        // A fresh LayoutParams has non-positive width and height, so without custom params both
        // become the screen size.
        windowParams = customWindowParams != null
                ? customWindowParams
                : new WindowManager.LayoutParams();
        if (windowParams.width <= 0) {
            windowParams.width = screenSize.x;
        }
        if (windowParams.height <= 0) {
            windowParams.height = screenSize.y;
        }

        closedPosition = tabSize.x - Math.abs(tabMargin);
        openPosition = maxWidth > 0 ? maxWidth : windowParams.width;
        openPosition -= offset;
        // The first measure starts closed; later ones map any non-closed target, including a
        // mid-drag width, to the new open width.
        if (targetPosition == -1) {
            targetPosition = lastPosition = closedPosition;
        } else {
            if (targetPosition != closedPosition) {
                targetPosition = lastPosition = openPosition;
            }
        }
        snapThreshold = thresholdSetting > 0 && thresholdSetting <= openPosition
                ? thresholdSetting
                : openPosition / 2 + 1;

        // Content fills the open width minus the tab, e.g. open 600 and tab 40 leave 560.
        contentView.getLayoutParams().width = openPosition - tabSize.x;
    }

    private void applyLayoutParams() {
        RelativeLayout.LayoutParams rootParams = (RelativeLayout.LayoutParams) root.getLayoutParams();
        RelativeLayout.LayoutParams tabImageParams = (RelativeLayout.LayoutParams) tabImage.getLayoutParams();
        RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();

        // addRule with 0 clears a rule, so the previous side's alignments are dropped before the
        // new ones are added; otherwise both edges could end up aligned at once.
        tabImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        tabImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

        contentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        contentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        contentLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
        contentLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);

        rootParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
        rootParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

        // Left side: panel on the parent's left edge, tab at the panel's right edge, content to
        // its left; the right side mirrors this.
        if (this.side == Side.LEFT) {
            tabImage.setImageDrawable(this.leftIcon);
            tabImage.setBackgroundDrawable(this.leftBackground);
            tabImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            tabImageParams.setMargins(tabMargin, 0, 0, 0);
            contentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            contentLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.imageViewTab);
            rootParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            tabImage.setImageDrawable(this.rightIcon);
            tabImage.setBackgroundDrawable(this.rightBackground);
            tabImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            tabImageParams.setMargins(0, 0, tabMargin, 0);
            contentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            contentLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.imageViewTab);
            rootParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
    }

    private void setRootWidth(int width) {
        // Widths set while the panel is closed are ignored; open applies the stored target
        // instead.
        if (isOpen()) {
            root.getLayoutParams().width = width;
            root.requestLayout();
        }
    }

    private void handleTouch(View view, MotionEvent event) {
        boolean changed = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                // dx is the finger's screen x relative to the window's x; e.g. on the right side
                // with window width 1080, closed 40 and dx 780, the panel becomes 1080 + 40 - 780
                // = 340 wide.
                int dx = (int) event.getRawX() - windowParams.x;
                if (side == Side.LEFT) {
                    targetPosition = closedPosition + dx;
                } else {
                    targetPosition = windowParams.width + closedPosition - dx;
                }
                if (targetPosition > openPosition) {
                    targetPosition = openPosition;
                    break;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Snap to open or closed depending on how far the panel was dragged
                if (isFullyOpen()) {
                    // A tap without a drag leaves targetPosition at the open width, so 0 is below
                    // the threshold and the panel stays open.
                    if (openPosition - targetPosition >= snapThreshold) {
                        targetPosition = closedPosition;
                    } else {
                        targetPosition = openPosition;
                    }
                } else {
                    // E.g. open 600, threshold 301, closed 40: released at 340 the drag is 300,
                    // below 301, so it stays closed; released at 350 it opens.
                    if (targetPosition - closedPosition >= snapThreshold) {
                        targetPosition = openPosition;
                    } else {
                        targetPosition = closedPosition;
                    }
                }
                // Only a settled change moves the touch listener and notifies the StateListener;
                // DOWN and MOVE just resize.
                changed = targetPosition != lastPosition;
                lastPosition = targetPosition;
                break;
        }
        setRootWidth(targetPosition);
        if (changed) {
            updateTouchTarget(targetPosition == openPosition);
        }
    }

    private void updateTouchTarget(boolean onRoot) {
        // Open: the whole panel takes drags so it can be pushed closed from anywhere; closed: only
        // the tab does. Each listener returns true, consuming every event it gets.
        if (onRoot) {
            tabImage.setOnTouchListener(null);
            root.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    handleTouch(view, event);
                    return true;
                }
            });
        } else {
            root.setOnTouchListener(null);
            tabImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    handleTouch(view, event);
                    return true;
                }
            });
        }
        // Called on every touch-target switch, including those from setOpen, with true meaning the
        // open width.
        if (stateListener != null) {
            stateListener.onStateChanged(onRoot);
        }
    }
}
