/*
 * An event carrying a flat list of listeners; dispatch notifies every one in order, whatever type
 * the event was published under.
 */
package app.events;

import java.util.Vector;

public class ListenerChain extends Event {
  protected Vector listeners = null;


  public ListenerChain(Listener first, boolean lazyInstantiation, boolean defaultListener) {
    if (first != null) {
      addListener(first);
    }
  }


  @Override
  public void dispatch(EventBus eb, Object type, Object data) {
    if (listeners != null) {
      for (int i = 0, j = listeners.size(); i < j; i++) {
        EventBus.notify((Listener)listeners.elementAt(i), this, data);
      }
    }
  }

  
  public void addListener(Listener next) {
    // Created on first add; a chain with no listeners keeps it null, which dispatch skips.
    if (listeners == null) listeners = new Vector();
    listeners.addElement(next);
  }
}
