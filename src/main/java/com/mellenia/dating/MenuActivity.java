/*
 * Builds the menu once in onCreate and binds each entry to a Runnable through one guarded click
 * helper. refreshMenu then fills the name, balance and badge counts from settings. The guests and
 * likers entries don't open their lists directly: they set a pending route and start
 * FlirtsActivity. Logout sends the server call without waiting for its reply and replaces this
 * screen with the login screen.
 */
package com.mellenia.dating;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.inbox.UserProfile;
import app.ui.GuardedClickListener;
import app.view.ViewFinder;

/**
 * The main menu: the user, the points balance and the counts of new guests, likers and unread
 * messages, and an entry for every section. refreshMenu runs on every resume and whenever the
 * long poll or a balance reply changes what it shows.
 */
public class MenuActivity extends BaseActivity {

    private TextView nameView;
    private MoneyBarHolder moneyBar;
    private TextView chatsCount;
    private TextView guestsCount;
    private TextView likersCount;

    public static void start(Context context) {
        final Intent intent = new Intent(context, MenuActivity.class);
        // REORDER_TO_FRONT brings an existing menu forward instead of stacking a second copy, so
        // its views keep their state.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_activity);
        nameView = ViewFinder.find(this, R.id.name);
        // The money bar shares the entries' pending guard, which is why onResume has to clear it.
        moneyBar = new MoneyBarHolder(pending);
        moneyBar.bind(ViewFinder.find(this, R.id.money_bar));
        chatsCount = ViewFinder.find(this, R.id.chats_count);
        guestsCount = ViewFinder.find(this, R.id.guests_count);
        likersCount = ViewFinder.find(this, R.id.likers_count);

        bind(R.id.menu_search, new Runnable() {
            public void run() {
                FlirtsActivity.start(MenuActivity.this, false);
            }
        });
        bind(R.id.menu_chats, new Runnable() {
            public void run() {
                ChatsListActivity.start(MenuActivity.this);
            }
        });
        bind(R.id.menu_newsfeed, new Runnable() {
            public void run() {
                NewsfeedActivity.start(MenuActivity.this);
            }
        });
        bind(R.id.menu_favorites, new Runnable() {
            public void run() {
                FavoritesActivity.start(MenuActivity.this);
            }
        });
        bind(R.id.menu_guests, new Runnable() {
            public void run() {
                openPaidList("guests");
            }
        });
        bind(R.id.menu_likers, new Runnable() {
            public void run() {
                openPaidList("likers");
            }
        });
        bind(R.id.menu_profile, new Runnable() {
            public void run() {
                ProfileActivity.startProfile(MenuActivity.this);
            }
        });
        bind(R.id.menu_logout, new Runnable() {
            public void run() {
                // Tracking is suspended and the logout request sent, but the login screen opens at
                // once without waiting for the reply; the callback is tied to this activity, which
                // finishes right after.
                app.suspendTracking();
                api.logout(new ActivityRequestCallback(MenuActivity.this));
                LogRegActivity.start(MenuActivity.this, true, true);
                finish();
            }
        });
    }

    /**
     * Goes through the search screen's route for the list, which opens it when the user has
     * bought access and the paywall otherwise.
     */
    private void openPaidList(String screen) {
        // FlirtsActivity reads this pending screen after it starts, in the same way as a push
        // notification's target set in LogoActivity.
        sessionState.setPendingScreen(screen);
        FlirtsActivity.start(this, false);
    }

    private void bind(int id, final Runnable action) {
        ViewFinder.find(this, id).setOnClickListener(new GuardedClickListener(pending) {
            @Override
            public void onClickAllowed(View view) {
                action.run();
                // clearPending runs after the action rather than before it, so the guard stays set
                // for as long as the action runs.
                clearPending();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The money button keeps the guard set while the money screen is open.
        clearPending();
        refreshMenu();
    }

    public void refreshMenu() {
        // When settings report a guest, nothing is refreshed and the views keep what they already
        // show.
        if (settings.isGuest())
            return;
        final UserProfile user = settings.getUser();
        nameView.setText(user.getName());
        moneyBar.refreshMoney();
        showCount(chatsCount, settings.getUnreadCount());
        showCount(guestsCount, settings.getGuestsNew());
        showCount(likersCount, settings.getLikersNew());
    }

    /**
     * Zero or a negative count hides the badge. For example, 3 shows "3", while 0 sets the text
     * "0" but hides the view.
     */
    private static void showCount(TextView view, int count) {
        view.setText(Integer.toString(count));
        view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
