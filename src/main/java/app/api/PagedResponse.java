package app.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;

import app.json.JsonParsable;
import app.json.JsonUtils;
import app.xml.XmlParsable;
import app.xml.XmlUtils;

/**
 * A reply holding one page of a list: "@totalCount" (in XML the attribute totalCount) counts the
 * whole list, and the items of this page stand under one key (in XML as child elements of one
 * name).
 */
public abstract class PagedResponse<T> extends Response {

    private final List<T> items = new ArrayList<T>();
    private int totalCount;

    /**
     * Reads {@code {"@totalCount": N, key: [item, ...]}}; a missing total is the page size.
     */
    @SuppressWarnings("unchecked")
    protected void readPage(JSONObject root, String key, JsonParsable prototype) {
        // Items are made from the prototype, so T must be the prototype's type; the unchecked cast
        // defers a mismatch until an item is read.
        JsonUtils.readList(root, key, (List<JsonParsable>) items, prototype);
        // Read after the list, so the page size can be the default: 20 items without a total give
        // 20.
        totalCount = root.optInt("@totalCount", items.size());
    }

    /**
     * Reads {@code <response totalCount="N"><name .../>...</response>}.
     */
    @SuppressWarnings("unchecked")
    protected void readPage(Element root, String name, XmlParsable prototype) {
        XmlUtils.readChildList(root, name, (List<XmlParsable>) items, prototype);
        // As for JSON, a missing attribute gives the number of items read.
        totalCount = XmlUtils.getIntOrDefault(root, "totalCount", items.size());
    }

    public List<T> getItems() {
        return items;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
