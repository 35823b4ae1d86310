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
import app.inbox.EncounterMatch;
import app.inbox.UserProfile;
import app.requests.WantDateMatchesRequest;
import app.ui.GuardedClickListener;
import app.view.ViewFinder;

/**
 * Want-date matches: users who want a date with the own profile and whom the user wanted too. The
 * list shows the matched users; the matches are kept beside it so that opening one can be reported.
 */
public class WantDateListActivity extends BaseActivity implements AdapterView.OnItemClickListener, LoadingListFragment.LoadListener {
   private LoadingListFragment listFragment;
   /**
    * Parallel to the fragment's items: entry i is the match whose user is list item i.
    */
   private final List<EncounterMatch> matches = new ArrayList<>();

   public static void start(Context context) {
      BaseActivity.launch(context, WantDateListActivity.class);
   }

   /**
    * This endpoint takes the item offset itself, 20 items at a time.
    */
   @Override
   public void onLoadMore(LoadingListFragment fragment, int offset) {
      api.getWantDateMatches(offset, 20, new ActivityRequestCallback(this) {
         @Override
         protected void onSuccess(Request request, Response response) {
            WantDateMatchesRequest result = (WantDateMatchesRequest)response;
            List<UserProfile> users = new ArrayList<>();
            for (Object item : result.getItems()) {
               EncounterMatch match = (EncounterMatch)item;
               // A match without its user cannot be shown or opened.
               if (match.getUser() != null) {
                  matches.add(match);
                  users.add(match.getUser());
               }
            }
            listFragment.addItems(result.getTotalCount(), users);
         }
      });
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.user_list_activity);
      this.setTitle(R.string.want_date_matches_title);
   }

   @Override
   public void onItemClick(AdapterView parent, View view, int position, long id) {
      Object item = parent.getAdapter().getItem(position);
      if (!(item instanceof UserProfile)) {
         return;
      }
      UserProfile user = (UserProfile)item;
      for (EncounterMatch match : matches) {
         // A match is reported as opened once; the server keeps its open date after that.
         if (match.getUser() == user && match.getOpenDate() == null) {
            api.openMatch(match, new ActivityRequestCallback(this));
            break;
         }
      }
      MediaUtils.openUserGallery(this, user);
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.list_fragment);
      if (fragment instanceof LoadingListFragment) {
         this.listFragment = (LoadingListFragment)fragment;
         this.listFragment.setLoadListener(this);
         TextView emptyText = (TextView)ViewFinder.find(this.listFragment.getView(), R.id.empty_text);
         emptyText.setText(R.string.empty_want_date_matches);
         Button emptyButton = (Button)ViewFinder.find(this.listFragment.getView(), R.id.empty_btn);
         emptyButton.setOnClickListener(new GuardedClickListener(this.pending) {
            @Override
            public void onClickAllowed(View view) {
               FlirtsActivity.start(WantDateListActivity.this, false);
            }
         });
         this.matches.clear();
         this.listFragment.setup(this, new ArrayList<>(), R.layout.user_list_item, R.layout.loading);
      }
   }
}
