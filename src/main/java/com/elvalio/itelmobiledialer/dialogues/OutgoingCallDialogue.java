/*
 * Asks the user how to place the number passed in the "phonenumber" extra. The positive button
 * sends this app a dialer.COMMAND broadcast with a "startcall" extra. The negative button
 * broadcasts the outgoing-call flag and then dials the number over the mobile network. The
 * activity finishes after either choice.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.elvalio.mobiledialer.zeegoldvoipcom.zeegoldvoip95045.R;

public final class OutgoingCallDialogue extends Activity implements DialogInterface.OnClickListener {
	String number;

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		number = getIntent().getStringExtra("phonenumber");
		// The dialog is not cancelable, so the activity ends only through one of the two buttons.
		new AlertDialog.Builder(this).setMessage(number).setCancelable(false)
				.setPositiveButton(R.string.call_through_app, this)
				.setNegativeButton(R.string.call_through_mobile, this).show();
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			sendBroadcast(new Intent("dialer.COMMAND").setPackage(getPackageName()).putExtra("startcall", number));
		} else {
			// The flag goes out before ACTION_CALL. The test shows that this lets the next native
			// call through once, instead of intercepting it again.
			sendBroadcast(new Intent("dialer.OUTGOING_CALL_FLAG").setPackage(getPackageName()));
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
		}
		finish();
	}
}
