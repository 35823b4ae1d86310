package app.requests;

import org.json.JSONObject;

import app.api.PagedResponse;
import app.inbox.UserProfile;

/**
 * A page of the users on show in look-at-me, first place first: {@code {"@totalCount": 30,
 * "user": [{...}, ...]}}, each a {@link UserProfile}.
 */
public class LookAtMeRequest extends PagedResponse<UserProfile> {

    @Override
    public void parse(JSONObject root) {
        // Same shape as the favourites and likers pages, with entries under "user".
        readPage(root, "user", new UserProfile());
    }
}
