package app.requests;

import org.json.JSONObject;

import app.api.PagedResponse;
import app.inbox.UserProfile;

/**
 * A page of search results: {@code {"@totalCount": 120, "@hasMore": true, "user": [{...},
 * ...]}}, each a {@link UserProfile}; "@hasMore" is false on the last page.
 */
public class FlirtsResponse extends PagedResponse<UserProfile> {

    private boolean complete;

    @Override
    public void parse(JSONObject root) {
        readPage(root, "user", new UserProfile());
        // The flag is inverted. A missing "@hasMore" reads as false, so the page counts as
        // complete and no further page is asked for.
        complete = !root.optBoolean("@hasMore");
    }

    /**
     * True when no page follows this one.
     */
    public boolean isComplete() {
        return complete;
    }
}
