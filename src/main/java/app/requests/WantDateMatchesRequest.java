package app.requests;

import org.w3c.dom.Element;

import app.api.PagedResponse;
import app.inbox.EncounterMatch;

/**
 * A page of the user's want-date matches, an XML reply: {@code <response totalCount="3"><match
 * date="..." matchId="4" gender="2" openDate="..."><user .../></match>...</response>}, each
 * &lt;match&gt; an {@link EncounterMatch}.
 */
public class WantDateMatchesRequest extends PagedResponse<EncounterMatch> {

    @Override
    public void parse(Element root) {
        // This is an XML reply, unlike MatchRequest and WantDateVoteRequest, which read their
        // match from JSON.
        readPage(root, "match", new EncounterMatch());
    }
}
