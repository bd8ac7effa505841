/*
 * Event that carries a single packed RGB color int from its source; ColorPicker sends 0 here when
 * no color is selected.
 */
package jalvelia.colorpicker;

import java.util.EventObject;

/*
 * ColorEvent.java
 * 色選択を通知するイベント
 */
public class ColorEvent extends EventObject {
        private final int               color;  // 選択された色

        public ColorEvent(Object src, int color)
        {
                super(src);
                this.color      = color;
        }

        public int      getColor() { return color; }
}
