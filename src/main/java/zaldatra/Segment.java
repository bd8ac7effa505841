/*
 * Holds an inclusive span start..end on one row, linked through next to further spans. subtract
 * removes one span from the whole chain by trimming, splitting or dropping links, and returns the
 * new head of the chain. The copy constructor and clone duplicate every linked Segment.
 */
package zaldatra;

/**
	Segment class は、一つの行 (row) 上の区間 (start - end) を表す
	データ構造です。next で同じ行の次の区間につながります。
*/

final class Segment implements Cloneable {
	private int row;
	private int start;
	private int end;
	Segment next;

	Segment(int start,int end,int row) {
		next = null;

		this.row = row;
		this.start = start;
		this.end = end;
	}


	/**
	 	duplicates ctor.
	*/

	Segment( Segment pattern ) {
		next = null;

		row = pattern.getRow();
		start = pattern.getStart();
		end = pattern.getEnd();

		if ( pattern.getNext() != null )
			next = new Segment( pattern.getNext() );
	}


	Segment( Segment next, int start, int end, int row ) {
		this( start, end, row );
		this.next = next;
	}


	public Object clone() {
		return new Segment( this );
	}


	/**
	 * True when start exceeds end, so the inclusive span covers nothing.
	 */
	final boolean isInverted() {
		return getStart() > getEnd();
	}


	////////////////////////////////////////////////////////////////////////
	// 以下accessor
	////////////////////////////////////////////////////////////////////////
	final Segment getNext() { return next; }

	final int getStart() { return start; }
	final int getEnd() { return end; }
	final int getRow() { return row; }


	////////////////////////////////////////////////////////////////////////
	// 以下setter
	////////////////////////////////////////////////////////////////////////
	final void setNext( Segment seg) { next = seg; }

	final void setStart( int len ) { start = len; }
	final void setEnd( int len ) { end = len; }

	final void setRow(int row) { this.row = row; }


	/**
		このオブジェクトとその後続から、指定された区間を差し引きます。
		区間が中央で切り取られる場合は二つに分割され、
		完全に覆われる場合は後続の Segment が返ります。
	*/
	Segment subtract(Segment small) {
		if ( small == null ) return this;

		// Only the first link of small is used; a longer chain is reported on stderr but still
		// processed.
		if ( small.getNext() != null){
			System.err.println("Segment.sub() has child.");
		}

		// The tail is handled first, so a link split off below is not subtracted again.
		if ( getNext() != null ) setNext( getNext().subtract( small ) );

		// Rows are never compared; only the inclusive ranges are checked for contact.
		if ( small.getStart() <= getEnd() && small.getEnd() >= getStart() ) {
			// 同一 row のオーバーラップ処理
			if ( small.getStart() > getStart() && small.getEnd() < getEnd() ) {
				setNext( new Segment(
					getNext(), small.getEnd() + 1, getEnd(), getRow()) );
				setEnd( small.getStart() - 1 );
			} else if ( small.getStart() <= getStart() && small.getEnd() >= getEnd() ) {
				// Fully covered: this link is dropped and the already processed tail returned.
				return getNext();
			} else if ( small.getStart() <= getStart() ) {
				setStart( small.getEnd() + 1 );
			} else {
				setEnd( small.getStart() - 1 );
			}
		}
		return this;
	}
}
