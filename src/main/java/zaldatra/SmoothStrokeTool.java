package zaldatra;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
	SmoothStrokeTool class は、ドラッグした点をエルミート曲線でつなぎ、
	なめらかなフリーハンドの線を描く Tool です。
	各点の接線は前後の点から求めます。
*/

public final class SmoothStrokeTool extends ToolBase {
	/** Points closer than this to the last one are skipped, so the curve smooths the jitter. */
	private static final int MIN_STEP = 6;

	private final Vector points = new Vector();
	/** Index of the last point the drawn stroke reaches. */
	private int drawn;
	private boolean dragging = false;

	public SmoothStrokeTool( int requiredModifier ) {
		super( requiredModifier );
	}

	public void mousePressed( MouseEvent e ) {
		if ( !accepts( e ) ) return;

		document.commit();
		surface.prepare();
		dragging = true;
		points.removeAllElements();
		points.addElement( new Point( e.getX(), e.getY() ) );
		drawn = 0;
		// drawHermiteCurve never plots its start point.
		surface.startStroke( document, e.getX(), e.getY() );
		document.flush();
	}

	public void mouseDragged( MouseEvent e ) {
		if ( !dragging ) return;
		Point last = point( points.size() - 1 );
		if ( last.distance( e.getX(), e.getY() ) < MIN_STEP ) return;

		points.addElement( new Point( e.getX(), e.getY() ) );
		// A segment is drawn once the point after its end is known, for the end's tangent.
		drawSegments( points.size() - 2 );
		document.flush();
	}

	public void mouseReleased( MouseEvent e ) {
		if ( !dragging ) return;
		dragging = false;
		if ( !point( points.size() - 1 ).equals( e.getPoint() ) )
			points.addElement( e.getPoint() );
		drawSegments( points.size() - 1 );
		document.flush();
		surface.release();
	}

	private Point point( int i ) {
		return (Point) points.elementAt( i );
	}

	private void drawSegments( int upTo ) {
		for ( ; drawn < upTo; drawn++ ) {
			CurveRenderer.drawHermiteCurve( document, surface,
				point( drawn ), point( drawn + 1 ), tangent( drawn ), tangent( drawn + 1 ) );
		}
	}

	/**
	 * Unit tangent at point i, along the chord between its neighbours.
	 */
	private Vector2D tangent( int i ) {
		Point before = point( Math.max( i - 1, 0 ) );
		Point after = point( Math.min( i + 1, points.size() - 1 ) );
		Vector2D v = new Vector2D( after.x - before.x, after.y - before.y );
		v.normalize();
		return v;
	}
}
