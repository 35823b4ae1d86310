package app.requests;

import org.json.JSONObject;

import app.api.Response;
import app.inbox.ChatMessage;
import app.json.JsonUtils;

/**
 * The reply to a message sent (text, photo, audio or video): {@code {"message": {...}}}, the
 * message as stored by the server, read into the message that was sent.
 */
public class ChatSendRequest extends Response {

    private final ChatMessage message;

    public ChatSendRequest(ChatMessage message) {
        this.message = message;
    }

    @Override
    public void parse(JSONObject root) {
        // The reply is read into the caller's message rather than a new one, so the instance
        // already shown in the chat gets the server's fields in place.
        JsonUtils.readChild(root, "message", message);
    }

    /**
     * The message that was sent, also after an error. (Response.getMessage() is the error text.)
     */
    public ChatMessage getChatMessage() {
        return message;
    }
}
