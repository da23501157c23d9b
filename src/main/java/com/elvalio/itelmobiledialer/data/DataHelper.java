/*
 * Gives the whole process one SQLiteOpenHelper for the database file MobileDialer.db at schema
 * version 1, built lazily by the first getInstance call.
 */
package com.elvalio.itelmobiledialer.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DataHelper extends SQLiteOpenHelper {
	private static DataHelper instance;

	private DataHelper(final Context context) {
		super(context, "MobileDialer.db", null, 1);
	}

	/**
	 * Synchronized, so two threads calling at once still build only one helper. It keeps the
	 * application context, so the singleton never holds on to an Activity or Service passed in.
	 */
	public static synchronized DataHelper getInstance(final Context context) {
		if (instance == null)
			instance = new DataHelper(context.getApplicationContext());
		return instance;
	}

	@Override
	public final void onCreate(final SQLiteDatabase db) {
	}

	@Override
	public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
	}
}
