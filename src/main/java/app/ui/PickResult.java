/*
 * Carries what is known about one picked image: its URI, which is always set, plus path,
 * orientation and size once a query has found them.
 */
package app.ui;

import android.net.Uri;

public class PickResult {

    private String path = null;
    private final Uri uri;
    private int orientation = 0;
    /**
     * Width and height stay -1 and path stays null when no query filled them in.
     */
    private int width = -1;
    private int height = -1;

    public PickResult(Uri uri) {
        this.uri = uri;
    }

    public int getHeight() {
        return height;
    }

    public int getOrientation() {
        return orientation;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return uri;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
