package com.mellenia.dating;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import app.inbox.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * A photo full screen on PrivatePhotoActivity, from its local file or from its URL; a user's
 * photos in PhotoGalleryFragment's grid, then paged.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static ImageView show(Image image) {
        PrivatePhotoActivity.start(RuntimeEnvironment.getApplication(), image);
        return AppDriver.follow(PrivatePhotoActivity.class).findViewById(R.id.photo);
    }

    @Test
    public void thePhotoIsShownFromItsFileOrFromItsUrl() throws Exception {
        final ImageView local = show(new Image(PhotosTest.pictureFile(400, 300)));
        assertEquals(400, local.getDrawable().getIntrinsicWidth());

        ProfileTest.loginAs("david", "david123");
        final ImageView remote = show(App.getInstance().getSessionState().getUser().getPhotos().get(0));
        AppDriver.waitUntil("the photo from the server", () -> {
            final Drawable drawable = remote.getDrawable();
            return drawable != null && drawable.getIntrinsicWidth() > 0;
        });
    }

    @Test
    public void aUsersPhotosArePagedFromTheirGrid() throws Exception {
        ProfileTest.loginAs("david", "david123");
        UserActivity.start(RuntimeEnvironment.getApplication(), 3, UserActivity.FragmentTag.PHOTOS);
        final UserActivity screen = AppDriver.follow(UserActivity.class);
        final GridView grid = screen.findViewById(R.id.grid);
        AppDriver.waitUntil("Clara's photos", () -> grid != null && grid.getAdapter() != null
                && grid.getAdapter().getCount() == 3);
        grid.performItemClick(null, 1, 1);
        AppDriver.waitUntil("the pager", () -> screen.findViewById(R.id.photos_pager) != null);
        final ViewPager pager = screen.findViewById(R.id.photos_pager);
        AppDriver.waitUntil("the second photo", () -> pager.getCurrentItem() == 1
                && AppDriver.screenText(screen).contains("2/3"));
        pager.setCurrentItem(2);
        AppDriver.waitUntil("the third photo", () -> AppDriver.screenText(screen).contains("3/3"));
    }
}
