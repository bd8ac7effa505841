/*
 * A dialog with a centred message label, shown from a separate thread started during construction,
 * so the constructor returns without waiting for the dialog to appear. run centres the dialog and
 * shows it. dispose waits for it to be showing before removing its contents and releasing the
 * window.
 */
package jalvelia.colorpicker;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Label;

/**
 * 「お待ちください」のダイアログ.
 */
final public class WaitDialog extends ComponentDialog
    implements Runnable {
    private static final String cvsId =
        "$Id: WaitDialog.java,v 1.1.1.1 2000/08/13 01:01:58 jdoe Exp $";
    private static final boolean debug = false;

    ////////////////////////////////////////////////////////////////////////////

    /**
     * 親ウィンドウを指定して、子ダイアログを作成.
     *
     * @param parent 親コンポーネント
     */
    public WaitDialog(Component parent) {
        super(parent, "お待ちください");
        initialize("お待ちください");
    }

    /**
     * 親ウィンドウと文字列を指定して、子ダイアログを作成.
     *
     * @param parent 親コンポーネント
     * @param message 表示する文字列
     */
    public WaitDialog(Component parent, final String message) {
        super(parent, "お待ちください");
        initialize(message);
    }

    /**
     * 親ウィンドウを指定して、子ダイアログを作成.
     *
     * @param parent 親ウィンドウ
     */
    public WaitDialog(Frame parent) {
        super(parent, "お待ちください");
        initialize("お待ちください");
    }

    /**
     * 親ウィンドウと文字列を指定して、子ダイアログを作成.
     *
     * @param parent 親ウィンドウ
     * @param message 表示する文字列
     */
    public WaitDialog(Frame parent, String message) {
        super(parent, "お待ちください");
        initialize(message);
    }

    ////////////////////////////////////////////////////////////////////////////

    public void dispose() {
        // 表示されるまで最大 3 秒待つ
        for (int i = 30; i-- > 0; ) {
            // Polls 30 times at 100 ms intervals, so disposal waits about 3 seconds at most for
            // the showing thread, then goes ahead regardless.
            if (isShowing()) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        removeAll();
        super.dispose();
    }

    ////////////////////////////////////////////////////////////////////////////

    final private void initialize(String message) {
        // The label is added before the thread starts, so it is already in place when run shows
        // the dialog.
        add(new Label(message, Label.CENTER));
        (new Thread(this)).start();
    }

    public void run() {
        centerOnScreen();
        show();
    }
}
