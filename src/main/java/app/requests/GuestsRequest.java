package app.requests;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import app.api.ApiClient;
import app.api.PagedResponse;
import app.inbox.UserProfile;
import app.json.JsonParsable;
import app.json.JsonUtils;

/**
 * A page of the user's guests, latest first: {@code {"@totalCount": 9, "guest": [{"@date":
 * "...", "@new": true, "user": {...}}, ...]}}, each a {@link GuestEntry}.
 */
public class GuestsRequest extends PagedResponse<GuestsRequest.GuestEntry> {

    @Override
    public void parse(JSONObject root) {
        // Each entry is a visit that wraps the visitor's profile under "user", not a bare profile.
        readPage(root, "guest", new GuestEntry());
    }

    /**
     * A visit: who came, when, and whether the user has not seen it yet. A visit past the count
     * the user may see without paying is marked limited on the device.
     */
    public static class GuestEntry implements JsonParsable, Serializable {

        private UserProfile user;
        private Date guestedDate;
        private boolean isNew;
        /**
         * Never read from the reply; it starts false and is set on the device through setLimited.
         */
        private boolean limited;

        @Override
        public GuestEntry createEmpty() {
            return new GuestEntry();
        }

        @Override
        public void readJson(JSONObject json) {
            guestedDate = JsonUtils.getDate(json, "@date", ApiClient.DATE_TIME_FORMAT);
            isNew = json.optBoolean("@new");
            // A fresh profile is made for every visit, even when "user" is absent, so getUser is
            // never null after readJson.
            user = new UserProfile();
            JsonUtils.readChild(json, "user", user);
        }

        public UserProfile getUser() {
            return user;
        }

        public Date getGuestedDate() {
            return guestedDate;
        }

        public boolean isNew() {
            return isNew;
        }

        public boolean isLimited() {
            return limited;
        }

        public void setLimited(boolean limited) {
            this.limited = limited;
        }
    }
}
