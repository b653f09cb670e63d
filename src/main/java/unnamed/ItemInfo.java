/*
 * Read-only description of an item: its label, width and height.
 */
package unnamed;

public interface ItemInfo
{	
    public String getLabel();	
    
    public int getWidth();	
    
    public int getHeight();	
}
