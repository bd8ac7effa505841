/*
 * Shows a color as three boxes filled with its red, green and blue parts, each labeled with its 0
 * to 255 value drawn from a shared set of digit images. Dragging sideways in a box changes that
 * channel, and every change is pushed into the ColorPicker through setColor and notifyListeners.
 * The slider is itself a listener of that picker, so the picker's notifications, including the
 * ones the slider triggers, come back through valueChanged into setValue and a repaint.
 */
package jalvelia.colorpicker;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;

import jalvelia.util.IcsImageLoader;

public final class ColorSlider extends Component implements ValueListener {
        /**
         * Index of the last channel (blue); paint shifts by 8 * (MAX_CHANNEL_INDEX - i), so i 0 is
         * red.
         */
        private static final int        MAX_CHANNEL_INDEX = 2;

        /**
         * Current color; its alpha is 0xff, since both the constructor and setValue force it.
         */
        private int             value;
        /**
         * 0 for red, 1 for green, 2 for blue, and -1 when no drag is in progress.
         */
        private int             dragChannel;
        private int             dragStartX;
        private int             dragStartValue;
        private int             channelValue;
        private ColorPicker     picker;

        /**
         * Images of digits 0 to 9, shared by all instances and loaded once; null until loading
         * succeeds.
         */
        private static Image            digitImages[];
        private static int              digitWidth;
        private static int              digitHeight;

        public ColorSlider(ColorPicker picker)
        {
                this.picker = picker;

                // 数字イメージを取り出す
                synchronized(getClass()) {
                        // Locking on the class stops two sliders built at the same time from
                        // loading the digits twice; if loading fails, the trace is printed,
                        // digitImages stays null, and the next slider built tries again.
                        if (digitImages == null) {
                                Image   src = null;

                                try {
                                        src = IcsImageLoader.loadImagesFrom(this, "image/number.jpg")[0];

                                        // 画像のロード完了を待つ
                                        MediaTracker    mt = new MediaTracker(this);
                                        mt.addImage(src, 0);
                                        // Waiting for the whole strip is needed because loadDigits
                                        // reads its width and height, which are not known until
                                        // loading is done.
                                        mt.waitForID(0);

                                        loadDigits(src);
                                } catch(Exception e) {
                                        e.printStackTrace();
                                }

                                // The strip is flushed once the cropped digits exist; loadDigits
                                // already waited for those crops.
                                if (src != null)
                                        src.flush();
                        }
                }

                // Opaque black until the picker first reports a color.
                value = 0xff000000;

                // ColorPickerの値の変化を聞くようにする
                picker.addListener(this);

                dragChannel = -1;

                enableEvents(AWTEvent.MOUSE_EVENT_MASK |
                             AWTEvent.MOUSE_MOTION_EVENT_MASK);
        }

        /**
         * Writes channelValue into the dragged byte of value. Case 0 falls into case 1, so red is
         * shifted 16 bits, green 8, and blue (channel 2) not at all; for example, red with
         * channelValue 0x80 gets mask 0xff0000 and t 0x800000.
         */
        private void    applyChannel()
        {
                int     t = channelValue;
                int     mask = 0xff;

                switch (dragChannel) {
                case 0:
                        t <<= 8;
                        mask <<= 8;
                case 1:
                        t <<= 8;
                        mask <<= 8;
                        break;
                }

                value = (value & ~mask) | t;
        }

        private void    updateChannelFromX(int x)
        {
                // Every two pixels of sideways movement change the channel by one; starting at 100
                // with dragStartX 10, x 31 gives 100 + 21 / 2 = 110, and the result is clamped to
                // 0..255.
                channelValue = dragStartValue + ((x - dragStartX) / 2);
                if (channelValue < 0)
                        channelValue = 0;
                else if (channelValue > 0xff)
                        channelValue = 0xff;
        }

        public void     valueChanged(ColorEvent ce)
        {
                // Called by the picker; no-color events carry 0, which setValue ignores.
                setValue(ce.getColor());
        }

        /**
         * (x, y)の位置に明るさの値 (0 <= n <= 255) を描く
         */
        private void    drawNumber(Graphics g,
                                   int x, int y,
                                   int n)
        {
                {
                        // Three fixed slots keep the numbers right-aligned, with leading zeros
                        // left blank; so 7 fills only the last slot, while 105 draws 1, 0 and 5.
                        int     indx = n / 100;

                        if (indx != 0)
                                g.drawImage(digitImages[indx],
                                            x, y, null);
                        x += digitWidth;
                }
                {
                        int     indx = (n / 10) % 10;

                        // The tens digit is drawn when it or the hundreds digit is nonzero, which
                        // is why the zero in 105 still shows.
                        if (indx != 0 || (n / 100) != 0)
                                g.drawImage(digitImages[indx],
                                            x, y, null);
                        x += digitWidth;
                }
                {
                        int     indx = n % 10;
                        g.drawImage(digitImages[indx],
                                            x, y, null);
                }
        }

        public Dimension        getMaximumSize()
        {
                return getMinimumSize();
        }

        public Dimension        getMinimumSize()
        {
                // Fixed at 80 by 18 pixels; the minimum, preferred and maximum sizes all return
                // it.
                return new Dimension(80, 18);
        }

        public Dimension        getPreferredSize()
        {
                return getMinimumSize();
        }

        /**
         * スライス画像からコンポーネント内で使用する画像を生成する
         */
        private void    loadDigits(Image src)
        {
                synchronized(getClass()) {
                        // Checked again under the lock, so a strip that is already sliced is not
                        // sliced a second time.
                        if (digitImages != null)
                                return;

                        // 画像の大きさを調べる
                        int     totalWidth = src.getWidth(null);
                        int     totalHeight = src.getHeight(null);

                        // If the size is still unknown or zero, this returns and leaves
                        // digitImages null.
                        if (totalWidth <= 0 || totalHeight <= 0)
                                return;

                        // The strip is cut into ten equal slices and columns past ten slices go
                        // unused; for example, a 125-pixel strip gives slices 12 wide and drops
                        // the last 5 columns.
                        digitWidth = totalWidth / 10;
                        digitHeight = totalHeight;

                        Image[]         images = new Image[10];

                        MediaTracker    mt = new MediaTracker(this);

                        for (int i = 0; i < 10; i++) {
                                images[i] = createImage(new FilteredImageSource(src.getSource(),
                                        new CropImageFilter(i * digitWidth, 0,
                                                            digitWidth, digitHeight)));
                                mt.addImage(images[i], i);
                        }
                        // Interrupts are swallowed, and the wait repeats until every slice has
                        // finished loading or failed.
                        while (!mt.checkAll()) {
                                try {
                                        mt.waitForAll();
                                } catch(InterruptedException e) {}
                        }

                        // Published only once every slice is ready, so paint never sees a
                        // half-filled array.
                        digitImages = images;

                        repaint();
                }
        }

        public void     paint(Graphics g)
        {
                Dimension       size = getSize();
                // Each box is a third of the current width; at 80 pixels the boxes are 26 wide and
                // the last 2 columns stay unpainted.
                int             w = size.width / 3;
                int             h = size.height;

                // Each box shows only its own channel, so a red value of 0x40 shows as dark red
                // whatever the green and blue are.
                g.setColor(new Color(0xff000000 | (value & 0xff0000)));
                g.fillRect(0, 0, w, h);
                g.setColor(new Color(0xff000000 | (value & 0xff00)));
                g.fillRect(w, 0, w, h);
                g.setColor(new Color(0xff000000 | (value & 0xff)));
                g.fillRect(w * 2, 0, w, h);

                if (digitImages != null) {
                        for (int i = 0; i <= MAX_CHANNEL_INDEX; i++) {
                                int     n = (value >> (8 * (MAX_CHANNEL_INDEX - i))) & 0xff;
                                // Each number is centered across its box and aligned to its bottom
                                // edge.
                                drawNumber(g,
                                           (w - digitWidth * 3) / 2 + i * w,
                                           h - digitHeight,
                                           n);
                        }
                }
        }

        public void     processMouseEvent(MouseEvent me)
        {
                int     x = me.getX();

                switch (me.getID()) {
                case MouseEvent.MOUSE_PRESSED:
                        // A press in the columns past the three boxes leaves dragChannel at -1 and
                        // starts no drag.
                        if (dragChannel == -1) {
                                dragStartX = x;

                                int     w = getSize().width / 3;
                                if (x >= 0 && x < w) {
                                        channelValue = (value & 0xff0000) >> 16;
                                        dragChannel = 0;
                                } else if (w <= x && x < w * 2) {
                                        channelValue = (value & 0xff00) >> 8;
                                        dragChannel = 1;
                                } else if (w * 2 <= x && x < w * 3) {
                                        channelValue = value & 0xff;
                                        dragChannel = 2;
                                }
                                // Drag offsets are measured from this start value and dragStartX.
                                dragStartValue = channelValue;
                        }
                        break;

                case MouseEvent.MOUSE_RELEASED:
                        if (dragChannel != -1) {
                                // The release applies the final pointer position once more before
                                // ending the drag.
                                updateChannelFromX(x);
                                applyChannel();
                                dragChannel = -1;

                                // ColorPicker に変更を通知する
                                picker.setColor(0xff000000 | value);
                                // The alpha OR keeps the value nonzero, so the picker never reads
                                // it as no color; the picker's notification returns here through
                                // valueChanged with the same value.
                                picker.notifyListeners();
                        }
                        break;
                }

                super.processMouseEvent(me);
        }

        public void     processMouseMotionEvent(MouseEvent me)
        {
                int     x = me.getX();

                // Unlike ColorPicker, the slider pushes every drag step to the picker and its
                // listeners at once.
                if (me.getID() == MouseEvent.MOUSE_DRAGGED &&
                    dragChannel != -1) {
                        // なにかのスロットでドラッグしている

                        updateChannelFromX(x);
                        applyChannel();

                        // ColorPicker に変更を通知する
                        picker.setColor(0xff000000 | value);
                        picker.notifyListeners();
                }

                super.processMouseMotionEvent(me);
        }

        /**
         * Forces alpha to 0xff, so paint and the value sent back to the picker stay opaque.
         */
        public void     setValue(int v)
        {
                // 色なし (0) は無視
                if (v == 0)
                        return;

                value = v | 0xff000000;
                repaint();
        }
}
