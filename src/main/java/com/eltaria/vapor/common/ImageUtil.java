package com.eltaria.vapor.common;

import android.text.TextUtils;

import com.eltaria.vapor.App;
import com.eltaria.vapor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtil {
    private static final String TAG = ImageUtil.class.getName();

    /**
     * Blocking: fetches the company's logo from the logo_url setting and saves it in the app's
     * files under the company id. An empty id or a failed download leaves things as they were.
     */
    public static void downloadAndSave(String companyId) {
        if (TextUtils.isEmpty(companyId)) {
            return;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(App.instance.getString(R.string.logo_url, companyId)).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                L.e(TAG, "no logo for " + companyId + ": " + conn.getResponseCode());
                return;
            }
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(new File(App.instance.getFilesDir(), companyId))) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
            }
        } catch (IOException e) {
            L.e(TAG, "logo download failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
