/*
 * Describes a received gift: the sender's profile, the gift image and the send time. The XML and
 * JSON readers share the same structure. Both readers create the user and image objects before
 * filling them from the child of the same name, so these objects exist after any read even if the
 * child is absent. The convenience getters for the image URL, the image cache key and the user
 * name return null only before a read, or when the nested object's own field is null.
 */
package app.inbox;

import app.json.JsonParsable;
import app.json.JsonUtils;

import app.api.ApiClient;


import app.xml.XmlParsable;
import app.xml.XmlUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class GiftEvent implements JsonParsable, XmlParsable, Serializable {

    private UserProfile user;

    private Image image;

    private Date sendDate;

    public Date getSendDate() {
        return sendDate;
    }

    @Override
    public GiftEvent createEmpty() {
        return new GiftEvent();
    }

    public UserProfile getUser() {
        return user;
    }

    /**
     * The null check covers an instance that has not been read yet, such as one just returned by
     * createEmpty.
     */
    public String getImageUrl() {
        return image != null ? image.getUrl() : null;
    }

    public String getImageKey() {
        return image != null ? image.getCacheKey() : null;
    }

    public String getUserName() {
        return user != null ? user.getName() : null;
    }

    @Override
    public void readJson(JSONObject src) {
        // Objects are created before readChild runs, so after a read the user is an empty profile
        // rather than null when the source has no user child.
        user = new UserProfile();
        JsonUtils.readChild(src, "user", user);

        image = new Image();
        JsonUtils.readChild(src, "image", image);

        sendDate = JsonUtils.getDate(src, "@sendDate", ApiClient.DATE_TIME_FORMAT);
    }

    @Override
    public void readXml(Element src) {
        user = new UserProfile();
        XmlUtils.readChild(src, "user", user);

        image = new Image();
        XmlUtils.readChild(src, "image", image);

        // Uses the same date format as the JSON path, so both sources must send send times in that
        // format.
        sendDate = XmlUtils.getDateAttribute(src, "sendDate", ApiClient.DATE_TIME_FORMAT);
    }
}
