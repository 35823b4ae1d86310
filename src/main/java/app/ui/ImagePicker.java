/*
 * Starts a system image picker under a fixed request code and turns the returned Intent into a
 * PickResult. Callers launch it with pickFromActivity or pickFromFragment, check the result
 * callback with isPickResult, and then call getImageInfo. That method queries the content resolver
 * for the picked URI's file path, orientation, width and height.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.mellenia.dating.App;

public class ImagePicker {

    private final int requestCode;

    public ImagePicker(int requestCode) {
        this.requestCode = requestCode;
    }

    private Intent createPickIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    public PickResult getImageInfo(Activity activity, Intent data) {
        Log.d("ImageInfo", "getImageInfo: " + data);
        Cursor cursor = null;
        // A cancelled or empty pick yields null rather than a PickResult.
        if (data == null || data.getData() == null) {
            return null;
        }
        PickResult result = new PickResult(data.getData());
        String[] projection = { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.ORIENTATION,
                MediaStore.Images.ImageColumns.WIDTH, MediaStore.Images.ImageColumns.HEIGHT};
        // A query that throws or finds no row still yields a PickResult with only the URI set. Its
        // path stays null and its width and height stay -1.
        try {
            cursor = activity.getContentResolver().query(result.getUri(), projection,
                    null, null, null);
        } catch (Exception e) {
            Log.w(App.TAG, e.getMessage(), e);
        }

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result.setPath(cursor.getString(0));
                    result.setOrientation(cursor.getInt(1));
                    result.setWidth(cursor.getInt(2));
                    result.setHeight(cursor.getInt(3));
                }
            } catch (IllegalStateException e) {
                Log.e("Exception", e.getMessage(), e);
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Both must hold: a matching code with RESULT_CANCELED is not a pick.
     */
    public boolean isPickResult(int requestCode, int resultCode) {
        return this.requestCode == requestCode && resultCode == Activity.RESULT_OK;
    }

    public void pickFromActivity(Activity activity) {
        activity.startActivityForResult(createPickIntent(), requestCode);
    }

    public void pickFromFragment(Fragment frag) {
        frag.startActivityForResult(createPickIntent(), requestCode);
    }
}
