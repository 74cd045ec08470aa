/*
 * Uses the product read from the intent to drive every step: onCreate shows a preparing message
 * and asks the shared auto launch manager to ready the bundled firmwares, with this activity as
 * completion listener. The completion callback builds the firmware file name and starts the upload
 * on the FTP executor. Progress and the final result come back through runOnUiThread, so mStatus
 * is only written on the UI thread. onDestroy drops both copy listeners.
 */
package com.renrinix.freeflight.update;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.arupdater.ARUpdaterUploader;
import com.renrinix.freeflight.BuildConfig;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.AutoLaunchManager;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.core.model.ModelStore;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.update.task.EmbeddedFirmwareCopyTask;
import com.renrinix.freeflight.update.task.ObbEmbeddedFirmwareCopyTask;
import com.renrinix.freeflight.util.concurrent.ExecutorStore;

import java.io.File;

/**
 * Updates the firmware of a product: it first gets the firmwares that ship with the application
 * (from the expansion file when there is one, or else the assets) ready in the firmware folder,
 * then sends the product's firmware, "&lt;product id&gt;.plf", to the connected product, which
 * restarts to install it, and shows the progress and the outcome.
 */
public class UpdaterActivity extends AppCompatActivity implements EmbeddedFirmwareCopyTask.OnCompletionListener {

    private static final String KEY_EXTRA_PRODUCT = "product";

    private AutoLaunchManager mAutoLaunchManager;

    private TextView mStatus;

    private ARDISCOVERY_PRODUCT_ENUM mProduct;

    private String mProductName;

    @NonNull
    public static Intent getStartingIntent(@NonNull Context context, @NonNull ARDISCOVERY_PRODUCT_ENUM product) {
        // The product travels as its integer value, which onCreate turns back into the enum.
        return new Intent(context, UpdaterActivity.class).putExtra(KEY_EXTRA_PRODUCT, product.getValue());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updater);
        mStatus = (TextView) findViewById(R.id.updater_status);
        // If the extra is absent, the value of ARDISCOVERY_PRODUCT_MAX is used as the default.
        mProduct = ARDISCOVERY_PRODUCT_ENUM.getFromValue(
                getIntent().getIntExtra(KEY_EXTRA_PRODUCT, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX.getValue()));
        mProductName = ARDiscoveryService.getProductName(mProduct);
        mStatus.setText(getString(R.string.updater_preparing, mProductName));

        mAutoLaunchManager = CoreManager.getInstance().getAutoLaunchManager();
        File obb = ObbEmbeddedFirmwareCopyTask.getObbFile(this);
        // The expansion file is used only when the build flag is set and the file exists as a
        // regular file. A null or missing file falls back to the assets.
        if (BuildConfig.SHOULD_DOWNLOAD_OBB_FILE && obb != null && obb.isFile()) {
            mAutoLaunchManager.extractObbEmbeddedFirmwares(this);
        } else {
            mAutoLaunchManager.copyAssetsEmbeddedFirmwares(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Both listeners are removed because onCreate does not record which of the two copies it
        // started.
        mAutoLaunchManager.removeObbEmbeddedFirmwaresExtractionListener(this);
        mAutoLaunchManager.removeAssetsEmbeddedFirmwareCopyListener(this);
        super.onDestroy();
    }

    @Override
    public void onEmbeddedFirmwareCopyCompleted(boolean success) {
        // The name is the product id as at least four lowercase hex digits, zero-padded. For
        // example, id 2316 gives "090c.plf".
        final File firmware = new File(EmbeddedFirmwareCopyTask.getFirmwareFolder(this),
                String.format("%04x.plf", ARDiscoveryService.getProductID(mProduct)));
        // A successful copy can still lack this product's firmware, so the file itself is checked
        // before sending.
        if (success && firmware.isFile()) {
            mStatus.setText(getString(R.string.updater_sending, mProductName, 0));
            sendFirmware(firmware);
        } else {
            mStatus.setText(getString(R.string.updater_no_firmware, mProductName));
        }
    }

    /**
     * Sends the firmware to the connected product over FTP, off the main thread.
     */
    private void sendFirmware(@NonNull final File firmware) {
        // The uploader gets the application context rather than the activity.
        final Context context = getApplicationContext();
        // The device is looked up here on the UI thread, before the background work starts, and
        // may be null.
        final ARDiscoveryDeviceService device = getConnectedDevice();
        ExecutorStore.getFtpDefaultExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The upload's boolean result is only read after the call returns, and it picks
                // the final message.
                final boolean sent = ARUpdaterUploader.upload(context, device, firmware, new ARUpdaterUploader.Listener() {
                    @Override
                    public void onUploadProgress(final int percent) {
                        // The view must not be touched from the executor thread, so each progress
                        // value is posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mStatus.setText(getString(R.string.updater_sending, mProductName, percent));
                            }
                        });
                    }
                });
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStatus.setText(getString(sent ? R.string.updater_sent : R.string.updater_send_failed, mProductName));
                    }
                });
            }
        });
    }

    /**
     * @return the connected remote controller or drone of the product, or null
     */
    @Nullable
    private ARDiscoveryDeviceService getConnectedDevice() {
        ModelStore modelStore = CoreManager.getInstance().getModelStore();
        SkyControllerModel remoteCtrl = modelStore.getRemoteCtrlModel();
        // A connected remote controller of the same product is preferred. Otherwise the drone
        // model's device is used.
        ARDiscoveryDeviceService device = remoteCtrl != null && remoteCtrl.getProduct() == mProduct
                ? remoteCtrl.getDiscoveryDeviceService() : ((DroneModel) modelStore.getModel()).getDiscoveryDeviceService();
        // The device is returned only if it reports the product id expected for mProduct;
        // otherwise the result is null.
        return device != null && device.getProductID() == ARDiscoveryService.getProductID(mProduct) ? device : null;
    }
}
