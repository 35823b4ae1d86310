package app.inbox;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;
import org.w3c.dom.Element;

import app.api.ApiClient;
import app.json.JsonParsable;
import app.json.JsonUtils;
import app.xml.XmlParsable;
import app.xml.XmlUtils;

/**
 * A user's wish to do something together: {@code {"@id": 4, "@type": 2, "@date": "...",
 * "user": {...}}}, the type a {@link OwnProfile.WishType} value and the date when it was
 * made; in XML the same attributes with a &lt;user&gt; child.
 */
public class Wish implements JsonParsable, XmlParsable, Serializable {

    private long id;
    private OwnProfile.WishType type;
    private Date date;
    private UserProfile user;

    @Override
    public Wish createEmpty() {
        return new Wish();
    }

    @Override
    public void readJson(JSONObject json) {
        id = json.optLong("@id");
        // fromValue gives null for a number it does not know, including 0 when "@type" is missing.
        type = OwnProfile.WishType.fromValue(json.optInt("@type"));
        // Wishes are dated with ApiClient.DATE_TIME_FORMAT, unlike the birthday's DATE_FORMAT. The
        // date is null when it is missing or does not match.
        date = JsonUtils.getDate(json, "@date", ApiClient.DATE_TIME_FORMAT);
        // A new profile on every read. If there is no "user" child, the wish keeps an empty
        // profile with id 0 and never null.
        user = new UserProfile();
        JsonUtils.readChild(json, "user", user);
    }

    @Override
    public void readXml(Element element) {
        id = XmlUtils.getLongAttribute(element, "id");
        type = OwnProfile.WishType.fromValue(XmlUtils.getIntAttribute(element, "type"));
        date = XmlUtils.getDateAttribute(element, "date", ApiClient.DATE_TIME_FORMAT);
        // Same as in readJson: a missing <user> child leaves an empty, non-null profile.
        user = new UserProfile();
        XmlUtils.readChild(element, "user", user);
    }

    public long getId() {
        return id;
    }

    /**
     * Null for a type this app does not know.
     */
    public OwnProfile.WishType getType() {
        return type;
    }

    public Date getDate() {
        return date;
    }

    public UserProfile getUser() {
        return user;
    }
}
