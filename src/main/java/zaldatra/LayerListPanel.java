/*
 * Shows a window of ROWS page rows over the PageManager's pages, with the command buttons laid out
 * below it. The scroll bar's value is the index of the first row shown, and paint and
 * processMouseEvent both map a row to page index value + y / ROW_HEIGHT, so drawing and hit
 * testing agree. The panel listens to the manager for list changes and to each page for content
 * and state changes. It adds itself to every page at construction and to each added page, and
 * removes itself when a page is detached, when that page's cached thumbnail is also flushed. Every
 * handler ends in repaint.
 */
package zaldatra;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import jalvelia.colorpicker.IconButton;
import jalvelia.colorpicker.ScrollBar;

/**
 * List of the pages, page 0 first: each row shows the page's visibility and lock icons and a
 * thumbnail, and the current page is highlighted. A click on a row selects its page, a click on
 * an icon toggles that state. The buttons below add, copy, merge down, remove and move the
 * current page.
 */
public final class LayerListPanel extends Container
        implements ActionListener, AdjustmentListener, LayerListener, PageListener {
    /**
     * Rows shown at once; this is also the scroll bar's visible amount, so a page count above ROWS
     * makes the list scroll.
     */
    private static final int ROWS = 5;
    private static final int ROW_HEIGHT = 20;
    private static final int WIDTH = 80;
    /**
     * Buttons are placed four to a row, so the six buttons take two rows, which is why the minimum
     * height adds 2 * BUTTON_SIZE.
     */
    private static final int BUTTON_SIZE = 20;
    /**
     * The icons are treated as 16 pixels wide by the hit test in processMouseEvent, so the
     * visibility zone is x 2 to 17 and the lock zone x 20 to 35.
     */
    private static final int VISIBLE_X = 2;
    private static final int LOCK_X = 20;
    private static final int THUMB_X = 38;
    private static final int THUMB_WIDTH = 30;
    private static final int THUMB_HEIGHT = 18;
    /**
     * Commands of the buttons, and the index of each one's icon; icons 4/5 are shown/hidden and
     * 6/7 locked/unlocked.
     */
    private static final String[] COMMANDS = {"add", "copy", "merge", "remove", "up", "down"};
    /**
     * Parallel to COMMANDS: entry i is the icon index for button i.
     */
    private static final int[] BUTTON_ICONS = {0, 1, 2, 3, 8, 9};

    private final PageManager pages;
    private final Image[] icons;
    private final ScrollBar scrollBar;
    /** ImageBuffer to its thumbnail image, made on first paint. */
    private final Hashtable thumbnails = new Hashtable();

    public LayerListPanel(PicApp app, PageManager pages, Image[] icons) {
        this.pages = pages;
        this.icons = icons;
        setLayout(null);
        scrollBar = new ScrollBar(ScrollBar.VERTICAL, 0, ROWS, 0, ROWS);
        // The scroll bar takes the rightmost 8 pixels of the row area, which is why the highlight
        // and row clicks stop at WIDTH - 8.
        scrollBar.setBounds(WIDTH - 8, 0, 8, ROWS * ROW_HEIGHT);
        scrollBar.addAdjustmentListener(this);
        add(scrollBar);
        for (int i = 0; i < COMMANDS.length; i++) {
            IconButton button = new IconButton(icons[BUTTON_ICONS[i]], COMMANDS[i]);
            // Column is i % 4 and row is i / 4; for example "up" (i = 4) lands at x 0, y 100 + 20
            // = 120, and "down" at x 20, y 120.
            button.setBounds((i % 4) * BUTTON_SIZE, ROWS * ROW_HEIGHT + (i / 4) * BUTTON_SIZE,
                    BUTTON_SIZE, BUTTON_SIZE);
            button.addActionListener(this);
            add(button);
        }
        // Listening to each existing page makes pageUpdated and pageStateChanged repaint when any
        // listed page changes.
        pages.addListener(this);
        for (int i = 0; i < pages.getPageCount(); i++) {
            pages.getPage(i).addListener(this);
        }
        // Sets the scroll range from the real page count, replacing the range given to the
        // constructor.
        updateScrollBar();
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        // Read before the command runs, so "up" and "down" move the page that was current when the
        // button was pressed.
        int index = pages.getCurrentIndex();
        if (command.equals("add")) {
            pages.selectPage(pages.addPage());
        } else if (command.equals("copy")) {
            pages.copyCurrentPage();
        } else if (command.equals("merge")) {
            pages.mergeDown();
        } else if (command.equals("remove")) {
            pages.removePage(pages.getCurrentPage());
        } else if (command.equals("up")) {
            pages.movePageUp(index);
        } else if (command.equals("down")) {
            pages.movePageDown(index);
        }
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        repaint();
    }

    public Dimension getMaximumSize() {
        return getMinimumSize();
    }

    public Dimension getMinimumSize() {
        return new Dimension(WIDTH, ROWS * ROW_HEIGHT + 2 * BUTTON_SIZE);
    }

    public Dimension getPreferredSize() {
        return getMinimumSize();
    }

    public void onLayerChanged(LayerListEvent le) {
        // Scrolls so that the current page's row shows.
        int index = pages.getCurrentIndex();
        int first = scrollBar.getValue();
        if (index < first) {
            scrollBar.setValue(index);
        } else if (index >= first + ROWS) {
            scrollBar.setValue(index - ROWS + 1);
        }
        repaint();
    }

    /**
     * The new page is listened to so its edits repaint the list, and the scroll range grows by
     * one.
     */
    public void onLayerAdded(LayerListEvent le) {
        le.getLayer().addListener(this);
        updateScrollBar();
        repaint();
    }

    /**
     * Only repaints; listener removal, thumbnail disposal and the scroll range update happen in
     * onLayerDetached.
     */
    public void onLayerRemoved(LayerListEvent le) {
        repaint();
    }

    public void onLayerDetached(LayerListEvent le) {
        ImageBuffer page = le.getLayer();
        page.removeListener(this);
        // Dropping the entry lets the page go; flush releases the image's cached resources.
        Image thumbnail = (Image) thumbnails.remove(page);
        if (thumbnail != null) {
            thumbnail.flush();
        }
        updateScrollBar();
        repaint();
    }

    public void pageUpdated(LayerEvent e) {
        repaint();
    }

    public void pageStateChanged(LayerEvent e) {
        repaint();
    }

    public void paint(Graphics g) {
        Dimension size = getSize();
        g.setColor(getBackground());
        // Clears only the row area; the buttons below are painted by super.paint at the end.
        g.fillRect(0, 0, size.width, ROWS * ROW_HEIGHT);
        int first = scrollBar.getValue();
        int count = pages.getPageCount();
        // The thumbnail keeps the page's aspect ratio inside THUMB_WIDTH x THUMB_HEIGHT.
        int tw = THUMB_WIDTH;
        // Integer division; for example a 400 x 300 page gives th = 22, which exceeds 18, so th =
        // 18 and tw = 18 * 400 / 300 = 24, while a 300 x 100 page gives 30 x 10.
        int th = THUMB_WIDTH * pages.getHeight() / pages.getWidth();
        if (th > THUMB_HEIGHT) {
            th = THUMB_HEIGHT;
            tw = THUMB_HEIGHT * pages.getWidth() / pages.getHeight();
        }
        // Stops early when fewer than ROWS pages remain after the first shown one.
        for (int row = 0; row < ROWS && first + row < count; row++) {
            ImageBuffer page = pages.getPage(first + row);
            int y = row * ROW_HEIGHT;
            if (page.isActive()) {
                g.setColor(SystemColor.textHighlight);
                g.fillRect(0, y, WIDTH - 8, ROW_HEIGHT);
            }
            g.drawImage(icons[page.isVisible() ? 4 : 5], VISIBLE_X, y + 2, this);
            g.drawImage(icons[page.isLocked() ? 6 : 7], LOCK_X, y + 2, this);
            Image thumbnail = (Image) thumbnails.get(page);
            if (thumbnail == null) {
                thumbnail = page.createImage(this);
                thumbnails.put(page, thumbnail);
            }
            // Centres the thumbnail in its slot and row; with tw = 24 and th = 18, tx = 38 + 3 =
            // 41 and ty = y + 1.
            int tx = THUMB_X + (THUMB_WIDTH - tw) / 2;
            int ty = y + (ROW_HEIGHT - th) / 2;
            g.setColor(SystemColor.window);
            g.fillRect(tx, ty, tw, th);
            g.drawImage(thumbnail, tx, ty, tw, th, this);
            g.setColor(SystemColor.windowBorder);
            // The border lies one pixel outside the thumbnail on every side.
            g.drawRect(tx - 1, ty - 1, tw + 1, th + 1);
        }
        // Draws the scroll bar and buttons over the rows just painted.
        super.paint(g);
    }

    protected void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED && e.getY() < ROWS * ROW_HEIGHT) {
            // For example, with the scroll value at 2 a press at y = 45 hits row 2, page 4.
            int index = scrollBar.getValue() + e.getY() / ROW_HEIGHT;
            int x = e.getX();
            // Presses below the last page or over the scroll bar do nothing here.
            if (index < pages.getPageCount() && x < WIDTH - 8) {
                ImageBuffer page = pages.getPage(index);
                if (x >= VISIBLE_X && x < VISIBLE_X + 16) {
                    page.setVisible(!page.isVisible());
                } else if (x >= LOCK_X && x < LOCK_X + 16) {
                    page.setLocked(!page.isLocked());
                } else {
                    pages.setCurrentIndex(index);
                }
            }
        }
        // Passes the event on so normal mouse dispatch still happens.
        super.processMouseEvent(e);
    }

    public void update(Graphics g) {
        // Skips the default background clear before paint, since paint clears the row area itself.
        paint(g);
    }

    private void updateScrollBar() {
        // Called whenever the page count changes so the scroll range follows it, passing the
        // current value back unchanged.
        scrollBar.setValues(scrollBar.getValue(), ROWS, 0, pages.getPageCount());
    }
}
