/*
 * Models one chat message that is either built locally through its constructors and setters or
 * filled from a server payload by readXml or readJson. Both parsers read the same fields: XML
 * attributes appear in JSON under "@"-prefixed keys, and child elements under plain keys. The wire
 * type string is mapped to MessageType, and the is* predicates derive the message kind from it,
 * with isPlainText combining them. Read state lives in two separate fields: a boolean that only
 * setRead changes, and a status string set by the parsers, setReadStatus or markChecked.
 */
package app.inbox;

import android.text.TextUtils;


import java.util.Date;

import org.json.JSONObject;
import org.w3c.dom.Element;

import app.api.ApiClient;
import app.json.JsonParsable;
import app.json.JsonUtils;
import app.requests.GiftsRequest;
import app.xml.XmlParsable;
import app.xml.XmlUtils;

public class ChatMessage implements JsonParsable, XmlParsable {

    private Image attachedFile;
    private AudioClip audio;
    private Date date;
    private String direction;
    private long id;
    private GiftsRequest.Gift proposal;
    /**
     * Only setRead changes this flag; neither parser touches it, so it is independent of
     * readStatus.
     */
    private boolean read;
    /**
     * Holds the parsed status or one of "read", "unread" and "check"; the status predicates
     * compare it ignoring case, so "READ" also counts as read.
     */
    private String readStatus;
    private Date readDate;
    private String text;
    private VideoAttachment video;
    /**
     * Stays null when no type was given or the value is not a known MessageType; isPlainText then
     * counts the message as text if no file is attached.
     */
    private MessageType type;

    public enum MessageType {
        WINK("wink"),
        GIFT("gift"),
        PROPOSE_GIFT("proposeGift"),
        AUDIO("audio"),
        VIDEO("video"),
        WISH_EAT("wishEat"),
        WISH_MUSIC("wishMusic"),
        WISH_MOVIE("wishMovie"),
        WISH_DRINK("wishDrink"),
        WISH_WALK("wishWalk"),
        GIPHY("giphy");

        private final String value;

        MessageType(final String value) {
            this.value = value;
        }

        /**
         * Linear scan with a case-sensitive match on the wire value, e.g. "wishEat" gives WISH_EAT
         * while "WishEat" or null gives null, so unknown values yield null rather than an
         * exception.
         */
        public static MessageType fromValue(final String value) {
            for (final MessageType messageType : MessageType.values()) {
                if (messageType.value.equals(value)) {
                    return messageType;
                }
            }
            return null;
        }
    }

    public ChatMessage() {
    }

    public boolean isWishMovie() {
        return MessageType.WISH_MOVIE == type;
    }

    public boolean isWishMusic() {
        return MessageType.WISH_MUSIC == type;
    }

    public boolean isWishWalk() {
        return MessageType.WISH_WALK == type;
    }

    public ChatMessage(final String text) {
        this.text = text;
    }

    /**
     * A gift proposal keeps the gift object itself and sets no attachment or date.
     */
    public ChatMessage(final GiftsRequest.Gift gift) {
        type = MessageType.PROPOSE_GIFT;
        proposal = gift;
    }

    /**
     * A received gift copies only the gift's image and thumbnail URLs into a new Image attachment;
     * id, text and direction keep their defaults, and a null gift throws NullPointerException.
     */
    public ChatMessage(final GiftsRequest.Gift gift, final Date date) {
        type = MessageType.GIFT;
        final Image file = new Image();
        file.setUrl(gift.getImageUrl());
        file.setThumbnailUrl(gift.getThumbnailUrl());
        attachedFile = file;
        this.date = date;
    }

    public void setAttachedFile(final Image file) {
        attachedFile = file;
    }

    /**
     * Sets the "check" status, so isChecked becomes true and isReadStatusRead and isUnread become
     * false.
     */
    public void markChecked() {
        readStatus = "check";
    }

    public void setDate(final Date date) {
        this.date = date;
    }

    public void setRead(final boolean read) {
        this.read = read;
    }

    public void setReadDate(final Date date) {
        readDate = date;
    }

    public void setReadStatus(final boolean read) {
        if (read) {
            readStatus = "read";
        } else {
            readStatus = "unread";
        }
    }

    public void setType(final MessageType type) {
        this.type = type;
    }

    @Override
    public ChatMessage createEmpty() {
        return new ChatMessage();
    }

    @Override
    public void readXml(final Element element) {
        Element child;
        // Every scalar field is reassigned here, while type and the three attachments change only
        // when the input carries them.
        id = XmlUtils.getLongAttribute(element, "id");
        direction = element.getAttribute("direction");
        final String messageType = element.getAttribute("type");
        // DOM getAttribute returns an empty string for a missing attribute, so a missing type
        // keeps the type set earlier, for example by a constructor or setType.
        if (!TextUtils.isEmpty(messageType)) {
            type = MessageType.fromValue(messageType);
        }
        date = XmlUtils.getDateAttribute(element, "date", ApiClient.DATE_TIME_FORMAT);
        text = XmlUtils.getChildText(element, "text");
        readStatus = element.getAttribute("readStatus");
        readDate = XmlUtils.getDateAttribute(element, "readDate", ApiClient.DATE_TIME_FORMAT);
        // Each attachment is created only when its child element exists, and is then parsed by the
        // attachment's own readXml.
        child = XmlUtils.getChild(element, "attachedFile");
        if (child != null) {
            attachedFile = new Image();
            attachedFile.readXml(child);
        }
        child = XmlUtils.getChild(element, "attachedAudio");
        if (child != null) {
            audio = new AudioClip();
            audio.readXml(child);
        }
        child = XmlUtils.getChild(element, "attachedVideo");
        if (child != null) {
            video = new VideoAttachment();
            video.readXml(child);
        }
    }

    public AudioClip getAudio() {
        return audio;
    }

    public Image getAttachedFile() {
        return attachedFile;
    }

    @Override
    public void readJson(final JSONObject json) {
        // Mirrors readXml key for key; optString and optLong give an empty string or 0 for missing
        // keys, so a message without text gets "" rather than null.
        id = json.optLong("@id");
        direction = json.optString("@direction");
        final String messageType = json.optString("@type");
        if (!TextUtils.isEmpty(messageType)) {
            type = MessageType.fromValue(messageType);
        }
        date = JsonUtils.getDate(json, "@date", ApiClient.DATE_TIME_FORMAT);
        text = json.optString("text");
        readStatus = json.optString("@readStatus");
        readDate = JsonUtils.getDate(json, "@readDate", ApiClient.DATE_TIME_FORMAT);
        // isNull is true for a missing key as well as for JSON null, so absent attachments are not
        // created.
        if (!json.isNull("attachedFile")) {
            // The assignment runs before readChild, so the field already holds the new Image that
            // readChild then fills.
            JsonUtils.readChild(json, "attachedFile", attachedFile = new Image());
        }
        if (!json.isNull("attachedAudio")) {
            JsonUtils.readChild(json, "attachedAudio", audio = new AudioClip());
        }
        if (!json.isNull("attachedVideo")) {
            JsonUtils.readChild(json, "attachedVideo", video = new VideoAttachment());
        }
    }

    public VideoAttachment getVideo() {

        return video;
    }

    public Date getDate() {

        return date;
    }

    public long getId() {

        return id;
    }

    public GiftsRequest.Gift getProposal() {

        return proposal;
    }

    public Date getReadDate() {

        return readDate;
    }

    public String getText() {

        return text;
    }

    public boolean isAudio() {

        return MessageType.AUDIO == type;
    }

    public boolean isChecked() {

        return "check".equalsIgnoreCase(readStatus);
    }

    public boolean isRead() {

        return read;
    }

    public boolean isGift() {

        return MessageType.GIFT == type;
    }

    public boolean isGiphy() {

        return MessageType.GIPHY == type;
    }

    /**
     * Exact, case-sensitive match; any other direction, including the empty string a missing
     * attribute produces, counts as not incoming.
     */
    public boolean isIncome() {
        return "income".equals(direction);
    }

    public boolean isProposeGift() {

        return MessageType.PROPOSE_GIFT == type;
    }

    public boolean isReadStatusRead() {

        return "read".equalsIgnoreCase(readStatus);
    }

    public boolean isPlainText() {
        // True only when the type matches none of the checked kinds and no file is attached; a
        // message with a null type and no attachment counts as plain text.
        return !isAudio() && !isVideo() && !isWink() && !isGift() && !isWishEat() && !isWishMusic() && !isWishMovie() && !isWishDrink() && !isWishWalk() && !isGiphy() && getAttachedFile() == null;
    }

    public boolean isUnread() {

        return "unread".equalsIgnoreCase(readStatus);
    }

    public boolean isVideo() {

        return MessageType.VIDEO == type;
    }

    public boolean isWink() {

        return MessageType.WINK == type;
    }

    public boolean isWishDrink() {

        return MessageType.WISH_DRINK == type;
    }

    public boolean isWishEat() {

        return MessageType.WISH_EAT == type;
    }
}
