/*
 * Shows the application's about screen: a title with the version, a back button, a link to the
 * legal mentions screen and a yes/no choice on sharing data. The choice lives in a private
 * shared-preferences file under one boolean key. onCreate registers the radio group listener that
 * writes this key, then selects the button matching the stored value. A ProductColor instance
 * re-applies theme colours to the root background and three controls whenever it reports a theme
 * change, and onDestroy detaches and destroys it.
 */
package com.renrinix.freeflight.about;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.piloting.ui.util.ProductColor;
import com.renrinix.freeflight.util.ActivityLifeCycle;
import com.renrinix.freeflight.util.ui.FontUtils;
import com.renrinix.freeflight.util.ui.ThemeTintDrawable;

/**
 * Activity for application about dialog
 */
public class AboutActivity extends AppCompatActivity {

    /**
     * Created in onCreate and destroyed in onDestroy. Its theme callback reads the three view
     * fields below, which are all assigned before the listener is registered.
     */
    private ProductColor mProductColor;
    private View mRootView;

    private RadioButton mShareDataYesCheckbox;
    private RadioButton mShareDataNoCheckbox;
    private Button mLegalMentionsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read here and captured by the radio group listener, so each selection change is written
        // to this same preferences file.
        final SharedPreferences shareDataSharedPreferences = this.getSharedPreferences("MacgyverSharedPref", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_about);

        // Get views
        mRootView = this.findViewById(R.id.layout_about_root);
        final ImageButton backButton = (ImageButton)this.findViewById(R.id.button_about_back);
        final TextView aboutTitle = (TextView)this.findViewById(R.id.textview_about_title);
        final TextView versionTextView = (TextView)this.findViewById(R.id.textview_about_version);
        mLegalMentionsButton = (Button)this.findViewById(R.id.button_about_legal_mentions);
        final TextView shareDataTitle = (TextView)this.findViewById(R.id.textview_about_share_data_title);
        final RadioGroup shareDataGroup = (RadioGroup)this.findViewById(R.id.radiogroup_about_share_data);
        mShareDataYesCheckbox = (RadioButton)this.findViewById(R.id.radiobutton_about_share_data_yes);
        mShareDataNoCheckbox = (RadioButton)this.findViewById(R.id.radiobutton_about_share_data_no);

        // Style
        mProductColor = new ProductColor(this);
        mProductColor.setOnThemeChangedListener(new ProductColor.OnThemeChangedListener() {
            @Override
            public void onThemeChanged() {
                applyUiTheme();
            }
        });

        // Version
        try {
            final int versionResId = R.string.main_title;
            final int extensionResId = R.string.main_title_extension;
            // Builds the label as title, extension and package versionName separated by spaces.
            // For example, title A, extension B and version 1.2 give "A B 1.2". If the package
            // lookup fails, only the stack trace is printed and the text view keeps its layout
            // text.
            final String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            final String versionNumber = String.format("%s %s %s", getString(versionResId), getString(extensionResId), version);
            versionTextView.setText(versionNumber);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Fonts
        FontUtils.applyFont(this, aboutTitle);
        FontUtils.applyFont(this, versionTextView);
        FontUtils.applyFont(this, mLegalMentionsButton);
        FontUtils.applyFont(this, shareDataTitle);
        FontUtils.applyFont(this, shareDataGroup);

        // Listeners
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ActivityLifeCycle.onBackPressed(AboutActivity.this);
            }
        });

        // Tint
        backButton.setImageDrawable(ThemeTintDrawable.getTintedDrawable(this, backButton.getDrawable()));

        // Legal mentions
        mLegalMentionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                startActivity(new Intent(AboutActivity.this, LegalMentionsActivity.class));
            }
        });

        // Share data
        shareDataGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup radioGroup, final int checkedId) {
                final SharedPreferences.Editor editor = shareDataSharedPreferences.edit();
                // Any other id, including -1 when the group is cleared, changes nothing.
                switch (checkedId) {
                    case R.id.radiobutton_about_share_data_no:
                        // apply writes the choice asynchronously. Choosing no also disconnects the
                        // manager obtained from CoreManager, while choosing yes does not reconnect
                        // it.
                        editor.putBoolean("MacgyverShareDataKey", false);
                        editor.apply();

                        // Disconnect MyParrot
                        CoreManager.getInstance().getMyParrotManager().disconnect();
                        break;
                    case R.id.radiobutton_about_share_data_yes:
                        editor.putBoolean("MacgyverShareDataKey", true);
                        editor.apply();
                        break;
                    default:
                        break;
                }
            }
        });

        // A missing key counts as yes. Because the listener is already set, the check call below
        // also runs it whenever it changes the selection. That rewrites the stored value and, for
        // no, calls disconnect again.
        final boolean shareData = shareDataSharedPreferences.getBoolean("MacgyverShareDataKey", true);
        if (shareData) {
            shareDataGroup.check(R.id.radiobutton_about_share_data_yes);
        } else {
            shareDataGroup.check(R.id.radiobutton_about_share_data_no);
        }
    }

    /**
     * Apply the active UI theme.
     */
    private void applyUiTheme() {
        mRootView.setBackground(mProductColor.getProductBackgroundDrawable());

        mProductColor.apply(mShareDataYesCheckbox);
        mProductColor.apply(mShareDataNoCheckbox);
        mProductColor.apply(mLegalMentionsButton);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregister UI theme listener
        mProductColor.setOnThemeChangedListener(null);
        // Destroyed only after the listener is cleared above, so no theme change can reach
        // applyUiTheme while the activity is being torn down.
        mProductColor.destroy();
    }
}
