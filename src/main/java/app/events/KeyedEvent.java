/*
 * An event that keeps its own listeners grouped by type key. dispatch notifies only those bound to
 * the type it is published under, in the order they were added.
 */
package app.events;

import java.util.Hashtable;
import java.util.Vector;

public class KeyedEvent extends Event {
  protected Hashtable keyedListeners = null;


  @Override
  public void dispatch(EventBus eb, Object type, Object data) {
    // Find bindings associated with this event type
    if (keyedListeners == null) return;

    Vector listeners = (Vector)keyedListeners.get(type);
    if (listeners != null) {
      for (int i = 0, j = listeners.size(); i < j; i++) {
        EventBus.notify((Listener)listeners.elementAt(i), this, data);
      }
    }
  }

  
  public void addListener(Object type, Listener listener) {
    if (keyedListeners == null) keyedListeners = new Hashtable();
    Vector v = (Vector)keyedListeners.get(type);
    if (v == null) {
      v = new Vector();
      keyedListeners.put(type, v);
    }
    v.addElement(listener);
  }
}
