package app.requests;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.api.Response;
import app.inbox.BuzzEvent;

/**
 * A page of the news feed, an XML reply: {@code <response hasMore="true"><buzzAddPhoto .../>
 * <buzzReg .../>...</response>}, every child element a {@link BuzzEvent} whose kind is its
 * element name (buzzAddPhoto, buzzChangeStatus, buzzLookAtMeLeader, buzzReg, buzzSentGift).
 */
public class FeedResponse extends Response {

    private final List<BuzzEvent> items = new ArrayList<BuzzEvent>();
    private boolean hasMore;

    @Override
    public void parse(Element root) {
        // parseBoolean accepts only "true", ignoring case. A missing attribute or any other value
        // reads as false, so paging stops.
        hasMore = Boolean.parseBoolean(root.getAttribute("hasMore"));
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Text and whitespace nodes between the elements are skipped; only element children
            // become events.
            if (node instanceof Element) {
                final BuzzEvent event = new BuzzEvent();
                // Every element is kept whatever its name; the event takes its kind from that
                // name.
                event.readXml((Element) node);
                items.add(event);
            }
        }
    }

    public List<BuzzEvent> getItems() {
        return items;
    }

    /**
     * The number of events in this page.
     */
    public int getCount() {
        return items.size();
    }

    public boolean hasMore() {
        return hasMore;
    }
}
