package com.alradex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.alradex.amazon.AmazonActivity;
import com.alradex.telltale.TelltaleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The app's start, with Robolectric as the Android host (README): the Google Play build launches
 * the manifest's launcher activity, the Amazon build its AmazonActivity. Each runs through create,
 * start and resume, then pause, stop and destroy, and prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * The number of log entries already printed. Each call prints only the entries after it.
     */
    private int printedLogs;

    @Test
    public void google() throws ClassNotFoundException {
        // The launcher is resolved from the manifest, so the test follows whichever activity the
        // Google build declares.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        run(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch);
    }

    @Test
    public void amazon() {
        run(AmazonActivity.class, new Intent(RuntimeEnvironment.getApplication(), AmazonActivity.class));
    }

    private void run(Class<? extends Activity> activityClass, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
        // setup runs create, start and resume. Idling the main looper lets posted work finish
        // before the state is printed.
        shadowOf(Looper.getMainLooper()).idle();
        printTheAppsLog();
        System.out.println("== started " + activityClass.getName()
                + ": purchase provider " + TelltaleActivity.getPurchaseProvider()
                + ", store connected " + TelltaleActivity.isSignedIn()
                + ", store data " + TelltaleActivity.isDataAvailable());
        controller.pause().stop().destroy();
        printTheAppsLog();
        System.out.println("== " + activityClass.getSimpleName() + " paused, stopped and destroyed");
    }

    /** The app's own log lines (its tags, not the libraries') since the last call. */
    private void printTheAppsLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem item : logs.subList(printedLogs, logs.size())) {
            // Only the app's own tags are printed. Library output under other tags is skipped.
            if (item.tag.equals("Telltale") || item.tag.equals("SDL")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        printedLogs = logs.size();
    }
}
