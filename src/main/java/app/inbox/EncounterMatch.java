/*
 * Holds a match record filled from either an XML element or a JSON object with the same fields,
 * where JSON uses "@"-prefixed keys for attributes. The numeric gender code is converted through
 * Gender.fromValue. The user profile is created only when a user child is present and otherwise
 * stays null.
 */
package app.inbox;

import java.util.Date;

import org.json.JSONObject;
import org.w3c.dom.Element;

import app.api.ApiClient;
import app.api.Gender;
import app.json.JsonParsable;
import app.json.JsonUtils;
import app.xml.XmlParsable;
import app.xml.XmlUtils;

public class EncounterMatch implements XmlParsable, JsonParsable {

    private Date date;
    private Gender gender;
    private Date openDate;
    private int matchId;
    private UserProfile user;

    @Override
    public EncounterMatch createEmpty() {
        return new EncounterMatch();
    }

    @Override
    public void readXml(final Element element) {
        date = XmlUtils.getDateAttribute(element, "date", ApiClient.DATE_TIME_FORMAT);
        gender = Gender.fromValue(XmlUtils.getIntAttribute(element, "gender"));
        openDate = XmlUtils.getDateAttribute(element, "openDate", ApiClient.DATE_TIME_FORMAT);
        matchId = XmlUtils.getIntAttribute(element, "matchId");
        Element child = XmlUtils.getChild(element, "user");
        if (child != null) {
            user = new UserProfile();
            user.readXml(child);
        }
    }

    public Date getDate() {
        return date;
    }

    public Gender getGender() {
        return gender;
    }

    @Override
    public void readJson(JSONObject json) {
        date = JsonUtils.getDate(json, "@date", ApiClient.DATE_TIME_FORMAT);
        // optInt yields 0 for a missing key, so Gender.fromValue receives 0 in that case.
        gender = Gender.fromValue(json.optInt("@gender"));
        openDate = JsonUtils.getDate(json, "@openDate", ApiClient.DATE_TIME_FORMAT);
        matchId = json.optInt("@matchId");
        // Reuses the parameter for the nested user object, so all top-level fields must be read
        // before this line.
        json = json.optJSONObject("user");
        if (json != null) {
            user = new UserProfile();
            user.readJson(json);
        }
    }

    public int getMatchId() {
        return matchId;
    }

    public Date getOpenDate() {
        return openDate;
    }

    public UserProfile getUser() {
        return user;
    }
}
