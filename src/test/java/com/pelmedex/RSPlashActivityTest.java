/*
 * Drives the consent splash (com.pelmedex.RSPlashActivity) through the first-run consent panel,
 * the runtime permission request, the OBB copy to external storage and the hand-off to the game
 * activity. Activities in one test share the application, so what one launch stores, such as the
 * panel having been passed, carries into the next. Permission answers are injected as results of
 * the request activity. AsyncTasks run inline unless a test queues them. The main looper is idled
 * by hand to release posted work and timers.
 */
package com.pelmedex;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.quarito.littlebuilders.Phone;
import com.quarito.littlebuilders.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RSPlashActivityTest {
    /**
     * This is the order of the requested permissions. answer() pairs its results with these names
     * by index, so the third result is for location.
     */
    private static final String[] ALL = {WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE, ACCESS_FINE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();
    private File obbDir;

    @Before
    public void setUp() {
        obbDir = new File(Phone.storage(), "Android/obb/com.quarito.littlebuilders");
        // With inline AsyncTasks, extraction finishes inside launch() unless a test installs its
        // own executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * setup() runs create through resume and visible. Idling the main looper then runs what is due
     * now, but no later timer, because idle() does not move the clock.
     */
    private RSPlashActivity launch() {
        RSPlashActivity activity = Robolectric.buildActivity(RSPlashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Resolves the id from its resource name at run time. The generic findViewById is cast to
     * TextView, so a view of another type with that name would throw ClassCastException.
     */
    private static TextView view(Activity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }

    /**
     * Takes the oldest pending for-result start from the activity and returns RESULT_OK with the
     * permission names and grant codes, as the system's request screen would. The results must be
     * given in the same order as the names.
     */
    private static void answer(Activity activity, String[] names, int... results) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void firstLaunchShowsConsentPanelOnce() {
        RSPlashActivity first = launch();
        View panel = first.findViewById(first.getResources().getIdentifier("ta_splashpermission", "id", first.getPackageName()));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("感谢您使用Little BuildersAPP", view(first, "ta_splashtitle").getText().toString());
        assertTrue(view(first, "ta_splashcontent2").getText().toString().contains("存储空间权限"));
        // The agreement text carries two ClickableSpans, checked in order against their titles.
        // Clicking each must start WebActivity with that page's address.
        Spanned agreement = (Spanned) view(first, "ta_splashcontent1").getText();
        ClickableSpan[] links = agreement.getSpans(0, agreement.length(), ClickableSpan.class);
        String[] titles = {"《隐私政策》", "《用户协议》"};
        String[] pages = {"privacy", "user"};
        for (int i = 0; i < 2; i++) {
            assertEquals(titles[i], agreement.subSequence(agreement.getSpanStart(links[i]), agreement.getSpanEnd(links[i])).toString());
            links[i].onClick(view(first, "ta_splashcontent1"));
            // Phone.nextStarted skips permission-request intents, so only the web page start is
            // checked here.
            Intent web = Phone.nextStarted();
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            assertEquals("http://product.vendor.example/" + pages[i] + "/littlebuilders.html", web.getStringExtra("url"));
        }
        // OK on the panel starts the permission request with code 1024, listing the three names in
        // ALL's order.
        view(first, "ta_splashok").performClick();
        ShadowActivity.IntentForResult request = shadowOf(first).getNextStartedActivityForResult();
        assertEquals(1024, request.requestCode);
        assertArrayEquals(ALL, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The request is left unanswered, and exit alone finishes the activity.
        view(first, "ta_splashexit").performClick();
        assertTrue(first.isFinishing());

        // The second launch sees the state stored by the first. The panel stays INVISIBLE, laid
        // out but not gone, and the request goes out without any click.
        RSPlashActivity second = launch();
        assertEquals(View.INVISIBLE, second.findViewById(panel.getId()).getVisibility());
        assertEquals(1024, shadowOf(second).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void permissionResultsLeadToAdOrSettings() {
        // All granted after the panel: the loading status and the splash ad.
        RSPlashActivity granted = launch();
        view(granted, "ta_splashok").performClick();
        // Before an answer the AD block is not in the window, so the ad waits for the permission
        // result.
        assertNull(Phone.find(granted, "AD"));
        answer(granted, ALL, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertEquals("正在进行资源加载……", view(granted, "ta_splashcontent1").getText().toString());
        // isShown needs the block and all its ancestors visible, so the splash container must be
        // showing too.
        assertTrue(Phone.find(granted, "AD").isShown());

        // Only location denied is tolerated.
        RSPlashActivity noLocation = launch();
        // The panel was passed on the launch above, so this launch asks at once and answer() finds
        // the request without a click.
        answer(noLocation, ALL, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED);
        assertTrue(Phone.find(noLocation, "AD").isShown());

        // A required one denied: the toast, this app's settings page, finish.
        RSPlashActivity denied = launch();
        // Phone state, the second name in ALL, is denied. It is one of the permissions that may
        // not be refused.
        answer(denied, ALL, PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED);
        assertEquals("应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", ShadowToast.getTextOfLatestToast());
        Intent settings = Phone.nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is a package URI, so the details page opens for this app's own package.
        assertEquals("package:com.quarito.littlebuilders", settings.getDataString());
        assertTrue(denied.isFinishing());

        // An empty result: asked again.
        RSPlashActivity empty = launch();
        // No names and no results. The activity sends the request again with the same code.
        answer(empty, new String[0]);
        assertEquals(1024, shadowOf(empty).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void obbIsWrittenKeptOrRenamedAndAFailureStops() throws Exception {
        // With all three permissions granted up front, launch() alone reaches the OBB step, and no
        // request is answered in this test.
        shadowOf(app).grantPermissions(ALL);
        File obb = new File(obbDir, "main.1.com.quarito.littlebuilders.obb");
        // It cannot be written (a folder stands in its place): the messages, and nothing starts.
        File blocker = new File(obb, "blocker");
        blocker.mkdirs();
        RSPlashActivity failed = launch();
        assertEquals("存储空间不够", ShadowToast.getTextOfLatestToast());
        assertEquals("存储空间不足，启动失败，请确保有足够内存空间", view(failed, "ta_splashcontent1").getText().toString());
        // Ten seconds of virtual clock, so no timer can start the game after the failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(Phone.nextStarted());
        // The inner file goes first, because File.delete cannot remove a folder that still has
        // contents.
        blocker.delete();
        obb.delete();

        // A fresh copy must equal the bundled main.obb asset byte for byte.
        byte[] asset = app.getAssets().open("main.obb").readAllBytes();
        launch();
        assertArrayEquals(asset, Files.readAllBytes(obb.toPath()));

        // A file of the same length is kept as it is.
        byte[] sameLength = new String(asset).replaceAll(".", "k").getBytes();
        Files.write(obb.toPath(), sameLength);
        launch();
        assertArrayEquals(sameLength, Files.readAllBytes(obb.toPath()));

        // A same-length leftover is renamed to it and the other files are removed.
        obb.delete();
        File leftover = new File(obbDir, "main.0.com.quarito.littlebuilders.obb");
        File other = new File(obbDir, "other.bin");
        Files.write(leftover.toPath(), sameLength);
        Files.write(other.toPath(), new byte[] {1});
        // One launch both renames main.0 to the main.1 name, with its bytes unchanged, and deletes
        // other.bin.
        launch();
        assertArrayEquals(sameLength, Files.readAllBytes(obb.toPath()));
        assertFalse(leftover.exists());
        assertFalse(other.exists());
    }

    @Test
    public void gameStartsOnceAfterBothObbAndAd() {
        shadowOf(app).grantPermissions(ALL);
        List<Runnable> extraction = new ArrayList<>();
        // AsyncTasks are queued instead of run, so the test decides when extraction finishes
        // relative to the ad.
        ShadowPausedAsyncTask.overrideExecutor(extraction::add);
        // The ad tapped first: the start waits for the OBB.
        RSPlashActivity adFirst = launch();
        // The ad is tapped before extraction has run, and the click must not start the game on its
        // own.
        Phone.find(adFirst, "AD").performClick();
        assertNull(Phone.nextStarted());
        // Runs the queued extraction. Idling then delivers its completion on the main thread,
        // which starts the game.
        extraction.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UnityPlayerNativeActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());
        // Five more seconds pass the ad's countdown without a second start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(Phone.nextStarted());

        // The OBB first: the start waits for the ad's dismissal.
        new File(obbDir, "main.1.com.quarito.littlebuilders.obb").delete();
        launch();
        extraction.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Phone.nextStarted());
        // Four seconds pass the ad block's 3-second countdown, and its dismissal starts the game
        // because extraction is already done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(UnityPlayerNativeActivity.class.getName(), Phone.nextStarted().getComponent().getClassName());
        assertNull(Phone.nextStarted());
    }
}
