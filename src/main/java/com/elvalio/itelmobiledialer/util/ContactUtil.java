/*
 * Reads phone-number rows from the contacts provider: every stored number, or the display name
 * saved for one exact number.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;

public final class ContactUtil {
	public static ArrayList<String> getContactNumbers(final Context context) {
		final ArrayList<String> numbers = new ArrayList<String>();
		// Gives one entry per phone row, so a number saved on two contacts appears twice. A null
		// cursor gives an empty list.
		final Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext())
				numbers.add(cursor.getString(0));
			cursor.close();
		}
		return numbers;
	}

	public static String getContactName(final Context context, final String number) {
		final Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME },
				Phone.NUMBER + " = ?", new String[] { number }, null);
		String name = number;
		if (cursor != null) {
			if (cursor.moveToFirst())
				name = cursor.getString(0);
			cursor.close();
		}
		return name;
	}
}
