package com.pelmedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.quarito.littlebuilders.Phone;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {

    @Test
    public void fetchedIdsAreUsedOnlyWhenAllFourAreSet() throws Exception {
        // Phone.storage is called for its side effects: storage the app can use and an empty OBB
        // folder. The returned root is used to locate the OBB that is deleted before the game
        // splash.
        File obbDir = new File(Phone.storage(), "Android/obb/com.quarito.littlebuilders");
        // AsyncTasks run inline on the calling thread, so the game splash's extraction task, and
        // the fetch inside it, finish within setup().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
        // This is a one-element array because the lambda below can only capture effectively final
        // locals. The lambda reads whichever body is current.
        String[] config = {"{\"tt_key\":\"501\",\"tt_banner_id\":\"\",\"tt_int_id\":\"503\",\"tt_splash_id\":\"504\"}"};
        // A backlog of 0 lets the system pick its default queue length.
        HttpServer vendor = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        vendor.createContext("/adconfig/littlebuilders.json", exchange -> {
            byte[] body = config[0].getBytes(StandardCharsets.UTF_8);
            // With the length given, the body goes out with a Content-Length header, and closing
            // the exchange ends the response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        vendor.start();
        try {
            // The consent splash, permissions pending, fetches on its own thread; one id is empty.
            Activity consent = Robolectric.buildActivity(RSPlashActivity.class).setup().get();
            // The consent splash fetches on a plain thread, so the test polls for up to 50 × 100
            // ms = 5 s. Since all four keys are committed together, seeing one means all are
            // there.
            for (int i = 0; i < 50 && !prefs.contains("tt_splash_id"); i++) {
                Thread.sleep(100);
            }
            // The value is stored despite the empty banner id, yet the getters below still return
            // their defaults.
            assertEquals("504", prefs.getString("tt_splash_id", ""));
            assertEquals("YOUR_TT_APP_ID", AdInstanceID.getTTKey(consent));
            assertEquals("YOUR_TT_SPLASH_ID", AdInstanceID.getTTSplash());

            // The game splash fetches in its extraction task, which runs while the OBB is missing,
            // before it asks for the ad.
            new File(obbDir, "main.1.com.quarito.littlebuilders.obb").delete();
            // The new body must be set before the game splash is built, because its fetch runs
            // during setup().
            config[0] = "{\"tt_key\":\"601\",\"tt_banner_id\":\"602\",\"tt_int_id\":\"603\",\"tt_splash_id\":\"604\"}";
            Activity game = Robolectric.buildActivity(com.quarito.littlebuilders.RSPlashActivity.class).setup().get();
            assertEquals("601", AdInstanceID.getTTKey(game));
            assertEquals("602", AdInstanceID.getTTBanner());
            assertEquals("603", AdInstanceID.getTTInt());
            assertEquals("604", AdInstanceID.getTTSplash());
            List<ShadowLog.LogItem> adRequests = ShadowLog.getLogsForTag("SplashAdNetwork");
            // The last SplashAdNetwork log line shows the ad was requested after the fetch, with
            // the new key and splash slot.
            assertTrue(adRequests.get(adRequests.size() - 1).msg.endsWith("app 601, slot 604"));
        } finally {
            vendor.stop(0);
        }
    }
}
