/*
 * Runs the app's launcher activity, or the one named by the activity system property, through a
 * full Robolectric lifecycle. It prints what a user would see: the visible texts, the latest
 * toast, each activity or action started, and whether the activity finished. Between steps it
 * idles the main looper with real sleeps so background threads can finish and post back. It also
 * moves the virtual clock six seconds so delayed work fires.
 */
package com.quarito.littlebuilders;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Starts the app as a phone would, under Robolectric: `mvn test -Dtest=Launch`, or
 * `-Dactivity=<class name>` for another declared activity. Not a test: it prints the screen's
 * texts and the activities handed on to.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Called for its side effects: external storage the app can use and an empty OBB folder.
        Phone.storage();
        // The manifest's launcher activity, whose class name is the default when no activity
        // property is set.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String name = System.getProperty("activity", intent.getComponent().getClassName());
        // The intent is retargeted, so another activity still receives the launcher intent's
        // action and categories.
        intent.setClassName(context, name);
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        runMainLooper();
        System.out.println("== " + name + " shows:");
        printTexts(activity.getWindow().getDecorView());
        // Let the timers run, as the seconds pass on a phone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        runMainLooper();
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent started;
        // Drains the application's queue of started activities in order. An intent with no
        // component, such as the settings action, is printed by its action.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("== hands on to: " + (started.getComponent() != null ? started.getComponent().getClassName() : started.getAction()));
        }
        System.out.println("== finished: " + activity.isFinishing());
    }

    /**
     * Thirty rounds of idling and 100 ms sleeps give other threads about 3 seconds of wall time to
     * post to the main looper, and those posts then run. The virtual clock does not move here.
     */
    private static void runMainLooper() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static void printTexts(View view) {
        // A hidden view's whole subtree is skipped, because isShown is false for every descendant
        // of a hidden view.
        if (!view.isShown()) {
            return;
        }
        // Empty TextViews, Button included, print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
