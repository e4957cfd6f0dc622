/*
 * Passes analytics calls to the `UAirship` instance as named events and tags, with each tracking
 * method first calling the base class. `mTags` only grows, except on logout, and every change
 * re-sends the whole set. Custom user properties under the custom_tags prefix become tag groups
 * built from comma-separated values. A UserID property under custom_analytics replaces the stored
 * user ID when it differs. `knownUserInfo` keeps the previous call's keys so their groups can be
 * blanked first.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.StringUtils;
import com.urbanairship.UAirship;
import com.urbanairship.d0.e_2;
import com.urbanairship.g0.s;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Forwards Pugpig analytics events and custom user properties to the
 * Urban Airship SDK as events, tags and the named user.
 */
public class KGUASDKAnalytics extends KGAnalyticsContext
{
	/**
	 * Kept for the life of this object; trackLogout is the only removal, so after two edition
	 * opens both EditionOpened tags are sent together.
	 */
	private Set<String> mTags = new HashSet<>();
	/**
	 * Keys of the previous arguments, so the next call can blank the tag groups they set.
	 */
	private Set<String> knownUserInfo = new HashSet<>();
	/**
	 * `UAirship.M()` is called when this object is constructed.
	 */
	private final UAirship mUAirship = UAirship.M();
	private final String mLoggedIn = "LoggedIn";

	/**
	 * A list yields its first element, a String yields itself, and an empty list or any other
	 * type, null included, yields an empty string.
	 */
	private String getStringFromCustomProperty(Object rawValue)
	{
		if (rawValue instanceof ArrayList)
		{
			ArrayList<String> array = (ArrayList<String>)rawValue;
			if (array.size() <= 0)
			{
				return "";
			}
			rawValue = array.get(0);
		}
		else if (rawValue instanceof String == false)
		{
			return "";
		}

		return (String)rawValue;
	}

	@Override
	public void setCustomUserProperties(Dictionary arguments)
	{
		if (arguments == null)
		{
			arguments = new Dictionary();
		}

		// Identical contents end the call early; a null argument is compared as an empty
		// `Dictionary`, so clearing twice does nothing the second time.
		if (arguments.map().equals(customUserProperties().map()))
		{
			//	If there are no updates, don't bother with anything
			return;
		}

		super.setCustomUserProperties(arguments);

		boolean update = false;
		// Group edits collect in `tagsEditor` and are committed by `c()` below only when `update`
		// was set.
		s tagsEditor = UAirship.M().m().B();
		//  reset all custom tags that were set previously to empty values
		// then we set the ones that count
		for(String prop : knownUserInfo)
		{

			// Groups from the previous call are blanked first, so a group whose key has since
			// vanished ends up empty while current groups are rewritten below.
			if (prop.startsWith("http://schema.pugpig.com/custom_tags/"))
			{
				tagsEditor.f(prop.substring("http://schema.pugpig.com/custom_tags/".length()), "");
				update = true;
			}
		}

		// Replaced after the blanking loop so the next call blanks exactly this call's groups.
		knownUserInfo = new HashSet<>(arguments.map().keySet());

		String userID = null;
		for(String prop : customUserProperties().allKeys())
		{
			if (prop.startsWith("http://schema.pugpig.com/custom_tags/"))
			{
				String tagGroup = prop.substring("http://schema.pugpig.com/custom_tags/".length());

				Object rawValue = customUserProperties().objectForKey(prop);
                String csv = getStringFromCustomProperty(rawValue);

				//  convert to a set
				String[] array = csv != null ? csv.split(",") : new String[] {""};
				for(int i = 0; i < array.length; ++i)
				{
					array[i] = array[i].trim();
				}

				HashSet<String> tagValues = new HashSet<>(Arrays.asList(array));
				tagsEditor.g(tagGroup, tagValues);
				update = true;
			}
			else if (prop.startsWith("http://schema.pugpig.com/custom_analytics/UserID"))
			{
				Object rawValue = customUserProperties().objectForKey(prop);
                userID = getStringFromCustomProperty(rawValue);
			}

		}
		if (update)
		{
			tagsEditor.c();
		}

		//  update the user ID if necessary
		if (StringUtils.equals(UAirship.M().u().y(), userID) == false)
		{
			UAirship.M().u().D(userID);
			UAirship.M().u().w();
		}
	}

	//  Document handling tracking events
	@Override
	public void trackDocumentOpen(Document document)
	{
		super.trackDocumentOpen(document);
		String eventName = "EditionOpened:" + document.uuid();
		e_2.b_2 event = new e_2.b_2(eventName);
		mTags.add(eventName);
		mUAirship.g().u(event.i());
		mUAirship.m().O(mTags);
	}

	@Override
	public void trackDownloadEnd(Document document)
	{
		super.trackDownloadEnd(document);
		String eventName = "DownloadCompleted:" + document.uuid();
		e_2.b_2 event = new e_2.b_2(eventName);
		mTags.add(eventName);
		mUAirship.g().u(event.i());
		mUAirship.m().O(mTags);
	}

	@Override
	public void trackDownloadFailed(Document document)
	{
		super.trackDownloadFailed(document);
		String eventName = "DownloadFailed:" + document.uuid();
		e_2.b_2 event = new e_2.b_2(eventName);
		// Failed downloads and failed logins send an event but add no tag.
		mUAirship.g().u(event.i());
	}

	//  Login flow tracking events
	@Override
	public void trackLogin()
	{
		super.trackLogin();
		String eventName = "Login";
		e_2.b_2 event = new e_2.b_2(eventName);
		// One fixed tag marks a login and `trackLogout` removes it; repeated logins add it once
		// because `mTags` is a set.
		mTags.add(mLoggedIn);
		mUAirship.g().u(event.i());
		mUAirship.m().O(mTags);
	}

	@Override
	public void trackLoginFailedWithError(AuthError error)
	{
		super.trackLoginFailedWithError(error);
		String eventName = "LoginFailed";
		e_2.b_2 event = new e_2.b_2(eventName);

		mUAirship.g().u(event.i());
	}

	@Override
	public void trackLogout()
	{
		super.trackLogout();
		String eventName = "Logout";
		e_2.b_2 event = new e_2.b_2(eventName);
		mTags.remove(mLoggedIn);
		mUAirship.g().u(event.i());
		mUAirship.m().O(mTags);
	}


	//  Purchase tracking events
	@Override
	public void trackSingleIssuePurchase(String productID, String currencyCode, double priceAmount, String transactionID, String storeProvider)
	{
		super.trackSingleIssuePurchase(productID, currencyCode, priceAmount, transactionID, storeProvider);
		String eventName = "SingleIssuePurchase:" + productID;
		e_2.b_2 event = new e_2.b_2(eventName).k(priceAmount);
		// The single-issue tag carries the product ID, while subscriptions add one tag without it.
		mTags.add("SingleIssuePurchased:" + productID);
		mUAirship.g().u(event.i());
		mUAirship.m().O(mTags);
	}

	@Override
	public void trackSubscriptionPurchase(String productID, String currencyCode, double priceAmount, String transactionID, String storeProvider)
	{
		super.trackSubscriptionPurchase(productID, currencyCode, priceAmount, transactionID, storeProvider);
		String eventName = "SubscriptionPurchase:" + productID;
		e_2.b_2 event = new e_2.b_2(eventName).k(priceAmount);
		mUAirship.g().u(event.i());
		mTags.add("SubscriptionPurchased");
		mUAirship.m().O(mTags);
	}
}
