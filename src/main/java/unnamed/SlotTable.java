/*
 * Fills a fixed array of ten SlotEntry objects, indices 0 to 9, once during construction.
 */
package unnamed;

public final class SlotTable
{
    private SlotEntry[] slots;
         
    public SlotTable()
    {
        initialize();
    }
    
    private void initialize()
    {
        slots = null;
        slots = new SlotEntry[10];
        
        for(int i=0; i<slots.length; i++)
        {
            slots[i] = new SlotEntry(this);
        }
    }
}
