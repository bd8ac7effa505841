/*
 * Turns mouse drags into line strokes. A press with the required modifiers commits the document,
 * prepares the surface and starts a stroke. Each drag then draws from the last point to the new
 * one and flushes, and a release ends the stroke and notifies the canvas.
 */
package zaldatra;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

public final class DrawMouseAdapter extends ToolBase
{
	private PicCanvas canvas;
	private int lastX, lastY;
	private boolean dragging = false;

	public DrawMouseAdapter(int reqModifier, PicCanvas canvas)
	{
		super(reqModifier);
		this.lastY = this.lastX = -1;
		this.canvas = canvas;
	}
	
	public void mouseDragged(MouseEvent e)
	{
		if( !dragging ) return;
		zaldatra.CurveRenderer.drawLine(document, surface, lastX, lastY, e.getX(), e.getY());
		lastX = e.getX();
		lastY = e.getY();
		document.flush();
	}
	
	public void mousePressed(MouseEvent e)
	{
		int m = e.getModifiers();
		// When button 2 or 3 is held, button 1's bit is cleared, so such a press cannot meet a
		// button-1 requirement.
		if( (m & (InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK)) != 0 ) m &= ~InputEvent.BUTTON1_MASK;
		if( (m & requiredModifier) != requiredModifier ) return;
		
		document.commit();
		surface.prepare();

		dragging = true;
		lastX = e.getX();
		lastY = e.getY();
		surface.startStroke(document, lastX, lastY);
		document.flush();
	}
	
	public void mouseReleased(MouseEvent e)
	{
		if( dragging ){
			dragging = false;
			surface.release();
			canvas.notifyTool();
		}
	}
}
