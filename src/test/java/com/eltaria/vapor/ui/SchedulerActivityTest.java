/*
 * Opens SchedulerActivity from the connected main screen and checks its month-by-month list of
 * daily puff limits. Paging cannot go before the current month, a batch fill ramps and caps the
 * values, and clearing empties both the rows and the saved JSON. Leaving with OK or with back
 * saves the page, and OK also sends today's limit to the device. The open helper taps the main
 * screen's scheduler button and takes the activity it started; puff reads the puff field of the
 * row for a zero-based day.
 */
package com.eltaria.vapor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.eltaria.vapor.App;
import com.eltaria.vapor.R;
import com.eltaria.vapor.common.TimeUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SchedulerActivityTest {

    @Test
    public void pagesFromThisMonthOn() throws Exception {
        SchedulerActivity scheduler = open(Rig.connected());
        Calendar month = Calendar.getInstance();
        String now = TimeUtils.toYYYY_MM(month.getTime());
        // Pressing prev on the current month leaves the title unchanged, so paging never goes back
        // before this month.
        Rig.click(scheduler, R.id.prev);
        assertEquals(now, Rig.text(scheduler, R.id.date));
        // A row beyond int range is skipped when the page is saved.
        puff(scheduler, 0).setText("99999999999");
        // 99999999999 is above Integer.MAX_VALUE (2147483647), yet next must still page and prev
        // must still return to this month.
        Rig.click(scheduler, R.id.next);
        month.set(Calendar.DATE, 1);
        month.add(Calendar.MONTH, 1);
        assertEquals(TimeUtils.toYYYY_MM(month.getTime()), Rig.text(scheduler, R.id.date));
        // The row count must equal the days of the next month, for example 30 when that month is
        // April.
        assertEquals(month.getActualMaximum(Calendar.DATE), ((LinearLayout) scheduler.findViewById(R.id.mList)).getChildCount());
        Rig.click(scheduler, R.id.prev);
        assertEquals(now, Rig.text(scheduler, R.id.date));
    }

    @Test
    public void batchFillIsCappedAtAThousandAndClearEmptiesIt() throws Exception {
        SchedulerActivity scheduler = open(Rig.connected());
        Rig.click(scheduler, R.id.batchSet);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dailyMaxPuff)).setText("100");
        ((EditText) dialog.findViewById(R.id.increasePuff)).setText("50");
        // With 100 and 50, day k gets 100 + 50k: day 0 is 100, day 1 is 150, and day 18 reaches
        // exactly 1000. Day 19 would be 1050 but is held at 1000.
        Rig.dialogButton(R.id.dialogOk);
        assertEquals("100", puff(scheduler, 0).getText().toString());
        assertEquals("150", puff(scheduler, 1).getText().toString());
        assertEquals("1000", puff(scheduler, 18).getText().toString());
        assertEquals("1000", puff(scheduler, 19).getText().toString());

        // With no increase, every day gets the daily max.
        Rig.click(scheduler, R.id.batchSet);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dailyMaxPuff)).setText("200");
        Rig.dialogButton(R.id.dialogOk);
        assertEquals("200", puff(scheduler, 1).getText().toString());

        // Clear sets every row shown to 0 and stores an empty JSON object under sp_scheduler.
        Rig.click(scheduler, R.id.clear);
        assertEquals("0", puff(scheduler, 0).getText().toString());
        assertEquals("{}", App.getmKV(scheduler).getString("sp_scheduler", ""));
    }

    @Test
    public void okSavesAndSendsTodaysLimitAndBackSaves() throws Exception {
        Rig rig = Rig.connected();
        SchedulerActivity scheduler = open(rig);
        // Row 0 is the first of the month, so today's row index is the date minus one.
        int today = Calendar.getInstance().get(Calendar.DATE) - 1;
        puff(scheduler, today).setText("250");
        Rig.click(scheduler, R.id.toolbar_action);
        assertTrue(scheduler.isFinishing());
        // OK sends 250 as a big-endian pair: 0x00FA gives 0 and 0xFA, which prints as -6 as a
        // signed byte. Byte 3 (2) counts those payload bytes.
        assertEquals("[2, 11, 0, 2, 0, -6]", rig.lastFrame());
        assertEquals(250, App.getTodayMaxPuff());

        // The screen is reopened so that back can be tested separately. The saved JSON is keyed by
        // TimeUtils.toYYYY_MM_DD of today and must hold 260.
        scheduler = open(rig);
        puff(scheduler, today).setText("260");
        Rig.click(scheduler, R.id.back);
        assertEquals(260, new JSONObject(App.getmKV(scheduler).getString("sp_scheduler", "{}"))
                .getInt(TimeUtils.toYYYY_MM_DD(Calendar.getInstance().getTime())));
    }

    private static SchedulerActivity open(Rig rig) {
        Rig.click(rig.main, R.id.scheduler_setting);
        return rig.open(SchedulerActivity.class);
    }

    private static EditText puff(SchedulerActivity scheduler, int day) {
        ViewGroup row = (ViewGroup) ((LinearLayout) scheduler.findViewById(R.id.mList)).getChildAt(day);
        return (EditText) row.findViewById(R.id.puff);
    }
}
