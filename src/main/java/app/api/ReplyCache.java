package app.api;

/**
 * Where replies that seldom change (price lists, places) are kept between runs.
 */
public interface ReplyCache {

    /**
     * The text kept under the key, or null.
     */
    String get(String key);

    /**
     * The key is a whole URL with its parameters, so it may be long.
     */
    void put(String key, String text);
}
