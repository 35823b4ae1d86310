package app.requests;

import org.json.JSONObject;

import app.api.Response;
import app.inbox.Comment;
import app.json.JsonUtils;

/**
 * The reply to a photo comment added: {@code {"comment": {"@id": 9, "@time": "...", "text":
 * "...", "user": {...}}}}, read into the comment that was sent.
 */
public class PhotoCommentRequest extends Response {

    private final Comment comment;

    public PhotoCommentRequest(Comment comment) {
        this.comment = comment;
    }

    @Override
    public void parse(JSONObject root) {
        // The server's id and time go into the comment that was sent, so the one already shown is
        // updated in place.
        JsonUtils.readChild(root, "comment", comment);
    }

    public Comment getComment() {
        return comment;
    }
}
