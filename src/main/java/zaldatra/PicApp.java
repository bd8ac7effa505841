/*
 * Runs a layered paint program inside an applet: init reads applet parameters, builds the picture
 * pages, the canvas, the tools and brushes, and lays out floating panels of buttons around the
 * canvas. Every button sends an action command made of one letter and an index, and
 * actionPerformed routes it to the matching handler; keys 1 to 5 and Ctrl+Z reuse the brush-cycle
 * and undo paths. The handlers share currentColor, brushIndex, toolIndex, drawEnabled and
 * drawMode, so a newly chosen brush takes the current color and canvas slot 1 follows the tool's
 * kind. Posting flattens the pages on the event thread, waits for a confirm dialog, then hands the
 * pixels through pixelData to a worker thread that encodes and uploads them. Downloading fetches
 * bytes from the server, decodes them as JPEG or PNG and copies them into the current page. init
 * must finish before any handler runs, because the handlers index the vectors it fills.
 */
package zaldatra;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import jalvelia.colorpicker.BaseButton;
import jalvelia.colorpicker.BlankContainer;
import jalvelia.colorpicker.ColorEvent;
import jalvelia.colorpicker.ColorPicker;
import jalvelia.colorpicker.ColorSlider;
import jalvelia.colorpicker.ColorSwatch;
import jalvelia.colorpicker.DraggablePanel;
import jalvelia.colorpicker.GradientBar;
import jalvelia.colorpicker.IconButton;
import jalvelia.colorpicker.MessageDialog;
import jalvelia.colorpicker.MiniFrame;
import jalvelia.colorpicker.ScrollBar;
import jalvelia.colorpicker.ValueListener;
import jalvelia.colorpicker.WaitDialog;
import jalvelia.util.IcsImageLoader;
import jalvelia.util.JpegEncoder;
import jalvelia.util.FormEncoder;
import jalvelia.util.PngCodec;
import jalvelia.util.Tokenizer;

/**
 * Paint applet. Actions arrive as a letter plus an index: C palette swatch, D brush, E canvas
 * command, N edit or nav command, R pen mode, T tool, W window toggle. Pictures are
 * posted to _POSTURL and loaded from _READURL.
 */
public final class PicApp
        extends Applet
        implements ActionListener, ComponentListener, KeyListener,
        ValueListener, Runnable {
    private static final boolean VERBOSE = false;
    /**
     * Flattened ARGB pixels passed from the post command to the upload thread; the post command
     * sets this only after its confirm dialog returns OK, and encodePicture sets it back to null
     * once it has encoded them.
     */
    private int[] pixelData;
    /**
     * Result of the last uploadPicture call, written by run on the worker thread and then used to
     * choose between the failure message and moving to _MOVEURL.
     */
    private boolean posted = false;
    /**
     * Text describing the last failure in uploadPicture or fetchPicture; run and downloadPicture
     * show it right after a call to one of those returns a failure.
     */
    private String errorMessage = null;
    private URL serverUrl;
    private String uploadPath = "";
    /**
     * When true, encodePicture also builds a JPEG and keeps whichever output is smaller. It starts
     * from _DEFAULTJPEG and the N7 button flips it.
     */
    private boolean jpegAllowed = true;
    /**
     * Set from _FORCEFORMAT; when true, init disables the N7 button, so jpegAllowed keeps its
     * starting value.
     */
    private boolean forceFormat = false;
    /**
     * Passed to both encoders; encodePicture sets it to false before each encode.
     */
    private boolean transparent = false;
    //privates
    private final static int MAX_POST_BYTES = 2 * 1024 * 1024;
    /**
     * Back buffer for paint. The first paint creates it at the applet's size, and invalidate drops
     * it so the next paint creates a new one at the current size.
     */
    private Image offscreenImage = null;

// ---- Resources --------------------------------------------------

    private Image[] icons = null;

    /**
     * Indices into icons, the array that loadIcons fills; each constant picks one image, so its
     * value must match that image's position in the loaded array.
     */
    private static final int ICON_ZOOM_IN = 0;

    private static final int ICON_ZOOM_OUT = 1;

    private static final int ICON_UNDO = 2;

    /**
     * Icon for the N3 button, which init disables and runEditCommand has no case for.
     */
    private static final int ICON_3 = 3;

    private static final int ICON_SHOWN = 4;

    private static final int ICON_HIDDEN = 5;

    private static final int ICON_FREEHAND = 6;

    private static final int ICON_LINE = 7;

    private static final int ICON_PAGE_COPY = 8;

    private static final int ICON_PAGE_MERGE = 9;

    private static final int ICON_PAGE_REMOVE = 10;

    private static final int ICON_PAGE_ADD = 11;

    private static final int ICON_ERASER = 12;

    private static final int ICON_PICKER = 13;

    private static final int ICON_RECTANGLE = 14;

    private static final int ICON_FILLED_RECTANGLE = 15;

    private static final int ICON_ELLIPSE = 16;

    private static final int ICON_FILLED_ELLIPSE = 17;

    private static final int ICON_BACKGROUND = 18;

    private static final int ICON_POST = 19;

    private static final int ICON_SOLID_BRUSH = 20;

    private static final int ICON_DARKEN_BRUSH = 21;

    private static final int ICON_LOCKED = 22;

    private static final int ICON_UNLOCKED = 23;

    private static final int ICON_FILL = 24;

    private static final int ICON_SELECTION = 25;

    private static final int ICON_PAGE_UP = 26;

    private static final int ICON_PAGE_DOWN = 27;

    private static final int ICON_CURVE = 28;

    private static final int ICON_THREE_POINT_CURVE = 29;

    private static final int ICON_TINT = 30;

    private static final int ICON_DOWNLOAD = 31;

    private static final int ICON_BLEND_BRUSH = 32;

    private static final int ICON_NOISE_BRUSH = 33;

    private static final int ICON_JPEG = 34;

    private static final int ICON_SMOOTH_STROKE = 35;

    private static final int ICON_MAGNIFIER = 36;

    private static final int ICON_37 = 37;

    private static final int ICON_CLEAR = 38;


// ---- Components--------------------------------------------------

// Main objects -----------------------------------------------------

    private Vector tools = new Vector();

    /**
     * PaintSurface brushes selected by the D buttons and keys 1 to 5; index i matches
     * brushButtons i.
     */
    private Vector brushes = new Vector();

    /**
     * IconButtons in the same order as tools; selectTool uses one index for both vectors.
     */
    private Vector toolButtons = new Vector();

    /**
     * ImageButtons in the same order as brushes; selectBrush uses one index for both vectors.
     */
    private Vector brushButtons = new Vector();

// States -----------------------------------------------------------

    private int toolIndex = 0;

    /**
     * Index into brushes of the brush placed in canvas slot 0. setCurrentColor recolors only this
     * brush, and cycleBrushSize compares against it to choose between selecting and resizing.
     */
    private int brushIndex = 0;

    /**
     * Last color given to setCurrentColor, as an ARGB int. applyBrush copies it into each newly
     * selected brush, and N4 and a right click on a swatch read it.
     */
    private int currentColor;

    /**
     * True while the selected tool's kind is 0 or 1; only then does setDrawMode put a secondary
     * tool and brush into canvas slot 1.
     */
    private boolean drawEnabled;

    /**
     * 0 selects eraseTool and 1 selects pickTool. It is kept even while drawing is disabled.
     */
    private int drawMode;

// Pictures ---------------------------------------------------------

    private Tool eraseTool;

    /**
     * Right-button ClickTool bound to this applet, used by pen mode 1, while eraseTool is the
     * right-button DrawMouseAdapter used by mode 0. Both are created near the end of init, and
     * setDrawMode(1) runs after that so slot 1 gets a real tool.
     */
    private Tool pickTool;

    /**
     * Layered pages of pictureWidth by pictureHeight pixels. flattenLayers, pickColorFromImage and
     * downloadPicture read and write each page's pixel array directly, at index y * pictureWidth +
     * x.
     */
    private PageManager picture;

///Toolbar ///////////  ----- LAYER
    private MiniFrame toolBar;

    /**
     * Tool buttons with commands T0 to T10; the number in each command is both the tools index and
     * the toolButtons index.
     */
    private IconButton toolButton0;

    private IconButton toolButton1;

    private IconButton toolButton2;

    private IconButton toolButton3;

    private IconButton toolButton4;

    private IconButton toolButton5;

    private IconButton toolButton6;

    private IconButton toolButton7;

    private IconButton toolButton8;

    private IconButton toolButton9;

    private IconButton toolButton10;

//----------------------Brush///////
    private MiniFrame brushBar;

    /**
     * Brush buttons with commands D0 to D4; each number is the index of the brush the button was
     * built with.
     */
    private ImageButton brushButton0;

    private ImageButton brushButton1;

    private ImageButton brushButton2;

    private ImageButton brushButton3;

    private ImageButton brushButton4;

//-----------///////
    private MiniFrame editBar;

    /**
     * E0 and E1 are routed to runCanvasCommand, which tints with the background and clears the
     * layer respectively.
     */
    private IconButton editButton0;

    private IconButton editButton1;

//BASIC MENU ///////////  ----- TOOL
    private MiniFrame navBar;

    /**
     * N0 to N7 are routed to runEditCommand. N3 has no case there and is disabled in init.
     */
    private IconButton navButton0;

    private IconButton navButton1;

    private IconButton navButton2;

    private IconButton navButton3;

    private IconButton navButton4;

    private IconButton navButton5;

    private IconButton navButton6;

    private IconButton navButton7;

//----------------------Canvas///////
    private MiniFrame canvasPanel;

    private PicCanvas viewer;

    /**
     * Opaque ARGB color used for pixels that no page covers when layers are flattened. init sets
     * it to 0xffffffff, and N4 replaces it with currentColor forced to full alpha.
     */
    private int backgroundColorValue;

//---------------- layerList///////
    private MiniFrame layerListBar;

    private LayerListPanel layerList;

//---------------- prefrerence///////
    private Color windowColor;

    private Color captionColor;

    /**
     * Fill color behind all panels, read from _BGCOLOR; init picks foregroundColor by this color's
     * brightness.
     */
    private Color backgroundColor;

    private Color foregroundColor;

//---------------- rotate ///////
    private MiniFrame penModeBar;

    /**
     * R0 selects pen mode 0 (eraseTool) and R1 selects pen mode 1 (pickTool); setDrawEnabled greys
     * both out while the tool's kind is above 1.
     */
    private IconButton penModeButton0;

    private IconButton penModeButton1;

//Color ///////////////
    private MiniFrame colorPanel;

    private ColorPicker colorPicker;

    private ColorSlider colorSlider;

    /**
     * Its two end colors are replaced in init by the last two palette swatches, after _PALETTE has
     * been applied.
     */
    private GradientBar gradientBar;

//magnifier ///////////////
    private DraggablePanel zoomPanel;

    /**
     * Zoom changes by 2 for each N0 or N1 press; init attaches both scrollbars to it.
     */
    private PreviewPanel magnifier;

    private ScrollBar horizontalScrollbar;

    private ScrollBar verticalScrollbar;

//---------------- infowindow///////
    private MiniFrame windowBar;

    /**
     * Built from the blend brush and noise effect, hidden at start and shown or hidden by W0.
     */
    private OpacityPanel opacityPanel;

    private IconButton windowButton0;

    private IconButton windowButton1;

//---------------- palette///////
    private MiniFrame colorGrid;

    /**
     * ColorSwatch buttons C0 to C15 in index order. pickPaletteColor, setPalette and
     * paletteToString index this vector directly.
     */
    private Vector colorButtons = new Vector();

    /**
     * Number of palette swatches. init creates this many, and paletteToString and setPalette stop
     * at it.
     */
    private int PALETTE_SIZE = 16;

    /**
     * Raw _PALETTE parameter, applied in init after the built-in default palette.
     */
    private String paletteParam;

//options ---------------------------------------------------------////
    private int pictureWidth = 400;

    /**
     * init replaces these values with _PICWIDTH and _PICHEIGHT, whose own defaults there are 200.
     */
    private int pictureHeight = 400;

    private int magnifyWidth = 192;

    /**
     * init replaces these values with _MAGWIDTH and _MAGHEIGHT, whose own defaults there are 256.
     */
    private int magnifyHeight = 192;

// ---- Handler -----------------------------------------------------

    public void actionPerformed(ActionEvent ae) {
        Object source = ae.getSource();
        String command = ae.getActionCommand();
        // The command is one letter followed by a decimal index, so "T10" gives the letter T and
        // an arg of 10.
        int arg = Integer.parseInt(command.substring(1));
        int mod = ae.getModifiers();
        // If the middle or right button is set, the left-button bit is cleared, so
        // pickPaletteColor sees a right click as BUTTON3 without BUTTON1.
        if ((mod & (InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK)) != 0) {
            mod &= ~InputEvent.BUTTON1_MASK;
        }
        // A letter that has no case falls out of the switch and the event is ignored.
        switch (command.charAt(0)) {
            case 'C':
                pickPaletteColor(arg, mod);
                return;

            case 'D':
                cycleBrushSize(arg);
                return;

            case 'E':
                runCanvasCommand(arg);
                return;

            case 'N':
                runEditCommand(arg);
                return;

            case 'R':
                setDrawMode(arg);
                return;

            case 'T':
                selectTool(arg);
                return;

            case 'W':
                toggleWindow(arg);
                return;

        }
    }

    public void valueChanged(ColorEvent ce) {
        // A change in the picker updates only currentColor and the active brush; the palette
        // swatches and the slider are left as they are.
        setCurrentColor(ce.getColor());
    }

// ---- Operations--------------------------------------------------
    //Brush変更

    public void cycleBrushSize(int brushIndex) {
        // Clicking a brush that is not active only selects it; clicking the active brush again, or
        // pressing its key again, steps its size. An index outside 0 to 4 differs from brushIndex,
        // so it goes to selectBrush, which ignores it.
        if (this.brushIndex != brushIndex) {
            selectBrush(brushIndex);
            return;
        }
        PaintSurface brush = (PaintSurface) brushes.elementAt(brushIndex);
        Dimension s = brush.getBrushBounds();
        // Every case uses the same rule: the width grows by 2 while below 15 and wraps to 1 after
        // that. From 1 it runs 1, 3, 5, up to 15, then 1; from 14 it steps to 16 and wraps on the
        // next call.
        switch (brushIndex) {
            case 0:         //SolidBrush
                if (s.width >= 15) {
                    s.width = 1;
                } else {
                    s.width += 2;
                }
                // Only the width of the Dimension from getBrushBounds is changed before it is
                // passed back; the height is passed back as it was.
                brush.setBrushSize(s);
                brushBar.repaint();
                return;

            case 1:         //DarkenBrush
                if (s.width >= 15) {
                    s.width = 1;
                } else {
                    s.width += 2;
                }
                brush.setBrushSize(s);
                brushBar.repaint();
                return;

            case 2:         //EraserBrush
                if (s.width >= 15) {
                    s.width = 1;
                } else {
                    s.width += 2;
                }
                brush.setBrushSize(s);
                brushBar.repaint();
                return;

            case 3:         //BlendBrush
            case 4:         //NoiseEffect
                if (s.width >= 15) {
                    s.width = 1;
                } else {
                    s.width += 2;
                }
                brush.setBrushSize(s);
                brushBar.repaint();
                return;

        }
    }

    public void selectBrush(int index) {
        // An out-of-range index leaves the current brush, the buttons and the canvas unchanged.
        if (index < 0 || index >= brushes.size()) {
            return;
        }
        brushIndex = index;
        PaintSurface t = (PaintSurface) brushes.elementAt(brushIndex);
        // applyBrush installs the brush in canvas slot 0 and gives it currentColor, so switching
        // brushes keeps the color.
        applyBrush(t);
        // Loops over brushes.size() but indexes brushButtons, so both vectors must stay the
        // same length and in the same order.
        for (int i = 0; i < brushes.size(); i++) {
            ImageButton btn = (ImageButton) brushButtons.elementAt(i);
            btn.setSelected(i == brushIndex);
        }
    }

    public void selectTool(int index) {
        if (index < 0 || index >= tools.size()) {
            return;
        }
        toolIndex = index;
        Tool tool = (Tool) tools.elementAt(toolIndex);
        // applyTool also turns the secondary slot on or off, depending on the tool's kind.
        applyTool(tool);
        // Same rule as selectBrush: toolButtons must match tools one-to-one by index.
        for (int i = 0; i < tools.size(); i++) {
            IconButton btn = (IconButton) toolButtons.elementAt(i);
            btn.setSelected(i == index);
        }
    }

    /**
     * Mode 0 pairs eraseTool and mode 1 pairs pickTool, both with brush 2. The mode is always
     * remembered, but it reaches the canvas's slot 1 only while drawing is enabled.
     */
    public void setDrawMode(int mode) {
        Tool l;
        PaintSurface t;
        switch (mode) {
            case 0:
                penModeButton0.setSelected(true);
                penModeButton1.setSelected(false);
                l = eraseTool;
                // Both modes use brush 2, the EraserBrush added third in init, so slot 1 gets that
                // brush's current size in either mode.
                t = (PaintSurface) brushes.elementAt(2);
                break;

            case 1:
                penModeButton0.setSelected(false);
                penModeButton1.setSelected(true);
                l = pickTool;
                t = (PaintSurface) brushes.elementAt(2);
                break;

            default:
                return;
        }
        // Unknown modes return above, so drawMode only ever holds 0 or 1.
        drawMode = mode;
        if (drawEnabled) {
            setSecondaryTool(l, t);
        }
    }

    /**
     * Composites every page in index order over backgroundColorValue: a later page's nonzero pixel
     * replaces whatever lies below, and 0 counts as empty, so there is no alpha blending. The page
     * loop does not check visibility. Each page's array must hold at least width * height pixels
     * laid out row by row; for 400 by 400 that is 160000 ints.
     */
    private int[] flattenLayers() {
        int[] flat = new int[pictureWidth * pictureHeight];
        int layerCount = picture.getPageCount();
        for (int i = 0; i < flat.length; i++) {
            flat[i] = backgroundColorValue;
        }
        for (int i = 0; i < layerCount; i++) {
            ImageBuffer page = picture.getPage(i);
            int[] buffer = page.getPixels();
            for (int j = 0; j < flat.length; j++) {
                if (buffer[j] != 0) {
                    flat[j] = buffer[j];
                }
            }
        }
        return flat;
    }

    public void componentHidden(ComponentEvent e) {
        // Clears the matching W toggle whenever opacityPanel or zoomPanel is hidden, whatever hid
        // it, so the button keeps matching the window.
        BaseButton btn = findToggleFor(e.getComponent());
        if (btn != null) {
            btn.setSelected(false);
        }
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentResized(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
        // Selects the matching W toggle whenever opacityPanel or zoomPanel becomes visible.
        BaseButton btn = findToggleFor(e.getComponent());
        if (btn != null) {
            btn.setSelected(true);
        }
    }

    public void destroy() {
    }

    private void downloadPicture() {
        DownloadDialog dialog = new DownloadDialog(this);
        dialog.centerOnScreen();
        // The applet is disabled while the dialog is up and is enabled again in finally, even if
        // show throws.
        setEnabled(false);
        try {
            dialog.show();
        } finally {
            setEnabled(true);
        }
        // Only a dialog result of 1 goes on to fetch; any other value returns with nothing
        // changed.
        if (dialog.result != 1) {
            return;
        }
        // fetchPicture returns null on any failure and has already put the reason in errorMessage.
        byte[] input = fetchPicture(dialog.imageNumber, dialog.password);
        if (input == null) {
            showMessage("ダウンロードに失敗しました", errorMessage);
            return;
        }
        int w = 0;
        int h = 0;
        int[] buffer = null;
        try {
            // JPEG data starts with 0xFF, anything else is PNG
            if (input[0] == (byte) 0xff) {
                Image image = Toolkit.getDefaultToolkit().createImage(input);
                if (image == null) {
                    throw new Exception("Toolkit.createImage() Failed.");
                }
                try {
                    MediaTracker mt = new MediaTracker(this);
                    mt.addImage(image, 0);
                    // waitForAll blocks until the toolkit has loaded the bytes, so the width and
                    // height can be read right after.
                    mt.waitForAll();
                    if (mt.isErrorAny()) {
                        throw new Exception("MediaTrack failed.");
                    }
                    mt.removeImage(image);
                    w = image.getWidth(this);
                    h = image.getHeight(this);
                    // Image.getWidth and getHeight return -1 while the size is not yet known.
                    if (w == -1 || h == -1) {
                        throw new Exception("Cannot get image size.");
                    }
                    // With forceRGB true the grabber delivers default-RGB ints; if the result is
                    // not an int array, buffer stays null and the data is reported as bad below.
                    PixelGrabber pg = new PixelGrabber(image, 0, 0, w, h, true);
                    if (pg.grabPixels()) {
                        Object p = pg.getPixels();
                        if (p instanceof int[]) {
                            buffer = (int[]) p;
                        }
                    }
                } finally {
                    // The image is flushed in finally, so its resources are released on both
                    // success and failure.
                    image.flush();
                    image = null;
                }
            } else {
                PngCodec decoder = new PngCodec();
                buffer = decoder.decode(input);
                // The PNG path reads the size from the decoder's fields after decode has returned.
                w = decoder.width;
                h = decoder.height;
            }
        } catch (Exception ex) {
            // Any decoding failure is only printed; buffer stays null and the bad-data message
            // below is shown.
            ex.printStackTrace();
        }
        if (buffer == null) {
            showMessage("エラー", "ダウンロードしたデータが異常です");
            return;
        }
        ImageBuffer page = picture.getCurrentPage();
        int[] pixels = page.getPixels();
        // commit is called on the page before the copy below writes into the same pixel array in
        // place.
        page.commit();
        // Copies only the overlap. A 640 by 480 image into a 400 by 400 picture copies 400 by 400,
        // reading rows at stride w (640) and writing at stride pictureWidth (400). A smaller image
        // fills only the top-left corner and leaves the rest of the page as it was.
        int lw = w < pictureWidth ? w : pictureWidth;
        int lh = h < pictureHeight ? h : pictureHeight;
        for (int y = 0; y < lh; y++) {
            int from = y * w;
            int to = y * pictureWidth;
            for (int x = 0; x < lw; x++) {
                pixels[to++] = buffer[from++];
            }
        }
        // Marks the copied area, starting at the origin, then flushes the page and notifies the
        // viewer's tool.
        page.markDirty(new Rectangle(lw, lh));
        page.flush();
        viewer.notifyTool();
    }

    private void paintBackground(Graphics g) {
        // Fills the whole applet with backgroundColor and draws a fixed credit line on the bottom
        // pixel row in foregroundColor; paint calls this before the children draw over it.
        Dimension s = getSize();
        g.setColor(backgroundColor);
        g.fillRect(0, 0, s.width, s.height);
        g.setColor(foregroundColor);
        g.drawString("PictureBBS - http://zaldatra.example/ - SCENERY AND FISH - 2001/4/30 release ", 0, s.height - 1);
    }

    public String getAppletInfo() {
        return "The PicApp and all packages under t_example\n"
                + "  are written by Taro EXAMPLE(taro@mail.example).\n"
                + "$Revision: 1.18 $\n"
                + "Copyright(C) 2000-2001 Taro EXAMPLE. All rights reserved.\n"
                + "http://zaldatra.example/";
    }

    /**
     * Public accessor that returns the palette in the same space-separated hex form that
     * setCustomPalette accepts.
     */
    public String getCustomPalette() {
        return paletteToString();
    }

    /**
     * Encodes pixelData as PNG and, when jpegAllowed, also as JPEG with the argument 80, then
     * returns the smaller result, with PNG winning a tie. For example, PNG at 30000 bytes against
     * JPEG at 25000 picks JPEG. It reads pixelData, so it depends on the post command having set
     * it.
     */
    private byte[] encodePicture() {
        transparent = false;
        PngCodec encoder = new PngCodec();
        byte[] png_data = encoder.encode(pixelData, pictureWidth, pictureHeight, false, transparent);
        encoder = null;
        byte[] jpeg_data = null;
        if (jpegAllowed) {
            JpegEncoder jenc = new JpegEncoder();
            jpeg_data = jenc.encode(pixelData, pictureWidth, pictureHeight, 80, transparent);
            jenc = null;
        }
        byte[] output;
        // The || short-circuits, so jpeg_data is only read when jpegAllowed was true and it was
        // filled.
        if (!jpegAllowed || png_data.length <= jpeg_data.length) {
            output = png_data;
        } else {
            png_data = null;
            output = jpeg_data;
        }
        jpeg_data = null;
        // Clearing pixelData releases the flattened array; another post has to flatten the layers
        // again.
        pixelData = null;
        return output;
    }

    private String paletteToString() {
        // Builds a string such as "000080 0000FF ...": one six-digit upper-case hex value per
        // swatch, separated by single spaces, in the form setPalette parses.
        String pstr = "";
        for (int c = 0; c < PALETTE_SIZE; c++) {
            if (c != 0) {
                pstr += " ";
            }
            ColorSwatch selectItem = (ColorSwatch) colorButtons.elementAt(c);
            pstr += formatHexColor(selectItem.getColor());
        }
        return pstr;
    }

    private Color getColorParameter(String name, Color defcol) {
        // Reads a hex color with an optional leading '#', so "#FF8000" gives Color(0xFF8000); new
        // Color(int) uses only the RGB bits, so the result is opaque. A missing parameter, or one
        // that fails to parse, leaves defcol.
        Color output = defcol;
        String str = getParameter(name);
        if (str != null) {
            try {
                str = str.trim();
                if (str.charAt(0) == '#') {
                    str = str.substring(1);
                }
                int num = Integer.parseInt(str, 16);
                output = new Color(num);
            } catch (Exception ex) {
                ex.printStackTrace();
                System.err.println("Illegal color format: " + name + ':' + str);
            }
        }
        return output;
    }

    private int getIntParameter(String name, int defnum) {
        // A missing parameter gives defnum; a value that is not a decimal int prints a message and
        // also gives defnum.
        String str = getParameter(name);
        if (str == null) {
            return defnum;
        }
        int output;
        try {
            output = Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            System.err.println("Illegal number format: " + name + ':' + str);
            output = defnum;
        }
        return output;
    }

    public void init() {
        // loadOption
        pictureWidth = getIntParameter("_PICWIDTH", 200);
        pictureHeight = getIntParameter("_PICHEIGHT", 200);
        magnifyWidth = getIntParameter("_MAGWIDTH", 256);
        magnifyHeight = getIntParameter("_MAGHEIGHT", 256);
        windowColor = getColorParameter("_WINDOWCOLOR", SystemColor.control);
        captionColor = getColorParameter("_CAPTIONCOLOR", SystemColor.activeCaption);
        backgroundColor = getColorParameter("_BGCOLOR", SystemColor.desktop);

        String str;
        str = getParameter("_DEFAULTJPEG");
        // Boolean.valueOf gives true only for "true", in any letter case, so a missing
        // _DEFAULTJPEG leaves JPEG off.
        jpegAllowed = Boolean.valueOf(str).booleanValue();

        str = getParameter("_FORCEFORMAT");
        forceFormat = Boolean.valueOf(str).booleanValue();

        str = getParameter("_PALETTE");
        paletteParam = str;
        // text color readable on the background
        if (backgroundColor.getRed() + backgroundColor.getGreen() + backgroundColor.getBlue() >= 672) {
            // The sum of the three channels runs from 0 to 765. For example, (224, 224, 224) sums
            // to 672 and gets black text, while (223, 224, 224) sums to 671 and gets white.
            foregroundColor = Color.black;
        } else {
            foregroundColor = Color.white;
        }
        // create tools
        picture = new PageManager(pictureWidth, pictureHeight);
        viewer = new PicCanvas(picture);
        // The order of addElement calls fixes the T indexes, from DragTool at T0 to
        // SmoothStrokeTool at T10, and must match toolButtons below. Every tool here takes the
        // left-button mask.
        tools.addElement(new DragTool(InputEvent.BUTTON1_MASK));
        tools.addElement(new LineTool(InputEvent.BUTTON1_MASK));

        tools.addElement(new CurveTool(InputEvent.BUTTON1_MASK));
        tools.addElement(new ThreePointTool(InputEvent.BUTTON1_MASK));
        tools.addElement(new RectangleTool(InputEvent.BUTTON1_MASK));
        tools.addElement(new FilledRectangleTool(InputEvent.BUTTON1_MASK));
        tools.addElement(new EllipseTool(InputEvent.BUTTON1_MASK));
        tools.addElement(new FilledEllipseTool(InputEvent.BUTTON1_MASK));

        tools.addElement(new FillTool(InputEvent.BUTTON1_MASK));
        tools.addElement(new SelectionTool(InputEvent.BUTTON1_MASK));

        tools.addElement(new SmoothStrokeTool(InputEvent.BUTTON1_MASK));

        //create brushes
        brushes.addElement(new SolidBrush(1));
        brushes.addElement(new DarkenBrush(1, pictureWidth, pictureHeight));
        brushes.addElement(new EraserBrush(3));
        BlendBrush blendBrush = new BlendBrush(9, viewer);
        NoiseEffect noiseEffect = new NoiseEffect(9, viewer);
        brushes.addElement(blendBrush);
        brushes.addElement(noiseEffect);

        //layout
        setLayout(null);
        //icons
        loadIcons();
        //background color
        setBackground(windowColor);
        backgroundColorValue = 0xffffffff;

///////////////////////////////////////////////////////////////////////
//layout Toolbar
        toolButton0 = new IconButton(icons[ICON_FREEHAND], "T0");
        toolButton1 = new IconButton(icons[ICON_LINE], "T1");
        toolButton2 = new IconButton(icons[ICON_CURVE], "T2");
        toolButton3 = new IconButton(icons[ICON_THREE_POINT_CURVE], "T3");
        toolButton4 = new IconButton(icons[ICON_RECTANGLE], "T4");
        toolButton5 = new IconButton(icons[ICON_FILLED_RECTANGLE], "T5");
        toolButton6 = new IconButton(icons[ICON_ELLIPSE], "T6");
        toolButton7 = new IconButton(icons[ICON_FILLED_ELLIPSE], "T7");
        toolButton8 = new IconButton(icons[ICON_FILL], "T8");
        toolButton9 = new IconButton(icons[ICON_SELECTION], "T9");
        toolButton10 = new IconButton(icons[ICON_SMOOTH_STROKE], "T10");
        toolButtons.addElement(toolButton0);
        toolButtons.addElement(toolButton1);
        toolButtons.addElement(toolButton2);
        toolButtons.addElement(toolButton3);
        toolButtons.addElement(toolButton4);
        toolButtons.addElement(toolButton5);
        toolButtons.addElement(toolButton6);
        toolButtons.addElement(toolButton7);
        toolButtons.addElement(toolButton8);
        toolButtons.addElement(toolButton9);
        toolButtons.addElement(toolButton10);
        // createButtonPanel(0, 2) is a two-column grid with as many rows as needed. Eleven buttons
        // plus a BlankContainer fill six rows, in the order T0 to T3, T10, blank, T4 to T9, which
        // differs from the index order.
        toolBar = createButtonPanel(0, 2);
        toolBar.add(toolButton0);
        toolBar.add(toolButton1);
        toolBar.add(toolButton2);
        toolBar.add(toolButton3);
        toolBar.add(toolButton10);
        toolBar.add(new BlankContainer());
        toolBar.add(toolButton4);
        toolBar.add(toolButton5);
        toolBar.add(toolButton6);
        toolBar.add(toolButton7);
        toolBar.add(toolButton8);
        toolBar.add(toolButton9);
        // The panel is sized after all its buttons are added, so the getSize calls in the layout
        // block at the end of init see its real size.
        toolBar.resizeToPreferred();
        add(toolBar);
        //Listners Toolbar
        toolButton0.addActionListener(this);
        toolButton1.addActionListener(this);
        toolButton2.addActionListener(this);
        toolButton3.addActionListener(this);
        toolButton10.addActionListener(this);
        toolButton4.addActionListener(this);
        toolButton5.addActionListener(this);
        toolButton6.addActionListener(this);
        toolButton7.addActionListener(this);
        toolButton8.addActionListener(this);
        toolButton9.addActionListener(this);

///////////////////////////////////////////////////////////////////////
//layout Brush Panel
        brushButton0 = new ImageButton((PaintSurface) brushes.elementAt(0), icons[ICON_SOLID_BRUSH], "D0");
        brushButton1 = new ImageButton((PaintSurface) brushes.elementAt(1), icons[ICON_DARKEN_BRUSH], "D1");
        brushButton2 = new ImageButton((PaintSurface) brushes.elementAt(2), icons[ICON_ERASER], "D2");
        brushButton3 = new ImageButton((PaintSurface) brushes.elementAt(3), icons[ICON_BLEND_BRUSH], "D3");
        brushButton4 = new ImageButton((PaintSurface) brushes.elementAt(4), icons[ICON_NOISE_BRUSH], "D4");
        // One column, so the five brush buttons stack vertically.
        brushBar = createButtonPanel(0, 1);
        brushBar.add(brushButton0);
        brushBar.add(brushButton1);
        brushBar.add(brushButton2);
        brushBar.add(brushButton3);
        brushBar.add(brushButton4);
        brushBar.resizeToPreferred();
        add(brushBar);
        //Listners Brush panel
        brushButtons.addElement(brushButton0);
        brushButtons.addElement(brushButton1);
        brushButtons.addElement(brushButton2);
        brushButtons.addElement(brushButton3);
        brushButtons.addElement(brushButton4);
        brushButton0.addActionListener(this);
        brushButton1.addActionListener(this);
        brushButton2.addActionListener(this);
        brushButton3.addActionListener(this);
        brushButton4.addActionListener(this);

///////////////////////////////////////////////////////////////////////
//layout Edit
        editButton0 = new IconButton(icons[ICON_TINT], "E0");
        editButton1 = new IconButton(icons[ICON_CLEAR], "E1");
        editBar = createButtonPanel(0, 2);
        editBar.add(editButton0);
        editBar.add(editButton1);
        editBar.resizeToPreferred();
        add(editBar);
        //Listners Tool
        editButton0.addActionListener(this);
        editButton1.addActionListener(this);

///////////////////////////////////////////////////////////////////////
//layout Tool
        navButton0 = new IconButton(icons[ICON_ZOOM_IN], "N0");
        navButton1 = new IconButton(icons[ICON_ZOOM_OUT], "N1");
        navButton2 = new IconButton(icons[ICON_UNDO], "N2");
        navButton3 = new IconButton(icons[ICON_3], "N3");
        navButton4 = new IconButton(icons[ICON_BACKGROUND], "N4");
        navButton5 = new IconButton(icons[ICON_POST], "N5");
        navButton6 = new IconButton(icons[ICON_DOWNLOAD], "N6");
        navButton7 = new IconButton(icons[ICON_JPEG], "N7");
        // The visual order puts N7 and N6 before N5; the command numbers, not the positions,
        // choose the action.
        navBar = createButtonPanel(0, 2);
        navBar.add(navButton0);
        navBar.add(navButton1);
        navBar.add(navButton2);
        navBar.add(navButton3);
        navBar.add(navButton4);
        navBar.add(navButton7);
        navBar.add(navButton6);
        navBar.add(navButton5);
        navBar.resizeToPreferred();
        add(navBar);
        //Listners Tool
        navButton0.addActionListener(this);
        navButton1.addActionListener(this);
        navButton2.addActionListener(this);
        navButton3.addActionListener(this);
        navButton4.addActionListener(this);
        navButton5.addActionListener(this);
        navButton6.addActionListener(this);
        navButton7.addActionListener(this);
        // N3 stays disabled; runEditCommand has no case for index 3.
        navButton3.setEnabled(false);
        if (forceFormat) {
            navButton7.setEnabled(false);
        }

///////////////////////////////////////////////////////////////////////
//layout Pen Mode
        penModeButton0 = new IconButton(icons[ICON_ERASER], "R0");
        penModeButton1 = new IconButton(icons[ICON_PICKER], "R1");
        // createButtonPanel(1, 0) is one row with as many columns as needed.
        penModeBar = createButtonPanel(1, 0);
        penModeBar.add(penModeButton0);
        penModeBar.add(penModeButton1);
        penModeBar.resizeToPreferred();
        add(penModeBar);
        //Listners Tool
        penModeButton0.addActionListener(this);
        penModeButton1.addActionListener(this);

///////////////////////////////////////////////////////////////////////
//layout layerList
        layerListBar = createButtonPanel(1, 0);
        // createPreviewIcons supplies ten icons in a fixed order that LayerListPanel receives by
        // position.
        layerList = new LayerListPanel(this, picture, createPreviewIcons());
        layerListBar.add(layerList);
        layerListBar.resizeToPreferred();
        add(layerListBar);

///////////////////////////////////////////////////////////////////////
//layout colorPanel
        colorPanel = new MiniFrame(false);
        applyPanelColors(colorPanel);
        colorPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        colorPicker = new ColorPicker(80, 80);
        colorSlider = new ColorSlider(colorPicker);
        // The two colors passed here are replaced by the last two palette swatches further down.
        gradientBar = new GradientBar(colorPicker, 0xffff0040, 0xff00ffc0);
        colorPanel.add(colorPicker, gbc);
        colorPanel.add(colorSlider, gbc);
        colorPanel.add(gradientBar, gbc);
        colorPanel.resizeToPreferred();
        add(colorPanel);
        //Listners
        colorPicker.addListener(this);

///////////////////////////////////////////////////////////////////////
//layout zoomPanel
        zoomPanel = new DraggablePanel();
        zoomPanel.setTitleColor(captionColor);
        zoomPanel.setBodyColor(windowColor);
        zoomPanel.setLayout(new GridBagLayout());
        // Hidden at start; W1 shows it, and the component listener added below keeps the W1 toggle
        // in step.
        zoomPanel.setVisible(false);
        magnifier = new PreviewPanel(magnifyWidth, magnifyHeight, viewer);
        horizontalScrollbar = new ScrollBar(ScrollBar.HORIZONTAL);
        verticalScrollbar = new ScrollBar(ScrollBar.VERTICAL);
        //Listners
        magnifier.setHorizontalScrollbar(horizontalScrollbar);
        magnifier.setVerticalScrollbar(verticalScrollbar);
        // The magnifier has weight 1 on both axes, so it takes all extra space; the vertical
        // scrollbar ends the first row, and the horizontal scrollbar starts the next row under the
        // magnifier.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 1;
        gbc.weighty = 1;
        zoomPanel.add(magnifier, gbc);
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        zoomPanel.add(verticalScrollbar, gbc);
        gbc.gridwidth = 1;
        zoomPanel.add(horizontalScrollbar, gbc);
        zoomPanel.fitToPreferredSize();
        add(zoomPanel);
        //listeners
        zoomPanel.addComponentListener(this);

///////////////////////////////////////////////////////////////////////
//layout window
        opacityPanel = new OpacityPanel(blendBrush, noiseEffect);
        applyPanelColors(opacityPanel);
        opacityPanel.setVisible(false);
        add(opacityPanel);
        opacityPanel.addComponentListener(this);
        windowBar = createButtonPanel(0, 1);
        windowButton0 = new IconButton(icons[ICON_BLEND_BRUSH], "W0");
        windowButton0.addActionListener(this);
        windowBar.add(windowButton0);
        windowButton1 = new IconButton(icons[ICON_MAGNIFIER], "W1");
        windowButton1.addActionListener(this);
        windowBar.add(windowButton1);
        windowBar.resizeToPreferred();
        add(windowBar);

///////////////////////////////////////////////////////////////////////
//layout ColorGrid
        colorGrid = createButtonPanel(0, 2);
        for (int i = 0; i < PALETTE_SIZE; i++) {
            // Each swatch starts as 0x00ffffff with command "C" plus its index; setPalette below
            // overwrites its color.
            ColorSwatch b = new ColorSwatch(0x00ffffff, new StringBuffer("C").append(i).toString());
            colorGrid.add(b);
            colorButtons.addElement(b);
            b.addActionListener(this);
        }
        colorGrid.resizeToPreferred();
        add(colorGrid);
        // The built-in palette is applied first, so when _PALETTE has fewer than 16 entries the
        // remaining swatches keep these defaults.
        setPalette("000080 0000FF 800000 FF0000 800080 FF00FF 008000 00FF00 008080 00FFFF 808000 FFFF00 666666 CCCCCC 000000 FFFFFF");
        if (paletteParam != null) {
            setPalette(paletteParam);
        }
        // The gradient's ends come from swatches 14 and 15, read after _PALETTE has been applied.
        ColorSwatch g0 = (ColorSwatch) colorButtons.elementAt(PALETTE_SIZE - 2);
        gradientBar.setStartColor(g0.getColor());
        ColorSwatch g1 = (ColorSwatch) colorButtons.elementAt(PALETTE_SIZE - 1);
        gradientBar.setEndColor(g1.getColor());

/////////////////////////////////////////////////////////////////////// aranging
///////////////////////////////////////////////////////////////////////
        canvasPanel = createButtonPanel(1, 0);
        viewer.setBackground(new Color(backgroundColorValue));
        canvasPanel.add(viewer);
        canvasPanel.resizeToPreferred();
        add(canvasPanel);
        canvasPanel.setLocation(24, 0);
        Dimension pr0 = canvasPanel.getSize();
        pr0.width += 24;
        toolBar.setLocation(pr0.width, 0);
        Dimension pr1 = toolBar.getSize();
        brushBar.setLocation(pr0.width, pr1.height);
        Dimension pr2 = brushBar.getSize();
        penModeBar.setLocation(pr0.width, pr2.height + pr1.height);
        Dimension pr3 = editBar.getSize();
        editBar.setLocation(pr0.width, pr2.height + pr1.height + pr3.height);
        Dimension pr4 = penModeBar.getSize();
        navBar.setLocation(pr0.width, pr2.height + pr1.height + pr3.height + pr4.height);
        // colorPanel sits right of the tool column, at the column's x plus toolBar's width;
        // layerListBar goes under colorPanel and colorGrid goes to its right.
        colorPanel.setLocation(pr0.width + pr1.width, 0);
        Dimension pr5 = colorPanel.getSize();
        layerListBar.setLocation(pr0.width + pr1.width, pr5.height);
        colorGrid.setLocation(pr0.width + pr1.width + pr5.width, 0);

///////////////////////////////////////////////////////////////////////
// applying defaults
        selectTool(0);
        selectBrush(0);
        eraseTool = new DrawMouseAdapter(InputEvent.BUTTON3_MASK, viewer);
        pickTool = new ClickTool(InputEvent.BUTTON3_MASK, this);
        drawEnabled = true;
        setDrawMode(1);
        // Slot 2 holds a middle-button ClickTool bound to this applet; no other call in this class
        // changes slot 2.
        viewer.setTool(new ClickTool(InputEvent.BUTTON2_MASK, this), 2);
        // The color starts as opaque black, and the picker's original color is opaque white,
        // matching the starting backgroundColorValue.
        setCurrentColor(0xff000000);
        colorPicker.setColor(0xff000000);
        colorPicker.setOriginalColor(0xffffffff);
        navButton7.setSelected(jpegAllowed);
        // paint calls requestFocus when it creates the back buffer, so key events reach this
        // listener after the first paint.
        addKeyListener(this);
    }

    public void invalidate() {
        super.invalidate();
        // The null check covers an invalidate that comes before the first paint; dropping the
        // buffer makes the next paint build one at the new size.
        if (offscreenImage != null) {
            offscreenImage.flush();
            offscreenImage = null;
        }
    }

    private void runCanvasCommand(int buttonIndex) {
        // Index 0 tints with the background, 1 clears the layer, and any other index does nothing.
        switch (buttonIndex) {
            case 0:
                viewer.tintWithBackground();
                break;
            case 1:
                viewer.clearLayer();
                break;
        }
    }

    private void runEditCommand(int i) {
        switch (i) {
            case 0:
                // Each press changes the zoom by 2; any limits on the value are handled inside
                // setZoom.
                magnifier.setZoom(magnifier.getZoom() + 2);
                break;
            case 1:
                magnifier.setZoom(magnifier.getZoom() - 2);
                break;
            case 2:
                undo();
                break;
            case 4:
                // Alpha is forced to full, so a current color of 0x00336699 becomes a background
                // of 0xff336699.
                backgroundColorValue = currentColor | 0xff000000;
                colorPicker.setOriginalColor(backgroundColorValue);
                viewer.setBackground(new Color(backgroundColorValue));
                viewer.repaint();
                break;
            case 5:
                 {
                    // The flattened array is handed to the worker thread through pixelData only
                    // after the confirm dialog returns OK. Any other result discards it.
                    int[] data = flattenLayers();
                    PostConfirmDialog dlg = new PostConfirmDialog(this,
                            data, pictureWidth, pictureHeight);
                    setEnabled(false);
                    try {
                        dlg.centerOnScreen();
                        dlg.show();
                    } finally {
                        setEnabled(true);
                    }
                    if (dlg.getResult() == MessageDialog.OK) {
                        pixelData = data;
                        // The new thread runs this applet's run method, which encodes and uploads
                        // pixelData while the event thread stays free.
                        new Thread(this).start();
                    }
                }
                break;

            case 6:
                downloadPicture();
                break;

            case 7:
                // Flips between trying JPEG and PNG only, and shows the new state on the N7
                // toggle.
                jpegAllowed = !jpegAllowed;
                navButton7.setSelected(jpegAllowed);
                break;

        }
    }

    public void keyPressed(KeyEvent event) {
        // Any key pressed while the left button is held, or with Alt or Meta down, is ignored.
        // Shift is not in the mask.
        int inhibitFlag = InputEvent.BUTTON1_MASK | InputEvent.ALT_MASK | InputEvent.META_MASK;
        int mod = event.getModifiers();
        int keyCode = event.getKeyCode();
        if ((mod & inhibitFlag) != 0) {
            return;
        }
        // Keys 1 to 5 without Ctrl select or cycle brushes 0 to 4; VK_1 is reported whether Shift
        // is down or not. With Ctrl, only Z is handled, as undo.
        if ((mod & InputEvent.CTRL_MASK) == 0) {
            switch (keyCode) {
                case KeyEvent.VK_1:
                    cycleBrushSize(0);
                    return;
                case KeyEvent.VK_2:
                    cycleBrushSize(1);
                    return;
                case KeyEvent.VK_3:
                    cycleBrushSize(2);
                    return;
                case KeyEvent.VK_4:
                    cycleBrushSize(3);
                    return;
                case KeyEvent.VK_5:
                    cycleBrushSize(4);
                    return;
            }
        } else {
            switch (keyCode) {
                case KeyEvent.VK_Z:
                    undo();
                    return;
            }
        }
    }

    public void keyReleased(KeyEvent event) {
    }

    public void keyTyped(KeyEvent event) {
    }
    // load icons

    private final void loadIcons() {
        // A failure is only printed and icons stays null; init indexes icons right after this
        // call.
        try {
            icons = IcsImageLoader.loadImagesFrom(this, "image/icons.jpg");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // icons for the layer list panel

    private final Image[] createPreviewIcons() {
        // Fixed order: add, copy, merge, remove, shown, hidden, locked, unlocked, up, down.
        // LayerListPanel receives the array by position.
        Image[] output = new Image[10];
        output[0] = icons[ICON_PAGE_ADD];
        output[1] = icons[ICON_PAGE_COPY];
        output[2] = icons[ICON_PAGE_MERGE];
        output[3] = icons[ICON_PAGE_REMOVE];
        output[4] = icons[ICON_SHOWN];
        output[5] = icons[ICON_HIDDEN];
        output[6] = icons[ICON_LOCKED];
        output[7] = icons[ICON_UNLOCKED];
        output[8] = icons[ICON_PAGE_UP];
        output[9] = icons[ICON_PAGE_DOWN];
        return output;
    }

    private final MiniFrame createButtonPanel(int row, int col) {
        MiniFrame output = new MiniFrame(false);
        applyPanelColors(output);
        // In GridLayout a 0 for rows or columns means as many as needed, so (0, 2) gives two
        // columns and (1, 0) gives one row.
        output.setLayout(new GridLayout(row, col));
        return output;
    }

/////////////////////////////////////////////////////////////////////// Painting
    public void paint(Graphics realg) {
        // Double-buffered: the background and children are drawn into offscreenImage, then copied
        // to the screen with one drawImage. On the first paint after the buffer is created,
        // realg's clip is not applied, so the whole new buffer gets filled; later paints draw only
        // inside realg's clip.
        Dimension s = getSize();
        boolean dst = false;
        if (offscreenImage == null) {
            // Requesting focus here, each time the buffer is rebuilt, lets the key shortcuts reach
            // the applet.
            requestFocus();
            offscreenImage = createImage(s.width, s.height);
            dst = true;
        }
        Graphics g = offscreenImage.getGraphics();
        try {
            if (!dst) {
                g.setClip(realg.getClip());
            }
            g.clipRect(0, 0, s.width, s.height);
            //draw something
            paintBackground(g);
            // Container.paint draws the lightweight children into the buffer over the background.
            super.paint(g);
        } finally {
            g.dispose();
            g = null;
        }
        realg.drawImage(offscreenImage, 0, 0, null);
    }

///////////////////////////////////////////////////////////////////////IO
    private boolean uploadPicture() {
        // Posts one raw body: the three-byte extension "jpg" or "png", an 8-character
        // right-aligned decimal size, the image bytes, then a form-encoded
        // PASSWORD=...&PALETTE=... tail. It returns true only when the first response line is
        // exactly ACK; in every other case errorMessage is set.
        boolean output = false;
        try {
            byte[] data = encodePicture();
            {
                System.out.println(new StringBuffer("Compressed Size:").
                        append(data.length).toString());
                // A first byte of 0xFF means JPEG, the same test downloadPicture uses.
                System.out.println(data[0] == (byte) 0xff ? "JPEG" : "PNG");
            }
            //CGIURL
            URL url = new URL(getCodeBase(), getParameter("_POSTURL"));
            URLConnection uc = url.openConnection();
            uc.setAllowUserInteraction(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);
            OutputStream rawOut = uc.getOutputStream();
            try {
                //headder
                String extcode = (data[0] == (byte) 0xff) ? "jpg" : "png";
                rawOut.write(extcode.getBytes()); //ext
                // size as 8 right-aligned characters
                String sizeField = ("        " + Integer.toString(data.length));
                sizeField = sizeField.substring(sizeField.length() - 8);
                rawOut.write(sizeField.getBytes());
                rawOut.write(data);
                //other data
                rawOut.write(new StringBuffer("PASSWORD=").
                        append(FormEncoder.encodeBytes(getParameter("_PASSWORD").getBytes())).toString().getBytes());
                rawOut.write(new StringBuffer().
                        append("&PALETTE=").
                        append(FormEncoder.encodeBytes(paletteToString().getBytes())).toString().getBytes());
            } finally {
                // The output stream is closed before the response is read, so the request body is
                // complete by then.
                rawOut.close();
            }
            //CGI
            BufferedReader rawIn = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            try {
                String response = rawIn.readLine();
                if ((response != null) && response.equals("ACK")) {
                    output = true;
                } else if (response == null) {
                    errorMessage = "失敗: post.cgi error?";
                } else {
                    errorMessage = "失敗: " + response;
                }
            } finally {
                rawIn.close();
            }
        } catch (Exception ex) {
            // Any exception, including a failed encode or connection, gives false with the
            // exception text in errorMessage.
            ex.printStackTrace();
            errorMessage = "入出力中にエラーが発生しました:" + ex.toString();
        }
        return output;
    }

//---- for downloadPicture -----------------------------------------

    private byte[] fetchPicture(int number, String password) {
        byte[] data = null;
        try {
            // The request body holds BASENUM and PASSWORD, each form-encoded. The response is
            // either byte 0x06, then an 8-byte decimal size, then that many image bytes, or a
            // single status byte.
            String param = new StringBuffer("BASENUM=").
                    append(FormEncoder.encodeBytes(Integer.toString(number).getBytes())).
                    append("&PASSWORD=").
                    append(FormEncoder.encodeBytes(password.getBytes())).toString();
            //CGIURL
            URL url = new URL(getCodeBase(), getParameter("_READURL"));
            URLConnection uc = url.openConnection();
            uc.setAllowUserInteraction(true);
            uc.setDoOutput(true);
            uc.setUseCaches(false);
            OutputStream rawOut = uc.getOutputStream();
            try {
                rawOut.write(param.getBytes());
            } finally {
                rawOut.close();
                rawOut = null;
            }
            //CGI
            InputStream in = uc.getInputStream();
            try {
                int ch = in.read();
                if (ch == 0x06) {
                    byte[] tmp = new byte[8];
                    //read 8.
                    int off;
                    // read may return fewer bytes than asked for, so the loop repeats until the 8
                    // bytes are in or the stream ends.
                    for (off = 0; off < tmp.length; ) {
                        int len = in.read(tmp, off, tmp.length - off);
                        if (len < 0) {
                            break;
                        }
                        off += len;
                    }
                    int size = 0;
                    // A short header, a non-numeric size or a size above MAX_POST_BYTES (2 * 1024
                    // * 1024 = 2097152) all leave size at 0, so no body is read and null is
                    // returned.
                    if (off == tmp.length) {
                        try {
                            // The 8 bytes must parse as a plain decimal int, so "00012345" gives
                            // 12345; spaces or other characters make parseInt throw, and size
                            // stays 0.
                            size = Integer.parseInt(new String(tmp));
                        } catch (NumberFormatException ex) {
                            size = 0;
                        }
                        if (size > MAX_POST_BYTES) {
                            size = 0;
                        }
                    }
                    if (size != 0) {
                        byte[] buf = new byte[size];
                        // A short body leaves data null and sets an interrupted-transfer message
                        // instead.
                        for (off = 0; off < buf.length; ) {
                            int len = in.read(buf, off, buf.length - off);
                            if (len < 0) {
                                break;
                            }
                            off += len;
                        }
                        if (off == buf.length) {
                            data = buf;
                        } else {
                            errorMessage = "通信が中断されたようです";
                        }
                    }
                } else {
                    // Status byte L, N or P each gets its own message; any other byte, including
                    // -1 for an empty response, gets the generic server-error message.
                    switch (ch) {
                        case 'L':
                            errorMessage = "現在混みあっているようです";
                            break;
                        case 'N':
                            errorMessage = "No." + number + " の絵がみつかりません";
                            break;
                        case 'P':
                            errorMessage = "パスワードが違います";
                            break;
                        default:
                            errorMessage = "サーバでエラーが発生しました";
                            break;
                    }
                }
            } finally {
                in.close();
                in = null;
            }
        } catch (Exception ex) {
            // Any exception ends with null and the exception text in errorMessage.
            ex.printStackTrace();
            errorMessage = "入出力中にエラーが発生しました:" + ex.toString();
            data = null;
        }
        return data;
    }

///////////////////////////////////////////////////////////////////////thread
    public void run() {
        // Runs on the thread started by the post command. The applet stays disabled during the
        // whole upload and is enabled again in finally.
        setEnabled(false);
        try {
            WaitDialog dlg = new WaitDialog(this, "現在サーバに送信しています");
            try {
                posted = uploadPicture();
            } finally {
                // The wait dialog is disposed in finally, so it goes away even if uploadPicture
                // throws.
                dlg.dispose();
            }
            if (!posted) {
                showMessage("投稿に失敗しました", errorMessage);
            } else {
                try {
                    // On success the browser is sent to _MOVEURL, resolved against the document
                    // base, in the _MOVETARGET frame.
                    URL url = new URL(getDocumentBase(), getParameter("_MOVEURL"));
                    String target = getParameter("_MOVETARGET");
                    getAppletContext().showDocument(url, target);
                } catch (MalformedURLException ex) {
                    showMessage("CGI URLへの移動に失敗しました", "掲示板への移動に失敗しました。投稿は正常に終了していると思われます。ブラウザで掲示板に戻って更新してみてください。");
                }
            }
        } finally {
            setEnabled(true);
        }
    }

///////////////////////////////////////////////////////////////////////
    //find WindowPanel

    private IconButton findToggleFor(Component comp) {
        // Maps each floating window to its W toggle; any other component gives null, which both
        // component listeners skip.
        IconButton output = null;
        if (comp == opacityPanel) {
            output = windowButton0;
        } else if (comp == zoomPanel) {
            output = windowButton1;
        }
        return output;
    }

    public void setCurrentColor(int col) {
        currentColor = col;
        // Only the active brush is recolored here; the others get currentColor when applyBrush
        // selects them.
        PaintSurface t = (PaintSurface) brushes.elementAt(brushIndex);
        t.setColor(col);
    }

    public void setCustomPalette(String param) {
        // Public entry to the same parser used for _PALETTE, so the format matches
        // getCustomPalette.
        setPalette(param);
    }

    public void setDrawEnabled(boolean b) {
        // Disabling clears slot 1 with nulls and greys out both pen-mode buttons; enabling
        // reinstalls the tool for the remembered drawMode.
        penModeButton0.setEnabled(b);
        penModeButton1.setEnabled(b);
        drawEnabled = b;
        if (drawEnabled) {
            setDrawMode(drawMode);
        } else {
            setSecondaryTool(null, null);
        }
    }

    public void applyBrush(PaintSurface brush) {
        // The brush goes into canvas slot 0 first and is then given currentColor.
        viewer.setToolSurface(brush, 0);
        brush.setColor(currentColor);
    }

    public void applyTool(Tool tool) {
        // A kind of 0 or 1 enables the secondary slot; any higher kind clears it.
        setDrawEnabled(tool.getKind() <= 1);
        viewer.setTool(tool, 0);
    }

    private final void applyPanelColors(MiniFrame panel) {
        panel.setTitleColor(captionColor);
        panel.setBodyColor(windowColor);
    }

    private void pickPaletteColor(int idx, int state) {
        ColorSwatch selectItem = (ColorSwatch) colorButtons.elementAt(idx);
        // A right click stores currentColor into the swatch. Any other click loads the swatch's
        // color into the brush, picker and slider.
        if ((state & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
            selectItem.setColor(currentColor);
        } else {
            int col = selectItem.getColor();
            setCurrentColor(col);
            colorPicker.setColor(col);
            colorSlider.setValue(col);
        }
    }

    private void setPalette(String param) {
        // Entries past the sixteenth are ignored, and fewer entries set only the first swatches. A
        // token that is not hex is skipped, so its swatch keeps its color, and alpha is forced to
        // full. For example, "FF0000 zz 00FF00" sets swatches 0 and 2 and leaves swatch 1 as it
        // was.
        String[] tokens = Tokenizer.split(param, ' ');
        //カラーサンプルをセット
        int ptr = 0;
        int size = PALETTE_SIZE;
        if (tokens.length < PALETTE_SIZE) {
            size = tokens.length;
        }
        while (ptr < size) {
            ColorSwatch b = (ColorSwatch) colorButtons.elementAt(ptr);
            try {
                int col = Integer.parseInt(tokens[ptr], 16) | 0xff000000;
                b.setColor(col);
            } catch (NumberFormatException ex) {
            }
            ptr++;
        }
    }

    private void setSecondaryTool(Tool l, PaintSurface t) {
        // Slot 1 is the secondary slot, so passing nulls removes the secondary tool and brush.
        viewer.setTool(l, 1);
        viewer.setToolSurface(t, 1);
    }

    public void pickColorFromImage(int xt, int yt) {
        // Coordinates outside the picture are ignored with no change to the color.
        if (xt < 0 || xt >= pictureWidth || yt < 0 || yt >= pictureHeight) {
            return;
        }
        int offset = yt * pictureWidth + xt;
        int layerCount = picture.getPageCount();
        int col = 0;
        for (int l = 0; l < layerCount; l++) {
            // Takes the nonzero pixel from the highest-index page that is visible or current. If
            // no such page has a pixel there, col stays 0 and that becomes the current color; for
            // example, a pixel set only on a hidden, non-current page is skipped.
            if (picture.isVisibleAt(l) || (picture.getCurrentIndex() == l)) {
                ImageBuffer page = picture.getPage(l);
                int[] buffer = page.getPixels();
                if (buffer[offset] != 0) {
                    col = buffer[offset];
                }
            }
        }
        setCurrentColor(col);
        colorPicker.setColor(col);
        colorSlider.setValue(col);
    }

    public void showMessage(String caption, String str) {
        // Called both from the event thread and from the upload thread in run.
        MessageDialog dlg = new MessageDialog(this, caption, str, 0);
        dlg.centerOnScreen();
        dlg.show();
    }

    public void start() {
    }

    public void stop() {
    }

    /**
     * The RGB part as six hex digits, zero-padded, in upper case; alpha is dropped.
     */
    private String formatHexColor(int col) {
        // For 0xff0a0b0c the masked value prints as "a0b0c", padding makes it "00000a0b0c", and
        // the last six digits in upper case give "0A0B0C".
        String str = "00000" + Integer.toString(col & 0xffffff, 16);
        return str.substring(str.length() - 6).toUpperCase();
    }

    private void toggleWindow(int buttonIndex) {
        Component comp = null;
        BaseButton btn;
        switch (buttonIndex) {
            case 0:
                comp = opacityPanel;
                btn = windowButton0;
                break;

            case 1:
                comp = zoomPanel;
                btn = windowButton1;
                break;

            default:
                return;
        }
        // The toggle and the panel flip together; the component listener then sets the same
        // selection again when the panel is shown or hidden.
        boolean b = !btn.isSelected();
        btn.setSelected(b);
        if (comp != null) {
            comp.setVisible(b);
            if (comp instanceof MiniFrame) {
                ((MiniFrame)comp).resizeToPreferred();
            } else if (comp instanceof DraggablePanel) {
                ((DraggablePanel) comp).fitToPreferredSize();
            }
        }
    }

    public void undo() {
        // Both N2 and Ctrl+Z arrive here.
        Tool l = (Tool) tools.elementAt(toolIndex);
        // Undo goes to the tool chosen with the T buttons, not to a page of the
        // picture.
        l.undo();
    }

    public void update(Graphics g) {
        // Calling paint directly skips the default clear in update, and paint already redraws the
        // whole background into the back buffer.
        paint(g);
    }
}
