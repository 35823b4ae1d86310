/*
 * Callback with one method that receives a loaded UserProfile.
 */
package app.ui;

import app.inbox.UserProfile;

public interface ProfileListener {

    void onUserLoaded(UserProfile user);
}
