package zaldatra;

import java.util.EventListener;

/**
 * Notified with a LayerEvent: pageRemoved gets the area a flush updated, pageInserted a change of
 * the page's state.
 */
public interface PageListener extends EventListener {
	void pageRemoved(LayerEvent e);
	void pageInserted(LayerEvent e);
}
