package zaldatra;

/**
	ShapeTool2 class は、ドラッグ中と確定時とで異なる線描を行う
	DragShapeTool です。
*/

public final class ShapeTool2 extends DragShapeTool {
	public ShapeTool2(int requiredModifier){
		super(requiredModifier);
	}

	public void drawShape( int startX, int startY, int endX, int endY ) {
		CurveRenderer.drawSmoothLineAlt( document, surface, startX, startY, endX, endY );
	}

	/**
	 * The preview while dragging uses drawSmoothLine. The final stroke on release uses
	 * drawSmoothLineAlt.
	 */
	public void drawDragShape(int startX, int startY, int endX, int endY ) {
		CurveRenderer.drawSmoothLine( document, surface, startX, startY, endX, endY );
	}
}
