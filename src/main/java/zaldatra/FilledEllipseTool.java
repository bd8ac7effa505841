package zaldatra;

/**
	FilledEllipseTool class は、ドラッグ中と確定時とで異なる線描を行う
	DragShapeTool です。
*/

public final class FilledEllipseTool extends DragShapeTool {
	public FilledEllipseTool(int requiredModifier){
		super(requiredModifier);
	}

	public void drawShape( int startX, int startY, int endX, int endY ) {
		CurveRenderer.fillEllipse( document, surface, startX, startY, endX, endY );
	}

	/**
	 * The preview while dragging uses drawEllipse. The final stroke on release uses
	 * fillEllipse.
	 */
	public void drawDragShape(int startX, int startY, int endX, int endY ) {
		CurveRenderer.drawEllipse( document, surface, startX, startY, endX, endY );
	}
}
