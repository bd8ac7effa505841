/*
 * Growable array of object references, with the usual vector operations but without
 * synchronization. Elements live in the first size slots of elements; slots beyond size are kept
 * null by the remove, clear and shrink paths. Every operation that adds elements goes through
 * grow, which copies the used part into a larger array. Iteration is provided by VectorEnumerator,
 * which toString also uses.
 */
package jalvelia.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class ObjectVector implements Cloneable, Serializable {
    private Object[] elements;
    private int size;
    /**
     * A value of zero or less makes grow double the capacity instead of adding a fixed step.
     */
    private int capacityIncrement = 0;
    
    public ObjectVector() { this(10); }

    public ObjectVector(int initialCapacity) { this(initialCapacity, 0); }

    public ObjectVector(int initialCapacity, int capacityIncrement)
    {
        super();
	elements = new Object[initialCapacity];
	this.capacityIncrement = capacityIncrement; 
    }
    
    public final void addElement(final Object obj)
    {
        int newcount = this.size + 1;
        if (newcount > this.elements.length)
            grow(newcount);
        this.elements[this.size++] = obj;
    }
    
    public final int getCapacity() { return this.elements.length; }

    public Object clone()
    {
	try {
	    ObjectVector copy = (ObjectVector)super.clone();
	    // The copy's array is exactly size long, so a clone has no spare capacity; the element
	    // objects themselves are shared, not cloned.
	    copy.elements = new Object[this.size];
	    System.arraycopy(this.elements, 0, copy.elements, 0, this.size);
	    return copy;
	} catch (CloneNotSupportedException e) {
	    throw new InternalError();
	}
    }

    public final boolean contains(Object elem) { return indexOf(elem, 0) >= 0; }

    public final void copyInto(final Object[] obuf)
    {
	// Copies size elements from the end downward, so obuf must be at least getSize() long.
	int i = this.size;
	while (i-- > 0) obuf[i] = this.elements[i];
    }

    public final Object elementAt(final int index)
    {
	// Only the upper bound is checked here; a negative index fails with the array's own
	// ArrayIndexOutOfBoundsException.
	if (index >= this.size)
	    throw new ArrayIndexOutOfBoundsException(index + " >= " + this.size);

	return (this.elements[index]);
    }

    public final Enumeration elements()
    {
	return new VectorEnumerator(this);
    }

    public final void ensureCapacity(final int minCapacity)
    {
	if (minCapacity > this.elements.length) grow(minCapacity);
    }
    
    private void grow(final int newcap)
    {
	final int oldcap = this.elements.length;
	final Object[] oldobj = this.elements;
	
	int newcapacity;
	// Example: capacity 10 with no increment grows to 20 on the 11th add; with capacity 0,
	// doubling gives 0, so the requested minimum of 1 is used instead.
	if (this.capacityIncrement > 0)
	    newcapacity = oldcap + this.capacityIncrement;
	else
	    newcapacity = oldcap * 2;

	if (newcapacity < newcap)
	    newcapacity = newcap;

	this.elements = new Object[newcapacity];
	System.arraycopy(oldobj, 0, this.elements, 0, this.size);
    }

    public final Object firstElement()
    {
	if (this.size == 0)
	    throw new NoSuchElementException();
	return (this.elements[0]);
    }

    public final int indexOf(final Object obj) { return indexOf(obj, 0); }
    

    public final int indexOf(final Object o, int index)
    {
	for (int i = index ; i < this.size ; i++) {
	    // Equality is tested with the argument's equals, so the search matches by value, not by
	    // identity.
	    if (o.equals(this.elements[i])) {
		return i;
	    }
	}
	return -1;
    }

    public final void insertElementAt(final Object obj, final int index)
    {
	int newcount = this.size + 1;
	// An index equal to size is allowed and appends at the end.
	if (index >= newcount)
	    throw new ArrayIndexOutOfBoundsException(index + " > " + this.size);
	if (newcount > this.elements.length)
	    grow(newcount);
	// Shifts the tail one slot right to open a hole at index before the new element is stored.
	System.arraycopy(this.elements, index, this.elements, index + 1, this.size - index);
	this.elements[index] = obj;
	this.size++;
    }

    public final Object lastElement()
    {
	if (this.size == 0)
	    throw new NoSuchElementException();
	return (this.elements[this.size - 1]);
    }


    public final int lastIndexOf(final Object obj)
    {
	return lastIndexOf(obj, this.size-1);
    }

    public final int lastIndexOf(final Object o, int index)
    {
	// Scans backward from index; the caller must pass an index below the capacity.
	for (int i = index; i >= 0; i--)
	    if (o.equals(this.elements[i]))
		return i;
	return -1;
    }

    public final void removeAllElements()
    {
	// Nulls the used slots so that the removed objects are no longer referenced by the array.
	for (int i = 0; i < this.size; i++)
	    this.elements[i] = null;
	this.size = 0;
    }

    public final boolean removeElement(final Object obj)
    {
	int i = indexOf(obj);
	if (i >= 0) {
	    removeElementAt(i);
	    return true;
	}
	return false;
    }

    public final void removeElementAt(final int index)
    {
	if (index >= this.size)
	    throw new ArrayIndexOutOfBoundsException(index+" >= "+ this.size);
	else if (index < 0)
	    throw new ArrayIndexOutOfBoundsException(index);
	int j = this.size - index - 1;
	if (j > 0) {
	    System.arraycopy(this.elements, index + 1, this.elements, index, j);
	}
	this.size--;
	// Clears the now-duplicated last slot after the tail was shifted left.
	this.elements[this.size] = null;
    }

    public final void setElementAt(final Object obj, final int index)
    {
	if (index >= this.size)
	    throw new ArrayIndexOutOfBoundsException(index + " >= " +this.size);
	this.elements[index] = obj;
    }

    public final void setSize(final int newsize)
    {
	// Growing within the current capacity just extends size over slots that are already null;
	// shrinking nulls the slots that are dropped.
	if (newsize > this.size && newsize > this.elements.length) {
	    grow(newsize);
	} else {
	    for (int i = newsize ; i < this.size ; i++) {
		this.elements[i] = null;
	    }
	}
	this.size = newsize;
    }

    public final int getSize() { return this.size; }

    public final String toString()
    {
        final int max = getSize() - 1;
        final StringBuffer buf = new StringBuffer();
        final Enumeration e = elements();

	buf.append("[");

        for (int i = 0; i <= max; i++) {
            buf.append(e.nextElement().toString());
            if (i < max)
                buf.append(", ");
        }

	buf.append("]");

        return buf.toString();
    }
    
    public final void trimToSize()
    {
	int oldcap = this.elements.length;
	// Shrinks the capacity to exactly size, so the next add triggers a grow.
	if (this.size < oldcap) {
	    Object[] oldobj = this.elements;
	    this.elements = new Object[this.size];
	    System.arraycopy(oldobj, 0, this.elements, 0, this.size);
	}
    }
}
