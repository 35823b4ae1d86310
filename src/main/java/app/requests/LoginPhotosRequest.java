package app.requests;

import org.json.JSONObject;

import app.api.PagedResponse;
import app.inbox.Image;

/**
 * The photos shown behind the login screen: {@code {"photo": [{"@id": 1, "@url": "..."}, ...]}},
 * each an {@link Image}.
 */
public class LoginPhotosRequest extends PagedResponse<Image> {

    @Override
    public void parse(JSONObject root) {
        // Uses the paged reader although the reply shown carries no "@totalCount".
        readPage(root, "photo", new Image());
    }
}
