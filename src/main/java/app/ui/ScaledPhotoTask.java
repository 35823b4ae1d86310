/*
 * Turns a downloaded image into the large icon of a notification and then posts that notification.
 * It keeps the notification's content until the image arrives.
 */
package app.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.api.ApiClient;
import app.api.ImageTarget;
import app.api.ImageTask;
import app.notification.NotificationHelper;

public class ScaledPhotoTask extends ImageTask {

    private Context context;
    private int notificationId;
    private String title;
    private String text;
    private PendingIntent contentIntent;
    private int smallIconRes;

    public ScaledPhotoTask(ApiClient client, ImageTarget handler, Context context, int notificationId, String title, String text, PendingIntent contentIntent, int smallIconRes, String imgUrl) {
        super(client, handler, imgUrl);
        this.context = context;
        this.notificationId = notificationId;
        this.title = title;
        this.text = text;
        this.contentIntent = contentIntent;
        this.smallIconRes = smallIconRes;
    }

    /**
     * If the bytes are missing or cannot be decoded, the notification is still shown with a null
     * bitmap.
     */
    @Override
    protected void onImageReceived(byte[] array) {
        Bitmap bmp = null;
        if (array != null)
        {
            bmp = BitmapFactory.decodeByteArray(array, 0, array.length);
            if (bmp != null) {
                int origWidth = bmp.getWidth();
                int origHeight = bmp.getHeight();
                Resources resources = context.getResources();
                int desiredWidth = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                int desiredHeight = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

                // Uses the larger of the two ratios, so the image covers the icon box and keeps
                // its aspect ratio. For a 400x200 image and a 128x128 box, x = max(0.32, 0.64) =
                // 0.64, giving 256x128.
                float x = Math.max(desiredWidth / (float) origWidth, desiredHeight / (float) origHeight);

                int newWidth = (int) (origWidth * x);
                int newHeight = (int) (origHeight * x);

                bmp = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
            }
        }

        // The notification is posted on the "common" channel with the id from the constructor.
        NotificationHelper.showNotification(context, "common", notificationId, title, text, smallIconRes, bmp, contentIntent);
    }
}
