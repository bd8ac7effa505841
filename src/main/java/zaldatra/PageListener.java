package zaldatra;

import java.util.EventListener;

/**
 * Notified with a LayerEvent: pageUpdated gets the area a flush updated, pageStateChanged a change
 * of the page's state.
 */
public interface PageListener extends EventListener {
	void pageUpdated(LayerEvent e);
	void pageStateChanged(LayerEvent e);
}
