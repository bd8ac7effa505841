package zaldatra;

final public class EllipseTool extends DragShapeTool
{
    public EllipseTool(int modifierMask)
    {
        super(modifierMask);
    }

    /**
     * Draws the outline of the ellipse inscribed in the dragged rectangle.
     */
    public void drawShape(int startX, int startY, int lastX, int lastY)
    {
        CurveRenderer.drawEllipse(document, surface, startX,  startY, lastX, lastY);
    }

}
