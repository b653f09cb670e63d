/*
 * Ordered list of LibraryItem objects, with lookup by index or by item, insert, update, remove,
 * clear and refresh; insertItem returns a LibraryItem and removeItem reports success.
 */
package unnamed;

public interface ItemList
{  
    public int indexOf(LibraryItem item);
    
    public LibraryItem getItem(int index);
    
    public LibraryItem insertItem(LibraryItem item, boolean pageInserted);
    
    public void clear();
    
    public void refresh();
    
    public void updateItem(LibraryItem item, boolean pageChanged);
    
    public boolean removeItem(LibraryItem item);
}
