package app.message.db;

/**
 * These names match the columns of the settings table.
 */
public interface SettingsColumns {
    boolean columnsInitialized = initColumns();

    // column names of the settings table
    static boolean initColumns() {
        String[] columns = {"server", "token"};
        return true;
    }
}
