package app.logdb;

/**
 * Marks a store that keeps its rows in the app's database.
 */
public interface LogStore {
}
