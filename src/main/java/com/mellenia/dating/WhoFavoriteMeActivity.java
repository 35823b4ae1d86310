package com.mellenia.dating;

import android.content.Context;

import app.api.Request;
import app.api.Response;
import app.requests.FavoritesResponse;

/**
 * Paged list of the users who added the own profile to their favorites. Premium only: the
 * favorites screen and FlirtsActivity open the paywall instead for other users.
 */
public class WhoFavoriteMeActivity extends UserListActivity {

   public WhoFavoriteMeActivity() {
      super(R.string.who_fav_me_title, R.string.empty_who_fav_me);
   }

   public static void start(Context context) {
      BaseActivity.launch(context, WhoFavoriteMeActivity.class);
   }

   /**
    * Pages of 20 items, page numbers start at 1: offset 40 requests page 3.
    */
   @Override
   public void onLoadMore(LoadingListFragment fragment, int offset) {
      // Integer division turns the offset into a 1-based page. Offset 0 gives page 1 and offset 20
      // gives page 2. Any offset from 0 to 19 maps to page 1.
      api.getFavouritesWhoMe(offset / 20 + 1, 20, new ActivityRequestCallback(this) {
         @Override
         protected void onSuccess(Request request, Response response) {
            FavoritesResponse followers = (FavoritesResponse)response;
            listFragment.addItems(followers.getTotalCount(), followers.getItems());
         }
      });
   }
}
