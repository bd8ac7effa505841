/*
 * Shows a message in a read-only, vertically scrolling text area above a centred row of buttons
 * chosen by style bits, and records which button closed it. The constructors build the layout
 * once. Each button's action command is routed by actionPerformed to a handler that stores the
 * result code and then disposes the dialog, which also unhooks the button listeners. Until a
 * button is pressed, getResult returns -1.
 */
package jalvelia.colorpicker;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import jalvelia.util.Tokenizer;

/**
 * メッセージボックス。
 */
public class MessageDialog extends ComponentDialog implements ActionListener {
    private static final String     revisionTag  = "$Id: MessageDialog.java,v 1.2 2000/08/26 09:24:59 jdoe Exp $";
    private static final boolean    debug        = false;
    /**
     * OK and YES share the value 0, so the single OK button of the plain style reports the same
     * code as Yes.
     */
    public  static final int        OK           = 0;
    public  static final int        YES          = 0;
    public  static final int        NO           = 1;
    public  static final int        CANCEL       = 2;
    /**
     * Style bits add buttons after the first button, which is always present: STYLE_NO adds No,
     * STYLE_CANCEL adds Cancel, and 0 gives OK alone.
     */
    public  static final int        STYLE_NO     = 0x01;
    public  static final int        STYLE_CANCEL = 0x02;
    public  static final int        STYLE_YES_NO_CANCEL = STYLE_NO | STYLE_CANCEL;

    private int                     result       = -1;
    private Button                  yesButton    = null;
    private Button                  noButton     = null;
    private Button                  cancelButton = null;
    
    /**
     * コンストラクタ
     * @param parent   親コンポ
     * @param caption  タイトル
     * @param body     本文
     * @param style    スタイル
     */
    public MessageDialog(Component parent, String caption, String body, int style) {
        super(parent, caption, true);
        buildLayout(body, style);
    }

    /**
     * コンストラクタ
     * @param parent   親コンポ
     * @param caption  タイトル
     * @param body     本文
     * @param style    スタイル
     */
    public MessageDialog(Frame parent, String caption, String body, int style) {
        super(parent, caption, true);
        buildLayout(body, style);
    }
    
    /**
     * とりあえずレイアウトの構築かな。
     */
    private final void buildLayout(String msg, int style) {
        // ダイアログ寸法の指定
        Dimension           d      = measureText(msg, 50, 4);
        // measureText returns columns as width and rows as height, matching TextArea's
        // rows-then-columns arguments, so the area opens at most 50 columns by 4 rows and scrolls
        // for more.
        TextComponent       area   = new TextArea(msg, d.height, d.width, TextArea.SCROLLBARS_VERTICAL_ONLY);
        Panel               bPanel;
        GridBagLayout       gLay   = new GridBagLayout();
        GridBagConstraints  c      = new GridBagConstraints();

        // テキストは編集不可
        area.setEditable(false);
        
        bPanel = createButtonPanel(style);
        
        // レイアウト構築をば
        setLayout(gLay);
        // The text area takes a full row and all spare space in both directions.
        c.fill          = GridBagConstraints.BOTH;
        c.weightx       = 1;
        c.weighty       = 1;
        c.gridwidth     = GridBagConstraints.REMAINDER;
        c.gridheight    = 1;
        c.insets        = new Insets(8, 8, 0, 8);
        gLay.setConstraints(area, c);
        add(area);

        // The button panel keeps its preferred size in the next row and, with the default anchor,
        // sits centred, with 16-pixel side margins and 8 pixels above and below.
        c.fill          = GridBagConstraints.NONE;
        c.weighty       = 0;
        c.insets        = new Insets(8, 2 * 8, 8, 2 * 8);
        gLay.setConstraints(bPanel, c);
        add(bPanel);
        
    }
    
    /**
     * キャンセル処理。
     */
    private void onCancel() {
        // result is set before dispose, so getResult already returns it once the dialog is gone.
        result = CANCEL;
        dispose();
    }
    
    /**
     * ノー处理。
     */
    private void onNo() {
        result = NO;
        dispose();
    }
    
    /**
     * ボタンアクションの処理。
     */
    public void actionPerformed(ActionEvent evt) {
        // Commands are compared exactly; anything other than the three set in createButtonPanel is
        // ignored.
        if(evt.getActionCommand().compareTo("YES") == 0) onYes();
        else if(evt.getActionCommand().compareTo("NO") == 0) onNo();
        else if(evt.getActionCommand().compareTo("CAN") == 0) onCancel();
    }
    
    /**
     * Yes 处理。
     */
    private void onYes() {
        result = YES;
        dispose();
    }
    
    /**
     * ディスポーズなのだ
     */
    public void dispose() {
        // Each button is unhooked and nulled only if it exists, so a second dispose call skips
        // them.
        if(yesButton != null) {
            yesButton.removeActionListener(this);
            yesButton = null;
        }
        if(noButton != null) {
            noButton.removeActionListener(this);
            noButton = null;
         }
        if(cancelButton != null) {
            cancelButton.removeActionListener(this);
            cancelButton = null;
        }

        removeAll();
        super.dispose();
    }
    
    /**
     * 終了コードを返す。
     */
    public int getResult() {
        return result;
    }

    /**
     * 表示メッセージのサイズ測定。
     */
    private final Dimension measureText(String msg, int okMaxWidth, int okMaxHeight) {
        // Width is counted in bytes of the default charset, so a character that encodes to several
        // bytes counts as several columns.
        String[]  a = Tokenizer.split(msg, '\n');
        int       w, w_max = 0;
        int       h = 0;
        for(int i = 0; i < a.length; ++i) {
            w = a[i].getBytes().length;
            if(w > w_max) w_max = w;
            ++h;
            // A long line is charged one extra row for each further okMaxWidth bytes: a 120-byte
            // line with width 50 takes 3 rows.
            while(w > okMaxWidth) {
                w -= okMaxWidth;
                ++h;
            }
        }
        // These fallbacks keep the result at least 1 by 1 when there are no lines, or only empty
        // ones.
        if(h == 0) ++h;
        if(w_max == 0) ++w_max;
        // Both measures are capped: lines "hello" and "world!!" give 7 by 2, while five short
        // lines give a height of 4.
        return
        	new Dimension
                    (okMaxWidth  < w_max ? okMaxWidth  : w_max,
                     okMaxHeight < h     ? okMaxHeight : h);
    }

    /**
     * ボタンパネルの作成だよ。
     */
    private final Panel createButtonPanel(int style) {
        Panel   p    = null;
        int     cols = 1;
        
        if((style & STYLE_NO)     != 0) ++cols;
        if((style & STYLE_CANCEL) != 0) ++cols;
        // Zero columns lets GridLayout make one equal-width cell per added button, with 4-pixel
        // gaps.
        p = new Panel(new GridLayout(1, 0, 4, 0));
        // The first button's label is OK unless the No bit is set, but its command is always YES.
        yesButton = new Button((style & STYLE_NO) == 0 ? "OK" : "Yes");
        yesButton.setActionCommand("YES");
        yesButton.addActionListener(this);
        p.add(yesButton);
        if((style & STYLE_NO) != 0) {
            noButton = new Button("No");
            noButton.setActionCommand("NO");
            noButton.addActionListener(this);
            p.add(noButton);
        }
        if((style & STYLE_CANCEL) != 0) {
            cancelButton = new Button("Cancel");
            cancelButton.setActionCommand("CAN");
            cancelButton.addActionListener(this);
            p.add(cancelButton);
        }
        
        return p;
    }

}
