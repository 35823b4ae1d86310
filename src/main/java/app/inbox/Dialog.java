package app.inbox;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;

import app.json.JsonParsable;
import app.xml.XmlParsable;
import app.xml.XmlUtils;

/**
 * A dialog the server asks to show, read from the attributes of its notification:
 * {@code {"@id": "d1", "@title": "...", "@text": "...", "@link": "..."}} (XML: the same
 * attributes). The id is what confirming it sends back; the link is an in-app deep link.
 */
public class Dialog implements JsonParsable, XmlParsable, Serializable {

    private String id;
    private String title;
    private String text;
    private String link;

    /**
     * Each parse fills a new instance, so one dialog never keeps fields of another.
     */
    @Override
    public Dialog createEmpty() {
        return new Dialog();
    }

    @Override
    public void readJson(JSONObject json) {
        // The null fallback leaves a missing key null rather than an empty string.
        id = json.optString("@id", null);
        title = json.optString("@title", null);
        text = json.optString("@text", null);
        link = json.optString("@link", null);
    }

    @Override
    public void readXml(Element element) {
        id = XmlUtils.getString(element, "id");
        title = XmlUtils.getString(element, "title");
        text = XmlUtils.getString(element, "text");
        link = XmlUtils.getString(element, "link");
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getLink() {
        return link;
    }
}
