package zaldatra;

import java.awt.Component;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.util.Enumeration;

import jalvelia.util.ObjectVector;

/**
 * <p>Image Layer class. 
 *
 *
 */
public final class ImageBuffer
{
	/**
	 * Listeners are kept in insertion order, and each one appears at most once.
	 */
	private ObjectVector listeners = new ObjectVector();
	private final int width, height;
	private int[] pixels;
	/**
	 * Holds the pixels as of the last commit(). revert() and swapBuffers() restore from it.
	 */
	private int[] savedPixels;
	private MemoryImageSource imageSource;
	/**
	 * This is the area changed since the last flush(). A width of 0 or less means nothing is
	 * pending.
	 */
	private Rectangle dirtyRect = new Rectangle();
	/**
	 * This is the area drawn since the last commit(), which is the area revert() has to restore. A
	 * width of 0 or less means none.
	 */
	private Rectangle pendingRect = new Rectangle();
	private boolean visible;
	private boolean active;
	private boolean locked;
	
	/**
	 * Construct Instance. 
	 * @param w Width of Layer in pixels
	 * @param h Height of Layer in pixels
	 */
	ImageBuffer(final int w, final int h)
	{
		this.width = w;
		this.height = h;
		
		this.visible = true;
		this.active = false;
		this.locked = false;
		
		int pixelCount = w*h;
		this.pixels = new int[pixelCount];
		this.savedPixels = new int[pixelCount];
		for( int i=0; i<pixelCount; i++ ) this.pixels[i] = this.savedPixels[i] = 0x00000000;
		// The source reads the pixels array directly, with a scan width equal to the layer width.
		this.imageSource = new MemoryImageSource(this.width, this.height, this.pixels, 0, this.width);
		// Without animation, the later newPixels() calls in flush() and swapBuffers() would not
		// reach the images built from this source.
		this.imageSource.setAnimated(true);
	}
	
	public void addListener(final PageListener listener)
	{
		// A null or an already-registered listener is ignored, so each listener gets each event
		// exactly once.
		if( listener==null || listeners.contains(listener) ) return;
		this.listeners.addElement(listener);
	}

	/**
	 * Mark updated (drawed) rectangle so that flush() will update area.
	 * @param r Updated rectangle. location is layer-local, size is clipped to visible part.
	 */
	public void markDirty(Rectangle r)
	{
		// The caller's rectangle is clipped in place. For example, x=-3 with width 10 becomes x=0
		// with width 7.
		if( r.x < 0){ r.width += r.x; r.x = 0; }
		if( r.y < 0 ){ r.height += r.y; r.y = 0; }
		if( r.x+r.width > this.width ) r.width = this.width - r.x;
		if( r.y+r.height > this.height ) r.height = this.height - r.y;

		// A rectangle that lies entirely outside the layer records nothing.
		if( r.width <= 0 || r.height <= 0 ) return;
		
		// Rectangle.add() on an empty rectangle would still pull in its stale origin. So an empty
		// rectangle is overwritten instead of being unioned.
		if( dirtyRect.width > 0 && dirtyRect.height > 0 ){
			this.dirtyRect.add(r);
		}else{
			this.dirtyRect.x = r.x;
			this.dirtyRect.y = r.y;
			this.dirtyRect.width = r.width;
			this.dirtyRect.height = r.height;
		}
		
		if( pendingRect.width > 0 && pendingRect.height > 0 ){
			this.pendingRect.add(r);
		}else{
			this.pendingRect.x = r.x;
			this.pendingRect.y = r.y;
			this.pendingRect.width = r.width;
			this.pendingRect.height = r.height;
		}
	}
	
	/**
	 * Commit current drawing action. It resets pending action log.
	 */
	public void commit()
	{
		// The whole buffer is copied. revert() later restores only the pending area from this
		// copy.
		System.arraycopy(this.pixels, 0, this.savedPixels, 0, this.pixels.length);
		// Clearing the width is enough, because every emptiness check here looks at the width.
		this.pendingRect.width = 0;
	}
	
	/**
	 * Clip specified rectangle to Layer image's bounds. If given rectangle is fully out of layer, an empty
	 * rectangle is returned.
	 * @param r rectangle that is clipped
	 * @return clipped rectangle
	 */
	public Rectangle clipToBounds(Rectangle r)
	{
		// The result can have negative size when the rectangles do not overlap. isEmpty() reports
		// it as empty.
		return new Rectangle(0,0,this.width,this.height).intersection(r);
	}
	
	/**
	 * Create AWT Image Object. This method uses Component to create Image object.
	 * @param component Component used to create the image.
	 * @return Created Image object.
	 */
	Image createImage(Component component)
	{
		return component.createImage(this.imageSource);
	}

	/**
	 * Dipose image buffer.
	 */
	public void dispose()
	{
		// event type 7: layer deleted
		LayerEvent ev = new LayerEvent(this, 7);
		for( Enumeration e = this.listeners.elements(); e.hasMoreElements(); ){
			((PageListener)e.nextElement()).pageStateChanged(ev);
		}
		// Every reference is dropped, so any later call that touches these fields throws a
		// NullPointerException.
		this.listeners.removeAllElements();
		this.listeners = null;
		this.pixels = null;
		this.savedPixels = null;
		this.imageSource.setAnimated(false);
		this.imageSource = null;
	
		this.dirtyRect = null;
		this.pendingRect = null;
	}


	/**
	 * Swap the current and saved pixel buffers and mark the pending area dirty.
	 */
	public void swapBuffers()
	{
		// With nothing drawn since the last commit, the buffers stay as they are.
		if( this.pendingRect.isEmpty() ) return;
		
		int[] temp = this.pixels;
		this.pixels = this.savedPixels;
		this.savedPixels = temp;
		// The source has to be re-pointed at the swapped array, or it would keep showing the old
		// one.
		this.imageSource.newPixels(this.pixels, ColorModel.getRGBdefault(), 0, this.width);
		
		this.markDirty(this.pendingRect);
	}
	
	public int getHeight(){ return this.height; }
	
	/**
	 * This method returns MemoryImageSource object for internal use. Package private.
	 * @return MemoryImageSource representing page contents.
	 */
	ImageProducer getImageProducer(){ return this.imageSource; }
	
	/**
	 * There is no bounds check. With a width of 100, (5,2) maps to 205.
	 */
	public int indexOf(final int x, final int y )
	{
		return y*width+x;
	}
	
	/**
	 * Gets argb pixel color value.
	 * @param x
	 * @param y
	 * @return argb value specified vector contains. if the vector is out of bounds, returns 0.
	 */
	public int getPixel(final int x, final int y)
	{
		// Coordinates outside the layer read as 0 instead of throwing.
		return (x<0||x>=this.width||y<0||y>=this.height)? 0:this.pixels[indexOf(x,y)];
	}
	
	/**
	 * This is the live array. Writes show only after markDirty() and flush().
	 */
	public int[] getPixels() { return this.pixels; }
	
	public int getWidth(){ return this.width; }
	
	public boolean isActive(){ return active; }
	
	public boolean isLocked(){ return locked; }
	
	public boolean isVisible(){ return visible; }
	
	public void removeListener(PageListener listener)
	{
		if( listener==null ) return;
		final int i = this.listeners.indexOf(listener);
		if( i<0 ) return;
		this.listeners.removeElementAt( i );
	}
	
	/**
	 * Reverts current page to the state when the last commit() was called, i.e., last drawing action ends.
	 */
	public void revert()
	{
		if( pendingRect.isEmpty() ) return;
		
		// When the pending area is at most half the buffer, only its rows are copied cell by cell.
		// For example, in a 100x100 layer, 50x100 pending gives 5000*2 = 10000, which is not above
		// 10000, so it takes this path. Otherwise, full rows y to y+height are copied in one
		// arraycopy.
		if( ((pendingRect.width * pendingRect.height) << 1) <= pixels.length ){
			// Adding skip moves p from the end of one row's span to the start of the same span in
			// the next row.
			for( int y=0, p = indexOf(pendingRect.x, pendingRect.y), skip = width - pendingRect.width;
				y<pendingRect.height; y++, p+=skip ){
				for( int x=0; x<pendingRect.width; x++ ){
					pixels[p] = savedPixels[p];
					p++;
				}
			}
		}else{
			int n = pendingRect.height * width;
			int p = indexOf(0, pendingRect.y);
			System.arraycopy(savedPixels, p, pixels, p, n);
		}
		// This has to run before pendingRect is cleared, because markDirty() reads it.
		markDirty(pendingRect);
		pendingRect.width = pendingRect.height = 0;
	}
	
	/**
	 * Set active attribute to the layer. If flag changes, an event is sent to all the registered listeners.
	 * @param active new active attribute.
	 */
	public void setActive(boolean active)
	{
		if( this.active == active ) return; // Do nothing.
		this.active = active;
		// event type 1: activated, 2: deactivated
		final LayerEvent ev = new LayerEvent(this, this.active? 1 : 2 );
		for( Enumeration e = this.listeners.elements(); e.hasMoreElements(); ){
			((PageListener)e.nextElement()).pageStateChanged(ev);
		}
	}
	
	/**
	 * Set locked attribute to the layer. If flag changes, an event is sent to all the registered listeners.
	 * @param locked new locked attribute.
	 */
	public void setLocked(boolean locked)
	{
		if( this.locked == locked ) return; // Do nothing.
		this.locked = locked;
		// event type 5: locked, 6: unlocked
		final LayerEvent ev = new LayerEvent(this, locked? 5 : 6 );
		for( Enumeration e = this.listeners.elements(); e.hasMoreElements(); ){
			((PageListener)e.nextElement()).pageStateChanged(ev);
		}
	}
	
	/**
	 * Set visible attribute to the layer. If flag changes, an event is sent to all the registered listeners.
	 * @param visible new visible attribute.
	 */
	public void setVisible(boolean visible)
	{
		if( this.visible == visible ) return; // Do nothing.
		this.visible = visible;
		// event type 3: shown, 4: hidden
		final LayerEvent ev = new LayerEvent(this, this.visible? 3 : 4 );
		for( Enumeration e = this.listeners.elements(); e.hasMoreElements(); ){
			((PageListener)e.nextElement()).pageStateChanged(ev);
		}
	}
	
	/**
	 * Update changed area. The method sends LayerEvent with updated rect.
	 */
	public void flush()
	{
		if( !dirtyRect.isEmpty() ){
			// Passing true makes consumers treat this area as a finished frame.
			imageSource.newPixels(dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height, true);
			LayerEvent ev = new LayerEvent(this, dirtyRect);
			for( Enumeration e = listeners.elements(); e.hasMoreElements(); ){
				((PageListener)e.nextElement()).pageUpdated(ev);
			}
		}
		// pendingRect is left as it is, so revert() still works after a flush.
		dirtyRect.width = 0;
	}

}
