/*
 * A panel with a thin title strip and a close box that can be dragged within its parent and paints
 * itself through an off-screen image. paint builds the image on first use or after invalidate
 * drops it, drawing the frame and title strip in full. Otherwise it refills only the body within
 * the clip, then paints children clipped to the body. Pressing the title strip starts a drag whose
 * motion events move the panel by the pointer offset, clamped to the parent; pressing the close
 * box hides the panel. Changing either colour invalidates the buffer, so the next paint redraws
 * everything.
 */
package jalvelia.colorpicker;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * ドラッグ可能なパネル.
 */
public class DraggablePanel extends Panel {

    private Color backgroundColor;
    private Color titleColor;
    private int dragStartX;
    private int dragStartY;
    /**
     * Height in pixels of the title strip, which starts 2 pixels below the top edge.
     */
    private static final int TITLE_HEIGHT = 6;
    private boolean dragging = false;
    /**
     * Off-screen image matching the panel size; null forces a full redraw on the next paint.
     */
    private Image buffer = null;

    ////////////////////////////////////////////////////////////////////////////

    public DraggablePanel() {
        backgroundColor = new Color(192, 192, 192);
        titleColor = new Color(16, 132, 208);
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    ////////////////////////////////////////////////////////////////////////////

    protected void closePanel() {
        setVisible(false);
    }

    /**
     * コンポーネントの上下左右の空白配分.
     * 
     * @return インセット
     */
    public Insets getInsets() {
        // Top inset 9 = 6 title pixels + 2 border pixels + 1 gap, which keeps laid-out children
        // below the title strip; the other sides leave room for the 2-pixel border.
        return new Insets(TITLE_HEIGHT + 2 + 1, 2, 2, 2);
    }

    /**
     * このコンポーネントのレイアウトを無効にする.
     */
    public void invalidate() {
        super.invalidate();
        if (buffer != null) {
            // Flushing releases the image's resources; the next paint recreates the buffer at the
            // current size, so a resize never draws into an image of the old size.
            buffer.flush();
            buffer = null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    /**
     * 表示サイズを、推奨サイズに合わせる.
     */
    public void fitToPreferredSize() {
        setSize(getPreferredSize());
        validate();
    }

    /**
     * 描画を行う.
     * 
     * @param g グラフィックス
     */
    public void paint(Graphics g) {
        Dimension size = getSize();
        boolean fullPaint = false;
        Graphics b = null;

        if (buffer == null) {
            // The buffer takes the panel's size at this moment, and a new buffer always gets a
            // full paint.
            buffer = createImage(size.width, size.height);
            fullPaint = true;
        }
        b = buffer.getGraphics();
        try {
            b.setColor(backgroundColor);
            if (fullPaint) {
                b.fillRect(0, 0, size.width, size.height);
                b.setColor(titleColor);
                b.fillRect(2, 2, size.width - 4, TITLE_HEIGHT);
                b.setColor(backgroundColor);
                // Close box: a raised 4×4 square at x = width − 7, y = 3, which processMouseEvent
                // hit-tests near the same place.
                b.fill3DRect(size.width - 6 - 1, 2 + 1, 4, 4, true);
                b.draw3DRect(0, 0, size.width - 1, size.height - 1, true);
            } else {
                // On a partial repaint only the clipped part of the body is refilled; the title
                // strip and frame already in the buffer are kept.
                b.setClip(g.getClip());
                b.fillRect(2, 2 + TITLE_HEIGHT + 1, size.width - 4, size.height - 4 - 1 - TITLE_HEIGHT);
            }
            // Children are painted clipped to the body, so they cannot draw over the title strip
            // or frame.
            b.clipRect(2, 2 + TITLE_HEIGHT + 1, size.width - 4, size.height - 4 - 1 - TITLE_HEIGHT);
            super.paint(b);
        } finally {
            b.dispose();
            b = null;
        }

        // The whole buffer is copied to the screen in one step instead of drawing the pieces onto
        // it directly.
        g.drawImage(buffer, 0, 0, null);
    }

    ////////////////////////////////////////////////////////////////////////////

    /**
     * マウスイベントの処理.
     * 
     * @param e イベント
     */
    protected void processMouseEvent(MouseEvent e) {
        switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED: {
                Dimension size = getSize();
                int px = e.getX();
                int py = e.getY();

                // The title strip covers y from 2 to 7 and x from 2 to width − 3.
                if (py >= 2 && py < 2 + TITLE_HEIGHT) {
                    if (px >= 2 && px < size.width - 2) {
                        if (px >= size.width - 6 - 1 && px < size.width - 6 - 1 + 4 && py >= 2 + 2
                                && py < 2 + 2 + 3) {
                            closePanel();
                        } else {
                            // Press position relative to the panel; as the panel follows the
                            // pointer the same point stays under it, so later drag offsets are
                            // measured from here.
                            dragStartX = e.getX();
                            dragStartY = e.getY();
                            dragging = true;
                        }
                        e.consume();
                        break;
                    }
                }
            }
                // タイトルバー以外での押下は、離した時と同じ処理を行う
            case MouseEvent.MOUSE_RELEASED:
                if (dragging) {
                    dragging = false;
                    e.consume();
                }
                break;
        }

        super.processMouseEvent(e);
    }

    /**
     * マウス移動イベントの処理を行う.
     * 
     * @param e イベント
     */
    protected void processMouseMotionEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
            if (dragging) {
                Point loc = getLocation();
                Dimension size = getSize();
                Dimension parent = getParent().getSize();

                // New location = old location + pointer offset from the press point; for example,
                // a press at (20,4) then a drag to (35,4) moves the panel 15 pixels right.
                loc.x += e.getX() - dragStartX;
                loc.y += e.getY() - dragStartY;
                // Upper bounds are applied before lower ones, so a panel larger than its parent
                // ends pinned at 0; for example, a parent 400 wide and a panel 100 wide turn x 350
                // into 300.
                if (loc.x > parent.width - size.width) {
                    loc.x = parent.width - size.width;
                }
                if (loc.y > parent.height - size.height) {
                    loc.y = parent.height - size.height;
                }
                if (loc.x < 0) {
                    loc.x = 0;
                }
                if (loc.y < 0) {
                    loc.y = 0;
                }
                dragging = false;
                setLocation(loc);
                dragging = true;
                e.consume();
            }
        }
        super.processMouseMotionEvent(e);
    }

    ////////////////////////////////////////////////////////////////////////////

    /**
     * タイトルの色を設定する.
     * 
     * @param color 色
     */
    public void setTitleColor(java.awt.Color color) {
        // A null colour is ignored and the current one kept.
        if (color == null) {
            return;
        }

        titleColor = color;
        // invalidate drops the buffer, so the next paint redraws the title.
        invalidate();
        if (isShowing()) {
            repaint();
        }
    }

    /**
     * 本体の色を設定する.
     * 
     * @param color 色
     */
    public void setBodyColor(java.awt.Color color) {
        if (color == null) {
            return;
        }

        backgroundColor = color;
        invalidate();
        if (isShowing()) {
            repaint();
        }
    }

    /**
     * 再描画
     * 
     * @param g グラフィックス
     */
    public void update(Graphics g) {
        // Overridden to skip the default background clear; paint copies the whole buffer, so every
        // pixel is covered anyway.
        paint(g);
    }
}
