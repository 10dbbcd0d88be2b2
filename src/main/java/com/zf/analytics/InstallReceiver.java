package com.zf.analytics;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives the install-referrer broadcast and keeps the utm_ parameters of its referrer, which the
 * analytics read back as the conversion data.
 */
public class InstallReceiver extends BroadcastReceiver {
	private static final String PREFS = "install_referrer";
	private static final String UTM_PREFIX = "utm_";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		if (referrer == null) {
			return;
		}
		Uri uri = Uri.parse("?" + referrer);
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		for (String name : uri.getQueryParameterNames()) {
			if (name.startsWith(UTM_PREFIX)) {
				editor.putString(name, uri.getQueryParameter(name));
			}
		}
		editor.commit();
	}

	/**
	 * The utm_ parameters kept from the referrer; empty before one came.
	 */
	public Map<String, String> getUtmParams(Activity activity) {
		Map<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, ?> entry : activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll().entrySet()) {
			params.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		return params;
	}
}
