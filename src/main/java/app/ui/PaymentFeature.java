/*
 * Lists the paid features. Each has a numeric id, a server key that purchase options are matched
 * against, and string and icon resources for its title, icon and description.
 */
package app.ui;

import com.mellenia.dating.R;

public enum PaymentFeature {

    VIEW_GUESTS(1, "ViewGuests", R.string.view_guests_title, R.drawable.check_out_icon, R.string.view_guests_text),
    VIEW_FAV_ME(2, "ViewWhoFavMe", R.string.view_fav_me_title, R.drawable.favourites_icon, R.string.view_fav_me_text),
    /**
     * A resource value of 0 means the feature has no such resource; here it has no icon.
     */
    LOOK_AT_ME(3, "LookAtMe", R.string.look_at_me_title, 0, R.string.look_at_me_text),
    WINK_BOMB(4, "WinkBomb", R.string.wink_bomb, R.drawable.wink_bomb_icon, R.string.wink_bomb),
    VIEW_LIKES_ME_WANT_DATE(5, "ViewWhoLikesMe", R.string.who_want_date_me, R.drawable.favourites_icon, R.string.view_want_date_me_text),
    OPEN_WANT_DATE_MATCH(6, "EncounterOpenMatch", R.string.open_match_title, R.drawable.favourites_icon, R.string.open_match_text),
    /**
     * These three features carry no display resources at all, only an id and a key.
     */
    CHECK_MESSAGE_READ(7, "CheckMessageStatus", 0, 0, 0),
    ADMOB_TARIFF(8, "admobTariff", 0, 0, 0),
    FEATURE_ME(9, "FeatureMe", 0, 0, 0),
    VIEW_LIKERS(10, "ViewLikers", R.string.who_likes_me, R.drawable.favourites_icon, R.string.view_likes_me_text),
    PREMIUM(11, "premium", R.string.premium_title, R.drawable.ng_premium_icon, R.string.premium_header_off);

    /**
     * PaymentListAdapter compares this key to option service keys without regard to case.
     */
    private final String key;
    private final int iconRes;
    private final int id;
    private final int titleRes;
    private final int textRes;

    PaymentFeature(int id, String key, int titleRes, int iconRes, int textRes) {
        this.id = id;
        this.key = key;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.textRes = textRes;
    }

    public String getKey() {
        return key;
    }

    public int getTextRes() {
        return textRes;
    }

    public int getTitleRes() {
        return titleRes;
    }
}
