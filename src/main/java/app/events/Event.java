/*
 * Base for events that deliver themselves to listeners in dispatch, with a cancelled flag that
 * EventBus checks before notifying subscribers.
 */
package app.events;

public abstract class Event {
  protected boolean cancelled = false;
  

  abstract public void dispatch(EventBus eb, Object type, Object data);
  
  
  public boolean isCancelled() {
    return cancelled;
  }
}
