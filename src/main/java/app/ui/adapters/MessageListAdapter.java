/*
 * Binds Message rows from MessageDatabase into list item views. refresh reloads every message from
 * the DAO and passes the list to setItems when it is not null. getView reuses the ViewHolder kept
 * in each view's tag, colors the subject and background by read state, age and push origin, and
 * formats both times with a pattern that shows seconds only when the preference allows. markAsRead
 * restyles a view that is already bound, without rebinding it.
 */
package app.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdarel.um.R;
import com.ixdarel.um.application.NBCApplication;
import com.ixdarel.um.widget.BadgeView;

import app.adapter.BaseListAdapter;
import app.message.api.Message;
import app.message.db.MessageDatabase;
import app.prefs.AppPreferences;
import app.util.MessageUtils;

import java.util.List;

public class MessageListAdapter extends BaseListAdapter<Message> {

    private String timeFormat;
    private List<Message> messages;

    public MessageListAdapter(Context context) {
        super(context);
    }

    private List<Message> getMessages() {
        return messages;
    }

    /**
     * A null result skips setItems, so the displayed items stay as they were. An empty list is
     * still passed on.
     */
    private boolean loadMessages() {
        messages = MessageDatabase.messageDao.getAllMessages();
        return (messages != null);
    }

    public void refresh() {
        if (loadMessages()) {
            setItems(getMessages());
        }
    }

    /* Indicate message is read */
    public void markAsRead(View currentView) {
        // The view must have been built by getView, because only there is a ViewHolder set as its
        // tag. The restyling lasts until the row is bound again.
        ViewHolder vh = (ViewHolder) currentView.getTag();
        vh.subject.setTextColor(Color.BLACK);
        vh.badge.setVisibility(View.GONE);
        vh.container.setBackgroundColor(Color.WHITE);
        currentView.postInvalidate();
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        // The pattern is chosen on every call, so a change to the seconds preference shows on the
        // next rows bound.
        timeFormat = "MM-dd-yyyy hh:mm:ss aa";
        if (!AppPreferences.isDisplaySec(context)) {
            timeFormat = "MM-dd-yyyy hh:mm aa";
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_msg_item, null);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder)convertView.getTag();
        }

        // The badge is reset on every bind because a recycled view may still carry another row's
        // state.
        vh.badge.setVisibility(View.GONE); // Badge is hidden by default

        Message model = getItem(position);

        vh.subject.setText(model.getSubject());
        /* Coloring logic */
        vh.container.setBackgroundColor(Color.WHITE);
        // Unread rows get a red subject. The highlight background is added only when the message
        // is also unexpired and came from a push; otherwise the white set above stays.
        if (!NBCApplication.getCoreManager().isRead(model)) {
            vh.subject.setTextColor(Color.RED);
            if (!MessageUtils.isTimestampExpired(model.getTimeReceived())) {
                if (model.isFromPush()) {
                    vh.container.setBackgroundColor(context.getResources().getColor(R.color.new_msg_bg_color));
                }
            }
        } else {
            vh.subject.setTextColor(Color.BLACK);
        }
        if (model.getMessageChannel().equalsIgnoreCase("telemundo"))
            vh.thumbnail.setImageResource(R.drawable.tele);
        else
            vh.thumbnail.setImageResource(R.drawable.nbc1);
        vh.timeSent.setText(MessageUtils.reformatDate(model.getTimeSent(), timeFormat).toString());
        // getTimeReceived is a numeric string parsed to a long, and a non-numeric value throws
        // NumberFormatException.
        vh.timeReceived.setText(MessageUtils.formatTime(Long.parseLong(model.getTimeReceived()), timeFormat));
        convertView.postInvalidate();
        return convertView;
    }

    class ViewHolder {
    	 RelativeLayout container;
        ImageView thumbnail;
        TextView subject;
        TextView timeSent;
        TextView timeReceived;
        BadgeView badge;

        ViewHolder(View convertView) {
        	container = convertView.findViewById(R.id.relativeLayout1);
            thumbnail = convertView.findViewById(R.id.msg_thumbnail);
            subject = convertView.findViewById(R.id.msg_subject);
            timeSent = convertView.findViewById(R.id.msg_timeSent);
            timeReceived = convertView.findViewById(R.id.msg_timeRecieved);
            ImageView report_arrow = convertView.findViewById(R.id.report_arrow);
            badge = convertView.findViewById(R.id.message_badge_id);
        }
    }

}
