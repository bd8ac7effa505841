package zaldatra;

import java.awt.Dimension;
import java.awt.Rectangle;

/**
	AbstractBrush class は、size * size のマスクを ImageBuffer に
	押し当てて描画する Brush の基底クラスです。
	継承するクラスはマスクの生成と一画素の描画を実装します。
*/

public abstract class AbstractBrush implements PaintSurface {
	protected int size;
	/** size * size flags, row-major. */
	protected boolean[] mask;
	protected int color;
	/** One flag per page pixel: already drawn by moveStroke in this stroke. */
	protected boolean[] protect;

	/**
	 * The subclass sets size and calls updateMask() itself.
	 */
	protected AbstractBrush() {
	}

	protected AbstractBrush( int initialSize ) {
		size = initialSize;
		updateMask();
	}

	protected abstract void updateMask();

	/**
	 * Draws one pixel. anchor is the index into mask.
	 */
	protected abstract void paintPixel( int pixels[], int offset, int anchor );

	/**
	 * Draws one pixel and sets its protect flag.
	 */
	protected abstract void paintAndProtect( int pixels[], int offset, int anchor );

	public void startStroke( ImageBuffer source, int x, int y ) {
		stamp( source, x, y, false );
	}

	public void moveStroke( ImageBuffer source, int x, int y ) {
		stamp( source, x, y, true );
	}

	/**
	 * Stamps the mask centred on (x,y), clipped to the page, and marks the stamped rectangle dirty.
	 */
	private void stamp( ImageBuffer source, int x, int y, boolean protecting ) {
		int width = source.getWidth();
		int height = source.getHeight();
		int[] pixels = source.getPixels();
		if ( protecting && (protect == null || protect.length != pixels.length) )
			protect = new boolean[pixels.length];

		int left = x - size / 2;
		int top = y - size / 2;
		for ( int j = 0; j < size; j++ ) {
			int py = top + j;
			if ( py < 0 || py >= height ) continue;
			for ( int k = 0; k < size; k++ ) {
				int px = left + k;
				int anchor = j * size + k;
				if ( px < 0 || px >= width || !mask[anchor] ) continue;
				int offset = py * width + px;
				if ( !protecting ) {
					paintPixel( pixels, offset, anchor );
				} else if ( !protect[offset] ) {
					paintAndProtect( pixels, offset, anchor );
				}
			}
		}
		source.markDirty( new Rectangle( left, top, size, size ) );
	}

	public boolean[] getFlags() { return protect; }

	public boolean[] getMask() { return mask; }

	public void setMask( boolean pattern[] ) { mask = pattern; }

	public Dimension getBrushSize() { return new Dimension( size, size ); }

	public Dimension getBrushBounds() { return new Dimension( size, size ); }

	/**
	 * A new size rebuilds the mask.
	 */
	public void setBrushSize( Dimension d ) {
		size = d.width;
		updateMask();
	}

	public void setColor( int color ) {
		this.color = color;
	}

	/**
	 * Plain brushes read nothing beside the page, so there is nothing to fetch.
	 */
	public void prepare() {
	}

	/**
	 * Ends the stroke: the protect flags are cleared for the next one.
	 */
	public void release() {
		if ( protect != null ) {
			for ( int i = 0; i < protect.length; i++ ) protect[i] = false;
		}
	}
}
