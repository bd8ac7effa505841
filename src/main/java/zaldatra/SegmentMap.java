/*
 * Keeps copies of Segments both in insertion order and per row, so clip can cut a new span against
 * only the spans already stored on its row.
 */
package zaldatra;

import java.util.Enumeration;

import jalvelia.util.ObjectVector;

/**
	SegmentMap class は、Segment を行ごとにまとめて保持します。
*/

final class SegmentMap {
	private ObjectVector allSegments;
	private ObjectVector[] rowSegments;

	private int width;
	private int height;

	SegmentMap(int width,int height){
		this.width = width;
		this.height = height;

		allSegments = new ObjectVector();
		// Rows start without a list; addSegment creates one on first use, and a row must be below
		// height.
		rowSegments = new ObjectVector[height];
		for(int j=0; j<height; j++) rowSegments[j] = null;
	}

	void addSegment( Segment segment ) {
		int row = segment.getRow();

		if ( rowSegments[row] == null )
			rowSegments[row] = new ObjectVector( 5 );

		// 複製を保持する
		Segment seg = new Segment( segment );
		rowSegments[row].addElement( seg );
		allSegments.addElement( seg );
	}


	Segment[] getSegments() {
		Segment[] segs = new Segment[allSegments.getSize()];
		allSegments.copyInto( segs );

		return segs;
	}


	// 同じ行に登録済みの Segment を差し引いた残りを返す。
	Segment clip( Segment one ) {
		ObjectVector lines = rowSegments[one.getRow()];

		if ( lines == null ) return one;

		Enumeration enumerator = lines.elements();
		while( enumerator.hasMoreElements() ) {
			// subtract changes one in place; a null result means the span is fully covered, and
			// null is returned.
			one = one.subtract( (Segment) enumerator.nextElement() );
			if ( one == null ) break;
		}
		return one;
	}
}
