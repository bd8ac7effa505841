/*
 * Tests the tools T0, T1 and T5 to T7, undo, colour picking with the middle and right buttons,
 * page compositing on the canvas, and the colour picker, swatch and panel widgets. Tools are
 * chosen with host.click and strokes are fed as page coordinates. Results are read from the
 * current page with host.pixel, or from a rendering of the component.
 */
package zaldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zaldatra.AppletHost.LEFT;
import static zaldatra.AppletHost.MIDDLE;
import static zaldatra.AppletHost.RIGHT;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jalvelia.colorpicker.ColorPicker;
import jalvelia.colorpicker.ColorSwatch;
import jalvelia.colorpicker.DraggablePanel;
import jalvelia.colorpicker.MiniFrame;

/** The canvas tools and the colour widgets and panels, driven through the started applet. */
public class CanvasToolTest {
    private static final int BLACK = 0xff000000;
    private static final int RED = 0xffff0000;

    private AppletHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppletHost().start();
    }

    @After
    public void tearDown() throws Exception {
        host.dispose();
    }

    @Test
    public void freehandAndStraightLinesDrawWithTheLeftButton() throws Exception {
        // No tool is clicked, so this uses the tool selected at start; points along both segments
        // are expected to be drawn.
        host.drag(LEFT, 5, 5, 10, 5, 10, 10);
        assertEquals(BLACK, host.pixel(5, 5));
        assertEquals(BLACK, host.pixel(8, 5));
        assertEquals(BLACK, host.pixel(10, 8));

        host.click("T1");
        // The stroke passes (40,20) before ending at (30,30), so only the line from (20,20) to
        // (30,30) may remain, and (25,25) lies on it.
        host.drag(LEFT, 20, 20, 40, 20, 30, 30);
        assertEquals(BLACK, host.pixel(25, 25));
        assertEquals("the preview towards (40,20) is taken back", 0, host.pixel(35, 20));
    }

    @Test
    public void rectanglesAndEllipsesShowAnOutlineWhileDraggingAndShiftMakesThemEven() throws Exception {
        host.click("T5");
        host.press(LEFT, 5, 5);
        // Before release only the outline is on the page: the right edge at (20,10) and the press
        // corner are black, while the inside (12,10) is not.
        host.move(LEFT, 20, 15);
        assertEquals(BLACK, host.pixel(20, 10));
        assertEquals("the corner at the press point", BLACK, host.pixel(5, 5));
        assertEquals(0, host.pixel(12, 10));
        host.release(LEFT, 20, 15);
        assertEquals(BLACK, host.pixel(12, 10));
        assertEquals("the first column is filled", BLACK, host.pixel(5, 10));

        // Shift turns the 15 by 12 box from (30,5) into a square of side 15, so it reaches y = 5 +
        // 15 = 20 and (37,19) lies inside.
        host.drag(LEFT | InputEvent.SHIFT_MASK, 30, 5, 45, 17);
        assertEquals("the square reaches y=20", BLACK, host.pixel(37, 19));

        host.click("T6");
        // In the box 5..25 by 25..45, T6 draws only the outline: the leftmost point (5,35) is set
        // and the centre (15,35) is empty.
        host.drag(LEFT, 5, 25, 25, 45);
        assertEquals(BLACK, host.pixel(5, 35));
        assertEquals(0, host.pixel(15, 35));
        host.click("T7");
        host.drag(LEFT, 30, 25, 50, 45);
        assertEquals(BLACK, host.pixel(40, 35));
        assertEquals("the filled ellipse reaches the top", BLACK, host.pixel(40, 25));
    }

    @Test
    public void ellipsesKeepTheirShapeInABoxOfOverAThousandPixels() throws Exception {
        // The host from setUp is closed and replaced, so tearDown disposes of the 1400x1400 one.
        host.dispose();
        host = new AppletHost("_PICWIDTH", "1400", "_PICHEIGHT", "1400").start();
        host.click("T6");
        // (700,0) and (0,650) are the top and left midpoints of the 1400 by 1300 box.
        host.drag(LEFT, 0, 0, 1399, 1299);
        assertEquals(BLACK, host.pixel(700, 0));
        assertEquals(BLACK, host.pixel(0, 650));
        host.click("T7");
        host.drag(LEFT, 0, 0, 1299, 1399);
        // (100,700) lies inside the filled 1300 by 1400 ellipse, on its horizontal middle.
        assertEquals(BLACK, host.pixel(100, 700));
    }

    @Test
    public void undoTakesBackTheLastStrokeFromTheButtonAndCtrlZ() throws Exception {
        host.drag(LEFT, 5, 5, 10, 5);
        host.drag(LEFT, 5, 20, 10, 20);
        // N2 removes only the second stroke; the first stays.
        host.click("N2");
        assertEquals(0, host.pixel(8, 20));
        assertEquals(BLACK, host.pixel(8, 5));

        host.drag(LEFT, 5, 30, 10, 30);
        host.key(KeyEvent.VK_Z, InputEvent.CTRL_MASK);
        assertEquals(0, host.pixel(8, 30));
    }

    @Test
    public void middleAndPenModeButtonsPickColoursAndRightDragErasesInPenModeR0() throws Exception {
        ColorPicker picker = host.find(ColorPicker.class);
        host.click("C3");
        host.drag(LEFT, 5, 5, 10, 5);
        host.click("C0");
        host.drag(LEFT, 5, 10, 10, 10);

        // A middle-button dot on the red line makes the picker's colour red.
        host.drag(MIDDLE, 7, 5, 7, 5);
        assertEquals(RED, picker.getColor());
        // A right-button dot on the C0 line picks 0xff000080, the value C0 draws with in the page
        // test below.
        host.drag(RIGHT, 7, 10, 7, 10);
        assertEquals("R1 is the pen mode at start", 0xff000080, picker.getColor());

        host.click("R0");
        // After R0 the right button erases: the red line is cleared and the C0 line is untouched.
        host.drag(RIGHT, 5, 5, 10, 5);
        assertEquals(0, host.pixel(7, 5));
        assertEquals(0xff000080, host.pixel(7, 10));
    }

    @Test
    public void canvasShowsThePagesBelowAndAboveTheCurrentOne() throws Exception {
        host.click("C3");
        host.drag(LEFT, 5, 5, 5, 5);
        // "add" creates page 1 and makes it current, so the next dot goes there.
        host.click("add");
        assertEquals(1, host.pages().getCurrentIndex());
        host.click("C0");
        host.drag(LEFT, 20, 5, 20, 5);
        int b = PicCanvas.BORDER;
        BufferedImage shown = AppletHost.render(host.canvas());
        assertEquals(RED, shown.getRGB(b + 5, b + 5));
        assertEquals(0xff000080, shown.getRGB(b + 20, b + 5));

        // With page 0 current, page 1's dot still shows on the canvas while page 0 has nothing at
        // (20,5). An untouched point shows as opaque white.
        host.pages().setCurrentIndex(0);
        shown = AppletHost.render(host.canvas());
        assertEquals(0xff000080, shown.getRGB(b + 20, b + 5));
        assertEquals(0, host.pixel(20, 5));
        assertTrue(shown.getRGB(b + 30, b + 30) == 0xffffffff);
    }

    @Test
    public void noColourStaysSelectedWhenThePressMissesEveryRegion() throws Exception {
        ColorPicker picker = host.find(ColorPicker.class);
        // The swatch row of the 80x80 picker lies below the palette and the gauge.
        AppletHost.mouse(picker, MouseEvent.MOUSE_PRESSED, LEFT, 60, 97);
        // Colour 0 means no colour is selected, and the test expects the same after a press and
        // release at (10,97).
        assertEquals(0, picker.getColor());
        AppletHost.mouse(picker, MouseEvent.MOUSE_PRESSED, LEFT, 10, 97);
        AppletHost.mouse(picker, MouseEvent.MOUSE_RELEASED, LEFT, 10, 97);
        assertEquals(0, picker.getColor());
    }

    @Test
    public void disabledSwatchShowsItsHatching() throws Exception {
        final ColorSwatch swatch = (ColorSwatch) host.button("C0");
        AppletHost.onEdt(new Runnable() {
            public void run() {
                swatch.setEnabled(false);
            }
        });
        // Offsets of the centred 20x20 area. (x + 19, y) is its top right corner, where the
        // hatching must differ from the swatch colour.
        int x = (swatch.getWidth() - 20) / 2;
        int y = (swatch.getHeight() - 20) / 2;
        int hatch = AppletHost.render(swatch).getRGB(x + 19, y);
        assertTrue(Integer.toHexString(hatch), hatch != swatch.getColor());
    }

    @Test
    public void panelsRedrawTheirTitleInANewColour() throws Exception {
        final DraggablePanel zoom = host.find(DraggablePanel.class);
        final MiniFrame frame = new MiniFrame();
        AppletHost.onEdt(new Runnable() {
            public void run() {
                frame.setSize(60, 40);
                // Index 0 puts the frame first among the applet's children.
                host.app.add(frame, 0);
            }
        });
        // Each panel is rendered once before the colour changes, so the check below covers a title
        // redrawn after a first paint.
        AppletHost.render(zoom);
        AppletHost.render(frame);
        AppletHost.onEdt(new Runnable() {
            public void run() {
                zoom.setTitleColor(Color.red);
                frame.setTitleColor(Color.red);
            }
        });
        // (10,4) lies in each title bar.
        assertEquals(0xffff0000, AppletHost.render(zoom).getRGB(10, 4));
        assertEquals(0xffff0000, AppletHost.render(frame).getRGB(10, 4));
    }
}
