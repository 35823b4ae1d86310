package app.inbox;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;

import app.json.JsonParsable;
import app.xml.XmlParsable;
import app.xml.XmlUtils;

/**
 * A pop-up notice, read from the attributes of its notification: {@code {"@title": "...",
 * "@text": "...", "@imageUrl": "...", "@link": "..."}} (XML: the same attributes); the link is
 * an in-app deep link opened from it.
 */
public class Popup implements JsonParsable, XmlParsable, Serializable {

    private String title;
    private String text;
    private String imageUrl;
    private String link;

    @Override
    public Popup createEmpty() {
        return new Popup();
    }

    @Override
    public void readJson(JSONObject json) {
        // The null default makes a missing attribute null rather than "". Callers can therefore
        // test for "no image" or "no link" with a null check.
        title = json.optString("@title", null);
        text = json.optString("@text", null);
        imageUrl = json.optString("@imageUrl", null);
        link = json.optString("@link", null);
    }

    @Override
    public void readXml(Element element) {
        // XML carries the same attribute names without the "@".
        title = XmlUtils.getString(element, "title");
        text = XmlUtils.getString(element, "text");
        imageUrl = XmlUtils.getString(element, "imageUrl");
        link = XmlUtils.getString(element, "link");
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLink() {
        return link;
    }
}
