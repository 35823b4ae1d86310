/*
 * Holds one activity entry, a timestamp and an optional user, built from either an XML element or
 * a JSON object. createEmpty supplies the fresh instance that is filled in. Both read paths parse
 * the date with ApiClient.DATE_TIME_FORMAT, and both build the user through UserProfile's matching
 * reader.
 */
package app.inbox;

import app.json.JsonParsable;
import app.json.JsonUtils;

import app.api.ApiClient;

import app.xml.XmlParsable;
import app.xml.XmlUtils;

import java.util.Date;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class ActivityEvent implements XmlParsable, JsonParsable {

    private Date date;

    private UserProfile user;

    @Override
    public void readXml(Element src) {
        date = XmlUtils.getDateAttribute(src, "date", ApiClient.DATE_TIME_FORMAT);

        Element e = XmlUtils.getChild(src, "user");
        // user stays null when the element has no user child, so callers of getUser must handle
        // null.
        if (e != null) {
            user = new UserProfile();
            user.readXml(e);
        }
    }

    public Date getDate() {
        return date;
    }

    public UserProfile getUser() {
        return user;
    }

    @Override
    public ActivityEvent createEmpty() {
        return new ActivityEvent();
    }

    @Override
    public void readJson(JSONObject src) {
        // In JSON, attribute values use an "@"-prefixed key, while nested objects such as user use
        // a plain key.
        date = JsonUtils.getDate(src, "@date", ApiClient.DATE_TIME_FORMAT);

        JSONObject jo = src.optJSONObject("user");
        if (jo != null) {
            user = new UserProfile();
            user.readJson(jo);
        }
    }
}
