package app.args;

import android.os.Bundle;

import java.io.Serializable;

/**
 * A Serializable value, such as a PaymentFeature or a VideoAttachment, stored under a fixed key in
 * fragment arguments. get returns it untyped; callers cast it to the type they put.
 */
public class SerializableArgument {

    private final String key;

    public SerializableArgument(String key) {
        this.key = key;
    }

    public void put(Bundle args, Serializable value) {
        args.putSerializable(key, value);
    }

    public Serializable get(Bundle args) {
        // Null when the key is missing. A cast to a type other than the one put throws
        // ClassCastException.
        return args.getSerializable(key);
    }
}
