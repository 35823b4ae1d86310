package app.requests;

import org.json.JSONObject;

import app.inbox.EncounterMatch;
import app.json.JsonUtils;

/**
 * The reply to opening a want-date match with points: the balance as in {@link BalanceRequest}
 * and {@code "match": {"@date": "...", "@matchId": 4, "@gender": 2, "@openDate": "...", "user":
 * {...}}}, read into the match that was opened.
 */
public class MatchRequest extends BalanceRequest {

    private final EncounterMatch match;

    public MatchRequest(EncounterMatch match) {
        this.match = match;
    }

    @Override
    public void parse(JSONObject root) {
        // The balance is read first: the same reply carries the points left after paying for the
        // match.
        super.parse(root);
        // The match is filled into the instance passed in, so the caller's object shows the opened
        // match.
        JsonUtils.readChild(root, "match", match);
    }

    public EncounterMatch getMatch() {
        return match;
    }
}
