/* Stand-in for the Samsung S Pen SDK (sdraw): no registry serves it; only what this project calls. */
package com.samsung.sdraw;

import android.text.Layout;

/**
 * Settings changed in the setting view. Pen: a(boolean) panel visibility, d style flags, a() colour and
 * alpha, a(int) pen type, c size, b colour. Text: f size, a(String) font, g colour, e style, a(Alignment).
 * Fill: h colour.
 */
public interface SettingChangedListener {
    void a(boolean visible);

    void d(int styleFlags);

    void a();

    void a(int penType);

    void c(int size);

    void b(int color);

    void f(int size);

    void a(String fontName);

    void g(int color);

    void e(int style);

    void a(Layout.Alignment alignment);

    void h(int color);
}
