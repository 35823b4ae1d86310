package app.requests;

import java.io.Serializable;

import org.json.JSONObject;

import app.api.PagedResponse;
import app.json.JsonParsable;

/**
 * A page of the gift catalogue: {@code {"@totalCount": 60, "gift": [{"@id": 3, "@price": 10,
 * "@imageUrl": "...", "@thumbnailUrl": "..."}, ...]}}, each a {@link Gift}.
 */
public class GiftsRequest extends PagedResponse<GiftsRequest.Gift> {

    @Override
    public void parse(JSONObject root) {
        // The same Gift class also holds the gift a contact proposes in a chat.
        readPage(root, "gift", new Gift());
    }

    /**
     * A gift that can be given, priced in points (0 for a free gift). The thumbnail is its icon.
     */
    public static class Gift implements JsonParsable, Serializable {

        private long id;
        private int price;
        private String imageUrl;
        private String thumbnailUrl;

        @Override
        public Gift createEmpty() {
            return new Gift();
        }

        @Override
        public void readJson(JSONObject json) {
            // Missing numbers read as 0. Since a price of 0 means a free gift, a missing "@price"
            // also reads as free.
            id = json.optLong("@id");
            price = json.optInt("@price");
            // With the null fallback, a missing URL stays null instead of becoming an empty
            // string.
            imageUrl = json.optString("@imageUrl", null);
            thumbnailUrl = json.optString("@thumbnailUrl", null);
        }

        public long getId() {
            return id;
        }

        public int getPrice() {
            return price;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }
    }
}
