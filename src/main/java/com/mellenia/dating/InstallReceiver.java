/*
 * Handles the Play Store install-referrer broadcast: it stores the referrer on App and reports it
 * through registerPush with device identifiers, passing null as the push token.
 */
package com.mellenia.dating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ui.NoOpRequestListener;

public class InstallReceiver extends BroadcastReceiver {
   private void reportInstallReferrer(Context context, String referrer) {
      App app = App.getInstance();
      String advertisingId = app.getAdvertisingId();
      String firebaseToken = app.getFirebaseToken();
      String uid = app.getUid();
      String userAgent = System.getProperty("http.agent", "Android");
      // Uses the same registerPush call as onNewToken in FirebaseMessagesService, but without a
      // token.
      App.getApiClient().registerPush(null, firebaseToken, advertisingId, uid, referrer, App.getLanguageCode(), App.getAppPackage(), userAgent, App.getVersionName(), NoOpRequestListener.getInstance());
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      // Other actions and a missing referrer extra are ignored.
      if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
         String referrer;
         if (intent.getExtras() != null) {
            referrer = intent.getExtras().getString("referrer");
         } else {
            referrer = null;
         }

         if (referrer != null) {
            App.getInstance().setMarketReferrer(referrer);
            this.reportInstallReferrer(context, referrer);
         }
      }

   }
}
