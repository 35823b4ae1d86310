/*
 * Robolectric tests against the seeded server ServerTest provides, which drive the photo screens
 * through AppDriver after logging in with ProfileTest.loginAs. show opens PrivatePhotoActivity for
 * one Image and returns its photo view. openClarasPhoto moves from Clara's photo grid into the
 * pager at one photo. removeButtonOf and comment work on the comment list under that pager. The
 * comment test needs a fixed order: Ben comments first, then David logs in and must see that
 * comment before adding and removing his own.
 */
package com.mellenia.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.inbox.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;


/**
 * A photo full screen on PrivatePhotoActivity, from its local file or from its URL; a user's
 * photos in PhotoGalleryFragment's grid, then paged, with the comments on the photo shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewTest extends ServerTest {

    /**
     * The Image is started with the application context, and the activity that start launched is
     * picked up through AppDriver.follow. The photo view is returned as it is, so a remote
     * drawable may not be there yet.
     */
    private static ImageView show(Image image) {
        PrivatePhotoActivity.start(RuntimeEnvironment.getApplication(), image);
        return AppDriver.follow(PrivatePhotoActivity.class).findViewById(R.id.photo);
    }

    @Test
    public void thePhotoIsShownFromItsFileOrFromItsUrl() throws Exception {
        // pictureFile writes a 400 by 300 PNG, so an intrinsic width of 400 shows the picture was
        // decoded at its own size. The check runs at once, with no wait.
        final ImageView local = show(new Image(PhotosTest.pictureFile(400, 300)));
        assertEquals(400, local.getDrawable().getIntrinsicWidth());

        ProfileTest.loginAs("david", "david123");
        // The logged-in user's first photo is taken from the session, so the picture comes from
        // the server through its URL.
        final ImageView remote = show(App.getInstance().getSessionState().getUser().getPhotos().get(0));
        // The download does not finish on this thread, so the test polls. A null drawable, or one
        // of zero width, counts as not yet loaded.
        AppDriver.waitUntil("the photo from the server", () -> {
            final Drawable drawable = remote.getDrawable();
            return drawable != null && drawable.getIntrinsicWidth() > 0;
        });
    }

    /** Clara's photos (the grid) opened at the given one (the pager). */
    private static UserActivity openClarasPhoto(int index) {
        // User 3 is opened straight on the photos fragment.
        UserActivity.start(RuntimeEnvironment.getApplication(), 3, UserActivity.FragmentTag.PHOTOS);
        final UserActivity screen = AppDriver.follow(UserActivity.class);
        final GridView grid = screen.findViewById(R.id.grid);
        // A count of three matches Clara's three photos; clicking before the adapter is filled
        // would have no item to open.
        AppDriver.waitUntil("Clara's photos", () -> grid != null && grid.getAdapter() != null
                && grid.getAdapter().getCount() == 3);
        // The position and id are both the index, so index 1 opens the second tile.
        grid.performItemClick(null, index, index);
        // The pager is looked up again on each poll, because it is only in the layout after the
        // click.
        AppDriver.waitUntil("the pager", () -> screen.findViewById(R.id.photos_pager) != null);
        return screen;
    }

    @Test
    public void aUsersPhotosArePagedFromTheirGrid() throws Exception {
        ProfileTest.loginAs("david", "david123");
        final UserActivity screen = openClarasPhoto(1);
        final ViewPager pager = screen.findViewById(R.id.photos_pager);
        // Pager items count from 0 while the counter counts from 1, so item 1 shows "2/3".
        AppDriver.waitUntil("the second photo", () -> pager.getCurrentItem() == 1
                && AppDriver.screenText(screen).contains("2/3"));
        // Paging straight to item 2 moves the counter to "3/3" without another grid click.
        pager.setCurrentItem(2);
        AppDriver.waitUntil("the third photo", () -> AppDriver.screenText(screen).contains("3/3"));
    }

    /** The remove button of the shown comment with that text, or null when none is shown. */
    private static View removeButtonOf(UserActivity screen, String text) {
        // Only rows the list has laid out as children are checked, so a comment that is not on
        // screen gives null, just as a removed one does.
        final ListView list = screen.findViewById(R.id.comments);
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            // The row's text must equal the comment exactly; a partial match does not count.
            if (text.equals(((TextView) row.findViewById(R.id.text)).getText().toString())) {
                return row.findViewById(R.id.remove);
            }
        }
        return null;
    }

    /**
     * Types the text, sends it, and returns only once the comment has a row and no "Sending" is
     * left on screen.
     */
    private static void comment(UserActivity screen, String text) {
        AppDriver.type(screen, R.id.comment_text, text);
        AppDriver.click(screen, R.id.send);
        AppDriver.waitUntil("the comment stored", () -> removeButtonOf(screen, text) != null
                && !AppDriver.screenText(screen).contains("Sending"));
    }

    @Test
    public void commentsOnAPhotoAreListedAddedAndOnlyOnesOwnRemoved() throws Exception {
        // Ben comments on Clara's third photo, so David later sees a comment that is not his own.
        ProfileTest.loginAs("ben", "ben123");
        comment(openClarasPhoto(2), "Lovely view");

        ProfileTest.loginAs("david", "david123");
        final UserActivity screen = openClarasPhoto(2);
        AppDriver.waitUntil("Ben's comment", () -> removeButtonOf(screen, "Lovely view") != null);
        // The row of another user's comment keeps its remove button, but hidden with GONE.
        assertEquals(View.GONE, removeButtonOf(screen, "Lovely view").getVisibility());
        comment(screen, "Where is that?");
        AppDriver.screenshot(screen, new java.io.File("target/photo-comments.png"));
        // David's own comment has a usable remove button.
        removeButtonOf(screen, "Where is that?").performClick();
        // Both parts are needed: the own comment is gone, and Ben's comment, which David may not
        // remove, is still listed.
        AppDriver.waitUntil("the own comment removed", () -> removeButtonOf(screen, "Where is that?") == null
                && removeButtonOf(screen, "Lovely view") != null);
        assertFalse(AppDriver.screenText(screen).contains("Where is that?"));
    }
}
