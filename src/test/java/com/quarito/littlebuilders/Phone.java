/*
 * Sets up what the activity tests and Launch need from a phone and reads back what an activity
 * did. Storage must be prepared before an activity is built, so the app sees the external
 * directory and no OBB left from an earlier run. The view search walks a window depth-first for a
 * TextView by exact text. Started activities are pulled off the application's shared queue, which
 * every caller drains.
 */
package com.quarito.littlebuilders;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * What a phone has and Robolectric lacks, and the lookups that the tests and Launch share.
 */
public final class Phone {

    /** External storage with its Android folder, given to the app; its OBB folder starts empty. */
    public static File storage() {
        File storage = Environment.getExternalStorageDirectory();
        // mkdirs creates the Android folder when it is missing and does nothing when it exists.
        new File(storage, "Android").mkdirs();
        ShadowEnvironment.addExternalDir(storage.getAbsolutePath());
        // listFiles gives null while the OBB folder does not exist, which the loop's condition
        // allows for. File.delete leaves a non-empty folder in place without an error.
        File[] old = new File(storage, "Android/obb/com.quarito.littlebuilders").listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        return storage;
    }

    /** The TextView showing exactly this text in the activity's window, or null. */
    public static TextView find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static TextView find(View view, String text) {
        // The match is on the whole text through toString, so trailing spaces count. The first
        // match in depth-first order wins, with a view checked before its children.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        // The instanceof test in the loop condition ends the loop at once for a view that is not a
        // group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The next activity started anywhere in the app, permission requests skipped. */
    public static Intent nextStarted() {
        Intent intent;
        // getNextStartedActivity consumes each intent, so skipped permission requests are gone for
        // later callers too. A null return means the queue is empty.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }
}
