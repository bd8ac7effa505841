package zaldatra;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/*
	ToolBase class は、Tool に共通するマウスイベントの受け口と
	ImageBuffer, PaintSurface の保持を行う基底クラスです。
*/

public abstract class ToolBase implements Tool, MouseListener, MouseMotionListener {
	/**
	 * All of these bits must be set in a press for the tool to react.
	 */
	protected final int requiredModifier;
	protected PaintSurface surface = null;
	protected boolean pending = false;

	protected ImageBuffer document = null;

	protected Rectangle bounds;

	protected ToolBase(int requiredModifier){
		this.requiredModifier = requiredModifier;
	}

	/* adaptor methods... */
	public void clearPending() {
		if ( !pending ) return;
		pending = false;
	}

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

	public void setDocument( ImageBuffer document ) {
		// 状態のリセットなどが必要であれば、overide してください
		this.document = document;
	}

	/**
	 * pending is only set once both document and surface are present.
	 */
	public void markPending() {
		if ( document == null || surface == null ) return;
		pending = true;
	}

	/**
	 * Nothing happens when no document has been set.
	 */
	public void refreshDocument() {
		if ( document != null ) {
			document.swapBuffers();
			document.flush();
		}
	}


	public int getKind() {
		return 1;
	}
}
