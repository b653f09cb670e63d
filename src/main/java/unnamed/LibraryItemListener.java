package unnamed;

/** The items of the S Pen canvas objects: added or selected, changed, removed, moved in z-order, cleared. */
public interface LibraryItemListener
{
    void onItemAdded(LibraryItem item, boolean created, boolean selected);

    void onItemAddedChecked(LibraryItem item, boolean created, boolean selected, boolean removed);

    void onItemUpdated(LibraryItem item, boolean created, boolean selected);

    void onItemInserted(LibraryItem item, boolean toBack);

    boolean canFillWithImage(ImageLibraryItem item);

    void onLibraryToggled(boolean cleared);
}
