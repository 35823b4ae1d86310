/*
 * Takes a string resource id through the intent and shows it as the message. The retry button goes
 * through a GuardedClickListener bound to the activity's pending guard. It relaunches
 * LogoActivity, whose own start clears the task, so this screen is dropped along with the rest.
 */
package com.mellenia.dating;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.args.IntExtra;
import app.ui.GuardedClickListener;
import app.view.ViewFinder;

/**
 * Shown while the server is under maintenance or cannot be reached: the message, and a button
 * that starts the app again from LogoActivity.
 */
public class MaintenanceActivity extends BaseActivity {

    /**
     * Holds a string resource id, not text, since onCreate hands the value to setText.
     */
    private static final IntExtra MESSAGE_EXTRA = new IntExtra("messageId");

    public static void start(Context context, int messageId) {
        final Intent intent = new Intent(context, MaintenanceActivity.class);
        MESSAGE_EXTRA.put(intent, messageId);
        // CLEAR_TASK together with NEW_TASK removes every screen under this one, so back cannot
        // return to a screen that needs the server.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maintenance_activity);
        final TextView text = ViewFinder.find(this, R.id.text);
        text.setText(MESSAGE_EXTRA.get(getIntent()));
        ViewFinder.find(this, R.id.retry_btn).setOnClickListener(new GuardedClickListener(pending) {
            @Override
            public void onClickAllowed(View view) {
                LogoActivity.start(MaintenanceActivity.this);
            }
        });
    }
}
