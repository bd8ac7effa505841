/*
 * Runs PicApp as an applet inside a Frame, with this object serving as both its AppletStub and its
 * AppletContext, so tests can start it, find its components and feed it synthetic mouse and key
 * events. The constructor fills the parameter map, start() must come next to attach the stub and
 * call init and start, and dispose() closes every window afterwards. Each driving method hands its
 * work to the event thread through invokeAndWait, so the event has been handled by the time the
 * method returns. clickLater and waitForWindow instead let a test reach a modal dialog.
 */
package zaldatra;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import jalvelia.colorpicker.BaseButton;

/**
 * Test helper: hosts PicApp in a Frame as the applet host does (stub, context, init, start) and
 * drives it with the mouse and key events its components receive.
 */
final class AppletHost implements AppletStub, AppletContext {
    /**
     * Button masks passed as the modifiers of the synthetic mouse events, so the app sees which
     * button was used.
     */
    static final int LEFT = InputEvent.BUTTON1_MASK;
    static final int MIDDLE = InputEvent.BUTTON2_MASK;
    static final int RIGHT = InputEvent.BUTTON3_MASK;

    static {
        // MouseEvent's class initialiser takes the toolkit lock; done here, before any window
        // exists, it cannot deadlock with the toolkit thread delivering a pointer crossing.
        MouseEvent.getMouseModifiersText(0);
    }

    /**
     * Host window; start() adds the applet to it and shows it.
     */
    final Frame frame = new Frame("PicApp");
    final PicApp app = new PicApp();
    /**
     * Answers getParameter; a name not in the map yields null.
     */
    final Map<String, String> params = new HashMap<String, String>();
    /**
     * Every URL passed to either showDocument method, in call order. It is a Vector, whose methods
     * are synchronized, so a test thread can poll it as PicAppTest does.
     */
    final List<URL> shownDocuments = new Vector<URL>();
    /**
     * Returned as both code base and document base. A test may replace it before start(), as
     * PicAppTest does with the board server's port.
     */
    URL codeBase;

    /** Parameters as name, value pairs over the defaults of a small picture. */
    AppletHost(String... nameValues) throws Exception {
        params.put("_PICWIDTH", "60");
        params.put("_PICHEIGHT", "50");
        params.put("_POSTURL", "post.cgi");
        params.put("_READURL", "read.cgi");
        params.put("_MOVEURL", "picapp.jnlp");
        params.put("_MOVETARGET", "_self");
        params.put("_PASSWORD", "pw");
        // Pairs override the defaults above, so AppletHost("_PICWIDTH", "1400", "_PICHEIGHT",
        // "1400") replaces 60 and 50. An odd count of arguments fails with
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < nameValues.length; i += 2) {
            params.put(nameValues[i], nameValues[i + 1]);
        }
        codeBase = new URL("http://127.0.0.1:9/");
    }

    AppletHost start() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // The stub is set before init so that parameters and the code base read during
                // init come from this host.
                app.setStub(AppletHost.this);
                app.init();
                // The applet is added and the frame shown before start(), so the app starts inside
                // a displayed frame.
                frame.add(app);
                frame.setSize(700, 560);
                frame.setVisible(true);
                app.start();
            }
        });
        // Returned so a test can write new AppletHost().start().
        return this;
    }

    void dispose() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // Disposes every window of the application, so modal dialogs a test left open are
                // closed along with the frame.
                for (Window w : Window.getWindows()) {
                    w.dispose();
                }
            }
        });
    }

    static void onEdt(Runnable r) throws Exception {
        // Blocks until r has run on the event thread. An exception thrown by r comes back wrapped
        // in InvocationTargetException, and calling this from the event thread itself throws an
        // Error.
        EventQueue.invokeAndWait(r);
    }

    // ---- finding components

    <T> T find(Class<T> type) {
        // First match in the pre-order of findAll, or null if there is none.
        List<T> all = findAll(app, type);
        return all.isEmpty() ? null : all.get(0);
    }

    static <T> List<T> findAll(Container root, Class<T> type) {
        List<T> out = new Vector<T>();
        // Depth-first: a container is added before its children, and root itself is never
        // included.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                out.add(type.cast(c));
            }
            if (c instanceof Container) {
                out.addAll(findAll((Container) c, type));
            }
        }
        return out;
    }

    BaseButton button(String command) {
        // Matches by label text; when two buttons share a label, the first in findAll order wins.
        for (BaseButton b : findAll(app, BaseButton.class)) {
            if (b.getText().equals(command)) {
                return b;
            }
        }
        throw new AssertionError("no button " + command);
    }

    PicCanvas canvas() {
        return find(PicCanvas.class);
    }

    PageManager pages() {
        return canvas().getDocument();
    }

    int pixel(int x, int y) {
        // Reads the current page of the document model, not the screen, so other pages and the
        // border do not affect it. Tests use 0 for an untouched pixel.
        return pages().getCurrentPage().getPixel(x, y);
    }

    // ---- driving

    /** Clicks a button as the mouse does: enter, press, release. */
    void click(String command) throws Exception {
        click(command, LEFT);
    }

    void click(final String command, final int modifiers) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // Looked up and clicked in the same event-thread run, so the component tree cannot
                // change in between.
                clickNow(button(command), modifiers);
            }
        });
    }

    /** Clicks a button later on the event thread, for one that opens a modal dialog. */
    void clickLater(final String command) {
        // invokeAndWait would not return while the modal dialog is open, which would leave the
        // test thread unable to call waitForWindow and answer it.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                clickNow(button(command), LEFT);
            }
        });
    }

    static void clickNow(Component c, int modifiers) {
        // dispatchEvent delivers each event synchronously to c. All four share one timestamp and
        // the point (5,5), with click count 1 only on press and release.
        long t = System.currentTimeMillis();
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_ENTERED, t, 0, 5, 5, 0, false));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, modifiers, 5, 5, 1, false));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, modifiers, 5, 5, 1, false));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_EXITED, t, 0, 5, 5, 0, false));
    }

    /** Presses at the first page point, drags through the others and releases at the last. */
    void drag(int modifiers, int... xy) throws Exception {
        // With x,y,x,y, as in BrushTest.dot, this presses, drags once to the same point and
        // releases. drag(LEFT, 5, 5, 10, 5, 10, 10) presses at (5,5), drags to (10,5) and (10,10)
        // and releases at (10,10). An odd count, or fewer than two values, fails with
        // ArrayIndexOutOfBoundsException.
        press(modifiers, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            move(modifiers, xy[i], xy[i + 1]);
        }
        release(modifiers, xy[xy.length - 2], xy[xy.length - 1]);
    }

    void press(int modifiers, int x, int y) throws Exception {
        // Page coordinates are shifted by PicCanvas.BORDER into canvas coordinates, and each event
        // goes through its own onEdt call.
        mouse(canvas(), MouseEvent.MOUSE_PRESSED, modifiers, x + PicCanvas.BORDER, y + PicCanvas.BORDER);
    }

    void move(int modifiers, int x, int y) throws Exception {
        mouse(canvas(), MouseEvent.MOUSE_DRAGGED, modifiers, x + PicCanvas.BORDER, y + PicCanvas.BORDER);
    }

    void release(int modifiers, int x, int y) throws Exception {
        mouse(canvas(), MouseEvent.MOUSE_RELEASED, modifiers, x + PicCanvas.BORDER, y + PicCanvas.BORDER);
    }

    static void mouse(final Component c, final int id, final int modifiers, final int x, final int y) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // Drag events carry click count 0, while presses and releases carry 1.
                c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y,
                        id == MouseEvent.MOUSE_DRAGGED ? 0 : 1, false));
            }
        });
    }

    /** Paints the component into an image, as the screen shows it. */
    static BufferedImage render(final Component c) throws Exception {
        // The image takes the component's current size; a component of zero width or height makes
        // this constructor throw IllegalArgumentException. TYPE_INT_ARGB leaves unpainted pixels
        // at 0.
        final BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
        onEdt(new Runnable() {
            public void run() {
                Graphics g = image.getGraphics();
                c.paint(g);
                g.dispose();
            }
        });
        return image;
    }

    void key(final int keyCode, final int modifiers) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                // Only KEY_PRESSED is sent, with no typed or released event, and it goes to the
                // applet itself rather than to a focused child.
                app.dispatchEvent(new KeyEvent(app, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                        modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
            }
        });
    }

    /** Waits for a showing window of the type, such as a modal dialog opened by clickLater. */
    static <T extends Window> T waitForWindow(Class<T> type) throws Exception {
        // Polls 200 times at 50 ms, about ten seconds, before giving up.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** Lets the event thread finish what it is doing. */
    static void settle() throws Exception {
        // The empty task is queued behind whatever is already waiting, so when invokeAndWait
        // returns, all events posted before this call have run.
        onEdt(new Runnable() {
            public void run() {
            }
        });
    }

    // ---- AppletStub

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    /**
     * Ignored, so the frame keeps the size start() gave it.
     */
    public void appletResize(int width, int height) {
    }

    // ---- AppletContext

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        // Reports only this host's applet.
        return Collections.enumeration(Collections.<Applet>singletonList(app));
    }

    public void showDocument(URL url) {
        shownDocuments.add(url);
    }

    public void showDocument(URL url, String target) {
        // The target is ignored, and the URL is recorded the same way as above.
        shownDocuments.add(url);
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.<String>emptyList().iterator();
    }
}
