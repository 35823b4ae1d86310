/*
 * Keeps each text in its own UTF-8 file inside a folder made under the root, with the file name
 * derived from the key. A missing folder, a missing file or a failed read all give null, and a
 * failed write is only logged.
 */
package app.api;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps texts in files of a folder, one file a key. Without a folder nothing is kept.
 */
public class DiskCache implements ReplyCache {

    private final File dir;

    public DiskCache(File root, String name) {
        dir = root == null ? null : new File(root, name);
        if (dir != null) {
            dir.mkdirs();
        }
    }

    private File fileFor(String key) {
        // The name is the key's hash in hex, an underscore and the key's length. For example, key
        // "ab" hashes to 3105, which gives the file c21_2.
        return new File(dir, Integer.toHexString(key.hashCode()) + "_" + key.length());
    }

    @Override
    public String get(String key) {
        if (dir == null || !fileFor(key).isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(fileFor(key).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void put(String key, String text) {
        if (dir == null) {
            return;
        }
        try {
            Files.write(fileFor(key).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w("DiskCache", "Cannot keep " + key, e);
        }
    }
}
