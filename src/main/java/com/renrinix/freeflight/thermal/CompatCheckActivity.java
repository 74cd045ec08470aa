/*
 * On a click, plays a bundled video asset as a local media through the app's media player. onClick
 * copies test.mp4 into a folder under the public DCIM directory unless a file of that name is
 * already there. It then reads the JSON metadata embedded in the file with parsePVATJSON and opens
 * MediaPlayerActivity only when product, date, uuid and the derived name are all set. Whether
 * playback starts, fields are missing or an exception is caught, the activity finishes.
 */
package com.renrinix.freeflight.thermal;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.armedia.ARMediaVideoAtoms;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.academy.MediaInfos;
import com.renrinix.freeflight.mediaplayer.MediaPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

import org.apache.sanselan.util.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CompatCheckActivity extends AppCompatActivity {

    /**
     * The arguments are the product name with underscores, the date, the first six uuid characters
     * and the extension.
     */
    private static final String MEDIA_NAME_FORMAT = "{0}_{1}_{2}{3}";

    @Nullable
    String mUuid;
    @Nullable
    String mName;
    @Nullable
    ARDISCOVERY_PRODUCT_ENUM mProduct;
    @Nullable
    String mDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compat_check);
    }

    /**
     * The View argument is not read.
     */
    public void onClick(View v) {
        AssetManager manager = getAssets();
        InputStream input = null;
        try {
            input = manager.open("test.mp4");
            String lFullVideoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + "Bebop 2";

            String lVideoFilePath = lFullVideoPath + File.separator + "test.mp4";
            File videoFile = new File(lVideoFilePath);
            // An existing file is used as it is, without comparing it to the asset.
            if (!videoFile.exists()) {
                File videoDir = new File(lFullVideoPath);
                // mkdir creates only the last folder level; if that fails, the FileOutputStream
                // below throws and the catch finishes the activity.
                if (!videoDir.exists()) {
                    videoDir.mkdir();
                }
                OutputStream output = new FileOutputStream(new File(lVideoFilePath));
                IOUtils.copyStreamToStream(input, output);
            }
            parsePVATJSON(lVideoFilePath);
            // The fields keep values from an earlier click, because parsePVATJSON only overwrites
            // the keys it finds.
            if (mUuid != null && mName != null && mProduct != null && mDate != null) {
                MediaInfos mediaInfos = new MediaInfos(mUuid, lVideoFilePath, mUuid, mName, mProduct, mDate, true);
                mediaInfos.isLocal = true;
                Intent mediaPlayerIntent = MediaPlayerActivity.getStartingIntent(this, mediaInfos);
                startActivity(mediaPlayerIntent);
                finish();
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // As when a field is missing, the activity closes without playing anything.
            finish();
        } finally {
            // The copy closes the asset stream; an existing file leaves it open.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void parsePVATJSON(String ressourcePath) throws JSONException {
        String jsonString = ARMediaVideoAtoms.getPvat(ressourcePath);

        JSONObject json = new JSONObject(jsonString);

        if (json.has("product_id")) {
            // product id is stored as a hexadecimal string
            long productId = Long.parseLong(json.getString("product_id"), 16);
            // The value is parsed in base 16, so "0a" gives 10, and is narrowed from long to int
            // for the lookup.
            mProduct = ARDiscoveryService.getProductFromProductID((int) productId);
        }

        if (json.has("media_date")) {
            mDate = json.getString("media_date");
        }

        if (json.has("uuid")) {
            mUuid = json.getString("uuid");
        }

        // All three values are needed. For example, product name "X Y", date "D1" and uuid
        // "abcdef99" give "X_Y_D1_abcdef.mp4". A uuid shorter than six characters makes substring
        // throw, and onClick catches that.
        if (mProduct != null && mDate != null && mUuid != null) {
            String productName = ARDiscoveryService.getProductName(mProduct).replace(" ", "_");
            String uuidSuffix = mUuid.substring(0, 6);
            String extension = ".mp4";
            mName = MessageFormat.format(MEDIA_NAME_FORMAT, productName, mDate, uuidSuffix, extension);
        }
    }

}
