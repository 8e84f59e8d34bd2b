package app.message.db;

/**
 * These names match the columns of the settings table.
 */
public interface SettingsColumns {
    // column names of the settings table
    String[] COLUMNS = {"server", "token"};
}
