/*
 * Abstract Listener whose constructor builds an empty KeyedEvent root through EventFactory;
 * calling init again replaces that root.
 */
package app.events;

import java.util.Hashtable;

public abstract class Dispatcher implements Listener {
  public KeyedEvent root;
  

  public Dispatcher() {
    init(null, false, true);
  }


  public KeyedEvent getRoot() {
    return root;
  }
  
  
  public void init(Hashtable handlers, boolean lazy, boolean defaultListener) {
    root = EventFactory.create(handlers, lazy, defaultListener);
  }

}
