/*
 * Walks an ObjectVector by index and reads the current size on each call, so elements added or
 * removed during iteration are seen.
 */
package jalvelia.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class VectorEnumerator implements Enumeration
{
	ObjectVector vector;
	int index;

	VectorEnumerator(ObjectVector vector)
	{
		this.vector = vector;
		this.index = 0;
	}
	
	public boolean hasMoreElements()
	{
		return index < vector.getSize();
	}

	public Object nextElement()
	{
		if (index < vector.getSize())
			return vector.elementAt(index++);
		throw new NoSuchElementException("VectorEnumerator");
	}
}
