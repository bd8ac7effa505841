/*
 * Lightweight single-line label that fills its background and paints its text left, right or
 * centred inside its bounds. Its minimum size is the text's width and line height in the current
 * font, and its preferred size adds a third. The setters invalidate, so an enclosing layout
 * recomputes those sizes.
 */
package jalvelia.colorpicker;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * ラベルの代わりに使うテキスト表示コンポーネント。
 */
public class TextLabel extends Component {
    /** 左寄せ */
    public static final int     ALIGN_LEFT   = 0;
    /** 右寄せ */
    public static final int     ALIGN_RIGHT  = 1;
    /** 中央寄せ */
    public static final int     ALIGN_CENTER = 2;

    /** あらわすテキスト */
    private String text;
    /** 寄せ */
    private int    alignment;

    /**
     * テキストなし、中央寄せ。
     */
    public TextLabel() {
        this(null, ALIGN_CENTER);
    }

    /**
     * 中央寄せ。
     * @param text テキスト
     */
    public TextLabel(String text) {
        this(text, ALIGN_CENTER);
    }

    /**
     * テキストと寄せを指定。
     */
    public TextLabel(String text, int alignment) {
        this.text      = text;
        this.alignment = alignment;
    }

    /**
     * minimum size.
     */
    public Dimension getMinimumSize() {
        Font font = getFont();
        // Without a font or text the size is 0 by 0, and paint returns without drawing anything,
        // not even the background.
        if(font == null || text == null) return new Dimension(0, 0);
        FontMetrics fm  = getFontMetrics(font);
        int         w   = fm.stringWidth(text);
        int         h   = fm.getHeight();
        return new Dimension(w, h);
    }

    /**
     * 指定したフォントでの、適当な推薦サイズ
     * シンプルにマージン一定量。
     */
    public Dimension getPreferredSize() {
        Dimension dim = getMinimumSize();
        // Adds a third in each direction: 60 by 15 becomes 80 by 20.
        dim.width  += dim.width / 3;
        dim.height += dim.height / 3;
        return dim;
    }
    
    /**
     * text ゲッター。
     */
    public String getText() {
        return text;
    }

    /**
     * 寄せに従ってテキストを描画。
     */
    public void paint(Graphics g) {
        Dimension     dim     = getSize();
        int           x;
        int           y;
        Font          font    = getFont();
        if(font == null || text == null) return;
        FontMetrics   fm      = getFontMetrics(font);
        
        Dimension     minSize = getMinimumSize();

        // Any value other than left or right centres the text; when the label is narrower than the
        // text, right and centred placement give a negative x and the start of the text is cut
        // off.
        switch(alignment) {
        case ALIGN_LEFT:
            x = 0;
            break;
        case ALIGN_RIGHT:
            x = dim.width - minSize.width;
            break;
        default:
            x = (dim.width - minSize.width) / 2;
            break;
        }
        // Centres the line box vertically, then adds the ascent because drawString takes the
        // baseline: a height of 20 and a line height of 15 give y = 2 + ascent.
        y = (dim.height - minSize.height) / 2 + fm.getAscent();
        
        g.setColor(getBackground());
        g.fillRect(0, 0, dim.width, dim.height);
        g.setColor(getForeground());
        g.setFont(font);
        g.drawString(text, x, y);
    }

    /**
     * レイアウトを無効化して再描画。
     */
    public void setFont(Font font) {
        super.setFont(font);
        // Invalidating marks the size as stale for the next layout pass, and repaint shows the
        // change at once.
        invalidate();
        repaint();
    }

    /**
     * text setter。
     */
    public void setText(String s) {
        text = s;
        invalidate();
        repaint();
    }
}
