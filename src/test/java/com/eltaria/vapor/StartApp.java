package com.eltaria.vapor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.Vaporizer;

/**
 * Starts the app with Robolectric as its host and the stand-in vaporizer in range, and prints what
 * the scan screen lists. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * The host's part: Bluetooth LE on. Robolectric creates BleService for App's bindService
     * (robolectric.bindRealServices in the pom) when the main looper runs.
     */
    public static Application host() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /** Opens the launcher activity as Android would, and lets the 500 ms start and the scan run. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Application app) throws ClassNotFoundException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    @Test
    public void start() throws Exception {
        Application app = host();
        new Vaporizer("VAPOR-01", "C0:FF:EE:00:00:01", 0xfff1, 0xfff2, 0x5301).switchOn();
        Activity scan = launch(app);
        ListView list = (ListView) scan.findViewById(R.id.mList);
        System.out.println(scan.getClass().getSimpleName() + " lists " + list.getCount() + " device(s):");
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.deviceName)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.deviceAddress)).getText());
        }
    }
}
