package unnamed;

/** The undo/redo history of the S Pen canvas changed. */
public interface ActionListener
{
    void onAction();
}
