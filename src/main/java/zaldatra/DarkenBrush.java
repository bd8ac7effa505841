/*
 * Darkens pixels under a round brush by subtracting, per channel, how far the brush colour is from
 * white. Each pixel is touched at most once until release clears the visited flags.
 */
package zaldatra;

/**
	DarkenBrush class は、AbstractBrush を継承し、下の色から
	描画色の補色分を差し引いて暗くする Brush のクラスです。
*/

public final class DarkenBrush extends AbstractBrush {
	private int redDelta;
	private int greenDelta;
	private int blueDelta;

	private boolean visited[] = null;

	public DarkenBrush( int initialSize, int width, int height) {
		super( initialSize );
		// visited is indexed by the same offset as the layer pixels, so width*height must cover
		// every offset painted.
		visited = new boolean[width * height];
	}


	protected void updateMask(){
		// 正円のマスクを生成する
		mask = new boolean[size * size];
		double radius2 = Math.pow(size / 2.0, 2.0);
		int count = 0;

		double origin = (size - 1) / 2.0;

		double dy2;
		for(int j=0; j<size; j++){
			dy2 = Math.pow(j - origin, 2.0);
			for(int k=0; k<size; k++){
				mask[count++] =
					Math.pow(k - origin, 2.0) + dy2 < radius2;
			}
		}
	}

	public void setColor( int color ) {
		super.setColor( color );
		// The deltas stay in channel position; colour 0x3366CC gives 0xCC0000, 0x9900 and 0x33, so
		// a white pixel ends up as the brush colour itself.
		redDelta = 0xFF0000 - (this.color&0xFF0000);
		greenDelta = 0xFF00 - (this.color&0xFF00);
		blueDelta = 0xFF - (this.color&0xFF);

	}

	// 各画素は一ストロークにつき一度だけ暗くする。
	// 透明な画素は白として扱う。

	protected void paintPixel(
		int pixels[], int offset, int anchor
	) {
		if ( visited[offset] ) return;

		visited[offset] = true;
		int old = pixels[offset];
		// Zero (empty) pixels count as white, so they take the brush colour.
		if( old == 0 ) old = 0x00FFFFFF;

		int r = (old&0xFF0000) - redDelta;
		int g = (old&0xFF00) - greenDelta;
		int b = (old&0xFF) - blueDelta;

		if( r < 0 ) r = 0;
		if( g < 0 ) g = 0;
		if( b < 0 ) b = 0;

		pixels[offset] = 0xFF000000 | r | g | b;
	}


	protected void paintAndProtect(
		int pixels[],int offset, int anchor
	) {
		protect[offset] = true;
		paintPixel(pixels,offset,anchor);
	}

	public void release() {
		for ( int i = 0; i < visited.length; i++ )
			visited[i] = false;
	}
}
