package com.mellenia.dating;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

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
 * A photo full screen on PrivatePhotoActivity, from its local file or from its URL.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrivatePhotoTest {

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
}
