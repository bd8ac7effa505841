package zaldatra;

import java.awt.Rectangle;
import java.util.EventObject;

/**
 * Sent by an ImageBuffer to its PageListeners: a state change (kind 1 activated, 2 deactivated, 3
 * shown, 4 hidden, 5 locked, 6 unlocked, 7 deleted) or a flushed area (kind 0).
 */
public class LayerEvent extends EventObject {
	private final int kind;
	private final Rectangle area;

	public LayerEvent( ImageBuffer source, int kind ) {
		super( source );
		this.kind = kind;
		this.area = null;
	}

	public LayerEvent( ImageBuffer source, Rectangle area ) {
		super( source );
		this.kind = 0;
		this.area = new Rectangle( area );
	}

	public int getKind() { return kind; }

	/**
	 * The flushed area in page coordinates, or null for a state change.
	 */
	public Rectangle getArea() { return area; }
}
