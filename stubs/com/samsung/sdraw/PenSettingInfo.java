/* Stand-in for the Samsung S Pen SDK (sdraw): no registry serves it; only what this project calls. */
package com.samsung.sdraw;

/**
 * Pen settings: the current pen type (0-5, 4 the eraser) and, for each type, width, colour (RGB) and alpha;
 * the eraser keeps its own width and hover-cursor width.
 */
public class PenSettingInfo {
    public static final int ERASER = 4;
    private int type;
    private final int[] widths = {10, 10, 10, 10, 10, 10};
    private final int[] colors = new int[6];
    private final int[] alphas = {255, 255, 255, 255, 255, 255};
    private int eraserWidth = 20;
    private int eraserHoverWidth = 20;

    public PenSettingInfo(byte penType) {
        type = penType;
    }

    public int getPenType() {
        return type;
    }

    public void setType(int penType) {
        type = penType;
    }

    public int getColor() {
        return colors[type];
    }

    public void setColor(int color) {
        setPenColor(type, color);
    }

    public void setPenColor(int penType, int color) {
        colors[penType] = color & 0xFFFFFF;
    }

    public int getAlpha() {
        return alphas[type];
    }

    public void setAlpha(int alpha) {
        setPenAlpha(type, alpha);
    }

    public void setPenAlpha(int penType, int alpha) {
        alphas[penType] = alpha;
    }

    public int getPenSize() {
        return widths[type];
    }

    public void setPenWidth(int penType, int width) {
        widths[penType] = width;
    }

    public int getEraserSize() {
        return eraserWidth;
    }

    public void setEraserWidth(int width) {
        eraserWidth = width;
    }

    public void setEraserHoverWidth(int width) {
        eraserHoverWidth = width;
    }

    int getEraserHoverWidth() {
        return eraserHoverWidth;
    }
}
