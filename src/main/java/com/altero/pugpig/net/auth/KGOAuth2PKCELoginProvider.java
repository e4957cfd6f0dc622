/*
 * Runs an OAuth2 authorization-code login with PKCE on top of the web login flow, and renews
 * tokens with a stored refresh token. loginWithCompletionHandler makes a fresh random code
 * verifier, writes its SHA-256 challenge into the sign-in, required-auth or register URI, and then
 * hands off to the superclass. continueWithCallbackUrl takes the code from the callback URL and
 * posts it with that verifier to the token exchange endpoint, so it depends on a login having run
 * first on the same instance. renewTokenWithCompletionHandler posts the stored refresh token to
 * the same endpoint. Refresh tokens from either response go into a lazily created encrypted
 * preferences store.
 */
package com.altero.pugpig.net.auth;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.util.JSONUtils;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KGOAuth2PKCELoginProvider extends WebLoginProvider implements RenewProvider {

	private final URL tokenExchangeURL;
	private final Map<String, String> tokenExchangeQueryParams;

	private final SecureRandom secureRandom;

	/**
	 * Replaced on every login call and read later by continueWithCallbackUrl, so the verifier sent
	 * matches the challenge of the most recent login.
	 */
	private String codeVerifier = null;

	public KGOAuth2PKCELoginProvider (BoltConfig.PKCEAuthConfig params) {
		super(params);

		this.tokenExchangeURL = params.tokenExchangeEndpoint;
		this.tokenExchangeQueryParams = params.tokenExchangePostParams;

		this.secureRandom = new SecureRandom();
	}

	/**
	 * The URI fields are rewritten in place on each login, so the query is rebuilt to hold exactly
	 * one code_challenge, e.g. "?client_id=a&code_challenge=old" becomes
	 * "?client_id=a&code_challenge=new". getQueryParameter returns only the first value, so a
	 * repeated parameter name keeps one value.
	 */
	private Uri appendCodeChallenge(Uri uri, String codeChallenge) {
		Uri.Builder builder = uri.buildUpon();
		//rebuild the query without any previous code_challenge
		builder.clearQuery();
		for (String name: uri.getQueryParameterNames()) {
			if (!name.equals("code_challenge")) {
				builder.appendQueryParameter(name, uri.getQueryParameter(name));
			}
		}
		builder.appendQueryParameter("code_challenge", codeChallenge);
		return builder.build();
	}

	/**
	 * Each token request starts from a new builder holding the configured parameters, and grant
	 * fields are appended after them; only the encoded query string is used, as a form body.
	 */
	private Uri.Builder formBuilderWithDefaults() {
		//the form starts with the configured token exchange parameters
		Uri.Builder builder = new Uri.Builder();
		for (Map.Entry<String, String> entry : this.tokenExchangeQueryParams.entrySet()) {
			builder.appendQueryParameter(entry.getKey(), entry.getValue());
		}
		return builder;
	}

	private SharedPreferences _sharedPreferences;
	/**
	 * Created once and cached. The plain copy of refresh_token is removed from the app preferences
	 * every time the store is created, but only after any copy into the encrypted store, so an
	 * existing token moves over instead of being lost.
	 */
	private SharedPreferences getSharedPreferences() {
		if (_sharedPreferences == null) {
			try {
				   String MASTER_KEY_ALIAS = MasterKeys.getOrCreate(
						MasterKeys.AES256_GCM_SPEC);

				_sharedPreferences = EncryptedSharedPreferences.create(
						"oidc_store",
						MASTER_KEY_ALIAS,
						App.getContext(),
						EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
						EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

				//now restore token from old storage if any
				if (_sharedPreferences.getString("refresh_token", null) == null) {
					String refresh_token = App.getSharedPreferences().getString("refresh_token", null);
					if (refresh_token != null) {
						_sharedPreferences.edit().putString("refresh_token", refresh_token).commit();
					}
				}

				App.getSharedPreferences().edit().remove("refresh_token").commit();

			} catch (GeneralSecurityException | IOException e) {
				App.trackNonFatalException(e);
				// If the encrypted store can't be created, this instance keeps using the app's
				// plain preferences, and no migration or removal happens.
				_sharedPreferences = App.getSharedPreferences();
			}
		}
		return _sharedPreferences;
	}

	@Override
	protected void continueWithCallbackUrl(String callbackUrl, final LoginProvider.CompletionHandler completion) {

		Uri callbackUri = Uri.parse(callbackUrl);
		// The code is read from the callback's query, e.g. "...?code=abc" gives "abc".
		String code = callbackUri.getQueryParameter("code");

		//call the token exchange endpoint, using the code
		URLRequest request = new URLRequest(tokenExchangeURL);
		request.setHTTPMethod("POST");

		Uri.Builder builder = formBuilderWithDefaults();
		builder.appendQueryParameter("grant_type", "authorization_code");
		builder.appendQueryParameter("code", code);
		builder.appendQueryParameter("code_verifier", codeVerifier);

		// The encoded query, e.g.
		// "client_id=a&grant_type=authorization_code&code=abc&code_verifier=...", becomes the
		// UTF-8 POST body.
		String postData = builder.build().getEncodedQuery();
		request.setHTTPBody(StringUtils.stringDataUsingEncoding(postData, "UTF-8"));

		// Each failure reaches the completion with a null token: a transport error, an empty body,
		// or JSON that can't be parsed or lacks access_token, for which getString throws
		// JSONException.
		new AsynchronousDownloader(request, new AsynchronousDownloadCompletionHandler() {
			@Override
			public void run(URLResponse response, byte[] data, Exception error) {
				if (error != null) {
					App.getLog().d("PKCE login error: ", error.getLocalizedMessage());
					completion.run(null, error);
					return;
				}
				if (data == null) {
					App.getLog().d("PKCE login error: empty response");
					completion.run(null, new Exception("No data"));
					return;
				}
				//parse the token
				try {
					JSONObject jsonObject = new JSONObject(new String(data));
					String auth_token = jsonObject.getString("access_token");

					//check and store the refresh token, if it exists
					String refresh_token = JSONUtils.string(jsonObject, "refresh_token");
					if (refresh_token != null) {
						// The refresh token is committed before the completion runs, so a renew
						// started from the completion already finds it.
						getSharedPreferences().edit().putString("refresh_token", refresh_token).commit();
					}

					//return the access token
					completion.run(auth_token, null);

				} catch (JSONException e) {
					completion.run(null, e);
					return;
				}
			}
		});
	}

	@Override
	public Intent loginWithCompletionHandler(Context context, PugpigAuthorisation.AuthSessionType authType, final LoginProvider.CompletionHandler completion) {

		//generate code verifier
		byte[] randomBytes = new byte[32];
		// 32 random bytes give a 43-character base64url verifier with no padding; the challenge is
		// the SHA-256 of that text, encoded the same way, also 43 characters.
		secureRandom.nextBytes(randomBytes);
		codeVerifier = Base64.encodeToString(randomBytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

		//generate the code challenge
		String codeChallenge = Base64.encodeToString(DataUtils.SHA256Digest(codeVerifier.getBytes()), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);

		//split based on the authType
		switch (authType) {
			// Login prefers a non-empty requiredAuthUri and Register a non-empty registerUri, each
			// falling back to signInUri; UpdateAuthToken always uses signInUri, and a type not
			// listed here adds no challenge.
			case Login:
				if (this.requiredAuthUri != null && !TextUtils.isEmpty(this.requiredAuthUri.toString())) {
					this.requiredAuthUri = appendCodeChallenge(this.requiredAuthUri, codeChallenge);
				} else {
					this.signInUri = appendCodeChallenge(this.signInUri, codeChallenge);
				}
				break;
			case Register:
				if (this.registerUri != null && !TextUtils.isEmpty(this.registerUri.toString())) {
					this.registerUri = appendCodeChallenge(this.registerUri, codeChallenge);
				} else {
					this.signInUri = appendCodeChallenge(this.signInUri, codeChallenge);
				}
				break;
			case UpdateAuthToken:
				this.signInUri = appendCodeChallenge(this.signInUri, codeChallenge);
			}

		// The superclass runs with the URI fields now carrying the new challenge.
		return super.loginWithCompletionHandler(context, authType, completion);
	}

	@Override
	public void renewTokenWithCompletionHandler(String proposedAuthZData, final RenewProvider.CompletionHandler completion) {
		//get the refresh token
		String refresh_token = getSharedPreferences().getString("refresh_token", null);
		// With no stored refresh token, or an empty one, the completion runs at once with that
		// message and no request is sent.
		if (TextUtils.isEmpty(refresh_token)) {
			completion.run(null, "No refresh_token", null);
			return;
		}

		//call the token exchange endpoint, using the refresh token
		URLRequest request = new URLRequest(tokenExchangeURL);
		request.setHTTPMethod("POST");

		Uri.Builder builder =  formBuilderWithDefaults();
		builder.appendQueryParameter("grant_type", "refresh_token");
		builder.appendQueryParameter("refresh_token", refresh_token);

		String postData = builder.build().getEncodedQuery();
		request.setHTTPBody(StringUtils.stringDataUsingEncoding(postData, "UTF-8"));

		new AsynchronousDownloader(request, new AsynchronousDownloadCompletionHandler() {
			@Override
			public void run(URLResponse response, byte[] data, Exception error) {
				if (error != null) {
					App.getLog().d("PKCE renew error: ", error.getLocalizedMessage());
					completion.run(null, null, error);
					return;
				}
				if (data == null) {
					App.getLog().d("PKCE renew error: empty response");
					completion.run(null, null, new Exception("No data"));
					return;
				}
				//parse the token
				try {
					JSONObject jsonObject = new JSONObject(new String(data));
					String auth_token = jsonObject.getString("access_token");

					//check and store the refresh token, if it exists
					String refresh_token = JSONUtils.string(jsonObject, "refresh_token");
					// A response with an empty or missing refresh_token keeps the stored one, so
					// the next renewal can reuse it.
					if (!TextUtils.isEmpty(refresh_token)) {
						getSharedPreferences().edit().putString("refresh_token", refresh_token).commit();
					}

					//return the access token
					completion.run(auth_token, null, null);

				} catch (JSONException e) {
					completion.run(null, null, e);
					return;
				}
			}
		});
	}
}
