/*
 * Display styles with integer codes, a design drawable for the light or dark theme, and next()
 * cycling LIST, LIST_WITH_DETAILS, GRID and back to LIST.
 */
package com.torvazo.common.task;

import com.torvazo.common.Resources2;

public enum DisplayStyle {

    LIST(1),
    LIST_WITH_DETAILS(2),
    GRID(3);

    public int code;

    DisplayStyle(int code) {
        this.code = code;
    }

    /**
     * Both list styles count as lists; GRID does not.
     */
    public boolean isList() {
        return this == LIST || this == LIST_WITH_DETAILS;
    }

    /**
     * light picks the light_ drawable and false picks the dark_ one; for example, GRID with false
     * gives dark_design_grid.
     */
    public int getDesignRes(boolean light) {
        switch (this) {
            case LIST:
                return light ? Resources2.Drawable2.light_design_list : Resources2.Drawable2.dark_design_list;
            case LIST_WITH_DETAILS:
                return light ? Resources2.Drawable2.light_design_list_with_details : Resources2.Drawable2.dark_design_list_with_details;
            case GRID:
                return light ? Resources2.Drawable2.light_design_grid : Resources2.Drawable2.dark_design_grid;
            // Reached only if a constant is added without a case here.
            default:
                throw new IllegalArgumentException("Unk. chooser design: " + this);
        }
    }

    public DisplayStyle next() {
        switch (this) {
            case LIST:
                return LIST_WITH_DETAILS;
            case LIST_WITH_DETAILS:
                return GRID;
            case GRID:
                return LIST;
            default:
                throw new IllegalArgumentException("Unk. chooser design: " + this);
        }
    }

    /**
     * Linear scan over the constants; an unknown code such as 0 gives null.
     */
    public static DisplayStyle fromCode(int code) {
        for (DisplayStyle cs : values()) {
            if (cs.code == code)
                return cs;

        }

        return null;
    }

}
