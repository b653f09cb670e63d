/*
 * Base drag listener that redraws the view when a drag is dropped (action 3) or ends (action 4).
 * It returns true for actions 1 to 6, the standard DragEvent actions, so the view keeps receiving
 * a drag it saw start. Any other action code returns false.
 */
package unnamed;

import android.view.DragEvent;
import android.view.View;

public abstract class InvalidatingDragListener implements View.OnDragListener
{
	@Override
	public boolean onDrag(View view, DragEvent event)
	{
		boolean result = true;
		
		switch(event.getAction())
        {
            case 3:  
            {
            	view.invalidate();
                break;
            }
             
            case 4:
            {
            	view.invalidate();
                break;
            }
               
            case 1:    
            case 2:
            case 5:
            case 6:
            	break;
            
            default:
            	result = false;
            	break;
        }       
        
        return result;
    }
}
