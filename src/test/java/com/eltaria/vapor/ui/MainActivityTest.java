/*
 * Drives MainActivity against the Vaporizer that Rig links: each test acts on a view or dialog,
 * lets the main looper run, then checks the frames the device received, the labels and the KV
 * store. Frames follow the layout pinned in RulesTest: op first (3 read, 2 write), then CMD1,
 * CMD2, the data length, and data from index 4.
 */
package com.eltaria.vapor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eltaria.vapor.App;
import com.eltaria.vapor.R;
import com.eltaria.vapor.common.KV;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void connectsAndShowsTheReadAllAnswer() throws Exception {
        Rig rig = Rig.connected();
        assertTrue(ShadowToast.showedToast("Connected"));
        // The notifications on the read characteristic were turned on at the device.
        assertTrue(ShadowToast.showedToast("Indication state changed!"));
        // The READ_ALL read, sent with CMD2 of 1 and no data.
        assertEquals("[3, 20, 1, 0]", rig.lastFrame());
        assertEquals("150", Rig.text(rig.main, R.id.todayMaxPuff));
        assertEquals("3", Rig.text(rig.main, R.id.todayPuff));
        // The device reports its unit, C, and the unit label follows it.
        assertEquals("℃", Rig.text(rig.main, R.id.tempUnit));
        // The 60 stored below is the limit that Rig.connected passes by default.
        assertEquals(150, App.getTodayMaxPuff());
        KV kv = App.getmKV(rig.main);
        assertEquals(60, kv.getInt("power_limit", 0));
        assertEquals(60, kv.getInt("device_quick_power", 0));
        assertEquals(20, kv.getInt("alert_percent", 0));
        assertEquals(3, kv.getInt("font", 0));
        assertEquals(R.drawable.battery80, iconOf(rig.main));
    }

    @Test
    public void reconnectsAfterADropAndGoesBackToScanWhenTheReconnectTimesOut() throws Exception {
        Rig rig = Rig.connected();
        // One second after the drop, the app has relinked and sent READ_ALL again, so the device
        // holds just two frames and the progress dialog is hidden.
        rig.vaporizer.dropLink();
        Rig.idle(1);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        assertEquals(2, rig.vaporizer.frames.size());
        assertEquals("[3, 20, 1, 0]", rig.lastFrame());

        // With the device off, the dialog shows again; ten more seconds pass the reconnect timeout
        // and send the user back to the scan screen.
        rig.vaporizer.switchOff();
        Rig.idle(1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Rig.idle(10);
        rig.started(ScanActivity.class);
        assertEquals("Connection timed out", ShadowToast.getTextOfLatestToast());
        assertTrue(rig.main.isFinishing());
    }

    @Test
    public void backReturnsToScanAndLeavingSendsDisconnect() throws Exception {
        Rig rig = Rig.connected();
        Rig.click(rig.main, R.id.back);
        rig.started(ScanActivity.class);
        // Teardown sends a write with CMD1 23 and three 0xFE bytes; getServices then gives null,
        // as IBle does for an address that is not connected.
        rig.mainController.pause().stop().destroy();
        Rig.idle(1);
        assertEquals("[2, 23, 0, 3, -2, -2, -2]", rig.lastFrame());
        assertNull(((App) rig.app).getIBle().getServices(Rig.ADDRESS));
    }

    @Test
    public void puffStartStopAndRecordPackets() throws Exception {
        Rig rig = Rig.connected();
        rig.vaporizer.puff(2);
        Rig.idle(0);
        // Puff start shows 1.2 and the 60 set on connect.
        assertEquals("1.2", Rig.text(rig.main, R.id.vaporVal));
        assertEquals("60", Rig.text(rig.main, R.id.powerVal));
        // Sleeps 1.5 s of real time, besides the looper time idle gives, before the elapsed label
        // is checked against 00s.
        Thread.sleep(1500);
        Rig.idle(0);
        assertNotEquals("00s", Rig.text(rig.main, R.id.time));

        Rig.idle(2);
        // After the puff ends, one log is stored and the day's count goes from 3 to 4, both on
        // screen and under today_puffs.
        assertEquals(1, new JSONArray(App.getmKV(rig.main).getString("sp_smoke_log", "[]")).length());
        assertEquals("4", Rig.text(rig.main, R.id.todayPuff));
        assertEquals(4, App.getmKV(rig.main).getInt("today_puffs", 0));

        rig.vaporizer.record(412, 15);
        Rig.idle(0);
        // The record's 412 shows divided by 100.
        assertEquals("4.12", Rig.text(rig.main, R.id.voltageVal));
        assertEquals(R.drawable.battery_warn, iconOf(rig.main));

        // A packet that is not 18 bytes long is ignored.
        Intent shortPacket = new Intent("com.landatia.sdk.ble.characteristic_changed")
                .putExtra("ADDRESS", Rig.ADDRESS)
                .putExtra("VALUE", new byte[]{3, 0x15, 0, 13, 0x01, (byte) 0xA4, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // Seventeen bytes, one short of a frame, so voltage and icon must stay as they were.
        rig.app.sendBroadcast(shortPacket);
        Rig.idle(0);
        assertEquals("4.12", Rig.text(rig.main, R.id.voltageVal));
        assertEquals(R.drawable.battery_warn, iconOf(rig.main));
    }

    @Test
    public void quickPowerDialogSendsOutputPower() throws Exception {
        Rig rig = Rig.connected();
        Rig.click(rig.main, R.id.powerSet);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.powerSeek)).setProgress(45);
        // Progress 45 comes out as 50 in the frame, the label and both stored keys, and OK closes
        // the dialog.
        assertFalse(Rig.dialogButton(R.id.dialogOk).isShowing());
        // Write, CMD1 4, no CMD2, one data byte: 50.
        assertEquals("[2, 4, 0, 1, 50]", rig.lastFrame());
        assertEquals("50", Rig.text(rig.main, R.id.powerVal));
        assertEquals(50, App.getmKV(rig.main).getInt("power_limit", 0));
        assertEquals(50, App.getmKV(rig.main).getInt("device_quick_power", 0));
    }

    @Test
    public void quickTemperatureDialogSendsInTheDevicesUnit() throws Exception {
        // The device reports its limit in F, 392, which is stored as 200 C.
        Rig rig = Rig.connected(1, 0, 392);
        // (392 − 32) / 1.8 = 200.
        assertEquals(200, App.getmKV(rig.main).getInt("ni_limit", 0));
        Rig.click(rig.main, R.id.tempSet);
        // OK sends the stored 200 C for a Fahrenheit device: unit byte 0, then 392 big-endian as
        // 1, -120 (1 × 256 + 136, where 136 is -120 as a signed byte).
        Rig.dialogButton(R.id.dialogOk);
        // 200 C shows and goes out as 392 F; the limit is stored in C.
        assertEquals("[2, 2, 0, 3, 0, 1, -120]", rig.lastFrame());
        assertEquals("392", Rig.text(rig.main, R.id.tempVal));
        assertEquals(200, App.getmKV(rig.main).getInt("ni_limit", 0));

        App.getmKV(rig.main).put("device_temp_unit", 1).commit();
        Rig.click(rig.main, R.id.tempSet);
        Rig.dialogButton(R.id.dialogOk);
        // With unit 1 the value goes out as stored, 200 being 0, -56.
        assertEquals("[2, 2, 0, 3, 1, 0, -56]", rig.lastFrame());

        // In power mode there is no temperature to set.
        App.getmKV(rig.main).put("device_model_type", 2).commit();
        Dialog last = ShadowDialog.getLatestDialog();
        Rig.click(rig.main, R.id.tempSet);
        // The latest dialog is still the earlier one, so the click built none.
        assertEquals(last, ShadowDialog.getLatestDialog());
    }

    @Test
    public void modePickOpensThePowerScreenWhichSendsPowerMode() throws Exception {
        Rig rig = Rig.connected();
        pickMode(rig, "2");
        VaporPowerSettingActivity power = rig.open(VaporPowerSettingActivity.class);
        Rig.click(power, R.id.soft);
        assertEquals("25W", Rig.text(power, R.id.powerData));
        Rig.click(power, R.id.toolbar_action);
        assertTrue(power.isFinishing());
        // CMD2 is the picked mode, 2, and the first data byte is the 25 W that soft chose.
        assertEquals("[2, 12, 2, 2, 25, 5]", rig.lastFrame());
        assertEquals(25, App.getmKV(rig.main).getInt("power_limit", 0));
    }

    @Test
    public void modePickOpensTheTemperatureScreenWhichSendsItsMode() throws Exception {
        Rig rig = Rig.connected();
        pickMode(rig, "3");
        VaporTempSettingActivity temp = rig.open(VaporTempSettingActivity.class);
        Rig.click(temp, R.id.hard);
        assertEquals("280℃", Rig.text(temp, R.id.tempData));
        Rig.click(temp, R.id.toolbar_action);
        // unit C, 280, SS work time 8 s from the device, SS power default 50 W
        assertEquals("[2, 12, 3, 5, 1, 1, 24, 8, 50]", rig.lastFrame());
        // The 280 that hard chose is stored under ss_limit, and the main screen's label turns to
        // SS.
        assertEquals(280, App.getmKV(rig.main).getInt("ss_limit", 0));
        assertEquals("SS(Ω)", Rig.text(rig.main, R.id.vaporTxt));
    }

    @Test
    public void todaysMaxPuffsGoesToTheDeviceAndTheScheduler() throws Exception {
        Rig rig = Rig.connected();
        Rig.click(rig.main, R.id.setTodayMaxPuff);
        EditText puff = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.puff);
        int sent = rig.vaporizer.frames.size();
        // With the field empty, OK keeps the dialog open and sends nothing.
        assertTrue(Rig.dialogButton(R.id.dialogOk).isShowing());
        assertEquals(sent, rig.vaporizer.frames.size());

        puff.setText("300");
        assertFalse(Rig.dialogButton(R.id.dialogOk).isShowing());
        // 300 goes out big-endian as 1, 44 (1 × 256 + 44).
        assertEquals("[2, 11, 0, 2, 1, 44]", rig.lastFrame());
        assertEquals("300", Rig.text(rig.main, R.id.todayMaxPuff));
        assertEquals(300, App.getTodayMaxPuff());

        // A number beyond int range is held to 1000.
        Rig.click(rig.main, R.id.setTodayMaxPuff);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.puff)).setText("99999999999");
        assertFalse(Rig.dialogButton(R.id.dialogOk).isShowing());
        // 1000 is 3 × 256 + 232, and 232 as a signed byte is -24.
        assertEquals("[2, 11, 0, 2, 3, -24]", rig.lastFrame());
    }

    private static void pickMode(Rig rig, String tag) {
        Rig.click(rig.main, R.id.vapor_setting);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RadioGroup modes = (RadioGroup) dialog.findViewById(R.id.radio);
        // Clicks the mode's radio button by its tag; the pick alone must close the dialog.
        modes.findViewWithTag(tag).performClick();
        assertFalse(dialog.isShowing());
    }

    private static int iconOf(MainActivity main) {
        // The battery icon is the left compound drawable of the percent label.
        return shadowOf(((TextView) main.findViewById(R.id.percent)).getCompoundDrawables()[0]).getCreatedFromResId();
    }
}
