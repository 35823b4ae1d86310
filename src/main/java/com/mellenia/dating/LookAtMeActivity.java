package com.mellenia.dating;

import android.content.Context;
import android.os.Bundle;

/**
 * Hosts the look-at-me grid (LookAtMeFragment, id look_at_me_fragment, where the paywall finds it
 * after a purchase).
 */
public class LookAtMeActivity extends BaseActivity {

   public static void start(Context context) {
      BaseActivity.launch(context, LookAtMeActivity.class);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The layout declares LookAtMeFragment, which loads the grid itself; this screen only sets
      // the title.
      this.setContentView(R.layout.look_at_me_activity);
      this.setTitle(R.string.look_at_me_title);
   }
}
