/*
 * Both readers set the same four fields: the id, the URL, the duration in seconds and the size in
 * bytes. XML supplies them as attributes of the element, and JSON as the same names with an "@"
 * prefix. createEmpty supplies the blank instance that either reader fills.
 */
package app.inbox;

import app.json.JsonParsable;

import app.xml.XmlParsable;
import app.xml.XmlUtils;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * An audio attachment that can be read from either XML or JSON.
 */
public class AudioClip implements JsonParsable, XmlParsable, Serializable {

    private long id;

    private String url;

    private int durationSec;

    private int sizeBytes;

    @Override
    public void readXml(Element src) {
        id = XmlUtils.getLongAttribute(src, "id");
        // A DOM element returns an empty string, not null, for a missing attribute. This matches
        // optString's empty default in readJson, so url is never null after either read.
        url = src.getAttribute("url");
        durationSec = XmlUtils.getIntAttribute(src, "durationSec");
        sizeBytes = XmlUtils.getIntAttribute(src, "sizeBytes");
    }

    @Override
    public AudioClip createEmpty() {
        return new AudioClip();
    }

    public int getDurationSec() {
        return durationSec;
    }

    @Override
    public void readJson(JSONObject src) {
        id = src.optLong("@id");
        url = src.optString("@url");
        // Missing JSON keys give 0 for id, duration and size.
        durationSec = src.optInt("@durationSec");
        sizeBytes = src.optInt("@sizeBytes");
    }

    public long getId() {
        return id;
    }

    public int getSizeBytes() {
        return sizeBytes;
    }

    public String getUrl() {
        return url;
    }
}
