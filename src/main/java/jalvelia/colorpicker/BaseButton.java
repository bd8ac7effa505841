/*
 * A lightweight AWT push button that subclasses draw, sized as a fixed square of size pixels.
 * Every constructor enables mouse events, so processMouseEvent and processMouseMotionEvent receive
 * them. These methods update the bit flags in state and repaint only when the flags change. On
 * release, an ActionEvent goes to the multicaster chain only if the button was pressed, the
 * pointer is over it and it is not disabled. Subclasses read the flags through isSelected,
 * isHovered and isPressed when painting.
 */
package jalvelia.colorpicker;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/**
 * java.awt.Button の代替コンポーネント.
 */
public class BaseButton extends Component {

    /**
     * Bit flags combined in state; for example, a pressed button under the pointer holds
     * STATE_PRESSED | STATE_HOVER = 3.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_PRESSED = 1;
    public static final int STATE_HOVER = 2;
    public static final int STATE_DISABLED = 4;
    public static final int STATE_SELECTED = 8;

    private String text = null;
    protected int state = STATE_NONE;
    /**
     * Head of the AWTEventMulticaster chain; null while no listener is registered.
     */
    protected ActionListener actionListener = null;
    /**
     * Edge length in pixels of the square the button occupies and reports as its minimum,
     * preferred and maximum size.
     */
    protected int size = 20;

    ////////////////////////////////////////////////////////////////////////////

    /**
     * コンストラクタ
     */
    public BaseButton() {
        enableMouseEvents();
    }

    /**
     * コンストラクタ
     * 
     * @param size ボタンのサイズ
     */
    public BaseButton(int size) {
        this.size = size;
        enableMouseEvents();
    }

    /**
     * コンストラクタ
     * 
     * @param size ボタンのサイズ
     * @param text ボタンの文字列
     */
    public BaseButton(int size, String text) {
        this.text = text;
        this.size = size;
        enableMouseEvents();
    }

    /**
     * コンストラクタ
     * 
     * @param text ボタンの文字列
     */
    public BaseButton(String text) {
        this.text = text;
        enableMouseEvents();
    }

    ////////////////////////////////////////////////////////////////////////////

    /*
     * ActionListenerの追加.
     * 
     * @param l リスナー
     */
    public void addActionListener(ActionListener l) {
        // AWTEventMulticaster.add returns a chain holding both the old listeners and the new one,
        // so several listeners can be registered and each receives the event.
        actionListener = AWTEventMulticaster.add(actionListener, l);
    }

    /**
     * ActionEventの転送.
     */
    protected void fireActionPerformed(ActionEvent e) {
        if (actionListener != null) {
            actionListener.actionPerformed(e);
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    /**
     * ボタンに設定された文字列の取得.
     * 
     * @return 文字列（未設定ならハッシュコードの文字列）
     */
    public String getText() {
        if (text == null) {
            // Without text the hash code serves as the action command, so the ActionEvent built on
            // release always carries a non-null command string.
            return Integer.toString(hashCode());
        }
        return text;
    }

    /**
     * コンポーネントの最大サイズ取得.
     * 
     * @return サイズ
     */
    public Dimension getMaximumSize() {
        return getMinimumSize();
    }

    /**
     * コンポーネントの最小サイズ取得.
     * 
     * @return サイズ
     */
    public Dimension getMinimumSize() {
        // A new Dimension on each call, so callers may change it without affecting the button.
        return new Dimension(size, size);
    }

    /**
     * コンポーネントの推奨サイズ取得.
     * 
     * @return サイズ
     */
    public Dimension getPreferredSize() {
        return getMinimumSize();
    }

    ////////////////////////////////////////////////////////////////////////////

    final private void enableMouseEvents() {
        // Enabling these masks makes AWT deliver mouse and motion events to the process methods
        // even when no mouse listener is registered.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    ////////////////////////////////////////////////////////////////////////////

    /**
     * ボタンが選択状態かテストを行う.
     * 
     * @return 選択状態なら true
     */
    public boolean isSelected() {
        return (state & STATE_SELECTED) != 0;
    }

    /**
     * ボタンがホバー状態かテストを行う.
     * 
     * @return ホバー状態なら true
     */
    public boolean isHovered() {
        return (state & STATE_HOVER) != 0;
    }

    /**
     * ボタンが押下状態かテストを行う.
     * 
     * @return 押下状態なら true
     */
    public boolean isPressed() {
        return (state & STATE_PRESSED) != 0;
    }

    ////////////////////////////////////////////////////////////////////////////

    public void processMouseEvent(MouseEvent e) {

        int oldState = state;

        switch (e.getID()) {
            case MouseEvent.MOUSE_RELEASED:
                // An action needs all three conditions: the press began on the button, the pointer
                // is still over it on release, and the button is enabled; releasing outside
                // cancels the click.
                if ((state & STATE_PRESSED) != 0) {
                    // 押されて、カーソルがボタン内
                    if ((state & STATE_HOVER) != 0) {
                        // かつ、ボタンが有効
                        if ((state & STATE_DISABLED) == 0) {
                            fireActionPerformed(new ActionEvent(this,
                                ActionEvent.ACTION_PERFORMED, getText(), e.getModifiers()));
                        }
                    }
                }
                // Cleared on every release, whether or not an action fired.
                state &= ~STATE_PRESSED;
                break;
            case MouseEvent.MOUSE_PRESSED:
                // 押す
                state |= STATE_PRESSED;
                break;
            case MouseEvent.MOUSE_ENTERED:
                // カーソルが入った
                state |= STATE_HOVER;
                break;
            case MouseEvent.MOUSE_EXITED:
                // カーソルが出た
                state &= ~STATE_HOVER;
                break;
        }

        // Repaints only when a flag changed, so events that leave state as it was, such as clicks,
        // cause no redraw.
        if (oldState != state) {
            repaint();
        }

        // Passing the event on lets any registered MouseListeners receive it too.
        super.processMouseEvent(e);
    }

    public void processMouseMotionEvent(MouseEvent e) {

        // During a drag the hover flag is recomputed from the pointer position, so a release
        // outside the square does not fire.
        if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
            int oldState = state;

            Dimension size = getSize();
            // The square is centred in the component; with width 30 and size 20 the offset is 5,
            // so pointer x from 5 to 24 counts as inside.
            int x = e.getX() - (size.width - this.size) / 2;
            int y = e.getY() - (size.height - this.size) / 2;

            if (x >= 0 && x < this.size && y >= 0 && y < this.size) {
                state |= STATE_HOVER;
            } else {
                state &= ~STATE_HOVER;
            }

            if (oldState != state) {
                repaint();
            }
        }

        super.processMouseMotionEvent(e);
    }

    /*
     * ActionListenerの削除.
     * 
     * @param l リスナー
     */
    public void removeActionListener(ActionListener l) {
        actionListener = AWTEventMulticaster.remove(actionListener, l);
    }

    /**
     * ボタンの文字列の設定.
     * 
     * @param text 設定する文字列
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * ボタンの選択状態の変更を行う.
     * 
     * @param selected 選択状態にするなら true
     */
    public void setSelected(boolean selected) {
        int oldState = state;

        if (selected) {
            state |= STATE_SELECTED;
        } else {
            state &= ~STATE_SELECTED;
        }

        if (oldState != state) {
            repaint();
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    /**
     * コンポーネントの有効/無効の変更.
     * 
     * @param enabled 有効にするなら true
     */
    public void setEnabled(boolean enabled) {

        int oldState = state;

        // Returns early when the requested state equals the current one, so super.setEnabled runs
        // only on a change.
        if ((state & STATE_DISABLED) != 0 && enabled) {
            state &= ~STATE_DISABLED;
        } else if ((state & STATE_DISABLED) == 0 && !enabled) {
            state |= STATE_DISABLED;
            // Disabling drops hover and press, so a later release cannot complete a click begun
            // before.
            state &= ~STATE_HOVER;
            state &= ~STATE_PRESSED;
        } else {
            return;
        }

        if (oldState != state) {
            repaint();
        }

        super.setEnabled(enabled);
    }
}
