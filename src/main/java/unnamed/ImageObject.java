/*
 * Stores an image item: the bitmap, a position and a rectangle, each kept by reference as passed,
 * so later changes to the caller's objects show here too.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

/** The item of an image. */
public class ImageObject extends LibraryItem
{
    private Bitmap image;
    private PointF position;
    private RectF rect;

    public void setImage(Bitmap image)
    {
        this.image = image;
    }

    public void setPosition(PointF position)
    {
        this.position = position;
    }

    public void setRect(RectF rect)
    {
        this.rect = rect;
    }
}
