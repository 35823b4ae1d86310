/*
 * Takes a photo with the system camera into a file that the app creates, then reads back its size
 * and rotation. startCapture creates the file, remembers its path and starts the camera with a
 * request code. The caller checks isCaptureResult in its result callback and then calls
 * readCapturedPhoto. That method prefers EXIF data and falls back to a media store query. getPath
 * and setPath let the path be saved and restored if the screen is recreated between the two steps.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.mellenia.dating.App;
import com.mellenia.dating.MediaUtils;

import java.io.File;
import java.io.IOException;

public class PhotoCapturer {

    private final int requestCode;
    private final String filePrefix;
    /**
     * Set by createCaptureIntent; readCapturedPhoto needs it non-null to build its File.
     */
    private String path;

    public PhotoCapturer(int requestCode, String filePrefix) {
        this.requestCode = requestCode;
        this.filePrefix = filePrefix;
    }

    /**
     * The camera writes to the content URI of a new image file instead of returning a thumbnail.
     * Each call creates a new file and replaces the stored path.
     */
    private Intent createCaptureIntent(Context context) {
        File file = MediaUtils.createImageFile(context, filePrefix);
        path = file.getAbsolutePath();
        Uri uri = App.getInstance().getFileUri(file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        return intent;
    }

    public PickResult readCapturedPhoto(Activity activity, Intent data) {
        Uri savedPhotoUri = App.getInstance().getFileUri(new File(path));

        String[] projection = {
                MediaStore.Images.ImageColumns.ORIENTATION,
                MediaStore.Images.ImageColumns.WIDTH,
                MediaStore.Images.ImageColumns.HEIGHT,
        };

        // Orientation stays 0 for EXIF values other than the three rotations, such as normal or
        // flipped images.
        int orientation = 0;
        int width;
        int height;

        boolean success = false;

        try {
            ExifInterface exif = new ExifInterface(path);

            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
            }

            // Missing EXIF size tags give 0 rather than an error.
            width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
            height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);

            success = true;
        }
        catch (IOException e) {
            Log.e("PhotoCapturer", e.getMessage(), e);
            width = 0;
            height = 0;
        }

        // Fall back to the media store when the EXIF data could not be read
        if (!success) {
            // The media store is queried only when the EXIF read threw an exception. If the cursor
            // is null or empty, width and height remain 0.
            Cursor c = activity.getContentResolver().query(savedPhotoUri,
                    projection, null, null, null);

            try {
                if (c != null && c.moveToFirst()) {
                    orientation = c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
                    width = c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH));
                    height = c.getInt(c.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT));
                }
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        PickResult pickResult = new PickResult(savedPhotoUri);
        pickResult.setPath(path);
        pickResult.setOrientation(orientation);
        pickResult.setWidth(width);
        pickResult.setHeight(height);

        return pickResult;
    }

    public String getPath() {
        return path;
    }

    /**
     * Both checks must pass: a cancelled camera or a different request code returns false.
     */
    public boolean isCaptureResult(int requestCode, int resultCode) {
        return this.requestCode == requestCode && resultCode == Activity.RESULT_OK;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void startCapture(Activity activity) {
        activity.startActivityForResult(createCaptureIntent(activity), requestCode);
    }

    public void startCapture(Fragment fragment) {
        fragment.startActivityForResult(createCaptureIntent(fragment.getContext()), requestCode);
    }
}
