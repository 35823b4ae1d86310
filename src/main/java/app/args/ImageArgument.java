package app.args;

import android.content.Intent;
import android.os.Parcelable;

import app.inbox.Image;

/**
 * A photo (app.inbox.Image, which is Parcelable) passed to an activity in its intent extras.
 */
public class ImageArgument {

    private final String key;

    public ImageArgument(String key) {
        this.key = key;
    }

    public void put(Intent intent, Image image) {
        // The cast picks the Parcelable overload of putExtra, since Image is also Serializable and
        // the call would otherwise be ambiguous.
        intent.putExtra(key, (Parcelable) image);
    }

    public Parcelable get(Intent intent) {
        // Null when nothing was put under the key.
        return intent.getParcelableExtra(key);
    }
}
