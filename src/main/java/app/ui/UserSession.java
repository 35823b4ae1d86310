/*
 * Holds the state of one login, filled in two steps: loadSession copies user, limits, quota, clock
 * offset, settings, counters and plan from a SessionRequest, and loadItems copies price lists from
 * a PaymentPricesRequest. Callers then adjust counters through the setters and the add, consume
 * and decrease methods. The session counts as active only after loadSession and until startMillis
 * plus the loaded duration, and startMillis comes from setStartMillis, not from the load. The
 * object is Serializable; refreshing is transient, so it reads back as false.
 */
package app.ui;

import app.api.Plan;
import app.api.SearchParams;
import app.inbox.OwnProfile;
import app.inbox.AppConfig;
import app.inbox.InviteConfig;
import app.inbox.LocationEntry;
import app.inbox.NotificationCounters;
import app.inbox.UserProfile;
import app.requests.BalanceRequest;
import app.requests.PaymentPricesRequest;
import app.requests.SessionRequest;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Per-login session state. reset() clears the login data but keeps user, plan, history, stats,
 * offerwall, privacyRules and searchQuery, so those stay until the next load replaces them.
 */
public class UserSession implements Serializable {

    private long startMillis;
    private long durationMillis;

    private String sessionId;
    private long serverOffsetMillis;
    private UserProfile user;
    private boolean hasLimit;
    private int limit;
    private int quota;
    private int usedCount;
    private int rewardPoints;
    private List items;
    private List history;
    private List filters;
    private AppConfig settings;
    private LocationEntry location;
    private InviteConfig invite;

    private Offerwall offerwall;
    private PrivacyRules privacyRules;
    private String searchQuery;
    /**
     * Starts as an empty counter set so the count getters have an object before any load;
     * loadSession replaces it with the request's counters.
     */
    private NotificationCounters stats = new NotificationCounters();
    private boolean adsEnabled = true;
    private OwnProfile profile;
    /**
     * True until loadSession runs and again after reset; isSessionActive is false while it holds.
     */
    private boolean fresh = true;
    private Plan plan;
    private SearchParams searchParams;
    private int unreadCount;

    private transient boolean refreshing;

    public UserSession() {
    }

    /**
     * Offset is local time minus server time; with a local clock at 10,000 and server time 9,000
     * the offset is 1,000, so toServerTime(20,000) gives 19,000.
     */
    private void updateOffset(Date serverTime) {
        this.serverOffsetMillis = new Date().getTime() - serverTime.getTime();
    }

    public Plan getPlan() {
        return plan;
    }

    public String getSessionId() {
        return sessionId;
    }

    public List getHistory() {
        return history;
    }

    /**
     * Throws instead of returning null; isGuest checks the same field without throwing.
     */
    public UserProfile getUser() {
        UserProfile result = user;
        if (result == null) {
            throw new IllegalStateException("User is null!");
        }
        return result;
    }

    /**
     * Returns the stats' new enc-likes counter.
     */
    public int getStatsCount() {
        return stats.getEncLikesNew();
    }

    public OwnProfile getProfile() {
        return profile;
    }

    /**
     * Adds diff as given, with no bound applied.
     */
    public void addUsedCount(int diff) {
        usedCount += diff;
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public boolean isSessionActive() {
        long now = System.currentTimeMillis();
        // Example: start 1,000 and duration 60,000 keep it active until just before 61,000; after
        // reset both are 0 and fresh is true.
        return !fresh && now < startMillis + durationMillis;
    }

    public boolean isGuest() {
        return user == null;
    }

    public long toServerTime(long timestamp) {
        // Converts a local timestamp to server time by removing the stored offset.
        return timestamp - serverOffsetMillis;
    }

    public long getServerTime() {
        // Current server time estimated from the local clock and the last stored offset.
        return System.currentTimeMillis() - serverOffsetMillis;
    }

    public void setInvite(InviteConfig invite) {
        this.invite = invite;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }

    public void setAdsEnabled(boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
    }

    public void setUsedCount(int usedCount) {
        this.usedCount = usedCount;
    }

    public void setQuota(int quota) {
        this.quota = quota;
    }

    public void setRewardPoints(int rewardPoints) {
        this.rewardPoints = rewardPoints;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setFilters(List filters) {
        this.filters = filters;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public void setPlan(Plan plan) {
        this.plan = plan;
    }

    public void setUser(UserProfile user) {
        if (user == null) {
            throw new IllegalArgumentException("User can't be null!");
        }
        this.user = user;
    }

    public void setProfile(OwnProfile profile) {
        this.profile = profile;
    }

    /**
     * A request that is not limited leaves hasLimit and limit as they were.
     */
    public void applyLimits(BalanceRequest request) {
        if (request.isLimited()) {
            hasLimit = true;
            limit = request.getLimit();
        }
    }

    /**
     * Besides the fields the class comment lists, searchParams and unreadCount also survive;
     * adsEnabled returns to its default of true.
     */
    public void reset() {
        startMillis = durationMillis = 0;
        sessionId = null;
        fresh = true;
        serverOffsetMillis = 0;
        hasLimit = false;
        limit = 0;
        items = filters = null;
        settings = null;
        location = null;
        invite = null;
        quota = 0;
        usedCount = 0;
        profile = null;
        rewardPoints = 0;
        adsEnabled = true;
    }

    public void consumeQuota(int count) {
        // Subtracts as given: quota 3 minus 5 gives -2.
        quota -= count;
    }

    public void loadSession(SessionRequest request) {
        // Runs first so a null user throws IllegalArgumentException before any other field
        // changes.
        setUser(request.getUser());
        if (request.isLimited()) {
            hasLimit = true;
            limit = request.getLimit();
        }
        quota = request.getQuota();
        usedCount = request.getUsedCount();
        Date serverTime = request.getDate();
        // Without a server date the previous offset is kept.
        if (serverTime != null) {
            updateOffset(serverTime);
        }
        durationMillis = request.getDurationMillis();
        sessionId = request.getSessionId();
        // Marks the session loaded; isSessionActive still needs startMillis to be set.
        fresh = false;
        invite = request.getInvite();
        settings = request.getSettings();

        location = request.getLocation();
        if (location != null) {
            // The location takes the settings' cities version, so settings must be non-null here
            // and below, where the ads flag is read.
            location.setCitiesVersion(settings.getCitiesVersion());
        }

        stats = request.getStats();
        plan = request.getPlan();
        profile = request.getProfile();
        rewardPoints = request.getRewardPoints();
        // Ads are on exactly when the settings flag is off.
        adsEnabled = !settings.isAppodealEnabled();

        // A new offerwall and privacy rules are built on every load; the rules are keyed on the
        // loaded user's id.
        offerwall = new Offerwall();
        offerwall.configure(settings);
        // getUser cannot throw here because setUser ran at the start of this method.
        privacyRules = new PrivacyRules(getUser().getId());
    }

    public void loadItems(PaymentPricesRequest request) {
        items = request.getItems();
        history = request.getHistory();
        // searchQuery takes the request's version value.
        searchQuery = request.getVersion();
    }

    public AppConfig getSettings() {
        return settings;
    }

    public NotificationCounters getStats() {
        return stats;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public int getEncLikes() {
        return stats.getEncLikes();
    }

    public int getEncMatches() {
        return stats.getEncMatches();
    }

    public int getEncMatchesNew() {
        return stats.getEncMatchesNew();
    }

    public int getFavsMe() {
        return stats.getFavsMe();
    }

    public int getFavsMeNew() {
        return stats.getFavsMeNew();
    }

    public int getGuests() {
        return stats.getGuests();
    }

    public int getGuestsNew() {
        return stats.getGuestsNew();
    }

    public int getLikers() {
        return stats.getLikers();
    }

    public int getLikersNew() {
        return stats.getLikersNew();
    }

    public int getUsedCount() {
        return usedCount;
    }

    public int getQuota() {
        return quota;
    }

    public int getRewardPoints() {
        return rewardPoints;
    }

    public Offerwall getOfferwall() {
        return offerwall;
    }

    public int getLimit() {
        return limit;
    }

    public List getFilters() {
        return filters;
    }

    public List getItems() {
        return items;
    }

    public PrivacyRules getPrivacyRules() {
        return privacyRules;
    }

    public LocationEntry getLocation() {
        return location;
    }

    public boolean isLimited() {
        return hasLimit;
    }

    public SearchParams getSearchParams() {
        return searchParams;
    }

    public void setSearchParams(SearchParams searchParams) {
        this.searchParams = searchParams;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * Messages read in a chat leave the count; it does not go below zero.
     */
    public void decreaseUnread(int count) {
        // Example: 3 unread minus 5 gives 0.
        unreadCount = Math.max(0, unreadCount - count);
    }
}
