/*
 * AWT dialog that can be created from any component: it finds the owning Frame by walking up that
 * component's parents, and it keeps the component for getComponent until dispose clears it. The
 * Frame constructors pass the owner directly and leave getComponent returning null. centerOnParent
 * and centerOnScreen pack the dialog to its preferred size, then move it so its center lines up
 * with the owner's or the screen's center.
 */
package jalvelia.colorpicker;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;

/*
 * ComponentDialog.java
 *
 * コンポーネントに結び付けられたダイアログボックス
 */
public class ComponentDialog extends Dialog {
        /* バージョン ID */
        private static final String CVS_ID = "$Id: ComponentDialog.java,v 1.2 2000/10/10 16:29:49 devuser Exp $";

        private static final boolean DEBUG = false;

        /**
         * The component given to a Component constructor; null for the Frame constructors and
         * after dispose.
         */
        private Component       parentComponent = null;

        /*
         * コンストラクタ
         * @param parent        親コンポーネント
         */
        public ComponentDialog(Component parent)
        {
                // findFrame is static because code in the arguments of a super call cannot use the
                // instance being built.
                super(findFrame(parent));
                parentComponent = parent;
        }

        /*
         * コンストラクタ
         * @param parent        親コンポーネント
         * @param title         ダイアログボックスのタイトル文字列
         */
        public ComponentDialog(Component parent, String title)
        {
                super(findFrame(parent), title);
                parentComponent = parent;
        }

        /*
         * コンストラクタ
         * @param parent        親コンポーネント
         * @param title         ダイアログボックスのタイトル文字列
         * @param modal         モーダルダイアログボックスの場合true
         */
        public ComponentDialog(Component parent, String title, boolean modal)
        {
                super(findFrame(parent), title, modal);
                parentComponent = parent;
        }

        /*
         * コンストラクタ
         * @param parent        親コンポーネント
         * @param modal         モーダルダイアログボックスの場合true
         */
        public ComponentDialog(Component parent, boolean modal)
        {
                super(findFrame(parent), modal);
                parentComponent = parent;
        }

        /*
         * コンストラクタ
         * @param parent        親フレームcomponentが親フレームを持っていない場合使用する
         */
        public ComponentDialog(Frame parent)
        {
                super(parent);
        }

        /*
         * コンストラクタ
         * @param parent        親フレームcomponentが親フレームを持っていない場合使用する
         * @param title         ダイアログボックスのタイトル文字列
         */
        public ComponentDialog(Frame parent, String title)
        {
                super(parent, title);
        }

        /*
         * コンストラクタ
         * @param parent        親フレームcomponentが親フレームを持っていない場合使用する
         * @param title         ダイアログボックスのタイトル文字列
         * @param modal         モーダルダイアログボックスの場合true
         */
        public ComponentDialog(Frame parent, String title, boolean modal)
        {
                super(parent, title, modal);
        }

        /*
         * コンストラクタ
         * @param parent        親フレームcomponentが親フレームを持っていない場合使用する
         * @param modal         モーダルダイアログボックスの場合true
         */
        public ComponentDialog(Frame parent, boolean modal)
        {
                super(parent, modal);
        }

        /*
         * 親ウィンドウの真ん中にダイアログボックスを置く
         */
        public void     centerOnParent()
        {
                // getParent here is the owner window; any failure, such as getLocationOnScreen
                // throwing because the owner is not showing, is swallowed, and the dialog keeps
                // its position.
                try {
                        // サイズ決定
                        pack();

                        // 親ウィンドウの中央に合わせる
                        Dimension       parentSize =
                                        getParent().getSize();
                        Dimension       mySize = getSize();
                        Point           location =
                                        getParent().getLocationOnScreen();
                        // For example, with an 800x600 owner and a 200x100 dialog, the dialog
                        // moves 300 right and 250 down from the owner's top-left corner.
                        location.translate((parentSize.width - mySize.width) / 2,
                                           (parentSize.height - mySize.height) / 2);
                        setLocation(location);
                } catch(Exception e) {}
        }

        /*
         * ダイアログボックスを画面の中央に置く
         */
        public void     centerOnScreen()
        {
                // Unlike centerOnParent, a failure here prints a stack trace.
                try {
                        // サイズ決定
                        pack();

                        // 画面の中央に合わせる
                        Dimension       screenSize =
                                        Toolkit.getDefaultToolkit().
                                        getScreenSize();
                        Dimension       mySize = getSize();
                        // For example, on a 1920x1080 screen a 400x300 dialog goes to (760, 390).
                        setLocation((screenSize.width - mySize.width) / 2,
                                    (screenSize.height - mySize.height) / 2);
                } catch(Exception e) {
                        e.printStackTrace();
                }
        }

        public void     dispose()
        {
                // 親コンポーネントとの連結を解除してガベージコレクションの邪魔をしない
                parentComponent = null;
                super.dispose();
        }

        /*
         * 指定されたコンポーネントの属する Frame を求める．
         *
         * @param component             コンポーネント
         * @return                      コンポーネントが属するFrame．もしなければnull
         */
        private static final Frame      findFrame(Component component)
        {
                // A Frame that is passed in is its own owner.
                if (component instanceof Frame)
                        return (Frame)component;

                // Walks up until it reaches a Frame or the top of the hierarchy, and returns null
                // when there is no Frame ancestor; a null component throws NullPointerException at
                // getParent.
                for ( ; ; ) {
                        Component       parent = component.getParent();

                        if (parent instanceof Frame)
                                return (Frame)parent;
                        else if (parent == null)
                                return null;
                        component = parent;
                }
        }

        // 保持しているコンポーネントを戻す
        public Component        getComponent()
        {
                return parentComponent;
        }
}
