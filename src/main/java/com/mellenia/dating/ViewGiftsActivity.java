/*
 * Shows one contact's gifts: startWithUser stores the profile as a contact and passes only its id,
 * and onCreate resolves it through sessionState and hands it to the ViewGiftsFragment declared in
 * the layout.
 */
package com.mellenia.dating;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.args.LongArgument;
import app.inbox.UserProfile;

public class ViewGiftsActivity extends BaseActivity {
	private static final LongArgument contactIdExtra = new LongArgument("contactId");

	public static void startWithUser(Context context, UserProfile user) {
		App.getInstance().getAppState().addContact(user);
		Intent i = new Intent(context, ViewGiftsActivity.class);
		contactIdExtra.put(i, user.getId());
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.view_gifts_activity);

		long uid = contactIdExtra.get(getIntent());
		UserProfile contact = sessionState.getContact(uid);

		Fragment f = getSupportFragmentManager().findFragmentById(R.id.view_gifts_fragment);
		// The instanceof check skips the hand-off when the layout holds no such fragment.
		if (f instanceof ViewGiftsFragment) {
			ViewGiftsFragment fragment = (ViewGiftsFragment)f;
			fragment.setContact(contact);
		}
	}
}
