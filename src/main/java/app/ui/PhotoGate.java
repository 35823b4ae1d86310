package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.mellenia.dating.App;
import com.mellenia.dating.PrivatePhotoActivity;
import com.mellenia.dating.R;

import app.inbox.Image;
import app.inbox.UserProfile;

/**
 * Asks before an incoming private photo opens. The user opens this photo only, or trusts the
 * contact so that its photos open without asking from now on; either choice is stored in the
 * session's privacy rules.
 */
public class PhotoGate {

    public static void show(final FragmentActivity activity, final Image image, final UserProfile contact) {
        // The choice is saved through the application context, not through the activity.
        final Context appContext = activity.getApplicationContext();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.private_photo_title);
        builder.setMessage(activity.getString(R.string.private_photo_question, contact.getName()));
        builder.setPositiveButton(R.string.private_photo_open, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only this image id is unlocked; other photos from the same contact still ask.
                App.getInstance().getSessionState().getPrivacyRules().allowPhoto(appContext, image.getId());
                PrivatePhotoActivity.start(activity, image);
            }
        });
        builder.setNeutralButton(R.string.private_photo_trust, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This stores the contact id, not the image id, so the photo is not added to the
                // allowed photos as well.
                App.getInstance().getSessionState().getPrivacyRules().trustContact(appContext, contact.getId());
                PrivatePhotoActivity.start(activity, image);
            }
        });
        // Cancel stores no choice and opens nothing.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
