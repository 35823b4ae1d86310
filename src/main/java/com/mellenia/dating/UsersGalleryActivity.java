/*
 * Shows a swipeable pager of user profiles, opened either with a list of users kept in app state
 * plus a start position and total, or with a single contact looked up by id in session state.
 * onCreate builds the adapter from whichever source is present and opens LogRegActivity instead
 * when neither is. When a page is selected, onPageSelected records the current page and user,
 * binds the toolbar, and fetches the full profile if needed; replaceUser applies the result only
 * while that user is still current. The toolbar views are found in onPostCreate, which runs after
 * onCreate, so bindUser depends on that order. When the adapter needs more items,
 * onGridItemRequested runs a search and appends the results.
 */
package com.mellenia.dating;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.internal.CheckableImageButton;

import app.args.IntExtra;
import app.args.LongArgument;
import app.widget.PagedGridAdapter;
import app.widget.PagedGridListener;
import app.ui.GuardedClickListener;
import app.ui.UserGalleryAdapter;
import app.ui.UserViewHolder;
import app.inbox.UserProfile;
import app.api.OnlineStatus;
import app.api.Request;
import app.api.Response;
import app.util.DimensionUtil;
import app.requests.FlirtsResponse;
import app.requests.ProfileRequest;
import app.view.ViewFinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsersGalleryActivity extends BaseActivity implements PagedGridListener {
	private static final IntExtra positionExtra = new IntExtra("position");
	private static final IntExtra totalExtra = new IntExtra("total");
	private static final LongArgument contactIdExtra = new LongArgument("contactId");

	private ViewPager pager;
	private SwipeTipFragment swipeTipFragment;
	private UserGalleryAdapter adapter;

	/**
	 * currentPage and currentUser are set together in onPageSelected and stay null until the first
	 * page is selected, which is why onResume checks both.
	 */
	private UserViewHolder currentPage;
	private UserProfile currentUser;

	private TextView titleView;
	private TextView subtitleView;
	private CheckableImageButton favoriteButton;
	private CheckableImageButton likeButton;
	private Button chatButton;
	private Button giftsButton;
	private Button photosButton;
	private Button infoButton;

	private TextView photoCountView;

	/**
	 * Static, so it outlives each instance of this activity within the process; the swipe tip
	 * compares the current session id against the one stored the last time the tip was shown.
	 */
	private static String lastTipKey;

	/**
	 * A profile whose id differs from the current user's is ignored, so a fetch that finishes
	 * after the user has swiped to another page does not overwrite it; otherwise both the page and
	 * the toolbar are rebound.
	 */
	private void replaceUser(UserProfile user) {
		if (user.getId() != currentUser.getId()) {
			return;
		}

		currentUser = user;
		currentPage.bind(user);
		bindUser(currentUser);
	}

	/**
	 * The list travels through app state rather than the intent; only the start page and the total
	 * count, which becomes the adapter's total, go in as extras.
	 */
	public static void startWithUsers(Context context, ArrayList<UserProfile> users,
			int initial, int total) {
		App.getInstance().getAppState().setGalleryUsers(users);
		Intent i = new Intent(context, UsersGalleryActivity.class);
		positionExtra.put(i, initial);
		totalExtra.put(i, total);
		context.startActivity(i);
	}

	/**
	 * Only the id goes in the intent; onCreate resolves it with sessionState.getContact.
	 */
	public static void startWithUser(Context context, UserProfile user) {
		App.getInstance().getAppState().addContact(user);
		Intent i = new Intent(context, UsersGalleryActivity.class);
		contactIdExtra.put(i, user.getId());
		context.startActivity(i);
	}

	private void bindUser(UserProfile user) {
		titleView.setText(user.getName());
		OnlineStatus onlineStatus = user.getOnlineStatus();
		if (onlineStatus != null) {
			onlineStatus.applyTo(titleView);
		}
		// For example, age 25 yields "25, " followed by the distance text from App.formatDistance.
		String subtitle = user.getAge() + ", " + App.getInstance().formatDistance(user.getDistance());
		subtitleView.setText(subtitle);
		likeButton.setChecked(user.isLiked());
		favoriteButton.setChecked(user.isFavorite());
		updatePhotoButton(user);
	}

	@Override
	public void onGridItemRequested(PagedGridAdapter gridItem, int totalItemsCount) {
		// Without an intent no search is made.
		if (getIntent() == null)
			return;
		// Uses the session's search parameters and passes the number of items already held
		// together with 30; for example, with 30 users loaded the request is made with 30 and 30.
		api.search(App.getInstance().getSessionState().getSearchParams(),  null, totalItemsCount, 30,  new ActivityRequestCallback(this) {
			@Override
			protected void onSuccess(Request request, Response resp) {
				final FlirtsResponse response = (FlirtsResponse)resp;
				int totalCount = response.getTotalCount();
				List<UserProfile> items = response.getItems();

				// adapter is null after onDestroy, so a response that arrives later is dropped.
				if (adapter != null) {
					adapter.setTotalCount(totalCount);
					adapter.addItems(items);
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		List<UserProfile> users = App.getInstance().getAppState().getGalleryUsers();
		int initialPosition = positionExtra.get(getIntent());
		int total = totalExtra.get(getIntent());
		long uid = contactIdExtra.get(getIntent());
		UserProfile contact = sessionState.getContact(uid);

		setContentView(R.layout.user_gallery_activity);
		chatButton = ViewFinder.find(this, R.id.chat_btn);
		giftsButton = ViewFinder.find(this, R.id.gifts_btn);
		photosButton = ViewFinder.find(this, R.id.photos_btn);
		infoButton = ViewFinder.find(this, R.id.info_btn);
		photoCountView = ViewFinder.find(this, R.id.num_photos);

		// The click listeners share the pending guard; the photos listener calls clearPending
		// itself when it starts nothing, so that later clicks are accepted.
		chatButton.setOnClickListener(new GuardedClickListener(pending) {
			@Override
			public void onClickAllowed(View v) {
				// The chat-requested flag is set in app state before the chat tab is opened.
				App.getInstance().getAppState().setChatRequested(true);
				UserActivity.startWithUser(UsersGalleryActivity.this, currentUser, UserActivity.FragmentTag.CHAT);
			}
		});

		giftsButton.setOnClickListener(new GuardedClickListener(pending) {
			@Override
			public void onClickAllowed(View v) {
				UserActivity.startWithUser(UsersGalleryActivity.this, currentUser, UserActivity.FragmentTag.GIVE_GIFT);
			}
		});

		photosButton.setOnClickListener(new GuardedClickListener(pending) {
			@Override
			public void onClickAllowed(View v) {
				if (currentUser.getPhotoCount() > 0) {
					UserActivity.startWithUser(UsersGalleryActivity.this, currentUser, UserActivity.FragmentTag.PHOTOS);
				} else {
					clearPending();
				}
			}
		});

		infoButton.setOnClickListener(new GuardedClickListener(pending) {
			@Override
			public void onClickAllowed(View v) {
				UserActivity.startWithUser(UsersGalleryActivity.this, currentUser, UserActivity.FragmentTag.DETAILS);
			}
		});

		pager = ViewFinder.find(this, R.id.users_pager);
		pager.setPageMargin(DimensionUtil.dpToPx(getResources(), 16));

		// A contact takes priority over the gallery list and gives a one-page adapter with a total
		// of 1.
		if (contact != null) {
			adapter = new UserGalleryAdapter(getLayoutInflater(), Collections.singletonList(contact));
			adapter.setTotalCount(1);
		} else if (users != null){
			adapter = new UserGalleryAdapter(getLayoutInflater(), users);
			adapter.setTotalCount(total);
		}

		// With neither source there is nothing to show, so LogRegActivity is opened and this
		// screen finishes; the return skips the setup below, which needs the adapter.
		if (adapter == null) {
			LogRegActivity.start(UsersGalleryActivity.this,  false, false);
			finish();
			return;
		}

		adapter.setActivity(this);
		pager.setAdapter(adapter);
		pager.setCurrentItem(initialPosition);

		swipeTipFragment = (SwipeTipFragment)getSupportFragmentManager().findFragmentById(R.id.swipe_tip);

		// The swipe tip is shown at most 3 times, and not twice in a row for the same key.
		int numTips = app.getNumUserSwipeTips();
		String key = settings.getSessionId();
		// A screen opened for a single contact never shows the tip, and the counter is raised only
		// when the tip is shown: with numTips at 2 it is shown and stored as 3, and it stays
		// hidden after that.
		if (contact != null || numTips >= 3 || TextUtils.equals(key, lastTipKey)) {
			swipeTipFragment.hide();
		} else {
			swipeTipFragment.show();
			app.setNumUserSwipeTips(numTips + 1);
			lastTipKey = key;
		}
	}

	@Override
	protected void onDestroy() {
		// Detaches the adapter from this activity and clears its views; nulling the field also
		// makes pending search callbacks skip their update.
		if (adapter != null) {
			adapter.setActivity(null);
			adapter.clearViews();
			adapter = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle state) {
		super.onPostCreate(state);

		// The toolbar views are looked up here, after onCreate has set the content view.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		titleView = ViewFinder.find(toolbar, R.id.title);
		subtitleView = ViewFinder.find(toolbar, R.id.subtitle);

		favoriteButton = ViewFinder.find(toolbar, R.id.favorite_btn);
		favoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view is toggled first and then compared with the model; if they already
				// agree, no request is sent.
				Checkable checkable = (Checkable)v;
				checkable.toggle();
				boolean checked = checkable.isChecked();
				if (currentUser.isFavorite() == checked) {
					return;
				}

				if (checked) {
					api.addFavourite(currentUser.getId(), new ActivityRequestCallback(UsersGalleryActivity.this));
					final String message = getResources().getString(R.string.added_to_favorites_format, currentUser.getName());
					showSimpleNotification(currentUser, message);
				} else {
					api.removeFavourite(currentUser.getId(), new ActivityRequestCallback(UsersGalleryActivity.this));
				}
				// The model is updated after the request is sent, so the next click compares
				// against the new state.
				currentUser.setFavorite(checked);
			}
		});

		likeButton = ViewFinder.find(toolbar, R.id.like_btn);
		likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Checkable checkable = (Checkable)v;
				checkable.toggle();
				final boolean checked = checkable.isChecked();
				// Same toggle-and-compare pattern as the favorite button, without a notification.
				if (currentUser.isLiked() == checked) {
					return;
				}

				if (checked) {
					api.like(currentUser.getId(), new ActivityRequestCallback(UsersGalleryActivity.this));
				} else {
					api.unlike(currentUser.getId(), new ActivityRequestCallback(UsersGalleryActivity.this));
				}
				currentUser.setLiked(checked);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the toolbar from currentUser once a page has been selected.
		if (currentPage != null && currentUser != null) {
			bindUser(currentUser);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		swipeTipFragment.setWindowFocused(hasFocus);
	}

	public void onPageSelected(int position, final UserProfile user, final UserViewHolder page) {
		logDebug("setCurrenPage: " + position + " page: " + page +
				" rating: " + user.getRating());
		// Clearing the guard on each page change lets clicks on the new page through.
		clearPending();
		currentPage = page;
		currentUser = user;

        currentPage.getVipView().setOnClickListener(new GuardedClickListener(pending) {
            @Override
            public void onClickAllowed(View v) {
               LookAtMeActivity.start(UsersGalleryActivity.this);
            }
        });

        currentPage.getPremiumIcon().setOnClickListener(new GuardedClickListener(pending) {
            @Override
            public void onClickAllowed(View v) {
                // This local shadows the settings field and holds the viewer's own profile, whose
                // premium state is passed on.
                UserProfile settings = UsersGalleryActivity.this.settings.getProfile();
                PremiumActivity.start(UsersGalleryActivity.this,
                        settings.isPremium(),
                        R.string.premium_header_other);
            }
        });

		bindUser(currentUser);
		// Profiles that are not fully loaded are fetched before being shown.
		if (!user.isFullyLoaded()) {
			// On success the returned profile is marked fully loaded before replaceUser, so
			// selecting that page again does not fetch it a second time.
			api.getProfile(user, 6, new ActivityRequestCallback(this) {
				@Override
				protected void onSuccess(Request request, Response response) {
					ProfileRequest r = (ProfileRequest)response;
					UserProfile profile = r.getProfile();
					profile.setFullyLoaded(true);
					replaceUser(profile);
				}
			});
		} else {
			// An already loaded user still goes through replaceUser, which rebinds the page.
			replaceUser(user);
		}

        app.maybeShowInterstitial(this);
    }

	public void updatePhotoButton(UserProfile user) {
		// The count is shown through setTextWithLimit, and the photos button is disabled when
		// there are no photos.
		setTextWithLimit(photoCountView, user.getPhotoCount());
		photosButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.photos, 0, 0);
		if (user.getPhotoCount() > 0) {
			photosButton.setEnabled(true);
		} else {
			photosButton.setEnabled(false);
		}
	}
}
