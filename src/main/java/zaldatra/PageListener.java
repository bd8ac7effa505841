package zaldatra;

import java.util.EventListener;

/**
 * Notified with a LayerEvent when a page is removed or inserted.
 */
public interface PageListener extends EventListener {
	void pageRemoved(LayerEvent e);
	void pageInserted(LayerEvent e);
}
