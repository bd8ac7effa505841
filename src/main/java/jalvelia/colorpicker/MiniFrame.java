/*
 * Lightweight container drawn as a thin window: a body colour, a 6-pixel title bar with a small
 * close box, and a raised border. Children are clipped to the area inside getInsets. Pressing in
 * the title bar calls the overridable onClose on the close box, or otherwise starts a drag that
 * moves the container within its parent until release. Painting can go through an offscreen
 * buffer; invalidate discards it, so colour and size changes rebuild it on the next paint.
 */
package jalvelia.colorpicker;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * すごい簡素なフレーム。
 * 画像を使ってない分だけすっきり！
 */
public class MiniFrame extends Container {
    private static final String    revisionTag = "$Id: MiniFrame.java,v 1.3 2000/10/10 16:56:39 jdoe Exp $";
    private static final boolean   debug       = false;
    /**
     * 表題バーの幅。枠の幅は固定サイズ
     */
    private static final int       titleHeight = 6;

    /** 本体色 */
    private Color    bodyColor;
    /** タイトルバー色 */
    private Color    titleColor;
    /** ドラッグ中か否か */
    private boolean  dragging = false;
    /** ドラッグ初期値 */
    private int      dragStartX;
    /** ドラッグ初期値 */
    private int      dragStartY;
    /** ダブルバッファ使用フラグ */
    private boolean  buffered = true;
    /** ダブルバッファ用イメージ */
    private Image    buffer   = null;

    /**
     * コンストラクタ
     */
    public MiniFrame() {
        bodyColor  = new Color(192, 192, 192);
        titleColor = new Color( 16, 132, 208);

        // Enabling these masks lets processMouseEvent and processMouseMotionEvent receive events
        // even when no listener is registered.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }
    
    /**
     * コンストラクタ
     * @param useDoubleBuffering  バッファ使用フラグ
     */
    public MiniFrame(boolean useDoubleBuffering) {
        this();

        buffered = useDoubleBuffering;
    }
    
    /**
     * クローズ。
     * オーバーライドして使ってね。
     */
    protected void onClose() {
    }

    /**
     * タイトルバーを描画。
     * @param g  Graphics の入力パラメータで。
     */
    protected void drawTitleBar(Graphics g) {
        Dimension dim = getSize();
        g.setColor(titleColor);
        // The bar spans x 2 to width-3 at y 2; the close box is a 4 by 4 raised square at x
        // width-7, y 3, so a 100-wide frame draws it at x 93 to 96.
        g.fillRect(2, 2, dim.width - 4, titleHeight);
        g.setColor(bodyColor);
        g.fill3DRect(dim.width - (2 + 4) - 1, 2 + 1, 4, titleHeight - 2, true);
        g.draw3DRect(0, 0, dim.width - 1, dim.height - 1, true);
    }

    /**
     * 内部座標を返す。
     * @return 左右に 2 、上に  9 、下に  2 ピクセルのインセット。
     */
    public Insets getInsets() {
        // The top inset covers the 2-pixel border, the 6-pixel bar and a 1-pixel gap, matching the
        // client rectangle used in paint.
        return new Insets(2 + titleHeight + 1, 2, 2, 2);
    }

    /**
     * バッファクリア。
     */
    public void invalidate() {
        super.invalidate();

        if(buffer != null) {
            // Dropping the buffer makes the next buffered paint allocate one at the current size
            // and redraw the bar and border.
            buffer.flush();
            buffer = null;
        }
    }

    /**
     * サイズを調整。
     */
    public void resizeToPreferred() {
        // The preferred size comes from the container's layout; validate then lays out the
        // children at that size.
        setSize(getPreferredSize());
        validate();
    }

    /**
     * フレームの描画。
     * 自前でダブルバッファリングを行い、無駄な描画を極力減らせる
     * ま、再描画しすぎのコンテナ上では意味ないけどね。
     */
    public void paint(Graphics g) {
        Dimension dim = getSize();
        if(buffered) {
            boolean reuse = false;
            // A new buffer is painted in full, with background, bar and border; an existing one
            // keeps its bar and border, and only the client area inside the current clip is
            // refilled.
            if(buffer == null) {
                buffer = createImage(dim.width, dim.height);
                reuse  = true;
            }
            Graphics bg = buffer.getGraphics();
            try {
                bg.setColor(bodyColor);
                if(reuse) {
                    bg.fillRect(0, 0, dim.width, dim.height);
                    drawTitleBar(bg);
                } else {
                    bg.setClip(g.getClip());
                    // The client rectangle is (2, 9, width-4, height-11), which leaves the 2-pixel
                    // bottom border untouched.
                    bg.fillRect(2, 2 + titleHeight + 1, dim.width - 4, dim.height - 5 - titleHeight);
                }
                bg.clipRect(2, 2 + titleHeight + 1, dim.width - 4, dim.height - 5 - titleHeight);
                // Children paint into the buffer, and the whole buffer is then copied to the
                // screen in one step.
                super.paint(bg);
            } finally {
                bg.dispose();
                bg = null;
            }
            g.drawImage(buffer, 0, 0, null);
        } else {
            // FIXME : バーの描写領域をちゃんと正確に調整して最適化するべし
            g.setColor(bodyColor);
            g.fillRect(0, 0, dim.width, dim.height);
            Rectangle clip = g.getClipBounds();
            // The bar and border are redrawn only when the clip reaches outside the client area; a
            // repaint confined to the inside skips them.
            if(clip.x < 2 ||
               clip.y < 2 + titleHeight + 1
               || (clip.x + clip.width) > dim.width - 2
               || (clip.y + clip.height) > dim.height - 2) {

                drawTitleBar(g);
                g.clipRect(2, 2 + titleHeight + 1, dim.width - 4, dim.height - 5 - titleHeight);
            }
            super.paint(g);
        }
    }

    /**
     * マウスイベントなぞ。
     * タイトルバーにひっかかった時のみドラッグを行う
     */
    protected void processMouseEvent(MouseEvent evt) {
    	Dimension dim;
        int       x;
        int       y;

        switch(evt.getID()) {
        case MouseEvent.MOUSE_PRESSED:
            // ドラッグは元位置を記憶情報
            dim = getSize();
            x   = evt.getX();
            y   = evt.getY();
        	// The title bar hit area is y 2 to 7 and x 2 to width-3; inside it, the close box
        	// answers for x width-7 to width-4 and y 4 to 6.
        	if(y >=  2 && y < 2 + titleHeight
        	   && x >= 2 && x < dim.width - 2) {
                if(x >= dim.width - (2 + 4) - 1 && x < dim.width -  2 - 1
                   && y >=  4 && y < 2 + titleHeight - 1) {
                    onClose();
                } else {
                    dragStartX = evt.getX();
                    dragStartY = evt.getY();
                    dragging   = true;
                }
                // Consuming marks the press as handled, but super.processMouseEvent below still
                // delivers it to listeners.
                evt.consume();
                break;
            }
            // タイトルバー外なら MOUSE_RELEASED と同じ処理へ続く
            
        case MouseEvent.MOUSE_RELEASED:
            // Reached by a release and by a press outside the title bar; either one ends a drag.
            if(dragging) {
                dragging = false;
                evt.consume();
            }
            break;

    	default:
            break;
        }

        super.processMouseEvent(evt);
    }
    
    /**
     * ドラッグ時の処理。
     */
    protected void processMouseMotionEvent(MouseEvent evt) {
	    if(evt.getID() == MouseEvent.MOUSE_DRAGGED && dragging) {
	        Point     loc  = getLocation();
       		Dimension dim  = getSize();
	        // Dragging needs a parent, whose size bounds the move.
	        Dimension pDim = getParent().getSize();
	        // The pointer position is in the frame's own coordinates, which move with the frame,
	        // so the grab point fixed at the press gives the movement directly.
	        loc.x += evt.getX() - dragStartX;
	        loc.y += evt.getY() - dragStartY;
	        // Clamping keeps the frame inside its parent: with parent width 200, frame width 50
	        // and x 170, x becomes 150. The lower bound is applied last, so a frame wider than its
	        // parent is pinned at 0.
	        if(loc.x > pDim.width  - dim.width)  loc.x = pDim.width  - dim.width;
	        if(loc.y > pDim.height - dim.height) loc.y = pDim.height - dim.height;
	        if(loc.x < 0) loc.x = 0;
	        if(loc.y < 0) loc.y = 0;
	    	dragging = false;	// setLocation の間はドラッグ状態を外しておく
	        setLocation(loc);
	        dragging = true;
	        evt.consume();
        }
	    super.processMouseMotionEvent(evt);
    }

    /**
     * タイトルバー色の設定。
     * @param title  タイトル色。nullだと無視。
     */
    public void setTitleColor(Color title) {
        if(title == null) return;
        titleColor = title;
        // invalidate drops the buffer, so the next paint redraws the title bar and border.
        invalidate();
        if(isShowing()) repaint();
    }
    
    /**
     * 背景色の設定。
     * @param body  背景色。nullだと無視。
     */
    public void setBodyColor(Color body) {
        if(body == null) return;
        bodyColor = body;
        // As with the title colour, a repaint is requested only while the frame is showing.
        invalidate();
        if(isShowing()) repaint();
    }

    /**
     * background の描画を行わずに paint する
     */
    public void update(Graphics g) {paint(g);}
}
