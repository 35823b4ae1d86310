package app.requests;

import org.json.JSONObject;

import app.api.PagedResponse;
import app.inbox.UserProfile;

/**
 * A page of chat contacts, latest first: {@code {"@totalCount": 8, "contact": [{...}, ...]}},
 * each a {@link UserProfile} with its "@unreadCount".
 */
public class ChatContactsRequest extends PagedResponse<UserProfile> {

    @Override
    public void parse(JSONObject root) {
        // Entries sit under "contact", not under "user" as in the other profile pages.
        readPage(root, "contact", new UserProfile());
    }
}
