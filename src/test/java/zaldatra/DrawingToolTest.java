/*
 * Tests the tools T2, T3, T4, T8, T9 and T10 on the 60x50 default picture by dragging on the
 * canvas and reading page pixels. It also checks how N2 undo and switching tools treat each tool's
 * drawing. columnHas scans a column for any non-zero pixel, which the tests use where the exact
 * row of a curve is not pinned down.
 */
package zaldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zaldatra.AppletHost.LEFT;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The tools T2, T3, T4, T8, T9 and T10, through the started applet. */
public class DrawingToolTest {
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

    /** Whether any pixel of column x between rows y0 and y1 is set. */
    private boolean columnHas(int x, int y0, int y1) {
        // Rows y0 to y1 inclusive; returns at the first non-zero pixel.
        for (int y = y0; y <= y1; y++) {
            if (host.pixel(x, y) != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void rectangleToolDrawsTheOutlineOnly() throws Exception {
        host.click("T4");
        // The drag ends at (20,15) after passing (30,10), so the kept outline spans (5,5) to
        // (20,15). Its bottom edge holds (12,15), and the inside point (12,10) stays empty.
        host.drag(LEFT, 5, 5, 30, 10, 20, 15);
        assertEquals(BLACK, host.pixel(5, 5));
        assertEquals(BLACK, host.pixel(20, 15));
        assertEquals(BLACK, host.pixel(12, 15));
        assertEquals(0, host.pixel(12, 10));
        assertEquals("the preview towards (30,10) is taken back", 0, host.pixel(25, 10));
    }

    @Test
    public void curveToolBendsTheLineWithTwoMoreDragsAndUndoTakesItBack() throws Exception {
        // Drawn with the starting tool before T2 is chosen, to show later that undo removes the
        // curve alone.
        host.drag(LEFT, 50, 45, 55, 45);
        host.click("T2");
        host.drag(LEFT, 5, 40, 45, 40);
        assertEquals(BLACK, host.pixel(25, 40));
        // The second drag of T2 moves the bend and replaces the straight line. The third, a single
        // point at (45,5), finishes the curve, which must cross column 25 between rows 5 and 20
        // while keeping its end at (45,40).
        host.drag(LEFT, 5, 5, 10, 5);
        assertEquals("the straight line is replaced", 0, host.pixel(25, 40));
        host.drag(LEFT, 45, 5, 45, 5);
        assertTrue(columnHas(25, 5, 20));
        assertEquals(BLACK, host.pixel(45, 40));

        host.click("N2");
        // One N2 clears column 25 over all 50 rows, so the three drags undo as one step.
        assertTrue(!columnHas(25, 0, 49));
        assertEquals("earlier drawing stays", BLACK, host.pixel(52, 45));
    }

    @Test
    public void threePointToolDrawsACurveThroughTheThirdPoint() throws Exception {
        host.click("T3");
        host.drag(LEFT, 5, 40, 45, 40);
        // The second drag ends at (25,10). The curve must pass within a row of it, while its ends
        // stay and its old midpoint clears.
        host.drag(LEFT, 25, 20, 25, 10);
        assertTrue(columnHas(25, 9, 11));
        assertEquals(0, host.pixel(25, 40));
        assertEquals(BLACK, host.pixel(5, 40));
        assertEquals(BLACK, host.pixel(45, 40));
    }

    @Test
    public void switchingToolsMidwayLeavesNoHalfDrawnPreview() throws Exception {
        host.click("T2");
        host.drag(LEFT, 5, 40, 45, 40);
        // T2 was left after its first drag; switching tools must clear that line.
        host.click("T0");
        assertEquals(0, host.pixel(25, 40));

        host.click("T9");
        host.drag(LEFT, 5, 5, 20, 20);
        assertEquals(BLACK, host.pixel(5, 12));
        host.click("T0");
        assertEquals(0, host.pixel(5, 12));
    }

    @Test
    public void fillToolFillsExactlyTheConnectedAreaWithTheCurrentBrush() throws Exception {
        host.click("T4");
        host.drag(LEFT, 5, 5, 20, 15);
        // T0 draws a separate line at y=10 from x=40 to 45, outside the rectangle.
        host.click("T0");
        host.drag(LEFT, 40, 10, 45, 10);
        host.click("C3");
        host.click("D0");
        // Two clicks on the selected D0 raise its size from 1 to 5, as BrushTest traces, and the
        // fill must still stay inside the outline.
        host.click("D0");
        host.click("T8");
        host.drag(LEFT, 10, 10, 10, 10);
        assertEquals(RED, host.pixel(6, 6));
        assertEquals(RED, host.pixel(19, 14));
        assertEquals("the border stays", BLACK, host.pixel(5, 10));
        assertEquals("the brush does not spill out", 0, host.pixel(4, 10));

        // A second fill from outside covers the corners (0,0) and (59,49) but leaves the outline
        // and the line at (42,10) black. N2 then undoes only that fill.
        host.drag(LEFT, 30, 30, 30, 30);
        assertEquals("the outside area around the rectangle", RED, host.pixel(0, 0));
        assertEquals(RED, host.pixel(59, 49));
        assertEquals(BLACK, host.pixel(42, 10));
        host.click("N2");
        assertEquals(0, host.pixel(0, 0));
        assertEquals(RED, host.pixel(6, 6));
    }

    @Test
    public void selectionToolMovesTheSelectedPixelsLeavingTransparencyBehind() throws Exception {
        host.click("C3");
        host.drag(LEFT, 10, 10, 12, 10);
        host.click("C0");
        host.click("T9");
        // T9 selects the box (5,5) to (15,15), whose outline is drawn on the page at (15,8).
        host.drag(LEFT, 5, 5, 15, 15);
        assertEquals(0xff000080, host.pixel(15, 8));

        // Dragging from inside the selection shifts it by (30,20), carrying the red line from x
        // 10..12 at y 10 to x 40..42 at y 30.
        host.drag(LEFT, 10, 10, 40, 30);
        assertEquals(RED, host.pixel(40, 30));
        assertEquals(RED, host.pixel(42, 30));
        assertEquals(0, host.pixel(10, 10));
        assertEquals("the outline is gone", 0, host.pixel(15, 8));
        host.click("N2");
        assertEquals(RED, host.pixel(10, 10));
        assertEquals(0, host.pixel(40, 30));

        host.drag(LEFT, 5, 5, 15, 15);
        // A dot outside the selection drops it, removing the outline without moving any pixel.
        host.drag(LEFT, 30, 30, 30, 30);
        assertEquals("a press outside drops the selection", 0, host.pixel(15, 8));
        assertEquals(RED, host.pixel(10, 10));
    }

    @Test
    public void smoothCurveToolJoinsTheDraggedPoints() throws Exception {
        host.click("T10");
        // Five points from (5,40) to (45,40). Every column between the ends must hold a pixel, so
        // the curve has no gaps.
        host.drag(LEFT, 5, 40, 15, 20, 25, 10, 35, 20, 45, 40);
        assertEquals(BLACK, host.pixel(5, 40));
        assertEquals(BLACK, host.pixel(45, 40));
        for (int x = 5; x <= 45; x++) {
            assertTrue("column " + x, columnHas(x, 0, 49));
        }
        host.click("N2");
        assertEquals(0, host.pixel(25, 10));
    }
}
