package app.requests;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.api.Response;
import app.inbox.ChatMessage;
import app.json.JsonUtils;

/**
 * A page of a chat, oldest first: {@code {"@hasMore": true, "message": [{...}, ...], "gift":
 * {...}}}, each message a {@link ChatMessage}; "gift" (a {@link GiftsRequest.Gift}) is present
 * when the contact proposes a gift.
 */
public class ChatMessagesRequest extends Response {

    private final List<ChatMessage> messages = new ArrayList<ChatMessage>();
    private boolean hasMore;
    private GiftsRequest.Gift gift;

    @Override
    public void parse(JSONObject root) {
        JsonUtils.readList(root, "message", messages, new ChatMessage());
        // A missing "@hasMore" reads as false, that is, as no older messages.
        hasMore = root.optBoolean("@hasMore");
        // The gift is created only when the key is present, so null keeps meaning that no gift was
        // proposed. An empty Gift never stands in for that case.
        if (root.has("gift")) {
            gift = new GiftsRequest.Gift();
            JsonUtils.readChild(root, "gift", gift);
        }
    }

    public List<ChatMessage> getMessages() {
        return messages;
    }

    /**
     * True when older messages remain.
     */
    public boolean hasMore() {
        return hasMore;
    }

    /**
     * Null without a proposed gift.
     */
    public GiftsRequest.Gift getGift() {
        return gift;
    }
}
