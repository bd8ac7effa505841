/*
 * Base for tools that draw a shape from the press point to the current mouse point. A press that
 * passes the modifier check records the start, commits the document and starts a stroke. Each drag
 * reverts the document and previews via drawDragShape; the release reverts again and draws the
 * final shape via drawShape, always between surface.prepare and release.
 */
package zaldatra;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
	DragShapeTool は、マウスのドラッグで始点と終点を決めて
	図形を描く Tool の基底クラスです。
	継承するクラスは drawShape() を実装します。
*/

public abstract class DragShapeTool extends ToolBase {
	protected int startX;
	protected int startY;
	protected boolean dragging;

	protected DragShapeTool(int requiredModifier){
		super(requiredModifier);
		dragging = false;
		startY = -1;
		startX = -1;
	}

	public abstract void drawShape( int x0, int y0, int x1, int y1 );

	/**
	 * Preview hook for drags; subclasses may override it to preview differently from the final
	 * drawShape.
	 */
	public void drawDragShape(int x0, int y0, int x1, int y1 ) {
		drawShape( x0, y0, x1, y1 );
	}

	public void clearHandlers() {
		dragging = false;
		if ( !pending ) return;

		pending = false;
	}

	public void mouseDragged( MouseEvent e ) {
		int mods = e.getModifiers();
		if ( !dragging ) return;

		document.revert();

		// shift キーが押されている場合は縦・横・斜めに揃える
		int x = e.getX();
		int y = e.getY();
		// Snapping uses dX/dY: start (10,10) and point (14,20) give 0.4, so x becomes 10
		// (vertical); point (16,20) gives 0.6, so x becomes 20 (diagonal); above 2 the line turns
		// horizontal.
		if ( (mods & InputEvent.SHIFT_MASK) != 0 ) {
			int dX = Math.abs( startX-x );
			int dY = Math.abs( startY-y );
			// When dY is 0 the ratio is infinite or NaN, and both fall through to the horizontal
			// branch.
			float tan = (float)dX/dY;

			if ( tan < 0.5 ) {
				x = startX;
			} else if ( tan >= 0.5f && tan < 1.0 ) {
				if ( startX-x < 0 ) x = startX+dY;
				else x = startX-dY;
			} else if ( tan >= 1.0f && tan <= 2.0 ) {
				if ( startY-y < 0 ) y = startY+dX;
				else y = startY-dX;
			} else {
				y = startY;
			}
		}

		surface.prepare();

		drawDragShape( startX, startY, x, y );

		surface.release();

		document.flush();
	}

	public void mousePressed( MouseEvent e ) {
		int mods = e.getModifiers();

		// While button 2 or 3 is down the button-1 bit is dropped, so a tool requiring button 1
		// ignores those presses.
		if ( (mods & (InputEvent.BUTTON3_MASK|InputEvent.BUTTON2_MASK)) != 0 ) {
			mods &= ~(InputEvent.BUTTON1_MASK);
		}

		if ( (mods & requiredModifier) != requiredModifier ) {
			return;
		}

		dragging = true;
		startX = e.getX();
		startY = e.getY();

		// ポストされた道具があれば先に commit しておく
		document.commit();

		surface.prepare();

		surface.startStroke( document, startX, startY );

		surface.release();

		document.flush();
	}

	public void mouseReleased( MouseEvent e ) {
		if ( dragging ) {



			document.revert();

			// shift key が押されている場合は縦・横・斜めに揃える
			int x = e.getX();
			int y = e.getY();
			if ( (e.getModifiers() & InputEvent.SHIFT_MASK) != 0 ) {
				int dX = Math.abs( startX-x );
				int dY = Math.abs( startY-y );
				float tan = (float)dX/dY;

				if ( tan < 0.5 ) {
					x = startX;
				} else if ( tan >= 0.5f && tan < 1.0 ) {
					if ( startX-x < 0 ) x = startX+dY;
					else x = startX-dY;
				} else if ( tan >= 1.0f && tan <= 2.0 ) {
					if ( startY-y < 0 ) y = startY+dX;
					else y = startY-dX;
				} else {
					y = startY;
				}
			}

			surface.prepare();

			drawShape( startX, startY, x, y );

			surface.release();

			document.flush();
		}
		dragging = false;
	}

	public void onActivate() {
		if ( document == null || surface == null ) return;

		dragging = false;
		pending = true;
	}

}
