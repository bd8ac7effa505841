/*
 * Draws freehand strokes: a qualifying press starts a stroke at the press point, each drag draws a
 * segment from the previous point to the new one, and release ends it. The dragging flag keeps
 * drags after a rejected press from drawing, and lastX and lastY carry the previous point between
 * events.
 */
package zaldatra;

import java.awt.event.MouseEvent;

public class DragTool extends ToolBase
{
    private int lastX;
    private int lastY;
    private boolean dragging = false;
		
    public DragTool(int modifierMask)
    {
        super(modifierMask);
        // -1 means no point yet; a qualifying press overwrites both before any drag reads them.
        lastY = -1;
        lastX = -1;
    }

    public void mouseDragged(MouseEvent me)
    {
        if (!dragging)
            return;
			
        CurveRenderer.drawLine(document, surface, lastX, lastY, me.getX(), me.getY());
        lastX = me.getX();
        lastY = me.getY();
        // Flushing after every segment lets each piece of the stroke show while the mouse is still
        // moving.
        document.flush();
    }

    public void mousePressed(MouseEvent me) {
			// Meta/Alt が押されているときは BUTTON1 をマスク判定から外す（ClickTool と同じ挙動）
        int mods = me.getModifiers();
        if ((mods & (java.awt.event.InputEvent.META_MASK | java.awt.event.InputEvent.ALT_MASK)) != 0) {
            mods &= ~java.awt.event.InputEvent.BUTTON1_MASK;
        }
        if ((mods & requiredModifier) != requiredModifier)
            return;

        // As in PicCanvas.clearLayer, the document is committed before any pixels change.
        document.commit();
        surface.prepare();
        dragging = true;
        lastX = me.getX();
        lastY = me.getY();
        surface.startStroke(document, lastX, lastY);
        document.flush();
    }

    public void mouseReleased(MouseEvent me)
    {
        // This runs even when the press was rejected, so surface.release can be called without a
        // matching startStroke.
        dragging = false;
        surface.release();
    }
}
