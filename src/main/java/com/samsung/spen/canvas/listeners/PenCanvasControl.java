package com.samsung.spen.canvas.listeners;

import unnamed.ActionListener;
import unnamed.IntListener;
import unnamed.ObjectChangeListener;
import unnamed.SelectionListener;

public abstract interface PenCanvasControl
{
    boolean isEraserEnabled();

    boolean isTextEnabled();

    int getMode();

    boolean isZoomEnabled();

    boolean isRotationEnabled();

    void setDrawListener(SelectionListener listener);

    void setModeListener(IntListener listener);

    void setActionListener(ActionListener listener);

    void setTouchListener(ObjectChangeListener listener);

    boolean hitTest(float x, float y, boolean touch);

    boolean isToolSupported(int tool);

    void setEditable(boolean editable);

    void setZoomEnabled(boolean enabled);

    boolean setFillEnabled(boolean enabled);

    void setSelectionEnabled(boolean enabled);

    boolean setSnapEnabled(boolean enabled);

    void setCropEnabled(boolean enabled);

    void setGridVisible(boolean visible);

    void setPanEnabled(boolean enabled);

    void setLayerVisible(boolean visible);

    void setHistoryEnabled(boolean enabled);

    void setLocked(boolean locked);

    void setRotationEnabled(boolean enabled);

    void setAutoSave(boolean enabled);
}
