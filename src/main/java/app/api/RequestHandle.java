package app.api;

/**
 * What the starter of a request keeps: it can cancel it.
 */
public interface RequestHandle {

    void cancel();
}
