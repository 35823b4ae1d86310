/*
 * Represents one server event whose kind is a type string: readXml takes it from the element name,
 * and readJson takes it from a type set at construction or from the key wrapping the payload. Both
 * parsers then walk the same chain of type predicates and fill only the fields that belong to that
 * kind, leaving all others at their defaults, so callers must check the type before trusting a
 * getter. Some kinds are read by nested models that receive either a child or the event element
 * itself. Kinds without a branch, such as timeOut or noSession, carry nothing but their type.
 */
package app.inbox;

import java.util.Date;

import org.json.JSONObject;
import org.w3c.dom.Element;

import app.api.ApiClient;
import app.json.JsonParsable;
import app.json.JsonUtils;
import app.xml.XmlParsable;
import app.xml.XmlUtils;

public class Notification implements JsonParsable, XmlParsable {

    /**
     * Names of the event kinds as they appear on the wire; the parsers here do not consult this
     * array and dispatch through the is* predicates instead.
     */
    public static final String[] TYPES = {"anotherLongPoll", "clientClosed", "noSession", "throwUser", "timeOut",
            "newMessage", "serviceOrdered", "serviceExpired", "systemMessage", "sentGift", "purchasePoints",
            "userFavMe", "userWatchMe", "userLikeMe", "serverUnderMaintenance", "infoMessage", "popupNotification",
            "newBuzz", "freepoints", "newEncounterMatch", "encounterMatch", "contactReadChat", "counters",
            "noPhotos", "newWish", "removeWish", "renewPushToken"};

    /**
     * A subset of TYPES that the parsers in this class do not reference.
     */
    public static final String[] SYSTEM_TYPES = {"systemMessage", "sentGift", "purchasePoints",
            "userFavMe", "userWatchMe", "userLikeMe", "infoMessage", "encounterMatch"
    };

    /**
     * Set only for newMessage, from the count of contactUnreadMessages, while unreadCount comes
     * from unreadMessages.
     */
    private int contactUnreadCount;
    private String avatarUrl;
    private int count;
    private long contactId;
    private String messageText;
    private NotificationCounters counters;
    private Dialog dialog;
    private Date date;
    private EncounterMatch match;
    private GiftEvent gift;
    private String href;
    private ChatMessage message;
    private UserProfile user;
    private int points;
    private Popup popup;
    private InviteConfig freePoints;
    /**
     * The contact whose chat was read; only the contactReadChat branches set it.
     */
    private long readContactId;
    private int unreadCount;
    /**
     * Drives every branch of both parsers and every is* predicate.
     */
    private String type;
    private Wish wish;
    private String serviceName;

    public Notification() {
    }

    public Notification(String type) {
        this.type = type;
    }

    @Override
    public Notification createEmpty() {
        // The copy keeps the type, so a typed template produces instances whose readJson expects
        // the unwrapped payload, while an untyped template produces instances that unwrap it
        // themselves.
        return new Notification(this.type);
    }

    @Override
    public void readXml(final Element element) {
        Element child;
        // The tag name is the type, e.g. an element named newMessage gives "newMessage".
        type = element.getNodeName();
        if (isNewMessage()) {
            contactId = XmlUtils.getChildLong(element, "contactId");
            // A ChatMessage is always created for newMessage before readChild fills it, so
            // getMessage is non-null after this branch.
            XmlUtils.readChild(element, "message", message = new ChatMessage());
            child = XmlUtils.getChild(element, "contact");
            if (child != null) {
                user = new UserProfile();
                user.readXml(child);
            }
            child = XmlUtils.getChild(element, "unreadMessages");
            if (child != null) {
                // Only the count attribute of unreadMessages is used; a missing child leaves
                // unreadCount at 0.
                unreadCount = XmlUtils.getIntAttribute(child, "count");
            }
            child = XmlUtils.getChild(element, "contactUnreadMessages");
            if (child != null) {
                contactUnreadCount = XmlUtils.getIntAttribute(child, "count");
            }
        } else if (isServiceOrdered() || isServiceExpired()) {
            // Both service kinds share one layout, consisting only of the serviceName attribute.
            serviceName = element.getAttribute("serviceName");
        } else if (isSystemMessage()) {
            // systemMessage and infoMessage share this layout: a message attribute plus a date.
            messageText = element.getAttribute("message");
            date = XmlUtils.getDateAttribute(element, "date", ApiClient.DATE_TIME_FORMAT);
        } else if (isSentGift()) {
            date = XmlUtils.getDateAttribute(element, "date", ApiClient.DATE_TIME_FORMAT);
            XmlUtils.readChild(element, "gift", gift = new GiftEvent());
        } else if (isPurchasePoints()) {
            date = XmlUtils.getDateAttribute(element, "date", ApiClient.DATE_TIME_FORMAT);
            points = XmlUtils.getIntAttribute(element, "points");
            messageText = element.getAttribute("message");
            child = XmlUtils.getChild(element, "user");
            if (child != null) {
                user = new UserProfile();
                user.readXml(child);
            }
            href = element.getAttribute("href");
        } else if (isUserFavMe()) {
            date = XmlUtils.getDateAttribute(element, "date", ApiClient.DATE_TIME_FORMAT);
            child = XmlUtils.getChild(element, "user");
            if (child != null) {
                user = new UserProfile();
                user.readXml(child);
            }
            child = XmlUtils.getChild(element, "avatar");
            // The avatar URL sits on a separate avatar child rather than on the user element.
            if (child != null)
                avatarUrl = child.getAttribute("avatarUrl");
        } else if (isUserWatchMe()) {
            date = XmlUtils.getDateAttribute(element, "date", ApiClient.DATE_TIME_FORMAT);
            child = XmlUtils.getChild(element, "user");
            if (child != null) {
                user = new UserProfile();
                user.readXml(child);
            }
            child = XmlUtils.getChild(element, "avatar");
            if (child != null)
                avatarUrl = child.getAttribute("avatarUrl");
        } else if (isUserLikeMe()) {
            date = XmlUtils.getDateAttribute(element, "date", ApiClient.DATE_TIME_FORMAT);
            child = XmlUtils.getChild(element, "user");
            if (child != null) {
                user = new UserProfile();
                user.readXml(child);
            }
            child = XmlUtils.getChild(element, "avatar");
            if (child != null)
                avatarUrl = child.getAttribute("avatarUrl");
        } else if (isInfoMessage()) {
            messageText = element.getAttribute("message");
            date = XmlUtils.getDateAttribute(element, "date", ApiClient.DATE_TIME_FORMAT);
        } else if (isDialog()) {
            // Dialog, popup and freepoints read the notification element itself rather than a
            // child, so their attributes live directly on it.
            dialog = new Dialog();
            dialog.readXml(element);
        } else if (isPopupNotification()) {
            popup = new Popup();
            popup.readXml(element);
        } else if (isNewBuzz()) {
            count = XmlUtils.getIntAttribute(element, "count");
        } else if (isFreePoints()) {
            freePoints = new InviteConfig();
            freePoints.readXml(element);
        } else if (isEncounterMatch()) {
            date = XmlUtils.getDateAttribute(element, "date", ApiClient.DATE_TIME_FORMAT);
            match = new EncounterMatch();
            // EncounterMatch is given this same element, so the match's date, gender, matchId and
            // user are read at the notification level, and the notification also keeps its own
            // copy of the date.
            match.readXml(element);
            child = XmlUtils.getChild(element, "avatar");
            if (child != null)
                avatarUrl = child.getAttribute("avatarUrl");
        } else if (isContactReadChat()) {
            // contactReadChat carries contactId as an attribute, whereas newMessage reads
            // contactId as child text.
            readContactId = XmlUtils.getLongAttribute(element, "contactId");
        } else if (isCounters()) {
            // The counters are built with -1 before reading.
            counters = new NotificationCounters(-1);
            counters.readXml(element);
        } else if (isNewWish() || isRemoveWish()) {
            // Both wish kinds share one layout: a wish child, parsed only when present, so getWish
            // may be null.
            child = XmlUtils.getChild(element, "wish");
            if (child != null) {
                wish = new Wish();
                wish.readXml(child);
            }
        }
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getCount() {
        return count;
    }

    @Override
    public void readJson(JSONObject json) {
        // Without a known type the payload is wrapped in an object keyed by the type name.
        if (type == null) {
            // Worked example: {"newMessage": {"contactId": 5}} sets type to "newMessage" and json
            // to the inner object. For {} the length check avoids calling names(), which would
            // return null; type becomes "" and json becomes null. This does no harm, because ""
            // matches no branch below.
            json = json.optJSONObject(type = json.length() > 0 ? json.names().optString(0) : "");
        }
        // Each branch mirrors its XML counterpart, with attributes read from "@"-prefixed keys and
        // children from plain keys.
        if (isNewMessage()) {
            // Here contactId is a plain key, matching the child-text form used by readXml; optLong
            // gives 0 when it is absent.
            contactId = json.optLong("contactId");
            JsonUtils.readChild(json, "message", message = new ChatMessage());
            JSONObject child = json.optJSONObject("contact");
            if (child != null) {
                user = new UserProfile();
                user.readJson(child);
            }
            child = json.optJSONObject("unreadMessages");
            if (child != null) {
                // The counts sit under "@count" inside their own objects and stay 0 when those
                // objects are missing.
                unreadCount = child.optInt("@count");
            }
            child = json.optJSONObject("contactUnreadMessages");
            if (child != null) {
                contactUnreadCount = child.optInt("@count");
            }
        } else if (isServiceOrdered() || isServiceExpired()) {
            serviceName = json.optString("@serviceName");
        } else if (isSystemMessage()) {
            messageText = json.optString("@message");
            date = JsonUtils.getDate(json, "@date", ApiClient.DATE_TIME_FORMAT);
        } else if (isSentGift()) {
            date = JsonUtils.getDate(json, "@date", ApiClient.DATE_TIME_FORMAT);
            JsonUtils.readChild(json, "gift", gift = new GiftEvent());
        } else if (isPurchasePoints()) {
            date = JsonUtils.getDate(json, "@date", ApiClient.DATE_TIME_FORMAT);
            points = json.optInt("@points");
            messageText = json.optString("@message");
            href = json.optString("@href");
        } else if (isUserFavMe()) {
            date = JsonUtils.getDate(json, "@date", ApiClient.DATE_TIME_FORMAT);
            // isNull covers both a missing key and JSON null, so user stays null in either case.
            if (!json.isNull("user")) {
                JsonUtils.readChild(json, "user", user = new UserProfile());
            }
            JSONObject avatar = json.optJSONObject("avatar");
            if (avatar != null) {
                avatarUrl = avatar.optString("@avatarUrl");
            }
        } else if (isUserWatchMe()) {
            date = JsonUtils.getDate(json, "@date", ApiClient.DATE_TIME_FORMAT);
            if (!json.isNull("user")) {
                JsonUtils.readChild(json, "user", user = new UserProfile());
            }
            JSONObject avatar = json.optJSONObject("avatar");
            if (avatar != null) {
                avatarUrl = avatar.optString("@avatarUrl");
            }
        } else if (isUserLikeMe()) {
            date = JsonUtils.getDate(json, "@date", ApiClient.DATE_TIME_FORMAT);
            if (!json.isNull("user")) {
                JsonUtils.readChild(json, "user", user = new UserProfile());
            }
            JSONObject avatar = json.optJSONObject("avatar");
            if (avatar != null) {
                avatarUrl = avatar.optString("@avatarUrl");
            }
        } else if (isInfoMessage()) {
            messageText = json.optString("@message");
            date = JsonUtils.getDate(json, "@date", ApiClient.DATE_TIME_FORMAT);
        } else if (isDialog()) {
            // As in readXml, these models read the notification object itself rather than a nested
            // one.
            dialog = new Dialog();
            dialog.readJson(json);
        } else if (isPopupNotification()) {
            popup = new Popup();
            popup.readJson(json);
        } else if (isNewBuzz()) {
            count = json.optInt("@count");
        } else if (isFreePoints()) {
            freePoints = new InviteConfig();
            freePoints.readJson(json);
        } else if (isEncounterMatch()) {
            date = JsonUtils.getDate(json, "@date", ApiClient.DATE_TIME_FORMAT);
            match = new EncounterMatch();
            // EncounterMatch reassigns only its own parameter, so json here still refers to the
            // notification object when the avatar is read next.
            match.readJson(json);
            JSONObject avatar = json.optJSONObject("avatar");
            if (avatar != null)
                avatarUrl = avatar.optString("@avatarUrl");
        } else if (isContactReadChat()) {
            readContactId = json.optLong("@contactId");
        } else if (isCounters()) {
            counters = new NotificationCounters(-1);
            counters.readJson(json);
        } else if (isNewWish() || isRemoveWish()) {
            // Reassigning json is the branch's last step, so no later read depends on the original
            // object.
            json = json.optJSONObject("wish");
            if (json != null) {
                wish = new Wish();
                wish.readJson(json);
            }
        }
    }

    /**
     * Every predicate compares a literal against type with case-sensitive equals, so a null type,
     * as in a fresh no-argument instance, makes each of them false.
     */
    public boolean isAnotherLongPoll() {
        return "anotherLongPoll".equals(type);
    }

    public boolean isClientClosed() {
        return "clientClosed".equals(type);
    }

    public boolean isContactReadChat() {

        return "contactReadChat".equals(type);
    }

    public boolean isCounters() {

        return "counters".equals(type);
    }

    public boolean isDialog() {

        return "dialog".equals(type);
    }

    public boolean isEncounterMatch() {

        return "encounterMatch".equals(type);
    }

    /**
     * The wire name is the all-lowercase "freepoints", unlike the method name, so an incoming
     * "freePoints" would not match.
     */
    public boolean isFreePoints() {
        return "freepoints".equals(type);
    }

    public boolean isInfoMessage() {
        return "infoMessage".equals(type);
    }

    public boolean isNewBuzz() {
        return "newBuzz".equals(type);
    }

    public boolean isNewMessage() {
        return "newMessage".equals(type);
    }

    public boolean isNewWish() {
        return "newWish".equals(type);
    }

    public boolean isNoPhotos() {
        return "noPhotos".equals(type);
    }

    public boolean isNoSession() {
        return "noSession".equals(type);
    }

    public boolean isPopupNotification() {
        return "popupNotification".equals(type);
    }

    public boolean isPurchasePoints() {
        return "purchasePoints".equals(type);
    }

    public boolean isRemoveWish() {
        return "removeWish".equals(type);
    }

    public boolean isRenewPushToken() {
        return "renewPushToken".equals(type);
    }

    public boolean isSentGift() {
        return "sentGift".equals(type);
    }

    public boolean isServiceExpired() {
        return "serviceExpired".equals(type);
    }

    public boolean isServiceOrdered() {
        return "serviceOrdered".equals(type);
    }

    public boolean isSystemMessage() {
        return "systemMessage".equals(type);
    }

    public boolean isThrowUser() {
        return "throwUser".equals(type);
    }

    public boolean isTimeOut() {
        return "timeOut".equals(type);
    }

    public boolean isServerUnderMaintenance() {
        return "serverUnderMaintenance".equals(type);
    }

    public boolean isUserFavMe() {
        return "userFavMe".equals(type);
    }

    public boolean isUserWatchMe() {
        return "userWatchMe".equals(type);
    }

    public boolean isUserLikeMe() {
        return "userLikeMe".equals(type);
    }

    public EncounterMatch getMatch() {
        return match;
    }

    public InviteConfig getFreePoints() {
        return freePoints;
    }

    public GiftEvent getGift() {
        return gift;
    }

    public ChatMessage getMessage() {
        return message;
    }

    public long getContactId() {
        return contactId;
    }

    public String getMessageText() {
        return messageText;
    }

    public int getContactUnreadCount() {
        return contactUnreadCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public Popup getPopup() {
        return popup;
    }

    public String getServiceName() {
        return serviceName;
    }

    public Wish getWish() {
        return wish;
    }

    public long getReadContactId() {
        return readContactId;
    }

    public NotificationCounters getCounters() {
        return counters;
    }

    public UserProfile getUser() {
        return user;
    }
}
