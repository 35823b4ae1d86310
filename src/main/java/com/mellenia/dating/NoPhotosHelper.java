package com.mellenia.dating;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Answers the long poll's "no photos" notice: asks the user to add a photo and opens the photo
 * chooser on yes.
 */
public final class NoPhotosHelper {

    private NoPhotosHelper() {
    }

    public static void show(final BaseActivity activity) {
        // A finishing activity gets no dialog, as its window is going away.
        if (activity.isFinishing())
            return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.no_photos_title)
                .setMessage(R.string.no_photos_text)
                .setPositiveButton(R.string.add_photo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AddPhotoDialog.openChooser(activity);
                    }
                })
                .setNegativeButton(R.string.later, null)
                .show();
    }
}
