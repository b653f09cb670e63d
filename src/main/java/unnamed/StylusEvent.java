/*
 * Keeps the masked action of one MotionEvent, read once in from(), to answer which touch phase it
 * was. isMove and isDragging both test ACTION_MOVE. Other actions, such as a second finger's
 * ACTION_POINTER_DOWN or ACTION_CANCEL, make all four checks return false.
 */
package unnamed;

import android.view.MotionEvent;

/** The phase of a pen touch: down, move (dragging) or up. */
public final class StylusEvent
{
    private final int action;

    private StylusEvent(int action)
    {
        this.action = action;
    }

    public static StylusEvent from(MotionEvent event)
    {
        return new StylusEvent(event.getActionMasked());
    }

    public boolean isDown()
    {
        return action == MotionEvent.ACTION_DOWN;
    }

    public boolean isMove()
    {
        return action == MotionEvent.ACTION_MOVE;
    }

    public boolean isUp()
    {
        return action == MotionEvent.ACTION_UP;
    }

    public boolean isDragging()
    {
        return action == MotionEvent.ACTION_MOVE;
    }
}
