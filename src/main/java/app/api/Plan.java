package app.api;

import java.io.Serializable;

import org.json.JSONObject;

import app.json.JsonParsable;

/**
 * The user's premium subscription, the "plan" child of the session reply:
 * {@code {"@active": true, "@trial": false}}.
 */
public class Plan implements JsonParsable, Serializable {

    /**
     * Serializable: renaming a field changes the stored form.
     */
    private boolean active;
    private boolean trial;

    @Override
    public Plan createEmpty() {
        return new Plan();
    }

    @Override
    public void readJson(JSONObject json) {
        // A missing flag reads as false: no active plan and no trial.
        active = json.optBoolean("@active");
        trial = json.optBoolean("@trial");
    }

    public boolean isActive() {
        return active;
    }

    /**
     * True while the subscription is a free trial.
     */
    public boolean isTrial() {
        return trial;
    }
}
