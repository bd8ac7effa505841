/*
 * Keeps an ordered list of equally sized ImageBuffer pages, one of which is current, and notifies
 * registered LayerListener objects of additions, removals, moves and changes of the current page.
 * Every list change goes through synchronized methods, which call the listeners while still
 * holding the lock; the getters and visibility queries read without it. setCurrentIndex is the one
 * place that switches the active page: it deactivates the old page, activates and commits the new
 * one, and sends onLayerChanged. In mergeDown, a page's non-zero pixels cover the page one index
 * lower.
 */
package zaldatra;

import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

public final class PageManager {
	
	/**
	 * LayerListener objects, each held at most once and notified in registration order.
	 */
	private Vector listeners = new Vector();
	/**
	 * ImageBuffer pages, each width by height; never empty, since the constructor adds one and
	 * removePage refuses to drop the last.
	 */
	private Vector pages = new Vector();
	/**
	 * Index of the active page in pages; -1 only briefly, to make setCurrentIndex treat any index
	 * as a change.
	 */
	private int currentIndex;
	private int width;
	private int height;
	
	public PageManager(int width, int height) {
		this.width = width;
		this.height = height;
		// The first page is added before any listener can register, so no onLayerAdded goes out.
		// currentIndex is then set to -1, because its default 0 would make setCurrentIndex(0)
		// return without activating the page.
		addPage();
		currentIndex = -1;
		setCurrentIndex(0);
	}
	
	/**
	 * Null and already-registered listeners are ignored.
	 */
	public synchronized void addListener(LayerListener layerListener) {
		if (layerListener == null) {
			return;
		} else if (!listeners.contains(layerListener)) {
			listeners.addElement(layerListener);	
		}
	}
	
	/**
	 * Copies every non-zero pixel of the current page over the page one index lower, then removes
	 * the current page and repaints the lower one in full. Example: with pages A, B, C and B
	 * current, B is merged into A and removed, and index 1, now C, becomes current.
	 */
	public synchronized void mergeDown() {
		int currentIndex = getCurrentIndex();
		// The lowest page has nothing below it to merge into.
		if (currentIndex == 0)
			return;
		
		ImageBuffer current = getPage(currentIndex);
		ImageBuffer downPage = getPage(currentIndex - 1);
		
		int[] currentPixels = current.getPixels();
		int[] newPixels = downPage.getPixels();
		for (int i = 0; i < currentPixels.length; i++) {
			int pixel = currentPixels[i];
			if (pixel != 0) {
				newPixels[i] = pixel;
			}
		}
		
		removePage(current);
		
		// The whole page area is marked dirty before the flush, since any pixel may have changed.
		downPage.markDirty(new Rectangle(0,0,width,height));
		downPage.flush();
	}
	
	/**
	 * The copy is inserted directly above the current page, announced with onLayerAdded, then made
	 * current.
	 */
	public synchronized void copyCurrentPage() {
		ImageBuffer currentBuffer = getCurrentPage();
		ImageBuffer newPage = new ImageBuffer(width, height);
		int[] source = currentBuffer.getPixels();
		int[] destination = newPage.getPixels();
		System.arraycopy(source, 0, destination, 0, source.length);
		
		pages.insertElementAt(newPage, getCurrentIndex() + 1);
		LayerListEvent layerEvent = new LayerListEvent(0, this, newPage);
		for (Enumeration e = listeners.elements(); e.hasMoreElements();)
			((LayerListener)e.nextElement()).onLayerAdded(layerEvent);
		selectPage(newPage);
	}
	
	/**
	 * Swaps the page at index with the one at index - 1; index 0, an index past the end and a
	 * single-page list are ignored. If either swapped page was current, currentIndex follows it so
	 * the same page stays active. Listeners then get onLayerRemoved carrying the moved page.
	 */
	public synchronized void movePageUp(int index) {
		if (index == 0) return;
		int count = getPageCount();
		if (count == 1 || index >= count) {
			return;
		} else {
			Object page1 = pages.elementAt(index);
			Object page2 = pages.elementAt(index - 1);
			pages.setElementAt(page1, index - 1);
			pages.setElementAt(page2, index);
			
			if (currentIndex == index) {
				setCurrentIndex(index - 1);
			} else if (currentIndex == index - 1) {
				setCurrentIndex(index);
			}
			
			LayerListEvent layerEvent = new LayerListEvent(2, this, getPage(index - 1));
			for (Enumeration e = listeners.elements(); e.hasMoreElements();)
				((LayerListener)e.nextElement()).onLayerRemoved(layerEvent);
		}
	}
	
	public int getCurrentIndex() {
		return currentIndex;
	}
	
	public ImageBuffer getCurrentPage() {
		return getPage(currentIndex);
	}
	
	public int getPageCount() {
		return pages.size();
	}
	
	public int getHeight() {
		return height;
	}
	
	public int indexOfPage(ImageBuffer buffer) {
		return pages.indexOf(buffer);
	}
	
	public ImageBuffer getPage(int index) {
		return (ImageBuffer)pages.elementAt(index);
	}
	
	public int getWidth() {
		return width;
	}
	
	// True if no page satisfies isVisibleAt, or if index is at or above the highest one that does.
	public boolean isUpToLastVisible(int index) {
		int count = getPageCount();
		int lastVisiblePage = -1;
		
		// Scans from the highest index down and stops at the first visible page.
		for (int i = count - 1; i >= 0; i--)
		{
			if (!isVisibleAt(i))
				continue;
			else {
				lastVisiblePage = i;
				break;
			}
		}
		
		if (lastVisiblePage < 0) {
			return true;
		} else if (lastVisiblePage < index) {
			return true;
		} else if (index == lastVisiblePage) {
			return true;
		} else {
			return false;	
		}
	}
	
	// True if no page satisfies isVisibleAt, or if index is at or below the lowest one that does.
	public boolean isFromFirstVisible(int index) {
		int count = getPageCount();
		
		int firstVisiblePage = count;
		
		// Scans from index 0 up and stops at the first visible page.
		for (int i = 0; i < count; i++){
			if (!isVisibleAt(i))
				continue;
			else {
				firstVisiblePage = i;
				break;
			}
		}
		
		if (firstVisiblePage == count) {
			return true;
		} else if (firstVisiblePage > index) {
			return true;
		} else if (index == firstVisiblePage) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isVisibleAt(int index) {
		ImageBuffer buffer = getPage(index);
		return isVisible(buffer);
	}
	
	public boolean isVisible(ImageBuffer buffer) {
		return buffer.isVisible();
	}
	
	/**
	 * Appends a new visible page at the highest index and announces it; the current page does not
	 * change.
	 */
	public synchronized ImageBuffer addPage() {
		ImageBuffer buffer = new ImageBuffer(width, height);
		buffer.setVisible(true);
		pages.addElement(buffer);
		LayerListEvent layerListEvent = new LayerListEvent(0, this, buffer);
		for (Enumeration e = listeners.elements(); e.hasMoreElements();)
			((LayerListener)e.nextElement()).onLayerAdded(layerListEvent);
		return buffer;
	}

	/**
	 * Does nothing when only one page is left or when the page is not in the list.
	 */
	public synchronized void removePage(ImageBuffer page) {
		int count = pages.size();
		if (count < 2)
			return;
		
		int index = indexOfPage(page);
		if (index < 0)
			return;
		
		ImageBuffer activePage = getCurrentPage();
		// The current page is deactivated here because currentIndex is reset to -1 below, which
		// makes setCurrentIndex skip its own deactivation.
		activePage.setActive(false);
		ImageBuffer gone = getPage(index);
		pages.removeElementAt(index);
		LayerListEvent layerListEvent = new LayerListEvent(1, this, gone);
		// Listeners get onLayerDetached before the page is disposed.
		for (Enumeration e = listeners.elements(); e.hasMoreElements();)
			((LayerListener)e.nextElement()).onLayerDetached(layerListEvent);

		gone.dispose();
		// currentIndex keeps its number while still in range, so the page that slid into that slot
		// becomes current; otherwise it clamps to the new top. Example: with pages A, B, C and C
		// current, removing C makes B current.
		int newIndex = currentIndex;
		if (newIndex >= pages.size())
			newIndex = pages.size() - 1;
		currentIndex = -1;
		setCurrentIndex(newIndex);
		// onLayerRemoved goes out once the list and the current page agree again.
		for (Enumeration e = listeners.elements(); e.hasMoreElements();)
			((LayerListener)e.nextElement()).onLayerRemoved(layerListEvent);
	}
	
	/**
	 * Null and unregistered listeners are ignored.
	 */
	public synchronized void removeListener(LayerListener layerListener) {
		if (layerListener == null) {
			return;
		} else {
			int index = listeners.indexOf(layerListener);
			if (index < 0) {
				return;
			} else {
				listeners.removeElementAt(index);
			}
		}
	}

	/**
	 * Out-of-range indices, including -1 from indexOfPage, are ignored, and selecting the current
	 * index again sends no event.
	 */
	public synchronized void setCurrentIndex(int newIndex) {
		if (newIndex < 0 || pages.size() <= newIndex) {
			return;
		} else if (currentIndex != newIndex) {
			// This range check skips deactivation while currentIndex is -1.
			if (currentIndex >= 0 && currentIndex < pages.size()) {
				ImageBuffer activeImageBuffer = getCurrentPage();
				activeImageBuffer.setActive(false);
			}
			
			this.currentIndex = newIndex;
			
			ImageBuffer imageBuffer = getCurrentPage();
			imageBuffer.setActive(true);
			imageBuffer.commit();
			
			LayerListEvent layerEvent = new LayerListEvent(4, this, getCurrentPage());
			for (Enumeration e = listeners.elements(); e.hasMoreElements();)
				((LayerListener)e.nextElement()).onLayerChanged(layerEvent);
		}
	}
	
	public synchronized void selectPage(ImageBuffer page) {
		// indexOfPage returns -1 for a page not in the list, which setCurrentIndex ignores.
		int index = indexOfPage(page);
		setCurrentIndex(index);
	}
	
	/**
	 * Swaps the page at index with the one at index + 1; the highest index and a single-page list
	 * are ignored. As in movePageUp, the selection follows the moved page, and listeners get
	 * onLayerRemoved carrying it.
	 */
	public synchronized void movePageDown(int index) {
		int count = getPageCount();
		if (count == 1 || index >= count - 1) {
			return;
		} else {
			Object page1 = pages.elementAt(index);
			Object page2 = pages.elementAt(index + 1);
			pages.setElementAt(page1, index + 1);
			pages.setElementAt(page2, index);
			
			if (currentIndex == index) {
				setCurrentIndex(index + 1);
			} else if (currentIndex == index + 1) {
				setCurrentIndex(index);
			}
			
			LayerListEvent layerEvent = new LayerListEvent(3, this, getPage(index + 1));
			for (Enumeration e = listeners.elements(); e.hasMoreElements();)
				((LayerListener)e.nextElement()).onLayerRemoved(layerEvent);
		}
	}
	
}
