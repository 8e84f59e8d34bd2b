/*
 * Growable circular FIFO buffer; head is the oldest slot and size the item count.
 */
package app.taskqueue;

public class RingBuffer {
	protected Object[] items;
	protected int head;
	protected int size;
	
	public RingBuffer(int capacity) {
		this.items = new Object[capacity];
		head = 0;
		size = 0;
	}
		
	public synchronized Object pop() {
		if (size == 0) {
			return(null);
		} 
		Object value = this.items[head];
		this.items[head] = null;
		head = (head + 1) % items.length;
		size--;
		return(value);
	}

	public void resize(int newLength) {
		Object[] old = this.items;
		this.items = new Object[newLength];
		int pos = 0;
		// Items are copied oldest first to the front of the new array, which is why head resets to
		// 0.
		for (int i=0;i<size;i++) {
			this.items[pos++] = old[(head + i) % old.length];
		}
		head = 0;
	}

	public synchronized void push(Object value) {
		int pos;
		
		if (size == items.length) {
			resize(items.length*2);
		}
		// With length 4, head 3 and size 1, the next push lands in slot 0.
		pos = (head + size) % items.length;
		items[(pos)] = value;
		size++;
		notify();
	}
}
