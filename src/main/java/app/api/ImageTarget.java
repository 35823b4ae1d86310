package app.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.executor.FifoPriorityThreadPoolExecutor;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.squareup.okhttp.Request;

import app.images.ImageLoader;
import app.images.MemoryCache;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

/**
 * Shows images from URLs in views. Glide fetches and decodes them (with the API session cookie,
 * so private photos load too) on its own worker threads and disk cache; each result becomes an
 * ImageLoader drawable kept in the MemoryCache. A view shows only the last image asked for it,
 * and only while its position tag is the one it had when asking. A progress bar stored in the
 * view under the wait tag is hidden once the image is shown.
 */
public class ImageTarget {

    private final Context context;
    private final MemoryCache memoryCache;
    private final int positionTagId;
    private final int waitTagId;
    /**
     * The last image asked for each view. Weak keys let a view that is gone from the screen be
     * collected with its entry.
     */
    private final Map<View, ImageLoader> pending = new WeakHashMap<>();
    private ApiClient apiClient;

    public ImageTarget(Context context, MemoryCache memoryCache, int threads, long diskCacheBytes,
            int positionTagId, int waitTagId) {
        // The application context, so the process-wide Glide setup and this object keep no
        // activity alive.
        this.context = context.getApplicationContext();
        this.memoryCache = memoryCache;
        this.positionTagId = positionTagId;
        this.waitTagId = waitTagId;
        // Glide is set up once per process: a second ImageTarget keeps the first one's thread
        // count and disk size, and its own are ignored.
        if (!Glide.isSetup()) {
            // The size is cast to int, so more than 2147483647 bytes wraps around.
            Glide.setup(new GlideBuilder(this.context)
                    .setDiskCache(new InternalCacheDiskCacheFactory(this.context, (int) diskCacheBytes))
                    .setResizeService(new FifoPriorityThreadPoolExecutor(threads)));
        }
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * Shows the image at url in target (an ImageView, or any view as its background), from the
     * memory cache when it is there. largeSize asks for a screen-sized image, otherwise a third of
     * the screen width is enough.
     */
    public void displayUrl(String url, final View target, boolean largeSize) {
        // A memory hit is shown at once, without a fade.
        ImageLoader cached = memoryCache.get(url);
        if (cached != null) {
            display(target, cached, false);
            return;
        }
        // Taken now and compared on arrival, so a recycled view that shows another item by then is
        // not overwritten.
        final Object position = target.getTag(positionTagId);
        final ImageLoader image = new ImageLoader(url);
        // The earlier request for this view loses its listener and can no longer display, but its
        // download still completes and fills the cache.
        ImageLoader previous = pending.put(target, image);
        if (previous != null) {
            previous.setLoadListener(null);
        }
        image.setLoadListener(new ImageLoader.LoadListener() {
            @Override
            public void onImageLoaded(ImageLoader loader) {
                // Cleared first, so the listener fires once and no longer holds the view.
                loader.setLoadListener(null);
                // Another request for this view since then makes this result stale.
                if (pending.get(target) == loader) {
                    pending.remove(target);
                    if (Objects.equals(position, target.getTag(positionTagId))) {
                        display(target, loader, true);
                    }
                }
            }
        });

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // On a 1080 by 1920 screen, a large image asks for 1920 and a small one for 360; the max
        // with 1 keeps the size positive.
        int size = Math.max(metrics.widthPixels, metrics.heightPixels);
        if (!largeSize) {
            size = Math.max(metrics.widthPixels / 3, 1);
        }
        // The application context ties the load to the app's lifetime rather than an activity's.
        Glide.with(context).load(new GlideUrl(url, sessionHeaders())).asBitmap()
                .into(new SimpleTarget<Bitmap>(size, size) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                        // Cached even when its view has moved on, so a later request for the url
                        // is a memory hit.
                        image.setBitmap(bitmap);
                        memoryCache.put(image.getUrl(), image);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        // Only the current request hides the progress bar; the view keeps what it
                        // showed before.
                        if (pending.get(target) == image) {
                            pending.remove(target);
                            hideWait(target);
                        }
                    }
                });
    }

    /**
     * Shows an image already loaded (or still loading) in target; fade cross-fades from what the
     * view showed before.
     */
    public void display(View target, ImageLoader image, boolean fade) {
        // A loaded image is shown through its own copy, so views of other sizes sharing the
        // bitmap do not share bounds.
        Drawable shown = image.isLoaded() ? image.getConstantState().newDrawable() : image;
        // The fade needs something to fade from; an empty view gets the image directly.
        if (fade) {
            Drawable old = target instanceof ImageView ? ((ImageView) target).getDrawable() : target.getBackground();
            if (old != null) {
                TransitionDrawable transition = new TransitionDrawable(new Drawable[]{old, shown});
                transition.setCrossFadeEnabled(true);
                // The cross-fade takes 200 milliseconds.
                transition.startTransition(200);
                shown = transition;
            }
        }
        if (target instanceof ImageView) {
            ((ImageView) target).setImageDrawable(shown);
        } else {
            // View.setBackground needs API level 16 or newer.
            target.setBackground(shown);
        }
        // Runs for a memory hit too, so the progress bar is never left spinning over a shown
        // image.
        hideWait(target);
    }

    /**
     * Downloads the bytes at url with the given client (and its session), on the calling thread.
     *
     * @return the bytes, or null when the download fails
     */
    public byte[] fetch(ApiClient client, String url) {
        try {
            // Blocks until the reply is read, so this must not run on the main thread.
            com.squareup.okhttp.Response response = client.getClient()
                    .newCall(new Request.Builder().url(url).build()).execute();
            if (!response.isSuccessful()) {
                // Closing the unread body lets the connection be reused.
                response.body().close();
                return null;
            }
            return response.body().bytes();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Built for each load, so the cookies current at that moment are sent.
     */
    private LazyHeaders sessionHeaders() {
        LazyHeaders.Builder headers = new LazyHeaders.Builder();
        if (apiClient != null) {
            String[] cookies = apiClient.getCookieStrings();
            if (cookies.length > 0) {
                // Joined as one header, e.g. "a=1; b=2"; with no cookies, no header is added.
                headers.addHeader("Cookie", TextUtils.join("; ", cookies));
            }
        }
        return headers.build();
    }

    private void hideWait(View target) {
        Object wait = target.getTag(waitTagId);
        if (wait instanceof View) {
            ((View) wait).setVisibility(View.GONE);
            // Cleared so the progress bar is hidden only once and the view stops holding it.
            target.setTag(waitTagId, null);
        }
    }
}
