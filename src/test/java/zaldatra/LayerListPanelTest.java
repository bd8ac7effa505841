/*
 * Tests LayerListPanel by pressing its rows and clicking the add, up, down, copy, merge and remove
 * buttons, then checking the page model and the rendered canvas. pressRow turns a page index into
 * the middle of its 20-pixel row. shown reads what the canvas displays after compositing the
 * visible pages.
 */
package zaldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zaldatra.AppletHost.LEFT;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The page list under the colour panel, through the started applet. */
public class LayerListPanelTest {
    private static final int BLACK = 0xff000000;
    private static final int B = PicCanvas.BORDER;

    private AppletHost host;
    private LayerListPanel list;

    @Before
    public void setUp() throws Exception {
        host = new AppletHost().start();
        list = host.find(LayerListPanel.class);
    }

    @After
    public void tearDown() throws Exception {
        host.dispose();
    }

    /** Presses in the row of the page at x: 5 is its visibility icon, 23 its lock, 50 the row. */
    private void pressRow(int page, int x) throws Exception {
        AppletHost.mouse(list, MouseEvent.MOUSE_PRESSED, LEFT, x, page * 20 + 10);
    }

    /**
     * Unlike host.pixel, which reads the current page, this reads the composite drawn on screen at
     * page coordinates.
     */
    private int shown(int x, int y) throws Exception {
        return AppletHost.render(host.canvas()).getRGB(B + x, B + y);
    }

    @Test
    public void addDrawHideShowAndSelectPages() throws Exception {
        BufferedImage empty = AppletHost.render(list);
        host.click("add");
        assertEquals(2, host.pages().getPageCount());
        assertEquals(1, host.pages().getCurrentIndex());
        host.click("T5");
        // A filled rectangle over the whole 60x50 picture, drawn on page 1.
        host.drag(LEFT, 0, 0, 59, 49);
        assertEquals(BLACK, shown(30, 30));
        // y=30 is the middle of page 1's row.
        assertTrue("the new row and its thumbnail show", AppletHost.render(list).getRGB(50, 30) != empty.getRGB(50, 30));

        pressRow(0, 50);
        assertEquals(0, host.pages().getCurrentIndex());
        assertEquals(0, host.pixel(30, 30));
        assertEquals("the page above shows", BLACK, shown(30, 30));
        // Hiding page 1 leaves only the white background at (30,30); a second press shows it
        // again.
        pressRow(1, 5);
        assertFalse(host.pages().getPage(1).isVisible());
        assertEquals(0xffffffff, shown(30, 30));
        pressRow(1, 5);
        assertEquals(BLACK, shown(30, 30));
        pressRow(1, 23);
        assertTrue(host.pages().getPage(1).isLocked());

        host.click("T0");
        // Page 0 is current, so this stroke and its undo must touch page 0 while page 1 keeps its
        // rectangle.
        host.drag(LEFT, 5, 5, 8, 5);
        host.click("N2");
        assertEquals("undo follows the current page", 0, host.pixel(6, 5));
        assertEquals(BLACK, host.pages().getPage(1).getPixel(6, 5));
    }

    @Test
    public void moveCopyMergeAndRemovePages() throws Exception {
        host.click("add");
        host.drag(LEFT, 5, 5, 8, 5);
        ImageBuffer drawn = host.pages().getCurrentPage();

        // "up" moves the current page to index 0 and the selection follows it; "down" reverses
        // both.
        host.click("up");
        assertEquals(drawn, host.pages().getPage(0));
        assertEquals(0, host.pages().getCurrentIndex());
        host.click("down");
        assertEquals(drawn, host.pages().getPage(1));
        assertEquals(1, host.pages().getCurrentIndex());

        // The copy is added as page 2, made current and carries the stroke.
        host.click("copy");
        assertEquals(3, host.pages().getPageCount());
        assertEquals(2, host.pages().getCurrentIndex());
        assertEquals(BLACK, host.pixel(6, 5));

        host.drag(LEFT, 5, 20, 8, 20);
        // Merge folds the current page into the one below it at index 1, leaving two pages and
        // both strokes in drawn.
        host.click("merge");
        assertEquals(2, host.pages().getPageCount());
        assertEquals(BLACK, drawn.getPixel(6, 20));
        assertEquals(BLACK, drawn.getPixel(6, 5));

        // Three removals from two pages still leave one page, which can still be drawn on and
        // shown.
        host.click("remove");
        host.click("remove");
        host.click("remove");
        assertEquals("the last page stays", 1, host.pages().getPageCount());
        host.drag(LEFT, 30, 30, 32, 30);
        assertEquals(BLACK, host.pixel(31, 30));
        assertEquals(BLACK, shown(31, 30));
    }
}
