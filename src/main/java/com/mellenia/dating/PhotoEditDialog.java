/*
 * Shows one photo passed in the fragment arguments and offers two actions, set as main and remove.
 * Both are reported to the hosting activity through PhotoActionListener. openEditor packs the
 * photo under the "photo" key so it survives fragment recreation, and onCreateDialog reads it
 * back.
 */
package com.mellenia.dating;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import app.ui.BaseDialogFragment;
import app.ui.GuardedClickListener;

import app.inbox.Image;

import app.view.ViewFinder;

import app.args.ParcelableArg;

public class PhotoEditDialog extends BaseDialogFragment {

  public interface PhotoActionListener {
    void onSetMain(Image photo);
    void onRemove(Image photo);
  }

  private static final ParcelableArg photoArg = new ParcelableArg("photo");

  public static void openEditor(FragmentActivity activity, Image photo) {
    PhotoEditDialog dialog = new PhotoEditDialog();
    Bundle args = new Bundle();
    photoArg.put(args, photo);
    dialog.setArguments(args);
    dialog.show(activity.getSupportFragmentManager(), "editPhoto");
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dlg = createStyledDialog(R.layout.edit_photo_dialog);

    Bundle args = getArguments();
    final Image photo = args != null ? (Image) photoArg.get(args) : null;

    ImageView photoView = ViewFinder.find(dlg, R.id.photo);
    // The placeholder is applied first, so the view shows something while the photo URL loads.
    App.getInstance().getSessionState().getUser().getPlaceholder().loadPhoto(photoView);
    MediaUtils.loadImageUrl(photoView, photo.getUrl());

    Button btn = ViewFinder.find(dlg, R.id.set_main_btn);
    btn.setOnClickListener(new GuardedClickListener(dismissFlag) {
      @Override
      public void onClickAllowed(View view) {
        // If the activity does not implement PhotoActionListener, the click only dismisses. Both
        // buttons share dismissFlag, so only one action can run.
        if (getActivity() instanceof PhotoActionListener) {
          ((PhotoActionListener) getActivity()).onSetMain(photo);
        }
        dismiss();
      }
    });

    btn = ViewFinder.find(dlg, R.id.remove_btn);
    btn.setOnClickListener(new GuardedClickListener(dismissFlag) {
      @Override
      public void onClickAllowed(View view) {
        if (getActivity() instanceof PhotoActionListener) {
          ((PhotoActionListener) getActivity()).onRemove(photo);
        }
        dismiss();
      }
    });

    return dlg;
  }
}
