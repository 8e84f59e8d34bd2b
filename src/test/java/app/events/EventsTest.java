/*
 * Exercises the event types. EventBus.publish notifies the subscribers of one event type in
 * subscription order, then hands the event to the given chain. A cancelled chain skips the
 * subscribers but is still dispatched. KeyedEvent dispatches only to the listeners of the matching
 * key, and ListenerChain dispatches to every listener added to it. Each listener from record
 * appends name:data to calls, so one list comparison checks both who ran and in what order.
 */
package app.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EventsTest {
    private final List<String> calls = new ArrayList<>();

    private Listener record(String name) {
        return (event, data) -> calls.add(name + ":" + data);
    }

    @Test
    public void publishNotifiesSubscribersOfTheTypeThenDispatchesTheEvent() {
        EventBus bus = new EventBus();
        bus.subscribe("a", record("sub1"));
        bus.subscribe("a", record("sub2"));
        // Subscribed under another type, so it must not appear in the calls.
        bus.subscribe("b", record("other"));
        bus.publish("a", new DefaultChain(record("chain")), 1);
        assertEquals(List.of("sub1:1", "sub2:1", "chain:1"), calls);
    }

    @Test
    public void cancelledEventSkipsSubscribersButIsStillDispatched() {
        EventBus bus = new EventBus();
        bus.subscribe("a", record("sub"));
        ListenerChain chain = new ListenerChain(record("chain"), false, true);
        chain.cancelled = true;
        bus.publish("a", chain, 2);
        assertEquals(List.of("chain:2"), calls);
    }

    @Test
    public void keyedEventAndChainDispatchToTheirListeners() {
        KeyedEvent keyed = new KeyedEvent();
        keyed.addListener("x", record("x1"));
        keyed.addListener("x", record("x2"));
        keyed.addListener("y", record("y"));
        keyed.dispatch(new EventBus(), "x", 3);
        // A KeyedEvent with no listeners adds nothing to calls.
        new KeyedEvent().dispatch(new EventBus(), "x", 4);

        // Built with a null first listener, the chain still calls only c1 and c2.
        ListenerChain chain = new ListenerChain(null, false, true);
        chain.addListener(record("c1"));
        chain.addListener(record("c2"));
        chain.dispatch(new EventBus(), "any", 5);
        assertEquals(List.of("x1:3", "x2:3", "c1:5", "c2:5"), calls);
    }

    @Test
    public void callbackRootIsAKeyedEventOnWhichTheCallbackItselfIsNotCalled() {
        Dispatcher callback = new Dispatcher() {
            @Override
            public void onEvent(Event event, Object data) {
                calls.add("callback:" + data);
            }
        };
        EventBus bus = new EventBus();
        bus.subscribe("authException", record("auth"));
        // Publishing on the callback's root reaches the "auth" subscriber but not the callback's
        // onEvent. Wrapped in a DefaultChain, the callback is called, and "done" has no
        // subscribers, so only "callback:7" follows.
        bus.publish("authException", callback.getRoot(), 6);
        bus.publish("done", new DefaultChain(callback), 7);
        assertSame(KeyedEvent.class, callback.getRoot().getClass());
        assertEquals(List.of("auth:6", "callback:7"), calls);
    }
}
