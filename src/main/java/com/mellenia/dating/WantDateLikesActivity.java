package com.mellenia.dating;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.api.Request;
import app.api.Response;
import app.inbox.ActivityEvent;
import app.inbox.UserProfile;
import app.requests.WantDateLikesRequest;

/**
 * Paged list of the users who said they want a date with the own profile. FlirtsActivity opens it
 * only for users with want-date access.
 */
public class WantDateLikesActivity extends UserListActivity {

   public WantDateLikesActivity() {
      super(R.string.want_date_likes_title, R.string.empty_want_date_likes);
   }

   public static void start(Context context) {
      BaseActivity.launch(context, WantDateLikesActivity.class);
   }

   /**
    * This endpoint takes the item offset itself, 20 items at a time.
    */
   @Override
   public void onLoadMore(LoadingListFragment fragment, int offset) {
      // The offset goes through unchanged. For example, offset 40 asks for items 40 to 59.
      api.getWantDateLikes(offset, 20, new ActivityRequestCallback(this) {
         @Override
         protected void onSuccess(Request request, Response response) {
            WantDateLikesRequest likes = (WantDateLikesRequest)response;
            // Each entry is an ActivityEvent; the rows show its user.
            List<UserProfile> users = new ArrayList<>();
            for (ActivityEvent like : likes.getItems()) {
               // Events without a user are dropped, so a page can add fewer rows than the server
               // sent.
               if (like.getUser() != null) {
                  users.add(like.getUser());
               }
            }
            // The total comes from the server, not from users.size(), so dropped events do not
            // shrink it.
            listFragment.addItems(likes.getTotalCount(), users);
         }
      });
   }
}
