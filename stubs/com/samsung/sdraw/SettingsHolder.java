/* Stand-in for the Samsung S Pen SDK (sdraw): no registry serves it; only what this project calls. */
package com.samsung.sdraw;

/** Holder of saved settings; only named by a field type. */
public class SettingsHolder {
}
