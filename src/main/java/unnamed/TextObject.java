/*
 * Stores a text box item for the S Pen canvas: the text, its size, colour, style, font name,
 * alignment and a RectF frame kept by reference. The two alignment values are only set together,
 * through setAlignment, and nothing checks their range.
 */
package unnamed;

import android.graphics.RectF;

/** The item of a text box. */
public class TextObject extends LibraryItem
{
    private float textSize;
    private String text;
    private int color;
    private RectF rect;
    private int horizontalAlignment;
    private int verticalAlignment;
    private int style;
    private String fontName;

    public void setTextSize(float textSize)
    {
        this.textSize = textSize;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    public void setRect(RectF rect)
    {
        this.rect = rect;
    }

    public void setAlignment(int horizontal, int vertical)
    {
        this.horizontalAlignment = horizontal;
        this.verticalAlignment = vertical;
    }

    public void setStyle(int style)
    {
        this.style = style;
    }

    public void setFontName(String fontName)
    {
        this.fontName = fontName;
    }
}
