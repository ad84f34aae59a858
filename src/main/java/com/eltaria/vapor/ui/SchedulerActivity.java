/*
 * Edits a per-day puff limit one month at a time. The limits are kept as a JSON object that maps
 * date strings to values and are persisted as text under SP_SCHEDULER. page rebuilds one row per
 * day from that object, and saveSchedule copies the edited rows back and writes the object out.
 * Actions that leave or redraw the month save first, because the rows are discarded. A batch
 * dialog sends start and step values through mHandler to fill the month at once, and confirming
 * passes today's value to MainActivity.setMaxPuff.
 */
package com.eltaria.vapor.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltaria.vapor.App;
import com.eltaria.vapor.R;
import com.eltaria.vapor.adapter.DayAdapter;
import com.eltaria.vapor.bean.Day;
import com.eltaria.vapor.common.Constants;
import com.eltaria.vapor.common.L;
import com.eltaria.vapor.common.T;
import com.eltaria.vapor.common.TimeUtils;
import com.eltaria.vapor.common.UIHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SchedulerActivity extends BaseActivity {
    private static final String TAG = SchedulerActivity.class.getName();
    private LinearLayout mList;

    DayAdapter mAdapter;
    private List<Day> dayList = new LinkedList<>();
    /**
     * The month on screen. prev and next move it, and page reads it.
     */
    Calendar cal = Calendar.getInstance();
    TextView date;
    /**
     * Keys are TimeUtils.toYYYY_MM_DD dates and values are puff limits. The object stays empty if
     * the stored text is not valid JSON.
     */
    JSONObject schedule = new JSONObject();

    private ImageView prev;
    private Handler mHandler;
    private ImageView next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_scheduler);

        try {
            schedule = new JSONObject(App.getmKV(this).
                    getString(Constants.SP_SCHEDULER, "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        L.d(TAG, "schedule is " + schedule);

        initView();

        // Created after initView runs. The batch button still gets this handler, because it reads
        // mHandler only when clicked.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // arg1 is the first day's value and arg2 the daily increase, so day i gets
                    // arg1 + arg2 * i, capped at 1000. With 100 and 50, day 0 gets 100, day 18
                    // reaches 1000 and later days stay there. The values stay in memory until a
                    // later save.
                    case Constants.SET_PUFF:
                        T.showShort(SchedulerActivity.this, "receive" + msg.arg1 + msg.arg2);
                        Calendar firstC = Calendar.getInstance();
                        Calendar lastC = Calendar.getInstance();
                        firstC.setTime(TimeUtils.getFirstOfthisMonth(cal));
                        lastC.setTime(TimeUtils.getLastOfthisMonth(cal));

                        int i = 0;
                        while (firstC.before(lastC)) {
                            try {
                                int puff = msg.arg1 + msg.arg2 * i++;
                                if (puff > 1000) {
                                    puff = 1000;
                                }
                                schedule.put(TimeUtils.toYYYY_MM_DD(firstC.getTime()), puff);
                            } catch (JSONException e) {
                            }
                            firstC.add(Calendar.DATE, 1);
                        }
                        // Redraws so the rows show the new values.
                        page(cal);

                        break;
                }
            }
        };
    }

    @Override
    protected void initView() {
        // Without the toolbar action, neither the confirm listener nor the back listener is
        // installed.
        if (toolbar_action != null) {
            toolbar_action.setText(R.string.ok);
            toolbar_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SchedulerActivity.this.saveSchedule();
                    // MainActivity receives today's limit, or 0 when today has no entry or a
                    // non-integer one.
                    int val = 0;
                    Calendar cal = Calendar.getInstance();
                    String today = TimeUtils.toYYYY_MM_DD(cal.getTime());
                    if (schedule.has(today)) {
                        try {
                            val = schedule.getInt(today);
                        } catch (JSONException e) {
                        }
                    }
                    MainActivity.setMaxPuff(val);
                    SchedulerActivity.this.finish();
                }
            });
            mBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SchedulerActivity.this.saveSchedule();
                    SchedulerActivity.this.finish();
                }
            });
        }
        date = (TextView) findViewById(R.id.date);

        prev = (ImageView) findViewById(R.id.prev);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Months before the current one cannot be shown: prev does nothing while the
                // displayed year and month equal today's. next has no limit.
                SchedulerActivity.this.saveSchedule();
                Calendar today = Calendar.getInstance();
                if (!TimeUtils.toYYYY_MM(today.getTime()).
                        equals(TimeUtils.toYYYY_MM(cal.getTime()))) {
                    cal.add(Calendar.MONTH, -1);
                    page(cal);
                }
            }
        });
        next = (ImageView) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SchedulerActivity.this.saveSchedule();
                cal.add(Calendar.MONTH, 1);
                page(cal);
            }
        });

        mList = (LinearLayout) findViewById(R.id.mList);
        // Rows go into a LinearLayout rather than a ListView, so page asks the adapter for each
        // view directly.
        mAdapter = new DayAdapter(this, dayList);

        page(cal);

        findViewById(R.id.batchSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showBatchPuffDialog(SchedulerActivity.this,mHandler);
            }
        });

        findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears both the stored text and the in-memory object. Without the second step,
                // the next save would write the old entries back.
                App.getmKV(SchedulerActivity.this).
                        put(Constants.SP_SCHEDULER, "{}").commit();
                schedule = new JSONObject();

                page(cal);
            }
        });
    }

    /**
     * Copies every visible row into the schedule and persists the whole object. Blank, "0" or
     * unreadable rows are skipped, so they keep any value stored before; other values are clamped
     * to 0..1000. Each row's date comes from the tag on its date view.
     */
    private void saveSchedule() {
        for (int i = 0; i < mList.getChildCount(); i++) {
            ViewGroup vg = (ViewGroup) mList.getChildAt(i);
            Date d = (Date) vg.findViewById(R.id.date).getTag();
            try {
                String puffTxt = ((EditText) vg.findViewById(R.id.puff)).getText().toString();
                if (TextUtils.isEmpty(puffTxt) || puffTxt.equals("0"))
                    continue;
                int maxPuff = Integer.parseInt(puffTxt);
                if (maxPuff > 1000)
                    maxPuff = 1000;
                if (maxPuff < 0)
                    maxPuff = 0;
                schedule.put(TimeUtils.toYYYY_MM_DD(d), maxPuff);
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        L.d(TAG, "save schedule" + schedule);
        App.getmKV(this).put(Constants.SP_SCHEDULER, schedule.toString()).commit();
    }


    /**
     * Rebuilds the rows for the month that contains cal. dayList and mList are both emptied first.
     * Then, for each day from the first while it is before the date TimeUtils gives as last, a Day
     * is filled and its view is appended at the matching index i. Days missing from the schedule
     * keep Day's default puffs.
     */
    private void page(Calendar cal) {
        Calendar firstC = Calendar.getInstance();
        Calendar lastC = Calendar.getInstance();
        firstC.setTime(TimeUtils.getFirstOfthisMonth(cal));
        lastC.setTime(TimeUtils.getLastOfthisMonth(cal));
        date.setText(TimeUtils.toYYYY_MM(cal.getTime()));

        dayList.clear();
        mList.removeAllViews();
        int i = 0;
        while (firstC.before(lastC)) {
            Day d = new Day();

            d.time = firstC.getTimeInMillis();
            dayList.add(d);

            String index = TimeUtils.toYYYY_MM_DD(new Date(d.time));
            if (schedule.has(index)) {
                try {
                    d.puffs = schedule.getInt(index);
                } catch (JSONException e) {
                    // A stored value that is not an integer shows as 0.
                    d.puffs = 0;
                }
            }
            L.d(TAG, "day " + d);
            firstC.add(Calendar.DATE, 1);
            mList.addView(mAdapter.getView(i++, null, null));
        }
    }
}
