package unnamed;

/** Pen settings changed on the S Pen canvas. */
public interface ColorListener
{
    void onColorChanged(int color);

    void onStyleFlagsChanged(int styleFlags);

    void onAlphaChanged(int alpha);

    void onTextStyleChanged(int penType);

    void onFontSizeChanged(int size);

    void onVisibilityChanged(boolean visible);
}
