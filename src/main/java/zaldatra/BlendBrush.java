/*
 * Paints a soft round brush that mixes the brush colour into the existing pixels instead of
 * replacing them. updateMask builds a circular mask and a weight for each mask cell, full inside a
 * central circle and fading toward the rim. paintPixel passes that weight to blendPixel. Zero
 * pixels fall back to the composite snapshot and the background colour that prepare captures.
 */
package zaldatra;

import java.awt.Dimension;

/**
	BlendBrush class は、AbstractBrush を継承し、自身が所有する
	canvas の内容にブレンド描画を施す Brush のクラスです。
*/

public class BlendBrush extends AbstractBrush {

	/** ブレンド強度 */
	protected int strength;
	/** 最大ブレンド値 */
	protected int maxWeight;
	/** ウエイト値 */
	protected int[] weights;
	/** 中央円とブラシ半径の比 */
	protected double edgeRatio;

	/** 親 canvas */
	protected PicCanvas view;

	/** 背景のピクセルデータを控えておく int[]。 */
	protected int[] backgroundPixels;
	protected int backgroundRgb;

	public BlendBrush(int initSize, PicCanvas view){
		size = initSize;

		this.view = view;

		strength = 0x3333;
		maxWeight = 21845;
		edgeRatio = 0.2;

		updateMask();
	}

	protected int blendPixel(int pixels[], int offset, int color, int mask) {
		int 	bg = pixels[offset]; // bg.rgb
		// A zero layer pixel counts as empty: the composite pixel at the same offset is used
		// instead, and if that is also zero or there is no snapshot, the background colour.
		if ( bg == 0 ) {
			if ( backgroundPixels != null ) {
				bg = backgroundPixels[offset];
				if ( bg == 0 ) bg = backgroundRgb;

			} else bg = backgroundRgb;
		}

		if( color == 0 ) {
			if ( backgroundPixels != null ) {
				color = backgroundPixels[offset];
				if ( color == 0 ) color = backgroundRgb;

			} else color = backgroundRgb;
		}

		// ratio and inv share the scale 1<<20; with setStrength(1.0) (strength 65536) at a full
		// weight of 21845, ratio = 65536*21845>>12 = 349520, about a third, and inv =
		// 1048576-349520 = 699056.
		int ratio = strength*mask>>12;
		int inv = (1<<12)*(1<<8) - ratio;

		// Each channel's weighted sum is shifted so it lands in its own byte (red by >>12<<8,
		// green by >>12, blue by >>20), and the masks drop the fraction bits; alpha is always
		// forced to 0xff.
		return  0xff000000 |
			((bg&0xff0000)>>16)*inv+((color&0xff0000)>>16)*ratio>>12<<8&0xff0000 |
			((bg&0xff00)>>8)*inv+((color&0xff00)>>8)*ratio>>12&0xff00 |
			(bg&0xff)*inv+(color&0xff)*ratio>>20&0xff;
	}

	public boolean[] getMask(){ return mask; }
	public Dimension getBrushSize() { return new Dimension( size, size ); }
	public Dimension getBrushBounds() { return new Dimension( size, size ); }


	protected void updateMask() {

		mask = new boolean[size * size];

		// 正円を生成
		double outerRadius = size / 2.0;
		double innerRadius = outerRadius * edgeRatio;
		double outerRadius2 = outerRadius * outerRadius;
		double innerRadius2 = innerRadius * innerRadius;
		double origin = (size - 1) / 2.0;

		int count = 0;
		double dy2;
		for ( int j = 0; j < size; j++ ) {
			double dy = j - origin;
			dy2 = dy * dy;
			for ( int k = 0; k < size; k++ ) {
				double dx = k - origin;
				double dx2 = dx * dx;
				mask[count++] = dx2 + dy2 < outerRadius2;
			}
		}

		weights = new int[size * size];

		// 中央円の内側は最大ウエイト、外側は外周に向けて減衰させる
		count = 0;

 		for ( int j = 0; j < size; j++ ) {
			double dy = j - origin;
			dy2 = dy * dy;
			for ( int k = 0; k < size; k++ ) {
				if ( mask[count] ) {
					double dx = k - origin;
					double dx2 = dx * dx;

					if ( dx2 + dy2 < innerRadius2 )
						weights[count] = maxWeight ;
					else {
						// Weight falls linearly with squared distance between the two circles; for
						// size 10 (outer radius 5, inner 1, origin 4.5) the cell k=7, j=4 has
						// dx2+dy2 = 6.5 and gets (int)(21845*18.5/24) = 16838.
						weights[count ] =
							(int)( maxWeight *
							(outerRadius2 - (dx2+dy2)) / (outerRadius2 - innerRadius2 ));
					}
				}
				count++;
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// public
	//////////////////////////////////////////////////////////////////////////
	/** ブレンド強度を設定します。 */
	public void setStrength( double strength ) {
		// 16 ビットの固定小数点に変換する
		this.strength = (int) (strength * (1<<12) * (1<<4) + 0.5);
	}



	// ブレンド色を計算し、その rgb 値のみを設定する。
	protected void paintPixel( int pixels[], int offset, int anchor ) {
		pixels[offset] = blendPixel( pixels, offset, color, weights[anchor] );
	}

	protected void paintAndProtect( int pixels[], int offset, int anchor ) {
		// Only full-weight cells of the central circle are painted and marked protected; the soft
		// rim is skipped here.
		if ( weights[anchor] == maxWeight ) {
			pixels[offset] = blendPixel( pixels, offset, color, weights[anchor] );
			protect[offset] = true;
		}
	}


	////////////////////////////////////////////////////////////////////////
	// 背景ピクセルの取得と解放
	////////////////////////////////////////////////////////////////////////
	public void prepare() {
		backgroundPixels = view.getCompositePixels();
		backgroundRgb = view.getBackground().getRGB();
	}

	public void release() {
		backgroundPixels = null;
	}
}
