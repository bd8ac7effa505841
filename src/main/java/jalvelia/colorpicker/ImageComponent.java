/*
 * Displays one image at its natural size. The constructor blocks on a MediaTracker until the image
 * has loaded, so the width and height read by the size methods are known. Minimum, preferred and
 * maximum sizes are all that size, so layouts that honour them keep the image unstretched.
 */
package jalvelia.colorpicker;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

/**
 * イメージを表示する汎用コンポーネント。
 */
public class ImageComponent extends Component {
    /** イメージ */
    private Image  image;
    
    /**
     * コンストラクタ。
     * 指定のイメージをロードするだけ
     * @param image  表示予定のイメージ
     */
    public ImageComponent(Image image) { 
        this.image = image;
        MediaTracker mt = new MediaTracker(this);
        mt.addImage(this.image, 0);
        try {
            // A failed or interrupted wait is only printed, and construction still completes.
            mt.waitForAll();
        } catch(Exception e) {e.printStackTrace();}
    }
 
    /**
     * 画像をクリアするだけのメソッド。
     */
    public void clearImage() {
        // Only drops the reference; nothing is repainted or laid out again here.
        image = null;
    }

    /**
     * maximum size.
     */
    public Dimension getMaximumSize() {
        return getMinimumSize();
    }

    /**
     * minimum size.
     */
    public Dimension getMinimumSize() {
        return new Dimension(image.getWidth(this), image.getHeight(this));
    }

    /**
     * 最小サイズと同じ。
     */
    public Dimension getPreferredSize() {
        return getMinimumSize();
    }
   
    /**
     * イメージを描画する。
     */
    public void paint(Graphics g) {
        g.drawImage(image, 0, 0, this);
    }

}
