/*
 * Tests the applet as the JNLP file configures it, and the round trip of a picture through a board
 * server. The first test reads picapp.jnlp, puts its params into the host before start and checks
 * the layout. The second starts stubs/BoardServer.java as a separate Java process on a free port
 * and points the code base at it. It then posts through the confirm dialog and loads pictures back
 * through the download dialog. Modal dialogs are opened with clickLater, found with waitForWindow
 * and answered with pressDialogButton.
 */
package zaldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jalvelia.colorpicker.ColorPicker;
import jalvelia.colorpicker.ColorSwatch;
import jalvelia.colorpicker.MessageDialog;

/** The applet as its host starts it from the JNLP file, and the post to and read from the board. */
public class PicAppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppletHost host;
    private Process server;

    @After
    public void tearDown() throws Exception {
        // Each test sets only the fields it uses, so either may be null here.
        if (host != null) {
            host.dispose();
        }
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void jnlpStartLaysOutEveryPanelInsideTheAppletArea() throws Exception {
        // Read relative to the working directory, which must be the project root.
        String jnlp = new String(Files.readAllBytes(Paths.get("src/main/jnlp/picapp.jnlp")), StandardCharsets.UTF_8);
        // The applet's width and height in the JNLP become the area every visible child must fit
        // in.
        Matcher desc = Pattern.compile("main-class=\"zaldatra.PicApp\" width=\"(\\d+)\" height=\"(\\d+)\"").matcher(jnlp);
        assertTrue(desc.find());
        Rectangle area = new Rectangle(Integer.parseInt(desc.group(1)), Integer.parseInt(desc.group(2)));
        host = new AppletHost();
        Matcher param = Pattern.compile("<param name=\"(\\w+)\" value=\"([^\"]*)\"/>").matcher(jnlp);
        // JNLP params override the constructor defaults and are in place before start() calls
        // init.
        while (param.find()) {
            host.params.put(param.group(1), param.group(2));
        }
        host.start();

        // Expects a 400-pixel picture plus PicCanvas.BORDER on each side.
        assertEquals(400 + 2 * PicCanvas.BORDER, host.canvas().getWidth());
        assertNotNull(host.find(LayerListPanel.class));
        assertNotNull(host.find(ColorPicker.class));
        assertEquals(16, AppletHost.findAll(host.app, ColorSwatch.class).size());
        String[] commands = {"T0", "T10", "D0", "D4", "R0", "R1", "E0", "E1", "N0", "N7", "W0", "W1"};
        for (String command : commands) {
            assertTrue(command, host.button(command).isShowing());
        }
        for (Component c : host.app.getComponents()) {
            if (c.isVisible()) {
                // The area starts at (0,0), matching each child's bounds relative to the applet.
                assertTrue(c + " lies outside " + area, area.contains(c.getBounds()));
            }
        }
        assertTrue(host.button("T0").isSelected());
        assertTrue(host.button("D0").isSelected());
        // If the JNLP has no _PALETTE, the expected value is null.
        assertEquals("the palette posted with a picture", host.params.get("_PALETTE"), host.app.getCustomPalette());
    }

    @Test
    public void postedPictureReachesTheBoardAndLoadsBackThroughTheDownloadDialog() throws Exception {
        int port = startBoardServer();
        host = new AppletHost("_DEFAULTJPEG", "false");
        // Set before start() so the applet's URLs resolve against the board server.
        host.codeBase = new URL("http://127.0.0.1:" + port + "/");
        host.start();
        host.drag(AppletHost.LEFT, 5, 5, 30, 5);

        // N5 opens the modal PostConfirmDialog, so it is clicked later and answered from this
        // thread.
        host.clickLater("N5");
        pressDialogButton(AppletHost.waitForWindow(PostConfirmDialog.class), "YES");
        // Waits up to 200 times 50 ms for the applet to call showDocument after the post.
        for (int i = 0; i < 200 && host.shownDocuments.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // picapp.jnlp is the _MOVEURL default, resolved against the code base.
        assertEquals(new URL(host.codeBase, "picapp.jnlp"), host.shownDocuments.get(0));

        // E1 clears the page, so the pixels checked below can only come from the download.
        host.click("E1");
        assertEquals(0, host.pixel(5, 5));
        download("1", "pw");
        // Lets the loaded picture reach the page before it is read.
        AppletHost.settle();
        assertEquals(0xff000000, host.pixel(5, 5));
        assertEquals(0xff000000, host.pixel(30, 5));
        assertEquals(0xffffffff, host.pixel(40, 40));

        // A wrong password and a missing number each end in a message dialog; its text is checked
        // and the dialog is then closed.
        download("1", "wrong");
        assertEquals("パスワードが違います", closeMessage());
        download("9", "pw");
        assertEquals("No.9 の絵がみつかりません", closeMessage());
    }

    private void download(final String number, final String password) throws Exception {
        host.clickLater("N6");
        final DownloadDialog dialog = AppletHost.waitForWindow(DownloadDialog.class);
        AppletHost.onEdt(new Runnable() {
            public void run() {
                // The first TextField takes the picture number and the second the password, in
                // findAll order.
                List<TextField> fields = AppletHost.findAll(dialog, TextField.class);
                fields.get(0).setText(number);
                fields.get(1).setText(password);
            }
        });
        pressDialogButton(dialog, "OK");
    }

    private String closeMessage() throws Exception {
        MessageDialog message = AppletHost.waitForWindow(MessageDialog.class);
        // The text is read before YES closes the dialog; settle then lets the closing finish
        // before the next step.
        String text = AppletHost.findAll(message, TextArea.class).get(0).getText();
        pressDialogButton(message, "YES");
        AppletHost.settle();
        return text;
    }

    private static void pressDialogButton(final Window dialog, final String command) throws Exception {
        AppletHost.onEdt(new Runnable() {
            public void run() {
                for (Button b : AppletHost.findAll(dialog, Button.class)) {
                    if (b.getActionCommand().equals(command)) {
                        // The event goes straight to the button, which passes it to its action
                        // listeners as a real press would.
                        b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, command));
                        return;
                    }
                }
                throw new AssertionError("no button " + command);
            }
        });
    }

    /** Starts the stand-in board server on a free port, the way the README does. */
    private int startBoardServer() throws Exception {
        int port;
        // Port 0 lets the system choose a free port. The socket is closed so the server process
        // can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File dir = tmp.newFolder();
        // Uses the running JVM's launcher, which runs the single source file directly; inheritIO
        // sends the server's output to the test's output.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/BoardServer.java", Integer.toString(port), dir.getPath())
                .inheritIO().start();
        // Tries to connect up to 300 times at 100 ms, about thirty seconds, until the server
        // accepts.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return port;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("board server did not start");
    }
}
