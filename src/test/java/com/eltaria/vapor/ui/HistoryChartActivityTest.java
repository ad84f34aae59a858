/*
 * Walks the history screen over the logs kept as JSON in sp_smoke_log: a puff logged while
 * connected, an extra log written straight into the store, day paging, a sync that asks the device
 * for its logs, and clearing.
 */
package com.eltaria.vapor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.eltaria.vapor.App;
import com.eltaria.vapor.R;
import com.eltaria.vapor.bean.SmokeLog;
import com.eltaria.vapor.common.TimeUtils;
import com.eltaria.vapor.widget.ptr.PtrFrameLayout;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HistoryChartActivityTest {

    @Test
    public void showsTheDaysLogsInTimeOrderPagesClearsAndSyncs() throws Exception {
        Rig rig = Rig.connected();
        rig.vaporizer.puff(1);
        // 1.5 s of looper time lets the puff finish and be logged before the screen opens.
        Rig.idle(1.5);
        // Unit 0 is Fahrenheit in the app's store, which is why the row below shows ℉.
        App.getmKV(rig.main).put("device_temp_unit", 0).commit();
        Rig.click(rig.main, R.id.history);
        HistoryChartActivity history = rig.open(HistoryChartActivity.class);
        ListView list = (ListView) history.findViewById(R.id.mList);
        assertEquals(1, list.getCount());
        assertTrue(Rig.text(history, R.id.date).equals(TimeUtils.toYYYY_MM_DD(new Date())));

        // Logs stored out of order come back sorted by time, on a pull that rereads them.
        JSONArray logs = new JSONArray(App.getmKV(history).getString("sp_smoke_log", "[]"));
        long log = ((SmokeLog) list.getItemAtPosition(0)).time;
        // Appended after the newer entry, so only a sorted reread lists it first.
        logs.put(logAt(log - 60000));
        App.getmKV(history).put("sp_smoke_log", logs.toString()).commit();
        Rig.pull((PtrFrameLayout) history.findViewById(R.id.ptr), 600);
        assertEquals(2, list.getCount());
        assertEquals(log - 60000, ((SmokeLog) list.getItemAtPosition(0)).time);
        assertEquals(log, ((SmokeLog) list.getItemAtPosition(1)).time);
        // A TI puff logged at 220 C shows in the device's unit, F.
        TextView detail = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.detail);
        // 220 × 1.8 + 32 = 428.
        assertTrue(detail.getText().toString().contains("℉428"));

        // Paging back one day leaves no rows; paging forward again shows both.
        Rig.click(history, R.id.prev);
        assertEquals(0, list.getCount());
        Rig.click(history, R.id.next);
        assertEquals(2, list.getCount());

        Rig.click(history, R.id.sync);
        assertEquals("[3, 22, 0, 0]", rig.lastFrame());
        // The device answers with its one logged puff, which is stored again and counted.
        assertEquals(3, new JSONArray(App.getmKV(history).getString("sp_smoke_log", "[]")).length());
        // 5 is the 3 reported at connect, plus the puff made above, plus the synced log.
        assertEquals("5", Rig.text(rig.main, R.id.todayPuff));

        Rig.click(history, R.id.clear);
        assertEquals(0, list.getCount());
        // Clearing removes the key itself, not just its entries.
        assertFalse(App.getmKV(history).contains("sp_smoke_log"));
    }

    private static String logAt(long time) {
        SmokeLog log = new SmokeLog();
        log.time = time;
        log.outputMode = 0;
        log.temp = 220;
        return new Gson().toJson(log);
    }
}
