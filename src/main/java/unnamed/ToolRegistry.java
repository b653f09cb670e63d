/*
 * TaskEventListener holding a default BaseTool and nineteen CanvasTool fields, all starting null.
 * The constructor takes a Context and assigns none of them, so code that reads a field after
 * construction gets null.
 */
package unnamed;

import android.content.Context;

public final class ToolRegistry implements TaskEventListener
{
    private BaseTool defaultTool = null;
    private CanvasTool penTool = null;
    private CanvasTool eraserTool = null;
    private CanvasTool pencilTool = null;
    private CanvasTool highlighterTool = null;
    private CanvasTool brushTool = null;
    private CanvasTool markerTool = null;
    private CanvasTool crayonTool = null;
    private CanvasTool lassoTool = null;
    private CanvasTool rulerTool = null;
    private CanvasTool textTool = null;
    private CanvasTool shapeTool = null;
    private CanvasTool imageTool = null;
    private CanvasTool stickerTool = null;
    private CanvasTool fillTool = null;
    private CanvasTool selectTool = null;
    private CanvasTool zoomTool = null;
    private CanvasTool handTool = null;
    private CanvasTool stampTool = null;
    private CanvasTool blurTool = null;
    
    public ToolRegistry(Context context)
    {
    }
}
