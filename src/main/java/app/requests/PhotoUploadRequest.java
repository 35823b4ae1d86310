package app.requests;

import org.json.JSONObject;

import app.api.Response;
import app.inbox.Image;
import app.json.JsonUtils;

/**
 * The reply to a photo upload: {@code {"photo": {"@id": 8, "@url": "...", "@thumbnailUrl":
 * "...", "@onModeration": true}}}, the stored {@link Image}.
 */
public class PhotoUploadRequest extends Response {

    private Image image;

    @Override
    public void parse(JSONObject root) {
        // A new Image is made on every parse, so getImage is null only before parse has run.
        image = new Image();
        JsonUtils.readChild(root, "photo", image);
    }

    public Image getImage() {
        return image;
    }
}
