/*
 * Growable FIFO queue of Segment objects kept in a circular array. offer writes at tail and poll
 * reads at head, and a full queue doubles its array before accepting more.
 */
package zaldatra;

final class RingQueue
{
	Segment[] items;
	int capacity = 100;
	int head = 0, tail = 0, count = 0;
	
	RingQueue()
	{
		items = new Segment[capacity];
	}
	
	Segment poll()
	{
		// An empty queue yields null, and polled slots are not cleared.
		if( count <= 0 ) return null;
		count--;
		Segment r = items[head];
		head = (head + 1) % capacity;
		return r;
	}
	
	void offer(Segment s)
	{
		if( count >= capacity ){
			resize(capacity * 2);
		}
		count++;
		items[tail] = s;
		tail = (tail + 1) % capacity;
	}
	
	void resize(int cap)
	{
		if( cap <= capacity ) return;
		Segment[] newItems = new Segment[cap];
		if( count == 0 ){
			items = newItems;
			capacity = cap;
		}else if( tail > head ){
			System.arraycopy(items, head, newItems, 0, count);
			items = newItems;
			head = 0;
			tail = count;
			capacity = cap;
		}else{
			System.arraycopy(items, head, newItems, 0, capacity - head);
			int p = count - (capacity - head);
			if( p > 0 ){
				System.arraycopy(items, 0, newItems, capacity - head, p);
			}
			items = newItems;
			head = 0;
			tail = capacity;
			capacity = cap;
		}
	}

}
