/*
 * Lets the user pick a color by hue and saturation on a two-dimensional palette, with brightness
 * chosen on a gauge drawn below it and, below that, two swatches for the new and the original
 * color. A mouse press chooses a region and sets dragMode. Drags and the release then move
 * selectorX, selectorY or valueX, clamp them, and recompute color from them through HSBtoRGB.
 * Registered ValueListeners get a ColorEvent on release, on a press of the no-color swatch, or
 * whenever a caller invokes notifyListeners. setColor works the other way, mapping an RGB value
 * back to palette and gauge positions.
 */
package jalvelia.colorpicker;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;
import java.util.Enumeration;
import java.util.Vector;

/*
 * 2次元色選択画面．
 * マウス操作によって選択された色に対応するHSV (Hue, Saturation, Value) の
 * うち，Hue (色相) とSaturation (彩度) を選択するパレットを提供する．
 *
 * Value (明度) はパレットの下のゲージで選択する．
 */
public final class ColorPicker extends Component {
        /**
         * Holds ValueListener objects in registration order; addListener keeps duplicates out.
         */
        private Vector  listeners = new Vector();       // リスナーのリスト

        /**
         * Cached palette drawn at full brightness; it is built on first paint and dropped by
         * invalidate, so the next paint rebuilds it.
         */
        private Image   image = null;

        private int     width;                          // パレットの幅
        private int     height;                         // パレットの高さ

        /**
         * Palette pixel of the marker: x maps to hue, and y maps to saturation with the top row as
         * full saturation.
         */
        private int     selectorX;                      // 選択場所
        private int     selectorY;
        /**
         * The brightness gauge position, passed as the third HSB argument.
         */
        private int     valueX;                           // 明度
        /**
         * Selector position saved when a palette press starts, so restoreSelection can hold one
         * axis at its earlier value.
         */
        private int     oldX;                           // ドラッグ前の値
        private int     oldY;
        private int     color;                          // 選択された色
        /**
         * When false, the marker rings on palette and gauge lose their inner ring, and a double
         * ring is drawn on the new-color swatch instead.
         */
        private boolean exactMatch;                     // 選択位置が色に正確に対応していれば true
        private int     originalColor;                  // もともとの色
        /**
         * Set by setColor(0); color is then 0, the palette and gauge markers get single rings, and
         * a None marker appears on the right swatch.
         */
        private boolean noColor;                        // 色なしが選ばれた場合は true
        private final int       MARKER_RADIUS = 6;
        /**
         * 0 while dragging on the palette, 1 while dragging on the brightness gauge.
         */
        private int     dragMode;                       // ドラッグ中でなければ -1

        public ColorPicker(int w, int h)
        {
                width = w;
                height = h;
                selectorX = selectorY = valueX = oldX = oldY = 0;
                // At selectorY 0 and valueX 0, computeColor also yields black (brightness 0), so
                // the starting exactMatch of true holds.
                color = Color.black.getRGB();
                exactMatch = true;
                dragMode = -1;

                // Enabling these events without a registered listener is what makes
                // processMouseEvent and processMouseMotionEvent receive them.
                enableEvents(AWTEvent.MOUSE_EVENT_MASK |
                             AWTEvent.MOUSE_MOTION_EVENT_MASK);
        }

        public void     addListener(ValueListener listener)
        {
                if (!listeners.contains(listener))
                        listeners.addElement(listener);
        }

        /**
         * Pulls positions back inside the palette and gauge after a drag or release that ends
         * outside the component; for example, with width 100 a release at x 130 leaves selectorX
         * or valueX at 99.
         */
        private final void      clampPosition()
        {
                if (selectorX < 0)
                        selectorX = 0;
                else if (selectorX >= width)
                        selectorX = width - 1;

                if (selectorY < 0)
                        selectorY = 0;
                else if (selectorY >= height)
                        selectorY = height -1;

                if (valueX < 0)
                        valueX = 0;
                else if (valueX >= width)
                        valueX = width - 1;
        }

        /**
         * Sends the current color, 0 when no color is chosen, in a fresh ColorEvent to each
         * listener in registration order.
         */
        public void     notifyListeners()
        {
                // リスナーに変更を通知する
                Enumeration     en = listeners.elements();

                while (en.hasMoreElements()) {
                        ValueListener   listener =
                                        (ValueListener)en.nextElement();
                        listener.valueChanged(new ColorEvent(this, color));
                }
        }

        /*
         * RGB からHSV (Hue, Saturation, Value) を表す x,y で表される座標系
         * への変換を行なう．
         * 変換には java.awt.Color クラスが提供しているクラスメソッドが
         * 利用される．
         *
         * @param rgb           Color.getRGB()が返すRGB値
         * @return              HSVの各座標を表す配列．
         *                      0  : 色相 (x 座標)
         *                      1  : 彩度 (y 座標)
         *                      2  : 明度 (ゲージの x 座標)
         */
        private final int[]     toHsbIndices(int rgb)
        {
                int     result[] = new int[3];

                // Unpacks the red, green and blue bytes; the alpha byte plays no part.
                float   hsv[] = Color.RGBtoHSB((rgb >> 16) & 0xff,
                                               (rgb >> 8) & 0xff,
                                               rgb & 0xff,
                                               null);

                // Scales each HSB part from 0..1 onto 0..width-1 or 0..height-1 and rounds by
                // adding 0.5 before truncating; with width 101, hue 0.333 gives 33.3 + 0.5 = 33.8,
                // so x is 33.
                result[0] = (int)(hsv[0] * (width - 1) + 0.5f);
                // This saturation index counts up from the bottom row; setColor flips it into
                // selectorY.
                result[1] = (int)(hsv[1] * (height - 1) + 0.5f);
                result[2] = (int)(hsv[2] * (width - 1) + 0.5f);
                return result;
        }

        public Dimension        getMaximumSize()
        {
                return getMinimumSize();
        }

        /**
         * The extra height holds the gauge and the two swatch rows, which end at height + 30; the
         * minimum, preferred and maximum sizes are all this one fixed size.
         */
        public Dimension        getMinimumSize()
        {
                return new Dimension(width,
                                     height + 24
                                     + MARKER_RADIUS);
        }

        public Dimension        getPreferredSize()
        {
                return getMinimumSize();
        }

        /*
         * 選択された位置からRGB値を求める．
         *
         * @return              RGB値
         */
        private final int       computeColor()
        {
                // Inverse of toHsbIndices: x over width-1 is hue, the flipped y over height-1 is
                // saturation, and valueX over width-1 is brightness. For example, on a 100x100
                // palette, selector (0, 0) with valueX 99 gives hue 0, saturation 1 and brightness
                // 1, which is pure red 0xffff0000.
                return Color.
                        HSBtoRGB((float)selectorX / (width - 1),
                                 (float)(height - 1 - selectorY)
                                 / (height - 1),
                                 (float)valueX / (width - 1))
                        | 0xff000000;   // 不透明ビット
        }

        /*
         * 選択された色を返す．
         *
         * @return              選択された色
         */
        public final int        getColor()
        {
                return color;
        }

        /**
         * Drops the cached palette whenever layout is invalidated, so the next paint renders it
         * again at the current width and height.
         */
        public void     invalidate()
        {
                super.invalidate();

                if (image != null) {
                        image.flush();
                        image = null;
                }
        }

        /*
         * パレットを描く
         */
        private void    renderPalette()
        {
                // Each pixel uses the same mapping as computeColor but with brightness fixed at
                // 1.0, so the palette shows the brightest version of every hue and saturation.
                int     pixels[] = new int[width * height];
                int     indx = 0;

                for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                                pixels[indx++] = ( Color.
                                        HSBtoRGB((float)x / (width - 1),
                                                 (float)(height - 1 - y) / (height - 1),
                                                 1.0f) | 0xff000000 );
                        }
                }

                // Pixels are row-major with a scan width equal to width; setAnimated(false) marks
                // the source as a single static frame.
                MemoryImageSource       mis = new MemoryImageSource(width, height, pixels, 0, width);
                mis.setAnimated(false);

                Image           generated = createImage(mis);
                // The generated image is copied into an offscreen image and then flushed, so only
                // the offscreen copy is kept in image.
                image = createImage(width, height);
                Graphics        g = image.getGraphics();

                try {
                        g.drawImage(generated, 0, 0, null);
                } finally {
                        g.dispose();
                }

                generated.flush();
        }

        public void     paint(Graphics g)
        {
                if (image == null)
                        renderPalette();

                g.drawImage(image, 0, 0, null);

                for (int i = 0; i < width; i++) {
                        g.setColor(Color.
                                   getHSBColor((float)selectorX / (width - 1),
                                               (float)(height - 1 - selectorY)
                                               / (height - 1),
                                               (float)i / (width - 1)));
                        g.drawLine(i, height + 1,
                                   i, height + 1 + 12 + 1);
                }

                // 変更前の色をパレットの右半分に描く
		g.setColor(new Color(originalColor));
		// The swatch row starts at height + 16, just below the gauge, and is 14 pixels tall.
		g.fillRect(width / 2, height + 1 + 12 + 2 + 1,
			   width / 2, 14);

                // 新しく選択された色をパレットの左半分に描く
		if (!noColor)
			g.setColor(new Color(color));
		// With noColor set, the graphics color is still originalColor from the step above, so the
		// left swatch also shows the original color.
		g.fillRect(0, height + 1 + 12 + 2 + 1,
			   width / 2, 14);

                g.setColor(Color.black);
                // XOR mode inverts whatever lies under the rings, so they stay visible on any
                // color.
                g.setXORMode(Color.white);

                // The clip is saved so each marker can be confined to its own region and the clip
                // restored afterwards.
                Shape   saved = g.getClip();

                // パレット部の選択色を示すマーカーを描く
		g.clipRect(0, 0, width, height);
		// Clipping to the palette keeps a ring near the bottom edge from spilling into the gauge.
		g.drawArc(selectorX - MARKER_RADIUS,
			  selectorY - MARKER_RADIUS,
			  MARKER_RADIUS * 2,
			  MARKER_RADIUS * 2,
			  0, 360);
		// The smaller inner ring doubles the outline only when the positions reproduce color
		// exactly.
		if (exactMatch && !noColor) {
			g.drawArc(selectorX - (MARKER_RADIUS - 1),
				  selectorY - (MARKER_RADIUS - 1),
				  (MARKER_RADIUS - 1) * 2,
				  (MARKER_RADIUS - 1) * 2,
				  0, 360);
		}
		g.setClip(saved);

                // ゲージ部の選択色を示すマーカーを描く
		g.clipRect(0, height + 1, width, 12 + 1);
		// The top of the gauge ring sits at the gauge's top edge, and the ring is clipped to the
		// gauge rows.
		g.drawArc(valueX - MARKER_RADIUS, height + 1,
			  MARKER_RADIUS * 2, MARKER_RADIUS * 2,
			  0, 360);
		if (exactMatch && !noColor) {
			g.drawArc(valueX - (MARKER_RADIUS - 1), height + 1 + 1,
				  (MARKER_RADIUS - 1) * 2,
				  (MARKER_RADIUS - 1) * 2,
				  0, 360);
		}
		g.setClip(saved);

                // 選択色見本にマーカーを描く
		if (!exactMatch && !noColor) {
			// On an inexact match, a double ring centered on the left swatch shows that the
			// palette and gauge positions only approximate color.
			g.drawArc(width / 4 - MARKER_RADIUS,
				  height + 1 + 12 + 3,
				  MARKER_RADIUS * 2,
				  MARKER_RADIUS * 2,
				  0, 360);
			g.drawArc(width / 4 - MARKER_RADIUS + 1,
				  height + 2 + 12 + 3,
				  (MARKER_RADIUS - 1) * 2,
				  (MARKER_RADIUS - 1) * 2,
				  0, 360);
		}

                // Noneマーカーを描く
		if (noColor) {
			// Double ring at the center of the right swatch; a press on that half of the swatch
			// row is also what selects no color.
			g.drawArc(width * 3 / 4 - MARKER_RADIUS,
				  height + 1 + 12 + 3,
				  MARKER_RADIUS * 2,
				  MARKER_RADIUS * 2,
				  0, 360);
			g.drawArc(width * 3 / 4 - MARKER_RADIUS + 1,
				  height + 2 + 12 + 3,
				  (MARKER_RADIUS - 1) * 2,
				  (MARKER_RADIUS - 1) * 2,
				  0, 360);
		}
        }

        /**
         * A press chooses a region: the palette starts dragMode 0, the gauge starts dragMode 1,
         * and the right half of the swatch row (y from height + 15 up to height + 27) selects no
         * color and notifies at once. The release applies the final position and then notifies
         * listeners.
         */
        public void     processMouseEvent(MouseEvent me)
        {
                int     x = me.getX();
                int     y = me.getY();

                switch (me.getID()) {
                case MouseEvent.MOUSE_PRESSED:
                        if (dragMode == -1) {
                                if (x >= 0 && x < width &&
                                    y >= 0 && y < height) {
                                        exactMatch = true;
					noColor = false;
                                        // The previous position is saved before moving, so Ctrl or
                                        // Shift held on this press can keep an axis at its old
                                        // value.
                                        oldX = selectorX;
                                        oldY = selectorY;
                                        selectorX = x;
                                        selectorY = y;
                                        dragMode = 0;
                                        restoreSelection(me.getModifiers());
                                } else if (x >= 0 && x < width &&
                                           height + 1 <= y &&
                                           y < height + 1 +
                                           12 + 1) {
                                        exactMatch = true;
					noColor = false;
                                        valueX = x;
                                        dragMode = 1;
				} else if (width / 2 <= x && x < width &&
					   height + 3 + 12 <= y &&
					   y < height + 3 + 24) {
					// setColor(0) sets noColor and repaints; the palette and gauge positions stay
					// where they were.
					setColor(0);
					notifyListeners();
					break;
				} else {
					// Presses outside every region leave the selection as it is.
					break;
				}
                                // Listeners are told only on release.
                                clampPosition();

                                // From here on, color follows the positions again, and exactMatch
                                // was set true, so the inner marker rings come back.
                                color = computeColor();
                                repaint();
                        }
                        break;

                case MouseEvent.MOUSE_RELEASED:
                        if (dragMode != -1) {
                                if (dragMode == 0) {
                                        // Release coordinates may lie outside the palette;
                                        // clampPosition below pulls them back to the nearest edge.
                                        selectorX = x;
                                        selectorY = y;
                                        restoreSelection(me.getModifiers());
                                } else if (dragMode == 1) {
                                        valueX = x;
                                }
                                // Resetting to -1 lets the next press start a new drag; a release
                                // with no drag in progress is ignored.
                                dragMode = -1;
                                clampPosition();

                                color = computeColor();

                                repaint();

                                // リスナーに変更を通知する
                                notifyListeners();
                        }
                        break;
                }

                // Passing the event on keeps it flowing to any MouseListener added through the
                // Component API.
                super.processMouseEvent(me);
        }

        public void     processMouseMotionEvent(MouseEvent me)
        {
                int     x = me.getX();
                int     y = me.getY();

                switch (me.getID()) {
                case MouseEvent.MOUSE_DRAGGED:
                        // Drags update the position and color and repaint, but listeners hear
                        // nothing until release.
                        if (dragMode != -1) {
                                if (dragMode == 0) {
                                        selectorX = x;
                                        selectorY = y;
                                        restoreSelection(me.getModifiers());
                                } else if (dragMode == 1) {
                                        valueX = x;
                                }
                                clampPosition();

                                color = computeColor();

                                repaint();
                        }
                        break;
                }

                super.processMouseMotionEvent(me);
        }

        public void     removeListener(ValueListener listener)
        {
                // Removes the first entry equal to listener; a listener that was never added is
                // ignored.
                int     indx = listeners.indexOf(listener);

                if (indx >= 0)
                        listeners.removeElementAt(indx);
        }

        /**
         * Ctrl keeps saturation (selectorY) at its value from before the press, and Shift keeps
         * hue (selectorX); for example, with selectorX at 10, a Shift-press at x 50 leaves the
         * marker at x 10, and with both keys held the marker stays at the old position.
         */
        private final void      restoreSelection(int modifiers)
        {
                if ((modifiers & MouseEvent.CTRL_MASK) != 0) {
                        selectorY = oldY;
                }
                if ((modifiers & MouseEvent.SHIFT_MASK) != 0) {
                        selectorX = oldX;
                }
        }

        /*
         * 色を設定する．色を設定することで，選択位置はその色に対応する場所に
         * 移動する．したがって，実行直後にgetColor()を呼ぶと，この引数colorと
         * 異なる値が返される可能性に注意すること．
         *
         * 色「なし」を選択するには，0を設定すればよい．
         *
         * @param c     選択する色
         */
        public final void       setColor(int c)
        {
		// 0 is reserved for no color; opaque black arrives as 0xff000000 and so takes the other
		// branch.
		if (c == 0) {
			noColor = true;
			exactMatch = false;
			color = 0;
		} else {
			int[]   indices = toHsbIndices(c);

			selectorX = indices[0];
			// Flips the bottom-up saturation index into a top-down row.
			selectorY = height - 1 - indices[1];
			valueX = indices[2];
			color = c;
			noColor = false;

			// 色にとって最適な選択位置が選択されていれば true
			int     interpolated = computeColor();
			// Positions are rounded, and computeColor always forces alpha to 0xff, so the rebuilt
			// color can differ from c; for example, c of 0x80ff0000 rebuilds as 0xffff0000 and
			// exactMatch becomes false.
			exactMatch = (color == interpolated);
		}

                repaint();
        }

        /*
         * ダイアログボックスが生成された時に，現在の選択色を通知する．
         * getColor() で選択した色を得るときの，原画像の色となる．
         */
        public final void       setOriginalColor(int c)
        {
                // Only the right swatch reads originalColor; color and the positions stay
                // unchanged.
                originalColor = c;
                repaint();
        }
}
