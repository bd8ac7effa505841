package zaldatra;

final public class SelectionStrokeTool extends DragShapeTool
{
    public SelectionStrokeTool(int modifierMask)
    {
        super(modifierMask);
    }

    /**
     * Draws a smoothed line between the given start and end points.
     */
    public void drawShape(int startX, int startY, int lastX, int lastY)
    {
        CurveRenderer.drawSmoothLine(document, surface, startX,  startY, lastX, lastY);
    }

}
