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
import app.requests.LikersRequest;
import app.ui.GuardedClickListener;
import app.view.ViewFinder;

/**
 * Paged list of the users who liked the own profile, in the same LoadingListFragment form as the
 * favorites and guests lists. FlirtsActivity opens it only for users with likers access.
 */
public class LikersActivity extends BaseActivity implements AdapterView.OnItemClickListener, LoadingListFragment.LoadListener {
   private LoadingListFragment listFragment;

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
            LikersRequest likers = (LikersRequest)response;
            listFragment.addItems(likers.getTotalCount(), likers.getItems());
         }
      });
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.user_list_activity);
      this.setTitle(R.string.likers_title);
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
         emptyText.setText(R.string.empty_likers);
         Button emptyButton = (Button)ViewFinder.find(this.listFragment.getView(), R.id.empty_btn);
         emptyButton.setOnClickListener(new GuardedClickListener(this.pending) {
            @Override
            public void onClickAllowed(View view) {
               FlirtsActivity.start(LikersActivity.this, false);
            }
         });
         this.listFragment.setup(this, new ArrayList<>(), R.layout.user_list_item, R.layout.loading);
      }
   }
}
