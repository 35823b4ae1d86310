package app.api;

import android.content.Context;

import java.util.Locale;

import app.inbox.AppConfig;
import app.inbox.UserProfile;

/**
 * The session's search filter, set up for the logged-in user at login.
 */
public class SearchParams extends SearchFilter {

    /**
     * 0 until set. It is kept here, not in SearchFilter.
     */
    private long countryId;

    /**
     * The filter starts from the defaults of SearchFilter; no session setting changes them.
     */
    public SearchParams(AppConfig config) {
    }

    /**
     * Looks for the other gender (any gender for a user without one), users interested in the
     * user's own gender, of an age within five years of the user's (18 at least), in miles in the
     * US.
     */
    public void init(Context context, UserProfile user) {
        // A user's placeholder picture is the one of the user's gender.
        final Gender own = user.getPlaceholder();
        // Looks for the other gender; any other value, null included, searches both.
        if (own == Gender.MAN) {
            setGender(Gender.WOMAN);
        } else if (own == Gender.WOMAN) {
            setGender(Gender.MAN);
        } else {
            setGender(Gender.BOTH);
        }
        // The user's own gender, so results are users looking for someone like this user.
        setInterestedIn(own);
        final int age = user.getAge();
        // An age of 0 or less counts as unknown and keeps the default range of 18 to 80.
        if (age > 0) {
            // Example: age 30 gives 25 to 35. Age 20 gives 18 to 25, because the lower bound never
            // drops below 18.
            setAgeFrom(Math.max(18, age - 5));
            setAgeTo(Math.max(18, age + 5));
        }
        final Locale locale = context.getResources().getConfiguration().locale;
        // Only the locale's country decides, so en_US and es_US both give miles.
        setDistanceUnit("US".equals(locale.getCountry()) ? "mi" : "km");
    }

    public long getCountryId() {
        return countryId;
    }

    public void setCountryId(long countryId) {
        this.countryId = countryId;
    }
}
