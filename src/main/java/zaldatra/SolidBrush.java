/*
 * Round brush that writes its colour straight into each masked pixel, optionally marking it
 * protected.
 */
package zaldatra;

/**
	SolidBrush class は、AbstractBrush を継承し、円形のマスクを
	単色で塗る Brush のクラスです。
*/

public final class SolidBrush extends AbstractBrush {

	public SolidBrush( int initialSize ) {
		super( initialSize );
	}


	protected void updateMask(){
		// 正円のマスクを生成する
		mask = new boolean[size * size];
		// A cell is inside when its squared distance from the grid centre is below (size/2)^2; for
		// size 4 the corners (4.5) fall out and k=1, j=0 (2.5) stays in.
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

	protected void paintPixel( int pixels[], int offset, int anchor ) {
		pixels[offset] = color;
	}


	protected void paintAndProtect( int pixels[],int offset, int anchor ) {
		pixels[offset] = color;
		protect[offset] = true;
	}
}
