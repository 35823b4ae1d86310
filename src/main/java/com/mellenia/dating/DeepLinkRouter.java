/*
 * Routes links: a link with the meet24 scheme has its action name, the text after the scheme,
 * matched exactly against a fixed set of screens, payment dialogs and offerwall calls, and any
 * other link is handed to the system as a view intent. isSupportedLink lets callers check a link
 * against the routeNames list before showing something that carries it. The two small checks
 * compare a whole link with one fixed action.
 */
package com.mellenia.dating;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.ui.PaymentFeature;
import app.inbox.UserProfile;

public abstract class DeepLinkRouter {
	
	/**
	 * Only isSupportedLink reads this list, and handleLink has its own branches, so an action has
	 * to appear in both places to be both accepted and routed.
	 */
	private static final String[] routeNames = { "contacts",
		"gifts", "money", "profile", "notifications", "lookatme", "favourites", "flirts", "orderViewGuests",
		"orderViewWhoFavMe", "userProfile", "downloadApps", "flirtbuzz", "offerWall", "premium"
	};
	
	public static void handleLink(final BaseActivity activity, String link, 
			final UserProfile notificationUser) {
		
		if(link == null || link.length() <= 0) {
			return;
		}
		if(link.startsWith("meet24://")) {
			String action = link.substring("meet24://".length(), link.length());
			
			if( "contacts".equals(action) ) {
				ChatsListActivity.start(activity);
			} else if( "gifts".equals(action) ) {
				ViewGiftsActivity.startWithUser(activity, App.getInstance().getSessionState().getUser());
			} else if( "money".equals(action) ) {
				MoneyActivity.start(activity, notificationUser);
			} else if( "profile".equals(action) ) {
				App.getInstance().getSessionState().getUser();
				ProfileActivity.startProfile(activity);
			} else if( "lookatme".equals(action) ) {
				LookAtMeActivity.start(activity);
			} else if( "favourites".equals(action) ) {
				FavoritesActivity.start(activity);
			} else if( "flirts".equals(action) ) {
				FlirtsActivity.start(activity, true);
			} else if( "orderViewGuests".equals(action) ) {
				PaymentsDialogFragment.show(activity, PaymentFeature.VIEW_GUESTS);
			} else if( "orderViewWhoFavMe".equals(action) ) {
				PaymentsDialogFragment.show(activity, PaymentFeature.VIEW_FAV_ME);
			} else if( "downloadApps".equals(action) ) {
				MediaUtils.showOfferwall(activity);
			} else if( "userProfile".equals(action) ) {
				// With no notification user the userProfile action does nothing.
				if(notificationUser != null) {
					MediaUtils.openUserGallery(activity, notificationUser);
				}
			} else if( "flirtbuzz".equals(action) ) {
				NewsfeedActivity.start(activity);
			} else if( "facebookLike".equals(action) ) {
				activity.openFacebookLike();
			} else if( "offerWall".equals(action) ) {
				MediaUtils.showOfferwall(activity);
			} else if( "premium".equals(action) ) {
				PremiumActivity.start(activity, false, 0);
			}
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			try {
				// If no installed app accepts the link, the failure is only logged.
				activity.startActivity(intent);
			} catch(ActivityNotFoundException ex) {
				Log.e("Exception", ex.getMessage());
			}
		}
	}
	
	public static boolean isSupportedLink(String link) {
		if(link != null && link.startsWith("meet24://")) {
			String action = link.substring("meet24://".length(), link.length());
			for (String element: routeNames) {
				if(element.equals(action)) {
					return true;
				}
			}
			return false;
		} else {
			// Any link without the meet24 scheme, null included, is reported as supported.
			return true;// routing via web
		}
	}
	
	public static boolean isDownloadAppsUrl(String link) {
		return "meet24://downloadApps".equals(link);
	}
	
	public static boolean isPremiumUrl(String link) {
		return "meet24://premium".equals(link);
	}
}
