/*
 * Unchecked task error that keeps its cause in its own field rather than passing it to the
 * superclass.
 */
package app.taskqueue;

public class TaskException extends RuntimeException {	
	protected Throwable cause = null;
		
	public TaskException() {
		super(); 
	}
	
	public TaskException(String message) {
		super(message); 
	}
	
	public TaskException(String message, Throwable cause) {
		super(message);
		this.cause = cause;
	}

	public TaskException(Throwable cause) {
		super();
		this.cause = cause;
	}

	/**
	 * Null when no cause was given.
	 */
	public Throwable getCause() {
		return( this.cause );
	}
}
