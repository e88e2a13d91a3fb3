package com.torvazo.fileselector;

/**
 * Attribute sets that the app's own views read with obtainStyledAttributes.
 */
public final class Styles {

    public static final class ToolbarStyles {

        /**
         * Attributes of ToolbarSpinner in ascending id order: index 0 is android:description (a
         * framework id, so always the lower one) and index 1 is the app's title attribute.
         */
        public static final int[] ToolBarSpinner = new int[]{android.R.attr.description, R.attr.title};
    }
}
