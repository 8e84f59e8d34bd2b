package app.taskqueue;

/**
 * Marks a runner of posted work.
 */
public interface Scheduler {
}
