/*
 * Picks a colour from the image when a mouse button is pressed with the required modifiers,
 * handing the press position to the app. It is its own mouse listener, offers no motion listener
 * and ignores surfaces, layer changes and activation, so its only working state is the modifier
 * mask and the app reference.
 */
package zaldatra;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

final public class ClickTool implements Tool, MouseListener
{
    private int modifierMask;
    private PaintSurface pendingSettings = null;
    private final PicApp app;

    public ClickTool(int modifierMask, PicApp app)
    {
        this.modifierMask = modifierMask;
        this.app = app;
    }

    public void clearHandlers()
    {
    }

    public MouseListener getMouseListener()
    {
        return this;
    }

    public MouseMotionListener getMouseMotionListener()
    {
        // PicCanvas.setTool passes this null to addMouseMotionListener, which AWT ignores for a
        // null listener.
        return null;
    }

    public void mouseClicked(MouseEvent me) {}

    public void mouseEntered(MouseEvent me) {}

    public void mouseExited(MouseEvent me)  {}

    public int getKind()
    {
        return 1;
    }

    public void mousePressed(MouseEvent me)
    {
			// Meta/Alt が押されているときは BUTTON1 をマスク判定から外す
        int mods = me.getModifiers();
        // In AWT, ALT_MASK equals BUTTON2_MASK and META_MASK equals BUTTON3_MASK, so a middle or
        // right press also drops the button-1 bit, and a mask containing BUTTON1_MASK then rejects
        // it.
        if ((mods & (java.awt.event.InputEvent.META_MASK | java.awt.event.InputEvent.ALT_MASK)) != 0) {
            mods &= ~java.awt.event.InputEvent.BUTTON1_MASK;
        }
        // Every bit of modifierMask must be set, while extra bits are allowed; with a mask of
        // SHIFT plus BUTTON1, a Ctrl+Shift left press still matches.
        if ((mods & modifierMask) != modifierMask)
            return;

        int x = me.getX();
        int y = me.getY();

        // When this listener is attached to PicCanvas, x and y have already been shifted by
        // PicCanvas.BORDER, so they are image coordinates.
        app.pickColorFromImage(x, y);
    }

    public void mouseReleased(MouseEvent me) {}

    public void reset() {}

    public void setModifierMask(int modMask)
    {
        modifierMask = modMask;
    }

    public void setSurface(PaintSurface surface)
    {
    }

    public void onLayerChanged(ImageBuffer layer) {
			
    }

    public void onActivate() {}

    public void onDeactivate() {}

    /**
     * Picking a colour changes no pixels, so there is nothing to undo.
     */
    public void undo() {}
}
