/* Stand-in for the Samsung S Pen SDK (sdraw): no registry serves it; only what this project calls. */
package com.samsung.sdraw;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;

/**
 * The pen settings panel: shows one panel at a time (1 pen, 2 eraser, 3 text, 4 fill), keeps a size option
 * for each, and tells the canvas it is attached to when a panel is shown or hidden and when its pen settings change.
 */
public class SettingView extends FrameLayout {
    private final HashMap<?, ?> attributes;
    private final HashMap<?, ?> resources;
    private final int[] sizeOptions = new int[5];
    private int shownPanel;
    private boolean customClearAll;
    private SettingChangedListener settingChangedListener;
    CanvasView canvas;

    public SettingView(Context context, HashMap attributes, HashMap resources) {
        super(context);
        this.attributes = attributes;
        this.resources = resources;
        setVisibility(View.GONE);
    }

    public void setCustomClearAll(boolean custom) {
        customClearAll = custom;
    }

    public void showSettingView(int panel) {
        if (shownPanel != 0 && shownPanel != panel)
            hideSettingView();
        shownPanel = panel;
        setVisibility(View.VISIBLE);
        notifyShown(panel, true);
    }

    public void hideSettingView() {
        int panel = shownPanel;
        shownPanel = 0;
        setVisibility(View.GONE);
        notifyShown(panel, false);
    }

    public void setPenSizeOption(int option) {
        sizeOptions[1] = option;
    }

    public void setEraserSizeOption(int option) {
        sizeOptions[2] = option;
    }

    public void setTextSizeOption(int option) {
        sizeOptions[3] = option;
    }

    public void setFillSizeOption(int option) {
        sizeOptions[4] = option;
    }

    public void setOnSettingChangedListener(SettingChangedListener listener) {
        settingChangedListener = listener;
    }

    private void notifyShown(int panel, boolean show) {
        SettingViewShowListener listener = canvas == null ? null : canvas.settingViewShowListener;
        if (listener == null)
            return;
        if (panel == 1)
            listener.b(show);
        else if (panel == 2)
            listener.c(show);
        else if (panel == 3)
            listener.a(show);
        else if (panel == 4)
            listener.d(show);
    }

    void penSettingsChanged(PenSettingInfo info) {
        if (settingChangedListener == null)
            return;
        settingChangedListener.a(info.getPenType());
        settingChangedListener.c(info.getPenSize());
        settingChangedListener.a();
    }
}
