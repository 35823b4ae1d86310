package app.requests;

import org.json.JSONObject;

import app.api.PagedResponse;
import app.inbox.UserProfile;

/**
 * The users offered to vote on for a date: {@code {"@totalCount": 10, "user": [{...}, ...]}},
 * each a {@link UserProfile}.
 */
public class WantDateListRequest extends PagedResponse<UserProfile> {

    @Override
    public void parse(JSONObject root) {
        // Same shape as the other profile pages, with entries under "user".
        readPage(root, "user", new UserProfile());
    }
}
