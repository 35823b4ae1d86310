package app.requests;

import org.json.JSONObject;

import app.api.PagedResponse;
import app.inbox.UserProfile;

/**
 * A page of favourites (the user's, or of those who favourited the user):
 * {@code {"@totalCount": 12, "user": [{...}, ...]}}, each a {@link UserProfile}.
 */
public class FavoritesResponse extends PagedResponse<UserProfile> {

    @Override
    public void parse(JSONObject root) {
        // One parser serves both lists, the user's favourites and those who favourited the user;
        // only the request differs.
        readPage(root, "user", new UserProfile());
    }
}
