package jalvelia.colorpicker;

import java.awt.Container;

/**
 * スペーサーとして使う空のコンテナ。
 */
public final class BlankContainer extends Container {
}
