/*
 * Table entry whose constructor takes its SlotTable and keeps nothing.
 */
package unnamed;

public final class SlotEntry
{
    public SlotEntry(SlotTable table)
    {  
    }    
}
