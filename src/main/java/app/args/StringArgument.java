package app.args;

import android.content.Intent;
import android.os.Bundle;

/**
 * A string stored under a fixed key in fragment arguments or intent extras. A missing value reads
 * as null.
 */
public class StringArgument {

    private final String key;

    public StringArgument(String key) {
        this.key = key;
    }

    public void put(Bundle args, String value) {
        args.putString(key, value);
    }

    public String get(Bundle args) {
        // Null when missing, unlike the number and boolean arguments, which read as 0 or false.
        return args.getString(key);
    }

    public void put(Intent intent, String value) {
        intent.putExtra(key, value);
    }

    public String get(Intent intent) {
        return intent.getStringExtra(key);
    }
}
