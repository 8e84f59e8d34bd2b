/*
 * Runs posted Runnables one at a time on its own thread, taking them from a PriorityQueue at
 * priority 5; start launches the thread, run loops until stop clears running, and onStart runs
 * once after the first take returns.
 */
package app.taskqueue;

public class TaskWorker implements Runnable, Scheduler {
	protected boolean running = true;
	protected boolean initialized = false;
	protected int priority = Thread.NORM_PRIORITY;
	protected Thread thread;
	protected PriorityQueue queue;
	protected PriorityQueue.Ticket currentItem;

	public TaskWorker() {	
		this.initialize();
	}
			
	public void initialize() {
		queue = new PriorityQueue(20);
		thread = new Thread(this);
	}
	
	/**
	 * Takes effect only when start next starts the thread.
	 */
	public synchronized void setPriority(int priority) {
		this.priority = priority;
	}	
	
	public void post(Runnable r) {
		queue.offer(r);
	}
	
	protected void onStart() {
	}

	protected void execute(Runnable r) {
		r.run();
	}

	public void start()  { 
		synchronized(this) {
			// run sets thread to null on exit, so a stopped worker gets a new thread here.
			if ( thread == null ) thread=new Thread(this);
			synchronized(this) { running = true; }
			thread.setPriority(priority);
			thread.start();
		}
	}

	public void stop() {
		synchronized(this) { running = false; }
		// Wakes a run loop blocked in take, which then gets null from poll, skips execution and
		// sees running false.
		synchronized (queue) { queue.notify(); }
	}
	
	public int pendingCount() {
		return(this.queue.size());
	}
	
	public void run () {
		boolean isRunning;
		
		synchronized(this) { isRunning = running; }
		while ( isRunning ) {
			try {
				this.currentItem = (PriorityQueue.Ticket) queue.take(true);
				if ( !initialized ) {
					onStart();
					initialized = true;
				}
				if ( this.currentItem != null ) {	
					Runnable r = (Runnable) this.currentItem.getValue();
					this.execute(r);
				}
				this.currentItem = null;
			} catch (Throwable t) {
				// TODO: handle exception of the thread somehow...
				t.printStackTrace();
			} finally {
				synchronized(this) { isRunning = running; }
			}
		}
		synchronized(this) { thread = null; }
	}
}
