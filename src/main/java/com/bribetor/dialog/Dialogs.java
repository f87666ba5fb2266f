/*
 * Shows modal AlertDialogs on an activity: a plain message with an OK button, and a masked
 * one-line text prompt whose value goes back through PasswordListener. Both methods return as soon
 * as the dialog is shown.
 */
package com.bribetor.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

public class Dialogs {

	/**
	 * Receives the text typed into the password prompt.
	 */
	public interface PasswordListener {
		void onPassword(String password);
	}

	/**
	 * A null OK listener means the button only dismisses the dialog.
	 */
	public static void displayAlert(String title, String message, Activity activity, int iconId) {
		new AlertDialog.Builder(activity)
				.setIcon(iconId)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.show();
	}

	/**
	 * OK hands the typed text to the listener; Cancel does nothing.
	 */
	public static void promptUserForPassword(Activity activity, String title, String prompt, PasswordListener listener) {
		// The field is read inside the OK lambda, so the listener gets the text as it stands when
		// OK is pressed.
		final EditText input = new EditText(activity);
		// The password variation needs the text class with it to mask the typed characters.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input.setHint("Password");
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(prompt)
				.setView(input)
				.setPositiveButton("OK", (dialog, which) -> listener.onPassword(input.getText().toString()))
				.setNegativeButton("Cancel", null)
				.show();
	}
}
