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
import app.requests.WantDateListRequest;
import app.requests.WantDateMatchesRequest;
import app.requests.WantDateVoteRequest;
import app.ui.EncountersTipDialog;
import app.ui.GuardedClickListener;
import app.view.ViewFinder;

/**
 * Want-date matches: users who want a date with the own profile and whom the user wanted too. The
 * list shows the matched users; the matches are kept beside it so that opening one can be reported.
 * Above it the user votes yes or no on one candidate after another; a mutual yes is a new match.
 */
public class WantDateListActivity extends BaseActivity implements AdapterView.OnItemClickListener, LoadingListFragment.LoadListener {
   /**
    * Null until onPostCreate, and null if no LoadingListFragment is found. VoteListener checks it
    * before reloading.
    */
   private LoadingListFragment listFragment;
   /**
    * Parallel to the fragment's items: entry i is the match whose user is list item i.
    */
   private final List<EncounterMatch> matches = new ArrayList<>();
   /**
    * The candidates still to vote on; the first one is shown.
    */
   private final List<UserProfile> candidates = new ArrayList<>();
   private TextView candidateName;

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
            for (EncounterMatch match : result.getItems()) {
               // A match without its user cannot be shown or opened.
               if (match.getUser() != null) {
                  // Added only together with its user, which keeps entry i matching list item i.
                  // Skipping one here would shift every later entry.
                  matches.add(match);
                  users.add(match.getUser());
               }
            }
            // The server's total counts matches that were skipped for lacking a user.
            listFragment.addItems(result.getTotalCount(), users);
         }
      });
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.want_date_activity);
      this.setTitle(R.string.want_date_matches_title);
      this.candidateName = ViewFinder.find(this, R.id.candidate_name);
      ViewFinder.find(this, R.id.vote_yes_btn).setOnClickListener(new VoteListener("yes"));
      ViewFinder.find(this, R.id.vote_no_btn).setOnClickListener(new VoteListener("no"));
      // The tip explains the voting on the first three visits.
      if (savedInstanceState == null && app.getNumEncountersTips() < 3) {
         // The counter goes up before the dialog shows. The savedInstanceState check keeps
         // recreations, such as a rotation, from using up a visit.
         app.setNumEncountersTips(app.getNumEncountersTips() + 1);
         new EncountersTipDialog().show(getSupportFragmentManager(), "encountersTip");
      }
      // Candidates are fetched once per created activity. The panel stays as showCandidate last
      // left it until the reply arrives.
      api.getWantDateList(new ActivityRequestCallback(this) {
         @Override
         protected void onSuccess(Request request, Response response) {
            candidates.addAll(((WantDateListRequest) response).getItems());
            showCandidate();
         }
      });
   }

   private void showCandidate() {
      // The vote panel is hidden once no candidate is left. This runs after loading and after
      // every vote.
      ViewFinder.find(this, R.id.vote_panel).setVisibility(candidates.isEmpty() ? View.GONE : View.VISIBLE);
      if (!candidates.isEmpty()) {
         UserProfile user = candidates.get(0);
         // For example, a candidate named Anna aged 29 shows "Anna, 29".
         candidateName.setText(user.getName() + ", " + user.getAge());
      }
   }

   /**
    * Sends the vote on the shown candidate and shows the next; a match reloads the matches list.
    */
   private class VoteListener implements View.OnClickListener {
      private final String vote;

      VoteListener(String vote) {
         this.vote = vote;
      }

      @Override
      public void onClick(View view) {
         // Guards against a tap that lands after the last candidate was taken.
         if (candidates.isEmpty()) {
            return;
         }
         // The candidate is removed before the reply arrives, so the next one shows at once. A
         // failed vote does not put it back.
         api.voteWantDate(candidates.remove(0).getId(), vote, new ActivityRequestCallback(WantDateListActivity.this) {
            @Override
            protected void onSuccess(Request request, Response response) {
               // Only a vote that returns a match reloads the list. The matches list is cleared
               // together with the setup, so both restart empty and stay parallel.
               if (((WantDateVoteRequest) response).getMatch() != null && listFragment != null) {
                  matches.clear();
                  listFragment.setup(WantDateListActivity.this, new ArrayList<>(), R.layout.user_list_item, R.layout.loading);
               }
            }
         });
         // Runs right after sending, not in the callback, so voting does not wait for the server.
         showCandidate();
      }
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
      // The gallery opens whether or not an open was reported.
      MediaUtils.openUserGallery(this, user);
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.list_fragment);
      if (fragment instanceof LoadingListFragment) {
         this.listFragment = (LoadingListFragment)fragment;
         this.listFragment.setLoadListener(this);
         TextView emptyText = ViewFinder.find(this.listFragment.getView(), R.id.empty_text);
         emptyText.setText(R.string.empty_want_date_matches);
         Button emptyButton = ViewFinder.find(this.listFragment.getView(), R.id.empty_btn);
         emptyButton.setOnClickListener(new GuardedClickListener(this.pending) {
            @Override
            public void onClickAllowed(View view) {
               FlirtsActivity.start(WantDateListActivity.this, false);
            }
         });
         // Cleared before setup so the parallel list restarts empty along with the fragment's
         // items.
         this.matches.clear();
         this.listFragment.setup(this, new ArrayList<>(), R.layout.user_list_item, R.layout.loading);
      }
   }
}
