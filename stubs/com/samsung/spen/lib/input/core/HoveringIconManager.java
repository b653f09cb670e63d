/*
 * Stand-in for the Samsung S Pen SDK (hovering-icon manager): no registry serves it. The SDK reaches the
 * device's hover framework by reflection, hence the checked reflection exceptions; this stand-in keeps the
 * registered icons and which one the pen shows while hovering.
 */
package com.samsung.spen.lib.input.core;

import android.graphics.drawable.Drawable;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public final class HoveringIconManager {
    /** Hovering icon types: 0 the default pointer, 1 the custom icon chosen with setCustomHoveringIcon. */
    public static final int CUSTOM = 1;
    private static final HoveringIconManager INSTANCE = new HoveringIconManager();
    private final ArrayList<Drawable> icons = new ArrayList<Drawable>();
    private int hoveringIcon;
    private int customIcon = -1;

    private HoveringIconManager() {
    }

    public static HoveringIconManager getInstance() {
        return INSTANCE;
    }

    /** Registers an icon, shows it as the custom hovering icon and returns its id. */
    public int registerIcon(int type, Drawable icon)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (icon == null)
            throw new IllegalArgumentException("no icon");
        icons.add(icon);
        hoveringIcon = CUSTOM;
        customIcon = icons.size() - 1;
        return customIcon;
    }

    public void setHoveringIcon(int type)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        hoveringIcon = type;
    }

    /** Chooses the registered icon shown as the custom icon; -1 for none. */
    public void setCustomHoveringIcon(int id)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (id < -1 || id >= icons.size())
            throw new IllegalArgumentException("icon " + id);
        customIcon = id;
    }

    /** The icon the pen shows while hovering, or null for the default pointer. */
    public Drawable getHoveringIcon() {
        return hoveringIcon == CUSTOM && customIcon >= 0 ? icons.get(customIcon) : null;
    }
}
