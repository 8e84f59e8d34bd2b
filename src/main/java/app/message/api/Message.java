/*
 * Holds one message and carries it between Android Parcel transport, Bundle extras through
 * fromBundle, and the plain getters and setters used by the JSON and database code. The two flags
 * are kept as ints 0 or 1 so they can go into a Parcel with writeInt, while their public accessors
 * use boolean. writeToParcel and the Parcel constructor must write and read the same fields in the
 * same order. timeReceived defaults to the creation time in epoch milliseconds, as text.
 */
package app.message.api;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.model.BaseModel;

public class Message extends BaseModel implements Parcelable {

    private String timeSent;
    private String messageChannel;
    private String messageId;
    private String subject;
    private String timeRead;
    private String body;
    private String bodyFormat;

    private String test;
    private String timeReceived;
    /**
     * Set to 1 or 0 by setFromPush; any nonzero value reads back as true.
     */
    private int fromPush;
    private String server;
    private int msgRetrieved;
    private String gcmTime;

    /**
     * Stamps timeReceived with the current epoch milliseconds as a decimal string, so a message
     * built without a time still carries a receive time.
     */
    public Message() {
        this.timeReceived = String.valueOf(System.currentTimeMillis());
    }

    /**
     * Lets a caller give several messages one shared receive time, as MessageListResponse does for
     * a whole list.
     */
    public Message(long timeReceived) {
        this.timeReceived = String.valueOf(timeReceived);
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setFromPush(boolean fromPush) {
        this.fromPush = fromPush ? 1 : 0;
    }

    public String getBodyFormat() {
        return bodyFormat;
    }

    public void setBodyFormat(String bodyFormat) {
        this.bodyFormat = bodyFormat;
    }

    public void setMsgRetrieved(boolean msgRetrieved) {
        this.msgRetrieved = msgRetrieved ? 1 : 0;
    }

    public String getGcmReceivedTime() {
        return gcmTime;
    }

    public void setGcmReceivedTime(String time) {
        this.gcmTime = time;
    }

    public void setMessageChannel(String messageChannel) {
        this.messageChannel = messageChannel;
    }


    public boolean isFromPush() {
        return fromPush != 0;
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getMessageChannel() {
        return messageChannel;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getServer() {
        return server;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public void setTest(String test) {
        this.test = test;
    }

    public String getTest() {
        return test;
    }

    public void setTimeRead(String timeRead) {
        this.timeRead = timeRead;
    }

    public String getTimeRead() {
        return timeRead;
    }

    public void setTimeReceived(String timeReceived) {
        this.timeReceived = timeReceived;
    }

    public String getTimeReceived() {
        return timeReceived;
    }

    public void setTimeSent(String timeSent) {
        this.timeSent = timeSent;
    }

    public String getTimeSent() {
        return timeSent;
    }

    public boolean isMsgRetrieved() {
        return msgRetrieved != 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one list without the
     * other shifts every later value into the wrong field.
     */
    private Message(Parcel in) {
        timeSent = in.readString();
        messageChannel = in.readString();
        messageId = in.readString();
        subject = in.readString();
        bodyFormat = in.readString();
        body = in.readString();
        test = in.readString();
        timeReceived = in.readString();
        fromPush = in.readInt();
        server = in.readString();
        msgRetrieved = in.readInt();
        gcmTime = in.readString();
    }

    /**
     * Copies only the string extras that are present and non-empty, so missing keys leave fields
     * null; timeRead, the two flags and the GCM time are never read from the bundle, and
     * timeReceived keeps the constructor's value. The bundle itself must not be null.
     */
    public static Message fromBundle(Bundle bundle) {
        Message message = new Message();
        if (!TextUtils.isEmpty(bundle.getString("timeSent"))) {
            message.setTimeSent(bundle.getString("timeSent"));
        }

        if (!TextUtils.isEmpty(bundle.getString("messageChannel"))) {
            message.setMessageChannel(bundle.getString("messageChannel"));
        }

        if (!TextUtils.isEmpty(bundle.getString("messageId"))) {
            message.setMessageId(bundle.getString("messageId"));
        }

        if (!TextUtils.isEmpty(bundle.getString("subject"))) {
            message.setSubject(bundle.getString("subject"));
        }

        if (!TextUtils.isEmpty(bundle.getString("bodyFormat"))) {
            message.setBodyFormat(bundle.getString("bodyFormat"));
        }

        if (!TextUtils.isEmpty(bundle.getString("body"))) {
            message.setBody(bundle.getString("body"));
        }

        if (!TextUtils.isEmpty(bundle.getString("test"))) {
            message.setTest(bundle.getString("test"));
        }

        if (!TextUtils.isEmpty(bundle.getString("server"))) {
            message.setServer(bundle.getString("server"));
        }

        //do not add timeReceived

        return message;
    }

    /**
     * This order is the wire format read back by the private Parcel constructor; keep the two in
     * step when adding a field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(timeSent);
        dest.writeString(messageChannel);
        dest.writeString(messageId);
        dest.writeString(subject);
        dest.writeString(bodyFormat);
        dest.writeString(body);
        dest.writeString(test);
        dest.writeString(timeReceived);
        dest.writeInt(fromPush);
        dest.writeString(server);
        dest.writeInt(msgRetrieved);
        dest.writeString(gcmTime);
    }

    /**
     * Android uses this creator to rebuild single messages and message arrays from a Parcel.
     */
    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
