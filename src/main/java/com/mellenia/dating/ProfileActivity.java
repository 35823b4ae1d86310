package com.mellenia.dating;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import app.api.Request;
import app.api.Response;
import app.inbox.Image;
import app.inbox.UserProfile;
import app.ui.GalleryFragment;
import app.view.ViewFinder;

/**
 * The own profile: one tab edits the profile fields (ProfileEditFragment), the other the photos
 * (EditPhotosFragment). The photo editor's "set as main" and "remove" land here.
 */
public class ProfileActivity extends BaseActivity implements PhotoEditDialog.PhotoActionListener {
   private static final int TAB_INFO = 0;
   private static final int TAB_PHOTOS = 1;
   /**
    * Key of the selected tab position in the saved state.
    */
   private static final String TAB_KEY = "tab";

   private TabLayout tabs;

   public static void startProfile(Context context) {
      BaseActivity.launch(context, ProfileActivity.class);
   }

   private void showTab(int tab) {
      // Each switch builds a new fragment, so a tab never shows a stale grid or form.
      Fragment fragment = tab == TAB_PHOTOS ? EditPhotosFragment.newInstance(false) : new ProfileEditFragment();
      // Not on the back stack, so back leaves the screen except from a full-size photo.
      this.getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();
   }

   /**
    * Redraws the photo grid from the session user's photos when the photos tab is on show.
    */
   private void reloadPhotos() {
      Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
      // The commit is asynchronous, so the fragment found may not be added yet.
      if (fragment instanceof EditPhotosFragment && fragment.isAdded()) {
         ((EditPhotosFragment)fragment).reload();
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.profile_activity);
      tabs = ViewFinder.find(this, R.id.tabs_group);
      tabs.addTab(tabs.newTab().setText(R.string.profile_tab_info));
      tabs.addTab(tabs.newTab().setText(R.string.profile_tab_photos));
      // The fragment manager brings back the content itself after a recreation; only the tab
      // highlight is restored here, before the listener is set.
      if (savedInstanceState != null) {
         // A missing key reads as 0, the info tab; getTabAt gives null for a position with no tab.
         TabLayout.Tab tab = tabs.getTabAt(savedInstanceState.getInt(TAB_KEY));
         if (tab != null) {
            tab.select();
         }
      } else {
         showTab(TAB_INFO);
      }
      tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
         @Override
         public void onTabSelected(TabLayout.Tab tab) {
            showTab(tab.getPosition());
         }

         @Override
         public void onTabUnselected(TabLayout.Tab tab) {
         }

         @Override
         public void onTabReselected(TabLayout.Tab tab) {
            // Reselecting shows the tab again, which also leaves a full-size photo opened from the
            // grid.
            showTab(tab.getPosition());
         }
      });
   }

   @Override
   public void onBackPressed() {
      // A full-size photo opened from the grid goes back to the grid.
      if (this.getSupportFragmentManager().findFragmentById(R.id.content_fragment) instanceof GalleryFragment) {
         // A new photos fragment replaces the gallery; the photos tab is still the selected one.
         showTab(TAB_PHOTOS);
      } else {
         super.onBackPressed();
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Read back in onCreate to restore the tab highlight.
      outState.putInt(TAB_KEY, tabs.getSelectedTabPosition());
   }

   /**
    * The upload's tile, with its progress, joins the photo grid's header at once.
    */
   @Override
   public void sendImage(Uri uri) {
      super.sendImage(uri);
      // The grid is redrawn after the upload has started, so its tile appears.
      reloadPhotos();
   }

   @Override
   public void onSetMain(final Image photo) {
      api.setDefaultImage(photo.getId(), new ActivityRequestCallback(this) {
         @Override
         protected void onSuccess(Request request, Response response) {
            // The main photo is the first one, so the local list follows the server's order.
            List<Image> photos = App.getInstance().getSessionState().getUser().getPhotos();
            // Only a photo found in the list moves: with a, b, c and c as the new main, the list
            // becomes c, a, b.
            if (photos.remove(photo)) {
               photos.add(0, photo);
            }
            reloadPhotos();
         }
      });
   }

   @Override
   public void onRemove(final Image photo) {
      api.removePhoto(photo.getId(), new ActivityRequestCallback(this) {
         @Override
         protected void onSuccess(Request request, Response response) {
            UserProfile user = App.getInstance().getSessionState().getUser();
            if (user.getPhotos().remove(photo)) {
               // The count drops only when a photo was really removed locally, and never below 0.
               user.setPhotoCount(Math.max(0, user.getPhotoCount() - 1));
            }
            reloadPhotos();
         }
      });
   }
}
