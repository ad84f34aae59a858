/*
 * Drives ScanActivity under Robolectric and checks the scan screen. The tests cover which
 * advertisements get listed and what they store, how long a scan runs and what restarts it, and
 * what a tap on a device opens. They also check how the screen closes when Bluetooth is missing,
 * switched off or lacks LE, and how getTscen walks a raw advertising record. Each test builds its
 * own state through Rig or StartApp. The scanCallbacks helper reads the shadow adapter's
 * registered LE callbacks, so the tests treat an empty set as no scan running.
 */
package com.eltaria.vapor.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.eltaria.vapor.App;
import com.eltaria.vapor.R;
import com.eltaria.vapor.StartApp;
import com.eltaria.vapor.common.KV;
import com.eltaria.vapor.service.LogoService;
import com.eltaria.vapor.widget.ptr.PtrFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubs.Vaporizer;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Test
    public void listsATscenDeviceOnceAndStoresWhatItAdvertises() throws Exception {
        Rig rig = Rig.scanning(0x5401);
        // Idling three seconds lets the advertiser report more than once, yet the list must still
        // hold a single row, and the flipper must have moved to child 1.
        Rig.idle(3);
        ListView list = (ListView) rig.scan.findViewById(R.id.mList);
        assertEquals(1, list.getCount());
        assertEquals(1, ((ViewFlipper) rig.scan.findViewById(R.id.mFlipper)).getDisplayedChild());
        // The expected company id is the hex text of the value given to Rig.scanning, so 0x5401
        // must come back as the string 5401.
        KV kv = new KV(rig.app, Rig.NAME, Context.MODE_PRIVATE);
        assertEquals("FFF1", kv.getString("uuid_write", ""));
        assertEquals("FFF2", kv.getString("uuid_read", ""));
        assertEquals("5401", kv.getString("company_id", ""));

        // Another device whose manufacturer data lacks the signature is not listed.
        byte[] record = rig.vaporizer.scanRecord();
        // Offset 17 is where the scan record holds its five-byte TSCEN signature inside the
        // manufacturer data. Overwriting it with OTHER gives a record that differs only in that
        // signature, and it is fed to every registered callback under a new address.
        System.arraycopy("OTHER".getBytes(), 0, record, 17, 5);
        for (BluetoothAdapter.LeScanCallback cb : scanCallbacks()) {
            cb.onLeScan(ShadowBluetoothDevice.newInstance("C0:FF:EE:00:00:02"), -70, record);
        }
        // Idling for zero seconds still runs whatever is already due, so any list update caused by
        // the foreign record would land before the count is checked.
        Rig.idle(0);
        assertEquals(1, list.getCount());
    }

    @Test
    public void scanStopsAfterTenSecondsAndRescansOnTab1AndOnAPull() throws Exception {
        Rig rig = Rig.scanning(0x5301);
        Rig.idle(9);
        // No registered LE callback after this idle means the first scan has already stopped by
        // itself.
        assertTrue(scanCallbacks().isEmpty());
        // Going to the about page (child 2) and back through tab1 shows that tab1 both returns the
        // flipper to child 0 and registers a new scan.
        Rig.click(rig.scan, R.id.about);
        assertEquals(2, ((ViewFlipper) rig.scan.findViewById(R.id.mFlipper)).getDisplayedChild());
        rig.scan.findViewById(R.id.tab1).performClick();
        assertEquals(0, ((ViewFlipper) rig.scan.findViewById(R.id.mFlipper)).getDisplayedChild());
        assertFalse(scanCallbacks().isEmpty());
        // A rescan 5 s in runs its own full ten seconds.
        Rig.idle(5);
        // This click comes 5 s into the rescan. At 11 s the earlier rescan's ten seconds are over
        // but scanning goes on, and at 15 s, ten after this click, it has stopped. So the test
        // expects this click to restart the ten-second count.
        rig.scan.findViewById(R.id.tab1).performClick();
        Rig.idle(6);
        assertFalse(scanCallbacks().isEmpty());
        Rig.idle(4);
        assertTrue(scanCallbacks().isEmpty());

        PtrFrameLayout ptr = (PtrFrameLayout) rig.scan.findViewById(R.id.ptr);
        View list = rig.scan.findViewById(R.id.mList);
        // A pull of 10 is too short to refresh: no scan starts and the list stays at top 0. A pull
        // of 600 starts a scan and pushes the list down while it runs. Once its ten seconds end,
        // the list is back at 0, so the refresh closes together with the scan.
        Rig.pull(ptr, 10);
        assertTrue(scanCallbacks().isEmpty());
        assertEquals(0, list.getTop());
        Rig.pull(ptr, 600);
        assertFalse(scanCallbacks().isEmpty());
        assertTrue(list.getTop() > 0);
        Rig.idle(10);
        assertTrue(scanCallbacks().isEmpty());
        assertEquals(0, list.getTop());

        // A screen paused within 500 ms of its resume starts no scan.
        Intent launcher = rig.app.getPackageManager().getLaunchIntentForPackage(rig.app.getPackageName());
        // A second ScanActivity is started from the launcher intent and paused straight after
        // setup, far inside 500 ms of its resume.
        Robolectric.buildActivity(ScanActivity.class, launcher).setup().pause();
        Rig.idle(1);
        assertTrue(scanCallbacks().isEmpty());
    }

    @Test
    public void aTapOpensTheMainScreenWithTheDevicesUuidsAndFetchesItsLogo() throws Exception {
        Rig rig = Rig.scanning(0x5301);
        // Clicking row 0 must start MainActivity with the device's name and address as extras. It
        // must also set the app-wide UUIDs from the advertised 16-bit values FFF1 and FFF2,
        // expanded on the Bluetooth base UUID, start LogoService and finish the scan screen.
        shadowOf((ListView) rig.scan.findViewById(R.id.mList)).performItemClick(0);
        Intent main = rig.started(MainActivity.class);
        assertEquals(Rig.NAME, main.getStringExtra("DEVICE_NAME"));
        assertEquals(Rig.ADDRESS, main.getStringExtra("DEVICE_ADDRESS"));
        assertEquals(Vaporizer.uuid16(0xfff1), App.WRITE_UUID);
        assertEquals(Vaporizer.uuid16(0xfff2), App.READ_UUID);
        assertTrue(shadowOf(rig.app).getAllStartedServices().stream()
                .anyMatch(i -> LogoService.class.getName().equals(i.getComponent().getClassName())));
        assertTrue(rig.scan.isFinishing());
    }

    @Test
    public void withoutAnAdapterTheScreenCloses() throws Exception {
        StartApp.host();
        // With Bluetooth reported unsupported, Robolectric gives no default adapter, so the launch
        // must end in the toast and in finishing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Activity scan = StartApp.launch(RuntimeEnvironment.getApplication());
        assertTrue(scan.isFinishing());
        assertTrue(ShadowToast.showedToast("Bluetooth is not supported"));
    }

    @Test
    public void withBluetoothOffItAsksToTurnItOnAndClosesOnARefusal() throws Exception {
        StartApp.host();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity scan = StartApp.launch(RuntimeEnvironment.getApplication());
        // The request to enable Bluetooth is started for a result. Answering it with
        // RESULT_CANCELED must close the screen.
        Intent ask = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(scan).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(scan.isFinishing());
    }

    @Test
    public void withoutBleTheScanReportsItAndTheScreenCloses() throws Exception {
        shadowOf(StartApp.host().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Activity scan = StartApp.launch(RuntimeEnvironment.getApplication());
        assertTrue(scan.isFinishing());
        assertTrue(ShadowToast.showedToast("Bluetooth LE is not supported"));
    }

    @Test
    public void getTscenReturnsTheFirstManufacturerPayload() throws Exception {
        StartApp.host();
        // Each structure is a length byte followed by that many bytes, the first of which is its
        // type. Here come flags (2,1,6), then a type 0xFF structure of length 4 whose three
        // payload bytes 7,8,9 are returned, then a name (2,9,65).
        byte[] withData = {2, 1, 6, 4, (byte) 0xFF, 7, 8, 9, 2, 9, 65};
        assertArrayEquals(new byte[]{7, 8, 9}, ScanActivity.getTscen(withData));
        // This record holds only flags, a one-letter name and zero padding, with no 0xFF
        // structure, so the result is null.
        assertNull(ScanActivity.getTscen(new byte[]{2, 1, 6, 2, 9, 65, 0, 0}));
        // A structure longer than the record is skipped, and the broken rest ends in a toast.
        assertNull(ScanActivity.getTscen(new byte[]{5, (byte) 0xFF, 1}));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("parse error"));
        // A length byte of 0xFF is 255, past the end, not a step back.
        FutureTask<byte[]> parse = new FutureTask<>(() -> ScanActivity.getTscen(new byte[]{(byte) 0xFF, 1, 2}));
        // The parse runs on a daemon thread and is awaited for at most five seconds. A hang then
        // fails with a timeout instead of stalling the run, and the stuck thread cannot keep the
        // JVM alive.
        Thread parser = new Thread(parse);
        parser.setDaemon(true);
        parser.start();
        assertNull(parse.get(5, TimeUnit.SECONDS));
    }

    /**
     * A started LE scan shows up here as a registered callback; stopping it removes that callback.
     */
    private static java.util.Set<BluetoothAdapter.LeScanCallback> scanCallbacks() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks();
    }
}
