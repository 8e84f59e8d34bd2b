package app.message.db;

/**
 * These names match the messages table, including the stored spelling timeRecieved.
 */
public interface MessageColumns {
    boolean columnsInitialized = initColumns();

    // column names of the messages table
    static boolean initColumns() {
        String[] columns = {"messageId", "subject", "timeSent", "timeRecieved", "timeRead", "body", "bodyFormat",
                "messageChannel", "isTest", "fromPush", "server", "isMsgRetrieved", "timeGCMMsgReceived"};
        return true;
    }
}
