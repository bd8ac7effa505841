/*
 * A BaseButton that paints an image inside its centred square and draws its state around it. A
 * disabled button gets diagonal hatch lines and no state borders. Otherwise a sunken inner
 * rectangle marks selection, a sunken border marks a press while hovered, and a raised border
 * marks hover alone.
 */
package jalvelia.colorpicker;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

public class IconButton extends BaseButton {

    private Image image = null;

    public IconButton(Image i) {
        super();
        image = i;
    }

    public IconButton(Image i, String t) {
        super();
        image = i;
        setText(t);
    }

    public void paint(Graphics g) {
        Dimension size = getSize();
        int x = (size.width - this.size) / 2;
        int y = (size.height - this.size) / 2;
        g.setColor(getBackground());
        g.fillRect(x, y, this.size, this.size);
        if (image != null) {
            // The image is drawn 2 pixels in from the square's corner, leaving room for the
            // borders.
            g.drawImage(image, x + 2, y + 2, this);
        }
        if (!isEnabled()) {
            g.drawLine(x + this.size - 1, y, x, y + this.size - 1);
            for (int i = 1; i < this.size - 1; i += 2) {
                g.drawLine(x + i, y, x, y + i);
                g.drawLine(x + this.size - 1, y + this.size - 1 - i, x + this.size - 1 - i, y + this.size);
            }
            return;
        }
        if (isSelected()) {
            g.draw3DRect(x + 1, y + 1, this.size - 3, this.size - 3, false);
        }
        if (isPressed()) {
            if (isHovered()) {
                g.draw3DRect(x, y, this.size - 1, this.size - 1, false);
            }
        } else if (isHovered()) {
            g.draw3DRect(x, y, this.size - 1, this.size - 1, true);
        }
    }

    public void update(Graphics g) {
        paint(g);
    }
}
