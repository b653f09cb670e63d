package com.samsung.spen.canvas.listeners;

public abstract interface ViewEventHandler
{
    void reset();

    boolean canReach(int x, int y);

    void setBusy(boolean busy);
}
