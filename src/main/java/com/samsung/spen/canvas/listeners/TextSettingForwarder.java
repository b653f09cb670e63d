/*
 * Routes setting-change callbacks from the drawing library to three listeners on the owning view.
 * Text callbacks go to textListener, pen callbacks to penSettingsListener, and h(int) to
 * historyListener. Each forwarder checks its target for null on every call, and coded style and
 * alignment values pass through ObjectConverter before delivery.
 */
package com.samsung.spen.canvas.listeners;

import android.text.Layout;

import com.samsung.sdraw.PenSettingInfo;
import com.samsung.sdraw.SettingChangedListener;

final class TextSettingForwarder implements SettingChangedListener
{
    TextSettingForwarder(SpenCanvasView view)
    {
        owner = view;
    }

    @Override
    public final void a(boolean visible)
    {
        if (owner.textListener != null)
            owner.textListener.onVisibilityChanged(visible);
    }

    @Override
    public final void d(int styleFlags)
    {
        if (owner.textListener != null)
            owner.textListener.onStyleFlagsChanged(styleFlags);
    }

    @Override
    public final void a()
    {
        if (owner.textListener != null)
        {
            // Instead of taking values from the callback, this reads color and alpha from the
            // view's current pen settings; nothing is sent if those settings are null.
            PenSettingInfo penSettings = owner.getPenSettingInfo();
            if (penSettings != null)
            {
                int color = penSettings.getColor();
                int alpha = penSettings.getAlpha();
                owner.textListener.onAlphaChanged(alpha);
                // Alpha is reported first. It is then shifted into the top byte and ORed with the
                // color, so alpha 0x80 and color 0x00FF00 give 0x8000FF00; any bits the color
                // already has above bit 23 stay set.
                owner.textListener.onColorChanged(alpha << 24 | color);
            }
        }
    }

    @Override
    public final void a(int textStyleBase)
    {
        if (owner.textListener != null)
        {
            // The library's style code is mapped by ObjectConverter.textStyle before the listener
            // sees it.
            int textStyle = ObjectConverter.textStyle(textStyleBase);
            owner.textListener.onTextStyleChanged(textStyle);
        }
    }

    @Override
    public final void c(int textFontSize)
    {
        if (owner.textListener != null)
            owner.textListener.onFontSizeChanged(textFontSize);
    }

    @Override
    public final void b(int penColor)
    {
        if (owner.textListener != null)
            owner.textListener.onColorChanged(penColor);
    }

    @Override
    public final void f(int penSize)
    {
        if (owner.penSettingsListener != null)
            owner.penSettingsListener.onPenSizeChanged(penSize);
    }

    @Override
    public final void a(String fontName)
    {
        if (owner.penSettingsListener != null)
            owner.penSettingsListener.onPenNameChanged(fontName);
    }

    @Override
    public final void g(int penColor)
    {
        if (owner.penSettingsListener != null)
            owner.penSettingsListener.onPenColorChanged(penColor);
    }

    @Override
    public final void e(int fontStyleBase)
    {
        if (owner.penSettingsListener != null)
        {
            int fontStyle = ObjectConverter.styleFlags(fontStyleBase);
            owner.penSettingsListener.onPenStyleChanged(fontStyle);
        }
    }

    @Override
    public final void a(Layout.Alignment aligment)
    {
        if (owner.penSettingsListener != null)
        {
            int alignmentCode = ObjectConverter.alignmentCode(aligment);
            // The alignment is mapped to an integer code and delivered through the pen listener's
            // onPenAlphaChanged.
            owner.penSettingsListener.onPenAlphaChanged(alignmentCode);
        }
    }

    @Override
    public final void h(int penSize)
    {
        // The only callback routed to historyListener; the value reaches it unchanged.
        if (owner.historyListener != null)
            owner.historyListener.onValueChanged(penSize);
    }

    private SpenCanvasView owner;
}
