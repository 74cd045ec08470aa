/*
 * Stand-in for the web sign-in page (https://accounts.example/V3/login and V3/loginaca) that the
 * app opens in a Custom Tab. Like the page in a browser, it signs the pilot in against the accounts
 * the academy stand-in holds, then returns to the app's com.renrinix.freeflight3 scheme with the
 * fields the app reads: ret, t (token), m (e-mail), public_name and ca ({"user", "pwd"}).
 */
package com.renrinix.accounts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class AccountsLoginActivity extends Activity {

    private static final String RETURN_URI = "com.renrinix.freeflight3://login";

    private EditText mUsername;
    private EditText mPassword;
    private TextView mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri uri = getIntent().getData();
        if (uri != null && uri.getPath() != null && uri.getPath().endsWith("loginaca")) {
            // signed in already: the token must still be valid
            JSONObject account = accountByToken(uri.getQueryParameter("m"), uri.getQueryParameter("t"));
            if (account == null) {
                finishWith(Uri.parse(RETURN_URI).buildUpon().appendQueryParameter("ret", "2").build());
            } else {
                signedIn(account);
            }
            return;
        }
        if (uri != null && signIn(uri.getQueryParameter("ca_user"), uri.getQueryParameter("ca_pwd"))) {
            return;
        }
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        mUsername = new EditText(this);
        mUsername.setHint("Username");
        // the app names the academy user it knows; the password is typed here
        mUsername.setText(uri == null ? null : uri.getQueryParameter("ca_user"));
        mPassword = new EditText(this);
        mPassword.setHint("Password");
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mMessage = new TextView(this);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> {
            if (!signIn(mUsername.getText().toString(), mPassword.getText().toString())) {
                mMessage.setText("Wrong username or password.");
            }
        });
        form.addView(mUsername);
        form.addView(mPassword);
        form.addView(signIn);
        form.addView(mMessage);
        setContentView(form);
    }

    private boolean signIn(String username, String password) {
        JSONObject account = username == null ? null : ARAcademyStore.readAccount(username);
        if (account == null || password == null || !password.equals(account.optString("password"))) {
            return false;
        }
        try {
            account.put("token", UUID.randomUUID().toString());
            ARAcademyStore.writeAccount(account);
        } catch (JSONException | ARAcademyException e) {
            return false;
        }
        signedIn(account);
        return true;
    }

    private static JSONObject accountByToken(String email, String token) {
        for (JSONObject account : ARAcademyStore.allAccounts()) {
            if (token != null && token.equals(account.optString("token", null))
                    && email != null && email.equalsIgnoreCase(account.optJSONObject("profile").optString("email"))) {
                return account;
            }
        }
        return null;
    }

    private void signedIn(JSONObject account) {
        JSONObject profile = account.optJSONObject("profile");
        String name = (profile.optString("first_name") + " " + profile.optString("last_name")).trim();
        String credentials;
        try {
            credentials = new JSONObject().put("user", account.optString("username"))
                    .put("pwd", account.optString("password")).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        finishWith(Uri.parse(RETURN_URI).buildUpon().appendQueryParameter("ret", "1")
                .appendQueryParameter("t", account.optString("token"))
                .appendQueryParameter("m", profile.optString("email"))
                .appendQueryParameter("public_name", name.isEmpty() ? account.optString("username") : name)
                .appendQueryParameter("ca", credentials).build());
    }

    private void finishWith(Uri result) {
        startActivity(new Intent(Intent.ACTION_VIEW, result));
        finish();
    }
}
