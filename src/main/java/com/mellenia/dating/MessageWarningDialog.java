/*
 * Shows a dialog holding a chat message with a send button. The text travels in the fragment's
 * arguments. The send button hands it to the chat fragment found by tag, closes the dialog and
 * records in the app that a chat message has been sent. Each time the dialog is built it is placed
 * at a randomly chosen top, center or bottom position, centered horizontally.
 */
package com.mellenia.dating;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.args.StringArgument;
import app.ui.BaseDialogFragment;
import app.ui.GuardedClickListener;
import app.view.ViewFinder;

import java.util.Random;

public class MessageWarningDialog extends BaseDialogFragment {

	private static final StringArgument messageArg = new StringArgument("message");
	private static final int[] gravityOptions = {Gravity.TOP, Gravity.CENTER_VERTICAL, Gravity.BOTTOM};
	/**
	 * Seeded with the current time when the fragment is created.
	 */
	private final Random random = new Random(System.currentTimeMillis());
	
	public MessageWarningDialog() {
		setArguments(new Bundle());
	}
	
	public static void show(FragmentActivity activity, String message) {
		MessageWarningDialog dialog = new MessageWarningDialog();
		dialog.setMessage(message);
		dialog.show(activity.getSupportFragmentManager(), "messageWarn");
	}
	
	public void setMessage(String message) {
		messageArg.put(getArguments(), message);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.Theme_SimpleDialog);
		dialog.setContentView(R.layout.message_warning_dialog);
		
		final String message = messageArg.get(getArguments());
		Button sendBtn = ViewFinder.find(dialog, R.id.send_btn);
		sendBtn.setOnClickListener(new GuardedClickListener(dismissFlag) {
			
			@Override
			public void onClickAllowed(View view) {
				FragmentActivity activity = MessageWarningDialog.this.getActivity();
				FragmentManager fragmentManager = activity.getSupportFragmentManager();
				Fragment fragment = fragmentManager.findFragmentByTag( 
						UserActivity.FragmentTag.CHAT.name() );
				// If no ChatFragment has the CHAT tag, nothing is sent, but the dialog still
				// closes and the sent flag is still set.
				if(fragment instanceof ChatFragment) {
					((ChatFragment) fragment).sendText(message);
				}
				MessageWarningDialog.this.dismiss();
				App.getInstance().setChatMsgEverSent(true);
			}
		});
		if( dialog.getWindow().getAttributes() != null ) {
			// nextInt over the three options gives 0 to 2; for example, 2 picks BOTTOM, which is
			// then combined with CENTER_HORIZONTAL.
			int verticalGravity = gravityOptions[ this.random.nextInt(gravityOptions.length) ];
			int gravity = verticalGravity | Gravity.CENTER_HORIZONTAL;
			dialog.getWindow().getAttributes().gravity = gravity;
		}
		return dialog;
	}
}
