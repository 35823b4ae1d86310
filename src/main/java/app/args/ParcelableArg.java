package app.args;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * A Parcelable stored under a fixed key in fragment arguments. get returns it untyped; callers
 * cast it to the type they put.
 */
public class ParcelableArg {

    /**
     * Protected so that subclasses such as UriArgument can use it.
     */
    protected final String key;

    public ParcelableArg(String key) {
        this.key = key;
    }

    public void put(Bundle args, Parcelable value) {
        args.putParcelable(key, value);
    }

    public Parcelable get(Bundle args) {
        // Null when nothing was put under the key.
        return args.getParcelable(key);
    }
}
