package app.inbox;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;
import org.w3c.dom.Element;

import app.json.JsonParsable;
import app.xml.XmlParsable;
import app.xml.XmlUtils;

/**
 * A photo: {@code {"@id": 7, "@url": "...", "@thumbnailUrl": "...", "@commentCount": 2,
 * "@onModeration": false}}, in XML the same attributes on a &lt;photo&gt; element (or any element
 * the parent names). A photo just picked or uploaded from the device has only its local URI.
 * Parcelable to travel in intents and arguments, Serializable as part of the saved session.
 */
public class Image implements JsonParsable, XmlParsable, Serializable, Parcelable {

    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            // Read in exactly the order writeToParcel writes; a change to one must be made to the
            // other.
            final Image image = new Image();
            image.id = in.readLong();
            image.url = in.readString();
            image.thumbnailUrl = in.readString();
            image.commentCount = in.readInt();
            // Booleans travel as ints, with 1 for true.
            image.onModeration = in.readInt() != 0;
            image.localUri = in.readString();
            image.ready = in.readInt() != 0;
            return image;
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    private long id;
    private String url;
    private String thumbnailUrl;
    private int commentCount;
    private boolean onModeration;
    /**
     * Kept as text so that the image stays serializable.
     */
    private String localUri;
    private boolean ready;

    public Image() {
    }

    /**
     * A photo picked on the device: it has no id or URLs until they are filled in, and ready stays
     * false.
     */
    public Image(Uri localUri) {
        this.localUri = localUri.toString();
    }

    @Override
    public Image createEmpty() {
        return new Image();
    }

    @Override
    public void readJson(JSONObject json) {
        // Parsing fills only the server fields; localUri and ready keep their values.
        id = json.optLong("@id");
        // A missing URL stays null, not empty.
        url = json.optString("@url", null);
        thumbnailUrl = json.optString("@thumbnailUrl", null);
        commentCount = json.optInt("@commentCount");
        onModeration = json.optBoolean("@onModeration");
    }

    @Override
    public void readXml(Element element) {
        id = XmlUtils.getLongAttribute(element, "id");
        url = XmlUtils.getString(element, "url");
        thumbnailUrl = XmlUtils.getString(element, "thumbnailUrl");
        commentCount = XmlUtils.getIntAttribute(element, "commentCount");
        // Only "true", in any case, counts as true; a missing attribute gives false.
        onModeration = Boolean.parseBoolean(XmlUtils.getString(element, "onModeration"));
    }

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * The key of the loaded thumbnail in the memory cache (its URL), shown while the full photo
     * loads; null without a thumbnail.
     */
    public String getCacheKey() {
        return thumbnailUrl;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public boolean isOnModeration() {
        return onModeration;
    }

    public Uri getLocalUri() {
        // Parsed again on every call; null when the photo is not local.
        return localUri == null ? null : Uri.parse(localUri);
    }

    /**
     * True once a local photo has been uploaded.
     */
    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public int describeContents() {
        // 0: the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match createFromParcel field for field.
        out.writeLong(id);
        out.writeString(url);
        out.writeString(thumbnailUrl);
        out.writeInt(commentCount);
        out.writeInt(onModeration ? 1 : 0);
        out.writeString(localUri);
        out.writeInt(ready ? 1 : 0);
    }
}
