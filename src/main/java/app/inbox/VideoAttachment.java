/*
 * Holds one chat video read either from a JSON object or an XML element; both readers fill the
 * same five fields from matching attribute names, and the getters just return them.
 */
package app.inbox;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;

import app.json.JsonParsable;
import app.xml.XmlParsable;
import app.xml.XmlUtils;

/**
 * A video sent in a chat: {@code {"@id": 3, "@url": "...", "@sizeBytes": 123456,
 * "@durationSec": 12, "@title": "..."}}, in XML the same attributes.
 */
public class VideoAttachment implements JsonParsable, XmlParsable, Serializable {

    private long id;
    private String url;
    private int size;
    private int duration;
    private String title;

    /**
     * JsonUtils.readList calls this on a prototype to make each new item before reading it.
     */
    @Override
    public VideoAttachment createEmpty() {
        return new VideoAttachment();
    }

    @Override
    public void readJson(JSONObject json) {
        id = json.optLong("@id");
        // A missing url or title stays null rather than becoming an empty string.
        url = json.optString("@url", null);
        // optInt gives 0 for a missing or non-numeric size or duration.
        size = json.optInt("@sizeBytes");
        duration = json.optInt("@durationSec");
        title = json.optString("@title", null);
    }

    @Override
    public void readXml(Element element) {
        // XML uses the JSON names without the @ prefix.
        id = XmlUtils.getLongAttribute(element, "id");
        url = XmlUtils.getString(element, "url");
        size = XmlUtils.getIntAttribute(element, "sizeBytes");
        duration = XmlUtils.getIntAttribute(element, "durationSec");
        title = XmlUtils.getString(element, "title");
    }

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Bytes.
     */
    public int getSize() {
        return size;
    }

    /**
     * Seconds.
     */
    public int getDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }
}
