/*
 * Keeps one long-poll request open against the server and acts on each reply. onResponse passes
 * the reply to processPollResponse, which updates the session's user, quota and stats and sends
 * displayable notifications to the current activity. Afterwards it starts the next poll or, on a
 * stop notification, sets the stopped flag and may open the maintenance or login screen.
 * Notifications that arrive with no current activity wait in pendingEvents until EventDispatcher
 * drains them onto a Handler. The polling and stopped flags gate restorePolling, which onError
 * uses to resume after a network failure.
 */
package com.mellenia.dating;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.api.Request;
import app.api.RequestListener;
import app.api.Response;
import app.ui.AppState;
import app.ui.PaymentFeature;
import app.ui.UserSession;
import app.inbox.Dialog;
import app.inbox.Notification;
import app.inbox.NotificationCounters;
import app.inbox.Popup;
import app.inbox.UserProfile;
import app.requests.LongPollRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LongPollManager implements RequestListener {

	/**
	 * True while a poll is in flight, and cleared as soon as a reply or error arrives.
	 */
	private boolean polling;
	/**
	 * Set by a stop notification or by stopPolling and cleared by startPolling. While it is set,
	 * restorePolling does nothing.
	 */
	private boolean stopped;
	private Request pollRequest;
	private ConcurrentLinkedQueue pendingEvents = new ConcurrentLinkedQueue<>();
	
	/**
	 * Only changes settings that exist and report themselves available.
	 */
	private void setAlertEnabled(UserProfile user, boolean enabled) {
		UserProfile.AlertSettings settings = user.getAlertSettings();
		if( settings != null && settings.isAvailable() ) {
			settings.setEnabled(enabled);
		}
	}
	
	/**
	 * The menu is refreshed only when the current activity is a MenuActivity.
	 */
	private void setPremiumStatus(UserProfile user, boolean premium) {
		user.setPremium(premium);
		BaseActivity currentActivity = App.getInstance().getCurrentActivity();
		if(currentActivity instanceof MenuActivity) {
			((MenuActivity) currentActivity).refreshMenu();
		}
	}
	
	private boolean isNetworkConnected() {
		App app = App.getInstance();
		ConnectivityManager cm = (ConnectivityManager) app
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Only a CONNECTED state counts, so a network that is still connecting gives false.
		return activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED;
	}
	
	private void dispatchEvent(BaseActivity currentActivity, Notification notification) {
		// With no activity the notification is queued for EventDispatcher rather than dropped.
		if( currentActivity == null ) {// enqueue them
			pendingEvents.add( notification );
			return;
		}
		if( notification.isNewMessage() ) {
			currentActivity.showMessageNotification( notification );
		} else if( notification.isSystemMessage() ) {
			currentActivity.showNotification( notification );
		} else if( notification.isInfoMessage() ) {
			currentActivity.showNotification( notification );
		} else if( notification.isPurchasePoints() ) {
			currentActivity.showNotification( notification );
		} else if( notification.isEncounterMatch() ) {
			currentActivity.showNotification( notification );
		} else if( notification.isUserWatchMe() ) {
			currentActivity.showNotification( notification );
		} else if( notification.isNewBuzz() ) {
			currentActivity.showNotification( notification );
		} else if( notification.isNewWish() ) {
			currentActivity.showNotification( notification );
		} else if( notification.isNoPhotos() ) {
			NoPhotosHelper.show(currentActivity);
		} else if( notification.isDialog() ) {
			Dialog dialog = notification.getDialog();
			// Dialogs and popups are shown only if their link is supported, and links outside the
			// meet24 scheme always pass.
			if(DeepLinkRouter.isSupportedLink(dialog.getLink())) {
				currentActivity.showDialog(dialog);
			}
		} else if( notification.isPopupNotification() ) {
			Popup popup = notification.getPopup();
			if(DeepLinkRouter.isSupportedLink(popup.getLink())) {
				currentActivity.showPopup(popup);
			}
		} else if( notification.isNoSession() ) {
			currentActivity.storeUnreadCount( notification.getUnreadCount() );
		} else if( notification.isTimeOut() ) {
			currentActivity.showMessage( notification.getMessage() );
		} else if( notification.isSentGift() ) {
			currentActivity.showGift( notification.getGift() );
		} else if( notification.isFreePoints() ) {
			currentActivity.showWish( notification.getGift() );
		}
	}
	
	private class EventDispatcher implements Runnable, Handler.Callback {
		
		/**
		 * The Handler takes the looper of the thread that builds this object. startDispatcher must
		 * therefore be called on a looper thread, and handleMessage runs there rather than on the
		 * worker.
		 */
		private final Handler handler = new Handler(this);

		public EventDispatcher() {
		}
		
		public void start() {
			new Thread(this, EventDispatcher.class.getSimpleName()).start();
		}
		
		@Override
		public boolean handleMessage(Message msg) {
			Notification notification = (Notification) msg.obj;
			BaseActivity currentActivity = App.getInstance().getCurrentActivity();
			// If there is still no current activity, dispatchEvent queues the notification again.
			dispatchEvent(currentActivity, notification);
			return true;
		}
		
		@Override
		public void run() {
			// The worker drains the queue once and then ends, so notifications queued later wait
			// until startDispatcher runs again.
			while(true) {
				Notification notification = (Notification) pendingEvents.poll();
				if(notification == null) {
					break;
				}
				handler.obtainMessage(1, notification).sendToTarget();
			}
		}
	}
	
	/**
	 * Returns normalFlow, loginNeeded and maintenance, in that order.
	 */
	private boolean[] processPollResponse(LongPollRequest request) {
		App app = App.getInstance();
		UserSession userSession = app.getSessionState();
		AppState creditManager = app.getAppState();
		
		boolean normalFlow = true;
		boolean loginNeeded = false, maintenance = false;
		
		List<Notification> notifications = request.getNotifications();
		if(notifications != null) {
			List<NotificationCounters> counterUpdates = new ArrayList<>(1);
			
			// Later notifications in the same reply can overwrite loginNeeded: a no-session
			// followed by a timeout leaves it false. Once maintenance is set, it stays set.
			for(Notification notification : notifications) {
				if( notification.isAnotherLongPoll() ) {
					normalFlow = loginNeeded = false;
				} else if( notification.isClientClosed() ) {
					normalFlow = loginNeeded = false;
				} else if( notification.isThrowUser() ) {
					normalFlow = loginNeeded = false;
				} else if( notification.isNoSession() ) {
					normalFlow = false;
					loginNeeded = true;
				} else if( notification.isTimeOut() ) {
					normalFlow = loginNeeded = false;
				} else if( notification.isServerUnderMaintenance() ) {
					normalFlow = loginNeeded = false;
					maintenance = true;
				} else if( notification.isServiceOrdered() ) {
					// Only the guest and fav-me features also ask the app state for a refresh, and
					// unknown service names change nothing. The expiry branch below mirrors this
					// with false.
					String serviceName = notification.getServiceName();
					UserProfile user = userSession.getUser();
					if( PaymentFeature.VIEW_GUESTS.getKey().equals(serviceName) ) {
						user.setViewGuests(true);
						creditManager.setNeedRefresh(true);
					} else if( PaymentFeature.VIEW_FAV_ME.getKey().equals(serviceName) ) {
						user.setViewFavMe(true);
						creditManager.setNeedRefresh(true);
					} else if( PaymentFeature.VIEW_LIKES_ME_WANT_DATE.getKey().equals(serviceName) ) {
						user.setViewWantDate(true);
					} else if( PaymentFeature.VIEW_LIKERS.getKey().equals(serviceName) ) {
						user.setViewLikers(true);
					} else if( PaymentFeature.ADMOB_TARIFF.getKey().equals(serviceName) ) {
						setAlertEnabled(user, true);
					} else if( PaymentFeature.PREMIUM.getKey().equals(serviceName) ) {
						setPremiumStatus(user, true);
					}
				} else if( notification.isServiceExpired() ) {
					String serviceName = notification.getServiceName();
					UserProfile user = userSession.getUser();
					if( PaymentFeature.VIEW_GUESTS.getKey().equals(serviceName) ) {
						user.setViewGuests(false);
						creditManager.setNeedRefresh(true);
					} else if( PaymentFeature.VIEW_FAV_ME.getKey().equals(serviceName) ) {
						user.setViewFavMe(false);
						creditManager.setNeedRefresh(true);
					} else if( PaymentFeature.VIEW_LIKES_ME_WANT_DATE.getKey().equals(serviceName) ) {
						user.setViewWantDate(false);
					} else if( PaymentFeature.VIEW_LIKERS.getKey().equals(serviceName) ) {
						user.setViewLikers(false);
					} else if( PaymentFeature.ADMOB_TARIFF.getKey().equals(serviceName) ) {
						setAlertEnabled(user, false);
					} else if( PaymentFeature.PREMIUM.getKey().equals(serviceName) ) {
						setPremiumStatus(user, false);
					}
				} else if( notification.isRenewPushToken() ) {
					// The notification's count is stored as the session's quota.
					userSession.setQuota(notification.getCount());
					BaseActivity currentActivity = app.getCurrentActivity();
					if(currentActivity instanceof MenuActivity) {
						((MenuActivity) currentActivity).refreshMenu();
					}
				} else if( notification.isCounters() ) {
					NotificationCounters counters = notification.getCounters();
					counterUpdates.add(counters);
				} else if( notification.isUserFavMe() ) {
					app.refreshFacebookLike();
				} else {
					// Every other notification type goes to the current activity for display.
					BaseActivity activity = app.getCurrentActivity();
					dispatchEvent(activity, notification);
				}
			}
			// Counter updates are gathered during the loop, sorted by their natural order,
			// and then applied in that order, with a single menu refresh at the end.
			int size = counterUpdates.size();
			if(size > 1) {
				Collections.sort(counterUpdates);
			}
			if(size > 0) {
				for(NotificationCounters counters : counterUpdates) {
					counters.copyChangesTo( userSession.getStats() );
				}
				BaseActivity currentActivity = app.getCurrentActivity();
				if(currentActivity instanceof MenuActivity) {
					((MenuActivity) currentActivity).refreshMenu();
				}
			}
			
		}
		return new boolean[]{normalFlow, loginNeeded, maintenance};
	}
	
	@Override
	public void onProgress(Request request, int loaded, int total) {
	}

	@Override
	public void onStart(Request request) {
	}

	@Override
	public void onResponse(Request request, Response response) {
		// The finished request is forgotten before processing, so the startPolling call below
		// doesn't cancel it.
		polling = false; pollRequest = null;
		LongPollRequest r = (LongPollRequest) response;
		boolean[] results = processPollResponse(r);
		boolean normalFlow = results[0];
		boolean loginNeeded = results[1];
		boolean maintenance = results[2];
		if(normalFlow) {
			startPolling();
		} else {
			// Screens open only if there is a current activity. Either way, stopped stays set
			// until startPolling runs.
			stopped = true;
			BaseActivity activity = App.getInstance().getCurrentActivity();
			if( activity != null ) {
				if(maintenance) {
					MaintenanceActivity.start(activity, R.string.under_maintenance);
				} else if(loginNeeded) {
					LogRegActivity.start(activity, false, false);
				}
			}
		}
	}

	@Override
	public void onError(Request request, int errorCode, String errorReason) {
		polling = false; pollRequest = null;
		Log.d("LongPollManager", "Network error: "+errorCode+" reason: "+errorReason);
		// After an error, polling resumes only while the session is active, and then only if the
		// network is up and polling isn't stopped.
		if( !App.getInstance().getSessionState().isSessionActive() ) {
			return;
		}
		restorePolling();
	}

	@Override
	public void onFinish(Request request) {
	}
	
	public void startDispatcher() {
		new EventDispatcher().start();
	}
	
	public void restorePolling() {
		Log.d("LongPollManager", "restore");
		if( isNetworkConnected() && !polling && !stopped ) {
			startPolling();
		}
	}
	
	public void startPolling() {
		Log.d("LongPollManager", "start");
		// One poll at a time: the one still in flight ends, and reports onCancel, not its reply.
		if(pollRequest != null) {
			pollRequest.cancel();
		}
		pollRequest = App.getApiClient().longPoll(this);
		pollRequest.send();
		polling = true; stopped = false;
	}
	
	public void stopPolling() {
		// Stopping sets the flag that keeps restorePolling idle, so only a direct startPolling
		// call resumes polling.
		polling = false; stopped = true;
		if(pollRequest != null) {
			pollRequest.cancel();
		}
	}
}
