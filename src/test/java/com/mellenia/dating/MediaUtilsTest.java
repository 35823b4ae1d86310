package com.mellenia.dating;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The sampled decode of a picked photo: halved while both halves stay above the asked size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaUtilsTest {

    /**
     * Both bounds get the same asked size, so the photo must fit a square. Every call rewrites the
     * same picked file, so each decode reads only the picture just written.
     */
    private static Bitmap decode(int width, int height, int asked) throws Exception {
        return MediaUtils.decodeSampledBitmap(RuntimeEnvironment.getApplication().getContentResolver(),
                PhotosTest.pictureFile(width, height), asked, asked);
    }

    @Test
    public void aLargePhotoIsHalvedUntilAHalfWouldReachTheAskedSize() throws Exception {
        // 3200x2400 halves to 1600x1200, then to 800x600. The next half, 400x300, would put the
        // height at exactly 300, so it is not taken.
        final Bitmap bitmap = decode(3200, 2400, 300);
        assertEquals(800, bitmap.getWidth());
        assertEquals(600, bitmap.getHeight());
        // A half exactly the asked size is not taken: 1200 stops at 600, not 300.
        assertEquals(600, decode(1200, 1200, 300).getWidth());
        // Both sides must stay above it: a narrow photo is not halved.
        assertEquals(180, decode(2000, 180, 100).getHeight());
    }
}
