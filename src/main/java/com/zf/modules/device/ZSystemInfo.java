package com.zf.modules.device;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

/**
 * Facts about the device and the installed game that the engine and the analytics read.
 */
public class ZSystemInfo {
	private final Context context;

	public ZSystemInfo(Context context) {
		this.context = context;
	}

	/**
	 * The two-letter language of the device's locale, such as "en".
	 */
	public static String getLocaleStatic() {
		return Locale.getDefault().getLanguage();
	}

	public String getPackageName() {
		return context.getPackageName();
	}

	/**
	 * The installed version name, or "" when the package cannot be read.
	 */
	public String getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
