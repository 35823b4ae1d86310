/*
 * Names each server endpoint by a constant that holds its path, and buildUrl appends that path to
 * a host to give the URL a request is sent to. Every path begins with a slash and is fixed when
 * the constant is created, so the same constant always yields the same path on a given host.
 */
package app.api;

/**
 * The server's endpoints, each a path under the API host.
 */
public enum Endpoint {
    /**
     * Constants are declared in alphabetical order of their names, and values() returns them in
     * this same order.
     */
    ADD_PHOTO_COMMENT_URL("/photos/comments/add"),
    ADD_POINTS_PURCHASED_V3_URL("/billing/v3/points/add"),
    ADD_WISH_URL("/wishes/add"),
    APP_PAUSE_URL("/app/pause"),
    APP_RESUME_URL("/app/resume"),
    ATTACH_PHOTO("/chat/photo"),
    BALANCE_URL("/billing/balance"),
    BLOCK_URL("/users/block"),
    C2DM_INSTALL_URL("/push/install"),
    C2DM_UPDATE_URL("/push/update"),
    CHAT_CHECK_READ("/chat/checkRead"),
    CHAT_CONTACTS_URL("/chat/contacts"),
    CHAT_DELETE_CONTACT_URL("/chat/contacts/delete"),
    CHAT_MESSAGES_URL("/chat/messages"),
    CHAT_READED_URL("/chat/read"),
    CHAT_SEND_AUDIO_URL("/chat/audio"),
    CHAT_SEND_URL("/chat/send"),
    CHAT_SEND_VIDEO_URL("/chat/video"),
    DIALOG_CONFIRM_URL("/dialogs/confirm"),
    FAVOURITES_ADD_URL("/favourites/add"),
    FAVOURITES_DEL_URL("/favourites/remove"),
    FAVOURITES_URL("/favourites"),
    FAVOURITES_WHO_ME("/favourites/whoMe"),
    FLIRTBUZZ_URL("/feed"),
    GIFTS_URL("/gifts"),
    GIVE_POINTS_PRICE_URL("/billing/givePointsPrice"),
    GUESTS_URL("/guests"),
    JOIN_WISH_URL("/wishes/join"),
    LIKERS_URL("/likers"),
    LIKE_URL("/like"),
    LOC_AUTOCOMPLETE_URL("/places/autocomplete"),
    LOC_CITIES_URL("/places/cities"),
    LOC_COUNTRIES_URL("/places/countries"),
    LOC_STATES_URL("/places/states"),
    LOC_UPDATE_URL("/places/update"),
    LOGIN_FB_URL("/login/facebook"),
    LOGIN_PHOTOS_URL("/login/photos"),
    LOGIN_URL("/login"),
    LOGOUT_URL("/logout"),
    LONG_POLL_URL("/poll"),
    LOOK_AT_ME_URL("/lookAtMe"),
    NEW_WISH_AROUND_PUSHES_URL("/wishes/aroundPushes"),
    NOTIFICATION_CONFIRM_URL("/notifications/confirm"),
    OPEN_MATCH_URL("/wantDate/openMatch"),
    ORDER_GIFT_URL("/gifts/order"),
    OWN_PROFILE_URL("/profile/own"),
    PAYMENT_ORDER_SERVICE_URL("/billing/services/order"),
    PAYMENT_SERVICE_PRICES_URL("/billing/services"),
    PHOTO_COMMENTS_URL("/photos/comments"),
    POINTS_PRICE_URL("/billing/points"),
    PROFILE_URL("/profile"),
    RECAPTCHA_CHAT_URL("/chat/recaptcha"),
    REGISTRATION_URL("/register"),
    REMOVE_ACCOUNT_URL("/account/remove"),
    REMOVE_PHOTO("/photos/remove"),
    REMOVE_PHOTO_COMMENT_URL("/photos/comments/remove"),
    REMOVE_WISH_URL("/wishes/remove"),
    REPORT_URL("/users/report"),
    RESTORE_PASSW_URL("/password/restore"),
    SAVE_PROFILE_URL("/profile/save"),
    SEARCH_URL("/search"),
    SET_NUM_OFFERS_URL("/offers/count"),
    UNBLOCK_URL("/users/unblock"),
    UNLIKE_URL("/unlike"),
    UPLOAD_PHOTO("/photos/upload"),
    USER_GIFTS_URL("/gifts/user"),
    WANT_DATE_LIKES_URL("/wantDate/likes"),
    WANT_DATE_LIST_URL("/wantDate/list"),
    WANT_DATE_MATCHES_URL("/wantDate/matches"),
    WANT_DATE_VOTE_URL("/wantDate/vote"),
    WISHES_AROUND_URL("/wishes/around");

    /**
     * A path relative to the host, always starting with a slash and never holding a scheme or
     * host.
     */
    private final String path;

    /**
     * Each constant passes its path exactly once here, and the field is final, so a path cannot
     * change at run time.
     */
    Endpoint(String path) {
        this.path = path;
    }

    /**
     * The same path that buildUrl appends, without any host.
     */
    public String getPath() {
        return path;
    }

    /**
     * The endpoint's URL on a host given as scheme and authority, such as https://example.com.
     */
    public String buildUrl(String host) {
        return host + path;
    }
}
