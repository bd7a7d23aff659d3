/*
 * Tests the game's own splash, com.quarito.littlebuilders.RSPlashActivity. It stores a daynum
 * timestamp only when none is set and copies the OBB asset only when no file is at its path. It
 * starts UnityPlayerNativeActivity once, after both extraction and the ad phase have ended. The ad
 * phase ends on the ad's dismissal or after a 5-second timeout, and the tests move the virtual
 * clock to either side of those marks.
 */
package com.quarito.littlebuilders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RSPlashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File obb;

    @Before
    public void setUp() {
        // Phone.storage has just emptied the OBB folder, so each test starts without an OBB.
        obb = new File(Phone.storage(), "Android/obb/com.quarito.littlebuilders/main.1.com.quarito.littlebuilders.obb");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void launchesStoreDaynumAndObbOnce() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        // The OBB cannot be written (a file stands where its folder goes): a message, no start.
        File folder = obb.getParentFile();
        // mkdirs followed by delete leaves the parent folders but removes the OBB folder itself.
        // An empty file written at that path then keeps the folder from being created.
        folder.mkdirs();
        folder.delete();
        Files.write(folder.toPath(), new byte[0]);
        Robolectric.buildActivity(RSPlashActivity.class).setup();
        // Six seconds pass both the ad countdown and the timeout, so the missing start is not
        // merely early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("存储空间不够", ShadowToast.getTextOfLatestToast());
        assertNull(Phone.nextStarted());
        // Removing the file lets the next launch create the folder.
        folder.delete();

        Robolectric.buildActivity(RSPlashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the format is checked, because the value is the time of that launch.
        assertTrue(prefs.getString("daynum", "").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertArrayEquals(app.getAssets().open("main.obb").readAllBytes(), Files.readAllBytes(obb.toPath()));
        // Nothing serves the ad config here, so nothing is stored.
        assertFalse(prefs.contains("tt_key"));

        // A fixed earlier value that stays the same after the next launch shows daynum is not
        // overwritten once present.
        prefs.edit().putString("daynum", "01/02/2020 03:04:05").commit();
        // An existing OBB with other contents survives the launch, so this splash does not recopy
        // over a file at that path.
        Files.write(obb.toPath(), "kept".getBytes());
        Robolectric.buildActivity(RSPlashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("01/02/2020 03:04:05", prefs.getString("daynum", ""));
        assertEquals("kept", new String(Files.readAllBytes(obb.toPath())));
    }

    @Test
    public void handOnWaitsForExtractionAndAdPhase() {
        List<Runnable> extraction = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(extraction::add);
        // The ad dismissed and the timeout passed: the start still waits for extraction.
        RSPlashActivity first = Robolectric.buildActivity(RSPlashActivity.class).setup().get();
        // Six seconds pass both the dismissal at 3 seconds and the timeout at 5, yet without
        // extraction nothing starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(Phone.nextStarted());
        extraction.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UnityPlayerNativeActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());
        // Handing on also finishes the splash.
        assertTrue(first.isFinishing());

        // The OBB in place and an ad that never calls back (taken away before it is shown): the
        // 5-second timeout ends the ad phase, and the game starts once.
        ActivityController<RSPlashActivity> second = Robolectric.buildActivity(RSPlashActivity.class).create();
        TextView ad = Phone.find(second.get(), "AD");
        ((ViewGroup) ad.getParent()).removeView(ad);
        // Completes the lifecycle by hand, as setup() would after create().
        second.start().postCreate(null).resume().visible();
        // At 4 seconds the 5-second timeout has not yet fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(Phone.nextStarted());
        // Two more seconds make 6, past the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(UnityPlayerNativeActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());
        // Ten further seconds confirm that the timeout fires once and nothing starts a second
        // game.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(Phone.nextStarted());
    }
}
