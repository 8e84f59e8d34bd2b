/*
 * Publishes data to listeners through an event bus, with a background task worker that init starts
 * alongside it.
 */
package app.dispatch;

import app.events.Event;
import app.events.Listener;
import app.events.StaticInit;
import app.taskqueue.TaskWorker;

public class Dispatcher {	
	protected app.events.EventBus client;
	protected TaskWorker worker;
	
	public Dispatcher() {
		super();
	}
	
	public static StaticInit createHandler() {
		StaticInit handler = new StaticInit() {};
		return(handler);
	}
	
	public void onStart() {};
	
	/**
	 * client is set only by init, so either send before init throws NullPointerException; a bare
	 * listener is first wrapped in a DefaultChain.
	 */
	public void send(Object source, Listener listener, Object data) {
		client.publish(source, new app.events.DefaultChain(listener), data);
	}

	public void send(Object source, Event chain, Object data) {
		client.publish(source, chain, data);
	}

	public void onStop() {}
	
	public void init() {
		client = new app.events.EventBus();
		startWorker();
		onStop();
	}
	
	public void startWorker() {
		worker = new TaskWorker();
		worker.start();
	}
}
