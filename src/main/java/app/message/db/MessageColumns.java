package app.message.db;

/**
 * These names match the messages table, including the stored spelling timeRecieved.
 */
public interface MessageColumns {
    // column names of the messages table
    String[] COLUMNS = {"messageId", "subject", "timeSent", "timeRecieved", "timeRead", "body", "bodyFormat",
            "messageChannel", "isTest", "fromPush", "server", "isMsgRetrieved", "timeGCMMsgReceived"};
}
