/*
 * Paints one opaque colour square, centred in the button and sized by the inherited size value.
 * Its look follows the inherited enabled, selected, pressed and hovered states. The constructor
 * and setColor both store the colour with its alpha byte forced to 0xff, and update skips
 * background clearing.
 */
package jalvelia.colorpicker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * ひとつのカラーパッチ。
 */
public final class ColorSwatch extends BaseButton {
    /** 色 */
    private int  color = 0xffffffff;

    /**
     * コンストラクタ。
     * @param c  色の値。
     * @param cmd   アクションコマンド。
     */
    public ColorSwatch(int c, String cmd) {
        super();
        
        // Forcing the top byte makes the colour opaque whatever alpha the caller passed, e.g.
        // 0x00ff0000 is stored as 0xffff0000.
        color = c | 0xff000000;
        setText(cmd);
    }

    /**
     * 色を返す。
     */
    public int getColor() {
        return color;
    }

    /**
     * 選択表示に。
     */
    public void paint(Graphics g) {
        Dimension d = getSize();
        // Centres the square: a 20-pixel-wide button with size 16 gives x = 2.
        int       x = (d.width - size) / 2;
        int       y = (d.height - size) / 2;
        g.setColor(new Color(color | 0xff000000));
        g.fillRect(x, y, size, size);
        if(!isEnabled()) {
            // Disabled swatches are hatched with every other diagonal, in the background colour.
            g.setColor(getBackground());
            g.drawLine(x + size - 1, y          , x             , y + size - 1);
            for(int i = 1; i < size - 1; i += 2) {
                g.drawLine(x + i       , y          , x             , y + i);
                g.drawLine(x + size - 1, y + size - 1 - i, x + size - 1 - i, y + size    );
            }
        } else {
            // Selected adds an inner sunken frame; pressed and hovered gives a sunken outer frame,
            // hovered alone a raised one, and pressed after the pointer has left gives none.
            if(isSelected()) {
                g.draw3DRect(x + 1, y + 1, size - 3, size - 3, false); 
            }
            if(isPressed()) {
                if(isHovered()) g.draw3DRect(x, y, size - 1, size - 1, false);
            } else if(isHovered()) g.draw3DRect(x, y, size - 1, size - 1, true);
        }
    }

    /**
     * 色を変更する。0 は無視。
     */
    public void setColor(int c) {
        // An argument of 0 leaves the colour unchanged, while opaque black 0xff000000 is accepted.
        if(c == 0) return;
        
        color = c | 0xff000000;
        repaint();
    }

    /**
     * 背景を消さずに描画。
     */
    public void update(Graphics g) {paint(g);}
}
