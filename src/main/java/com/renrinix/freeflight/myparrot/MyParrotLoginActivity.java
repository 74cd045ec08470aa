/*
 * Signs the user in through a web login page in a Custom Tab and stores what the page sends back.
 * startLogin builds the login address from either the saved email and token or a saved academy
 * username. The page returns through a link with the return scheme, handled by onLoginResult at
 * creation or through onNewIntent. Success stores credentials, optionally connects the academy
 * account, and finishes with RESULT_OK. An invalid token clears the token and restarts the login;
 * any other result just finishes.
 */
package com.renrinix.freeflight.myparrot;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.academy.AcademyManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MyParrotLoginActivity extends AppCompatActivity {

    private static final String TAG = "MyParrotLoginActivity";

    /**
     * Scheme of the link the login page opens to come back; onCreate checks it to tell a return
     * from a fresh start.
     */
    private static final String LOGIN_RETURN_SCHEME = "com.renrinix.freeflight3";

    private static final String ACADEMY_CREDENTIALS_KEY = "ca";
    private static final String ACADEMY_USER_KEY = "ca_user";
    private static final String ACADEMY_USER_JSON_KEY = "user";
    private static final String ACADEMY_PASSWORD_KEY = "ca_pwd";
    private static final String ACADEMY_PASSWORD_JSON_KEY = "pwd";
    private static final String RETURN_CODE_KEY = "ret";
    private static final String CLIENT_ID_KEY = "cid";
    private static final String EMAIL_KEY = "m";
    private static final String TOKEN_KEY = "t";
    private static final String LOCALE_KEY = "l";
    private static final String PUBLIC_NAME_KEY = "public_name";

    private static final String CLIENT_ID_VALUE = "YOUR_CLIENT_ID";
    private static final String SERVER_SCHEME = "https";
    private static final String SERVER_AUTHORITY = "accounts.example";
    private static final String LOGIN_ACADEMY_PATH = "V3/loginaca";
    private static final String LOGIN_PATH = "V3/login";

    /**
     * Values of the ret parameter of the return link; RETURN_CODE_INVALID is also the fallback
     * when ret is missing or not a number.
     */
    private static final int RETURN_CODE_INVALID_TOKEN = 2;
    private static final int RETURN_CODE_INVALID = -1;
    private static final int RETURN_CODE_OK = 1;

    /**
     * The flag is set on the first resume, so the second resume closes the activity when the user
     * leaves the Custom Tab without a return link.
     */
    private boolean mFinishOnNextResume;
    private MyParrotManager mMyParrotManager;
    private AcademyManager mAcademyManager;
    /**
     * Read in onCreate from whether a token is stored; it picks the login path and how a
     * successful result is saved.
     */
    private boolean mConnectedToMyParrot;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final CoreManager coreManager = CoreManager.getInstance();
        mAcademyManager = coreManager.getAcademyManager();
        mMyParrotManager = coreManager.getMyParrotManager();

        mConnectedToMyParrot = mMyParrotManager.isConnectedToMyParrot();

        final Uri returnUri = getIntent().getData();
        if (returnUri != null && LOGIN_RETURN_SCHEME.equals(returnUri.getScheme())) {
            onLoginResult(returnUri);
        } else {
            startLogin();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        final Uri returnUri = intent.getData();
        // With no link nothing happens here, and the onResume that follows finishes the activity.
        onLoginResult(returnUri);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume follows the launch of the login page; on the next one,
        // the user came back without a login result, so the activity is closed.
        if (mFinishOnNextResume) {
            finish();
        } else {
            mFinishOnNextResume = true;
        }
    }

    public void startLogin() {
        // With a stored token, the academy login path gets the email and token. Otherwise the
        // plain path gets only the locale (such as en_US), the client id and, when both username
        // and password are saved, the academy username.
        final Uri.Builder loginUriBuilder = new Uri.Builder()
                .scheme(SERVER_SCHEME)
                .authority(SERVER_AUTHORITY)
                .path(mConnectedToMyParrot ? LOGIN_ACADEMY_PATH : LOGIN_PATH)
                .appendQueryParameter(LOCALE_KEY, Locale.getDefault().toString())
                .appendQueryParameter(CLIENT_ID_KEY, CLIENT_ID_VALUE);

        if (mConnectedToMyParrot) {
            loginUriBuilder.appendQueryParameter(EMAIL_KEY, mMyParrotManager.getEmail());
            loginUriBuilder.appendQueryParameter(TOKEN_KEY, mMyParrotManager.getToken());
        } else {
            final SharedPreferences academyPreferences = getSharedPreferences(AcademyManager.SHARED_PREFERENCES_NAME, MODE_PRIVATE);
            final String username = academyPreferences.getString(AcademyManager.USERNAME_SHARED_PREF_KEY, null);
            final String password = academyPreferences.getString(AcademyManager.PASSWORD_SHARED_PREF_KEY, null);
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                // The password stays out of the address; the page asks for it.
                loginUriBuilder.appendQueryParameter(ACADEMY_USER_KEY, username);
            }
        }

        final CustomTabsIntent.Builder customTabsBuilder = new CustomTabsIntent.Builder();
        customTabsBuilder.setToolbarColor(ContextCompat.getColor(this, R.color.medium_grey));
        customTabsBuilder.setStartAnimations(this, R.anim.slide_in_right, R.anim.slide_out_left);
        customTabsBuilder.setExitAnimations(this, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        final CustomTabsIntent customTabsIntent = customTabsBuilder.build();
        customTabsIntent.launchUrl(this, loginUriBuilder.build());
    }

    private void onLoginResult(@Nullable Uri uri) {
        if (uri != null) {
            int returnCode = RETURN_CODE_INVALID;
            try {
                // getQueryParameter returns null when ret is absent, and parseInt then throws
                // NumberFormatException. A missing or non-numeric value such as ret=abc therefore
                // stays -1 and takes the default branch, while ret=1 takes the success branch.
                returnCode = Integer.parseInt(uri.getQueryParameter(RETURN_CODE_KEY));
                Log.d(TAG, "onLoginResult: return code = " + returnCode);
            } catch (NumberFormatException e) {
                Log.e(TAG, "onLoginResult: invalid return code - " + e);
            }

            switch (returnCode) {
                case RETURN_CODE_OK:

                    // With a token already stored, only the public name is updated. Otherwise the
                    // token, email and public name from the link are saved, and later launches use
                    // the academy path.
                    if (mConnectedToMyParrot) {
                        final String name = uri.getQueryParameter(PUBLIC_NAME_KEY);
                        mMyParrotManager.savePublicName(name);
                    } else {
                        final String token = uri.getQueryParameter(TOKEN_KEY);
                        final String email = uri.getQueryParameter(EMAIL_KEY);
                        final String publicName = uri.getQueryParameter(PUBLIC_NAME_KEY);
                        mMyParrotManager.saveUserCredentials(token, email, publicName);
                    }

                    // Optional JSON object with user and pwd fields; a missing field throws
                    // JSONException, which is logged without failing the login.
                    final String academyCredentials = uri.getQueryParameter(ACADEMY_CREDENTIALS_KEY);
                    if (academyCredentials != null) {
                        try {
                            final JSONObject jsonObject = new JSONObject(academyCredentials);
                            final String username = jsonObject.getString(ACADEMY_USER_JSON_KEY);
                            final String password = jsonObject.getString(ACADEMY_PASSWORD_JSON_KEY);
                            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                                mAcademyManager.saveUserCredentials(username, password);
                                mAcademyManager.connect(username, password, new AcademyManager.EmptyRequestListener<>(this));
                            }
                        } catch (JSONException e) {
                            Log.w(TAG, "Could not read academy credentials: " + e.getMessage());
                        }
                    }

                    setResult(RESULT_OK);
                    finish();
                    break;

                case RETURN_CODE_INVALID_TOKEN:
                    // Removing the token and clearing the flag makes the restarted login use the
                    // plain path. Resetting mFinishOnNextResume lets the resume that follows this
                    // intent pass without finishing.
                    mConnectedToMyParrot = false;
                    mFinishOnNextResume = false;
                    mMyParrotManager.removeToken();
                    startLogin();
                    break;

                default:
                    finish();
                    break;
            }
        }
    }
}
