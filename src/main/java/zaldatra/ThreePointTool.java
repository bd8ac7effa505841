package zaldatra;

/**
	ThreePointTool class は、3 点を通る曲線を描く Tool です。
	1 回目のドラッグで両端を、2 回目のドラッグで曲線が通る点を決めます。
*/

public final class ThreePointTool extends CurveTool {

	public ThreePointTool( int requiredModifier ) {
		super( requiredModifier, 2 );
	}

	protected void placePoint( int stage, int x, int y ) {
		if ( stage == 0 ) {
			super.placePoint( stage, x, y );
			return;
		}
		// The quadratic curve through (x,y) at t=1/2 has its control point at
		// q = 2(x,y) - (p0+p3)/2; the cubic one puts its control points 2/3 of the way to q.
		double qx = 2 * x - (control[0].x + control[3].x) / 2.0;
		double qy = 2 * y - (control[0].y + control[3].y) / 2.0;
		control[1].setLocation( control[0].x + (qx - control[0].x) * 2 / 3,
			control[0].y + (qy - control[0].y) * 2 / 3 );
		control[2].setLocation( control[3].x + (qx - control[3].x) * 2 / 3,
			control[3].y + (qy - control[3].y) * 2 / 3 );
	}
}
