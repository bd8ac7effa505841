package zaldatra;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
	SelectionTool class は、ドラッグで矩形を選択し、選択範囲の中から
	始めたドラッグでその画素を移動する Tool です。
	選択範囲の枠はプレビューとして描き、revert で消します。
	移動した跡は 0 (透明) になります。
*/

public final class SelectionTool extends ToolBase {
	/** The selected rectangle while one is held, else null. */
	private Rectangle selection = null;
	private int startX;
	private int startY;
	private boolean selecting = false;
	private boolean moving = false;

	public SelectionTool( int requiredModifier ) {
		super( requiredModifier );
	}

	public void mousePressed( MouseEvent e ) {
		if ( !accepts( e ) ) return;
		startX = e.getX();
		startY = e.getY();

		if ( selection != null && selection.contains( startX, startY ) ) {
			moving = true;
			return;
		}
		// A press outside drops the selection and starts a new one.
		dropSelection( true );
		document.commit();
		selecting = true;
		drawOutline( startX, startY );
	}

	public void mouseDragged( MouseEvent e ) {
		if ( selecting ) {
			drawOutline( e.getX(), e.getY() );
		} else if ( moving ) {
			moveSelection( e.getX() - startX, e.getY() - startY );
		}
	}

	public void mouseReleased( MouseEvent e ) {
		int x = e.getX();
		int y = e.getY();
		if ( selecting ) {
			selecting = false;
			Rectangle r = document.clipToBounds( new Rectangle( Math.min( startX, x ), Math.min( startY, y ),
				Math.abs( x - startX ) + 1, Math.abs( y - startY ) + 1 ) );
			if ( (x == startX && y == startY) || r.isEmpty() ) {
				document.revert();
				document.flush();
			} else {
				selection = r;
				drawOutline( x, y );
			}
		} else if ( moving ) {
			moving = false;
			moveSelection( x - startX, y - startY );
			selection = null;
		}
	}

	private void drawOutline( int x, int y ) {
		document.revert();
		surface.prepare();
		CurveRenderer.drawRectOutline( document, surface, startX, startY, x, y );
		surface.release();
		document.flush();
	}

	/**
	 * Shows the selected pixels moved by (dx,dy) over the page as it was committed, with 0 left
	 * behind. Pixels of value 0 are transparent and do not cover the page.
	 */
	private void moveSelection( int dx, int dy ) {
		document.revert();
		int width = document.getWidth();
		int[] pixels = document.getPixels();
		int[] lifted = new int[selection.width * selection.height];
		for ( int j = 0, i = 0; j < selection.height; j++ ) {
			int p = document.indexOf( selection.x, selection.y + j );
			for ( int k = 0; k < selection.width; k++, i++, p++ ) {
				lifted[i] = pixels[p];
				pixels[p] = 0;
			}
		}
		Rectangle target = new Rectangle( selection );
		target.translate( dx, dy );
		target = document.clipToBounds( target );
		for ( int j = 0; j < target.height; j++ ) {
			int from = (target.y + j - selection.y - dy) * selection.width + target.x - selection.x - dx;
			int p = (target.y + j) * width + target.x;
			for ( int k = 0; k < target.width; k++, from++, p++ ) {
				if ( lifted[from] != 0 ) pixels[p] = lifted[from];
			}
		}
		document.markDirty( new Rectangle( selection ) );
		if ( !target.isEmpty() ) document.markDirty( target );
		document.flush();
	}

	/**
	 * Drops the selection; with revert its outline is taken back too.
	 */
	private void dropSelection( boolean revert ) {
		if ( revert && (selection != null || selecting || moving) ) {
			document.revert();
			document.flush();
		}
		selection = null;
		selecting = false;
		moving = false;
	}

	/**
	 * Another command changed the page: the selection is dropped.
	 */
	public void reset() {
		dropSelection( false );
	}

	/**
	 * Another tool takes the slot: the outline is taken back.
	 */
	public void clearHandlers() {
		dropSelection( true );
		super.clearHandlers();
	}

	public void onLayerChanged( ImageBuffer document ) {
		dropSelection( false );
		super.onLayerChanged( document );
	}

	public void undo() {
		dropSelection( false );
		super.undo();
	}
}
