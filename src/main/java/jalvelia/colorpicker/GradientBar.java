/*
 * Draws a horizontal strip that blends linearly from startColor on the left to endColor on the
 * right, cached in an offscreen image that is rebuilt when imageValid is false. A left press or
 * drag picks the blended color under the pointer, hands it to the ColorPicker made opaque, and
 * notifies the picker's listeners. A right press instead copies the picker's current color into
 * the start or end color, depending on which half of the strip was hit.
 */
package jalvelia.colorpicker;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * GradientBar.java
 *
 * ２色間を補間するグラデーションバー.
 */
public final class GradientBar extends Component {
        private ColorPicker     picker;
        /**
         * The constructor replaces these defaults with its arguments, which are kept as given,
         * while setStartColor and setEndColor force alpha to 0xff.
         */
        private int             startColor = 0xffff0040;
        private int             endColor   = 0xff00ffc0;
        /**
         * Width the offscreen image was created with; mouse positions are mapped against it, so it
         * stays 0 until the first paint.
         */
        private int             imageWidth;
        /**
         * 0 during a left-button drag, -1 otherwise.
         */
        private int             dragState;
        private Image           image;
        private boolean         imageValid;

        /**
         * GradientBar オブジェクトを生成する.
         *
         * @param picker        グラデーションのターゲットとなる ColorPicker
         */
        public GradientBar(ColorPicker picker, int color0, int color1)
        {
                this.picker = picker;
		startColor	= color0;
		endColor	= color1;
                dragState = -1;
                enableEvents(AWTEvent.MOUSE_EVENT_MASK |
                             AWTEvent.MOUSE_MOTION_EVENT_MASK);
                image = null;
                imageValid = false;
        }

	/**
	 * Linear blend of each byte, alpha included: param 0 gives startColor, param range gives
	 * endColor, and positions outside that span are clamped to the nearer end. For example, with
	 * range 79 and param 40, a red going from 0xff to 0x00 becomes 255 * 39 / 79 = 125.
	 */
	private final int	interpolate(int param, int range)
	{
		if (param < 0)
			param	= 0;
		else if (param > range)
			param	= range;

		int	sa0	= (startColor >> 24) & 0xff;
		int	sr0	= (startColor >> 16) & 0xff;
		int	sg0	= (startColor >> 8) & 0xff;
		int	sb0	= startColor & 0xff;

		int	sa1	= (endColor >> 24) & 0xff;
		int	sr1	= (endColor >> 16) & 0xff;
		int	sg1	= (endColor >> 8) & 0xff;
		int	sb1	= endColor & 0xff;

		int	a, r, g, b;

		int	remaining	= range - param;

		// Integer division truncates, so blended values round down.
		a	= (sa0 * remaining + sa1 * param) / range;
		if (a > 0xff)
			a = 0xff;
		r	= (sr0 * remaining + sr1 * param) / range;
		if (r > 0xff)
			r = 0xff;
		g	= (sg0 * remaining + sg1 * param) / range;
		if (g > 0xff)
			g = 0xff;
		b	= (sb0 * remaining + sb1 * param) / range;
		if (b > 0xff)
			b = 0xff;

		return (a << 24) | (r << 16) | (g << 8) | b;
	}

        public Dimension        getMaximumSize()
        {
                return getMinimumSize();
        }

        public Dimension        getMinimumSize()
        {
                // Fixed at 80 by 18 pixels; returned for the minimum, preferred and maximum size.
                return new Dimension(80, 18);
        }

        public Dimension        getPreferredSize()
        {
                return getMinimumSize();
        }


        public void     invalidate()
        {
                super.invalidate();
                // Dropping the image on invalidate lets the next paint recreate it at the current
                // size and reset imageWidth.
                imageValid = false;

                if (image != null) {
                        image.flush();
                        image = null;
                }
        }

        public void     paint(Graphics g)
        {
                if (!imageValid)
                        updateImage();
                g.drawImage(image, 0, 0, null);
        }

        /**
         * バックバッファのグラデーションイメージを更新する.
         */
        public final void       updateImage()
        {
                // バックバッファの作成
                Dimension       size = getSize();
                // The image is reused while it exists, and imageWidth changes only here, so a
                // resize without invalidate keeps the old width.
                if (image == null) {
                        image = createImage(size.width, size.height);
                        imageWidth = size.width;
                }
                Graphics        g = image.getGraphics();

                try {
                        for (int i = 0; i < imageWidth; i++) {
				// Column 0 gets startColor and column imageWidth - 1 gets endColor.
				int	color	= interpolate(i, imageWidth - 1);

				// new Color(int) ignores the alpha byte, so the strip is always drawn opaque.
				g.setColor(new Color(color));

                                g.drawLine(i, 0, i, size.height - 1);
                        }
                } finally {
                        g.dispose();
                }
                imageValid = true;
        }

        /**
         * マウスイベント処理
         */
        protected void  processMouseEvent(MouseEvent me)
        {
                int     x = me.getX();

                switch (me.getID()) {
                case MouseEvent.MOUSE_PRESSED:
			int	modi = me.getModifiers();
			// Right button: a press on the left half stores the picker's color as the start color,
			// a press on the right half as the end color; a picker color of 0 (no color) becomes
			// opaque black.
			if ((modi & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
				if (x < imageWidth / 2)
					setStartColor(picker.getColor());
				else
					setEndColor(picker.getColor());
			} else {
				// Any other button starts a drag and applies the color under the pointer at once.
				dragState = 0;
				int	color = interpolate(x, imageWidth - 1);
				picker.setColor(color | 0xff000000);
				picker.notifyListeners();
			}
                        break;

                case MouseEvent.MOUSE_RELEASED:
                        if (dragState == 0) {
				dragState = -1;
                                        // interpolate clamps a release outside the strip to the
                                        // nearer end color.
                                        int     color = interpolate(x, imageWidth - 1);

				picker.setColor(color | 0xff000000);
				picker.notifyListeners();
                        }
                        break;

                // Events other than press and release return without being consumed.
                default:
                        return;
                }

                me.consume();
        }

        /**
         * マウスモーションイベント処理
         */
        protected void  processMouseMotionEvent(MouseEvent me)
        {
                int     x = me.getX();
                int     modi = me.getModifiers();

                switch (me.getID()) {
                case MouseEvent.MOUSE_DRAGGED:
                        // Every drag step updates the picker and notifies its listeners.
                        if (dragState == 0) {
				int	color = interpolate(x, imageWidth - 1);
				picker.setColor(color | 0xff000000);
				picker.notifyListeners();
                        }

                        me.consume();
                        break;

                default:
                        return;
                }
        }

        public final void       setStartColor(int color)
        {
		// Forcing alpha keeps the blend opaque; marking the image stale makes the next paint
		// redraw it.
		startColor = color | 0xff000000;

                imageValid = false;
                repaint();
        }

        public final void       setEndColor(int color)
        {
		endColor = color | 0xff000000;

                imageValid = false;
                repaint();
        }
}
