/*
 * Holds a fixed table of the 76 sticker drawables, indexed 0 to 75, and finds the index for a
 * drawable resource id by scanning the table from the start. A saved index points at one image
 * only while this table keeps its order.
 */
package de.meldaza.personalcalendar.utils;

import de.meldaza.personalcalendar.R;

/** The built-in sticker icons; a sticker's key is its index in {@link #ids}. */
public final class IconResIds {
    /**
     * Order is part of the contract: entry i is sticker_i, so inserting, removing or reordering
     * entries makes an index saved earlier show a different image; only appending at the end keeps
     * existing indexes valid.
     */
    public static final Integer[] ids = {
        R.drawable.sticker_0,
        R.drawable.sticker_1,
        R.drawable.sticker_2,
        R.drawable.sticker_3,
        R.drawable.sticker_4,
        R.drawable.sticker_5,
        R.drawable.sticker_6,
        R.drawable.sticker_7,
        R.drawable.sticker_8,
        R.drawable.sticker_9,
        R.drawable.sticker_10,
        R.drawable.sticker_11,
        R.drawable.sticker_12,
        R.drawable.sticker_13,
        R.drawable.sticker_14,
        R.drawable.sticker_15,
        R.drawable.sticker_16,
        R.drawable.sticker_17,
        R.drawable.sticker_18,
        R.drawable.sticker_19,
        R.drawable.sticker_20,
        R.drawable.sticker_21,
        R.drawable.sticker_22,
        R.drawable.sticker_23,
        R.drawable.sticker_24,
        R.drawable.sticker_25,
        R.drawable.sticker_26,
        R.drawable.sticker_27,
        R.drawable.sticker_28,
        R.drawable.sticker_29,
        R.drawable.sticker_30,
        R.drawable.sticker_31,
        R.drawable.sticker_32,
        R.drawable.sticker_33,
        R.drawable.sticker_34,
        R.drawable.sticker_35,
        R.drawable.sticker_36,
        R.drawable.sticker_37,
        R.drawable.sticker_38,
        R.drawable.sticker_39,
        R.drawable.sticker_40,
        R.drawable.sticker_41,
        R.drawable.sticker_42,
        R.drawable.sticker_43,
        R.drawable.sticker_44,
        R.drawable.sticker_45,
        R.drawable.sticker_46,
        R.drawable.sticker_47,
        R.drawable.sticker_48,
        R.drawable.sticker_49,
        R.drawable.sticker_50,
        R.drawable.sticker_51,
        R.drawable.sticker_52,
        R.drawable.sticker_53,
        R.drawable.sticker_54,
        R.drawable.sticker_55,
        R.drawable.sticker_56,
        R.drawable.sticker_57,
        R.drawable.sticker_58,
        R.drawable.sticker_59,
        R.drawable.sticker_60,
        R.drawable.sticker_61,
        R.drawable.sticker_62,
        R.drawable.sticker_63,
        R.drawable.sticker_64,
        R.drawable.sticker_65,
        R.drawable.sticker_66,
        R.drawable.sticker_67,
        R.drawable.sticker_68,
        R.drawable.sticker_69,
        R.drawable.sticker_70,
        R.drawable.sticker_71,
        R.drawable.sticker_72,
        R.drawable.sticker_73,
        R.drawable.sticker_74,
        R.drawable.sticker_75,
    };

    /** Index of the drawable resource id in {@link #ids}, or null when it is none of them. */
    public static Integer indexOfIcon(int resId) {
        // The scan compares each entry in turn, so a lookup takes up to 76 steps; for example, the
        // id of sticker_3 returns 3 after four comparisons.
        for (int i = 0; i < ids.length; i++) {
            // The entries are boxed Integers, and intValue compares the numbers themselves; ==
            // between two Integer objects would compare object identity instead.
            if (ids[i].intValue() == resId) {
                return Integer.valueOf(i);
            }
        }
        // Null means the id is not one of the built-in stickers; a caller that unboxes the result
        // without checking gets a NullPointerException.
        return null;
    }
}
