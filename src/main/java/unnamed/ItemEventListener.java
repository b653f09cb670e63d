package unnamed;

/** An item moved in z-order on the S Pen canvas. */
public interface ItemEventListener
{
    void onItemChanged(LibraryItem item, boolean toBack);
}
