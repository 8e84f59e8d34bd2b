/*
 * Builds a KeyedEvent and binds each handler in the given map under its key; a null map yields a
 * KeyedEvent with no bindings.
 */
package app.events;

import java.util.Enumeration;
import java.util.Hashtable;

public class EventFactory {

  public static KeyedEvent create(Hashtable handlers, boolean lazy, boolean defaultListener) {
    KeyedEvent type = new KeyedEvent();
    if (handlers == null) {
      return type;
    }

    for (Enumeration e = handlers.keys(); e.hasMoreElements();) {
      Object evt = e.nextElement();
      type.addListener(evt, (Listener)handlers.get(evt));
    }

    return type;
  }

}
