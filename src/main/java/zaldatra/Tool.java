package zaldatra;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
	Tool interface は、PicCanvas の各スロットに置かれ、マウスで
	ImageBuffer に描画する道具の共通インターフェースです。
*/

public interface Tool {

	MouseListener getMouseListener();

	/**
	 * May return null when the tool needs no motion events.
	 */
	MouseMotionListener getMouseMotionListener();

	/**
	 * The tool leaves its canvas slot.
	 */
	void clearHandlers();

	void setSurface( PaintSurface surface );

	void onLayerChanged( ImageBuffer layer );

	/**
	 * Called by PicCanvas.setTool once the settings and the page are set.
	 */
	void onActivate();

	/**
	 * Another command changed the page, so any unfinished stage is dropped.
	 */
	void reset();

	/**
	 * 0 or 1 lets PicApp enable the pen-mode slot.
	 */
	int getKind();

	/**
	 * Undoes the last drawing action on the page.
	 */
	void undo();
}
