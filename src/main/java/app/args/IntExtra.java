package app.args;

import android.content.Intent;

/**
 * An int intent extra under a fixed key. A missing extra reads as 0.
 */
public class IntExtra {

    private final String key;

    public IntExtra(String key) {
        this.key = key;
    }

    public void put(Intent intent, int value) {
        intent.putExtra(key, value);
    }

    public int get(Intent intent) {
        // A stored 0 and a missing extra read the same.
        return intent.getIntExtra(key, 0);
    }
}
