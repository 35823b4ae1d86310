package app.ui;

import app.inbox.RegistrationData;
import app.inbox.ServiceOption;
import app.inbox.UserProfile;

import com.mellenia.dating.App;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app state kept across screens and saved with the activity state: known contacts by id,
 * the users of the open gallery, the registration data of a login in progress, the screen a push
 * notification asked for, and the flags that tell screens to reload.
 */
public class AppState implements Serializable {

    /**
     * Not serialized as a map: saveContacts copies it into savedContacts, restoreContacts back.
     */
    private transient Map<Long, UserProfile> contacts = new HashMap<>();
    /**
     * Filled only between saveContacts and restoreContacts; null at other times.
     */
    private ArrayList<UserProfile> savedContacts;
    private ArrayList<UserProfile> galleryUsers;
    private RegistrationData registrationData;

    private String pendingScreen;
    private long pendingUserId;

    private boolean restored;
    private boolean invalidated;
    private boolean needRefresh;
    private boolean favoritesDirty;
    private boolean flirtsPending;
    private boolean giftsUpdated;
    private boolean chatRequested;
    private boolean lookAtMeSeen;

    public void addContact(UserProfile contact) {
        // A later profile with the same id replaces the earlier one.
        contacts.put(contact.getId(), contact);
    }

    /**
     * Null for a contact no screen has seen yet.
     */
    public UserProfile getContact(long id) {
        return contacts.get(id);
    }

    /**
     * Call this before the state is serialized. Otherwise the contacts are lost along with the
     * transient map.
     */
    public void saveContacts() {
        savedContacts = new ArrayList<>(contacts.values());
    }

    /**
     * After deserialization the transient map is null, because field initializers do not run. This
     * rebuilds it, so it must run before addContact, getContact or clearFlags.
     */
    public void restoreContacts() {
        contacts = new HashMap<>();
        // With no saved copy, the map starts empty.
        if (savedContacts != null)
            for (UserProfile contact : savedContacts)
                contacts.put(contact.getId(), contact);
        // The copy is dropped so it is not kept or saved again next to the live map.
        savedContacts = null;
    }

    public List<UserProfile> getGalleryUsers() {
        return galleryUsers;
    }

    public void setGalleryUsers(ArrayList<UserProfile> users) {
        this.galleryUsers = users;
    }

    public RegistrationData getRegistrationData() {
        return registrationData;
    }

    public void setRegistrationData(RegistrationData data) {
        this.registrationData = data;
    }

    public boolean isRestored() {
        return restored;
    }

    public void setRestored(boolean restored) {
        this.restored = restored;
    }

    /**
     * After a login: nothing is flagged from the last user.
     */
    public void clearFlags() {
        // The pending route is kept: LogoActivity sets it before the login that clears the flags.
        needRefresh = favoritesDirty = flirtsPending = giftsUpdated = chatRequested = lookAtMeSeen = false;
        // The previous user's contacts and gallery must not carry over to the next login. The
        // invalidated, restored and registration data are left as they are.
        contacts.clear();
        galleryUsers = null;
    }

    public String getPendingScreen() {
        return pendingScreen;
    }

    public void setPendingScreen(String screen) {
        this.pendingScreen = screen;
    }

    public long getPendingUserId() {
        return pendingUserId;
    }

    public void setPendingUserId(long userId) {
        this.pendingUserId = userId;
    }

    /**
     * Set when screens must build their lists anew (a new login, a new chat).
     */
    public boolean isInvalidated() {
        return invalidated;
    }

    public void setInvalidated(boolean invalidated) {
        this.invalidated = invalidated;
    }

    /**
     * Set when a paid service changed what the user may see, so data shown must be fetched again.
     */
    public boolean needsReload() {
        return needRefresh;
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    public boolean isFavoritesDirty() {
        return favoritesDirty;
    }

    public void setFavoritesDirty(boolean favoritesDirty) {
        this.favoritesDirty = favoritesDirty;
    }

    public void setFlirtsPending(boolean flirtsPending) {
        this.flirtsPending = flirtsPending;
    }

    public void setGiftsUpdated(boolean giftsUpdated) {
        this.giftsUpdated = giftsUpdated;
    }

    public void setChatRequested(boolean chatRequested) {
        this.chatRequested = chatRequested;
    }

    public void setLookAtMeSeen(boolean lookAtMeSeen) {
        this.lookAtMeSeen = lookAtMeSeen;
    }

    /**
     * The lowest price of the look-at-me service among the session's service options; 0 before
     * they have loaded.
     */
    public int getLookAtMePrice() {
        // The list is raw: every element must be a ServiceOption, or the cast below throws.
        final List items = App.getInstance().getSessionState().getItems();
        int price = 0;
        if (items != null)
            for (Object item : items) {
                final ServiceOption option = (ServiceOption) item;
                // The key is compared ignoring case, and the lowest match wins: prices 30, 20 and
                // 50 give 20.
                if (PaymentFeature.LOOK_AT_ME.getKey().equalsIgnoreCase(option.getServiceKey())
                        && (price == 0 || option.getPrice() < price))
                    price = option.getPrice();
            }
        return price;
    }
}
