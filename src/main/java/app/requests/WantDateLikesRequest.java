package app.requests;

import org.w3c.dom.Element;

import app.api.PagedResponse;
import app.inbox.ActivityEvent;

/**
 * A page of the users who want a date with the user, an XML reply:
 * {@code <response totalCount="7"><like date="..."><user id="..." .../></like>...</response>},
 * each &lt;like&gt; an {@link ActivityEvent}.
 */
public class WantDateLikesRequest extends PagedResponse<ActivityEvent> {

    @Override
    public void parse(Element root) {
        // This is an XML reply, so the Element parse is overridden; each "like" element becomes an
        // ActivityEvent.
        readPage(root, "like", new ActivityEvent());
    }
}
