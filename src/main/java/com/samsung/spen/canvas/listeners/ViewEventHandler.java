/*
 * Declares object syncing, canvas resizing with a boolean result, and a switch for custom
 * clear-all handling.
 */
package com.samsung.spen.canvas.listeners;

public abstract interface ViewEventHandler
{
    void syncObjects();

    boolean resizeCanvas(int width, int height);

    void enableCustomClearAll(boolean enabled);
}
