package app.requests;

import org.json.JSONObject;

import app.api.PagedResponse;
import app.inbox.GiftEvent;

/**
 * A page of the gifts a user received: {@code {"@totalCount": 5, "gift": [{"@sendDate": "...",
 * "user": {...}, "image": {...}}, ...]}}, each a {@link GiftEvent}.
 */
public class UserGiftsRequest extends PagedResponse<GiftEvent> {

    @Override
    public void parse(JSONObject root) {
        // Received gifts are GiftEvent entries under "gift", unlike the catalogue's Gift entries
        // under the same key.
        readPage(root, "gift", new GiftEvent());
    }
}
