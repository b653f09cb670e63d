/*
 * Caches a color swatch row's swatch view, stored as its tag.
 */
package de.meldaza.personalcalendar.utils;

import android.view.View;

final class SwatchHolder {
        View swatchView;
}
