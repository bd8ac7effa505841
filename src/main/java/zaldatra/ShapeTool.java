package zaldatra;

/**
 * drawShape fills the rectangle, while drawDragShape only draws its outline.
 */
final public class ShapeTool extends DragShapeTool
{

    public ShapeTool(int modifierMask)
    {
        super(modifierMask);
    }

    public void drawShape(int startX, int startY, int lastX, int lastY)
    {
        CurveRenderer.fillRect(document, surface, startX, startY, lastX, lastY);
    }

    public void drawDragShape(int startX, int startY, int lastX, int lastY)
    {
        CurveRenderer.drawRectOutline(document, surface, startX, startY, lastX, lastY);
    }

}
