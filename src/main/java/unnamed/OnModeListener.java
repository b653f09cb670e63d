package unnamed;

/** Text settings changed on the S Pen canvas. */
public interface OnModeListener
{
    void onPenAlphaChanged(int alignment);

    void onPenColorChanged(int color);

    void onPenNameChanged(String fontName);

    void onPenSizeChanged(int size);

    void onPenStyleChanged(int style);
}
