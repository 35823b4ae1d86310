/*
 * Hosts three search tabs in a ViewPager. On each resume it reads and clears a pending screen
 * request from session state, then routes it to the matching activity or a paywall; guests are
 * sent to login instead. When no screen is pending and the random payment popup setting is on, it
 * may pick one paid list the user has entries in but cannot open. That happens at most once per
 * activity state, tracked in popupShown. Paywalls show at once if a plan is loaded; otherwise a
 * PaywallRetryThread waits for one.
 */
package com.mellenia.dating;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.args.BooleanArgument;
import app.inbox.Notification;
import app.inbox.UserProfile;
import app.ui.PaymentFeature;
import app.ui.SearchDialogFragment;
import app.view.ViewFinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FlirtsActivity extends BaseActivity {
   /**
    * Bundle key that carries popupShown across activity recreation.
    */
   private static final BooleanArgument paymentPopupKey = new BooleanArgument("paymentPopupShown");
   /**
    * Set once a random paid list has been chosen; restored in onCreate and saved in
    * onSaveInstanceState.
    */
   private boolean popupShown;

   /**
    * Receives values that onResume has already cleared from session state, so each request is
    * routed once.
    */
   private void openPendingScreen(String screen, long userId, UserProfile profile) {
      boolean randomPopupEnabled;
      // Null settings count as the popup being disabled.
      if (this.settings.getSettings() != null && this.settings.getSettings().isRandomPaymentPopupEnabled()) {
         randomPopupEnabled = true;
      } else {
         randomPopupEnabled = false;
      }

      // Without a pending screen, once per activity state pick a random paid list the user has entries in but no access to
      if (randomPopupEnabled && !this.popupShown && TextUtils.isEmpty(screen)) {
         List<String> candidates = new ArrayList<>(3);
         // Each candidate needs a positive count in settings and no matching access on the
         // profile. For example, with 3 guests and no guests access, but likers already paid for,
         // only guests qualifies.
         if (this.settings.getFavsMe() > 0 && !profile.hasFavMeAccess()) {
            candidates.add("followers");
         }

         if (this.settings.getLikers() > 0 && !profile.hasLikersAccess()) {
            candidates.add("likers");
         }

         if (this.settings.getGuests() > 0 && !profile.hasGuestsAccess()) {
            candidates.add("guests");
         }

         // With no candidates the screen stays empty and popupShown stays false, so a later resume
         // can try again.
         if (candidates.size() > 0) {
            Random random = new Random();
            screen = candidates.get(random.nextInt(candidates.size()));
            this.popupShown = true;
         }
      }

      if (!TextUtils.isEmpty(screen)) {
         // Paid screens fall back to openPaywallFor when access is missing; an unknown name does
         // nothing.
         switch(screen) {
         case "contacts":
            // A nonzero user id opens that user's chat; 0 opens the chats list.
            if (userId != 0L) {
               UserActivity.start(this, userId, UserActivity.FragmentTag.CHAT);
               return;
            }

            ChatsListActivity.start(this);
            return;
         case "encLikers":
            if (profile.hasWantDateAccess()) {
               WantDateLikesActivity.start(this);
               return;
            }

            this.openPaywallFor(PaymentFeature.VIEW_LIKES_ME_WANT_DATE);
            return;
         case "likers":
            if (profile.hasLikersAccess()) {
               LikersActivity.start(this);
               return;
            }

            this.openPaywallFor(PaymentFeature.VIEW_LIKERS);
            return;
         case "guests":
            if (profile.hasGuestsAccess()) {
               GuestsActivity.start(this);
               return;
            }

            this.openPaywallFor(PaymentFeature.VIEW_GUESTS);
            return;
         case "gifts":
            ViewGiftsActivity.startWithUser(this, profile);
            return;
         case "encMatches":
            WantDateListActivity.start(this);
            return;
         case "lookatme":
            LookAtMeActivity.start(this);
            // Records in session state that Look At Me has been shown.
            this.sessionState.setLookAtMeSeen(true);
            return;
         case "money":
            MoneyActivity.start(this, profile);
            return;
         case "followers":
            if (profile.hasFavMeAccess()) {
               WhoFavoriteMeActivity.start(this);
               return;
            }

            this.openPaywallFor(PaymentFeature.VIEW_FAV_ME);
            return;
         case "favourites":
            FavoritesActivity.start(this);
            // Also sets the favourites-dirty flag on this activity's session state.
            this.sessionState.setFavoritesDirty(true);
            return;
         case "profile":
            ProfileActivity.startProfile(this);
            return;
         default:
         }
      }
   }

   public static void start(Context context, boolean newTop) {
      // Called with newTop false, SINGLE_TOP is added, so an instance already at the top gets
      // onNewIntent instead of being recreated; CLEAR_TOP always removes activities above it.
      App.getInstance().getAppState().setFlirtsPending(true);
      // Starting from the logo screen replaces the default transition with a fade.
      if (context instanceof LogoActivity) {
         ((LogoActivity)context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
      }

      Intent intent = new Intent(context, FlirtsActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      if (!newTop) {
         intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      }

      context.startActivity(intent);
   }

   private void openPaywallFor(PaymentFeature feature) {
      // Does nothing unless the activity is resumed and not finishing; if no plan is loaded yet,
      // the retry thread waits for one before showing the dialog.
      if (this.isResumed() && !this.isFinishing()) {
         if (this.settings.getPlan() != null) {
            PaymentsDialogFragment.show(this, feature);
         } else {
            (new PaywallRetryThread(this, feature)).start();
         }
      }

   }

   @Override
   protected void storeUnreadCount(int counter) {
      super.storeUnreadCount(counter);
   }

   @Override
   protected void showMessageNotification(Notification notification) {
      super.showMessageNotification(notification);
   }

   @Override
   public void onBackPressed() {
      // Back opens the menu screen rather than finishing this activity.
      MenuActivity.start(this);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.flirts_activity);
      ViewPager pager = ViewFinder.find(this, R.id.fragment_pager);
      pager.setAdapter(new FlirtsActivity.FlirtsPagerAdapter(this.getSupportFragmentManager(), this.getResources()));
      ((TabLayout)ViewFinder.find(this, R.id.tabs_group)).setupWithViewPager(pager);
      if (savedInstanceState != null) {
         // Restoring the flag stops a recreated activity from offering a second random popup.
         this.popupShown = paymentPopupKey.get(savedInstanceState);
      }

   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.flirts_menu, menu);
      return true;
   }

   @Override
   protected void onNewIntent(Intent intent) {
      // Only stores the intent; routing happens in onResume from session state.
      this.setIntent(intent);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() == R.id.search) {
         SearchDialogFragment.show(this);
      }

      return super.onOptionsItemSelected(item);
   }

   @Override
   protected void onResume() {
      super.onResume();
      this.app.getPushManager().refresh();
      // Guests are sent to login and this activity finishes, so pending routing is skipped.
      if (this.settings.isGuest()) {
         LogRegActivity.start(this, true, true);
         this.finish();
      } else {
         UserProfile profile = this.settings.getUser();
         // Reads and then clears the pending screen and user id before routing, so the same
         // request is not repeated on the next resume.
         String screen = this.sessionState.getPendingScreen();
         long userId = this.sessionState.getPendingUserId();
         this.sessionState.setPendingScreen(null);
         this.sessionState.setPendingUserId(0L);
         this.openPendingScreen(screen, userId, profile);
         this.app.getInterstitialManager().onResume(this);
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      paymentPopupKey.put(outState, this.popupShown);
   }

   /**
    * Tab i uses TAB_KEYS[i] for its fragment and TAB_TITLES[i] for its label, so both arrays must
    * keep the same length and order.
    */
   private static class FlirtsPagerAdapter extends FragmentStatePagerAdapter {
      static final String[] TAB_KEYS;
      static final int[] TAB_TITLES;
      private final Resources resources;

      static {
         TAB_TITLES = new int[]{R.string.search_default, R.string.search_new, R.string.search_top};
         TAB_KEYS = new String[]{"default", "new", "topLiked"};
      }

      FlirtsPagerAdapter(FragmentManager manager, Resources resources) {
         super(manager);
         this.resources = resources;
      }

      @Override
      public int getCount() {
         return TAB_KEYS.length;
      }

      @Override
      public Fragment getItem(int position) {
         // FragmentStatePagerAdapter calls this only when it has to create the fragment for a
         // position.
         return FlirtsTabFragment.newInstance(TAB_KEYS[position]);
      }

      @Override
      public CharSequence getPageTitle(int position) {
         return this.resources.getString(TAB_TITLES[position]);
      }
   }
}
