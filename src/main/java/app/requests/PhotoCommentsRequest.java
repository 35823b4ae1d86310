package app.requests;

import org.json.JSONObject;

import app.api.PagedResponse;
import app.inbox.Comment;

/**
 * A page of the comments on a photo: {@code {"@totalCount": 31, "comment": [{"@id": 1, "@time":
 * "...", "text": "...", "user": {...}}, ...]}}, see {@link Comment}.
 */
public class PhotoCommentsRequest extends PagedResponse<Comment> {

    @Override
    public void parse(JSONObject root) {
        // Each entry is read as a Comment, the same class that the single-comment reply fills.
        readPage(root, "comment", new Comment());
    }
}
