/*
 * A BlendBrush whose blend weight for each pixel is drawn again from Random on every stamp, so
 * passing over one spot keeps changing it. During moveStroke only mask cells at maxWeight paint,
 * and those pixels stay protected until release.
 */
package zaldatra;

import java.util.Random;

/**
	NoiseEffect class は、BlendBrush と同じく描画色へブレンドしますが、
	画素ごとにウエイトを乱数で変えて、まだらな描画を行う Brush です。
*/

public final class NoiseEffect extends BlendBrush {
	private final Random random = new Random();

	public NoiseEffect( int size, PicCanvas view ) {
		super( size, view );
	}

	// 0 からマスクのウエイトまでの乱数でブレンドする
	protected void paintPixel( int pixels[], int offset, int anchor ) {
		int weight = random.nextInt( weights[anchor] + 1 );
		pixels[offset] = blendPixel( pixels, offset, color, weight );
	}

	protected void paintAndProtect( int pixels[], int offset, int anchor ) {
		if ( weights[anchor] == maxWeight ) {
			paintPixel( pixels, offset, anchor );
			protect[offset] = true;
		}
	}
}
