package zaldatra;

/**
	EraserBrush class は、円形のマスクの画素を 0 (透明) に戻す
	消しゴムの Brush です。
*/

public final class EraserBrush extends AbstractBrush {

	public EraserBrush( int size ) {
		super( size );
	}

	protected void updateMask() {
		// 正円のマスクは SolidBrush と同じ
		mask = new SolidBrush( size ).getMask();
	}

	protected void paintPixel( int pixels[], int offset, int anchor ) {
		pixels[offset] = 0;
	}

	protected void paintAndProtect( int pixels[], int offset, int anchor ) {
		pixels[offset] = 0;
		protect[offset] = true;
	}
}
