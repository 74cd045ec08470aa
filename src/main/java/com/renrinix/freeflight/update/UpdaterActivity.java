package com.renrinix.freeflight.update;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.freeflight.BuildConfig;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.AutoLaunchManager;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.update.task.EmbeddedFirmwareCopyTask;

import java.io.File;

/**
 * Updates the firmware of a product: it first gets the firmwares that ship with the application
 * (from the expansion file, or the assets) ready in the firmware folder, and shows the outcome.
 */
public class UpdaterActivity extends AppCompatActivity implements EmbeddedFirmwareCopyTask.OnCompletionListener {

    private static final String KEY_EXTRA_PRODUCT = "product";

    private AutoLaunchManager mAutoLaunchManager;

    private TextView mStatus;

    private String mProductName;

    @NonNull
    public static Intent getStartingIntent(@NonNull Context context, @NonNull ARDISCOVERY_PRODUCT_ENUM product) {
        return new Intent(context, UpdaterActivity.class).putExtra(KEY_EXTRA_PRODUCT, product.getValue());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updater);
        mStatus = (TextView) findViewById(R.id.updater_status);
        ARDISCOVERY_PRODUCT_ENUM product = ARDISCOVERY_PRODUCT_ENUM.getFromValue(
                getIntent().getIntExtra(KEY_EXTRA_PRODUCT, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX.getValue()));
        mProductName = ARDiscoveryService.getProductName(product);
        mStatus.setText(getString(R.string.updater_preparing, mProductName));

        mAutoLaunchManager = CoreManager.getInstance().getAutoLaunchManager();
        if (BuildConfig.SHOULD_DOWNLOAD_OBB_FILE) {
            mAutoLaunchManager.extractObbEmbeddedFirmwares(this);
        } else {
            mAutoLaunchManager.copyAssetsEmbeddedFirmwares(this);
        }
    }

    @Override
    protected void onDestroy() {
        mAutoLaunchManager.removeObbEmbeddedFirmwaresExtractionListener(this);
        mAutoLaunchManager.removeAssetsEmbeddedFirmwareCopyListener(this);
        super.onDestroy();
    }

    @Override
    public void onEmbeddedFirmwareCopyCompleted(boolean success) {
        File[] firmwares = EmbeddedFirmwareCopyTask.getFirmwareFolder(this).listFiles();
        int count = firmwares != null ? firmwares.length : 0;
        if (success && count > 0) {
            mStatus.setText(getResources().getQuantityString(R.plurals.updater_ready, count, count, mProductName));
        } else {
            mStatus.setText(getString(R.string.updater_no_firmware, mProductName));
        }
    }
}
