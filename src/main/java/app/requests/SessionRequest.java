package app.requests;

import java.util.Date;

import org.json.JSONObject;

import app.api.ApiClient;
import app.api.Plan;
import app.inbox.OwnProfile;
import app.inbox.AppConfig;
import app.inbox.InviteConfig;
import app.inbox.LocationEntry;
import app.inbox.NotificationCounters;
import app.inbox.UserProfile;
import app.json.JsonUtils;

/**
 * The session a login or registration opens: the attributes of a {@link BalanceRequest}
 * ("@points", "@limited", "@limit") and "@quota", "@usedCount", "@date" (server time,
 * yyyy-MM-dd'T'HH:mm:ssZ), "@sessionDuration" (seconds), "@sessionId", "@rewardPoints"; the
 * children "user" ({@link UserProfile}), "profile" (the own {@link OwnProfile}), "settings"
 * ({@link AppConfig}), "location" (the user's place, a {@link LocationEntry}), "invite"
 * ({@link InviteConfig}), "counters" ({@link NotificationCounters}) and "plan" ({@link Plan}).
 */
public class SessionRequest extends BalanceRequest {

    private int quota;
    private int usedCount;
    private Date date;
    /**
     * Kept in milliseconds, converted from the seconds in the reply.
     */
    private long durationMillis;
    private String sessionId;
    private int rewardPoints;
    private UserProfile user;
    private OwnProfile profile;
    private AppConfig settings;
    private LocationEntry location;
    private InviteConfig invite;
    private NotificationCounters stats;
    private Plan plan;

    @Override
    public void parse(JSONObject root) {
        // The balance attributes ("@points", "@limited", "@limit") are read first, from the same
        // root.
        super.parse(root);
        quota = root.optInt("@quota");
        usedCount = root.optInt("@usedCount");
        date = JsonUtils.getDate(root, "@date", ApiClient.DATE_TIME_FORMAT);
        // Seconds become milliseconds: 1800 gives 1,800,000. The 1000L keeps the product a long,
        // and a missing value gives 0.
        durationMillis = root.optLong("@sessionDuration") * 1000L;
        // Null, not an empty string, when the reply has no session id.
        sessionId = root.optString("@sessionId", null);
        rewardPoints = root.optInt("@rewardPoints");
        // user, profile, location and plan stay null when their key is absent, so callers must
        // check them.
        if (root.has("user")) {
            user = new UserProfile();
            JsonUtils.readChild(root, "user", user);
        }
        if (root.has("profile")) {
            profile = new OwnProfile();
            JsonUtils.readChild(root, "profile", profile);
        }
        // settings, invite and counters are always created, even when their key is absent, so
        // their getters never return null after parse.
        settings = new AppConfig();
        JsonUtils.readChild(root, "settings", settings);
        if (root.has("location")) {
            location = new LocationEntry();
            JsonUtils.readChild(root, "location", location);
        }
        invite = new InviteConfig();
        JsonUtils.readChild(root, "invite", invite);
        stats = new NotificationCounters();
        JsonUtils.readChild(root, "counters", stats);
        if (root.has("plan")) {
            plan = new Plan();
            JsonUtils.readChild(root, "plan", plan);
        }
    }

    /**
     * Null when the reply had no user.
     */
    public UserProfile getUser() {
        return user;
    }

    public OwnProfile getProfile() {
        return profile;
    }

    /**
     * Never null; defaults when the reply had no settings.
     */
    public AppConfig getSettings() {
        return settings;
    }

    public LocationEntry getLocation() {
        return location;
    }

    public InviteConfig getInvite() {
        return invite;
    }

    public NotificationCounters getStats() {
        return stats;
    }

    /**
     * Null without a subscription.
     */
    public Plan getPlan() {
        return plan;
    }

    public int getQuota() {
        return quota;
    }

    public int getUsedCount() {
        return usedCount;
    }

    /**
     * The server's clock when it answered; null when the reply did not say.
     */
    public Date getDate() {
        return date;
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getRewardPoints() {
        return rewardPoints;
    }
}
