/*
 * Stores the settings and path of one pen stroke: colour, pen type, size, mode, a points array and
 * a pressures array. The setters keep the caller's arrays by reference, without copying them or
 * checking that their lengths match.
 */
package unnamed;

import android.graphics.PointF;

/** The item of a pen stroke. */
public class ImageLibraryItem extends LibraryItem
{
    private int color;
    private int penType;
    private float size;
    private PointF[] points;
    private float[] pressures;
    private int penMode;

    public void setColor(int color)
    {
        this.color = color;
    }

    public void setPenType(int penType)
    {
        this.penType = penType;
    }

    public void setSize(float size)
    {
        this.size = size;
    }

    public void setPoints(PointF[] points)
    {
        this.points = points;
    }

    public void setPressures(float[] pressures)
    {
        this.pressures = pressures;
    }

    public void setPenMode(int penMode)
    {
        this.penMode = penMode;
    }
}
