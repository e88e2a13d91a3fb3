/*
 * Sort orders by name, time, size or type, in UP variants (codes 1 to 4) and DOWN variants (codes
 * 5 to 8). Each order maps to an icon for the light or dark theme.
 */
package com.torvazo.common.task;

import com.torvazo.common.Resources2;

public enum SortOrder {

    UP_NAME(1),
    UP_TIME(2),
    UP_SIZE(3),
    UP_TYPE(4),

    DOWN_NAME(5),
    DOWN_TIME(6),
    DOWN_SIZE(7),
    DOWN_TYPE(8);

    public int code;

    SortOrder(int code) {
        this.code = code;
    }

    /**
     * Linear scan over the constants; an unknown code such as 9 gives null.
     */
    public static SortOrder fromCode(int code) {
        for (SortOrder ro : values()) {
            if (ro.code == code)
                return ro;
        }

        return null;
    }

    /**
     * light picks the light_ icon and false picks the dark_ one; for example, DOWN_SIZE with false
     * gives dark_order_down_size.
     */
    public int getIconRes(boolean light) {
        switch (this) {
            case UP_NAME:
                return light ? Resources2.Drawable2.light_order_up_name : Resources2.Drawable2.dark_order_up_name;
            case UP_TIME:
                return light ? Resources2.Drawable2.light_order_up_time : Resources2.Drawable2.dark_order_up_time;
            case UP_SIZE:
                return light ? Resources2.Drawable2.light_order_up_size : Resources2.Drawable2.dark_order_up_size;
            case UP_TYPE:
                return light ? Resources2.Drawable2.light_order_up_type : Resources2.Drawable2.dark_order_up_type;
            case DOWN_NAME:
                return light ? Resources2.Drawable2.light_order_down_name : Resources2.Drawable2.dark_order_down_name;
            case DOWN_TIME:
                return light ? Resources2.Drawable2.light_order_down_time : Resources2.Drawable2.dark_order_down_time;
            case DOWN_SIZE:
                return light ? Resources2.Drawable2.light_order_down_size : Resources2.Drawable2.dark_order_down_size;
            case DOWN_TYPE:
                return light ? Resources2.Drawable2.light_order_down_type : Resources2.Drawable2.dark_order_down_type;
            // Reached only if a constant is added without a case here.
            default:
                throw new IllegalArgumentException("Unk. chooser order: " + this);
        }
    }

}
