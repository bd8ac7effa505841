/*
 * Base for tools that hold the current ImageBuffer and PaintSurface, receive mouse events through
 * empty listener methods and track a pending flag. onLayerChanged and setSurface supply the
 * document and the surface. onActivate sets pending only once both are present, and clearHandlers
 * resets it.
 */
package zaldatra;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/*
	ToolBase class は、Tool に共通するマウスイベントの受け口と
	ImageBuffer, PaintSurface の保持を行う基底クラスです。
*/

public abstract class ToolBase implements Tool, MouseListener, MouseMotionListener {
	/**
	 * Modifier bits that must all be present in a press for the tool to act; see accepts.
	 */
	protected final int requiredModifier;
	protected PaintSurface surface = null;
	protected boolean pending = false;

	protected ImageBuffer document = null;

	protected Rectangle bounds;

	protected ToolBase(int requiredModifier){
		this.requiredModifier = requiredModifier;
	}

	/**
	 * True when every bit of requiredModifier is in the press. While button 2 or 3 is down, the
	 * BUTTON1 bit is dropped, as in DragShapeTool.
	 */
	protected boolean accepts( MouseEvent e ) {
		int mods = e.getModifiers();
		if ( (mods & (InputEvent.BUTTON3_MASK|InputEvent.BUTTON2_MASK)) != 0 ) {
			mods &= ~(InputEvent.BUTTON1_MASK);
		}
		return (mods & requiredModifier) == requiredModifier;
	}

	/* adaptor methods... */
	public void clearHandlers() {
		if ( !pending ) return;
		pending = false;
	}

	/**
	 * The tool serves as its own listener for both kinds of mouse event.
	 */
	public MouseListener getMouseListener() {
		return this;
	}

	public MouseMotionListener getMouseMotionListener() {
		return this;
	}

	public void mouseClicked( MouseEvent e ){}
	public void mouseDragged( MouseEvent e ){}
	public void mouseEntered( MouseEvent e ){}
	public void mouseExited( MouseEvent e ){}
	public void mouseMoved( MouseEvent e ){}
	public void mousePressed( MouseEvent e ){}
	public void mouseReleased( MouseEvent e ){}
	public void reset(){}


	public void setSurface( PaintSurface surface ) {
		this.surface = surface;
	}

	public void onLayerChanged( ImageBuffer document ) {
		// 状態のリセットなどが必要であれば、overide してください
		this.document = document;
	}

	public void onActivate() {
		if ( document == null || surface == null ) return;
		pending = true;
	}

	/**
	 * Undo swaps the document's buffers and flushes; nothing happens before a document is set.
	 */
	public void undo() {
		if ( document != null ) {
			document.swapBuffers();
			document.flush();
		}
	}


	public int getKind() {
		return 1;
	}
}
