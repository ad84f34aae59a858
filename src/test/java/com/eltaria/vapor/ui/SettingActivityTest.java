/*
 * Opens SettingActivity from the connected main screen and checks each setting's dialog against
 * what is stored, shown and written to the device. Sent frames are read back from the rig's
 * vaporizer. In each frame, byte 1 names the command and byte 3 counts the payload bytes that
 * follow, as in [2, 15, 0, 1, 30]. The open helper taps the main screen's setting button and takes
 * the activity it started; seek finds the slider in the latest dialog.
 */
package com.eltaria.vapor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.eltaria.vapor.App;
import com.eltaria.vapor.R;
import com.eltaria.vapor.widget.SeekView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void deviceNameOfAtMostTwelveBytesIsSent() throws Exception {
        Rig rig = Rig.connected();
        SettingActivity settings = open(rig);
        assertEquals(Rig.NAME, Rig.text(settings, R.id.setName));
        Rig.click(settings, R.id.setName);
        EditText name = (EditText) ((FrameLayout) ShadowDialog.getLatestDialog().findViewById(R.id.dialogContent)).getChildAt(0);
        // The frame count taken before editing shows that a refused name sends nothing.
        int sent = rig.vaporizer.frames.size();
        // Thirteen ASCII bytes is one over the limit: OK keeps the dialog open, shows the too long
        // toast and writes no frame.
        name.setText("ABCDEFGHIJKLM");
        assertTrue(Rig.dialogButton(R.id.dialogOk).isShowing());
        assertEquals("too long", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, rig.vaporizer.frames.size());
        name.setText("NEWNAME");
        assertFalse(Rig.dialogButton(R.id.dialogOk).isShowing());
        // Seven bytes pass. The frame carries command 13, length 7 and the ASCII codes of NEWNAME
        // (78 is N), and the row then shows the new name.
        assertEquals("[2, 13, 0, 7, 78, 69, 87, 78, 65, 77, 69]", rig.lastFrame());
        assertEquals("NEWNAME", Rig.text(settings, R.id.setName));

        // Cancel closes the dialog and sends nothing.
        Rig.click(settings, R.id.setName);
        assertFalse(Rig.dialogButton(R.id.dialogCancel).isShowing());
        // sent + 1 counts only the NEWNAME frame.
        assertEquals(sent + 1, rig.vaporizer.frames.size());
    }

    @Test
    public void unitBatteryAlertTimeoutAndClock() throws Exception {
        Rig rig = Rig.connected();
        SettingActivity settings = open(rig);
        Rig.click(settings, R.id.setUnit);
        ((RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.radio)).findViewWithTag("0").performClick();
        // The radio tagged 0 picks Fahrenheit. One idle second lets the change reach the main
        // screen's unit label as well, and 0 is stored as device_temp_unit.
        Rig.idle(1);
        assertEquals("℉", Rig.text(settings, R.id.setUnit));
        assertEquals("℉", Rig.text(rig.main, R.id.tempUnit));
        assertEquals(0, App.getmKV(settings).getInt("device_temp_unit", 1));

        Rig.click(settings, R.id.batAlert);
        seek().setProgress(20);
        Rig.dialogButton(R.id.dialogOk);
        // Slider progress 20 is sent and shown as 30, so the alert percent is progress plus 10.
        assertEquals("[2, 15, 0, 1, 30]", rig.lastFrame());
        assertEquals("30%", Rig.text(settings, R.id.batAlert));

        Rig.click(settings, R.id.setTimeOut);
        seek().setProgress(10);
        Rig.dialogButton(R.id.dialogOk);
        // Progress 10 gives a timeout of 15, which is progress plus 5. It is sent as command 5 and
        // stored as device_timeout.
        assertEquals("[2, 5, 0, 1, 15]", rig.lastFrame());
        assertEquals(15, App.getmKV(settings).getInt("device_timeout", 0));

        Rig.click(settings, R.id.setTime);
        Dialog clock = ShadowDialog.getLatestDialog();
        ((DatePicker) clock.findViewById(R.id.datePicker)).updateDate(2027, 2, 4);
        TimePicker time = (TimePicker) clock.findViewById(R.id.timePicker);
        time.setHour(5);
        time.setMinute(6);
        Rig.dialogButton(R.id.dialogOk);
        // DatePicker months are zero-based, so month 2 goes out as 3. The frame holds the year
        // less 2000, then month, day, hour and minute. The seconds byte follows the clock, so only
        // the prefix is checked.
        assertTrue(rig.lastFrame().startsWith("[2, 16, 0, 6, 27, 3, 4, 5, 6, "));
        assertTrue(Rig.text(settings, R.id.setTime).startsWith("2027-03-04 05:06:"));

        // Two commands sent within 200 ms both go out, each with its own frame.
        int sent = rig.vaporizer.frames.size();
        MainActivity.setTime(System.currentTimeMillis());
        MainActivity.setScreen();
        Rig.idle(1);
        // Command 16 is the clock frame and 24 the screen frame, as the other frames in these
        // tests show, and they must arrive in call order.
        assertEquals(16, rig.vaporizer.frames.get(sent)[1]);
        assertEquals(24, rig.vaporizer.frames.get(sent + 1)[1]);
    }

    @Test
    public void screenSettingsKeepOffTimeNotBelowDarkTimeAndVersionShows() throws Exception {
        Rig rig = Rig.connected();
        SettingActivity settings = open(rig);
        Rig.click(settings, R.id.setSceen);
        Dialog screen = ShadowDialog.getLatestDialog();
        // The dialog must open on font 3, the value in the rig vaporizer's font field.
        assertEquals("Font 3", ((android.widget.TextView) screen.findViewById(R.id.colorTxt)).getText().toString());
        // Dragging the dark time past the off time pushes the off time up with it.
        ((SeekView) screen.findViewById(R.id.setDarkTime)).seekBar.setProgress(30 - 5);
        // These seek views add 5 to the slider progress, so progress 25 means 30 and progress 13
        // means 18.
        assertEquals(30, ((SeekView) screen.findViewById(R.id.setOffTime)).getCurrent());
        // Dragging the off time below the dark time pulls the dark time down with it.
        ((SeekView) screen.findViewById(R.id.setOffTime)).seekBar.setProgress(18 - 5);
        Rig.dialogButton(R.id.dialogOk);
        // The five payload bytes are brightness 80, dark time 18, off time 18, background 2 and
        // font 3. Dark and off time are equal after the pull-down.
        assertEquals("[2, 24, 0, 5, 80, 18, 18, 2, 3]", rig.lastFrame());

        Rig.click(settings, R.id.version);
        // The version row opens VersionActivity, which must show Version 1.0.
        assertEquals("Version 1.0", Rig.text(rig.open(VersionActivity.class), R.id.version));
    }

    private static SettingActivity open(Rig rig) {
        Rig.click(rig.main, R.id.setting);
        return rig.open(SettingActivity.class);
    }

    private static SeekBar seek() {
        return (SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.powerSeek);
    }
}
