/*
 * Covers PriorityQueue ordering, RingBuffer growth and wrap-around, and TaskWorker running posted
 * work on its own thread.
 */
package app.taskqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TaskQueueTest {

    @Test
    public void lowerBucketFirstAndFifoWithinOne() {
        // Priorities 0 to 9 are accepted, and 10 is refused below. An offer without a priority is
        // polled after the 0 entry and before the 9 entry, and the two such offers come out in
        // offer order.
        PriorityQueue queue = new PriorityQueue(2);
        queue.offer("five-a");
        queue.offer("zero", 0);
        queue.offer("five-b");
        queue.offer("nine", 9);
        assertEquals(4, queue.size());
        assertEquals("zero", queue.poll(false));
        // poll(true) returns the Ticket that wraps the value, while poll(false) returns the bare
        // value.
        assertEquals("five-a", ((PriorityQueue.Ticket) queue.poll(true)).getValue());
        assertEquals("five-b", queue.poll(false));
        assertEquals("nine", queue.take(false));
        // An empty queue gives null from poll rather than blocking.
        assertNull(queue.poll(false));
        assertEquals(0, queue.size());
    }

    @Test(expected = IndexOutOfBoundsException.class)
    public void priorityOutsideTheBucketsIsRefused() {
        new PriorityQueue(2).offer("x", 10);
    }

    @Test
    public void ringBufferGrowsAndWrapsInOrder() {
        // After 1 is popped, the pushes of 3 to 6 hold five values in a buffer made for three
        // while its start is no longer at index 0. The pops check that growing keeps order across
        // the wrap, then that an empty buffer gives null.
        RingBuffer buffer = new RingBuffer(3);
        buffer.push(1);
        buffer.push(2);
        assertEquals(1, buffer.pop());
        buffer.push(3);
        buffer.push(4);
        buffer.push(5);
        buffer.push(6);
        for (int expected = 2; expected <= 6; expected++) {
            assertEquals(expected, buffer.pop());
        }
        assertNull(buffer.pop());
    }

    @Test
    public void workerRunsPostedWorkInOrderAndStops() throws Exception {
        TaskWorker worker = new TaskWorker();
        List<Integer> ran = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // Work posted before start still runs, in post order, once the thread starts.
        for (int i = 0; i < 5; i++) {
            int n = i;
            worker.post(() -> ran.add(n));
        }
        worker.post(done::countDown);
        worker.start();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(0, 1, 2, 3, 4), ran);
        // The thread is read before stop, so the join can confirm that stop ends it.
        Thread thread = worker.thread;
        worker.stop();
        thread.join(5000);
        assertTrue(!thread.isAlive());
    }
}
