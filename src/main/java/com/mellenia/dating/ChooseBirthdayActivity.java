/*
 * Asks for a birthday on a DatePicker capped at 18 years before today. With it, Done either
 * finishes the pending registration or tries the Facebook login again. Clicks go through the
 * pending guard.
 */
package com.mellenia.dating;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import app.inbox.RegistrationData;
import app.ui.GuardedClickListener;
import app.view.ViewFinder;

import java.util.Calendar;

/**
 * A registration or a Facebook login without an account asks for the birthday; it is then
 * tried again with it.
 */
public class ChooseBirthdayActivity extends BaseActivity {

    private LoginManager loginManager;

    public static void start(Context context) {
        context.startActivity(new Intent(context, ChooseBirthdayActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_birthday_activity);
        loginManager = new LoginManager(this, true, true, false);
        final DatePicker picker = ViewFinder.find(this, R.id.birthday);
        // Members are 18 or older, so the picker ends 18 years back.
        final Calendar latest = Calendar.getInstance();
        latest.add(Calendar.YEAR, -18);
        picker.setMaxDate(latest.getTimeInMillis());
        ViewFinder.find(this, R.id.done_btn).setOnClickListener(new GuardedClickListener(pending) {
            @Override
            public void onClickAllowed(View view) {
                final Calendar birthday = Calendar.getInstance();
                // Clearing first drops the current time, so the date is midnight of the chosen day
                // in the default time zone.
                birthday.clear();
                // DatePicker months count from 0, as Calendar's do, so the month is passed as is.
                birthday.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                // A null registration means this screen came from the Facebook login, which then
                // gets the birthday instead.
                final RegistrationData registration = pendingRegistration();
                if (registration != null) {
                    registration.setBirthday(birthday.getTime());
                    register(registration);
                } else {
                    loginManager.loginWithFacebook(null, birthday.getTime());
                }
            }
        });
    }
}
