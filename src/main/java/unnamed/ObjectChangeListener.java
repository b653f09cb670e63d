package unnamed;

/** An object picked up by a long press on the S Pen canvas, and moved. */
public interface ObjectChangeListener
{
    void onObjectMoved(float dx, float dy);

    void onObjectChanged();
}
