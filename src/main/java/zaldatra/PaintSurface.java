/*
 * Contract for brushes that paint strokes into an ImageBuffer and take a mask, size and colour;
 * tools wrap each drawing step in prepare and release.
 */
package zaldatra;

import java.awt.Dimension;

/**
	PaintSurface interface は、ImageBuffer への描画を行う
	Brush の共通インターフェースです。
*/

interface PaintSurface {

	void startStroke( ImageBuffer source, int x, int y );

	void moveStroke( ImageBuffer source, int x, int y );


	boolean[] getFlags();

	boolean[] getMask();
	Dimension getBrushSize();
	public Dimension getBrushBounds();

	void setColor( int color );
	void setMask( boolean pattern[] );
	void setBrushSize( Dimension size );


	/**
		描画前に Brush の準備を行います。
	*/
	void prepare();

	void release();
}
