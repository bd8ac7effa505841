/*
 * Checks the span pieces used for area filling: how Segment subtraction leaves inclusive pieces
 * linked through getNext, how SegmentMap clips a span against segments already added, how
 * RingQueue keeps FIFO order as it grows, and how FillTool.findArea covers an ImageBuffer region.
 */
package zaldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The span structures the fill tool finds its area with. */
public class SpanTest {

    @Test
    public void subtractingSplitsTrimsOrRemovesASpan() {
        // Removing 3..5 from 0..9 leaves two pieces, 0..2 and 6..9.
        Segment split = new Segment(0, 9, 1).subtract(new Segment(3, 5, 1));
        assertEquals(2, split.getEnd());
        assertEquals(6, split.getNext().getStart());
        assertEquals(9, split.getNext().getEnd());
        // Removing the prefix 0..3 trims the span so it starts at 4.
        assertEquals(4, new Segment(0, 9, 1).subtract(new Segment(0, 3, 1)).getStart());
        // A span wholly covered by the subtracted one gives null.
        assertNull(new Segment(2, 4, 1).subtract(new Segment(0, 9, 1)));

        SegmentMap map = new SegmentMap(10, 3);
        map.addSegment(new Segment(0, 4, 2));
        // After 0..4 is added, 1..3 is fully covered and clips to null, while 0..8 keeps only
        // 5..8.
        assertNull(map.clip(new Segment(1, 3, 2)));
        assertEquals(5, map.clip(new Segment(0, 8, 2)).getStart());
    }

    @Test
    public void queueKeepsItsOrderWhenItGrowsWhileWrapped() {
        // Fifty polls move the head forward before 140 more offers, so growth happens with a moved
        // head; polls must still give 50..199 in order.
        RingQueue queue = new RingQueue();
        for (int i = 0; i < 60; i++) {
            queue.offer(new Segment(i, i, 0));
        }
        for (int i = 0; i < 50; i++) {
            queue.poll();
        }
        for (int i = 60; i < 200; i++) {
            queue.offer(new Segment(i, i, 0));
        }
        for (int i = 50; i < 200; i++) {
            assertEquals(i, queue.poll().getStart());
        }
        assertNull(queue.poll());
    }

    @Test
    public void fillAreaStopsAtOtherValuesAndGoesRoundCorners() {
        ImageBuffer page = new ImageBuffer(6, 4);
        int[] p = page.getPixels();
        // a wall with a gap at the bottom: the area on the left reaches the right through it
        for (int y = 0; y < 3; y++) {
            p[page.indexOf(3, y)] = 1;
        }
        // The 6 by 4 page has 24 pixels, and the wall takes 3 of them.
        assertEquals(24 - 3, areaSize(page));
        p[page.indexOf(3, 3)] = 1;
        // With the gap closed, only columns 0..2 remain: 3 columns times 4 rows is 12.
        assertEquals(12, areaSize(page));
    }

    /**
     * Spans are inclusive, so each one adds end minus start plus one pixels.
     */
    private static int areaSize(ImageBuffer page) {
        int count = 0;
        for (Segment s : FillTool.findArea(page, 0, 0)) {
            count += s.getEnd() - s.getStart() + 1;
        }
        return count;
    }
}
