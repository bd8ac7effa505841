package zaldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zaldatra.AppletHost.LEFT;

import java.awt.Color;
import java.awt.event.MouseEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import jalvelia.colorpicker.ColorPicker;
import jalvelia.colorpicker.ColorSwatch;
import jalvelia.colorpicker.DraggablePanel;
import jalvelia.colorpicker.MiniFrame;

/** The colour picker, the swatches and the panels of the started applet. */
public class WidgetTest {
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
    public void noColourStaysSelectedWhenThePressMissesEveryRegion() throws Exception {
        ColorPicker picker = host.find(ColorPicker.class);
        // The swatch row of the 80x80 picker lies below the palette and the gauge.
        AppletHost.mouse(picker, MouseEvent.MOUSE_PRESSED, LEFT, 60, 97);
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
                host.app.add(frame, 0);
            }
        });
        AppletHost.render(zoom);
        AppletHost.render(frame);
        AppletHost.onEdt(new Runnable() {
            public void run() {
                zoom.setTitleColor(Color.red);
                frame.setTitleColor(Color.red);
            }
        });
        assertEquals(0xffff0000, AppletHost.render(zoom).getRGB(10, 4));
        assertEquals(0xffff0000, AppletHost.render(frame).getRGB(10, 4));
    }
}
