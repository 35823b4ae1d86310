/*
 * Shows one Image, passed through the intent, in a single ImageView. onCreate first tries to
 * decode the image's local URI at screen size. If there is no URI or decoding returns null, it
 * shows any memory-cached loader for the cache key and then loads the URL. onDestroy clears the
 * load listener on the shown drawable.
 */
package com.mellenia.dating;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import app.args.ImageArgument;
import app.images.ImageLoader;
import app.view.ViewFinder;

import app.inbox.Image;

public class PrivatePhotoActivity extends BaseActivity {
    private static final ImageArgument photoKey = new ImageArgument("photo");
    private ImageView photoView;
    private Image image;

    public static void start(Context context, Image image) {
        Intent intent = new Intent(context, PrivatePhotoActivity.class);
        photoKey.put(intent, image);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.private_photo_activity);
        // start() must have put an Image. A null here would fail at getLocalUri.
        image = (Image) photoKey.get(getIntent());
        photoView = ViewFinder.find(this, R.id.photo);
        boolean bitmapShown = false;
        if (image.getLocalUri() != null) {
            // The display's width and height in pixels are the target size for the sampled decode.
            DisplayMetrics metrics = MediaUtils.getDisplayMetrics(this);
            Bitmap bitmap = MediaUtils.decodeSampledBitmap(
                    getContentResolver(), image.getLocalUri(), metrics.widthPixels, metrics.heightPixels);
            if (bitmap != null) {
                bitmapShown = true;
                photoView.setImageBitmap(bitmap);
            }
        }
        // This fallback runs when there is no local URI or the decode returned null.
        if (!bitmapShown) {
            if (image.getCacheKey() != null) {
                ImageLoader cached = App.getMemoryCache().get(image.getCacheKey());
                if (cached != null) {
                    // The cached loader is shown first, and the URL load below runs whether or not
                    // the cache had an entry.
                    MediaUtils.loadImage(photoView, cached);
                }
            }
            MediaUtils.loadImageUrl(photoView, image.getUrl());
        }
    }

    @Override
    protected void onDestroy() {
        Drawable drawable = photoView.getDrawable();
        // The listener is cleared before the screen is destroyed, so a load still in progress no
        // longer reports back to it.
        if (drawable instanceof ImageLoader) {
            ((ImageLoader) drawable).setLoadListener(null);
        }
        super.onDestroy();
    }

}
