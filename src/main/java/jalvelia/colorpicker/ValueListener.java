package jalvelia.colorpicker;

import java.util.EventListener;

/**
 * 現在値がかわったらイベントをあげてね。
 */
public interface ValueListener extends EventListener {

    /**
     * 現在値がかわったんだってさ。
     */
    public void valueChanged(ColorEvent evt);

}
