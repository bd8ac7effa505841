/*
 * Shows a zoomed, scrollable view of the document and forwards mouse input to the canvas. Three
 * view-sized buffers (composite, active layer, overlay) are resampled from canvas pixels into
 * MemoryImageSources and drawn in that order by paint. The dirty flag is set by scrollbar moves,
 * zoom changes and layer-list events, and it gates resampling of the composite and overlay only.
 * The active layer is resampled on every paint. Mouse presses, clicks, releases and drags are
 * mapped back to canvas coordinates, dispatched to the canvas and followed by a repaint.
 */
package zaldatra;

import java.awt.AWTEvent;
import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;

public final class PreviewPanel extends Component implements AdjustmentListener, LayerListener
{
	private PicCanvas canvas;
	/**
	 * Each buffer holds viewWidth*viewHeight pixels, one per view pixel, with a row stride of
	 * viewWidth.
	 */
	private int[] overlayPixels, compositePixels, layerPixels;

	// MemoryImageSources holding the zoomed views of the document.
	private MemoryImageSource overlaySource, compositeSource, layerSource;
	private Image overlayImage, compositeImage, layerImage;
	private boolean hasOverlay, hasComposite;
	
	private boolean dirty = true; // set when the preview must be resampled.
	private int viewWidth, viewHeight;
	private int docWidth, docHeight;
	/**
	 * Document coordinates of the pixel shown at the view's top-left corner.
	 */
	private int scrollX, scrollY;
	/**
	 * Number of view pixels per document pixel. setZoom keeps it within 2..16.
	 */
	private int zoom = 2;
	private Adjustable horizontalScrollbar, verticalScrollbar;
	
	public PreviewPanel(final int w, final int h, PicCanvas canvas)
	{
		this.canvas = canvas;
		this.docWidth = canvas.getDocument().getWidth();
		this.docHeight = canvas.getDocument().getHeight();
		this.viewWidth = w;
		this.viewHeight = h;
		this.scrollX = this.scrollY = 0;
		this.zoom = 2;
		this.overlayPixels = new int[w*h];
		this.overlaySource = new MemoryImageSource(w,h,this.overlayPixels,0,w);
		// Animation lets newPixels() push each resample into overlayImage.
		this.overlaySource.setAnimated(true);

		this.compositePixels = new int[w*h];
		this.compositeSource = new MemoryImageSource(w,h,this.compositePixels,0,w);
		this.compositeSource.setAnimated(true);

		this.layerPixels = new int[w*h];
		this.layerSource = new MemoryImageSource(w,h,this.layerPixels,0,w);
		this.layerSource.setAnimated(true);

		enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK|AWTEvent.MOUSE_EVENT_MASK);

		// Registering on the document lets layer-list events mark the preview dirty.
		canvas.getDocument().addListener(this);
	}
	
	public void adjustmentValueChanged(final AdjustmentEvent e)
	{
		final int value = e.getValue();
		this.dirty = true;
		// Events from any other source change no scroll offset, but they still force a resample.
		if( e.getSource() == this.verticalScrollbar ){
			this.scrollY = value;
			this.repaint();
		}else if( e.getSource() == this.horizontalScrollbar ){
			this.scrollX = value;
			this.repaint();
		}
		
	}
	
	/**
	 * Following the canvas background makes the fill in paint match the canvas.
	 */
	public Color getBackground(){
		if( canvas != null ){
			return canvas.getBackground();
		}else{
			return super.getBackground();
		}
	}
	
	/**
	 * Minimum, preferred and maximum size are all the fixed view size given to the constructor.
	 */
	public Dimension getMaximumSize(){ return getMinimumSize(); }
	
	public Dimension getMinimumSize(){ return new Dimension(viewWidth,viewHeight); }

	public int getZoom(){ return zoom; }

	public Dimension getPreferredSize(){ return getMinimumSize(); }
	
	public void onLayerChanged(LayerListEvent e){ dirty = true; }
	
	public void onLayerAdded(LayerListEvent e){ dirty = true; }
	
	public void onLayerRemoved(LayerListEvent e){ dirty = true; }
	
	public void onLayerDetached(LayerListEvent e){ dirty = true; }
	
	/**
	 * Nearest-neighbour sampling. View pixel (x,y) takes document pixel (x/zoom+scrollX,
	 * y/zoom+scrollY), read with a stride of docWidth. With zoom 4 and scroll (10,0), view (9,3)
	 * reads (12,0). Pixels outside the document become opaque white.
	 */
	public void resample(int[] src, int[] dest)
	{
		for( int i=0, y=0; y<this.viewHeight; y++ ){
			for( int x=0; x<this.viewWidth; x++ ){
				final int fy = y/zoom+scrollY;
				final int fx = x/zoom+scrollX;
				if( fy<0 || fy>=this.docHeight || fx<0 || fx>=this.docWidth ){
					dest[i++] = 0xffffffff;
				}else{
					dest[i++] = src[fy*this.docWidth+fx];
				}
			}
		}
	}

	private void refresh()
	{
		// The composite pixels go into compositeImage, which is drawn first. getOverlayPixels() goes
		// into overlayImage, which is drawn last. A null source skips that image.
		int[] f = this.canvas.getCompositePixels();
		
		// The flag decides whether paint draws the composite image at all.
		this.hasComposite = f != null;
		if( this.hasComposite ){
			resample(f, this.compositePixels);
			this.compositeSource.newPixels();
		}

		f = this.canvas.getOverlayPixels();
		this.hasOverlay = f != null;
		
		if( this.hasOverlay ){
			resample(f, this.overlayPixels);
			this.overlaySource.newPixels();
		}
		dirty = false;
	}
	
	/**
	 * Stop AWT from clearing the background.
	 * @param g Graphics object.
	 */
	public void update(Graphics g){ paint(g); }
	
	public void paint(Graphics g)
	{
		// The three images are created once on the first paint and reused afterwards. Later
		// newPixels calls update them in place.
		if( this.compositeImage == null ){
			this.compositeImage = createImage(this.compositeSource);
			this.layerImage = createImage(this.layerSource);
			this.overlayImage = createImage(this.overlaySource);
		}
		final Dimension dim = getSize();
		g.setColor(getBackground());
		g.fillRect(0,0,dim.width,dim.height);
		
		// Only the composite and overlay wait for the dirty flag.
		if( dirty ) refresh();
		if( hasComposite ) g.drawImage(this.compositeImage, 0, 0, null);
		
		// The active layer is resampled on every paint, whatever the dirty flag says.
		final int[] f = this.canvas.getActiveLayerPixels();
		if( f != null ){
			resample(f, this.layerPixels);
			this.layerSource.newPixels();
			g.drawImage(this.layerImage, 0, 0, null);
		}
		if( hasOverlay ) g.drawImage(this.overlayImage, 0, 0, null);
	}
	
	protected void processMouseEvent(MouseEvent e)
	{
		// Converts to canvas coordinates: divide by zoom, add the scroll, then add the border. With
		// zoom 2 and no scroll, a click at (10,6) becomes (21,19).
		int x = e.getX() / this.zoom + this.scrollX + PicCanvas.BORDER;
		int y = e.getY() / this.zoom + this.scrollY + PicCanvas.BORDER;
		
		switch( e.getID() ){
		case MouseEvent.MOUSE_CLICKED:
		case MouseEvent.MOUSE_PRESSED:
		case MouseEvent.MOUSE_RELEASED:
			this.canvas.dispatchEvent(
				new MouseEvent(
					this.canvas, e.getID(), e.getWhen(), e.getModifiers(), x, y,
					e.getClickCount(), e.isPopupTrigger() ) );
			// The repaint shows the result of the forwarded event in the preview.
			repaint();
			break;
		// Entering only repaints. Exits and other event ids are ignored.
		case MouseEvent.MOUSE_ENTERED:
			repaint();
			break;
		}
	}
	
	/**
	 * Only drags are forwarded, using the same coordinate mapping as processMouseEvent. Plain
	 * mouse moves are dropped.
	 */
	protected void processMouseMotionEvent(MouseEvent e)
	{
		int x = e.getX() / this.zoom + this.scrollX + PicCanvas.BORDER;
		int y = e.getY() / this.zoom + this.scrollY + PicCanvas.BORDER;

		switch( e.getID() ){
		case MouseEvent.MOUSE_DRAGGED:
			this.canvas.dispatchEvent(
				new MouseEvent(
					this.canvas, e.getID(), e.getWhen(), e.getModifiers(), x, y,
					e.getClickCount(), e.isPopupTrigger() ) );
			repaint();
			break;
		}
	}
	
	/**
	 * Detaches from any previous scrollbar, sets the range to 0..docWidth and the current scroll,
	 * and lets setZoom set the visible amount. The listener is added only after this setup.
	 */
	public void setHorizontalScrollbar(final Adjustable sb)
	{
		if( this.horizontalScrollbar != null ){
			this.horizontalScrollbar.removeAdjustmentListener(this);
		}
		this.horizontalScrollbar = sb;
		this.horizontalScrollbar.setMinimum(0);
		this.horizontalScrollbar.setMaximum(docWidth);
		this.horizontalScrollbar.setValue(scrollX);
		setZoom( getZoom() );
		this.horizontalScrollbar.addAdjustmentListener(this);
	}
	
	public void setZoom(int z)
	{
		// Values below 2 become 2, and values above 16 become 16.
		if( z < 2 ) z = 2;
		else if( z > 16 ) z = 16;
		this.zoom = z;
		if( this.horizontalScrollbar != null ){
			// The visible amount is the number of document pixels across the view, rounded up. A
			// 200-pixel view at zoom 3 gives 67.
			this.horizontalScrollbar.setVisibleAmount((this.viewWidth + this.zoom - 1) / this.zoom);
			// Re-reading the value keeps scrollX equal to what the scrollbar holds after its
			// visible amount changed.
			this.scrollX = this.horizontalScrollbar.getValue();
		}
		if( this.verticalScrollbar != null ){
			this.verticalScrollbar.setVisibleAmount((this.viewHeight + this.zoom - 1) / this.zoom);
			this.scrollY = this.verticalScrollbar.getValue();
		}
		this.dirty = true;
		repaint();
	}
	
	public void setVerticalScrollbar(final Adjustable sb)
	{
		if( this.verticalScrollbar != null ){
			this.verticalScrollbar.removeAdjustmentListener(this);
		}
		this.verticalScrollbar = sb;
		this.verticalScrollbar.setMinimum(0);
		this.verticalScrollbar.setMaximum(docHeight);
		this.verticalScrollbar.setValue(scrollY);
		setZoom( getZoom() );
		this.verticalScrollbar.addAdjustmentListener(this);
	}

}
