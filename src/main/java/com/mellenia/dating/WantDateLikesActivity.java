package com.mellenia.dating;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.api.Request;
import app.api.Response;
import app.inbox.ActivityEvent;
import app.inbox.UserProfile;
import app.requests.WantDateLikesRequest;
import app.ui.GuardedClickListener;
import app.view.ViewFinder;

/**
 * Paged list of the users who said they want a date with the own profile. FlirtsActivity opens it
 * only for users with want-date access.
 */
public class WantDateLikesActivity extends BaseActivity implements AdapterView.OnItemClickListener, LoadingListFragment.LoadListener {
   private LoadingListFragment listFragment;

   public static void start(Context context) {
      BaseActivity.launch(context, WantDateLikesActivity.class);
   }

   /**
    * This endpoint takes the item offset itself, 20 items at a time.
    */
   @Override
   public void onLoadMore(LoadingListFragment fragment, int offset) {
      api.getWantDateLikes(offset, 20, new ActivityRequestCallback(this) {
         @Override
         protected void onSuccess(Request request, Response response) {
            WantDateLikesRequest likes = (WantDateLikesRequest)response;
            // Each entry is an ActivityEvent; the rows show its user.
            List<UserProfile> users = new ArrayList<>();
            for (ActivityEvent like : likes.getItems()) {
               if (like.getUser() != null) {
                  users.add(like.getUser());
               }
            }
            listFragment.addItems(likes.getTotalCount(), users);
         }
      });
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.user_list_activity);
      this.setTitle(R.string.want_date_likes_title);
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
         emptyText.setText(R.string.empty_want_date_likes);
         Button emptyButton = (Button)ViewFinder.find(this.listFragment.getView(), R.id.empty_btn);
         emptyButton.setOnClickListener(new GuardedClickListener(this.pending) {
            @Override
            public void onClickAllowed(View view) {
               FlirtsActivity.start(WantDateLikesActivity.this, false);
            }
         });
         this.listFragment.setup(this, new ArrayList<>(), R.layout.user_list_item, R.layout.loading);
      }
   }
}
