package com.eltaria.vapor.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.eltaria.vapor.R;
import com.eltaria.vapor.StartApp;

import com.eltaria.vapor.widget.CustomDialog;
import com.eltaria.vapor.widget.ptr.PtrFrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import stubs.Vaporizer;

/**
 * The app as a user drives it: started by the host, the stand-in vaporizer in range.
 */
public class Rig {
    public static final String NAME = "VAPOR-01";
    static final String ADDRESS = "C0:FF:EE:00:00:01";

    public Application app;
    public Vaporizer vaporizer;
    public ScanActivity scan;
    MainActivity main;
    ActivityController<MainActivity> mainController;

    /** The scan screen, after the first scan has seen the vaporizer. */
    public static Rig scanning(int companyId) throws Exception {
        Rig rig = new Rig();
        rig.app = StartApp.host();
        rig.vaporizer = new Vaporizer(NAME, ADDRESS, 0xfff1, 0xfff2, companyId);
        rig.vaporizer.switchOn();
        rig.scan = (ScanActivity) StartApp.launch(rig.app);
        return rig;
    }

    /** The main screen, linked to the vaporizer and showing its READ_ALL answer. */
    static Rig connected() throws Exception {
        return connected(2, 1, 60);
    }

    /** Linked to a vaporizer in the given output mode, unit and limit. */
    static Rig connected(int outputMode, int unit, int limit) throws Exception {
        Rig rig = scanning(0x5301);
        rig.vaporizer.outputMode = outputMode;
        rig.vaporizer.unit = unit;
        rig.vaporizer.limit = limit;
        shadowOf((ListView) rig.scan.findViewById(R.id.mList)).performItemClick(0);
        rig.mainController = Robolectric.buildActivity(MainActivity.class, rig.started(MainActivity.class)).setup();
        rig.main = rig.mainController.get();
        idle(1);
        return rig;
    }

    public static void idle(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /** The intent of the screen the app started next, checked to be the expected one. */
    Intent started(Class<? extends Activity> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the screen the app started next. */
    public <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls, started(cls)).setup().get();
    }

    /** Clicks a view, then lets the main looper run past the app's 200 ms write delay. */
    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle(1);
    }

    /** Clicks a button of the dialog on show. */
    static CustomDialog dialogButton(int id) {
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        idle(1);
        return dialog;
    }

    /** The last frame the vaporizer received, without its trailing zeros after the data. */
    String lastFrame() {
        byte[] f = vaporizer.frames.get(vaporizer.frames.size() - 1);
        return Arrays.toString(Arrays.copyOf(f, 4 + Math.min(f[3], 13)));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A downward drag of the given distance on a pull-to-refresh layout, then release. */
    public static void pull(PtrFrameLayout ptr, int distance) {
        long t = SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 10 + distance / 2, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 10 + distance, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 10 + distance, 0));
        Rig.idle(0);
    }
}
