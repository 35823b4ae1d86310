/*
 * Holds invitation and app-install reward settings, read from two optional child sections:
 * inviteFriends and downloadApps. XML reads them as child elements and JSON as nested objects,
 * with "@"-prefixed keys inside. Each section is applied only if it is present. A missing section
 * leaves its fields at their current values, which on a fresh instance are 0 or null.
 */
package app.inbox;

import app.json.JsonParsable;

import app.xml.XmlParsable;
import app.xml.XmlUtils;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class InviteConfig implements JsonParsable, XmlParsable, Serializable {

    private int defaultContactsCount;

    private String smsText;

    private int pointsPerInvite;

    private int pointsPerInstall;

    @Override
    public void readXml(Element src) {
        Element e = XmlUtils.getChild(src, "inviteFriends");
        if (e != null) {
            defaultContactsCount = XmlUtils.getIntAttribute(e, "defaultContactsCount");
            // A missing smsText attribute gives an empty string, as in the JSON path, but smsText
            // stays null if the whole inviteFriends section is absent.
            smsText = e.getAttribute("smsText");
            pointsPerInvite = XmlUtils.getIntAttribute(e, "pointsPerInvite");
        }

        // e is reused for the second section, and the two sections are read independently, so
        // either can be present without the other.
        e = XmlUtils.getChild(src, "downloadApps");
        if (e != null) {
            pointsPerInstall = XmlUtils.getIntAttribute(e, "pointsPerInstall");
        }
    }

    @Override
    public InviteConfig createEmpty() {
        return new InviteConfig();
    }

    @Override
    public void readJson(JSONObject src) {
        JSONObject jo = src.optJSONObject("inviteFriends");
        if (jo != null) {
            defaultContactsCount = jo.optInt("@defaultContactsCount");
            smsText = jo.optString("@smsText");
            pointsPerInvite = jo.optInt("@pointsPerInvite");
        }

        jo = src.optJSONObject("downloadApps");
        if (jo != null) {
            pointsPerInstall = jo.optInt("@pointsPerInstall");
        }
    }
}
