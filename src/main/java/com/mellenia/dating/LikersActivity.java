package com.mellenia.dating;

import android.content.Context;

import app.api.Request;
import app.api.Response;
import app.requests.LikersRequest;

/**
 * Paged list of the users who liked the own profile, in the same LoadingListFragment form as the
 * favorites and guests lists. FlirtsActivity opens it only for users with likers access.
 */
public class LikersActivity extends UserListActivity {

   public LikersActivity() {
      // The screen title and the text shown when nobody has liked the own profile.
      super(R.string.likers_title, R.string.empty_likers);
   }

   public static void start(Context context) {
      BaseActivity.launch(context, LikersActivity.class);
   }

   /**
    * Pages of 20 items, page numbers start at 1: offset 40 requests page 3.
    */
   @Override
   public void onLoadMore(LoadingListFragment fragment, int offset) {
      api.getLikers(offset / 20 + 1, 20, new ActivityRequestCallback(this) {
         @Override
         protected void onSuccess(Request request, Response response) {
            // The getLikers reply is a LikersRequest; its total count goes to the list with the
            // page.
            LikersRequest likers = (LikersRequest)response;
            listFragment.addItems(likers.getTotalCount(), likers.getItems());
         }
      });
   }
}
