/*
 * Lightweight Adjustable scrollbar, drawn from four shared arrow images plus a 3D track and thumb.
 * It listens to its own mouse events: presses on the end buttons move the value by the unit
 * increment, presses in the track beside the thumb move it by the block increment, and dragging
 * the thumb converts pixel offsets back to values. Every change goes through setValues, which
 * clamps the model. Only mouse-driven changes that alter the value send an AdjustmentEvent, which
 * processEvent routes straight to the listeners chained by AWTEventMulticaster.
 */
package jalvelia.colorpicker;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Adjustable;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import jalvelia.util.IcsImageLoader;

/**
 * オリジナル画像にするとSun臭いところが消えますわ。
 * ゲームっぽくなりまっせ。
 */
public final class ScrollBar extends Component implements Adjustable, MouseListener, MouseMotionListener {
	public static final int	HORIZONTAL = 0;
	public static final int	VERTICAL   = 1;
    /**
     * THUMB_WIDTH is the bar's thickness and also the shortest thumb length; BUTTON_LENGTH is the
     * length of each end button.
     */
    private static final int THUMB_WIDTH    = 8;
    private static final int BUTTON_LENGTH  = 6;

	/** この scrollbar は水平か垂直か、、 */
    private final int orientation;
    
	/** 現在の値はっ */
	private int value;
	/** 最小値は */
	private int minimum;
	/** 最大値は */
	private int maximum;
	/** １ページのサイズ */
    private int visibleAmount;
    /** スクロールブロック増分 */
    private int blockIncrement;
    /** スクロールユニット増分 */
    private int unitIncrement    = 1;

    /** 上矢印画像 */
    private static Image upArrowImage;
    /** 下矢印画像 */
    private static Image downArrowImage;
    /** 右矢印画像 */
    private static Image rightArrowImage;
    /** 左矢印画像 */
    private static Image leftArrowImage;
    
    /** ドラッグ中かどうかっ */
    private boolean dragging  = false;
    /** ドラッグ開始位置 */
    private int dragStart;
    /** ドラッグ開始時の値 */
    private int dragStartValue;

    /** リスナー */
    private transient AdjustmentListener adjustmentListener = null;

	/**
	 * デフォルトの縦向き・範囲 0/10/0~100  のコンストラクタ。
	 */
	public ScrollBar() {
        this(VERTICAL);
	}

	/**
	 * デフォルトの範囲 0/10/0~100  のコンストラクタ。
	 */
	public ScrollBar(int orientation) {
        this(orientation, 0, 10, 0, 100);
	}

	/**
	 * 向き・値・表示量・最小値・最大値を指定するコンストラクタ。
	 */
	public ScrollBar(int orientation, int value, int visibleAmount, int minimum, int maximum) {
		switch(orientation) {
		case HORIZONTAL:
		case VERTICAL:
			this.orientation = orientation;
			break;
			
		default:
			throw new IllegalArgumentException("illegal scrollbar orientation");
		}
	    
	    setValues(value, visibleAmount, minimum, maximum);
	    // Set after setValues, so the block increment equals the clamped visible amount, which is
	    // 10 for the defaults.
	    setBlockIncrement(getVisibleAmount());
	    
        // The arrow images are static, so this class lock lets only the first construction load
        // them while later ones reuse them.
        synchronized(getClass()) {
            if(upArrowImage == null) {
                try {
                    // The loaded array is read in the order up, down, right, left; if loading
                    // throws, the error is only printed and construction continues.
                    Image[] images = IcsImageLoader.loadImagesFrom(this, "image/sbicons.jpg");
                    upArrowImage    = images[0];
                    downArrowImage  = images[1];
                    rightArrowImage = images[2];
                    leftArrowImage  = images[3];
                } catch(Exception e) {e.printStackTrace();}
            }
        }

        // The scrollbar handles its own mouse input, so no outside wiring is needed.
        addMouseListener(this);
        addMouseMotionListener(this);
	}
	
	/**
	 * リスナー追加。
	 */
    public synchronized void addAdjustmentListener(AdjustmentListener l) {
        if(l == null) return;
        // Null is ignored; the multicaster chains several listeners into this one field.
        adjustmentListener = AWTEventMulticaster.add(adjustmentListener, l);
    }

    /**
     * スクロールバーのトラックの長さ
     */
    private int getTrackLength() {
        Dimension dim = getSize();
        int       length = (getOrientation() == VERTICAL) ? dim.height : dim.width;
        // The track is the space between the two end buttons; at a length of 12 pixels or less it
        // is zero or negative, and track drawing and track clicks are then skipped.
        return length - 2 * BUTTON_LENGTH;
    }
    
    /**
     * ブロック増加。
     */
    public int getBlockIncrement() {
        return blockIncrement;
    }
    
    /**
     * スクロールのサムの長さ
     */
    private int getThumbLength() {
        // The thumb covers the visible fraction of the track but is never shorter than 8: a track
        // of 88 with visible 10 of range 100 gives 8, and visible 50 gives 44. setValues keeps
        // maximum above minimum, so the divisor is never zero.
        return Math.max(getTrackLength() * visibleAmount / (maximum - minimum), THUMB_WIDTH);
    }
    
    /**
     * maximum
     */
    public int getMaximum() {
        return maximum;
    }
    
    /**
     * maximum size
     */
    public Dimension getMaximumSize() {
        int width, height;
        // Only the length may grow; the thickness stays 8 pixels.
        if(getOrientation() == VERTICAL) {
            width  = THUMB_WIDTH;
            height = Short.MAX_VALUE;
        } else {
            width  = Short.MAX_VALUE;
            height = THUMB_WIDTH;
        }
        return new Dimension(width, height);
    }
    
    /**
     * minimum
     */
    public int getMinimum() {
        return minimum;
    }
    
    
    /**
     * minimum size
     */
    public Dimension getMinimumSize() {
        int width, height;
        if(getOrientation() == VERTICAL) {
            width  = THUMB_WIDTH;
            height = 2 * BUTTON_LENGTH;
        } else {
            width  = 2 * BUTTON_LENGTH;
            height = THUMB_WIDTH;
        }
        return new Dimension(width, height);
    }
    
    /**
     * orientation
     */
    public int getOrientation() {
        return orientation;
    }
    
    
    /**
     * オフセット取得。
     * @return サムの位置
     */
    private int getThumbPosition() {
        int trackLength = getTrackLength();
        // -1 means there is no track; paint and the track branch of mousePressed use the position
        // only when the track length is positive.
        if(trackLength <= 0) {
        	return -1;
        }
        	
        // When the visible amount covers the whole range, the thumb sits at the start.
        if(maximum - minimum - visibleAmount <= 0) {
            return 0;
        } else {
            // Scales the value over the free track: with a track of 88, thumb 8, range 0 to 100
            // and visible 10, value 45 gives 80 * 45 / 90 = 40.
            return (trackLength - getThumbLength()) * (value - minimum) / (maximum - minimum - visibleAmount);
        }
    }
    
    
    /**
     * リコメンド・サイズの取得。
     */
    public Dimension getPreferredSize() {
        return getMinimumSize();
    }
    
    /**
     * ユニット増加の値 
     */
    public int getUnitIncrement() {
        return unitIncrement;
    }

    /**
     * 現在の値を返す
     */
    public int getValue() {
        return value;
    }
    
    /**
     * visibleAmount
     */
    public int getVisibleAmount() {
        return visibleAmount;
    }
    
    public void mouseClicked(MouseEvent event) {
    }

    /**
     * Component.drag 
     */
    public void mouseDragged(MouseEvent event) {
        // dragStartValue holds the thumb's pixel offset at press time, so adding the pointer's
        // movement gives the new offset, which valueForPosition turns back into a value.
        if(dragging) {
            int oldValue = getValue();
            int position = (getOrientation() == VERTICAL) ? event.getY() : event.getX();
            setValues(valueForPosition(dragStartValue + position - dragStart), visibleAmount, minimum, maximum);
            // A TRACK event is sent only when the clamped value actually changed, so dragging past
            // an end sends nothing more.
            if(oldValue != getValue()) {
                processEvent(new AdjustmentEvent(this, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, getValue()));
            }
        }
    }
    
    public void mouseEntered(MouseEvent event) {
    }
    
    public void mouseExited(MouseEvent event) {
    }
    
    public void mouseMoved(MouseEvent event) {
    }
    
    /**
     * マウスが押された時の処理
     */
    public void mousePressed(MouseEvent event) {
        Dimension           dim          = getSize();
        int                 position;
        int                 length;
        // Thumb geometry is taken before any change, so hit-testing uses the thumb as it was last
        // drawn.
        int                 thumbPosition = getThumbPosition();
        int                 thumbLength   = getThumbLength();
        AdjustmentEvent     evt           = null;
        int                 oldValue      = getValue();

        if(getOrientation() == VERTICAL) {
            position = event.getY();
            length   = dim.height;
        } else {
            position = event.getX();
            length   = dim.width;
        }
        // The first and last BUTTON_LENGTH pixels act as the arrow buttons and step by the unit
        // increment.
        if(position >= 0 && position < BUTTON_LENGTH) {
            setValues(value - getUnitIncrement(), visibleAmount, minimum, maximum);
            if(oldValue != getValue()) {
                evt = new AdjustmentEvent(this, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.UNIT_DECREMENT, getValue());
            }
        } else if(length - BUTTON_LENGTH <= position && position < length) {
            setValues(value + getUnitIncrement(), visibleAmount, minimum, maximum);
            if(oldValue != getValue()) {
                evt = new AdjustmentEvent(this, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.UNIT_INCREMENT, getValue());
            }
        } else {
            // Track clicks need a track; a bar no longer than its two buttons ignores them.
            if(getTrackLength() <= 0) return;
            // A press between the first button and the thumb pages back, and one past the thumb
            // pages forward; each sends an event only if the value moved.
            if(position >= BUTTON_LENGTH && position < BUTTON_LENGTH + thumbPosition) {
                setValues(value - getBlockIncrement(), visibleAmount, minimum, maximum);
                if(oldValue != getValue()) {
                   evt = new AdjustmentEvent(this, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.BLOCK_DECREMENT, getValue());
               }
            } else if(BUTTON_LENGTH + thumbPosition + thumbLength <= position && position < length - BUTTON_LENGTH) {
                setValues(value + getBlockIncrement(), visibleAmount, minimum, maximum);
                if(oldValue != getValue()) {
                   evt = new AdjustmentEvent(this, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.BLOCK_INCREMENT, getValue());
                }
            } else if((BUTTON_LENGTH + thumbPosition) <= position &&
                       position < BUTTON_LENGTH + thumbPosition + thumbLength) {
                // A press on the thumb starts a drag, and repaint shows the thumb sunken while the
                // drag lasts.
                dragging      = true;
                dragStart     = position;
                dragStartValue= thumbPosition;
                repaint();
            }
        }
        // The event is dispatched after the model has changed, so listeners that read getValue see
        // the new value.
        if(evt != null) processEvent(evt);
    }
    
    /**
     * mouse_up の処理。
     */
    public void mouseReleased(MouseEvent event) {
        // Any release ends a drag, and repaint restores the raised thumb.
        dragging = false;
        repaint();
    }
    
    /**
     * 自力で描画。
     */
    public void paint(Graphics graphics) {
        Dimension dim = getSize();
        int       val;
        int       page;
        int       min;
        int       max;
        synchronized(this) {
            val  = value;
            page = visibleAmount;
            min  = minimum;
            max  = maximum;
        }
        
        // The 3D track and thumb are shaded from this background colour.
        graphics.setColor(getBackground());
        if(getOrientation() == VERTICAL) {
            graphics.drawImage(upArrowImage,   0, 0, this);
            graphics.drawImage(downArrowImage, 0, dim.height - BUTTON_LENGTH, this);
            int trackLength = getTrackLength();
            if(trackLength > 0) {
                // draw track
                graphics.draw3DRect(0, BUTTON_LENGTH, THUMB_WIDTH - 1, trackLength - 1, false);
                
                // draw thumb
                int thumbLength = getThumbLength();
                graphics.fill3DRect(0, BUTTON_LENGTH + getThumbPosition(),  THUMB_WIDTH, thumbLength, !dragging);
            }
        } else {
            graphics.drawImage(leftArrowImage, 0, 0, this);
            graphics.drawImage(rightArrowImage, dim.width - BUTTON_LENGTH, 0, this);
            int trackLength = getTrackLength();
            if(trackLength > 0) {
                // draw track
                graphics.draw3DRect(BUTTON_LENGTH, 0, trackLength - 1, THUMB_WIDTH - 1, false);
                
                // draw thumb
                int thumbLength = getThumbLength();
                graphics.fill3DRect(BUTTON_LENGTH + getThumbPosition(), 0, thumbLength, THUMB_WIDTH, !dragging);
            }
        }
    }
    
    /**
     * The inverse of getThumbPosition: offset 40 with track 88, thumb 8 and range 0 to 100 with
     * visible 10 gives 0 + 40 * 90 / 80 = 45. It returns the current value when there is no track
     * or no room to move the thumb.
     */
    private int valueForPosition(int position) {
        int trackLength = getTrackLength();
        if(trackLength <= 0)
            return getValue();
        int thumbLength = getThumbLength();
        if(trackLength - thumbLength == 0)
            return getValue();
        else
            return minimum + (position * (maximum - minimum - visibleAmount)) / (trackLength - thumbLength);
    }

    /**
     * リスナーにイベントを通知する。
     */
    protected void fireAdjustmentValueChanged(AdjustmentEvent e)
    {
        // The listeners run on the calling thread, inside the mouse handler that caused the
        // change.
        if(adjustmentListener != null)
            adjustmentListener.adjustmentValueChanged(e);
    }
    
    /**
     * AdjustmentEvent はリスナーへ渡す。
     */
    protected void processEvent(AWTEvent e)
    {
        // Adjustment events skip Component's own processing and go straight to the listeners; all
        // other events take the normal path.
        if(e instanceof AdjustmentEvent)
        {
            fireAdjustmentValueChanged((AdjustmentEvent)e);
            return;
        } else
        {
            super.processEvent(e);
            return;
        }
    }
    
    /**
     * リスナー削除。
     */
    public synchronized void removeAdjustmentListener(AdjustmentListener l) {
        if(l == null) return;
        adjustmentListener = AWTEventMulticaster.remove(adjustmentListener, l);
    }
    
    /**
     * blockIncrement
     */
    public void setBlockIncrement(int b) {
        // Stored as given, without any range check.
        blockIncrement = b;
    }
    
    /**
     * maximum
     */
    public void setMaximum(int m) {
        setValues(value, visibleAmount, minimum, m);
    }
    
    /**
     * minimum
     */
    public void setMinimum(int m) {
        setValues(value, visibleAmount, m, maximum);
    }
    
    /**
     * unitIncrement
     */
    public void setUnitIncrement(int u) {
        unitIncrement = u;
    }
    
    /**
     * value
     */
    public void setValue(int v) {
        setValues(v, visibleAmount, minimum, maximum);
    }
    
    /**
     * 一括設定。
     */
    public void setValues(int value, int visibleAmount, int minimum, int maximum) {
        synchronized(this) {
            // Clamping order: maximum is at least minimum + 1, the visible amount lies between 1
            // and the range, then the value lies between minimum and maximum minus visible. So
            // setValues(95, 10, 0, 100) stores 90, and (5, 0, 10, 10) becomes value 10, visible 1,
            // range 10 to 11.
            if (maximum <= minimum)
                maximum = minimum + 1;
            if (visibleAmount > maximum - minimum)
                visibleAmount = maximum - minimum;
            if (visibleAmount < 1)
                visibleAmount = 1;
            if (value < minimum)
                value = minimum;
            if (value > maximum - visibleAmount)
                value = maximum - visibleAmount;
    
            this.value         = value;
            this.visibleAmount = visibleAmount;
            this.minimum       = minimum;
            this.maximum       = maximum;
        }
        // The repaint is requested outside the lock, and no AdjustmentEvent is sent here, so
        // programmatic changes stay silent.
        repaint();
    }
    
    /**
     * visibleAmount
     */
    public void setVisibleAmount(int v) {
        setValues(value, v, minimum, maximum);
    }
}
