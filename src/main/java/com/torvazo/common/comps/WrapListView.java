/*
 * A ListView that, with a wrap_content height, measures against a very large AT_MOST limit so it
 * grows to fit all its items; any other height measures as given.
 */
package com.torvazo.common.comps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class WrapListView extends ListView {

    public WrapListView(Context context) {

        super(context);
    }

    public WrapListView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public WrapListView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int heightSpec;
        // With wrap_content, measure all items so the list takes its full height
        if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {

            // The size is shifted right by two because MeasureSpec stores the mode in the top two
            // bits.
            heightSpec = MeasureSpec.makeMeasureSpec(
                    Integer.MAX_VALUE >> 2,
                    MeasureSpec.AT_MOST
            );
        } else {

            heightSpec = heightMeasureSpec;
        }

        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
