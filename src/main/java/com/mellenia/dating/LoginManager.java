/*
 * Signs the user in with a username and password or with a Facebook token, then sets up the
 * session. Both entry points build registration data, keep it in the app state and pass it to
 * sendLoginRequest, which clears the old session and posts the data. This object listens to the
 * login and to every follow-up request. onResponse sends error replies to handleLoginError and the
 * rest to handleResponse, which tells them apart by comparing the request with the stored fields.
 * A successful login goes through onSessionLoaded, which loads the session, starts the price, push
 * and location requests and moves the current activity on.
 */
package com.mellenia.dating;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.FacebookException;

import app.api.ApiClient;
import app.api.Endpoint;
import app.api.ErrorCode;
import app.api.CachedCall;
import app.api.Request;
import app.api.RequestListener;
import app.api.Response;
import app.api.SearchFilter;
import app.api.SearchParams;
import app.inbox.RegistrationData;
import app.ui.Offerwall;
import app.ui.AppState;
import app.ui.UserSession;
import app.inbox.AppConfig;
import app.inbox.Product;
import app.inbox.PurchaseOption;
import app.requests.LocationUpdateRequest;
import app.requests.PaymentPricesRequest;
import app.requests.PointsPriceRequest;
import app.requests.SessionRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.List;

public class LoginManager implements RequestListener {

	private BaseActivity activity;
	private boolean showErrors;


	private CachedCall servicePricesRequest;
	private CachedCall pointPricesRequest;
	private boolean autoSelectLocation;
	private Request locationRequest;
	private Request loginRequest;
	private Request pushUpdateRequest;
	/**
	 * Counts automatic resends after error -2. It is reset to 0 by each new login and capped at 5.
	 */
	private int retryCount;
	/**
	 * Set after the first WRONG_FB_DATA reply, so a Facebook login is retried only once.
	 */
	private boolean fbRetried;
	private Endpoint loginType;
	/**
	 * Set to 1 for credentials and 2 for Facebook by the two login methods; onSessionLoaded uses
	 * it to choose what to remember.
	 */
	private int loginMode;
	private boolean returnToLogin;
	
	public LoginManager(BaseActivity activity, boolean showErrors,
			boolean autoSelectLocation, boolean returnToLogin) {
		this.activity = activity;
		this.showErrors = showErrors;
		this.autoSelectLocation = autoSelectLocation;
		this.returnToLogin = returnToLogin;
	}
	
	private void onSessionLoaded(SessionRequest response) {
		App app = App.getInstance();
		ApiClient api = App.getApiClient();
		UserSession userSession = app.getSessionState();
		AppState creditManager = app.getAppState();
		creditManager.clearFlags();
		creditManager.setInvalidated(true);
		app.getPushManager().start();
		userSession.loadSession(response);
		SearchParams searchParams = new SearchParams(userSession.getSettings());
		searchParams.init(app, userSession.getUser());
		searchParams.setCountryId(userSession.getSettings().getCountryId());
		userSession.setSearchParams(searchParams);
		
		// For a credentials login the stored login and password are saved and the registration
		// data is cleared. A later -2 retry in onError then finds nothing to resend.
		if(loginMode == 1) {
			RegistrationData data = creditManager.getRegistrationData();
			if(data != null) {
				app.saveCredentials(data.getLogin(), data.getPassword());
				creditManager.setRegistrationData(null);
			}
		} else if(loginMode == 2) {
			app.markFbLogin();
		}
		app.clearFiles();
		AppConfig config = response.getSettings();
		// Both price lists are requested with the version from the new config and a cache key, and
		// their replies arrive in handleResponse.
		servicePricesRequest = api.getPaymentServicePrices(config.getPriceListVersion(),
				"json_servicePrices", this);
		pointPricesRequest = api.getPointsPrice(config.getProductsVersion(),
				"json_pointPrices", this);
		long userId = userSession.getUser().getId();
		String pushToken = app.getPushToken();
		if( !TextUtils.isEmpty(pushToken) ) {
			// The push token is sent only when it is non-empty and is either flagged as changed or
			// belongs to a new user: last user 7 and new user 9 triggers it. The last user id is
			// stored only after this check.
			if( app.isPushTokenUpdated() || app.getLastUserId() != userId ) {
				pushUpdateRequest = api.updatePush(pushToken, this);
			}
		}
		app.setLastUserId(userId);
		
		// With a known location an update is sent, and FlirtsActivity opens if auto-select is on.
		// With no location, auto-select opens AutoSelectLocationActivity when the user has a city
		// and FlirtsActivity otherwise.
		Location location = app.getLocation();
		if(location != null) {
			locationRequest = api.updateLocation(this, location.getLatitude(), 
					location.getLongitude());
			if(autoSelectLocation) {
				FlirtsActivity.start(activity, true);
			}
		} else if(autoSelectLocation) {
			if(response.getUser().hasCity()) {
				AutoSelectLocationActivity.start(activity);
			} else {
				FlirtsActivity.start(activity, true);
			}
		}
		Offerwall offerwall = userSession.getOfferwall();
		api.setNumOffers(offerwall.getProvider(), offerwall.getType(), this);
		offerwall.loadOfferwall(response.getUser().getId());
		
		navigateAfterLogin();
	}
	
	private void navigateAfterLogin() {
		if(activity instanceof LogoActivity) {
			((LogoActivity) activity).onLoginFinished();
		} else if(activity instanceof MenuActivity) {
			((MenuActivity) activity).refreshMenu();
		}
	}
	
	/**
	 * Called for an error reply to any request this object sent, not only the login.
	 */
	private void handleLoginError(Request request, Response r) {
		ErrorCode error = ErrorCode.fromCode( r.getCode() );
		if(error == ErrorCode.NO_SESSION) {
			LogRegActivity.start(activity, false, false);// session is not valid
		} else if(error == ErrorCode.UNDER_MAINTENANCE) {
			MaintenanceActivity.start(activity, R.string.under_maintenance);
		} else if(error == ErrorCode.WRONG_FB_DATA) {
			// On the first WRONG_FB_DATA the Facebook session is logged out and login is retried,
			// and a second one opens the login screen. Both paths return early, so the
			// returnToLogin step and navigateAfterLogin are skipped.
			if(fbRetried) {
				LogRegActivity.start(activity, false, false);
			} else {// logout and retry
				App.getInstance().getFacebookAuth().logout();
				fbRetried = true;
				loginWithFacebook(null, null);
			}
			return;
		} else if(error == ErrorCode.REG_NO_GENDER) {
			ChooseGenderActivity.start(activity);
		} else if(error == ErrorCode.REG_NO_BIRTHDAY) {
			ChooseBirthdayActivity.start(activity);
		} else {
			MediaUtils.showSnackbarText(activity, r.getMessage());
		}
		if(returnToLogin) {
			LogRegActivity.start(activity, false, false);
		}
		navigateAfterLogin();
	}
	
	private void handleResponse(Request request, Response response) {
		App app = App.getInstance();
		UserSession userSession = app.getSessionState();
		// Replies are matched by identity with the stored requests. For both price lists each
		// product id or plan is registered with the push manager, and the set is saved once after
		// the loop.
		if(request == pointPricesRequest) {
			PointsPriceRequest r = (PointsPriceRequest) response;
			userSession.setFilters( r.getProducts() );
			Log.d("LoginManager", "response pointsPriceVersion: "+r.getVersion());
			List<Product> products = userSession.getFilters();
			for(Product item : products) {
				app.getPushManager().addProduct( item.getProductId() );
			}
			app.getPushManager().saveProducts();
		} else if (request == servicePricesRequest) {
			PaymentPricesRequest r = (PaymentPricesRequest) response;
			userSession.loadItems(r);
			Log.d("LoginManager", "response paymentsVersion: "+r.getVersion());
			List<PurchaseOption> options = userSession.getHistory();
			for(PurchaseOption item : options)
			{
				app.getPushManager().addPurchaseOption( item.getPlan() );
			}
			app.getPushManager().savePurchaseOptions();
		} else if (request == loginRequest) {
			app.startTracking();
			onSessionLoaded((SessionRequest) response);
		} else if (request == locationRequest) {
			LocationUpdateRequest r = (LocationUpdateRequest) response;
			userSession.getUser().setLocation( r.getLocation() );
		} else if (request == pushUpdateRequest) {
			app.setPushTokenUpdated(false);
		}
	}
	
	/**
	 * The old session, cookies and pending uploads are cleared before posting. If the data can't
	 * be turned into JSON, the error is only logged and loginRequest keeps its earlier value.
	 */
	private void sendLoginRequest(RegistrationData data, Endpoint loginType) {
		App.getInstance().getSessionState().reset();
		App.getApiClient().clearCookies();
		App.getUploadListener().clearPending();
		this.loginType = loginType;
		try {
			JSONObject json = data.toJson();
			loginRequest = App.getApiClient().postToUrl(json.toString(), loginType, this);
		} catch (JSONException e) {
			Log.e(App.TAG, loginType.toString(), e);
		}
	}

	@Override
	public void onProgress(Request request, int loaded, int total) {
	}

	@Override
	public void onStart(Request request) {
        // The progress view is shown only for the login request, and only when errors are to be
        // shown.
        if( showErrors && request == loginRequest ) {
			activity.showProgress(request);
        }
	}

	@Override
	public void onResponse(Request request, Response response) {
		BaseActivity currentActivity = App.getInstance().getCurrentActivity();
		if(currentActivity != null) {
			currentActivity.hideProgress();
		}
		if( response.isError() ) {
			handleLoginError(request, response);
		} else {
			// The start time is reset on every successful reply, not only on the login.
			App.getInstance().getSessionState().setStartMillis(System.currentTimeMillis());
			handleResponse(request, response);
		}
	}
	
	@Override
	public void onError(Request request, int errorCode, String errorReason) {
		App app = App.getInstance();
		// Errors are ignored unless the held activity is still the current one.
		if( activity == null || activity != app.getCurrentActivity() ) {
			return;
		}
		if( activity.isResumed() ) {
			// Error -2 on the login, with registration data present, resends the same login up to
			// five times (retryCount 0 to 4). While the activity is resumed, a sixth such error or
			// any other error opens the maintenance screen; a paused activity shows a retry
			// control instead.
			if(request == loginRequest && errorCode == -2 && retryCount < 5) {
				RegistrationData data = app.getAppState().getRegistrationData();
				if(data != null) {
					retryCount++;
					sendLoginRequest(data, loginType);
					return;// re-login with saved credentials
				}
			}
			MaintenanceActivity.start(activity, R.string.under_maintenance);
		} else {
			activity.showRetry(true);
		}
	}

	@Override
	public void onFinish(Request request) {
		activity.hideProgress();
	}

	/**
	 * Facebook errors and cancels both go back to the login screen, and success passes the token
	 * to onFacebookToken.
	 */
	public void loginWithFacebook(final SearchFilter filter, final Date birthday) {
		loginMode = 2;
		App app = App.getInstance();
		UserSession userSession = app.getSessionState();
		userSession.reset();

		app.getFacebookAuth().login(activity, new FacebookAuthHelper.LoginListener() {
			
			@Override
			public void onSuccess(String token) {
				onFacebookToken(token, filter, birthday);
			}
			
			@Override
			public void onError(FacebookException e) {
				returnToLogin();
			}
			
			@Override
			public void onCancel() {
				returnToLogin();
			}
		});
	}

	public void loginWithCredentials(String username, String password) {
		loginMode = 1;
		App app = App.getInstance();
		UserSession userSession = app.getSessionState();
		userSession.reset();
		
		RegistrationData data = activity.createRegistrationData(false, username, password);
		app.getAppState().setRegistrationData(data);
		
		retryCount = 0;
		sendLoginRequest(data, Endpoint.LOGIN_URL);
	}

	public void returnToLogin() {
		navigateAfterLogin();
		if( !( activity instanceof LogRegActivity ) ) {
			LogRegActivity.start(activity, false, false);
		}
	}

	public void onFacebookToken(String token, SearchFilter filter, Date birthday) {
		RegistrationData data = activity.createRegistrationData(
				filter != null || birthday != null, null, null);
		data.setFbToken(token);
		if(filter != null) {
			data.setFilter(filter);
		}
		if(birthday != null) {
			data.setBirthday(birthday);
		}
		 App.getInstance().getAppState()
				 			.setRegistrationData(data);
		retryCount = 0;
		sendLoginRequest(data, Endpoint.LOGIN_FB_URL);
	} 
}
