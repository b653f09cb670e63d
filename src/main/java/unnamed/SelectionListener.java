/*
 * ItemList that also accepts an item info source and a view event handler.
 */
package unnamed;

import com.samsung.spen.canvas.listeners.ViewEventHandler;

public interface SelectionListener extends ItemList
{
	public void setInfoSource(ItemInfo itemInfo);	
	
    public void setSettingsCallback(ViewEventHandler callback);
}
