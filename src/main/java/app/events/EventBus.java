/*
 * Keeps a Hashtable from event type to a Vector of subscribed listeners. publish first notifies
 * that type's subscribers in subscription order, unless the event is cancelled. It then calls the
 * event's own dispatch, so listeners attached to the event run after the subscribers.
 */
package app.events;

import java.util.Hashtable;
import java.util.Vector;

public class EventBus {
  protected Hashtable subscribers = new Hashtable();
 
  
  public static void notify(Listener listener, Event event, Object data) {
    listener.onEvent(event, data);
  }
  
      
  public void subscribe(Object type, Listener listener) {
    Vector vec = null;
    // Creating the Vector under the table lock stops two concurrent first subscribers from each
    // putting in their own list and losing one.
    synchronized(subscribers) {
      vec = (Vector)subscribers.get(type);
      if (vec == null) {
        vec = new Vector();
        subscribers.put(type, vec);
      }
    }

    synchronized(vec) {
      vec.addElement(listener);
    }
  }

  
  public void publish(Object type, Event event, Object data) {
    // A cancelled event skips the subscribers but is still dispatched itself
    if ((event == null) || !event.isCancelled()) {
      Vector vec = (Vector)subscribers.get(type);
      if (vec != null) {
        synchronized(vec) {
          for(int i = 0, j = vec.size(); i < j; i++) {
            notify((Listener)vec.elementAt(i), event, data);
          }
        }
      }
    }
    
    if (event != null) {
      event.dispatch(this, type, data);
    }
  }
}
