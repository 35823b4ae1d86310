/*
 * Keeps two sets of ids in memory and mirrors them to a preferences file named after the user id,
 * one string set per key. load replaces the memory copy with what is stored, and each trustContact
 * or allowPhoto adds one id and rewrites both sets. The two queries read memory only, so they see
 * nothing stored until load has run.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * The user's choices about incoming private photos: contacts whose photos open without asking,
 * and single photos already unlocked. Kept per user in shared preferences; load reads them.
 */
public class PrivacyRules implements Serializable {

    private final long userId;
    private final Set<Long> trustedContacts = new HashSet<>();
    private final Set<Long> allowedPhotos = new HashSet<>();

    public PrivacyRules(long userId) {
        this.userId = userId;
    }

    private SharedPreferences prefs(Context context) {
        // There is one file per user id: user 42 reads privacy_42, so switching users switches the
        // whole set of choices.
        return context.getSharedPreferences("privacy_" + userId, Context.MODE_PRIVATE);
    }

    private static void readIds(Set<String> stored, Set<Long> into) {
        // Clearing first makes load replace rather than merge, and a missing key leaves the set
        // empty.
        into.clear();
        if (stored == null) return;
        for (String id : stored) {
            try {
                // An entry that does not parse as a long is dropped, so a stored set of "7" and
                // "x" loads as {7}.
                into.add(Long.valueOf(id));
            } catch (NumberFormatException e) {
                // a broken entry is skipped
            }
        }
    }

    private static Set<String> writeIds(Set<Long> ids) {
        final Set<String> result = new HashSet<>();
        for (Long id : ids) result.add(String.valueOf(id));
        return result;
    }

    public void load(Context context) {
        final SharedPreferences prefs = prefs(context);
        readIds(prefs.getStringSet("contacts", null), trustedContacts);
        readIds(prefs.getStringSet("photos", null), allowedPhotos);
    }

    private void save(Context context) {
        // Both sets are written whole on every change; apply writes in the background while the
        // memory copy already holds the new id.
        prefs(context).edit()
                .putStringSet("contacts", writeIds(trustedContacts))
                .putStringSet("photos", writeIds(allowedPhotos))
                .apply();
    }

    public boolean isContactTrusted(long contactId) {
        return trustedContacts.contains(contactId);
    }

    public boolean isPhotoAllowed(long imageId) {
        return allowedPhotos.contains(imageId);
    }

    public void trustContact(Context context, long contactId) {
        trustedContacts.add(contactId);
        save(context);
    }

    public void allowPhoto(Context context, long imageId) {
        allowedPhotos.add(imageId);
        save(context);
    }
}
