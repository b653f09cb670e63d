package unnamed;

/** A listener of task events; it receives no callbacks yet. */
public interface TaskEventListener
{
}
