package unnamed;

/** A listener of a task's state; it receives no callbacks yet. */
public interface StateListener
{
}
