package com.mellenia.dating;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Posted to the UI thread by PaywallRetryThread, sharing its running flag.
 */
class RetryTask implements Runnable {
   final PaywallRetryThread owner;
   final AtomicBoolean running;

   RetryTask(PaywallRetryThread owner, AtomicBoolean running) {
      this.owner = owner;
      this.running = running;
   }

   @Override
   public void run() {
      // Only the first task to run once the plan is there flips the flag. So at most one dialog
      // shows, and the thread's loop ends.
      if (App.getInstance().getSessionState().getPlan() != null && this.running.compareAndSet(true, false)) {
         PaywallRetryThread thread = this.owner;
         PaymentsDialogFragment.show(thread.activity, thread.feature);
      }

   }
}
