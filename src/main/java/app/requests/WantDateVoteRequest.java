package app.requests;

import org.json.JSONObject;

import app.api.Response;
import app.inbox.EncounterMatch;
import app.json.JsonUtils;

/**
 * The reply to a want-date vote: {@code {}}, or {@code {"match": {...}}} (an
 * {@link EncounterMatch}) when the vote made a mutual match.
 */
public class WantDateVoteRequest extends Response {

    private EncounterMatch match;

    @Override
    public void parse(JSONObject root) {
        // Only a mutual match adds "match"; leaving the field null otherwise is how getMatch
        // reports that the vote made none.
        if (root.has("match")) {
            match = new EncounterMatch();
            JsonUtils.readChild(root, "match", match);
        }
    }

    /**
     * Null unless the vote made a match.
     */
    public EncounterMatch getMatch() {
        return match;
    }
}
