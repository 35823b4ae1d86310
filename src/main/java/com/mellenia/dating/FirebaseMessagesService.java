/*
 * Turns incoming Firebase data messages into local notifications and reports refreshed push tokens
 * to the backend. onMessageReceived parses a JSON string stored under the payload key. It builds a
 * launch intent that carries the target screen and user id. When an image URL is present it hands
 * that intent to ScaledPhotoTask, otherwise it posts the notification directly. onNewToken stores
 * the token on App and calls registerPush only while App is not yet marked installed.
 */
package com.mellenia.dating;

import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.ui.NoOpRequestListener;
import app.ui.ScaledPhotoTask;
import app.util.DimensionUtil;
import app.notification.NotificationHelper;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessagesService extends FirebaseMessagingService {
   private static final String TAG = "FirebaseMessagesService";

   @Override
   public void onMessageReceived(RemoteMessage message) {
      if (message != null) {
         String from = message.getFrom();
         Map data = message.getData();
         Log.d(TAG, "From: " + from + " data: " + data);
         // Messages with no data or an empty payload are dropped and no notification is shown.
         if (data != null && data.size() != 0) {
            String payload = (String)data.get("payload");
            Log.d(TAG, "payload: " + payload);
            if (TextUtils.isEmpty(payload)) {
               return;
            }

            String title = null;
            String text = null;
            String target = null;
            String imageUrl = null;
            int collapseKey = 0;
            long targetUserId = 0L;

            // Only the JSONObject constructor can throw here, because the opt calls fall back to
            // defaults; on bad JSON every field keeps its initial value and a notification is
            // still built.
            try {
               JSONObject json = new JSONObject(payload);
               title = json.optString("title", null);
               text = json.optString("message");
               target = json.optString("target");
               // Read as a long and narrowed to int, then used both in the request code and in the
               // notification calls.
               collapseKey = (int)json.optLong("collapseKey", 0L);
               imageUrl = json.optString("imageUrl", null);
               targetUserId = json.optLong("targetUserId", 0L);
            } catch (JSONException e) {
               Log.e(TAG, "Parsing JSON", e);
            }

            // A missing title falls back to the app name.
            if (title == null) {
               title = this.getResources().getString(R.string.app_name);
            }

            Intent intent = NotificationHelper.createLaunchIntent(this.getApplicationContext());
            if (intent == null) {
               return;
            }

            // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK makes the
            // launch replace any existing task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            LogoActivity.TARGET_EXTRA.put(intent, target);
            LogoActivity.USER_ID_EXTRA.put(intent, targetUserId);
            // Gives each collapseKey, target and user combination its own PendingIntent. For
            // example, key 5, target chat and user 42 hash the string "5_chat_42", so
            // notifications for different users don't share extras.
            int requestCode = (collapseKey + "_" + target + "_" + targetUserId).hashCode();
            // ONE_SHOT lets the intent fire only once; IMMUTABLE keeps its extras fixed once it is
            // handed to the system.
            PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), requestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            if (!TextUtils.isEmpty(imageUrl)) {
               DimensionUtil.execute(new ScaledPhotoTask(App.getApiClient(), App.getImageTarget(), this.getApplicationContext(), collapseKey, title, text, pendingIntent, R.drawable.notification_icon, imageUrl), new Void[0]);
            } else {
               NotificationHelper.showNotification(this.getApplicationContext(), "common", collapseKey, title, text, R.drawable.notification_icon, null, pendingIntent);
            }

         }
      }
   }

   @Override
   public void onNewToken(String token) {
      Log.d(TAG, "Refreshed token");
      App app = App.getInstance();
      app.setPushToken(token);
      app.setPushTokenUpdated(true);
      // registerPush runs only until markInstalled is called; later token refreshes are just
      // stored locally with the updated flag set.
      if (!app.isInstalled()) {
         String advertisingId = app.getAdvertisingId();
         String uid = app.getUid();
         String referrer = app.getMarketReferrer();
         String userAgent = System.getProperty("http.agent", "Android");
         String firebaseToken = app.getFirebaseToken();
         App.getApiClient().registerPush(token, firebaseToken, advertisingId, uid, referrer, App.getLanguageCode(), App.getAppPackage(), userAgent, App.getVersionName(), NoOpRequestListener.getInstance());
         app.markInstalled();
      }

   }
}
