package app.requests;

import org.json.JSONObject;

import app.api.PagedResponse;
import app.inbox.Wish;

/**
 * The wishes of users nearby: {@code {"@totalCount": 3, "wish": [{...}, ...]}}, each a
 * {@link Wish}.
 */
public class WishesAroundRequest extends PagedResponse<Wish> {

    @Override
    public void parse(JSONObject root) {
        // Entries sit under "wish", each read as a Wish.
        readPage(root, "wish", new Wish());
    }
}
