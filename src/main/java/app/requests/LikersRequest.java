package app.requests;

import org.json.JSONObject;

import app.api.PagedResponse;
import app.inbox.UserProfile;

/**
 * A page of the users who liked the user: {@code {"@totalCount": 12, "user": [{...}, ...]}},
 * each a {@link UserProfile}.
 */
public class LikersRequest extends PagedResponse<UserProfile> {

    @Override
    public void parse(JSONObject root) {
        // Same shape as the favourites page, with entries under "user".
        readPage(root, "user", new UserProfile());
    }
}
