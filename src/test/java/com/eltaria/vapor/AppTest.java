/*
 * Checks App's static helpers under Robolectric: the BLE binding made when the host starts, the
 * count an event records, Celsius/Fahrenheit conversion, and today's puff limit kept as a JSON
 * scheduler entry in the key-value store.
 */
package com.eltaria.vapor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.eltaria.vapor.ui.Rig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startBindsBleService() {
        App app = (App) StartApp.host();
        assertTrue(app.getIBle().adapterEnabled());
    }

    @Test
    public void analyticsRunWithNoKey() throws Exception {
        Rig rig = Rig.scanning(0x5301);
        HashMap<String, String> event = new HashMap<>();
        // onEvent writes the passed count into the caller's map as a string under "__ct__".
        App.onEvent(rig.app, "2", event, 7);
        assertEquals("7", event.get("__ct__"));
        rig.scan.finish();
        Rig.idle(1);
    }

    @Test
    public void convertsTemperatures() {
        // cent2F rounds rather than truncates: 37 × 1.8 + 32 = 98.6 gives 99.
        assertEquals(99, App.cent2F(37));
        assertEquals(212, App.cent2F(100));
        assertEquals(37, App.F2cent(99));
        assertEquals(200, App.F2cent(392));
    }

    @Test
    public void storesTodaysMaxPuffInTheScheduler() throws Exception {
        App app = (App) StartApp.host();
        App.setmKV(app, "device", Context.MODE_PRIVATE);
        assertEquals(0, App.getTodayMaxPuff());
        App.saveTodayMaxPuff(120);
        App.saveTodayMaxPuff(80);
        assertEquals(80, App.getTodayMaxPuff());
        // Two saves leave a single key in sp_scheduler, with the later value in place of the
        // earlier.
        assertEquals(1, new JSONObject(App.getmKV(app).getString("sp_scheduler", "")).length());
        App.getmKV(app).put("sp_scheduler", "not json").commit();
        // Scheduler text that is not JSON reads back as 0 instead of throwing.
        assertEquals(0, App.getTodayMaxPuff());
    }
}
