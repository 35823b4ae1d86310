package app.inbox;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiClient;
import app.api.SearchFilter;

/**
 * What a login, a registration or a password reset sends as its JSON body: {@code {"login":
 * "...", "password": "...", "uid": "...", "secret": "...", "language": "en", "fbToken": "...",
 * "birthday": "yyyy-MM-dd", "gender": 1, "searchGender": 2}}; a key is left out while its value
 * is unset. The genders are {@link app.api.Gender} values taken from the filter: the user's own
 * gender is the one the searched users are interested in.
 */
public class RegistrationData implements Serializable {

    private String login;
    private String password;
    private String uid;
    private String secret;
    private String language;
    private String fbToken;
    private Date birthday;
    /**
     * Only toJson reads this, and it takes both genders from it.
     */
    private SearchFilter filter;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The id of this install.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * The app's secret (its hash_secret resource), sent along so the server knows the app.
     */
    public void setSecret(String secret) {
        this.secret = secret;
    }

    /**
     * The language of a new account.
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    public void setFbToken(String fbToken) {
        this.fbToken = fbToken;
    }

    /**
     * The birthday given along with a Facebook token when Facebook did not tell it.
     */
    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    /**
     * The genders of a new account, given when Facebook did not tell them.
     */
    public void setFilter(SearchFilter filter) {
        this.filter = filter;
    }

    /**
     * Every key is optional: an unset field adds nothing, so the same object can serve a login, a
     * registration or a reset.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        // putOpt skips a null value. A field never set is left out rather than sent as null.
        json.putOpt("login", login);
        json.putOpt("password", password);
        json.putOpt("uid", uid);
        json.putOpt("secret", secret);
        json.putOpt("language", language);
        json.putOpt("fbToken", fbToken);
        // The birthday goes out as a date string in ApiClient.DATE_FORMAT, the same format
        // UserProfile reads "@birthday" with.
        if (birthday != null) {
            json.put("birthday", ApiClient.DATE_FORMAT.format(birthday));
        }
        // Both genders are sent together, or neither.
        if (filter != null) {
            // These two keys are crossed. "gender", the account's own, is the filter's
            // interested-in value, and "searchGender" is the filter's gender. Swapping the two
            // lines would swap the sex of the new account.
            json.put("gender", filter.getInterestedIn().getValue());
            json.put("searchGender", filter.getGender().getValue());
        }
        return json;
    }
}
