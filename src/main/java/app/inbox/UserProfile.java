package app.inbox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;

import app.api.ApiClient;
import app.api.Gender;
import app.api.OnlineStatus;
import app.json.JsonParsable;
import app.json.JsonUtils;
import app.xml.XmlParsable;
import app.xml.XmlUtils;

/**
 * A user as the server describes one. JSON attributes: "@id", "@name", "@gender" (see
 * {@link Gender}), "@age", "@birthday" (yyyy-MM-dd), "@height" (cm), "@distance" (metres),
 * "@onlineStatus" (see {@link OnlineStatus}), "@premium", "@vip", "@paid", "@registered",
 * "@liked", "@favorite", "@viewed", "@cityId", "@photoCount" (defaults to the photos listed),
 * "@rating", "@points", "@unreadCount" (unread chat messages from this contact), "@version" (of
 * the profile details), "@lookAtMe" (the price paid for look-at-me, 0 without it), "@avatarUrl",
 * "@thumbUrl" and the paid views "@viewGuests", "@viewFavMe", "@viewWantDate", "@viewLikers".
 * Text children: "status", "location", "region", "hobbies", "motto". Model children: "photo"
 * (one or a list of {@link Image}), "detail" (a list of {@link Detail}) and "alertSettings"
 * ({@link AlertSettings}). In XML the attributes are the same without "@", the texts are child
 * elements and the photos are &lt;photo&gt; elements; details and alert settings come only in
 * JSON.
 */
public class UserProfile implements JsonParsable, XmlParsable, Serializable {

    private long id;
    private String name;
    /**
     * These defaults hold only until a read. Both readers replace gender and online status with
     * whatever fromValue returns for the value read.
     */
    private Gender gender = Gender.BOTH;
    private int age;
    private Date birthDate;
    private int height;
    private long distance;
    private OnlineStatus onlineStatus = OnlineStatus.OFFLINE;
    private boolean premium;
    private boolean vip;
    private boolean paid;
    private boolean registered;
    private boolean liked;
    private boolean favorite;
    private boolean viewed;
    private long cityId;
    private int photoCount;
    private int rating;
    private int points;
    private int unreadCount;
    private int version;
    private int lookAtMeService;
    private String avatarUrl;
    private String thumbUrl;
    private boolean viewGuests;
    private boolean viewFavMe;
    private boolean viewWantDate;
    private boolean viewLikers;
    private String status;
    private String location;
    private String region;
    private String hobbies;
    private String motto;
    /**
     * This list is final: both readers clear and refill it. A list obtained from getPhotos
     * therefore stays the profile's own and shows each new read.
     */
    private final List<Image> photos = new ArrayList<Image>();
    /**
     * Null until a JSON reply carries "detail". A later reply without it keeps the earlier list,
     * and readXml never touches it.
     */
    private List<Detail> details;
    /**
     * Null until a JSON reply carries "alertSettings". A later reply without the key keeps the
     * earlier object.
     */
    private AlertSettings alertSettings;
    /**
     * Set by the screen once the full profile (photos, details) has been fetched.
     */
    private boolean fullyLoaded;

    public UserProfile() {
    }

    /**
     * A contact known only by id, until its profile is read.
     */
    public UserProfile(long id) {
        this.id = id;
    }

    @Override
    public UserProfile createEmpty() {
        return new UserProfile();
    }

    @Override
    public void readJson(JSONObject json) {
        id = json.optLong("@id");
        // Text attributes use a null default, so a missing one is null rather than "".
        name = json.optString("@name", null);
        // A missing "@gender" reads as 0 and is passed to fromValue as such.
        gender = Gender.fromValue(json.optInt("@gender"));
        age = json.optInt("@age");
        // Null when the birthday is missing or does not match the date format.
        birthDate = JsonUtils.getDate(json, "@birthday", ApiClient.DATE_FORMAT);
        height = json.optInt("@height");
        distance = json.optLong("@distance");
        // A missing status is passed to fromValue as "" and not as null.
        onlineStatus = OnlineStatus.fromValue(json.optString("@onlineStatus"));
        premium = json.optBoolean("@premium");
        vip = json.optBoolean("@vip");
        paid = json.optBoolean("@paid");
        registered = json.optBoolean("@registered");
        liked = json.optBoolean("@liked");
        favorite = json.optBoolean("@favorite");
        viewed = json.optBoolean("@viewed");
        cityId = json.optLong("@cityId");
        rating = json.optInt("@rating");
        points = json.optInt("@points");
        unreadCount = json.optInt("@unreadCount");
        version = json.optInt("@version");
        lookAtMeService = json.optInt("@lookAtMe");
        avatarUrl = json.optString("@avatarUrl", null);
        thumbUrl = json.optString("@thumbUrl", null);
        viewGuests = json.optBoolean("@viewGuests");
        viewFavMe = json.optBoolean("@viewFavMe");
        viewWantDate = json.optBoolean("@viewWantDate");
        viewLikers = json.optBoolean("@viewLikers");
        // Text children are plain keys with no "@".
        status = json.optString("status", null);
        location = json.optString("location", null);
        region = json.optString("region", null);
        hobbies = json.optString("hobbies", null);
        motto = json.optString("motto", null);
        // readList only appends. Without this clear, reading the same profile twice would list
        // every photo twice.
        photos.clear();
        // The new Image is only a prototype for createEmpty and is never added itself.
        JsonUtils.readList(json, "photo", photos, new Image());
        // Must come after the photos are read, because the default is their count. Example: two
        // photos and no "@photoCount" gives 2; "@photoCount": 9 gives 9 whatever is listed.
        photoCount = json.optInt("@photoCount", photos.size());
        // A new list is made on every read. Whoever holds the previous list keeps it unchanged. A
        // "detail" that is neither an object nor an array leaves an empty list.
        if (json.has("detail")) {
            details = new ArrayList<Detail>();
            JsonUtils.readList(json, "detail", details, new Detail());
        }
        if (json.has("alertSettings")) {
            // A fresh object each time. If "alertSettings" is present but not an object, readChild
            // does nothing and both flags stay false.
            alertSettings = new AlertSettings();
            JsonUtils.readChild(json, "alertSettings", alertSettings);
        }
    }

    @Override
    public void readXml(Element element) {
        id = XmlUtils.getLongAttribute(element, "id");
        name = XmlUtils.getString(element, "name");
        gender = Gender.fromValue(XmlUtils.getIntAttribute(element, "gender"));
        age = XmlUtils.getIntAttribute(element, "age");
        birthDate = XmlUtils.getDateAttribute(element, "birthday", ApiClient.DATE_FORMAT);
        height = XmlUtils.getIntAttribute(element, "height");
        distance = XmlUtils.getLongAttribute(element, "distance");
        onlineStatus = OnlineStatus.fromValue(XmlUtils.getString(element, "onlineStatus"));
        // parseBoolean is true only for "true", in any case. A missing attribute, or any other
        // text, gives false.
        premium = Boolean.parseBoolean(XmlUtils.getString(element, "premium"));
        vip = Boolean.parseBoolean(XmlUtils.getString(element, "vip"));
        paid = Boolean.parseBoolean(XmlUtils.getString(element, "paid"));
        registered = Boolean.parseBoolean(XmlUtils.getString(element, "registered"));
        liked = Boolean.parseBoolean(XmlUtils.getString(element, "liked"));
        favorite = Boolean.parseBoolean(XmlUtils.getString(element, "favorite"));
        viewed = Boolean.parseBoolean(XmlUtils.getString(element, "viewed"));
        cityId = XmlUtils.getLongAttribute(element, "cityId");
        rating = XmlUtils.getIntAttribute(element, "rating");
        points = XmlUtils.getIntAttribute(element, "points");
        unreadCount = XmlUtils.getIntAttribute(element, "unreadCount");
        version = XmlUtils.getIntAttribute(element, "version");
        lookAtMeService = XmlUtils.getIntAttribute(element, "lookAtMe");
        avatarUrl = XmlUtils.getString(element, "avatarUrl");
        thumbUrl = XmlUtils.getString(element, "thumbUrl");
        viewGuests = Boolean.parseBoolean(XmlUtils.getString(element, "viewGuests"));
        viewFavMe = Boolean.parseBoolean(XmlUtils.getString(element, "viewFavMe"));
        viewWantDate = Boolean.parseBoolean(XmlUtils.getString(element, "viewWantDate"));
        viewLikers = Boolean.parseBoolean(XmlUtils.getString(element, "viewLikers"));
        // In XML the texts are child elements, not attributes.
        status = XmlUtils.getChildText(element, "status");
        location = XmlUtils.getChildText(element, "location");
        region = XmlUtils.getChildText(element, "region");
        hobbies = XmlUtils.getChildText(element, "hobbies");
        motto = XmlUtils.getChildText(element, "motto");
        // Cleared for the same reason as in readJson: the child reader adds to the list.
        photos.clear();
        XmlUtils.readChildList(element, "photo", photos, new Image());
        // Runs after the photos for the same reason as in readJson.
        photoCount = XmlUtils.getIntOrDefault(element, "photoCount", photos.size());
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The placeholder pictures shown until the photo has loaded: those of the user's gender.
     */
    public Gender getPlaceholder() {
        return gender;
    }

    public boolean isMale() {
        // Only MAN counts. BOTH, the value before any read, gives false.
        return gender == Gender.MAN;
    }

    public int getAge() {
        return age;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Metres from the current user.
     */
    public long getDistance() {
        return distance;
    }

    public OnlineStatus getOnlineStatus() {
        return onlineStatus;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public boolean isVip() {
        return vip;
    }

    /**
     * True when the user has paid for anything; unpaid users see ads.
     */
    public boolean isPaid() {
        return paid;
    }

    /**
     * False for a guest account that has not completed registration.
     */
    public boolean isRegistered() {
        return registered;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public boolean hasCity() {
        // A missing "@cityId" reads as 0, which means no city.
        return cityId > 0;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    /**
     * This is the live list. Adding through it does not change photoCount; addPhoto does.
     */
    public List<Image> getPhotos() {
        return photos;
    }

    /**
     * Adds a photo just uploaded, counting it.
     */
    public void addPhoto(Image image) {
        photos.add(image);
        // Keeps the count in step with the list, so a count larger than the list stays larger by
        // the same amount.
        photoCount++;
    }

    public int getRating() {
        return rating;
    }

    public void decrementPoints() {
        points--;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void markRead() {
        // Changes only this object; nothing here reaches the server.
        unreadCount = 0;
    }

    public int getVersion() {
        return version;
    }

    public int getLookAtMeService() {
        // Zero means look-at-me is not active. Any other value is the price paid.
        return lookAtMeService;
    }

    public void setLookAtMeService(int price) {
        lookAtMeService = price;
    }

    public void resetLookAtMe() {
        lookAtMeService = 0;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public boolean hasGuestsAccess() {
        return viewGuests;
    }

    public void setViewGuests(boolean viewGuests) {
        this.viewGuests = viewGuests;
    }

    public void setViewFavMe(boolean viewFavMe) {
        this.viewFavMe = viewFavMe;
    }

    /**
     * The who-favourited-me list: bought as a service, or part of premium.
     */
    public boolean hasFavMeAccess() {
        // Premium grants this list even when the service was not bought. The other view checks use
        // only their own flags.
        return viewFavMe || premium;
    }

    public boolean hasWantDateAccess() {
        return viewWantDate;
    }

    public void setViewWantDate(boolean viewWantDate) {
        this.viewWantDate = viewWantDate;
    }

    public boolean hasLikersAccess() {
        return viewLikers;
    }

    public void setViewLikers(boolean viewLikers) {
        this.viewLikers = viewLikers;
    }

    /**
     * The user's own status line.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The place as one line of text, e.g. "Berlin, Germany".
     */
    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getHobbies() {
        return hobbies;
    }

    public void setHobbies(String hobbies) {
        this.hobbies = hobbies;
    }

    public String getMotto() {
        return motto;
    }

    public void setMotto(String motto) {
        this.motto = motto;
    }

    /**
     * Null when the reply listed no details.
     */
    public List<Detail> getDetails() {
        return details;
    }

    /**
     * Null when the reply had none.
     */
    public AlertSettings getAlertSettings() {
        return alertSettings;
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    public void setFullyLoaded(boolean fullyLoaded) {
        this.fullyLoaded = fullyLoaded;
    }

    /**
     * The ad-free tariff: {@code {"@available": true, "@enabled": false}}. It can be enabled only
     * where it is available.
     */
    public static class AlertSettings implements JsonParsable, Serializable {

        /**
         * Both flags are false when the reply leaves them out.
         */
        private boolean available;
        private boolean enabled;

        @Override
        public AlertSettings createEmpty() {
            return new AlertSettings();
        }

        @Override
        public void readJson(JSONObject json) {
            available = json.optBoolean("@available");
            enabled = json.optBoolean("@enabled");
        }

        public boolean isAvailable() {
            return available;
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Does not check isAvailable. Keeping the class rule falls to the caller.
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * One field of the extended profile: {@code {"@name": "job", "@caption": "Job", "@type":
     * "text", "option": [...]}}; the type is "multi", "single", "text" or "number". A text or
     * number field has one option whose label is the value.
     */
    public static class Detail implements JsonParsable, Serializable {

        private String name;
        private String caption;
        private String type;
        private final List<Option> options = new ArrayList<Option>();

        @Override
        public Detail createEmpty() {
            return new Detail();
        }

        @Override
        public void readJson(JSONObject json) {
            name = json.optString("@name");
            caption = json.optString("@caption");
            type = json.optString("@type");
            // Cleared first because readList only appends.
            options.clear();
            JsonUtils.readList(json, "option", options, new Option());
        }

        public String getName() {
            return name;
        }

        public String getCaption() {
            return caption;
        }

        public List<Option> getOptions() {
            return options;
        }

        /**
         * True when an option is selected, that is the field has been filled.
         */
        public boolean hasValue() {
            // A detail with no options, or none selected, counts as unfilled.
            for (Option option : options) {
                if (option.isSelected()) {
                    return true;
                }
            }
            return false;
        }

        public boolean isMultiChoice() {
            // The constant is on the left, so a null type gives false. An unknown type answers
            // false to all four checks.
            return "multi".equals(type);
        }

        public boolean isSingleChoice() {
            return "single".equals(type);
        }

        public boolean isText() {
            return "text".equals(type);
        }

        public boolean isNumber() {
            return "number".equals(type);
        }
    }

    /**
     * A choice of a detail: {@code {"@state": 2, "@label": "pilot", "@selected": true}}; the state
     * is what a change sends back.
     */
    public static class Option implements JsonParsable, Serializable {

        private int state;
        private String label;
        private boolean selected;

        @Override
        public Option createEmpty() {
            return new Option();
        }

        @Override
        public void readJson(JSONObject json) {
            // A missing state reads as 0.
            state = json.optInt("@state");
            label = json.optString("@label");
            selected = json.optBoolean("@selected");
        }

        public int getState() {
            return state;
        }

        public String getLabel() {
            return label;
        }

        /**
         * An edit of a text or number field: the typed text becomes the label.
         */
        public void setValue(String value) {
            // Changes only the label. The selected flag, and so hasValue, stay as they were.
            label = value;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
