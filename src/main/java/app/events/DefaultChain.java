/*
 * A ListenerChain that starts with one given listener already attached.
 */
package app.events;

public class DefaultChain extends ListenerChain {
  public DefaultChain(Listener attach) {
    super(attach, false, true);
  }
}
