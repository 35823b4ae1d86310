package app.args;

import android.content.Intent;
import android.os.Bundle;

/**
 * A boolean stored under a fixed key in a bundle (arguments or saved state) or in intent extras.
 * A missing value reads as false.
 */
public class BooleanArgument {

    /**
     * One key serves both stores. A value put in a bundle is not read from an intent, or the other
     * way round.
     */
    private final String key;

    public BooleanArgument(String key) {
        this.key = key;
    }

    public void put(Bundle args, boolean value) {
        args.putBoolean(key, value);
    }

    public boolean get(Bundle args) {
        // An explicit false and a missing key read the same.
        return args.getBoolean(key, false);
    }

    public void put(Intent intent, boolean value) {
        intent.putExtra(key, value);
    }

    public boolean get(Intent intent) {
        return intent.getBooleanExtra(key, false);
    }
}
