/*
 * Drives LogoService after a device pick on the scan screen: a LogoServer serves files from a
 * temporary folder, the service saves the one for the stored company id into the app's files
 * directory, and the screens then draw the logo resource tied to that company. Each test starts
 * its own server and stops it afterwards.
 */
package com.eltaria.vapor.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.eltaria.vapor.App;
import com.eltaria.vapor.R;
import com.eltaria.vapor.ui.MainActivity;
import com.eltaria.vapor.ui.Rig;
import com.eltaria.vapor.ui.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import stubs.LogoServer;

@RunWith(RobolectricTestRunner.class)
public class LogoServiceTest {
    @Rule
    public TemporaryFolder logos = new TemporaryFolder();
    private LogoServer server;
    private final byte[] logo = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    @Before
    public void serveLogos() throws Exception {
        // The served name is the company id in hex plus .png, so 0x5301 finds this file and 0x5501
        // finds none.
        Files.write(new File(logos.getRoot(), "5301.png").toPath(), logo);
        server = new LogoServer(logos.getRoot(), LogoServer.PORT);
    }

    @After
    public void stopServer() {
        // Frees LogoServer.PORT for the next test's server.
        server.stop();
    }

    @Test
    public void pickingADeviceDownloadsItsCompanyLogoAndRefreshesTheTitleLogo() throws Exception {
        Rig rig = Rig.scanning(0x5301);
        ImageView titleLogo = (ImageView) rig.scan.findViewById(R.id.title_logo);
        // Clearing the drawable first lets the assert below show that the scan screen set it
        // again.
        titleLogo.setImageDrawable(null);
        shadowOf((ListView) rig.scan.findViewById(R.id.mList)).performItemClick(0);
        runLogoService();
        // The download is stored under the bare id, with no extension.
        assertArrayEquals(logo, Files.readAllBytes(new File(rig.app.getFilesDir(), "5301").toPath()));
        // The open scan screen redraws its logo from the company id that is stored now.
        assertEquals(R.drawable.laisimo, shadowOf(titleLogo.getDrawable()).getCreatedFromResId());

        // The main screen and the screens opened from it show the company's logo.
        MainActivity main = rig.open(MainActivity.class);
        Rig.idle(1);
        assertEquals(R.drawable.laisimo, logoOf(main));
        Rig.click(main, R.id.setting);
        assertEquals(R.drawable.laisimo, logoOf(rig.open(SettingActivity.class)));
    }

    @Test
    public void anUnknownCompanyShowsTheDefaultLogoAndItOrNoneSavesNothing() throws Exception {
        Rig rig = Rig.scanning(0x5501);
        shadowOf((ListView) rig.scan.findViewById(R.id.mList)).performItemClick(0);
        runLogoService();
        assertEquals(R.drawable.dzy, logoOf(rig.open(MainActivity.class)));
        // With the stored company id blanked, a second run still writes no file for 5501.
        App.getmKV(rig.app).put("company_id", "").commit();
        runLogoService();
        assertFalse(new File(rig.app.getFilesDir(), "5501").exists());
    }

    private static void runLogoService() {
        Intent intent = new Intent(App.instance, LogoService.class);
        // onHandleIntent runs directly on the test thread, then idle(0) runs any work posted to
        // the main looper.
        Robolectric.buildIntentService(LogoService.class, intent).create().get().onHandleIntent(intent);
        Rig.idle(0);
    }

    private static int logoOf(Activity screen) {
        return shadowOf(((ImageView) screen.findViewById(R.id.title_logo)).getDrawable()).getCreatedFromResId();
    }
}
