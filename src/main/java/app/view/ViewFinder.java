/*
 * Each overload casts the found view to the type the caller assigns it to; a wrong type fails with
 * ClassCastException at that assignment, and an id not found gives null.
 */
package app.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/**
 * findViewById with the result typed by the assignment, so callers need no cast.
 */
public final class ViewFinder {

    private ViewFinder() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View parent, int id) {
        return (T) parent.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(Dialog dialog, int id) {
        return (T) dialog.findViewById(id);
    }
}
