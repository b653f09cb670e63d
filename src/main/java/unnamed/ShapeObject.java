/*
 * Stores a shape item's bounds, colour and type; the RectF is kept by reference, so edits to the
 * caller's rectangle show here.
 */
package unnamed;

import android.graphics.RectF;

/** The item of a shape. */
public class ShapeObject extends LibraryItem
{
    private RectF bounds;
    private int color;
    private int shapeType;

    public void setBounds(RectF bounds)
    {
        this.bounds = bounds;
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    public void setShapeType(int shapeType)
    {
        this.shapeType = shapeType;
    }
}
