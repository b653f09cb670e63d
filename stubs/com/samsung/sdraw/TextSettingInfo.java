/* Stand-in for the Samsung S Pen SDK (sdraw): no registry serves it; only what this project calls. */
package com.samsung.sdraw;

import android.graphics.Typeface;

/** Text settings for new text boxes: style flags (1 bold, 2 italic, 4 underline), size, colour and font. */
public class TextSettingInfo {
    private int textStyle;
    private int textSize = 20;
    private int textColor = 0xFF000000;
    private String fontName;

    public int getTextStyle() {
        return textStyle;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public String getFontName() {
        return fontName;
    }

    public static Typeface resolveFont(String fontName) {
        return resolveFont(fontName, 0);
    }

    static Typeface resolveFont(String fontName, int style) {
        return Typeface.create(fontName, style & Typeface.BOLD_ITALIC);
    }
}
