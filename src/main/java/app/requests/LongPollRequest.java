package app.requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.api.Response;
import app.inbox.Notification;
import app.json.JsonUtils;

/**
 * What happened to the user since the last poll, grouped by kind: each key is a type from
 * {@link Notification#TYPES} and holds one notification or a list of them, e.g.
 * {@code {"newMessage": [{"contactId": 5, "message": {...}, "contact": {...}}], "counters":
 * {...}}}. An empty object means nothing happened. Kinds are read in the order of TYPES.
 */
public class LongPollRequest extends Response {

    private final List<Notification> notifications = new ArrayList<Notification>();

    @Override
    public void parse(JSONObject root) {
        for (String type : Notification.TYPES) {
            // All kinds go into one list, so the notifications of an earlier TYPES entry come
            // before any of a later one, whatever order the server used. Each entry gets its type
            // from the key, since the entry itself does not repeat it.
            JsonUtils.readList(root, type, notifications, new Notification(type));
        }
    }

    public List<Notification> getNotifications() {
        return notifications;
    }
}
