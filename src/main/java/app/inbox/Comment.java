/*
 * Holds one comment with its id, time, author and text, filled from JSON by readJson or built
 * locally from an author and text, which leaves id at 0 and time null.
 */
package app.inbox;

import java.util.Date;

import org.json.JSONObject;

import app.api.ApiClient;
import app.json.JsonParsable;
import app.json.JsonUtils;

public class Comment implements JsonParsable {

    private long id;
    private String text;
    private Date time;
    private UserProfile user;

    public Comment() {
    }

    public Comment(final UserProfile user, final String text) {
        this.user = user;
        this.text = text;
    }

    @Override
    public Comment createEmpty() {
        return new Comment();
    }

    public long getId() {

        return id;
    }

    public String getText() {

        return text;
    }

    @Override
    public void readJson(final JSONObject json) {
        id = json.optLong("@id");
        time = JsonUtils.getDate(json, "@time", ApiClient.DATE_TIME_FORMAT);
        // The new UserProfile is assigned before readChild runs, so getUser is non-null after
        // readJson even when the payload has no user.
        JsonUtils.readChild(json, "user", user = new UserProfile());
        text = json.optString("text");
    }

    public Date getTime() {

        return time;
    }

    public UserProfile getUser() {

        return user;
    }
}
