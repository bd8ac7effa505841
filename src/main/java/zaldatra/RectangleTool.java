package zaldatra;

/**
 * Outline of the dragged rectangle; FilledRectangleTool fills it.
 */
final public class RectangleTool extends DragShapeTool
{

    public RectangleTool(int modifierMask)
    {
        super(modifierMask);
    }

    public void drawShape(int startX, int startY, int lastX, int lastY)
    {
        CurveRenderer.drawRectOutline(document, surface, startX, startY, lastX, lastY);
    }

}
