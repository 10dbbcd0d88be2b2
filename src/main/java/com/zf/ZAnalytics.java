/*
 * Base analytics class whose methods only write a log line, do nothing or return fixed values,
 * leaving real reporting to subclasses. The constructor fills superprops from ZSystemInfo.
 * initEnum must supply the target bit masks before any targets argument can select anything. Only
 * the logEvent overload with params acts on a target: for the GOOGLE bit and an "ecommerce" event,
 * it passes id, price and currency to logEcommerceEvent. getConversionData reads install UTM
 * parameters through InstallReceiver.
 */
package com.zf;

import android.app.Activity;
import android.content.Context;

import com.zf.analytics.InstallReceiver;
import com.zf.modules.device.ZSystemInfo;
import com.zf.util.AppLogger;
import com.zf.util.ThreadPools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ZAnalytics implements LifecycleCallbacks
{
	/** ENUM */
	protected int FLURRY, PIXAPI, APPSFLYER, FACEBOOK, GOOGLE;

	protected String TAG = "Analytics";
	protected Activity activity;
	protected Context app;
	/**
	 * Filled once in the constructor; a JSONException there is only printed, and the entries put
	 * before it stay.
	 */
	protected JSONObject superprops = new JSONObject();
	private ThreadPoolExecutor longFunctionsExecutor = ThreadPools.create(1, 1);
	private final AtomicReference<Map<String, Object>> conversionDataAtomic = new AtomicReference<>();
	private final AtomicReference<Map<String, String>> appOpenAttributionAtomic = new AtomicReference<>();
		
	/**
	 * Source of option values: getOption returns prefs.getString for the given name.
	 */
	protected Preferences prefs;

	public ZAnalytics(Activity activity, ZSystemInfo zSystemInfo, Preferences prefs)
	{
		this.activity = activity;
		this.app = activity.getApplicationContext();
		
		this.prefs = prefs;
		
		try
		{
			superprops.put("app", "Cut the Rope Magic");
			superprops.put("package", zSystemInfo.getPackageName());
			superprops.put("version", zSystemInfo.getAppVersion());
			superprops.put("market", "tier2");
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void zOnResume() { }

	@Override
	public void zOnPause() { }

	@Override
	public void zOnDestroy() { }

	/**
	 * Sets up enums for logging events.
	 */
	public void initEnum(int f, int p, int a, int fb, int g)
	{
		// All five masks are 0 until this runs, so no target test passes before then. To select
		// several outputs with one targets int, the values need distinct bits: with GOOGLE = 4,
		// targets = 5 gives 5 & 4 = 4.
		FLURRY = f;
		PIXAPI = p;
		APPSFLYER = a;
		FACEBOOK = fb;
		GOOGLE = g;
	}

	String getOption(String optionName)
	{
		return prefs.getString(optionName);
	}

	public void setCurrencyCode(String currencyCode, int targets)
	{
		AppLogger.log(TAG, "Currency set: " + currencyCode);
	}

	public void setProperty(String propertyName, String propertyValue)
	{
		AppLogger.log(TAG, "Property set: " + propertyName + " = " + propertyValue);
	}

	public void incrementProperty(String propertyName, int value)
	{
		AppLogger.log(TAG, "Property incremented: " + propertyName + " += " + value);
	}

	public void logTutorialCompleted(int targets)
	{
		AppLogger.log(TAG, "Tutorial completed");
	}

	public void logEvent(String event, int targets)
	{
		AppLogger.log(TAG, "Event fired: " + event);
	}

	public void logEvent(String event, String value, int targets)
	{
		AppLogger.log(TAG, "Event logged: " + event + " " + value);
	}

	public void logEvent(String event, Map<String, String> params, int targets)
	{
		AppLogger.log(TAG, "Event logged (with params): " + event);

		// The AND is nonzero only when targets shares a bit with GOOGLE; for example, targets 3
		// with GOOGLE 4 gives 0, so nothing is sent.
		if ((targets & GOOGLE) >= 1)
		{
			// publish event to Google Analytics
			if (event.equals("ecommerce"))
			{
				String productId = params.get("id");
				String price = params.get("price");
				String currency = params.get("currency");

				// All three params must be present; if any is missing, only an error line is
				// logged.
				if (productId != null && price != null && currency != null)
				{
					logEcommerceEvent(productId, price, currency);
					AppLogger.log(TAG, "Ecommerce event (" + productId + ", " + price + ", " + currency + ")");
				} else
				{
					AppLogger.log(TAG, "Wrong ecommerce event params");
				}
			}
		}
	}

	/**
	 * Sends ecommerce event to Google Analytics. This method should be
	 * overwritten in your subclass to publish ecommerce events.
	 * 
	 * @param productId
	 *            ID of the product to publish
	 * @param price
	 *            String representation of product price
	 * @param currency
	 *            Valid ISO-4217 3-letter currency code
	 */
	public void logEcommerceEvent(String productId, String price, String currency)
	{
	}

	/**
	 * Logs purchase
	 */
	public void logPurchase(double priceValue, String currencyCode, String itemID, int targets)
	{
		AppLogger.log(TAG, "Purchase logged: " + priceValue + " " + currencyCode);
	}

	/**
	 * Logs purchase using product verification
	 */
	public void logPurchaseWithVerification(double priceValue, String currencyCode, String orderId, String signature, String purchaseData, int targets)
	{
		AppLogger.log(TAG, "Purchase with verification logged: " + priceValue + " " + currencyCode);
	}

	public void onStart()
	{
	}

	public void onStop()
	{
	}
	
	
	/**
	 * Returns the install UTM parameters, or null when there are none.
	 */
	public Iterator<Map.Entry<String, Object>> getConversionData()
	{
		// Each call makes a new InstallReceiver and asks it for the UTM parameters of this
		// activity.
		InstallReceiver installReceiver = new InstallReceiver();
		Map<String, String> utmParams = installReceiver.getUtmParams(activity);

		Map<String, Object> paramsForReturn = null;

		// The String map is copied into a Map<String, Object> to match the return type. A null or
		// empty map yields null rather than an empty iterator, so callers must check for null.
		if(utmParams != null && utmParams.size() > 0)
		{
			paramsForReturn = new HashMap<>();
			paramsForReturn.putAll(utmParams);
		}

		if (paramsForReturn == null)
			return null;

		return paramsForReturn.entrySet().iterator();
	}

	public Iterator<Map.Entry<String, String>> getAppOpenAttribution()
	{
		return null;
	}	

	public String getAppsflyerDeviceId()
	{
		return "";
	}

	public void trackPayment(Map<String, String> params, Map<String, String> details) {
	}

}
