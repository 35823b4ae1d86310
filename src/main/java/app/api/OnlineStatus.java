package app.api;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * How recently a user was seen: "@onlineStatus" in a user reply is "online", "recently" or
 * "offline". Each status has a shape drawable that marks it.
 */
public enum OnlineStatus {
    ONLINE("online"),
    RECENTLY("recently"),
    OFFLINE("offline");

    private final String value;
    /**
     * Zero until setShapeRes runs, and shared by every use of the constant.
     */
    private int shapeRes;

    OnlineStatus(String value) {
        this.value = value;
    }

    /**
     * An unknown or missing value gives OFFLINE.
     */
    public static OnlineStatus fromValue(String value) {
        for (OnlineStatus status : values()) {
            // Comparing from the constant's side lets a null value fall through to OFFLINE without
            // an exception.
            if (status.value.equals(value)) {
                return status;
            }
        }
        return OFFLINE;
    }

    public void setShapeRes(int shapeRes) {
        this.shapeRes = shapeRes;
    }

    /**
     * An image view shows the shape itself; a text view gets it as its leading drawable.
     */
    public void applyTo(View view) {
        // Any other kind of view is left unchanged.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(shapeRes);
        } else if (view instanceof TextView) {
            ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(shapeRes, 0, 0, 0);
        }
    }
}
