package zaldatra;

import java.util.EventObject;

/**
 * Sent by a PageManager to its LayerListeners. code is 0 added, 1 removed, 2 moved up, 3 moved
 * down or 4 current page changed; layer is the page concerned.
 */
public class LayerListEvent extends EventObject {
	private final int code;
	private final ImageBuffer layer;

	public LayerListEvent( int code, PageManager source, ImageBuffer layer ) {
		super( source );
		this.code = code;
		this.layer = layer;
	}

	public ImageBuffer getLayer() { return layer; }
}
