package zaldatra;

import java.awt.Point;
import java.awt.event.MouseEvent;

/**
	CurveTool class は、3 回のドラッグでベジエ曲線を描く Tool です。
	1 回目で両端を、2 回目と 3 回目で二つの制御点を決めます。
	各ドラッグの間は、commit 時の状態へ revert してから曲線を描き直します。
*/

public class CurveTool extends ToolBase {
	private static final int SUBDIVISIONS = 32;

	/** end point, control point, control point, end point */
	protected final Point[] control = { new Point(), new Point(), new Point(), new Point() };
	/** Drags done for the curve being drawn; 0 when no curve is unfinished. */
	protected int stage = 0;
	private final int stages;
	private boolean dragging = false;

	public CurveTool( int requiredModifier ) {
		this( requiredModifier, 3 );
	}

	protected CurveTool( int requiredModifier, int stages ) {
		super( requiredModifier );
		this.stages = stages;
	}

	/**
	 * Places the point that the drag of the given stage moves. Until a control point is set it
	 * lies on the end point, so the first drag shows a straight line.
	 */
	protected void placePoint( int stage, int x, int y ) {
		switch ( stage ) {
		case 0:
			control[3].setLocation( x, y );
			control[1].setLocation( control[0] );
			control[2].setLocation( x, y );
			break;
		case 1:
			control[1].setLocation( x, y );
			control[2].setLocation( x, y );
			break;
		default:
			control[2].setLocation( x, y );
			break;
		}
	}

	public void mousePressed( MouseEvent e ) {
		if ( !accepts( e ) ) return;

		// 新しい曲線の前に commit し、undo と revert の戻り先にする
		if ( stage == 0 ) {
			document.commit();
			control[0].setLocation( e.getX(), e.getY() );
		}
		dragging = true;
		drawPreview( e.getX(), e.getY() );
	}

	public void mouseDragged( MouseEvent e ) {
		if ( dragging ) drawPreview( e.getX(), e.getY() );
	}

	public void mouseReleased( MouseEvent e ) {
		if ( !dragging ) return;
		dragging = false;
		drawPreview( e.getX(), e.getY() );
		// The curve is final after the last stage.
		stage = (stage + 1) % stages;
	}

	private void drawPreview( int x, int y ) {
		placePoint( stage, x, y );
		document.revert();
		surface.prepare();
		CurveRenderer.drawBezierCurve( document, surface, control, SUBDIVISIONS );
		surface.release();
		document.flush();
	}

	/**
	 * Drops the unfinished curve; with revert its preview is taken back too.
	 */
	private void dropStage( boolean revert ) {
		if ( revert && (stage != 0 || dragging) ) {
			document.revert();
			document.flush();
		}
		stage = 0;
		dragging = false;
	}

	/**
	 * Another command changed the page: the unfinished curve stays as drawn.
	 */
	public void reset() {
		dropStage( false );
	}

	/**
	 * Another tool takes the slot: no half-drawn curve is left.
	 */
	public void clearHandlers() {
		dropStage( true );
		super.clearHandlers();
	}

	public void onLayerChanged( ImageBuffer document ) {
		dropStage( false );
		super.onLayerChanged( document );
	}

	public void undo() {
		dropStage( false );
		super.undo();
	}
}
