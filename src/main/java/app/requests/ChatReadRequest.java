package app.requests;

import java.util.Date;

import org.json.JSONObject;

import app.api.ApiClient;
import app.json.JsonUtils;

/**
 * How far the contact has read the chat: {@code {"@readDate": "..."}}, with the balance after the
 * check as in {@link BalanceRequest}; the user's messages sent up to that time are read, later
 * ones not. Without "@readDate" nothing has been read.
 */
public class ChatReadRequest extends BalanceRequest {

    private Date readState;

    @Override
    public void parse(JSONObject root) {
        // The balance fields come first, from the same root as the read date.
        super.parse(root);
        // Messages sent up to this date count as read; a null date marks none of them as read.
        readState = JsonUtils.getDate(root, "@readDate", ApiClient.DATE_TIME_FORMAT);
    }

    /**
     * The read date, or null when nothing has been read.
     */
    public Date getReadState() {
        return readState;
    }
}
