/*
 * Blocking priority queue of ten FIFO buckets, indexed 0 to 9, where lower indices are served
 * first; count totals items across buckets, and offer wakes one thread blocked in take.
 */
package app.taskqueue;

import java.util.Vector;

public class PriorityQueue {
	protected Vector<RingBuffer> buckets;
	protected int count = 0;
	
	public class Ticket {
		protected Object value;
		
		public Ticket(Object value, int priority) {
			this.value = value;
		}
		
		public Object getValue() {
			return( this.value );
		}
	}
	
	public PriorityQueue(int bucketCapacity) {
		int i;
		// bucketCapacity is only each bucket's starting size, since RingBuffer doubles when full.
		buckets = new Vector<>(10);
		for (i=0;i<10;i++) {
			buckets.addElement(new RingBuffer(bucketCapacity));
		}
	}

	public synchronized int size() {
		return(count);
	}
	
	public synchronized Object take(boolean asTicket) {	
		
		// Waits once for an offer; if woken with nothing queued, poll returns null.
		if ( count < 1 ) {
			try {
				wait();
			} catch (InterruptedException ie) {
				throw new RuntimeException(ie);
			}
		}
		
		return(poll(asTicket));
	}
	
	public void checkPriority(int index) {
		if ( index < 0 || index >= buckets.size() ) {throw new IndexOutOfBoundsException("priority must be between 0 and "+(buckets.size()-1));}
	}
		
	public void offer(Object value) {
		offer(value, 5);
	}

	public synchronized void offer(Object value, int priority) {
		checkPriority(priority);
		
		buckets.elementAt(priority).push(value);

		this.count++;
		notify();
	}
	
	/**
	 * Scans from bucket 0, so after offer(a, 7) and offer(b, 2) the first poll returns b.
	 */
	public synchronized Object poll(boolean asTicket) {
		Object value;
		int i;
		
		for (i=0;i<buckets.size();i++) {
			value = buckets.elementAt(i).pop();
			if ( value != null ) {
				this.count--;
				if ( asTicket ) {
					return(new PriorityQueue.Ticket(value, i));
				} else {
					return(value);
				}
			}
		}
		
		return(null);
	}
}
