// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics; not served by Maven Central).
// Only the members the app calls; log lines and keys go to the Android log instead of a crash report.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics
{
	private static final String TAG = "Crashlytics";
	private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance()
	{
		return INSTANCE;
	}

	public void log(String message)
	{
		Log.i(TAG, message);
	}

	public void setCustomKey(String key, String value)
	{
		Log.i(TAG, key + " = " + value);
	}

	public void setUserId(String userId)
	{
		Log.i(TAG, "user = " + userId);
	}
}
