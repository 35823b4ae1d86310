package app.args;

import android.content.Intent;
import android.os.Bundle;

/**
 * A long value stored under a fixed key in fragment arguments or intent extras. A missing value
 * reads as 0.
 */
public class LongArgument {

    private final String key;

    public LongArgument(String key) {
        this.key = key;
    }

    public void put(Bundle args, long value) {
        args.putLong(key, value);
    }

    public long get(Bundle args) {
        // A stored 0 and a missing key read the same.
        return args.getLong(key, 0L);
    }

    public void put(Intent intent, long value) {
        intent.putExtra(key, value);
    }

    public long get(Intent intent) {
        // The intent default is also 0, matching the bundle form.
        return intent.getLongExtra(key, 0L);
    }
}
