/*
 * Confirmation dialog that shows a preview of the picture about to be posted, built from a raw
 * pixel array.
 */
package zaldatra;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.MemoryImageSource;

import jalvelia.colorpicker.ImageComponent;
import jalvelia.colorpicker.MessageDialog;

/**
	PostConfirmDialog class は、投稿する絵を表示して
	投稿の確認を求めるダイアログです。
*/
public class PostConfirmDialog extends MessageDialog {
	private Image previewImage;

	public PostConfirmDialog( Component parent, int[] pixels, int width, int height ) {
		super( parent, "絵の投稿の確認", "描いた絵を投稿します。よろしいですか？", STYLE_CANCEL );

		// Convert a pixel array into an image.
		previewImage = createImage(
			new MemoryImageSource( width, height, pixels, 0, width ) );

		// init view layout
		add( new ImageComponent( previewImage ) );
	}

	public void dispose() {
		super.dispose();

		if ( previewImage != null ) {
			previewImage.flush();
			previewImage = null;
		}
	}
}
