/*
 * Builds one request per server operation, adds its named parameters and sends it to a URL that an
 * Endpoint builds from the shared host string. Each method pairs the caller's RequestListener with
 * a request-specific object such as BaseRequest or ProfileRequest, wrapped in an ApiCall, a
 * CachedCall or an UploadRequest. Two OkHttpClient instances share one CookieManager, so cookies
 * set by any response are visible to both, and the cookie methods here export, restore or clear
 * that single store. Location lists and price lookups go through CachedCall with the ReplyCache
 * given to setCache. Photo uploads first read the file's name, size and MIME type from a
 * ContentResolver. Most methods send at once and return nothing; a few return the request so the
 * caller can keep it, and longPoll returns one that has not been sent.
 */
package app.api;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import app.inbox.ChatMessage;
import app.inbox.Comment;
import app.inbox.EncounterMatch;
import app.inbox.UserProfile;
import app.inbox.OwnProfile;

import app.inbox.RegistrationData;

import app.requests.AutocompleteRequest;
import app.requests.BalanceRequest;
import app.requests.BaseRequest;
import app.requests.PhotoCommentRequest;
import app.requests.ChatContactsRequest;
import app.requests.ChatMessagesRequest;
import app.requests.ChatReadRequest;
import app.requests.ChatSendRequest;
import app.requests.PhotoCommentsRequest;
import app.requests.FavoritesResponse;
import app.requests.FeedResponse;
import app.requests.FlirtsResponse;
import app.requests.GiftsRequest;
import app.requests.GuestsRequest;
import app.requests.LikersRequest;
import app.requests.LocationListRequest;
import app.requests.LocationUpdateRequest;
import app.requests.LoginPhotosRequest;
import app.requests.LongPollRequest;
import app.requests.LookAtMeRequest;
import app.requests.PaymentPricesRequest;
import app.requests.PhotoUploadRequest;
import app.requests.PointsPriceRequest;
import app.requests.SessionRequest;
import app.requests.ProfileRequest;
import app.requests.PurchasePointsRequest;
import app.requests.WantDateLikesRequest;
import app.requests.WantDateMatchesRequest;
import app.requests.MatchRequest;
import app.requests.WantDateListRequest;
import app.requests.WantDateVoteRequest;
import app.requests.WishesAroundRequest;
import app.requests.UserGiftsRequest;

import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the server API: builds the request for each endpoint and holds
 * the HTTP clients with their shared cookie store.
 */
public class ApiClient {
    /**
     * Date-only pattern that saveProfile uses for the birthday, so 5 March 1990 goes out as
     * 1990-03-05.
     */
    public static final DateFormatter DATE_FORMAT = new DateFormatter("yyyy-MM-dd");

    public static final DateFormatter DATE_TIME_FORMAT =
            new DateFormatter("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Client for ordinary calls; the cookie methods cast its cookie handler back to CookieManager,
     * which holds because the constructor installs one.
     */
    private final OkHttpClient client;

    /**
     * Every Endpoint.buildUrl call receives this host, so one ApiClient instance talks to exactly
     * one server.
     */
    private final String host;

    private final String userAgent;

    /**
     * Exposed through getLocale; the locale parameters of getPointsPrice and
     * getPaymentServicePrices shadow this field inside those methods.
     */
    private final String locale;

    /**
     * Separate client whose only difference from the main one is a smaller pool and a much longer
     * read timeout; it shares the main client's cookie manager.
     */
    private final OkHttpClient longPollClient;

    /**
     * Read at call time and handed to each CachedCall; it stays null until setCache runs, so
     * cached calls made before that receive null.
     */
    private ReplyCache cache;

    /**
     * Configures both clients so they differ only in pool size and read timeout and share one
     * cookie manager.
     */
    public ApiClient(String host, String locale, String userAgent) {
        this.host = host;
        this.userAgent = userAgent;
        this.locale = locale;
        client = new OkHttpClient();
        // Keeps at most three idle connections alive for five minutes each; TimeUnit turns 5
        // minutes into 300000 milliseconds for the pool constructor.
        client.setConnectionPool(
                new ConnectionPool(3, TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES)));
        client.setConnectTimeout(20, TimeUnit.SECONDS);
        client.setReadTimeout(20, TimeUnit.SECONDS);
        // Limiting the protocol list to HTTP/1.1 keeps this client from negotiating HTTP/2 with
        // the server.
        client.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        final CookieManager cookieManager = new CookieManager();
        // ACCEPT_ALL stores cookies from any host, not only from the server that set them, which
        // is the CookieManager default.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        // This one manager is the store read by getCookieStrings, getSerializableCookies,
        // setCookies and clearCookies.
        client.setCookieHandler(cookieManager);
        longPollClient = new OkHttpClient();
        longPollClient
                .setConnectionPool(new ConnectionPool(1, TimeUnit.MILLISECONDS.convert(5,
                        TimeUnit.MINUTES)));
        longPollClient.setConnectTimeout(20, TimeUnit.SECONDS);
        // A thirty-minute read timeout lets a response that the server holds back for a long time
        // still arrive, where the twenty seconds of the main client would abort it.
        longPollClient.setReadTimeout(30, TimeUnit.MINUTES);
        longPollClient.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        // Sharing the manager means a session cookie received on the main client is also sent on
        // long-poll requests.
        longPollClient.setCookieHandler(cookieManager);
    }

    /**
     * Collects file metadata from the resolver and then starts the upload, filling in defaults for
     * anything the provider does not report. Only a rejected URI raises FileAccessException; every
     * other failure falls back to the defaults.
     */
    private void uploadFromUri(final UploadRequest uploadRequest, final Uri uri,
                               final String urlStr, ContentResolver resolver)
            throws FileAccessException {
        String[] projection = new String[] {
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE
        };
        Cursor cursor = null;
        try {
            // A resolver that does not accept the URI throws IllegalArgumentException, which
            // becomes the checked FileAccessException before any upload starts.
            cursor = resolver.query(uri, projection, null, null, null);
        } catch (IllegalArgumentException e) {
            throw new FileAccessException();
        }
        String filename = null;
        String mimeType = null;
        int size = 0;
        // A null cursor, a column index of -1 or an empty result all leave the defaults in place:
        // null name, null MIME type and size 0.
        if (cursor != null) {
            int nameIndex = cursor.getColumnIndex(projection[0]);
            int sizeIndex = cursor.getColumnIndex(projection[1]);
            int mimeTypeIndex = cursor.getColumnIndex(projection[2]);
            try {
                if (cursor.moveToFirst()) {
                    if (nameIndex != -1) {
                        filename = cursor.getString(nameIndex);
                    }
                    if (sizeIndex != -1) {
                        // The size column is read with getInt.
                        size = cursor.getInt(sizeIndex);
                    }
                    if (mimeTypeIndex != -1) {
                        mimeType = cursor.getString(mimeTypeIndex);
                    }
                }
            } catch (IllegalStateException e) {
                Log.e("Exception", e.getMessage(), e);
            } finally {
                // Closing in finally releases the cursor whether or not reading threw.
                cursor.close();
            }
        }
        // If the provider reports neither name nor type, the file uploads as "image" with
        // "image/jpeg" and size 0; the last argument is the same "application/json" that sendAudio
        // and sendVideo pass.
        uploadRequest.upload(resolver, uri, filename == null ? "image" : filename, size,
                mimeType == null ? "image/jpeg" : mimeType, urlStr, "application/json");
    }

    /**
     * Page size is fixed at 20 and offset is an item index, so the next page starts at offset +
     * 20.
     */
    public void getPhotoComments(long userId, long imageId, int offset, RequestListener callback) {
        final ApiRequest request = new ApiCall(this, callback, new PhotoCommentsRequest());
        request.addLongParam("userId", userId);
        request.addLongParam("imageId", imageId);
        request.addIntParam("fromIndex", offset);
        request.addIntParam("count", 20);
        request.send(Endpoint.PHOTO_COMMENTS_URL.buildUrl(host));
    }

    /**
     * Joins the wish with the given id; the reply goes to a plain BaseRequest.
     */
    public void joinWish(long wishId, RequestListener callback) {
        final ApiRequest request = new ApiCall(this, callback, new BaseRequest());
        request.addLongParam("wishId", wishId);
        request.send(Endpoint.JOIN_WISH_URL.buildUrl(host));
    }
    /**
     * Query and language go through CachedCall setters rather than addParam, together with the
     * current cache field.
     */
    public void getCountries(final String query, final String language,
                             RequestListener callback) {
        CachedCall request = new CachedCall(this, callback, new LocationListRequest());
        request.setCache(cache);
        request.setQuery(query);
        request.setLanguage(language);
        request.send(Endpoint.LOC_COUNTRIES_URL.buildUrl(host));
    }

    public void getWishesAround(RequestListener callback) {
        new ApiCall(this, callback, new WishesAroundRequest())
                .send(Endpoint.WISHES_AROUND_URL.buildUrl(host));
    }

    /**
     * Confirms a dialog by its string id, sent under the name "id".
     */
    public void confirmDialog(final String id, RequestListener callback) {
        ApiRequest request = new ApiCall(this, callback, new BaseRequest());
        request.addParam("id", id);
        request.send(Endpoint.DIALOG_CONFIRM_URL.buildUrl(host));
    }

    /**
     * Adds each cookie with a null URI, which CookieStore accepts. The list type matches what
     * getSerializableCookies returns, so a saved list can be put back later. Cookies already in
     * the store are not removed beforehand; run clearCookies first to replace the whole set.
     */
    public void setCookies(List<SerializableCookie> cookies) {
        final CookieStore cookieStore = ((CookieManager) client.getCookieHandler()).getCookieStore();
        for (SerializableCookie cookie : cookies) {
            cookieStore.add(null, cookie.toHttpCookie());
        }
    }

    /**
     * Partial profile update: each null argument is left out of the request, so a call with only
     * name set sends only the name parameter.
     */
    public void saveProfile(String name, Date birthday, Integer height, String statusText,
                            String details, RequestListener callback) {
        final ApiRequest lastRequest = new ApiCall(this, callback, new BaseRequest());
        if (name != null) {
            lastRequest.addParam("name", name);
        }
        if (birthday != null) {
            // The birthday is formatted with DATE_FORMAT rather than sent as a timestamp.
            lastRequest.addParam("birthday", DATE_FORMAT.format(birthday));
        }
        if (height != null) {
            // Unboxing happens only after the null check, so a null height cannot throw here.
            lastRequest.addIntParam("height", height);
        }
        if (statusText != null) {
            lastRequest.addParam("statusText", statusText);
        }
        if (details != null) {
            // The details argument is sent under the name "extendedProfile".
            lastRequest.addParam("extendedProfile", details);
        }
        lastRequest.send(Endpoint.SAVE_PROFILE_URL.buildUrl(host));
    }

    /**
     * Affects only cached calls made after this point, because each method reads the field when it
     * builds its request.
     */
    public void setCache(ReplyCache cache) {
        this.cache = cache;
    }

    /**
     * extendedProfile is always requested.
     */
    public void getProfile(UserProfile profile, int lastGifts, RequestListener callback) {
        // The same profile object is given to ProfileRequest and supplies the user id parameter.
        final ApiRequest request = new ApiCall(this, callback, new ProfileRequest(profile));
        request.addLongParam("userId", profile.getId());
        request.addIntParam("lastGifts", lastGifts);
        request.addBoolParam("extendedProfile", true);
        request.send(Endpoint.PROFILE_URL.buildUrl(host));
    }

    /**
     * Unlike getGifts, the page number is passed through as given rather than derived from an
     * offset.
     */
    public void getFavourites(int page, int perPage, RequestListener callback) {
        final ApiRequest lastRequest = new ApiCall(this, callback, new FavoritesResponse());
        lastRequest.addIntParam("page", page);
        lastRequest.addIntParam("perPage", perPage);
        lastRequest.send(Endpoint.FAVOURITES_URL.buildUrl(host));
    }

    public void getGifts(int offset, int rowLimit, RequestListener callback) {
        ApiRequest request = new ApiCall(this, callback, new GiftsRequest());
        // Converts an item offset into a 1-based page. With offset 40 and rowLimit 20 the page is
        // 40 / 20 + 1 = 3; offset 45 also gives 3 because of integer division; a rowLimit of 0
        // throws ArithmeticException.
        request.addIntParam("page", offset / rowLimit + 1);
        request.addIntParam("perPage", rowLimit);
        request.send(Endpoint.GIFTS_URL.buildUrl(host));
    }

    /**
     * Asks for the price of giving points to one user, with PointsPriceRequest handling the reply.
     */
    public void getGivePointsPrice(long userId, RequestListener callback) {
        final ApiRequest request = new ApiCall(this, callback, new PointsPriceRequest());
        request.addLongParam("userId", userId);
        request.send(Endpoint.GIVE_POINTS_PRICE_URL.buildUrl(host));
    }

    public void getGuests(int page, int perPage, RequestListener callback) {
        final ApiRequest request = new ApiCall(this, callback, new GuestsRequest());
        request.addIntParam("page", page);
        request.addIntParam("perPage", perPage);
        request.send(Endpoint.GUESTS_URL.buildUrl(host));
    }

    /**
     * Registers the device for pushes. oldId is sent only when non-null, and the remaining values
     * are added unconditionally.
     */
    public void registerPush(String oldId, String deviceId, String pushId, String userId,
                             String service, String language, String appPackage, String userAgent,
                             String build, RequestListener callback) {
        final ApiRequest lastRequest = new ApiCall(this, callback, new BaseRequest());
        if (oldId != null) {
            lastRequest.addParam("id", oldId);
        }
        // The push id is sent under the parameter name "imei".
        lastRequest.addParam("imei", pushId);
        lastRequest.addParam("uid", userId);
        lastRequest.addParam("deviceId", deviceId);
        lastRequest.addParam("partner", service);
        lastRequest.addParam("appLocale", language);
        // The gcm flag is always the string "true", the same value updatePush sends.
        lastRequest.addParam("gcm", Boolean.TRUE.toString());
        lastRequest.addParam("appPackage", appPackage);
        lastRequest.addParam("userAgent", userAgent);
        lastRequest.addParam("buildId", build);
        lastRequest.send(Endpoint.C2DM_INSTALL_URL.buildUrl(host));
    }

    public void like(long userId, RequestListener callback) {
        final ApiRequest lastRequest = new ApiCall(this, callback, new BaseRequest());
        lastRequest.addLongParam("userId", userId);
        lastRequest.send(Endpoint.LIKE_URL.buildUrl(host));
    }

    public void getLikers(int page, int perPage, RequestListener callback) {
        final ApiRequest lastRequest = new ApiCall(this, callback, new LikersRequest());
        lastRequest.addIntParam("page", page);
        lastRequest.addIntParam("perPage", perPage);
        lastRequest.send(Endpoint.LIKERS_URL.buildUrl(host));
    }

    /**
     * Sends right away and returns the already-sent request so the caller can keep a handle to it.
     */
    public ApiRequest updateLocation(RequestListener callback, double latitude, double longitude) {
        final ApiRequest request = new ApiCall(this, callback, new LocationUpdateRequest());
        request.addDoubleParam("latitude", latitude);
        request.addDoubleParam("longitude", longitude);
        // Boolean.TRUE is unboxed to a plain true for the force flag.
        request.addBoolParam("force", Boolean.TRUE);
        request.send(Endpoint.LOC_UPDATE_URL.buildUrl(host));
        return request;
    }

    /**
     * Posts the body string unchanged to any endpoint, with the same SessionRequest reply type
     * that register uses.
     */
    public ApiRequest postToUrl(String body, Endpoint url, RequestListener callback) {
        final ApiRequest request = new ApiCall(this, callback, new SessionRequest());
        request.post(url.buildUrl(host), body);
        return request;
    }

    /**
     * Fetches login photos without parameters.
     */
    public void getLoginPhotos(RequestListener callback) {
        new ApiCall(this, callback, new LoginPhotosRequest())
                .send(Endpoint.LOGIN_PHOTOS_URL.buildUrl(host));
    }

    /**
     * Logout does not touch the local cookie store; clearCookies does that separately.
     */
    public void logout(RequestListener callback) {
        new ApiCall(this, callback, new BaseRequest()).send(Endpoint.LOGOUT_URL.buildUrl(host));
    }

    /**
     * Unlike the other calls, this one only sets the URL and does not send. The caller sends the
     * returned request, which runs on the long-poll client.
     */
    public ApiRequest longPoll(RequestListener callback) {
        final ApiRequest lastRequest = new ApiCall(this, callback, new LongPollRequest());
        lastRequest.setUrl(Endpoint.LONG_POLL_URL.buildUrl(host));
        return lastRequest;
    }

    /**
     * fromIndex and count are item positions, passed through unchanged.
     */
    public void getLookAtMe(int fromIndex, int count, RequestListener callback) {
        final ApiRequest request = new ApiCall(this, callback, new LookAtMeRequest());
        request.addIntParam("fromIndex", fromIndex);
        request.addIntParam("count", count);
        request.send(Endpoint.LOOK_AT_ME_URL.buildUrl(host));
    }

    /**
     * Uses offset and count and sends with an XML content type, as searchFlirtbuzz and
     * getWantDateLikes also do.
     */
    public void getWantDateMatches(int offset, int count, RequestListener callback) {
        final ApiRequest request = new ApiCall(this, callback, new WantDateMatchesRequest());
        request.addIntParam("offset", offset);
        request.addIntParam("count", count);
        request.sendWithContentType(Endpoint.WANT_DATE_MATCHES_URL.buildUrl(host),
                "application/xml");
    }

    /**
     * BalanceRequest is also the reply type of orderGift and orderPaymentService.
     */
    public void getBalance(RequestListener callback) {
        final ApiCall request = new ApiCall(this, callback, new BalanceRequest());
        request.send(Endpoint.BALANCE_URL.buildUrl(host));
    }

    public void setWishAroundPushes(boolean enabled, RequestListener callback) {
        ApiRequest request = new ApiCall(this, callback, new BaseRequest());
        // The flag is inverted: enabled true sends disabled=false.
        request.addBoolParam("disabled", !enabled);
        request.send(Endpoint.NEW_WISH_AROUND_PUSHES_URL.buildUrl(host));
    }

    /**
     * Feed search built from the filter's gender and age range plus fixed grouping settings.
     */
    public void searchFlirtbuzz(final SearchFilter filter, int offset, int count,
                                boolean photos, RequestListener callback) {
        ApiRequest flirtsRequest = new ApiCall(this, callback, new FeedResponse());
        final Gender gender = filter.getGender();
        // Gender.BOTH sends no gender parameter at all, leaving the search unrestricted by gender.
        if (gender != Gender.BOTH) {
            flirtsRequest.addIntParam("gender", gender.getValue());
        }
        flirtsRequest.addIntParam("ageFrom", filter.getAgeFrom());
        flirtsRequest.addIntParam("ageTo", filter.getAgeTo());
        flirtsRequest.addIntParam("offset", offset);
        flirtsRequest.addIntParam("count", count);
        // Results are always requested grouped, three per group.
        flirtsRequest.addBoolParam("group", true);
        flirtsRequest.addIntParam("groupSize", 3);
        // The "filter" parameter is only added for a photos-only request; otherwise it is absent.
        if (photos) {
            flirtsRequest.addParam("filter", "photos");
        }
        flirtsRequest.sendWithContentType(Endpoint.FLIRTBUZZ_URL.buildUrl(host),
                "application/xml");
    }

    /**
     * The notification id goes under the same "id" name that confirmDialog uses, on a different
     * endpoint.
     */
    public void confirmNotification(final String notificationId, RequestListener callback) {
        ApiRequest request = new ApiCall(this, callback, new BaseRequest());
        request.addParam("id", notificationId);
        request.send(Endpoint.NOTIFICATION_CONFIRM_URL.buildUrl(host));
    }

    /**
     * Reports an offer count together with the name of the provider.
     */
    public void setNumOffers(final String lastAdProvider, final int numOffers,
                             RequestListener callback) {
        ApiRequest request = new ApiCall(this, callback, new BaseRequest());
        request.addParam("provider", lastAdProvider);
        request.addIntParam("count", numOffers);
        request.send(Endpoint.SET_NUM_OFFERS_URL.buildUrl(host));
    }

    /**
     * The match id is sent as an int, and the match object itself goes to MatchRequest.
     */
    public void openMatch(EncounterMatch match, RequestListener callback) {
        final ApiRequest request = new ApiCall(this, callback, new MatchRequest(match));
        request.addIntParam("matchId", match.getMatchId());
        request.send(Endpoint.OPEN_MATCH_URL.buildUrl(host));
    }

    /**
     * Orders a gift for a user; the reply type is BalanceRequest.
     */
    public void orderGift(long userId, long giftId, RequestListener callback) {
        final ApiRequest request = new ApiCall(this, callback, new BalanceRequest());
        request.addLongParam("userId", userId);
        request.addLongParam("giftId", giftId);
        request.send(Endpoint.ORDER_GIFT_URL.buildUrl(host));
    }

    /**
     * Empties the shared store, so both the main and the long-poll client lose their cookies.
     */
    public void clearCookies() {
        ((CookieManager) client.getCookieHandler()).getCookieStore().removeAll();
    }

    /**
     * The payment id is sent under the plain name "id".
     */
    public void orderPaymentService(long paymentId, RequestListener callback) {
        final ApiRequest request = new ApiCall(this, callback, new BalanceRequest());
        request.addLongParam("id", paymentId);
        request.send(Endpoint.PAYMENT_ORDER_SERVICE_URL.buildUrl(host));
    }

    /**
     * Produces name=value strings without domain, path or expiry, in the order getCookies returns
     * them; an empty store gives an empty array.
     */
    public String[] getCookieStrings() {
        final List<HttpCookie> cookies =
                ((CookieManager) client.getCookieHandler()).getCookieStore().getCookies();
        final int cookiesCount = cookies.size();
        String[] result = new String[cookiesCount];
        HttpCookie cookie;
        for (int i = 0; i < cookiesCount; i++) {
            cookie = cookies.get(i);
            result[i] = cookie.getName() + "=" + cookie.getValue();
        }
        return result;
    }

    /**
     * Uses the no-argument ProfileRequest and sends no parameters, unlike getProfile.
     */
    public void getOwnProfile(RequestListener callback) {
        new ApiCall(this, callback, new ProfileRequest())
                .send(Endpoint.OWN_PROFILE_URL.buildUrl(host));
    }

    /**
     * Gives access to the main client; changing its settings affects every ordinary call.
     */
    public OkHttpClient getClient() {
        return client;
    }

    /**
     * Returns the upload request. A FileAccessException from uploadFromUri means the URI was
     * rejected before upload was called.
     */
    public UploadRequest uploadPhoto(Uri uri, ContentResolver resolver, RequestListener callback)
            throws FileAccessException {
        final UploadRequest request =
                new UploadRequest(this, callback, new PhotoUploadRequest());
        uploadFromUri(request, uri, Endpoint.UPLOAD_PHOTO.buildUrl(host), resolver);
        return request;
    }

    /**
     * Gives access to the long-poll client, which shares the cookie store with the main one.
     */
    public OkHttpClient getLongPollClient() {
        return longPollClient;
    }

    /**
     * Builds a new list sized to the cookie count and converts each HttpCookie, so changing the
     * list does not change the store.
     */
    public List<SerializableCookie> getSerializableCookies() {
        final List<HttpCookie> cookies =
                ((CookieManager) client.getCookieHandler()).getCookieStore().getCookies();
        final List<SerializableCookie> result = new ArrayList<SerializableCookie>(cookies.size());
        for (HttpCookie cookie : cookies) {
            result.add(SerializableCookie.from(cookie));
        }
        return result;
    }

    /**
     * The locale parameter shadows the field, so the caller's value, not the one given to the
     * constructor, is passed to setLanguage.
     */
    public CachedCall getPointsPrice(final String query, final String locale,
                                          RequestListener callback) {
        CachedCall request = new CachedCall(this, callback, new PointsPriceRequest());
        request.setCache(cache);
        request.setQuery(query);
        request.setLanguage(locale);
        request.send(Endpoint.POINTS_PRICE_URL.buildUrl(host));
        return request;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Sends a recaptcha token with a chat contact; each attachment field is added only when
     * present.
     */
    public ApiRequest sendChatRecaptcha(String token, long contactId, long attachmentId,
                                        String giphyId, String audioMeta, String videoMeta,
                                        RequestListener callback) {
        final ApiRequest lastRequest =
                new ApiCall(this, callback, new BaseRequest());
        lastRequest.addParam("token", token);
        lastRequest.addLongParam("contactId", contactId);
        // Zero or a negative attachment id leaves the parameter out.
        if (attachmentId > 0L) {
            lastRequest.addLongParam("attachmentId", attachmentId);
        }
        // TextUtils.isEmpty is true for both null and "", so either value omits the parameter.
        if (!TextUtils.isEmpty(giphyId)) {
            lastRequest.addParam("giphyId", giphyId);
        }
        if (!TextUtils.isEmpty(audioMeta)) {
            lastRequest.addParam("audioMeta", audioMeta);
        }
        if (!TextUtils.isEmpty(videoMeta)) {
            lastRequest.addParam("videoMeta", videoMeta);
        }
        lastRequest.send(Endpoint.RECAPTCHA_CHAT_URL.buildUrl(host));
        return lastRequest;
    }

    public String getLocale() {
        return locale;
    }

    /**
     * toJson runs before the request exists, so a JSONException reaches the caller and nothing is
     * sent; on success the JSON text is posted as the body.
     */
    public void register(RegistrationData data, RequestListener callback) throws JSONException {
        JSONObject params = data.toJson();
        final ApiRequest lastRequest = new ApiCall(this, callback, new SessionRequest());
        lastRequest.post(Endpoint.REGISTRATION_URL.buildUrl(host), params.toString());
    }

    /**
     * The text is taken from the comment, and the same comment object goes to PhotoCommentRequest.
     */
    public void addPhotoComment(long userId, long imageId, Comment comment, RequestListener callback) {
        final ApiRequest lastRequest = new ApiCall(this, callback, new PhotoCommentRequest(comment));
        lastRequest.addLongParam("userId", userId);
        lastRequest.addLongParam("imageId", imageId);
        lastRequest.addParam("text", comment.getText());
        lastRequest.send(Endpoint.ADD_PHOTO_COMMENT_URL.buildUrl(host));
    }

    /**
     * The photo id is sent under the name "imageId".
     */
    public void removePhoto(long photoId, RequestListener callback) {
        final ApiRequest lastRequest = new ApiCall(this, callback, new BaseRequest());
        lastRequest.addLongParam("imageId", photoId);
        lastRequest.send(Endpoint.REMOVE_PHOTO.buildUrl(host));
    }

    /**
     * Adds the user to favourites; FAVOURITES_DEL_URL is the endpoint that removes them again.
     */
    public void addFavourite(long userId, RequestListener callback) {
        final ApiRequest lastRequest = new ApiCall(this, callback, new BaseRequest());
        lastRequest.addLongParam("userId", userId);
        lastRequest.send(Endpoint.FAVOURITES_ADD_URL.buildUrl(host));
    }

    /**
     * Removes the account with no parameters.
     */
    public void removeAccount(RequestListener callback) {
        new ApiCall(this, callback, new BaseRequest())
                .send(Endpoint.REMOVE_ACCOUNT_URL.buildUrl(host));
    }

    /**
     * Passes the purchase fields through unchanged, including the raw JSON under "rawJson", and
     * reads the reply with PurchasePointsRequest.
     */
    public void addPurchasedPoints(String id, String orderId, final long userId, String token,
                                   String json, RequestListener callback) {
        ApiRequest request = new ApiCall(this, callback, new PurchasePointsRequest());
        request.addParam("productId", id);
        request.addParam("orderNumber", orderId);
        request.addLongParam("userId", userId);
        request.addParam("purchaseToken", token);
        request.addParam("rawJson", json);
        request.send(Endpoint.ADD_POINTS_PURCHASED_V3_URL.buildUrl(host));
    }

    /**
     * The user, image and comment ids together identify the comment to remove.
     */
    public void removePhotoComment(long userId, long imageId, long commentId, RequestListener callback) {
        final ApiRequest lastRequest =
                new ApiCall(this, callback, new BaseRequest());
        lastRequest.addLongParam("userId", userId);
        lastRequest.addLongParam("imageId", imageId);
        lastRequest.addLongParam("commentId", commentId);
        lastRequest.send(Endpoint.REMOVE_PHOTO_COMMENT_URL.buildUrl(host));
    }

    /**
     * The wish type is sent as its integer value.
     */
    public void addWish(OwnProfile.WishType wishType, RequestListener callback) {
        ApiRequest request = new ApiCall(this, callback, new BaseRequest());
        request.addIntParam("wishType", wishType.getValue());
        request.send(Endpoint.ADD_WISH_URL.buildUrl(host));
    }

    /**
     * Removes the user from favourites with the same userId parameter that addFavourite uses.
     */
    public void removeFavourite(long userId, RequestListener callback) {
        final ApiRequest lastRequest = new ApiCall(this, callback, new BaseRequest());
        lastRequest.addLongParam("userId", userId);
        lastRequest.send(Endpoint.FAVOURITES_DEL_URL.buildUrl(host));
    }

    /**
     * Signals that the app paused; notifyAppResume is its counterpart.
     */
    public void notifyAppPause(RequestListener callback) {
        new ApiCall(this, callback, new BaseRequest()).send(Endpoint.APP_PAUSE_URL.buildUrl(host));
    }

    /**
     * Removes the wish with no parameters.
     */
    public void removeWish(RequestListener callback) {
        new ApiCall(this, callback, new BaseRequest()).send(Endpoint.REMOVE_WISH_URL.buildUrl(host));
    }

    /**
     * Signals that the app resumed, without parameters.
     */
    public void notifyAppResume(RequestListener callback) {
        new ApiCall(this, callback, new BaseRequest()).send(Endpoint.APP_RESUME_URL.buildUrl(host));
    }

    /**
     * The reason is sent under the name "cause".
     */
    public void reportUser(long userId, String reason, RequestListener callback) {
        ApiRequest lastRequest = new ApiCall(this, callback, new BaseRequest());
        lastRequest.addLongParam("userId", userId);
        lastRequest.addParam("cause", reason);
        lastRequest.send(Endpoint.REPORT_URL.buildUrl(host));
    }

    /**
     * Not cached, unlike the country, state and city lookups, and the query goes in as an ordinary
     * parameter.
     */
    public void autocompleteLocation(final String locQuery, RequestListener callback) {
        ApiRequest request = new ApiCall(this, callback, new AutocompleteRequest());
        request.addParam("query", locQuery);
        request.send(Endpoint.LOC_AUTOCOMPLETE_URL.buildUrl(host));
    }

    /**
     * Unlike register, a JSONException is caught here. Because the exception happens before the
     * ApiCall is built, the callback never receives that request and the caller gets no signal.
     */
    public void restorePassword(final RegistrationData data, RequestListener callback) {
        try {
            JSONObject json = data.toJson();
            final ApiCall request = new ApiCall(this, callback, new BaseRequest());
            request.post(Endpoint.RESTORE_PASSW_URL.buildUrl(host), json.toString());
        } catch (JSONException e) {
            // nothing is sent when the data cannot be serialized
        }
    }

    /**
     * The contact id is added before uploadFromUri, because that method is what calls upload.
     */
    public void attachPhoto(long contactId, Uri uri, ContentResolver resolver,
                            ChatMessage message, RequestListener callback)
            throws FileAccessException {
        final UploadRequest request = new UploadRequest(this, callback,
                new ChatSendRequest(message));
        request.addLongParam("contactId", contactId);
        uploadFromUri(request, uri, Endpoint.ATTACH_PHOTO.buildUrl(host), resolver);
    }

    /**
     * Turns the filter into query parameters. Gender values are compared as ints, and the page
     * number comes from offset and rowLimit the same way as in getGifts.
     */
    public ApiRequest search(final SearchFilter filter, final String searchType, int offset,
                             int rowLimit, RequestListener callback) {
        final int searchGender = filter.getGender().getValue();
        final int interestedInGender = filter.getInterestedIn().getValue();
        final int ageFrom = filter.getAgeFrom();
        final int ageTo = filter.getAgeTo();
        final boolean online = filter.isOnline();
        final boolean photo = filter.isWithPhoto();
        final ApiRequest request = new ApiCall(this, callback, new FlirtsResponse());
        // A gender equal to BOTH is left out, as in searchFlirtbuzz.
        if (searchGender != Gender.BOTH.getValue()) {
            request.addIntParam("gender", searchGender);
        }
        if (interestedInGender != Gender.BOTH.getValue()) {
            // The stored int is turned back into a Gender so that its API name, not the number, is
            // sent.
            request.addParam("interestedIn", Gender.fromValue(interestedInGender).getApiName());
        }
        request.addIntParam("ageFrom", ageFrom);
        request.addIntParam("ageTo", ageTo);
        // Booleans are sent as the strings "true" or "false".
        request.addParam("online", Boolean.toString(online));
        request.addParam("withPhoto", Boolean.toString(photo));
        request.addIntParam("page", offset / rowLimit + 1);
        request.addIntParam("perPage", rowLimit);
        // cityId may be null, in which case no city restriction is sent.
        final Long cityId = filter.getCityId();
        if (cityId != null) {
            request.addLongParam("cityId", cityId);
        }
        // A null searchType argument falls back to the filter's own search type.
        request.addParam("searchType", searchType == null ? filter.getSearchType() : searchType);
        request.addParam("distanceUnit", filter.getDistanceUnit());
        request.send(Endpoint.SEARCH_URL.buildUrl(host));
        return request;
    }

    /**
     * The caller supplies filename and size directly, so no resolver query is made and no
     * FileAccessException can arise; the MIME type is fixed as audio/mp4.
     */
    public void sendAudio(final long contactId, final ChatMessage message, ContentResolver resolver,
                          Uri uri, final String filename, final int size, RequestListener callback) {
        final UploadRequest request = new UploadRequest(this, callback,
                new ChatSendRequest(message));
        request.setMediaType("audio");
        request.addLongParam("contactId", contactId);
        request.upload(resolver, uri, filename, size, "audio/mp4",
                Endpoint.CHAT_SEND_AUDIO_URL.buildUrl(host), "application/json");
    }

    /**
     * As in getPointsPrice, the locale parameter shadows the field.
     */
    public CachedCall getPaymentServicePrices(final String query, final String locale,
                                                   RequestListener callback) {
        CachedCall request = new CachedCall(this, callback, new PaymentPricesRequest());
        request.setCache(cache);
        request.setQuery(query);
        request.setLanguage(locale);
        request.send(Endpoint.PAYMENT_SERVICE_PRICES_URL.buildUrl(host));
        return request;
    }

    /**
     * Blocks the user; unblockUser sends the same userId to UNBLOCK_URL.
     */
    public void blockUser(long userId, RequestListener callback) {
        final ApiRequest lastRequest = new ApiCall(this, callback, new BaseRequest());
        lastRequest.addLongParam("userId", userId);
        lastRequest.send(Endpoint.BLOCK_URL.buildUrl(host));
    }

    /**
     * Uses the same endpoint as saveProfile but sends only defaultImageId.
     */
    public void setDefaultImage(long imageId, RequestListener callback) {
        ApiRequest request = new ApiCall(this, callback, new BaseRequest());
        request.addLongParam("defaultImageId", imageId);
        request.send(Endpoint.SAVE_PROFILE_URL.buildUrl(host));
    }

    /**
     * Asks the server for read status with ChatReadRequest; markChatRead is the call that marks
     * messages as read.
     */
    public void checkChatRead(long contactId, RequestListener callback) {
        final ApiRequest request = new ApiCall(this, callback, new ChatReadRequest());
        request.addLongParam("contactId", contactId);
        request.send(Endpoint.CHAT_CHECK_READ.buildUrl(host));
    }

    /**
     * Adds countryId as a normal parameter next to the cached query and language.
     */
    public void getStates(long countryId, final String query, final String language,
                          RequestListener callback) {
        final CachedCall request = new CachedCall(this, callback, new LocationListRequest());
        request.setCache(cache);
        request.setQuery(query);
        request.setLanguage(language);
        request.addLongParam("countryId", countryId);
        request.send(Endpoint.LOC_STATES_URL.buildUrl(host));
    }

    /**
     * Deletes the chat with one contact.
     */
    public void deleteChat(long contactId, RequestListener callback) {
        final ApiRequest request = new ApiCall(this, callback, new BaseRequest());
        request.addLongParam("contactId", contactId);
        request.send(Endpoint.CHAT_DELETE_CONTACT_URL.buildUrl(host));
    }

    public void unlike(long userId, RequestListener callback) {
        final ApiRequest lastRequest = new ApiCall(this, callback, new BaseRequest());
        lastRequest.addLongParam("userId", userId);
        lastRequest.send(Endpoint.UNLIKE_URL.buildUrl(host));
    }

    /**
     * offset is an item index and pageSize is the item count.
     */
    public void getChatMessages(long contactId, int offset, int pageSize, RequestListener callback) {
        final ApiRequest request = new ApiCall(this, callback, new ChatMessagesRequest());
        request.addLongParam("contactId", contactId);
        request.addIntParam("fromIndex", offset);
        request.addIntParam("count", pageSize);
        request.send(Endpoint.CHAT_MESSAGES_URL.buildUrl(host));
    }

    /**
     * Same endpoint as updateLocation, but sends a city id instead of coordinates and no force
     * flag.
     */
    public void updateCity(long cityId, RequestListener callback) {
        ApiRequest request = new ApiCall(this, callback, new LocationUpdateRequest());
        request.addLongParam("cityId", cityId);
        request.send(Endpoint.LOC_UPDATE_URL.buildUrl(host));
    }

    /**
     * Marks the chat read and returns no data beyond BaseRequest.
     */
    public void markChatRead(long contactId, RequestListener callback) {
        final ApiRequest lastRequest = new ApiCall(this, callback, new BaseRequest());
        lastRequest.addLongParam("contactId", contactId);
        lastRequest.send(Endpoint.CHAT_READED_URL.buildUrl(host));
    }

    /**
     * The new push id goes under "id", the same name registerPush uses for the old id.
     */
    public ApiRequest updatePush(final String newPushId, RequestListener callback) {
        final ApiRequest request = new ApiCall(this, callback, new BaseRequest());
        request.addParam("id", newPushId);
        request.addParam("gcm", "true");
        request.send(Endpoint.C2DM_UPDATE_URL.buildUrl(host));
        return request;
    }

    /**
     * Sends text together with an optional photo file id and an optional local id.
     */
    public void sendChatMessage(long contactId, ChatMessage message, final long photoId,
                                int localId, RequestListener callback) {
        final ApiRequest request = new ApiCall(this, callback, new ChatSendRequest(message));
        request.addLongParam("contactId", contactId);
        request.addParam("message", message.getText());
        // The test is photoId > -1, so a photo id of 0 is still sent and only negative values are
        // left out.
        if (photoId > -1) {
            request.addLongParam("fileId", photoId);
        }
        // A positive local id goes under "pfp"; zero or a negative value leaves it out.
        if (localId > 0) {
            request.addIntParam("pfp", localId);
        }
        request.send(Endpoint.CHAT_SEND_URL.buildUrl(host));
    }

    /**
     * Fetches the want-date list without parameters.
     */
    public void getWantDateList(RequestListener callback) {
        new ApiCall(this, callback, new WantDateListRequest())
                .send(Endpoint.WANT_DATE_LIST_URL.buildUrl(host));
    }

    public void unblockUser(long userId, RequestListener callback) {
        final ApiRequest lastRequest = new ApiCall(this, callback, new BaseRequest());
        lastRequest.addLongParam("userId", userId);
        lastRequest.send(Endpoint.UNBLOCK_URL.buildUrl(host));
    }

    /**
     * Passes page and perPage through unchanged together with the user id.
     */
    public void getUserGifts(long userId, int page, int perPage, RequestListener callback) {
        ApiRequest request = new ApiCall(this, callback, new UserGiftsRequest());
        request.addLongParam("userId", userId);
        request.addIntParam("page", page);
        request.addIntParam("perPage", perPage);
        request.send(Endpoint.USER_GIFTS_URL.buildUrl(host));
    }

    /**
     * Same flow as sendAudio, with media type "video" and a fixed video/mp4 MIME type.
     */
    public void sendVideo(long contactId, ChatMessage message, ContentResolver resolver,
                          Uri uri, String filename, final int size, RequestListener callback) {
        final UploadRequest request = new UploadRequest(this, callback,
                new ChatSendRequest(message));
        request.setMediaType("video");
        request.addLongParam("contactId", contactId);
        request.upload(resolver, uri, filename, size, "video/mp4",
                Endpoint.CHAT_SEND_VIDEO_URL.buildUrl(host), "application/json");
    }

    /**
     * The vote value is sent as given under "wantDate".
     */
    public void voteWantDate(long userId, final String wantDate, RequestListener callback) {
        final ApiRequest request = new ApiCall(this, callback, new WantDateVoteRequest());
        request.addLongParam("userId", userId);
        request.addParam("wantDate", wantDate);
        request.send(Endpoint.WANT_DATE_VOTE_URL.buildUrl(host));
    }

    /**
     * Paged with page and perPage, as given.
     */
    public void getChatContacts(int page, int perPage, RequestListener callback) {
        final ApiRequest request = new ApiCall(this, callback, new ChatContactsRequest());
        request.addIntParam("page", page);
        request.addIntParam("perPage", perPage);
        request.send(Endpoint.CHAT_CONTACTS_URL.buildUrl(host));
    }

    /**
     * Same FavoritesResponse reply type as getFavourites, but a different endpoint.
     */
    public void getFavouritesWhoMe(int page, int perPage, RequestListener callback) {
        final ApiRequest request = new ApiCall(this, callback, new FavoritesResponse());
        request.addIntParam("page", page);
        request.addIntParam("perPage", perPage);
        request.send(Endpoint.FAVOURITES_WHO_ME.buildUrl(host));
    }

    /**
     * The stateId argument is sent under the name "regionId".
     */
    public void getCities(long stateId, final String query, final String language,
                          RequestListener callback) {
        final CachedCall request = new CachedCall(this, callback, new LocationListRequest());
        request.setCache(cache);
        request.setQuery(query);
        request.setLanguage(language);
        request.addLongParam("regionId", stateId);
        request.send(Endpoint.LOC_CITIES_URL.buildUrl(host));
    }

    /**
     * Sends with an XML content type, like getWantDateMatches.
     */
    public void getWantDateLikes(int offset, int count, RequestListener callback) {
        final ApiRequest request = new ApiCall(this, callback, new WantDateLikesRequest());
        request.addIntParam("offset", offset);
        request.addIntParam("count", count);
        request.sendWithContentType(Endpoint.WANT_DATE_LIKES_URL.buildUrl(host),
                "application/xml");
    }
}
