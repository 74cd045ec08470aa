/*
 * Keeps the account token, email and public name in a private preferences file, and combines that
 * state with AcademyManager for connection checks. A stored token is what marks the user as
 * connected. The save methods skip empty values, removeToken drops only the token, and disconnect
 * clears all three keys plus the academy session. Writes use apply, so readers in the same process
 * see them at once.
 */
package com.renrinix.freeflight.myparrot;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.renrinix.freeflight.core.academy.AcademyManager;

public class MyParrotManager {

	private static final String SHARED_PREFERENCES_NAME = "my_parrot";

	private static final String TOKEN_KEY = "token";
	private static final String EMAIL_KEY = "email";
	private static final String PUBLIC_NAME_KEY = "public_name";

	@NonNull
	private final AcademyManager mAcademyManager;

	@NonNull
	private final SharedPreferences mSharedPreferences;

	public MyParrotManager(@NonNull Context context, @NonNull AcademyManager academyManager) {
		mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		mAcademyManager = academyManager;
	}

	public void saveUserCredentials(@Nullable String token, @Nullable String email, @Nullable String publicName) {
		// Nothing is written without a non-empty token; a null email or public name passed to
		// putString removes that key instead.
		if (!TextUtils.isEmpty(token)) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString(TOKEN_KEY, token);
			editor.putString(EMAIL_KEY, email);
			editor.putString(PUBLIC_NAME_KEY, publicName);
			editor.apply();
		}
	}

	public void savePublicName(@Nullable String name) {
		if (!TextUtils.isEmpty(name)) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString(PUBLIC_NAME_KEY, name);
			editor.apply();
		}
	}

	@Nullable
	public String getEmail() {
		return mSharedPreferences.getString(EMAIL_KEY, null);
	}

	@Nullable
	public String getToken() {
		return mSharedPreferences.getString(TOKEN_KEY, null);
	}

	@Nullable
	public String getPublicName() {
		return mSharedPreferences.getString(PUBLIC_NAME_KEY, null);
	}

	public boolean isConnectedToMyParrot() {
		// Checks only that the key exists; saveUserCredentials never stores an empty token.
		return mSharedPreferences.contains(TOKEN_KEY);
	}

	public boolean isUserConnected() {
		return isConnectedToMyParrot() && mAcademyManager.isUserConnected();
	}

	public void removeToken() {
		// The email and public name stay, so getEmail still returns the old address afterwards.
		mSharedPreferences.edit().remove(TOKEN_KEY).apply();
	}

	public void disconnect() {

		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.remove(TOKEN_KEY);
		editor.remove(EMAIL_KEY);
		editor.remove(PUBLIC_NAME_KEY);
		editor.apply();

		mAcademyManager.disconnect();
	}

	public boolean isInternetAvailable() {
		return mAcademyManager.isInternetAvailable();
	}
}
