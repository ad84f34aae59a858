/*
 * Base screen that wires a shared toolbar, a company logo and analytics hooks around each
 * subclass. onCreate reads the stored company id, adds the activity to AppManager and registers a
 * logo-update receiver, which onDestroy unregisters. Overriding setContentView sets the toolbar up
 * right after a subclass inflates its layout. The logo is picked from cid by setLogo, which runs
 * at toolbar setup, on each title change and when the broadcast arrives.
 */
package com.eltaria.vapor.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltaria.vapor.App;
import com.eltaria.vapor.AppManager;
import com.eltaria.vapor.R;
import com.eltaria.vapor.common.Constants;
import com.eltaria.vapor.common.L;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = BaseActivity.class.getCanonicalName();

    protected Toolbar toolbar;

    protected ImageButton mBack;

    /**
     * Read in onCreate, and read again by the logo receiver before it calls setLogo.
     */
    String cid = "";

    private ImageView title_logo;
    private TextView toolbarTitle;
    protected TextView toolbar_action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d(TAG, "oncreate base");

        // A subclass that calls super.onCreate before setContentView has cid set before the first
        // setLogo. An absent key gives an empty string, which shows the default logo.
        cid = App.getmKV(this).getString(Constants.SP_COMPANY_ID, "");
        //添加Activity到堆栈
        AppManager.getAppManager().addActivity(this);

        registerReceiver(logoReceiver, new IntentFilter(Constants.ACTION_UPDATE_LOGO));
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.d(TAG, "onresume base");
        MobclickAgent.onResume(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        initToolBar();
    }



    /**
     * The base class never calls this, so each subclass has to invoke it itself, as
     * HistoryChartActivity does after setContentView.
     */
    protected abstract void initView();

    /**
     * Does nothing when the layout has no R.id.toolbar view. When it has one, it must also contain
     * R.id.back, whose click finishes the activity. A custom title view hides the action bar's own
     * title.
     */
    private void initToolBar() {
        View v = findViewById(R.id.toolbar);
        if (v != null) {
            toolbar = (Toolbar)v;
            setSupportActionBar(toolbar);

            toolbarTitle = ((TextView) v.findViewById(R.id.toolbar_title));
            title_logo = (ImageView) v.findViewById(R.id.title_logo);
            toolbar_action = (TextView) v.findViewById(R.id.toolbar_action);
            if (toolbarTitle != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                toolbarTitle.setText(R.string.vapor);
            }
            setLogo();
            mBack = (ImageButton) v.findViewById(R.id.back);
            mBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    public void setLogo() {
        if (title_logo != null) {

            L.d(TAG, "cid " + cid);
            // An empty id shows dzy, "5301" shows laisimo and "5401" shows tx. Any other id leaves
            // the image as it was. Nothing happens before initToolBar has found title_logo.
            if (TextUtils.isEmpty(cid)) {
                title_logo.setImageResource(R.drawable.dzy);
            } else {
                try {
                    if (cid.equals("5301")) {
                        title_logo.setImageResource(R.drawable.laisimo);
                    } else if (cid.equals("5401")) {
                        title_logo.setImageResource(R.drawable.tx);
                    }
                } catch (Exception e) {
                    title_logo.setImageResource(R.drawable.dzy);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Pushes the activity title into the custom title view, replacing the R.string.vapor text
        // set in initToolBar. This runs only for a top-level activity.
        if (!isChild()) {
            onTitleChanged(getTitle(), getTitleColor());
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (toolbarTitle != null) {
            toolbarTitle.setText(title);
        }
        setLogo();

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, one per instance.
        unregisterReceiver(logoReceiver);
    }

    private BroadcastReceiver logoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.d(TAG, "receive logo update");
            // Re-reads the stored id because it may differ from the one read in onCreate.
            cid = App.getmKV(BaseActivity.this).getString(Constants.SP_COMPANY_ID, "");
            setLogo();
        }
    };
}
