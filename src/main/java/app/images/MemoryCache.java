package app.images;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.util.LruCache;

/**
 * Loaded images by URL, up to a byte limit; the least recently used go first. When the system runs
 * low on memory the cache is emptied.
 */
public class MemoryCache implements ComponentCallbacks2 {

    private final LruCache<String, ImageLoader> cache;

    public MemoryCache(Context context, int maxBytes) {
        // LruCache rejects a maximum of 0 or less, so the limit is at least 1.
        cache = new LruCache<String, ImageLoader>(Math.max(maxBytes, 1)) {
            @Override
            protected int sizeOf(String key, ImageLoader value) {
                // The weight is taken when an entry is put. An image put before its bitmap arrives
                // counts as 1 for as long as it stays.
                return Math.max(value.getByteCount(), 1);
            }
        };
        // The application context is used, so the cache holds no activity. No code here ever
        // unregisters it.
        context.getApplicationContext().registerComponentCallbacks(this);
    }

    /**
     * @return the loaded image for the key, or null
     */
    public ImageLoader get(String key) {
        return key == null ? null : cache.get(key);
    }

    public void put(String key, ImageLoader image) {
        cache.put(key, image);
    }

    public void clear() {
        cache.evictAll();
    }

    @Override
    public void onTrimMemory(int level) {
        // RUNNING_LOW and every level above it empty the cache, including UI_HIDDEN when the app
        // leaves the screen.
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            clear();
        }
    }

    @Override
    public void onLowMemory() {
        clear();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }
}
