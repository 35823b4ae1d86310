/*
 * Lets the user take or pick a photo, previews it, and hands the chosen Uri to the hosting
 * BaseActivity to send. The dialog switches between a chooser group and a preview group. The
 * shared photo chooser from App opens the camera or gallery and turns the returned result into a
 * PickResult. It also saves and restores its state through the instance-state bundle under the
 * "photoChooser" key. All four buttons share dismissFlag through GuardedClickListener, and the
 * flag is cleared whenever the dialog becomes interactive again.
 */
package com.mellenia.dating;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import app.ui.PhotoChooser;
import app.ui.BaseDialogFragment;
import app.ui.GuardedClickListener;
import app.ui.PickResult;

import app.util.DimensionUtil;
import app.view.ViewFinder;

public class AddPhotoDialog extends BaseDialogFragment {

  private View chooseGroup;
  private View previewGroup;
  private ImageView photoView;
  private PickResult pickResult;

  public AddPhotoDialog() {
  }

  private void showPreview(Uri uri) {
    // The target size is 160 dp converted by DimensionUtil, used for both sides. If decoding
    // returns null, the placeholder drawable stays in place.
    int imageSize = DimensionUtil.dpToPx(getResources(), 160);
    Bitmap bitmap = MediaUtils.decodeSampledBitmap(
        requireContext().getContentResolver(), uri, imageSize, imageSize);
    if (bitmap != null) {
      BitmapDrawable photo = new BitmapDrawable(getResources(), bitmap);
      photoView.setImageDrawable(photo);
    }
  }

  private void resetToChooser() {
    chooseGroup.setVisibility(View.VISIBLE);
    previewGroup.setVisibility(View.GONE);
    // Clearing dismissFlag lets the guarded buttons take clicks again, as needed after the Change
    // button was pressed.
    dismissFlag.set(false);
  }

  public static void openChooser(FragmentActivity activity) {
    AddPhotoDialog dialog = new AddPhotoDialog();
    dialog.show(activity.getSupportFragmentManager(), "addPhoto");
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The picker has returned, so the buttons take clicks again.
    dismissFlag.set(false);
    PickResult result = App.getPhotoChooser().resultFrom(getActivity(),
        requestCode, resultCode, data);
    // A null result leaves the current group showing and keeps any earlier pickResult.
    if (result != null) {
      pickResult = result;

      // show preview
      showPreview(result.getUri());
      chooseGroup.setVisibility(View.GONE);
      previewGroup.setVisibility(View.VISIBLE);
    }
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The chooser state is restored only when a saved bundle exists, and before any button can
    // open the camera or gallery again.
    if (savedInstanceState != null) {
      Bundle chooserBundle = savedInstanceState.getBundle("photoChooser");
      if (chooserBundle != null) {
        App.getPhotoChooser().restore(chooserBundle);
      }
    }

    Dialog dlg = createStyledDialog(R.layout.add_photo_dialog);

    chooseGroup = ViewFinder.find(dlg, R.id.choose_group);
    previewGroup = ViewFinder.find(dlg, R.id.preview_group);

    Button btn = ViewFinder.find(chooseGroup, R.id.camera_btn);
    btn.setOnClickListener(new GuardedClickListener(dismissFlag) {
      @Override
      public void onClickAllowed(View view) {
        App.getPhotoChooser().openCamera(AddPhotoDialog.this);
      }
    });
    btn = ViewFinder.find(chooseGroup, R.id.gallery_btn);
    btn.setOnClickListener(new GuardedClickListener(dismissFlag) {
      @Override
      public void onClickAllowed(View view) {
        App.getPhotoChooser().openGallery(AddPhotoDialog.this);
      }
    });

    photoView = ViewFinder.find(dlg, R.id.photo);
    // The user's placeholder fills the photo view until showPreview replaces it with the decoded
    // bitmap.
    App.getInstance().getSessionState().getUser().getPlaceholder().applyTo(photoView);

    btn = ViewFinder.find(previewGroup, R.id.upload_btn);
    btn.setOnClickListener(new GuardedClickListener(dismissFlag) {
      @Override
      public void onClickAllowed(View view) {
        // Without a pick, Upload only dismisses. The host activity is cast to BaseActivity, so the
        // dialog must be shown from one.
        if (pickResult != null) {
          ((BaseActivity) getActivity()).sendImage(pickResult.getUri());
        }
        dismiss();
      }
    });

    btn = ViewFinder.find(previewGroup, R.id.change_btn);
    btn.setOnClickListener(new GuardedClickListener(dismissFlag) {
      @Override
      public void onClickAllowed(View view) {
        // Returns to the chooser but keeps the old pickResult until a new pick replaces it.
        resetToChooser();
      }
    });

    // will make the necessary view visible
    resetToChooser();

    return dlg;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    // The code must match the one the camera permission was requested with. An empty result (a
    // cancelled request) or a denial opens nothing.
    if (requestCode == PhotoChooser.CAMERA_PERMISSION_REQUEST) {
      // Only the first grant result is checked, matching a request for a single permission.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        App.getPhotoChooser().openCamera(this);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved under the same key that onCreateDialog reads back after recreation.
    Bundle chooserBundle = new Bundle();
    App.getPhotoChooser().save(chooserBundle);
    outState.putBundle("photoChooser", chooserBundle);
  }
}
