/*
 * A DragShapeTool that hands the two dragged corners straight to CurveRenderer, so the outline
 * preview and the final filled rectangle cover the same corners on the current page.
 */
package zaldatra;

/**
 * drawShape fills the rectangle, while drawDragShape only draws its outline.
 */
final public class FilledRectangleTool extends DragShapeTool
{

    public FilledRectangleTool(int modifierMask)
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
