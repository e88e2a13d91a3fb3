package com.torvazo.common;

import java.util.Arrays;

/**
 * Attribute ids for obtainStyledAttributes, which needs them in ascending order. attrs holds the
 * sorted ids; next() gives, for each id in the order it was passed in, its index in attrs.
 */
public class AttributeIndex {

    /**
     * The ids in ascending order, to pass to obtainStyledAttributes.
     */
    public final int[] attrs;

    private final int[] order;
    private int position;

    public AttributeIndex(int... ids) {
        order = ids.clone();
        attrs = ids.clone();
        Arrays.sort(attrs);
    }

    /**
     * Index in attrs of the next id in constructor order; the first call answers for the first id.
     */
    public int next() {
        return Arrays.binarySearch(attrs, order[position++]);
    }
}
