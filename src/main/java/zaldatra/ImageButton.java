package zaldatra;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

import jalvelia.colorpicker.IconButton;

/**
 * Brush button of the D bar: drawn like IconButton, with the brush's current size in the
 * bottom right corner of the square.
 */
final public class ImageButton extends IconButton {
    private static final Font SIZE_FONT = new Font("Dialog", Font.PLAIN, 9);

    private final PaintSurface brush;

    public ImageButton(PaintSurface brush, Image icon, String command) {
        super(icon, command);
        this.brush = brush;
    }

    public void paint(Graphics g) {
        super.paint(g);
        Dimension size = getSize();
        int right = (size.width + this.size) / 2 - 2;
        int bottom = (size.height + this.size) / 2 - 2;
        String text = Integer.toString(brush.getBrushSize().width);
        g.setFont(SIZE_FONT);
        g.setColor(isEnabled() ? Color.black : Color.gray);
        g.drawString(text, right - g.getFontMetrics().stringWidth(text), bottom);
    }
}
