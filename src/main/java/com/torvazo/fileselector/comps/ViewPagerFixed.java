/*
 * Wraps the ViewPager touch handlers so that an IllegalArgumentException thrown inside them is
 * logged and swallowed instead of crashing.
 */
package com.torvazo.fileselector.comps;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.torvazo.common.Logger;

public class ViewPagerFixed extends ViewPager {
    private static final String TAG = ViewPagerFixed.class.getName();

    public ViewPagerFixed(Context context) {
        super(context);
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = false;
        try {
           ret = super.onTouchEvent(ev);
        }
        catch(IllegalArgumentException ex) {
            Logger.debug(TAG, "onTouchEvent failed");
        }
        // Stays false after a caught failure, so the event counts as not handled.
        return ret;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret = false;
        try {
            ret = super.onInterceptTouchEvent(ev);
        }
        catch(IllegalArgumentException ex) {
            Logger.debug(TAG, "onInterceptTouchEvent failed");
        }
        // Stays false after a caught failure, so the pager does not take over the gesture and the
        // children keep receiving it.
        return ret;
    }

}
