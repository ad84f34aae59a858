/*
 * Lists stored smoke-log records for one calendar day at a time. The whole log is parsed from a
 * JSON array string in the key-value store into logs. page then filters it to the day held in cal,
 * sorts the matches into mRecords and refreshes the adapter. The prev and next arrows,
 * pull-to-refresh and clear each end by calling page.
 */
package com.eltaria.vapor.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.eltaria.vapor.App;
import com.eltaria.vapor.R;
import com.eltaria.vapor.adapter.RecordAdapter;
import com.eltaria.vapor.bean.SmokeLog;
import com.eltaria.vapor.common.Constants;
import com.eltaria.vapor.common.T;
import com.eltaria.vapor.common.TimeUtils;
import com.eltaria.vapor.widget.ptr.PtrClassicFrameLayout;
import com.eltaria.vapor.widget.ptr.PtrDefaultHandler;
import com.eltaria.vapor.widget.ptr.PtrFrameLayout;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class HistoryChartActivity extends BaseActivity {
    final String TAG = HistoryChartActivity.class.getName();

    Gson gson = new Gson();

    JSONArray logs;

    ListView mList;

    RecordAdapter mAdapter;

    /**
     * RecordAdapter shares this list. page clears and refills this same object, so swapping in a
     * new list would leave the adapter showing stale rows.
     */
    List<SmokeLog> mRecords = new LinkedList<SmokeLog>();
    private ImageView prev, next;
    TextView date;

    /**
     * Holds the day shown. page rewrites it to find the day bounds but restores its original
     * instant before returning.
     */
    Calendar cal = Calendar.getInstance();
    Button clear;
    PtrClassicFrameLayout ptr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_history);
        initView();
    }

    @Override
    protected void initView() {
        mList = (ListView) findViewById(R.id.mList);
        prev = (ImageView) findViewById(R.id.prev);
        next = (ImageView) findViewById(R.id.next);
        date = (TextView) findViewById(R.id.date);
        clear = (Button) findViewById(R.id.clear);

        ptr = (PtrClassicFrameLayout) findViewById(R.id.ptr);
        ptr.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                try {
                    // If the stored text fails to parse, logs keeps its previous contents.
                    logs = new JSONArray(App.getmKV(HistoryChartActivity.this).getString(Constants.SP_SMOKE_LOG, "[]"));
                } catch (JSONException e) {
                }
                page(cal);
            }
        });


        mAdapter = new RecordAdapter(mRecords, this);
        mList.setAdapter(mAdapter);

        try {
            // A missing key reads as "[]", an empty log.
            logs = new JSONArray(App.getmKV(this).getString(Constants.SP_SMOKE_LOG, "[]"));
        } catch (JSONException e) {
            logs = new JSONArray();
            e.printStackTrace();
        }

        page(cal);

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the key and commits, then empties logs in memory so the page shows no
                // records without reading storage again.
                App.getmKV(HistoryChartActivity.this).remove(Constants.SP_SMOKE_LOG).commit();
                logs = new JSONArray();
                page(cal);
            }
        });

        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The time of day is kept, since page restores cal after using it.
                cal.add(Calendar.DATE, -1);
                page(cal);
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cal.add(Calendar.DATE, 1);
                page(cal);
            }
        });
        findViewById(R.id.sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                T.showShort(HistoryChartActivity.this, R.string.sync);
                MainActivity.callSyncSmokeLog();
            }
        });
    }

    private void page(Calendar cal) {
        // Saved because the steps below overwrite cal.
        Date record = cal.getTime();

        date.setText(TimeUtils.toYYYY_MM_DD(cal.getTime()));

        // The window runs from 00:00:00.000 to 23:59:59.999, both inclusive.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long start = cal.getTimeInMillis();

        // Adding a calendar day rather than 86,400,000 ms follows days of 23 or 25 hours at
        // daylight-saving changes.
        cal.add(Calendar.DATE, 1);
        cal.add(Calendar.MILLISECOND, -1);
        long end = cal.getTimeInMillis();

        mRecords.clear();
        for (int i = 0; i < logs.length(); i++) {
            try {
                // Each element is fetched as a string and mapped by Gson. An element that
                // getString rejects is skipped.
                SmokeLog l = gson.fromJson(logs.getString(i), SmokeLog.class);
                if (l.time <= end && l.time >= start) {
                    mRecords.add(l);
                }
            } catch (JSONException e) {
            }
        }
        // Uses SmokeLog's natural ordering.
        Collections.sort(mRecords);
        mAdapter.notifyDataSetChanged();

        if (ptr != null) {
            // Ends the pull-to-refresh animation. It is also called for pages not started by a
            // pull, such as those from the arrows or clear.
            ptr.refreshComplete();
        }

        cal.setTime(record);
    }
}
