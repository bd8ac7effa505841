package zaldatra;

final public class LineTool extends DragShapeTool
{

    public LineTool(int modifierMask)
    {
        super(modifierMask);
    }

    // starts the stroke at the anchor point before drawing the line
    public void drawShape(int startX, int startY, int lastX, int lastY)
    {
        // Every call restarts the stroke at the press point this.startX, this.startY.
        surface.startStroke(document, this.startX, this.startY);
        CurveRenderer.drawLine(document, surface, startX,  startY, lastX, lastY);
    }

}
