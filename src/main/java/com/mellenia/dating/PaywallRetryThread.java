package com.mellenia.dating;

import app.ui.PaymentFeature;

import java.util.concurrent.atomic.AtomicBoolean;

// Polls for up to about two seconds until payment info is available, then shows the paywall once
class PaywallRetryThread extends Thread {
   final FlirtsActivity activity;
   final PaymentFeature feature;

   PaywallRetryThread(FlirtsActivity activity, PaymentFeature feature) {
      this.activity = activity;
      this.feature = feature;
   }

   @Override
   public void run() {
      AtomicBoolean running = new AtomicBoolean(true);
      int attempt = 0;

      // Runs at most 51 rounds of 40 ms, about two seconds. It stops early once a RetryTask clears
      // running or the activity stops being resumed.
      while(running.get() && attempt <= 50) {
         // An interrupt only cuts one sleep short; the loop carries on.
         try {
            Thread.sleep(40L);
         } catch (InterruptedException e) {
         }

         if (!this.activity.isResumed() || this.activity.isFinishing()) {
            return;
         }

         this.activity.runOnUiThread(new RetryTask(this, running));
         ++attempt;
      }

   }
}
