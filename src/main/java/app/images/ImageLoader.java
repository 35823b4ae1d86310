package app.images;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A drawable for one image URL. It draws nothing until its bitmap arrives, then redraws its view
 * (through the drawable callback) and tells its load listener. Loaded ones are kept in the
 * MemoryCache under their URL.
 */
public class ImageLoader extends Drawable {

    public interface LoadListener {
        void onImageLoaded(ImageLoader loader);
    }

    private final String url;
    /**
     * Filtering smooths the bitmap when it is scaled to the bounds.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;
    private LoadListener loadListener;

    public ImageLoader(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public boolean isLoaded() {
        return bitmap != null;
    }

    /**
     * Null stops later notifications, for example when the view showing this image is recycled.
     */
    public void setLoadListener(LoadListener listener) {
        this.loadListener = listener;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Invalidation calls the view's callback, so this must run on the thread that owns the
        // view. The listener is told after the redraw is requested.
        invalidateSelf();
        if (loadListener != null) {
            loadListener.onImageLoaded(this);
        }
    }

    /**
     * The memory the bitmap takes, 0 while loading.
     */
    public int getByteCount() {
        return bitmap == null ? 0 : bitmap.getByteCount();
    }

    /**
     * A loaded image's state makes copies that share its bitmap.
     */
    @Override
    public ConstantState getConstantState() {
        // Taken now, so copies get the bitmap as it is at this call. A later setBitmap on either
        // side does not reach the other.
        final Bitmap shared = bitmap;
        return new ConstantState() {
            @Override
            public Drawable newDrawable() {
                ImageLoader copy = new ImageLoader(url);
                // A copy shares the bitmap but has its own paint and no listener, so alpha and
                // color filter are not carried over.
                copy.bitmap = shared;
                return copy;
            }

            @Override
            public int getChangingConfigurations() {
                return 0;
            }
        };
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null) {
            // A null source rectangle draws the whole bitmap, scaled to the bounds.
            canvas.drawBitmap(bitmap, null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 means no intrinsic size, so while loading the view sizes the drawable from its
        // bounds.
        return bitmap == null ? -1 : bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap == null ? -1 : bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Always translucent: nothing is drawn before loading, and the paint may carry alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
