/*
 * Parses one feed event from an XML element whose tag name is the event type. readXml first reads
 * the shared attributes and the user, then fills only the payload for that type: photos for
 * buzzAddPhoto, gifts for buzzSentGift, status for buzzChangeStatus. For any other type, photos,
 * gifts and status all stay null. The is* predicates compare the stored tag name, and both readXml
 * and callers use them to decide which getter holds data.
 */
package app.inbox;

import app.api.ApiClient;


import app.xml.XmlParsable;
import app.xml.XmlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

public class BuzzEvent implements XmlParsable {

    /**
     * Holds the element's node name, such as "buzzReg". It is null until readXml runs, so every
     * is* check returns false before then.
     */
    private String type;

    private long distance;

    private Date date;

    private UserProfile user;

    private List<Image> photos;

    private String gotoLink;

    private List<GiftEvent> gifts;

    private String status;

    public Date getDate() {
        return date;
    }

    @Override
    public BuzzEvent createEmpty() {
        return new BuzzEvent();
    }

    public List<GiftEvent> getGifts() {
        return gifts;
    }

    public String getGotoLink() {
        return gotoLink;
    }

    public List getPhotos() {
        return photos;
    }

    public String getStatus() {
        return status;
    }

    public UserProfile getUser() {
        return user;
    }

    public boolean isAddPhoto() {
        return "buzzAddPhoto".equals(type);
    }

    public boolean isChangeStatus() {
        return "buzzChangeStatus".equals(type);
    }

    public boolean isLookAtMeLeader() {
        return "buzzLookAtMeLeader".equals(type);
    }

    public boolean isRegistration() {
        return "buzzReg".equals(type);
    }

    public boolean isSentGift() {
        return "buzzSentGift".equals(type);
    }

    @Override
    public void readXml(Element src) {
        type = src.getNodeName();

        distance = XmlUtils.getLongAttribute(src, "distance");
        date = XmlUtils.getDateAttribute(src, "date", ApiClient.DATE_TIME_FORMAT);

        // The user is created whether or not a user child exists, so getUser is non-null after
        // readXml.
        user = new UserProfile();
        XmlUtils.readChild(src, "user", user);

        gotoLink = XmlUtils.getString(src, "gotoLink");

        // groupSize only sets the starting capacity of the list. The number of items actually read
        // depends on the child elements present.
        int count = XmlUtils.getIntAttribute(src, "groupSize");
        if (isAddPhoto()) {
            photos = new ArrayList<>(count);
            XmlUtils.readChildList(src, "photo", photos, new Image());
        } else if (isSentGift()) {
            gifts = new ArrayList<>(count);
            XmlUtils.readChildList(src, "gift", gifts, new GiftEvent());
        } else if (isChangeStatus()) {
            status = src.getAttribute("status");
        }
    }
}
