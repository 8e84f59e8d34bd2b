/*
 * Callback that EventBus and the events' dispatch methods call with the event and its data.
 */
package app.events;

public interface Listener {  
  /**
   * Notify that the event occurred.
   * 
   * @param event The event context which has been raised, can be null
   * @param data The data specific to this outcome, can be null
   */
  void onEvent(Event event, Object data);
}
