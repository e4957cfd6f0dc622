/*
 * Handles voucher-based sign-in. loginIntent opens the voucher redemption screen when enabled.
 * loginWithSubscriberData starts a token fetch from the given subscriber data and saves the
 * current session first, so a failed attempt can restore it.
 */
package com.altero.pugpig.net.auth;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.ui.RedeemVoucherActivity;

import java.util.ArrayList;

public class PugpigVoucherAuthorisation extends PugpigAuthorisation {

	@Override
	public void initWithName(String authRequiredUrl,
	                         String signInUrl,
	                         String registerUrl,
	                         String passwordResetUrl,
	                         String accountUrl )
	{
		super.initWithName(authRequiredUrl, signInUrl, registerUrl, passwordResetUrl, accountUrl);
	}

	@Override
	public Intent loginIntent(Context context, AuthSessionType authType, PugpigAuthorisationLoginCompletionHandler completionHandler)
	{
		// When disabled, the caller gets no intent.
		return enabled ? new Intent(context, RedeemVoucherActivity.class) : null;
	}

	@Override
	public void loginWithSubscriberData(Dictionary subscriberData, final PugpigAuthorisationLoginCompletionHandler completion)
		{

		// Without network, the completion runs at once, and neither subscriberData nor the pending
		// handler is changed.
		if (NetworkReachability.isNetworkReachable()) {
			this.subscriberData = subscriberData;

			// Capture existing state before login, so we can restore it if login fails.
			final String existingMessage = activeSubscriptionMessage;
			final Dictionary existingUserInfo =activeUserInfo ;
			final ArrayList existingAllowedIssues = allowedIssues;
			final boolean existingSubscriptionActive = subscriptionActive;
			final String existingToken = activeToken;

			// The caller's completion runs before any restore, so it sees the failed state.
			// Restoring needs an error, a non-empty earlier token and hasLoggedIn() being false,
			// so a failed first login with no earlier token is left as it is.
			pendingLoginCompletion = new PugpigAuthorisationLoginCompletionHandler() {

				@Override
				public void run(AuthError error) {
					completion.run(error);

					// Restore the existing state if the login failed.
					if (error != null && !TextUtils.isEmpty(existingToken) && !hasLoggedIn()) {
						setActiveSubscriptionMessage(existingMessage);
						setActiveUserInfo(existingUserInfo);
						setAllowedIssues(existingAllowedIssues);
						setSubscriptionActive(existingSubscriptionActive);
						setActiveToken(existingToken);
					}
				}
			};

			setLastUpdateFailedTimestamp(0.0f);
			// Empty subscriber data skips the token fetch and goes straight to the pending login
			// notification.
			if (!(subscriberData.count() == 0))
			{
				getAuthToken();
			}
			else
			{
				sendPendingLoginNotification();
			}
		} else {
			// -9: no network
			completion.run(errorForErrorCode(-9, null, null));
		}
	}
}
