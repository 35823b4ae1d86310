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
import app.view.ViewFinder;

/**
 * Paged list of the users who added the own profile to their favorites. Premium only: the
 * favorites screen and FlirtsActivity open the paywall instead for other users.
 */
public class WhoFavoriteMeActivity extends BaseActivity implements AdapterView.OnItemClickListener, LoadingListFragment.LoadListener {
   private LoadingListFragment listFragment;

   public static void start(Context context) {
      BaseActivity.launch(context, WhoFavoriteMeActivity.class);
   }

   /**
    * Pages of 20 items, page numbers start at 1: offset 40 requests page 3.
    */
   @Override
   public void onLoadMore(LoadingListFragment fragment, int offset) {
      api.getFavouritesWhoMe(offset / 20 + 1, 20, new ActivityRequestCallback(this) {
         @Override
         protected void onSuccess(Request request, Response response) {
            FavoritesResponse followers = (FavoritesResponse)response;
            listFragment.addItems(followers.getTotalCount(), followers.getItems());
         }
      });
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.user_list_activity);
      this.setTitle(R.string.who_fav_me_title);
   }

   @Override
   public void onItemClick(AdapterView parent, View view, int position, long id) {
      Object item = parent.getAdapter().getItem(position);
      if (item instanceof UserProfile) {
         MediaUtils.openUserGallery(this, (UserProfile)item);
      }
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.list_fragment);
      if (fragment instanceof LoadingListFragment) {
         this.listFragment = (LoadingListFragment)fragment;
         this.listFragment.setLoadListener(this);
         TextView emptyText = (TextView)ViewFinder.find(this.listFragment.getView(), R.id.empty_text);
         emptyText.setText(R.string.empty_who_fav_me);
         Button emptyButton = (Button)ViewFinder.find(this.listFragment.getView(), R.id.empty_btn);
         emptyButton.setOnClickListener(new GuardedClickListener(this.pending) {
            @Override
            public void onClickAllowed(View view) {
               FlirtsActivity.start(WhoFavoriteMeActivity.this, false);
            }
         });
         this.listFragment.setup(this, new ArrayList<>(), R.layout.user_list_item, R.layout.loading);
      }
   }
}
