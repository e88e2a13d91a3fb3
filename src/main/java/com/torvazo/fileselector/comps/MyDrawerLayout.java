/*
 * Extends the support DrawerLayout so that locking the drawer open also stops it from intercepting
 * touches, and so that a runtime exception while drawing a child is logged instead of thrown.
 */
package com.torvazo.fileselector.comps;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torvazo.common.Logger;

public class MyDrawerLayout extends DrawerLayout {
    private static final String TAG = MyDrawerLayout.class.getName();
    /**
     * Set only by setDrawerLockMode: true while the lock mode is LOCK_MODE_LOCKED_OPEN, false
     * after any other mode is set.
     */
    private boolean interceptBlocked;

    public MyDrawerLayout(Context context) {
        super(context);
    }

    public MyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
            // When blocked, touches pass straight to the children and the parent's interception
            // logic is not run at all.
            return !interceptBlocked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setDrawerLockMode(int lockMode) {
        super.setDrawerLockMode(lockMode);
        // Touch interception is turned off while the drawer is locked open
        interceptBlocked = lockMode == LOCK_MODE_LOCKED_OPEN;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean ret = false;
        try {
            ret = super.drawChild(canvas, child, drawingTime);

        }
        catch (RuntimeException e) {
            Logger.debug(TAG, "trying to use a recycled bitmap!", e);
            ret = true;
        }
        return ret;
    }
}
