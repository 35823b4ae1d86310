/*
 * Acts as the process-wide Application object. onCreate builds the shared services in a fixed
 * order: image memory cache, image loader, API client, preferences, session and app state,
 * location, push, Facebook and ads helpers. It then publishes itself in a static field that the
 * static getters read. Small persisted flags, counters and credentials live in one private
 * SharedPreferences file. Session, app state and API cookies travel through an Activity Bundle via
 * saveState and restoreState. The formatting helpers turn distances, elapsed times and unit
 * amounts into localized strings from resources, some through small per-unit caches.
 */
package com.mellenia.dating;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.LruCache;
import androidx.core.content.FileProvider;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import app.api.ApiClient;
import app.api.DiskCache;
import app.api.ImageTarget;
import app.api.OnlineStatus;
import app.api.Gender;
import app.inbox.OwnProfile;
import app.ui.AdManager;
import app.ui.PhotoChooser;
import app.ui.AppState;
import app.ui.LocationTracker;
import app.ui.NoOpRequestListener;
import app.ui.PushManager;
import app.ui.UserSession;
import app.inbox.RegistrationData;
import app.util.DimensionUtil;
import app.notification.NotificationHelper;
import app.images.MemoryCache;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public final class App extends Application {

    public static final String TAG = "App";

    /**
     * Assigned in onCreate once version info is read. getInstance returns null before that point,
     * and the other static getters dereference it, so they throw NullPointerException if called
     * earlier.
     */
    private static volatile App instance;
    /**
     * Package versionCode, copied statically in onCreate; it stays 0 when the package lookup
     * fails.
     */
    public static int versionCode;
    /**
     * True only when the default locale's country at start-up is US; formatDistance then uses
     * miles instead of kilometres.
     */
    public boolean usLocale;

    private PhotoChooser photoChooser;
    private AdManager interstitialManager;
    private BaseActivity currentActivity;
    private SharedPreferences prefs;
    private SharedPreferences chatPrefs;

    private Resources resources;
    private LocationTracker locationTracker;
    private UserSession sessionState;
    private AppState appState;
    private Location location;
    private FacebookAuthHelper facebookAuth;
    private PushManager pushManager;

    private LongPollManager longPollManager;
    private UploadRequestListener uploadListener;

    private MemoryCache memoryCache;
    private ImageTarget imageTarget;
    private ApiClient apiClient;
    /**
     * Base URL of the current apiClient; initApiClient compares the newly chosen URL with it to
     * decide whether to build a new client.
     */
    private String currentUrl;

    /**
     * Set by the first restoreState call, so saved cookies are handed to the API client at most
     * once per App instance.
     */
    private boolean cookiesRestored;
    /**
     * Counts maybeShowInterstitial calls and is never reset.
     */
    private int activityCounter;
    /**
     * The screens between onStart and onStop: the long poll runs while the app is in sight. Kept
     * by the app, so a new process (or a new App) starts counting from none.
     */
    int startedScreens;
    private String appPackage;
    private String userAgent;
    private String versionName;
    /**
     * Read from resources in onCreate; restoreState copies it into restored registration data.
     */
    private String secret;
    /**
     * Filled in on a background thread, so it is null until that lookup finishes and stays null if
     * it fails.
     */
    private String advertisingId;
    private String firebaseToken;
    /**
     * Image cache budget computed in onCreate from the memory limit and passed to ImageTarget.
     */
    private long cacheBytes;

    /**
     * Formatted plural strings keyed by amount, one cache per unit used by formatElapsed. LruCache
     * counts entries by default, so these keep at most 59, 23, 6 and 3 strings, dropping the least
     * recently used.
     */
    private LruCache minuteCache = new LruCache<>(59);
    private LruCache hourCache = new LruCache<>(23);
    private LruCache dayCache = new LruCache<>(6);
    private LruCache weekCache = new LruCache<>(3);

    public static App getInstance() {
        return instance;
    }

    public static LocationTracker getLocationTracker() {
        return instance.locationTracker;
    }

    public static long getCacheBytes() {
        return instance.cacheBytes;
    }

    public static String getUserAgent() {
        return instance.userAgent;
    }

    /**
     * Returns the "permanent" subfolder of the files dir, creating it when absent, or null when
     * the files dir is missing. Being a directory, it and its contents survive clearFiles.
     */
    private File getPermanentDir() {
        final File root = this.getFilesDir();
        if (null == root || !root.isDirectory())
            return null;
        final File result = new File(root, "permanent");
        if (!result.exists())
            result.mkdir();
        return result;
    }

    public static String getVersionName() {
        return instance.versionName;
    }

    public static PhotoChooser getPhotoChooser() {
        return instance.photoChooser;
    }

    public static UploadRequestListener getUploadListener() {
        return instance.uploadListener;
    }

    /**
     * getAdvertisingIdInfo blocks and may not run on the main thread, so it runs on a new thread.
     * Any of the three caught failures leaves advertisingId as it was.
     */
    private void fetchAdvertisingId() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(App.getInstance());
                    if (null != info)
                        advertisingId = info.getId();
                } catch (IOException ex) {
                } catch (GooglePlayServicesNotAvailableException ex) {
                } catch (GooglePlayServicesRepairableException ex) {
                }
            }
        }).start();
    }

    /**
     * Stores the Firebase Installations ID, not a messaging token, in firebaseToken. For a failed
     * task getResult throws RuntimeExecutionException, which is logged and leaves the field unset.
     */
    private void fetchFirebaseToken() {
        FirebaseInstallations.getInstance().getId()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    public void onComplete(Task<String> task) {
                        try {
                            firebaseToken = task.getResult();
                        } catch (RuntimeExecutionException ex) {
                            Log.e(TAG, ex.getMessage(), ex);
                        }
                    }
                });
    }

    /**
     * Sets the static request-type strings on BaseActivity; onCreate does this before any other
     * set-up.
     */
    private void registerActivityRequests() {
        BaseActivity.registrationRequestType = "RegistrationRequest";
        BaseActivity.loginRequestType = "LoginRequest";
        BaseActivity.fbLoginRequestType = "FBLoginRequest";
    }

    public static boolean isUsLocale() {
        return instance.usLocale;
    }

    /**
     * Enables automatic messaging-token creation and asks for the current token; the result goes
     * to onTokenComplete.
     */
    public void initFirebaseMessaging() {
        final FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.setAutoInitEnabled(true);
        messaging.getToken().addOnCompleteListener(
                new OnCompleteListener<String>() {
                    public void onComplete(Task<String> task) {
                        onTokenComplete(task);
                    }
                });
    }

    /**
     * A failed task is only logged. A successful non-empty token is sent to the server through
     * apiClient.updatePush, with a listener that ignores the reply; a null or empty token is
     * dropped.
     */
    private void onTokenComplete(Task<String> pTask) {
        if (!pTask.isSuccessful()) {
            Log.w(TAG, "getToken failed", pTask.getException());
        } else {
            final String token = pTask.getResult();
            Log.d(TAG, "new token received");
            if (!TextUtils.isEmpty(token))
                this.apiClient.updatePush(token, NoOpRequestListener.getInstance());
        }
    }

    /**
     * Null when no uid has been stored yet; prefs is assigned in onCreate, so this needs onCreate
     * to have run.
     */
    private String readUid() {
        return prefs.getString("uid", null);
    }

    /**
     * Binds string and drawable resource ids onto shared enum constants, so other code can read
     * display resources from the constants. BOTH reuses the woman avatars. Runs once in onCreate.
     */
    private void registerItemStyles() {
        Gender.WOMAN.setResources(R.string.woman, R.drawable.ng_avatar_woman, R.drawable.ng_avatar_woman_big);

        Gender.MAN.setResources(R.string.man, R.drawable.ng_avatar_man, R.drawable.ng_avatar_man_big);

        Gender.BOTH.setResources(R.string.both, R.drawable.ng_avatar_woman, R.drawable.ng_avatar_woman_big);

        OnlineStatus.ONLINE.setShapeRes(R.drawable.online_shape);

        OnlineStatus.RECENTLY.setShapeRes(R.drawable.recently_shape);

        OnlineStatus.OFFLINE.setShapeRes(R.drawable.offline_shape);

        OwnProfile.WishType.EAT.setIconRes(R.drawable.ng_wish_eat);

        OwnProfile.WishType.MUSIC.setIconRes(R.drawable.ng_wish_music);

        OwnProfile.WishType.MOVIE.setIconRes(R.drawable.ng_wish_movie);

        OwnProfile.WishType.DRINK.setIconRes(R.drawable.ng_wish_drink);

        OwnProfile.WishType.WALK.setIconRes(R.drawable.ng_wish_walk);

        OwnProfile.WishType.EAT.setTitleRes(R.string.wish_eat);

        OwnProfile.WishType.MUSIC.setTitleRes(R.string.wish_music);

        OwnProfile.WishType.MOVIE.setTitleRes(R.string.wish_movie);

        OwnProfile.WishType.DRINK.setTitleRes(R.string.wish_drink);

        OwnProfile.WishType.WALK.setTitleRes(R.string.wish_walk);
    }

    /**
     * Picks one of BASE_URLS at random with a time-seeded Random. A non-empty mellenia.api.url
     * system property replaces that choice.
     */
    public void initApiClient() {
        final String oldUrl = this.currentUrl;
        final Random random = new Random(System.currentTimeMillis());
        final int index = random.nextInt(BASE_URLS.length);
        this.currentUrl = BASE_URLS[index];
        // A set mellenia.api.url (e.g. http://127.0.0.1:PORT) points the client at that server.
        final String apiUrl = System.getProperty("mellenia.api.url");
        if (!TextUtils.isEmpty(apiUrl))
            this.currentUrl = apiUrl;
        // Builds a client only when none exists or the URL changed; oldUrl is null on the first
        // call, so the first call always builds one. With two base URLs and no override, a later
        // call keeps the existing client object about half the time.
        if (null == this.apiClient || !this.currentUrl.equals(oldUrl)) {
            this.apiClient = new ApiClient(this.currentUrl, getLanguageCode(), userAgent);
            // The disk cache lives in the permanent folder, which survives clearFiles;
            // getPermanentDir returns null when the files dir is missing.
            this.apiClient.setCache(new DiskCache(this.getPermanentDir(), "meta_cachedFiles"));
            // Needs imageTarget to be set already, which is why onCreate creates it before the
            // first initApiClient call.
            this.imageTarget.setApiClient(this.apiClient);
        }
    }

    /**
     * Picks a format by range. 15400 m gives 15.4 km, so (int)(15.9) gives 15 with kms_10_format;
     * 2500 m gives 2.5 with kms_1_format; 500 m passes 500 metres to metres_format. At 100 m or
     * less, where kms is not above 0.1, near_format is used.
     */
    private String formatKilometres(long pMetres) {
        final double kms = ((double) pMetres) / 1000.0;
        if (kms > 10.0)
            return resources.getString(R.string.kms_10_format, (int) (kms + 0.5));
        else if (kms > 1.0)
            return resources.getString(R.string.kms_1_format, kms);
        else if (kms > 0.1)
            return resources.getString(R.string.metres_format, pMetres);
        else
            return resources.getString(R.string.near_format);
    }

    /**
     * The first request for an amount formats the plural string from resources and stores it under
     * that amount; later requests for the same amount return the stored string without formatting.
     */
    private String quantityFromCache(int pAmount, int pId, LruCache pCache) {
        String result = (String) pCache.get(pAmount);
        if (null == result) {
            result = resources.getQuantityString(pId, pAmount, pAmount);
            pCache.put(pAmount, result);
        }
        return result;
    }

    /**
     * Builds "0." followed by year, month, day, hour, minute and second from the device clock,
     * joined by underscores, then the absolute value of a random int. Calendar.MONTH is
     * zero-based, so January appears as 0.
     */
    private String generateUid() {
        final Random random = new Random();
        final Date date = new Date();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String result = "";
        result += "0.";
        result += Integer.toString(calendar.get(Calendar.YEAR));
        result += "_";
        result += Integer.toString(calendar.get(Calendar.MONTH));
        result += "_";
        result += Integer.toString(calendar.get(Calendar.DATE));
        result += "_";
        result += Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
        result += "_";
        result += Integer.toString(calendar.get(Calendar.MINUTE));
        result += "_";
        result += Integer.toString(calendar.get(Calendar.SECOND));
        result += "_";
        result += Math.abs(random.nextInt());
        return result;
    }

    /**
     * Maps the default locale's language to one of four server language codes. Twelve listed
     * language codes map to "ru", Spanish and Turkish map to themselves, and anything else maps to
     * "en".
     */
    public static String getLanguageCode() {
        final String localeName = Locale.getDefault().getLanguage();
        if ("ru".equals(localeName) || "uk".equals(localeName) || "be".equals(localeName)
                || "uz".equals(localeName) || "kk".equals(localeName) || "az".equals(localeName)
                || "hy".equals(localeName) || "ka".equals(localeName) || "ky".equals(localeName)
                || "tg".equals(localeName) || "tk".equals(localeName) || "mo".equals(localeName)
        ) {
            return "ru";
        } else if ("es".equals(localeName)) {
            return "es";
        } else if ("tr".equals(localeName)) {
            return "tr";
        } else
            return "en";
    }

    public static String getAppPackage() {
        return instance.appPackage;
    }

    public static ApiClient getApiClient() {
        return instance.apiClient;
    }

    public static MemoryCache getMemoryCache() {
        return instance.memoryCache;
    }

    public static SharedPreferences getChatPrefs() {
        return instance.chatPrefs;
    }

    /**
     * Stores the id in prefs under "uid" and passes the editor to DimensionUtil.apply to save it.
     */
    private void storeUid(String pUid) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("uid", pUid);
        DimensionUtil.apply(editor);
    }

    /**
     * Creates the id lazily on first use and stores it, so later calls read back the same value
     * until prefs are cleared.
     */
    public String getUid() {
        String uid = readUid();
        if (null == uid) {
            uid = generateUid();
            storeUid(uid);
        }
        return uid;
    }

    /**
     * Rejects null, so getAppState can only find a null field before onCreate has assigned one.
     */
    private void setAppState(AppState pAppState) {
        if (null == pAppState)
            throw new IllegalArgumentException("AppState can't be null!");
        this.appState = pAppState;
    }

    /**
     * Rejects null for the same reason as setAppState; getSessionState throws only before
     * onCreate.
     */
    private void setSessionState(UserSession sessionState) {
        if (null == sessionState)
            throw new IllegalArgumentException("SessionState can't be null!");
        this.sessionState = sessionState;
    }

    public static ImageTarget getImageTarget() {
        return instance.imageTarget;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityRequests();
        appPackage = this.getPackageName();

        // On lookup failure versionName falls back to "0.0.0" and versionCode stays 0.
        try {
            final PackageInfo pi = this.getPackageManager().getPackageInfo(appPackage, 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException nnfe) {
            versionName = "0.0.0";
        }
        // The user agent sent by the API client is a fixed prefix plus versionName, so it must be
        // built after the version lookup.
        userAgent = "AndroidMelleNia/" + versionName;

        // Static getters work from here on. The lines above use only instance fields, never the
        // statics.
        instance = this;
        final Runtime runtime = Runtime.getRuntime();
        long memLimit = runtime.maxMemory();

        final ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        // getMemoryClass is in megabytes; the smaller of it and the VM maximum heap becomes
        // memLimit.
        final long memoryClassBytes = activityManager.getMemoryClass() * 1024 * 1024;
        if (memoryClassBytes < memLimit)
            memLimit = memoryClassBytes;

        // Example: a 256 MB limit gives 256 / 16.0 = 16.0, then 16,000,000, then times 1.2, so
        // 19,200,000 bytes. The megabyte divisions are long divisions, so fractions of a megabyte
        // are dropped.
        cacheBytes = (long) (1.2 * (memLimit / 1024 / 1024 / 16.0) * 1000000.0);
        registerItemStyles();

        // 40% of memLimit goes to the in-memory image cache; with 256 MB that is 107,374,182
        // bytes.
        memoryCache = new MemoryCache(this, (int) (memLimit * 0.4));
        // The image loader gets two background threads per available processor.
        final int bgThreads = runtime.availableProcessors() * 2;
        // imageTarget must exist before initApiClient runs, because initApiClient hands the new
        // client to it.
        imageTarget = new ImageTarget(this, memoryCache, bgThreads, cacheBytes, R.id.position_tag, R.id.wait_tag);
        initApiClient();

        longPollManager = new LongPollManager();
        // The preferences file is named after the class; the uid, credentials, flags and counters
        // are all stored here.
        prefs = this.getSharedPreferences(App.class.getSimpleName(), Context.MODE_PRIVATE);
        chatPrefs = this.getSharedPreferences("ChatFilesPrefs", Context.MODE_PRIVATE);
        // Fresh, empty state objects; restoreState may later replace both with ones from a saved
        // Bundle.
        setAppState(new AppState());
        setSessionState(new UserSession());
        locationTracker = new LocationTracker(this);

        resources = this.getResources();
        // The secret and the photo file prefix come from resources, so resources must be assigned
        // first.
        secret = resources.getString(R.string.hash_secret);
        final String photoFilePrefix = resources.getString(R.string.app_name);
        this.photoChooser = new PhotoChooser(photoFilePrefix);

        try {
            // Loads and initialises AsyncTask on the thread running onCreate; a missing class is
            // ignored.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException cnfex) {
        }
        // Starts a background thread, so advertisingId may still be null when onCreate returns.
        fetchAdvertisingId();
        // Where no FirebaseInitProvider ran before the app (a host that starts no providers),
        // Firebase is set up here; otherwise this returns the app already made.
        FirebaseApp.initializeApp(this);
        fetchFirebaseToken();

        // Registers the "common" notification channel with a localized name.
        NotificationHelper.createChannel(this, "common", this.getString(R.string.common_channel_name), null);

        // As with Firebase: the Facebook SDK's own start-up provider may not have run.
        FacebookSdk.sdkInitialize(this);
        facebookAuth = new FacebookAuthHelper();
        // The Facebook helper registers only after sdkInitialize has run above.
        facebookAuth.register(this);
        this.pushManager = new PushManager();
        pushManager.init(this);

        // Checked once at start-up; a later locale change does not update usLocale.
        final Locale currentLocale = Locale.getDefault();
        if ("US".equals(currentLocale.getCountry()))
            this.usLocale = true;
        else
            this.usLocale = false;

        this.uploadListener = new UploadRequestListener();
        MobileAds.initialize(this);
        // Built last; maybeShowInterstitial calls show on it without a null check.
        this.interstitialManager = new AdManager();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Drops every cached bitmap from the memory cache when the system reports low memory.
        this.memoryCache.clear();
    }

    /**
     * Returns "" when the Wi-Fi service or its connection info is unavailable; otherwise it
     * returns the platform's SSID string as given.
     */
    public String getWifiSsid() {
        final WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (null != wifiManager) {
            final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (null != wifiInfo) {
                return wifiInfo.getSSID();
            }
        }
        return "";
    }

    /**
     * Returns what saveCredentials stored, or null before any save.
     */
    protected String getPassword() {
        return prefs.getString("passw", null);
    }

    protected String getLogin() {
        return prefs.getString("login", null);
    }

    /**
     * Each flag reads false until set, for example before the first login.
     */
    public boolean isFbLogin() {
        return prefs.getBoolean("fbLogin", false);
    }

    public boolean isFbLogout() {
        return prefs.getBoolean("fbLogout", false);
    }

    public boolean isInstalled() {
        return prefs.getBoolean("install", false);
    }

    /**
     * Reads 0 when no login time has been stored.
     */
    public long getLastLogined() {
        return prefs.getLong("lastLogined", 0);
    }

    public int getNumEncountersTips() {
        return prefs.getInt("numEncountersTips", 0);
    }

    public int getNumUserSwipeTips() {
        return prefs.getInt("numUserSwipeTips", 0);
    }

    public boolean isChatMsgEverSent() {
        return prefs.getBoolean("chatMsgEverSent", false);
    }

    public String getMarketReferrer() {
        return prefs.getString("marketReferrer", null);
    }

    public String getPushToken() {
        return prefs.getString("pushToken", null);
    }

    public boolean isPushTokenUpdated() {
        return prefs.getBoolean("pushTokenUpdated", false);
    }

    public void setChatMsgEverSent(boolean sent) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("chatMsgEverSent", sent);
        DimensionUtil.apply(editor);
    }

    /**
     * Writes both Facebook flags in one edit so they always end opposite: logout true, login
     * false.
     */
    public void markFbLogout() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("fbLogout", true);
        editor.putBoolean("fbLogin", false);
        DimensionUtil.apply(editor);
    }

    /**
     * The mirror of markFbLogout: login true, logout false.
     */
    public void markFbLogin() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("fbLogin", true);
        editor.putBoolean("fbLogout", false);
        DimensionUtil.apply(editor);
    }

    public void markInstalled() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("install", true);
        DimensionUtil.apply(editor);
    }

    /**
     * Skips the preferences write when the stored value already matches.
     */
    public void setLastLogined(long lastLoggedIn) {
        if (lastLoggedIn == getLastLogined())
            return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastLogined", lastLoggedIn);
        DimensionUtil.apply(editor);
    }

    public void setMarketReferrer(String referrer) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("marketReferrer", referrer);
        DimensionUtil.apply(editor);
    }

    public void setNumEncountersTips(int numTips) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("numEncountersTips", numTips);
        DimensionUtil.apply(editor);
    }

    public void setNumUserSwipeTips(int numTips) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("numUserSwipeTips", numTips);
        DimensionUtil.apply(editor);
    }

    public void setPushToken(String pushToken) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pushToken", pushToken);
        DimensionUtil.apply(editor);
    }

    /**
     * The user of the last login; LoginManager sends the push token again when another user logs
     * in. 0 before the first login.
     */
    public long getLastUserId() {
        return prefs.getLong("lastUserId", 0);
    }

    public void setLastUserId(long userId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastUserId", userId);
        DimensionUtil.apply(editor);
    }

    /**
     * A Facebook like changed the user's account on the server: what screens show is fetched
     * again.
     */
    public void refreshFacebookLike() {
        getAppState().setNeedRefresh(true);
    }

    public void setPushTokenUpdated(boolean updated) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pushTokenUpdated", updated);
        DimensionUtil.apply(editor);
    }

    public void startTracking() {
        // startTracking and resumeTracking start different parts of the long-poll manager: polling
        // here, the dispatcher in resumeTracking.
        longPollManager.startPolling();
    }

    public void stopTracking() {
        longPollManager.stopPolling();
    }

    public void resumeTracking() {
        longPollManager.startDispatcher();
    }

    public void suspendTracking() {
        // Calls the same stopPolling as stopTracking.
        longPollManager.stopPolling();
    }

    public void setLocation(Location location) {
        // Stored only in memory; getLocation returns null until someone sets it.
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public FacebookAuthHelper getFacebookAuth() {
        return facebookAuth;
    }

    public String getFirebaseToken() {
        return firebaseToken;
    }

    public void setCurrentActivity(BaseActivity mCurrentActivity) {
        this.currentActivity = mCurrentActivity;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public UserSession getSessionState() {
        if (null == sessionState)
            throw new IllegalStateException("SessionState is null!");
        return sessionState;
    }

    public AppState getAppState() {
        if (null == appState)
            throw new IllegalStateException("AppState is null!");
        return appState;
    }

    public String getSecret() {
        return secret;
    }

    public AdManager getInterstitialManager() {
        return interstitialManager;
    }

    // Checked on every twelfth call only
    public void maybeShowInterstitial(Activity activity) {
        this.activityCounter++;
        // Counter values 12, 24, 36 and so on pass this check; the other eleven calls out of every
        // twelve return here.
        if (this.activityCounter % 12 != 0)
            return;
        final UserSession currentSession = this.getSessionState();
        // Ads show only when the session has settings with ads visible and the user is a guest or
        // not paid. Thanks to short-circuit evaluation, getUser is called only for non-guest
        // sessions.
        final boolean hasPlayer = (null != currentSession.getSettings() && currentSession.getSettings().isAdVisible());
        final boolean hasNoAds = (currentSession.isGuest() || !currentSession.getUser().isPaid());
        final boolean showInterstitial = (hasPlayer && hasNoAds);
        if (showInterstitial)
            this.interstitialManager.show(activity);
    }

    /**
     * US locale example: 20000 m is about 12.43 miles, which rounds to 12 with miles_10_format.
     * Between 0.1 and 1 mile the raw fractional miles go to mile_format. At 0.1 mile or less
     * near_format is used. Other locales go to formatKilometres.
     */
    public String formatDistance(long pDistance) {
        if (usLocale) {
            final double miles = ((double) pDistance) / 1609.341;
            if (miles > 10.0)
                return resources.getString(R.string.miles_10_format, (int) (miles + 0.5));
            else if (miles > 1.0)
                return resources.getString(R.string.miles_1_format, miles);
            else if (miles > 0.1)
                return resources.getString(R.string.mile_format, miles);
            else
                return resources.getString(R.string.near_format);
        } else
            return formatKilometres(pDistance);
    }

    /**
     * Measures against the session's server time and uses the largest unit whose threshold is
     * strictly exceeded. Example: 3 days 5 hours is 277,200,000 ms, which is over 86,400,000, so
     * the day cache yields "3". Exactly one hour is not over 3,600,000, so it shows as 60 minutes.
     * A date in the future gives a negative elapsed value and falls to second_format.
     */
    public String formatElapsed(Date pDate) {
        final long elapsed = this.getSessionState().getServerTime() - pDate.getTime();
        if (elapsed > 365L * 24 * 60 * 60 * 1000)
            return resources.getQuantityString(R.plurals.year_format,
                    (int) (elapsed / (365L * 24 * 60 * 60 * 1000)),
                    (int) (elapsed / (365L * 24 * 60 * 60 * 1000)));
        else if (elapsed > 30L * 24 * 60 * 60 * 1000)
            return resources.getQuantityString(R.plurals.month_format,
                    (int) (elapsed / (30L * 24 * 60 * 60 * 1000)),
                    (int) (elapsed / (30L * 24 * 60 * 60 * 1000)));
        else if (elapsed > 7L * 24 * 60 * 60 * 1000)
            return quantityFromCache((int) (elapsed / (7L * 24 * 60 * 60 * 1000)),
                    R.plurals.week_format, weekCache);
        else if (elapsed > 24 * 60 * 60 * 1000)
            return quantityFromCache((int) (elapsed / (24 * 60 * 60 * 1000)),
                    R.plurals.day_format, dayCache);
        else if (elapsed > 60 * 60 * 1000)
            return quantityFromCache((int) (elapsed / (60 * 60 * 1000)),
                    R.plurals.hour_format, hourCache);
        else if (elapsed > 60 * 1000)
            return quantityFromCache((int) (elapsed / (60 * 1000)),
                    R.plurals.minute_format, minuteCache);
        else
            return resources.getString(R.string.second_format);
    }

    public String formatMinutesUntil(Date pDate) {
        final long now = this.getSessionState().getServerTime();
        // Integer division truncates toward zero: 90 seconds ahead gives 1 minute, 59 seconds
        // gives 0, and past dates give negative counts.
        final int duration = (int) ((pDate.getTime() - now) / (1000 * 60));
        return resources.getQuantityString(
                R.plurals.minute_unit_format, duration, duration);
    }

    /**
     * Unrecognised unit codes, including null, return an empty string instead of throwing.
     */
    public String formatUnit(String pUnitCode, int pAmount) {
        if ("year".equals(pUnitCode)) {
            return resources.getQuantityString(R.plurals.year_unit_format, pAmount, pAmount);
        } else if ("month".equals(pUnitCode)) {
            return resources.getQuantityString(R.plurals.month_unit_format, pAmount, pAmount);
        } else if ("day".equals(pUnitCode)) {
            return resources.getQuantityString(R.plurals.day_unit_format, pAmount, pAmount);
        } else if ("hour".equals(pUnitCode)) {
            return resources.getQuantityString(R.plurals.hour_unit_format, pAmount, pAmount);
        } else if ("minute".equals(pUnitCode)) {
            return resources.getQuantityString(R.plurals.minute_unit_format, pAmount, pAmount);
        } else
            return "";
    }

    public File getFileInFilesDir(String pName) {
        final File root = getFilesDir();
        // Only builds the File path and never creates the file; returns null when the files dir is
        // missing.
        return null != root && root.isDirectory() ? new File(root, pName) : null;
    }

    public void clearFiles() {
        final File root = getFilesDir();
        if (null == root || !root.isDirectory())
            return;
        // Deletes only plain files at the top level of the files dir; subfolders such as
        // "permanent" are kept.
        final File[] list = root.listFiles();
        if (null != list)
            for (File f : list)
                if (f.isFile())
                    f.delete();
    }

    public Uri getFileUri(File file) {
        // FileProvider rejects files outside the paths configured for the authority named in
        // resources.
        return FileProvider.getUriForFile(this,
                this.getString(R.string.file_provider_auth), file);
    }

    /**
     * Saving a login and password also clears both Facebook flags, marking a non-Facebook login.
     */
    protected void saveCredentials(String login, String password) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("login", login);
        editor.putString("passw", password);
        editor.putBoolean("fbLogin", false);
        editor.putBoolean("fbLogout", false);
        DimensionUtil.apply(editor);
    }

    /**
     * savedInstanceState must not be null. Each of the three parts runs at most once: the restored
     * session is marked refreshing, the restored app state is marked restored, and cookiesRestored
     * is set, so later calls skip them.
     */
    protected final void restoreState(Bundle savedInstanceState) {
        UserSession previousState;
        if (!this.getSessionState().isRefreshing()) {
            previousState = (UserSession) savedInstanceState.getSerializable("APP.session_state");
            if (null != previousState) {
                previousState.setRefreshing(true);
                // Replaces the session only when the Bundle holds one; otherwise the current
                // session is kept.
                this.setSessionState(previousState);
            }
        }
        if (!this.getAppState().isRestored()) {
            final AppState prevAppState = (AppState) savedInstanceState.getSerializable("APP.app_state");
            if (null != prevAppState) {
                prevAppState.restoreContacts();
                final RegistrationData profile = prevAppState.getRegistrationData();
                // The restored registration data gets the secret from resources set on it again.
                if (null != profile)
                    profile.setSecret(this.secret);
                prevAppState.setRestored(true);
                this.setAppState(prevAppState);
            }
        }
        if (!this.cookiesRestored) {
            final boolean isOnline = this.getSessionState().isSessionActive();
            // Cookies are applied only for an active session, but the flag below is set either
            // way, so later calls never try again.
            if (isOnline) {
                final List oldCookies = (List) savedInstanceState.getSerializable("APP.cookies_state");
                if (null != oldCookies && oldCookies.size() > 0)
                    apiClient.setCookies(oldCookies);
            }
            this.cookiesRestored = true;
        }
    }

    /**
     * saveContacts runs before serialising, as the counterpart of restoreContacts in restoreState.
     * The cookies key is left out when there are none.
     */
    protected final void saveState(Bundle outState) {
        // Keys must match those read in restoreState; the cookie entry is written only when the
        // client returns a list.
        outState.putSerializable("APP.session_state", this.getSessionState());
        final AppState currentAppState = this.getAppState();
        currentAppState.saveContacts();
        outState.putSerializable("APP.app_state", currentAppState);
        final List cookies = apiClient.getSerializableCookies();
        if (null != cookies)
            outState.putSerializable("APP.cookies_state", (Serializable) cookies);
    }

    /**
     * Declared before BASE_URLS because static initialisers run in text order, and BASE_URLS reads
     * HOSTS as it is built.
     */
    private static final String[] HOSTS = new String[]{
            "service-one.example",
            "service-two.example",
    };

    /**
     * Candidate API base URLs; initApiClient picks one at random.
     */
    private static final String[] BASE_URLS = new String[]{
            "https://" + HOSTS[0],
            "https://" + HOSTS[1]
    };
}
