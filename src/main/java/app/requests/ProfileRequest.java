package app.requests;

import org.json.JSONObject;

import app.api.Response;
import app.inbox.UserProfile;
import app.json.JsonUtils;

/**
 * A user's full profile: {@code {"user": {...}}} (see {@link UserProfile}, with its photos and,
 * for the own profile, its details). A profile asked for by id is read into the profile given.
 */
public class ProfileRequest extends Response {

    private final UserProfile profile;

    /**
     * For the own profile.
     */
    public ProfileRequest() {
        // The own profile starts as a fresh instance. A profile asked for by id is instead filled
        // into the instance given.
        this(new UserProfile());
    }

    public ProfileRequest(UserProfile profile) {
        this.profile = profile;
    }

    @Override
    public void parse(JSONObject root) {
        // The reply is read into the given instance, so a screen already holding it sees the full
        // profile with its photos.
        JsonUtils.readChild(root, "user", profile);
    }

    public UserProfile getProfile() {
        return profile;
    }
}
