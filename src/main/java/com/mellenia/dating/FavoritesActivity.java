/*
 * Shows the user's favourites in a paged LoadingListFragment, opens a user's gallery on tap, and
 * offers a button that leads to the who-favourited-me list or a payment dialog. onPostCreate finds
 * the fragment and fills its empty-state views. onResume rebuilds the list when favourites are
 * flagged dirty or nothing has loaded yet. The fragment then asks onLoadMore for pages, and
 * FavoritesRequestCallback appends each result.
 */
package com.mellenia.dating;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.api.Request;
import app.api.Response;
import app.inbox.UserProfile;
import app.requests.FavoritesResponse;
import app.ui.GuardedClickListener;
import app.ui.PaymentFeature;
import app.view.ViewFinder;

/**
 * Serves as both the item-click handler and the load listener of its own list fragment.
 */
public class FavoritesActivity extends BaseActivity implements AdapterView.OnItemClickListener, LoadingListFragment.LoadListener {
   /**
    * Null until onPostCreate finds a LoadingListFragment under R.id.list_fragment; onResume skips
    * any reload while it is null.
    */
   private LoadingListFragment listFragment;
   private Button whoFavMeButton;

   public static void start(Context context) {
      // Sets the favourites-dirty flag before launching, so the next onResume rebuilds the list
      // instead of keeping old items.
      App.getInstance().getAppState().setFavoritesDirty(true);
      BaseActivity.launch(context, FavoritesActivity.class);
   }

   /**
    * Maps the fragment's item offset to a page number: offset 0 gives page 1 and offset 40 gives
    * page 3.
    */
   @Override
   public void onLoadMore(LoadingListFragment fragment, int offset) {
      // Pages of 20 items, page numbers start at 1
      api.getFavourites(offset / 20 + 1, 20, new FavoritesActivity.FavoritesRequestCallback());
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.favorites_activity);
      this.whoFavMeButton = ViewFinder.find(this, R.id.who_fav_me_btn);
      this.whoFavMeButton.setOnClickListener(new GuardedClickListener(this.pending) {
         @Override
         public void onClickAllowed(View view) {
            // Users with fav-me access go straight to that list; everyone else gets the payment
            // dialog for VIEW_FAV_ME.
            if (FavoritesActivity.this.settings.getUser().hasFavMeAccess()) {
               WhoFavoriteMeActivity.start(FavoritesActivity.this);
            } else {
               PaymentsDialogFragment.show(FavoritesActivity.this, PaymentFeature.VIEW_FAV_ME);
            }

         }
      });
   }

   @Override
   public void onItemClick(AdapterView parent, View view, int position, long id) {
      // The cast assumes the adapter holds UserProfile items; the profile is marked viewed before
      // its gallery opens.
      UserProfile user = (UserProfile)parent.getAdapter().getItem(position);
      user.setViewed(true);
      MediaUtils.openUserGallery(this, user);
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      // Runs after onCreate has set the layout, then fills the fragment's empty-state text and
      // button through its getView().
      Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.list_fragment);
      if (fragment instanceof LoadingListFragment) {
         this.listFragment = (LoadingListFragment)fragment;
         this.listFragment.setLoadListener(this);
         TextView emptyText = ViewFinder.find(this.listFragment.getView(), R.id.empty_text);
         emptyText.setText(R.string.empty_favorites);
         Button emptyButton = ViewFinder.find(this.listFragment.getView(), R.id.empty_btn);
         emptyButton.setOnClickListener(new GuardedClickListener(this.pending) {
            @Override
            public void onClickAllowed(View view) {
               FlirtsActivity.start(FavoritesActivity.this, false);
            }
         });
      }

   }

   @Override
   protected void onResume() {
      super.onResume();
      if (this.listFragment != null) {
         // Resets to an empty list when favourites are flagged dirty or the fragment never loaded,
         // then clears the flag so later resumes keep the loaded pages.
         if (this.sessionState.isFavoritesDirty() || !this.listFragment.isLoaded()) {
            this.listFragment.setup(this, new ArrayList<>(), R.layout.user_list_item, R.layout.loading);
            this.sessionState.setFavoritesDirty(false);
         }

      }
   }

   class FavoritesRequestCallback extends ActivityRequestCallback {
      protected FavoritesRequestCallback() {
         super(FavoritesActivity.this);
      }

      @Override
      public void onSuccess(Request request, Response response) {
         FavoritesResponse favorites = (FavoritesResponse)response;
         // Appends this page together with the server's total count.
         FavoritesActivity.this.listFragment.addItems(favorites.getTotalCount(), favorites.getItems());
      }
   }
}
