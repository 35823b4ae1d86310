/*
 * Gives subclasses a shared screen. The constructor fixes the title and the empty-state text, and
 * onCreate sets the layout. Once the layout's fragment exists, onPostCreate finds the
 * LoadingListFragment, makes this activity its load listener, fills its empty view and sets up its
 * list. A tap resolves the row's item through the adapter.
 */
package com.mellenia.dating;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.inbox.UserProfile;
import app.ui.GuardedClickListener;
import app.view.ViewFinder;

/**
 * A paged list of users in the LoadingListFragment form of the favorites and guests lists: an
 * item opens the user's gallery, the empty state's button goes to the search. Subclasses load
 * the pages into listFragment.
 */
public abstract class UserListActivity extends BaseActivity implements AdapterView.OnItemClickListener, LoadingListFragment.LoadListener {
   /**
    * Null until onPostCreate finds the fragment; it stays null if the list_fragment slot holds any
    * other fragment type.
    */
   protected LoadingListFragment listFragment;
   private final int titleRes;
   private final int emptyTextRes;

   protected UserListActivity(int titleRes, int emptyTextRes) {
      this.titleRes = titleRes;
      this.emptyTextRes = emptyTextRes;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.user_list_activity);
      this.setTitle(titleRes);
   }

   @Override
   public void onItemClick(AdapterView parent, View view, int position, long id) {
      // The item is looked up in the adapter itself, and any row whose item is not a UserProfile
      // is ignored.
      Object item = parent.getAdapter().getItem(position);
      if (item instanceof UserProfile) {
         MediaUtils.openUserGallery(this, (UserProfile)item);
      }
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      // This runs in onPostCreate, after onCreate has inflated the layout, so the fragment's own
      // view can be searched for its empty text and button.
      Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.list_fragment);
      if (fragment instanceof LoadingListFragment) {
         this.listFragment = (LoadingListFragment)fragment;
         this.listFragment.setLoadListener(this);
         TextView emptyText = ViewFinder.find(this.listFragment.getView(), R.id.empty_text);
         emptyText.setText(emptyTextRes);
         Button emptyButton = ViewFinder.find(this.listFragment.getView(), R.id.empty_btn);
         emptyButton.setOnClickListener(new GuardedClickListener(this.pending) {
            @Override
            public void onClickAllowed(View view) {
               FlirtsActivity.start(UserListActivity.this, false);
            }
         });
         // The list is handed an empty ArrayList along with the row and loading layouts; the
         // subclass, as load listener, fills it page by page.
         this.listFragment.setup(this, new ArrayList<>(), R.layout.user_list_item, R.layout.loading);
      }
   }
}
