package zaldatra;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

/**
	FillTool class は、押した画素と同じ値を持ち、上下左右につながった
	領域を現在の Brush で塗りつぶす Tool です。
	領域は行ごとの区間 (Segment) として求めます。
*/

public final class FillTool extends ToolBase {

	public FillTool( int requiredModifier ) {
		super( requiredModifier );
	}

	public void mousePressed( MouseEvent e ) {
		if ( !accepts( e ) ) return;
		int x = e.getX();
		int y = e.getY();
		if ( x < 0 || y < 0 || x >= document.getWidth() || y >= document.getHeight() ) return;

		Segment[] area = findArea( document, x, y );

		document.commit();
		// 一画素ずつ押し当てて、Brush の色や効果が領域ちょうどに収まるようにする
		Dimension size = surface.getBrushBounds();
		surface.setBrushSize( new Dimension( 1, 1 ) );
		surface.prepare();
		try {
			for ( int i = 0; i < area.length; i++ ) {
				int row = area[i].getRow();
				surface.startStroke( document, area[i].getStart(), row );
				CurveRenderer.drawLine( document, surface, area[i].getStart(), row, area[i].getEnd(), row );
			}
		} finally {
			surface.release();
			surface.setBrushSize( size );
		}
		document.flush();
	}

	/**
	 * The 4-connected area of pixels equal to the one at (x,y), one Segment per row span.
	 */
	static Segment[] findArea( ImageBuffer page, int x, int y ) {
		int width = page.getWidth();
		int height = page.getHeight();
		int[] pixels = page.getPixels();
		int target = pixels[page.indexOf( x, y )];

		SegmentMap map = new SegmentMap( width, height );
		RingQueue queue = new RingQueue();
		Segment first = span( pixels, width, target, x, y );
		map.addSegment( first );
		queue.offer( first );

		Segment s;
		while ( (s = queue.poll()) != null ) {
			for ( int row = s.getRow() - 1; row <= s.getRow() + 1; row += 2 ) {
				if ( row < 0 || row >= height ) continue;
				for ( int px = s.getStart(); px <= s.getEnd(); px++ ) {
					if ( pixels[row * width + px] != target ) continue;
					Segment found = span( pixels, width, target, px, row );
					px = found.getEnd();
					// Spans are whole runs, so a run already found clips to nothing.
					found = map.clip( found );
					if ( found != null ) {
						map.addSegment( found );
						queue.offer( found );
					}
				}
			}
		}
		return map.getSegments();
	}

	/**
	 * The whole run of target pixels in row that holds x.
	 */
	private static Segment span( int[] pixels, int width, int target, int x, int row ) {
		int offset = row * width;
		int start = x;
		while ( start > 0 && pixels[offset + start - 1] == target ) start--;
		int end = x;
		while ( end < width - 1 && pixels[offset + end + 1] == target ) end++;
		return new Segment( start, end, row );
	}
}
