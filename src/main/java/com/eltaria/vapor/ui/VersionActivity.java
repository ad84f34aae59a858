/*
 * Shows the version_pre text followed by App.getVersion(), set once in onCreate.
 */
package com.eltaria.vapor.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.eltaria.vapor.App;
import com.eltaria.vapor.R;

public class VersionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_version);
        TextView ver=(TextView)findViewById(R.id.version);
        ver.setText(getText(R.string.version_pre)+ App.getVersion());
    }
    /**
     * Left empty, and onCreate does not call it.
     */
    @Override
    protected void initView() {
    }
}
