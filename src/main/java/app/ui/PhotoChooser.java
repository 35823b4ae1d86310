package app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

/**
 * The app's photo chooser: takes a photo with the camera or picks one from the gallery for a
 * fragment, and turns the activity result into a PickResult. The camera's file path survives a
 * recreated screen through save and restore.
 */
public class PhotoChooser {

    public static final int CAMERA_REQUEST = 1;
    public static final int GALLERY_REQUEST = 2;
    /**
     * The code the camera permission is asked with; the fragment calls openCamera again once it
     * is granted.
     */
    public static final int CAMERA_PERMISSION_REQUEST = 124;

    private final PhotoCapturer capturer;
    private final ImagePicker picker = new ImagePicker(GALLERY_REQUEST);

    /**
     * @param filePrefix the prefix of the camera's photo files
     */
    public PhotoChooser(String filePrefix) {
        capturer = new PhotoCapturer(CAMERA_REQUEST, filePrefix);
    }

    /**
     * When the permission is missing, this call only asks for it and returns. The camera opens on
     * a later call, after the grant.
     */
    public void openCamera(Fragment fragment) {
        if (ContextCompat.checkSelfPermission(fragment.requireContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
            return;
        }
        capturer.startCapture(fragment);
    }

    public void openGallery(Fragment fragment) {
        picker.pickFromFragment(fragment);
    }

    /**
     * The photo a camera or gallery result brings, or null for any other or a cancelled result.
     */
    public PickResult resultFrom(Activity activity, int requestCode, int resultCode, Intent data) {
        // The camera result is checked first. The two request codes differ (1 and 2), so at most
        // one branch can match a result.
        if (capturer.isCaptureResult(requestCode, resultCode))
            return capturer.readCapturedPhoto(activity, data);
        if (picker.isPickResult(requestCode, resultCode))
            return picker.getImageInfo(activity, data);
        return null;
    }

    /**
     * Call this when the owner saves its state, or a recreated screen loses the file the camera is
     * writing to.
     */
    public void save(Bundle state) {
        state.putString("path", capturer.getPath());
    }

    public void restore(Bundle state) {
        final String path = state.getString("path");
        // A missing key gives null, and the capturer's current path is then kept rather than
        // cleared.
        if (path != null)
            capturer.setPath(path);
    }
}
