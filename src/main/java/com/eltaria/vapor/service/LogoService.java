package com.eltaria.vapor.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.eltaria.vapor.App;
import com.eltaria.vapor.common.Constants;
import com.eltaria.vapor.common.ImageUtil;
import com.eltaria.vapor.common.L;

public class LogoService extends IntentService {

    private static final String TAG = LogoService.class.getName();

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public LogoService(String name) {
        super(name);
    }

    public LogoService() {
        super(TAG);
    }

    /**
     * This runs on the IntentService worker thread, so the download may block. Without a stored
     * company id nothing is fetched. The broadcast goes out only after downloadAndSave returns,
     * which lets open BaseActivity screens refresh their logo.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String companyId = App.getmKV(this).getString(Constants.SP_COMPANY_ID, "");
        L.d(TAG, "companyId " + companyId);
        if (TextUtils.isEmpty(companyId)) {
            return;
        }
        ImageUtil.downloadAndSave(companyId);
        Intent i = new Intent();
        i.setAction(Constants.ACTION_UPDATE_LOGO);
        sendBroadcast(i);
    }

}
