/*
 * Shows the current page of a PageManager with the visible pages below it merged into a composite
 * image and the visible pages above it merged into an overlay, drawn in that order inside a
 * BORDER-wide margin. It listens to the document and to each page, rebuilding the merged buffers
 * in refreshImages on page switches, additions and removals, and repainting just the changed area
 * on page updates. Mouse events are shifted by BORDER before they reach the tools in three slots,
 * so tools work in image coordinates. clearLayer and tintWithBackground edit the current page's
 * pixels in place and then reset the slot 0 tool.
 */
package zaldatra;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;

final public class PicCanvas extends Component implements PageListener, LayerListener
{
    /**
     * Number of tool slots. setTool and setToolSurface ignore slots outside 0..2.
     */
    final private static int SLOT_COUNT = 3;
    /**
     * The margin is added on every side; getMinimumSize turns a 640x480 image into 672x512.
     */
    final public static int BORDER = 16;

    /**
     * compositePixels backs compositeSource, so writing the array and calling newPixels updates
     * compositeImage without building a new image.
     */
    private int[] compositePixels;
    private Image compositeImage;
    private MemoryImageSource compositeSource;

    /**
     * Same arrangement as the composite, for the pages above the current one.
     */
    private int[] overlayPixels;
    private Image overlayImage;
    private MemoryImageSource overlaySource;

    /**
     * Built from the current page's image producer; refreshImages replaces it each time.
     */
    private Image layerImage = null;

    /**
     * Holds the background fill plus the composite; paint redraws it only when cacheDirty is set,
     * and invalidate drops it.
     */
    private Image cachedImage = null;


    private PageManager document;
    private Tool[] tools;
    private PaintSurface[] toolSurfaces;

    private int width;
    private int height;
    /**
     * Both flags are set by refreshImages; when false the matching buffer keeps old data, so the
     * getters return null instead.
     */
    private boolean hasComposite;
    private boolean hasOverlay;

		// parameters for drawing cache
    private boolean cacheDirty = true;
    /**
     * False until the first refreshImages, which paint and getCompositePixels trigger on demand.
     */
    private boolean layersValid = false;

    public PicCanvas(PageManager document)
    {
        this.width = document.getWidth();
        this.height = document.getHeight();
        this.document = document;
        this.document.addListener(this);
        // Only the page current at construction is subscribed here; pages added later subscribe in
        // onLayerAdded.
        this.document.getCurrentPage().addListener(this);
        tools = new Tool[SLOT_COUNT];
        toolSurfaces = new PaintSurface[SLOT_COUNT];
        for (int i = 0; i < SLOT_COUNT; ++i) {
            this.tools[i] = null;
            this.toolSurfaces[i] = null;
        }

        overlayPixels = new int[this.width * this.height];
        overlaySource = new MemoryImageSource(this.width, this.height, overlayPixels, 0, this.width);
        // setAnimated(true) is needed for newPixels to push later changes into the image created
        // from this source.
        overlaySource.setAnimated(true);
        overlayImage = createImage(overlaySource);

        compositePixels = new int[this.width * this.height];
        compositeSource = new MemoryImageSource(this.width, this.height, compositePixels, 0, this.width);
        compositeSource.setAnimated(true);
        compositeImage = createImage(compositeSource);

        // Enabling these events makes processMouseEvent and processMouseMotionEvent run, so the
        // BORDER shift applies to every tool listener.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    public void pageStateChanged(LayerEvent e)
    {
        switch (e.getKind()) {
        // Only kinds 3 and 4 rebuild the merged images and repaint; every other kind is ignored.
        case 3:
        case 4:
            refreshImages();
            repaint();
            break;

        default:
        }
    }


    public void clearLayer()
    {
        int layerPixels[] = getActiveLayerPixels();
        if (layerPixels == null)
            return;

        ImageBuffer currentLayer = document.getCurrentPage();
        currentLayer.commit();

        // An all-zero pixel is what refreshImages and tintWithBackground treat as empty.
        for (int pos = 0; pos < layerPixels.length; ++pos)
            layerPixels[pos] = 0x00000000;

        // The whole page is marked so the flush covers every cleared pixel.
        currentLayer.markDirty(new Rectangle(currentLayer.getWidth(), currentLayer.getHeight()));
        currentLayer.flush();

        // Only the tool in slot 0 is reset.
        notifyTool();
    }

    public void tintWithBackground()
    {
        // May trigger refreshImages, and is null when no pages below are merged.
        int compositePixels[] = getCompositePixels();
        int activeLayerPixels[] = getActiveLayerPixels();
        if (activeLayerPixels == null)
            return;

        ImageBuffer currentLayer = document.getCurrentPage();
        currentLayer.commit();

        int bg = getBackground().getRGB();

        for (int pos = 0; pos < activeLayerPixels.length; ++pos) {
            int fgPixel = activeLayerPixels[pos];
            // Empty pixels stay empty; only drawn pixels are blended.
            if (fgPixel == 0x00000000)
                continue;

            int bgPixel;
            // Where nothing lies beneath, the canvas background colour stands in.
            if ((compositePixels == null) ||
                (compositePixels[pos] == 0x00000000))
                bgPixel = bg;
            else
                bgPixel = compositePixels[pos];

            // result is always opaque
            int alpha = 0xFF;
            // 0 <= red <= 255
            int red =	((fgPixel >> 16) & 0xFF) * ((bgPixel >> 16) & 0xFF) / 255;
						// 0 <= green <= 255
            int green = ((fgPixel >> 8) & 0xFF) * ((bgPixel >> 8) & 0xFF) / 255;
						// 0 <= blue <= 255
            int blue =	(fgPixel & 0xFF) * (bgPixel & 0xFF) / 255;

            // Each channel is fg times bg over 255, so a fg red of 0x80 over a bg red of 0xFF
            // stays 0x80, and over 0x80 it becomes 0x40; the product is at most 65025, so no
            // overflow, and fg alpha is replaced by 0xFF.
            activeLayerPixels[pos] = (alpha << 24) | (red << 16) |
															(green << 8) | (blue);
        }

        currentLayer.markDirty(new Rectangle(currentLayer.getWidth(), currentLayer.getHeight()));
        currentLayer.flush();
        notifyTool();
    }
	
    public int[] getActiveLayerPixels()
    {
        ImageBuffer layer = document.getCurrentPage();
        if (layer != null)
            return layer.getPixels();

        return null;
    }

    public int[] getOverlayPixels()
    {
        if (hasOverlay)
            return overlayPixels;

        return null;
    }

    public PageManager getDocument()
    {
        return document;
    }

    /**
     * Maximum, minimum and preferred sizes are equal, so layouts keep the canvas at image size
     * plus margins.
     */
    public Dimension getMaximumSize()
    {
        return getMinimumSize();
    }

    public Dimension getMinimumSize()
    {
        return new Dimension(width + 2 * BORDER, height + 2 * BORDER);
    }

    public Dimension getPreferredSize()
    {
        return getMinimumSize();
    }

    public int[] getCompositePixels()
    {
        if (!layersValid)
            refreshImages();

        if (hasComposite)
            return compositePixels;

        return null;
    }

    public void notifyTool()
    {
        if (tools[0] != null)
            tools[0].reset();
    }

    public void invalidate()
    {
        super.invalidate();
        if (cachedImage != null) {
            cachedImage.flush();
            cachedImage = null;
        }
    }

    /**
     * Every tool is told of the new page before the merged images are rebuilt around it.
     */
    public void onLayerChanged(LayerListEvent ke)
    {
        ImageBuffer current = ke.getLayer();
        for (int i = 0; i < SLOT_COUNT; ++i) {
            if (tools[i] != null)
                tools[i].onLayerChanged(current);
        }
        refreshImages();
        repaint();
    }

    public void onLayerAdded(LayerListEvent le)
    {
        ImageBuffer newLayer = le.getLayer();
        // Subscribing lets the new page's updates and state changes reach this canvas;
        // onLayerDetached undoes it.
        newLayer.addListener(this);
        // Unlike onLayerChanged, no repaint is requested here.
        refreshImages();
    }

    public void onLayerRemoved(LayerListEvent le)
    {
        refreshImages();
    }

    public void onLayerDetached(LayerListEvent le)
    {
        ImageBuffer removedLayer = le.getLayer();
        removedLayer.removeListener(this);
    }

    public void paint(Graphics g)
    {
        if (!layersValid)
            refreshImages();

        if (hasComposite) {
            // The cache is allocated lazily at paint time, after which cacheDirty forces it to be
            // filled.
            if (cachedImage == null) {
                cachedImage = createImage(width, height);
                cacheDirty = true;
            }

            // The background is filled before the composite so empty composite pixels show the
            // background colour.
            if (cacheDirty) {
                Graphics to = cachedImage.getGraphics();
                try {
                    to.setColor(getBackground());
                    to.fillRect(0, 0, width, height);
                    to.drawImage(compositeImage, 0, 0, null);
                } finally {
                    to.dispose();
                    to = null;
                }
                cacheDirty = false;
            }

            // Draw order is composite, then current page, then overlay, so higher pages cover
            // lower ones.
            g.drawImage(cachedImage, BORDER, BORDER, null);
            g.drawImage(layerImage, BORDER, BORDER, null);
        } else {
            g.setColor(getBackground());
            g.fillRect(BORDER, BORDER, width, height);
            g.drawImage(layerImage, BORDER, BORDER, null);

        }

        if (hasOverlay) {
            g.drawImage(overlayImage, BORDER, BORDER, null);
        }

    }

    /**
     * The composite collects the pages before the current index and the overlay collects the pages
     * after it. Only pages for which isVisibleAt is true are used.
     */
    private void refreshImages()
    {
        int current = document.getCurrentIndex();

        int pageCount = document.getPageCount();

        // The composite is built only when isFromFirstVisible reports false for the current index;
        // otherwise paint uses the plain background.
        if (!document.isFromFirstVisible(current)) {
            hasComposite = true;
            cacheDirty = true;

            // The first visible page is copied whole, zeros included, replacing old contents;
            // later pages write only their non-zero pixels, so if page 0 has 0xFF0000FF and page 1
            // has zero there, the result keeps 0xFF0000FF.
            boolean fillFirst = true;

            // Pages are walked from index 0 upward, so a higher page wins where both have a pixel.
            for (int pos = 0; pos < current; ++pos) {
                if (document.isVisibleAt(pos)) {
                    int[] pixels = document.getPage(pos).getPixels();
                    if (fillFirst) {
                        System.arraycopy(pixels, 0, compositePixels, 0, pixels.length);
                        fillFirst = false;
                    } else {
                        for (int wr = 0; wr < pixels.length; ++wr) {
                            if (pixels[wr] != 0x00000000)
                                compositePixels[wr] = pixels[wr];
                        }
                    }
                }
            }

            // Pushes the rewritten array to compositeImage; the cached copy is already marked
            // dirty above.
            compositeSource.newPixels(0, 0, width, height, true);

        } else {
            hasComposite = false;
        }

        if (!document.isUpToLastVisible(current)) {
            hasOverlay = true;
            boolean fillFirst = true;
            // Pages from just above the current one to the last are merged, with the same
            // first-copy then overwrite rule.
            for (int p = current + 1; p < pageCount; ++p) {
                if (document.isVisibleAt(p)) {
                    int[] pixels = document.getPage(p).getPixels();
                    if (fillFirst) {
                        System.arraycopy(pixels, 0, overlayPixels, 0, pixels.length);
                        fillFirst = false;
                    } else {
                        for (int wr = 0; wr < pixels.length; ++wr) {
                            if (pixels[wr] != 0x00000000)
                                overlayPixels[wr] = pixels[wr];
                        }
                    }
                }
            }

            overlaySource.newPixels(0, 0, width, height, true);
        } else {
            hasOverlay = false;
        }

        ImageBuffer currentLayer = document.getPage(current);
        // The old image is flushed to release its resources before a new one replaces it.
        if (layerImage != null) layerImage.flush();
        layerImage = createImage(currentLayer.getImageProducer());
        layersValid = true;
    }

    protected void processMouseEvent(MouseEvent me)
    {
        // A press at (20, 30) reaches tools as (4, 14); presses in the margin give negative
        // coordinates.
        MouseEvent newEvent =
					new MouseEvent(me.getComponent(), me.getID(), me.getWhen(),
						me.getModifiers(),
						me.getX() - BORDER, me.getY() - BORDER,
						me.getClickCount(), me.isPopupTrigger());

        super.processMouseEvent(newEvent);
    }

    protected void processMouseMotionEvent(MouseEvent me)
    {
        MouseEvent newEvent =
					new MouseEvent(me.getComponent(), me.getID(), me.getWhen(),
						me.getModifiers(),
						me.getX() - BORDER, me.getY() - BORDER,
						me.getClickCount(), me.isPopupTrigger());

        super.processMouseMotionEvent(newEvent);
    }

    public void setBackground(Color color)
    {
        // The cached image contains the old background fill, so it must be redrawn.
        cacheDirty = true;
				super.setBackground(color);
    }
	
    public void setTool(Tool tool, int slot)
    {
        // Slots outside 0..2 are ignored silently.
        if ((slot < 0) || (slot >= SLOT_COUNT))
					return;

        // The old tool's listeners come off before anything else, so it gets no further events.
        if (tools[slot] != null) {
					removeMouseListener(tools[slot].getMouseListener());
					removeMouseMotionListener(tools[slot].getMouseMotionListener());
					tools[slot].clearHandlers();
        }

        // Passing null simply empties the slot.
        tools[slot] = tool;
        if (tools[slot] != null) {
					// Order matters: surface, then the current page, then onActivate, and
					// listeners only after that, so no event reaches a half-set-up tool.
					if (toolSurfaces[slot] != null)
							tools[slot].setSurface(toolSurfaces[slot]);

					ImageBuffer current = document.getCurrentPage();
					tools[slot].onLayerChanged(current);

					tools[slot].onActivate();
        
					addMouseListener(tools[slot].getMouseListener());
					addMouseMotionListener(tools[slot].getMouseMotionListener());
        }
    }

    public void setToolSurface(PaintSurface surface, int slot)
    {
        if ((slot < 0) || (slot >= SLOT_COUNT))
            return;

        this.toolSurfaces[slot] = surface;
        // A surface set while the slot is empty is applied later by setTool.
        if (tools[slot] != null)
            tools[slot].setSurface(toolSurfaces[slot]);
    }

    public void update(Graphics g)
    {
        // update goes straight to paint, which draws every region itself.
        paint(g);
    }

    public void pageUpdated(LayerEvent re)
    {
        Rectangle area = re.getArea();
        // Only the changed rectangle is repainted, shifted by BORDER into component coordinates.
        repaint(BORDER + area.x, BORDER + area.y, area.width, area.height);
    }


}
