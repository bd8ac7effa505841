/*
 * Tests the D0 to D4 brushes by clicking their buttons, pressing number keys and dotting or
 * dragging on the canvas. It then reads page pixels, or renders a button and compares the images.
 * Each test starts a fresh host and disposes of it afterwards.
 */
package zaldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zaldatra.AppletHost.LEFT;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jalvelia.colorpicker.ScrollBar;

/** The five brushes of the D bar, their sizes and the opacity panel, through the started applet. */
public class BrushTest {
    private AppletHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppletHost().start();
    }

    @After
    public void tearDown() throws Exception {
        host.dispose();
    }

    private void dot(int x, int y) throws Exception {
        // Press, one drag at the same point, then release, leaving one brush print centred on (x,
        // y).
        host.drag(LEFT, x, y, x, y);
    }

    @Test
    public void choosingABrushFramesItsButtonAndKeepsTheColour() throws Exception {
        // C3 picks the colour that later reads back as 0xffff0000.
        host.click("C3");
        host.click("D1");
        assertTrue(host.button("D1").isSelected());
        assertFalse(host.button("D0").isSelected());
        host.click("D0");
        dot(5, 5);
        assertEquals(0xffff0000, host.pixel(5, 5));
    }

    @Test
    public void theSelectedButtonAndKeysOneToFiveCycleTheSizeAndTheButtonShowsIt() throws Exception {
        BufferedImage sizeOne = AppletHost.render(host.button("D0"));
        // Clicking the already selected D0 raises its size from 1 to 3: the dot at (10,10) reaches
        // (11,10) but not (12,10).
        host.click("D0");
        assertFalse(sameImage(sizeOne, AppletHost.render(host.button("D0"))));
        dot(10, 10);
        assertEquals(0xff000000, host.pixel(11, 10));
        assertEquals(0, host.pixel(12, 10));

        // The loop variable only counts. Six VK_1 presses take the size from 3 through 5, 7, 9, 11
        // and 13 to 15, whose dot at (30,30) reaches (37,30).
        for (int size = 5; size <= 15; size += 2) {
            host.key(KeyEvent.VK_1, 0);
        }
        dot(30, 30);
        assertEquals("size 15", 0xff000000, host.pixel(37, 30));
        // One more press after 15 wraps back to size 1, and the button's rendering again matches
        // the one taken at the start.
        host.key(KeyEvent.VK_1, 0);
        dot(10, 40);
        assertEquals(0xff000000, host.pixel(10, 40));
        assertEquals("back to size 1", 0, host.pixel(11, 40));
        assertTrue(sameImage(sizeOne, AppletHost.render(host.button("D0"))));

        host.key(KeyEvent.VK_2, 0);
        assertTrue("a key of another brush selects it", host.button("D1").isSelected());
    }

    @Test
    public void eachBrushDrawsItsOwnEffect() throws Exception {
        host.click("C12");
        host.click("D1");
        // The stroke crosses (5,5) twice, yet the test expects it to be darkened only once.
        host.drag(LEFT, 5, 5, 8, 5, 5, 5);
        assertEquals("darkened once in a stroke", 0xff666666, host.pixel(5, 5));
        dot(5, 5);
        assertEquals(0xff000000, host.pixel(5, 5));

        host.click("D2");
        host.drag(LEFT, 5, 5, 8, 5);
        assertEquals("erased to transparent", 0, host.pixel(6, 5));

        host.click("C3");
        host.click("D3");
        dot(30, 30);
        int blended = host.pixel(30, 30);
        // The red channel must be full, the green strictly between 0 and 0xff, and the
        // neighbouring pixel equal to this one.
        assertEquals(0xff, (blended >> 16) & 0xff);
        int green = (blended >> 8) & 0xff;
        assertTrue("between the white background and red: " + Integer.toHexString(blended), green > 0 && green < 0xff);
        assertEquals("the inner circle is even", blended, host.pixel(31, 30));

        host.click("D4");
        dot(15, 30);
        Set<Integer> values = new HashSet<Integer>();
        // Seven pixels across the dot must take at least three distinct values.
        for (int x = 12; x <= 18; x++) {
            values.add(host.pixel(x, 30));
        }
        assertTrue("speckled", values.size() > 2);
    }

    @Test
    public void theOpacityPanelSetsHowStronglyTheAirbrushesBlend() throws Exception {
        host.click("C3");
        host.click("D3");
        dot(10, 10);
        // Green channel of the blend at the default opacity; a lower value means the red covers
        // more.
        int weak = (host.pixel(10, 10) >> 8) & 0xff;

        host.click("W0");
        OpacityPanel panel = host.find(OpacityPanel.class);
        assertTrue(panel.isVisible());
        ScrollBar slider = AppletHost.findAll(panel, ScrollBar.class).get(0);
        // Ten presses near the right end of the scroll bar move the opacity up to 14.
        for (int i = 0; i < 10; i++) {
            AppletHost.mouse(slider, MouseEvent.MOUSE_PRESSED, LEFT, slider.getWidth() - 2, 3);
        }
        assertEquals(14, panel.getOpacity());
        dot(30, 10);
        int strong = (host.pixel(30, 10) >> 8) & 0xff;
        assertTrue(weak + " > " + strong, strong < weak);
    }

    /**
     * Compares over a's size only, so b must be at least as large.
     */
    private static boolean sameImage(BufferedImage a, BufferedImage b) {
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }
}
