/*
 * Checks by reflection that each int or int[] field in Resources2's nested holders and in three
 * ResourceIds holders equals the same-named field in both this app's R and the common library's R.
 * Each holder is paired with the R inner class for its resource type, such as Drawable2 with
 * drawable. Names listed in STALE are skipped and not counted.
 */
package com.torvazo.fileselector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvazo.common.Resources2;
import com.torvazo.resources.ResourceIds;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The ids aapt generates must equal the ids the holder classes give in code. */
public class ResourceIdsTest {

    /**
     * Names no 28.0.0 library can match: the support-media-compat names (that AAR isn't brought)
     * and FontFamilyFont, whose 28.0.0 styleable has ten entries. No code reads them.
     */
    private static final Set<String> STALE = new HashSet<>(Arrays.asList(
            "style.TextAppearance_Compat_Notification_Info_Media", "style.TextAppearance_Compat_Notification_Line2_Media",
            "style.TextAppearance_Compat_Notification_Media", "style.TextAppearance_Compat_Notification_Time_Media",
            "style.TextAppearance_Compat_Notification_Title_Media",
            "layout.notification_media_action", "layout.notification_media_cancel_action",
            "layout.notification_template_big_media", "layout.notification_template_big_media_custom",
            "layout.notification_template_big_media_narrow", "layout.notification_template_big_media_narrow_custom",
            "layout.notification_template_lines_media", "layout.notification_template_media",
            "layout.notification_template_media_custom",
            "id.action0", "id.cancel_action", "id.end_padder", "id.media_actions", "id.status_bar_latest_event_content",
            "color.notification_material_background_media_default_color",
            "styleable.FontFamilyFont", "styleable.FontFamilyFont_font", "styleable.FontFamilyFont_fontStyle",
            "styleable.FontFamilyFont_fontWeight"));

    @Test
    public void generatedIdsMatchResources2() throws Exception {
        // Each pair gives a Resources2 inner class name and the R type it mirrors.
        String[][] types = {{"Styleable", "styleable"}, {"Style", "style"}, {"String", "string"}, {"Layout", "layout"},
                {"Id", "id"}, {"Drawable2", "drawable"}, {"Color", "color"}, {"Bool", "bool"}, {"Attr", "attr"}};
        for (String[] type : types) {
            int checked = compare(Class.forName(Resources2.class.getName() + "$" + type[0]), type[1]);
            // A count above zero keeps an empty or fully skipped holder from passing silently.
            assertTrue(type[0], checked > 0);
        }
    }

    @Test
    public void generatedIdsMatchResourceIds() throws Exception {
        // Exact counts, so adding or removing a field in these holders means updating the number
        // here.
        assertEquals(29, compare(ResourceIds.StringIds.class, "string"));
        assertEquals(35, compare(ResourceIds.ViewIds.class, "id"));
        assertEquals(3, compare(ResourceIds.LayoutIds.class, "layout"));
    }

    /** Compares each field of a holder with the same field of both generated R classes. */
    private static int compare(Class<?> holder, String type) throws Exception {
        int checked = 0;
        // A holder field with no match in either R throws NoSuchFieldException, which fails the
        // test.
        for (Field field : holder.getDeclaredFields()) {
            String key = type + "." + field.getName();
            if (STALE.contains(key)) continue;
            // Both R classes must agree with the holder, not just one of them.
            for (Class<?> r : new Class<?>[]{R.class, com.torvazo.common.R.class}) {
                Field generated = Class.forName(r.getName() + "$" + type).getField(field.getName());
                // Styleable fields are int arrays and are compared element by element.
                if (field.getType() == int[].class) {
                    assertArrayEquals(key, (int[]) field.get(null), (int[]) generated.get(null));
                } else {
                    assertEquals(key, field.getInt(null), generated.getInt(null));
                }
            }
            // Counted once per field, not once per R class.
            checked++;
        }
        return checked;
    }
}
