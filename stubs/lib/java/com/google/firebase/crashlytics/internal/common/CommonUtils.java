// Stand-in for Crashlytics' internal CommonUtils (not served by Maven Central).
package com.google.firebase.crashlytics.internal.common;

import android.os.Build;

import java.io.File;

public class CommonUtils
{
	/** A build signed with test keys, or an su binary / Superuser app on the device. */
	public static boolean isRooted()
	{
		String tags = Build.TAGS;
		if (tags != null && tags.contains("test-keys"))
		{
			return true;
		}
		for (String path : new String[]{"/system/app/Superuser.apk", "/system/bin/su", "/system/xbin/su", "/sbin/su"})
		{
			if (new File(path).exists())
			{
				return true;
			}
		}
		return false;
	}
}
