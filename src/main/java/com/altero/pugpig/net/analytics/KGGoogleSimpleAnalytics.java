/*
 * Sends analytics to Google Analytics through `_tracker`, which `init` creates and which every
 * other override except `setEnabled` dereferences, so `init` must run first. Screens and events
 * are each built, filled by `applyCustomDimensionsFromContext` with context values and custom
 * properties, then handed to `_tracker.o1`. Custom properties reach numbered slots by parsing the
 * number after '#' in keys under the custom_analytics prefix. Purchases first go to the base
 * class, then become a product plus a "purchase" action sent the same way.
 */
package com.altero.pugpig.net.analytics;

import android.text.TextUtils;

import com.google.android.gms.analytics.c_2;
import com.google.android.gms.analytics.d_2;
import com.google.android.gms.analytics.f_2;
import com.google.android.gms.analytics.g.a_2;
import com.google.android.gms.analytics.g.b_2;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KGGoogleSimpleAnalytics extends SimpleAnalytics
{

	/**
	 * Position i holds the context key sent to slot i + 1, so the order fixes the numbering:
	 * KGAnalyticsContextPageType at index 6 goes to slot 7 and KGAnalyticsContextAudioTotalSeconds
	 * at index 14 to slot 15. The two null entries leave slots 12 and 13 without a context value.
	 */
	private final String[] gaTrackedDimensions = {
		"KGAnalyticsContextFeed",
		"KGAnalyticsContextOrientation",
		"KGAnalyticsContextConnectivity",
		"KGAnalyticsContextSubscriberStatus",
		"KGAnalyticsContextEditionName",
		"KGAnalyticsContextEditionCost",
		"KGAnalyticsContextPageType",
		"KGAnalyticsContextPageNumber",
		"KGAnalyticsContextPageName",
		"KGAnalyticsContextSection",
		"KGAnalyticsContextAuthor",
		null,
		null,
		"KGAnalyticsContextAudioElapsedSeconds",
		"KGAnalyticsContextAudioTotalSeconds",
	};

	/**
	 * Assigned only in `init`; calling the other overrides except `setEnabled` before it throws
	 * `NullPointerException`.
	 */
	private f_2 _tracker;

	/**
	 * Fills slots 1 to 15 from the context, then passes the first value of each custom screen
	 * property and then of each custom user property whose key maps to slot 18 or higher. A user
	 * property sharing a slot with a screen property is passed after it.
	 */
	private void applyCustomDimensionsFromContext(c_2 builder, Map<String, Object> contextMap)
	{
		for(int i = 0; i < gaTrackedDimensions.length; ++i)
		{
			String dimension = gaTrackedDimensions[i];
			// Null entries are skipped, but a key missing from the map still passes null for its
			// slot.
			if (dimension != null)
			{
				builder.d(i + 1, safeStringContextValue(contextMap, dimension));
			}
		}

		//	custom dimensions
		for(String name : customScreenProperties().allKeys())
		{
			int index = customDimensionIndexFromKey(name);
			if (index != -1)
			{
				// Custom property values must be ArrayLists of strings; only the first element is
				// used, and an empty list passes nothing for that slot.
				@SuppressWarnings("unchecked")
				ArrayList<String> values = (ArrayList<String>)customScreenProperties().objectForKey(name);
				if (values.isEmpty() == false)
				{
					String value = values.get(0);
					builder.d(index, value);
				}
			}
		}

		for(String name : customUserProperties().allKeys())
		{
			int index = customDimensionIndexFromKey(name);
			if (index != -1)
			{
				@SuppressWarnings("unchecked")
				ArrayList<String> values = (ArrayList<String>)customUserProperties().objectForKey(name);
				if (values.isEmpty() == false)
				{
					String value = values.get(0);
					builder.d(index, value);
				}
			}
		}
	}

	/**
	 * Returns the number after '#' for keys under the custom_analytics prefix, or -1 when the
	 * prefix or '#' is missing or the number is below 18. For example, a key ending "#19" gives 19
	 * and one ending "#5" gives -1.
	 */
	private int customDimensionIndexFromKey(String key)
	{
		int index = -1;

		String prefix = "http://schema.pugpig.com/custom_analytics/";

		if (key.startsWith(prefix))
		{
			int hashMark = key.indexOf('#');

			if (hashMark != -1)
			{
				String indexString = key.substring(hashMark + 1);
				int foundIndex = StringUtils.stringIntegerValue(indexString);

				//  custom dimension slots start at 18
				if (foundIndex >= 18)
				{
					index = foundIndex;
				}
			}
		}

		return index;
	}

	/**
	 * An ArrayList yields its first element and a String yields itself; a null map, a missing key,
	 * an empty list or any other type yields null.
	 */
	private String safeStringContextValue(Map<String, Object> contextMap, String key)
	{
		Object value = contextMap != null ? contextMap.get(key) : null;
		if (value instanceof ArrayList)
		{
			@SuppressWarnings("unchecked")
			ArrayList<String> array = (ArrayList<String>)value;
			if (array.size() > 0)
			{
				return array.get(0);
			}
		}
		if (value instanceof String)
		{
			return (String)value;
		}
		return null;
	}

	/**
	 * Puts the action type, product ID, 1, price and category on the product, and the transaction
	 * ID, store and price on the "purchase" action. Both go on a new builder whose result is sent
	 * through `_tracker`.
	 */
	private void trackPurchaseForTransaction(String purchaseActionType, String productID, String currencyCode, double priceAmount, String transactionID, String storeProvider, String productCategory)
	{
		c_2<d_2> scBuilder = new d_2();

		a_2 product = new a_2();

		b_2 action = new b_2("purchase");

		product.d(purchaseActionType).c(productID).f(1).e(priceAmount).b(productCategory);

		action.d(transactionID).c(storeProvider).e(priceAmount);

		scBuilder.a(product).e(action);
		// The currency goes to `_tracker` under "&cu" before the send, and only for a non-empty
		// code.
		if (TextUtils.isEmpty(currencyCode) == false)
		{
			_tracker.p1("&cu", currencyCode);
		}
		_tracker.o1(scBuilder.b());

		PPLog.Log("Sending e-commerce transaction (%s Purchase) event with data:\n\tStore Provider %s\n\tProduct ID: %s\n\tTransaction ID: %s\n\tPrice: %f\n\tCurrency: %s", purchaseActionType, storeProvider, productID, transactionID, priceAmount, currencyCode);
	}

	@Override
	public Object init(Dictionary arguments)
	{
		String gaTrackerID = (String)arguments.objectForKey("Google Analytics Tracking ID");
		// Anonymizing is on when the key is absent, while advertising features are on only when
		// the key is present and true.
		boolean anonymizeIP = arguments.objectForKey("Anonymize IP") == null || arguments.boolForKey("Anonymize IP");
		// -1 marks an absent Dispatch Period, which skips the `ga.o` call below.
		int dispatchPeriod = -1;
		if (arguments.objectForKey("Dispatch Period") != null)
		{
			dispatchPeriod = arguments.integerForKey("Dispatch Period");
		}
		boolean enableAdvertising = arguments.objectForKey("Enable Advertising Features") != null && arguments.boolForKey("Enable Advertising Features");

		final com.google.android.gms.analytics.a_2 ga = com.google.android.gms.analytics.a_2.i(Application.context());

		_tracker = ga.l(gaTrackerID);
		_tracker.q1(anonymizeIP);
		_tracker.n1(enableAdvertising);

		//	get advertisingIdentifier
		new Thread(() -> {
			try
			{
				c.a.a.c.a.a.a_2.a_3 adID = c.a.a.c.a.a.a_2.b(Application.context());
				PPLog.Log("GoogleAnalytics: Advertising ID (IDFA): %s (limited ? %s)",
						adID.a(), adID.b());
			}
			catch(Exception e)
			{
				PPLog.Log("GoogleAnalytics: Failed to get Advertising ID (IDFA): %s",
						e.getLocalizedMessage());
			}
		}).start();

		// Zero is passed through; only a negative or absent period skips the call.
		if (dispatchPeriod >= 0)
		{
			ga.o(dispatchPeriod);
		}

		return super.init(arguments);
	}

	@Override
	public void setAppName(String appName)
	{
		super.setAppName(appName);
		_tracker.r1(appName);
	}

	@Override
	public void setCustomUserProperties(Dictionary arguments)
	{
		super.setCustomUserProperties(arguments);

		// Stays null unless some key starting with the custom_analytics UserID prefix maps to slot
		// 18 or higher and has a string value; with several such keys, the last one iterated wins.
		String uidValue = null;

		// Set the user ID here.
		Dictionary props = customUserProperties();
		if (props != null)
		{
			for(String prop : props.allKeys())
			{
				int index = customDimensionIndexFromKey(prop);

				if (index != -1)
				{
					String value = safeStringContextValue(props.map(), prop);
					if (value != null)
					{
						if (prop.startsWith("http://schema.pugpig.com/custom_analytics/UserID"))
						{
							uidValue = value;
						}
					}
				}
			}
		}
		// Runs on every call, so a call without a matching UserID passes null under "&uid".
		_tracker.p1("&uid", uidValue);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// Passes the inverse of `enabled`; `_tracker` is not touched here.
		com.google.android.gms.analytics.a_2.i(Application.context()).m(!enabled);
	}

	@Override
	public void setVersion(String version)
	{
		super.setVersion(version);
		_tracker.s1(version);
	}

	@Override
	public void trackEvent(String eventName, HashMap<String, Object> contextMap)
	{
		// The label stays empty only for a null map; a map without KGAnalyticsContextLabel gives
		// null, and a non-String value throws `ClassCastException`.
		String label = "";
		if (contextMap != null)
		{
			label = (String)contextMap.get("KGAnalyticsContextLabel");
		}
		final com.google.android.gms.analytics.b_2 event = new com.google.android.gms.analytics.b_2();
		event.f(eventName).h(label);

		applyCustomDimensionsFromContext(event, contextMap);

		_tracker.o1(event.b());
	}

	@Override
	public void trackScreen(String screenName, HashMap<String, Object> contextMap)
	{
		// The screen name goes to `_tracker` itself rather than onto the builder, before the
		// builder is sent.
		_tracker.t1(screenName);
		final c_2<d_2> scBuilder = new d_2();

		applyCustomDimensionsFromContext(scBuilder, contextMap);

		_tracker.o1(scBuilder.b());
	}

	@Override
	public void trackSingleIssuePurchase(String productID, String currencyCode, double priceAmount, String transactionID, String storeProvider)
	{
		super.trackSingleIssuePurchase(productID, currencyCode, priceAmount, transactionID, storeProvider);
		// The action type is the store provider with spaces removed, plus "SinglePurchase": "My
		// Store" gives "MyStoreSinglePurchase", and an empty or null provider gives just
		// "SinglePurchase".
		String purchaseActionType = TextUtils.isEmpty(storeProvider) ? "" : storeProvider.replace(" ", "");

		purchaseActionType += "SinglePurchase";

		trackPurchaseForTransaction(purchaseActionType, productID, currencyCode, priceAmount, transactionID, storeProvider, "Single Issue");
	}

	@Override
	public void trackSubscriptionPurchase(String productID, String currencyCode, double priceAmount, String transactionID, String storeProvider)
	{
		super.trackSubscriptionPurchase(productID, currencyCode, priceAmount, transactionID, storeProvider);
		// Same derivation as single issues with "Subscriber" appended, for example "My Store"
		// gives "MyStoreSubscriber".
		String purchaseActionType = TextUtils.isEmpty(storeProvider) ? "" : storeProvider.replace(" ", "");

		purchaseActionType += "Subscriber";

		trackPurchaseForTransaction(purchaseActionType, productID, currencyCode, priceAmount, transactionID, storeProvider, "Subscription");
	}
}
