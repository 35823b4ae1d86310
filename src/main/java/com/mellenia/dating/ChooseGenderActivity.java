package com.mellenia.dating;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.api.Gender;
import app.api.SearchFilter;
import app.inbox.RegistrationData;
import app.ui.GuardedClickListener;
import app.view.ViewFinder;

/**
 * A registration or a Facebook login without an account asks for the gender; it is then tried
 * again with it.
 */
public class ChooseGenderActivity extends BaseActivity {

    private LoginManager loginManager;

    public static void start(Context context) {
        context.startActivity(new Intent(context, ChooseGenderActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_gender_activity);
        loginManager = new LoginManager(this, true, true, false);
        // Each button pairs the chosen gender with the opposite one as the searched gender.
        bind(R.id.man_btn, Gender.MAN, Gender.WOMAN);
        bind(R.id.woman_btn, Gender.WOMAN, Gender.MAN);
    }

    /**
     * The filter carries the user's own gender as the one searched users are interested in.
     */
    private void bind(int buttonId, Gender own, Gender searched) {
        // Built once when the button is bound; every click hands over the same filter object.
        final SearchFilter filter = new SearchFilter();
        filter.setInterestedIn(own);
        filter.setGender(searched);
        ViewFinder.find(this, buttonId).setOnClickListener(new GuardedClickListener(pending) {
            @Override
            public void onClickAllowed(View view) {
                final RegistrationData registration = pendingRegistration();
                if (registration != null) {
                    registration.setFilter(filter);
                    register(registration);
                } else {
                    // The Facebook retry gets the filter and no birthday.
                    loginManager.loginWithFacebook(filter, null);
                }
            }
        });
    }
}
