/*
 * Lists the user's profile visitors in a paged LoadingListFragment that is set up once in
 * onPostCreate, and opens a visitor's gallery on tap. Pages are fetched through onLoadMore and
 * added by GuestsRequestCallback. The callback marks entries as limited up to guestCountLimit,
 * counted across all pages. A SERVICE_NOT_PAID failure becomes an empty result instead of the
 * default failure handling.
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
import java.util.List;

import app.api.ErrorCode;
import app.api.Request;
import app.api.Response;
import app.requests.GuestsRequest;
import app.ui.GuardedClickListener;
import app.view.ViewFinder;

public class GuestsActivity extends BaseActivity implements AdapterView.OnItemClickListener, LoadingListFragment.LoadListener {
   /**
    * Copied from settings.getGuests() in onPostCreate; a value of 0 or less turns marking off.
    */
   private int guestCountLimit;
   private LoadingListFragment listFragment;

   public static void start(Context context) {
      BaseActivity.launch(context, GuestsActivity.class);
   }

   /**
    * Offset 20 becomes page 2; the callback keeps the fragment that asked for the page.
    */
   @Override
   public void onLoadMore(LoadingListFragment fragment, int offset) {
      // Pages of 20 items, page numbers start at 1
      api.getGuests(offset / 20 + 1, 20, new GuestsActivity.GuestsRequestCallback(fragment));
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.guests_activity);
   }

   @Override
   public void onItemClick(AdapterView parent, View view, int position, long id) {
      Object item = parent.getAdapter().getItem(position);
      // Items that are not GuestEntry are ignored.
      if (item instanceof GuestsRequest.GuestEntry) {
         MediaUtils.openUserGallery(this, ((GuestsRequest.GuestEntry)item).getUser());
      }

   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.list_fragment);
      if (fragment instanceof LoadingListFragment) {
         this.listFragment = (LoadingListFragment)fragment;
         this.listFragment.setLoadListener(this);
         TextView emptyText = ViewFinder.find(this.listFragment.getView(), R.id.empty_text);
         emptyText.setText(R.string.empty_visitors);
         Button emptyButton = ViewFinder.find(this.listFragment.getView(), R.id.empty_btn);
         emptyButton.setOnClickListener(new GuardedClickListener(this.pending) {
            @Override
            public void onClickAllowed(View view) {
               FlirtsActivity.start(GuestsActivity.this, false);
            }
         });
         this.guestCountLimit = this.settings.getGuests();
         // Unlike favourites, this list is set up once here rather than on each resume.
         this.listFragment.setup(this, new ArrayList<>(), R.layout.guest_list_item, R.layout.loading);
      }

   }

   class GuestsRequestCallback extends ActivityRequestCallback {
      private final LoadingListFragment loadingFragment;

      protected GuestsRequestCallback(LoadingListFragment loadingFragment) {
         super(GuestsActivity.this);
         this.loadingFragment = loadingFragment;
      }

      @Override
      protected void handleFailure(Request request, Response response) {
         // Unpaid access is shown as an empty list with a total of 0; other errors go to the
         // default handler.
         if (ErrorCode.fromCode(response.getCode()) == ErrorCode.SERVICE_NOT_PAID) {
            GuestsActivity.this.listFragment.addItems(0, null);
         } else {
            super.handleFailure(request, response);
         }
      }

      @Override
      public void onSuccess(Request request, Response response) {
         GuestsRequest guests = (GuestsRequest)response;
         List items = guests.getItems();
         // Only the first guestCountLimit guests overall are marked, counting those already loaded
         if (GuestsActivity.this.guestCountLimit > 0) {
            // Read before this page is added, so it counts only earlier pages.
            int loaded = this.loadingFragment.getItemCount();

            // For example, with a limit of 25 and 20 already loaded, indexes 0 to 4 of this page
            // are marked. Once 25 are loaded, the loop body never runs.
            for(int index = 0; index < GuestsActivity.this.guestCountLimit - loaded && index < items.size(); ++index) {
               ((GuestsRequest.GuestEntry)items.get(index)).setLimited(true);
            }
         }

         // Items are added after marking, so the limited flag is set before their rows bind.
         this.loadingFragment.addItems(guests.getTotalCount(), items);
      }
   }
}
