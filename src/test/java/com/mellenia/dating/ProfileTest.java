/*
 * Drives ProfileActivity under Robolectric against the server that ServerTest starts for the
 * class, going through the screens as a user would. The first test logs in through LogRegActivity,
 * opens the profile and edits the name, height, status, birthday and four expandable detail forms.
 * It then destroys the activity and opens a fresh one to check that every value comes back. The
 * second test changes the status through the API client while the screen is open, then edits only
 * the name. The old status would overwrite that change if leaving sent the whole profile.
 */
package com.mellenia.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.api.Request;
import app.api.Response;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


/**
 * The own profile on ProfileActivity: shown, edited, saved on leaving, shown again from the
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends ServerTest {

    /**
     * Types the credentials into a fresh LogRegActivity and blocks until App holds both a login
     * and a session user, so a profile opened next already has a session to load with.
     */
    static void loginAs(String login, String password) {
        final LogRegActivity screen = AppDriver.launch(LogRegActivity.class, new Intent());
        AppDriver.type(screen, R.id.login, login);
        AppDriver.type(screen, R.id.password, password);
        AppDriver.click(screen, R.id.login_btn);
        AppDriver.waitUntil("the login", () -> App.getInstance().getLogin() != null
                && App.getInstance().getSessionState().getUser() != null);
    }

    /** Opens the profile and waits for the reload with its detail forms. */
    private static ActivityController<ProfileActivity> openProfile() {
        final ActivityController<ProfileActivity> controller =
                Robolectric.buildActivity(ProfileActivity.class).setup();
        final ViewGroup details = controller.get().findViewById(R.id.details_table);
        // The reload fills details_table after setup returns, so the test waits; the count 4
        // matches the forms expanded below (indexes 0 to 3), and a profile with another number of
        // detail fields would never meet this wait.
        AppDriver.waitUntil("the detail forms", () -> details.getChildCount() == 4);
        return controller;
    }

    /** The form of the n-th detail, expanded by a click on its header. */
    private static View expand(ProfileActivity screen, int n) {
        final ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.details_table)).getChildAt(n);
        // performClick returns true only when the header has a click listener, so the assert also
        // checks that the form is expandable before its content is read.
        assertTrue(form.findViewById(R.id.header).performClick());
        return ((ViewGroup) form.findViewById(R.id.content)).getChildAt(0);
    }

    @Test
    public void editedValuesAreSavedOnLeavingAndShownAgain() throws Exception {
        loginAs("david", "david123");
        final ActivityController<ProfileActivity> controller = openProfile();
        final ProfileActivity edited = controller.get();
        AppDriver.type(edited, R.id.name_edit, "Dave");
        AppDriver.type(edited, R.id.height_edit, "181");
        AppDriver.type(edited, R.id.status_edit, "Flying high");
        AppDriver.click(edited, R.id.date_edit);
        AppDriver.waitUntil("the date picker",
                () -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().updateDate(1980, 2, 3);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppDriver.waitUntil("the picked date", () -> ((TextView) edited.findViewById(R.id.date_edit))
                .getText().toString().equals("1980-03-03"));
        ((EditText) expand(edited, 0)).setText("Pilot");
        ((ViewGroup) expand(edited, 1)).getChildAt(1).performClick();
        ((ViewGroup) expand(edited, 2)).getChildAt(2).performClick();
        ((EditText) expand(edited, 3)).setText("2");
        // Leaving the screen is the only save step in this test; there is no explicit save call
        // before the activity is torn down.
        controller.pause().stop().destroy();

        final ProfileActivity screen = openProfile().get();
        // The fresh activity loads asynchronously, so the name is waited for first; the remaining
        // asserts run only after that reload has shown the saved name.
        AppDriver.waitUntil("the saved name", () -> ((TextView) screen.findViewById(R.id.name_edit))
                .getText().toString().equals("Dave"));
        assertEquals("181", ((TextView) screen.findViewById(R.id.height_edit)).getText().toString());
        assertEquals("Flying high", ((TextView) screen.findViewById(R.id.status_edit)).getText().toString());
        assertEquals("1980-03-03", ((TextView) screen.findViewById(R.id.date_edit)).getText().toString());
        assertEquals("Pilot", ((EditText) expand(screen, 0)).getText().toString());
        assertTrue(((CompoundButton) ((ViewGroup) expand(screen, 1)).getChildAt(1)).isChecked());
        assertTrue(((CompoundButton) ((ViewGroup) expand(screen, 2)).getChildAt(2)).isChecked());
        assertEquals("2", ((EditText) expand(screen, 3)).getText().toString());
    }

    @Test
    public void onlyTheChangedValuesAreSent() throws Exception {
        loginAs("ben", "ben123");
        final ActivityController<ProfileActivity> controller = openProfile();
        final ProfileActivity edited = controller.get();
        // Meanwhile the status changes elsewhere; leaving with only the name changed keeps it.
        final boolean[] saved = new boolean[1];
        // Only the fourth argument is non-null, so this request changes nothing but the value that
        // later shows in status_edit.
        App.getApiClient().saveProfile(null, null, null, "Changed elsewhere", null,
                new ActivityRequestCallback(edited) {
                    @Override
                    protected void onSuccess(Request request, Response response) {
                        saved[0] = true;
                    }
                });
        // The change must reach the server before the screen is left; otherwise the order of the
        // two saves would decide the outcome and the assert would prove nothing.
        AppDriver.waitUntil("the other change", () -> saved[0]);
        AppDriver.type(edited, R.id.name_edit, "Benjamin");
        controller.pause().stop().destroy();

        final ProfileActivity screen = openProfile().get();
        AppDriver.waitUntil("the saved name", () -> ((TextView) screen.findViewById(R.id.name_edit))
                .getText().toString().equals("Benjamin"));
        assertEquals("Changed elsewhere",
                ((TextView) screen.findViewById(R.id.status_edit)).getText().toString());
    }
}
