/*
 * Runs the app's launcher screen without a device by driving the nested Robolectric test through
 * JUnitCore from a plain main method, then prints what the screen shows. main runs Launch, prints
 * each failure's trace to standard error and exits with 0 on success or 1 otherwise. Launch asks
 * the package manager for the launcher activity, builds it with the launcher intent through its
 * full setup, and walks the window's view tree with printTexts.
 */
package com.ixtebex.englishbible;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the manifest's launcher activity under Robolectric, as a phone would, and
 * prints the texts that its screen shows.
 */
public class StartApp {

    public static void main(String[] args) {
        // Running through JUnitCore lets RobolectricTestRunner set up the Android environment that
        // Launch needs; failures are collected in the Result, not thrown.
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric leaves threads running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Takes the first matching activity; if the manifest declares no launcher activity,
            // get(0) throws and the run ends as a failure.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launcher, 0).get(0);
            Class<? extends Activity> activityClass =
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume, so its views exist
            // before they are read.
            Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
            System.out.println("Started " + activityClass.getSimpleName() + ":");
            printTexts(activity.getWindow().getDecorView());
        }

        private static void printTexts(View view) {
            // A view that is not shown is skipped together with its whole subtree.
            if (!view.isShown()) return;
            // EditText is tested before TextView because it is a TextView subclass; for a field
            // the hint is printed in brackets instead of the text.
            if (view instanceof EditText) {
                System.out.println("  [" + ((EditText) view).getHint() + "]");
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            // Recurses depth first in child order, so texts print in layout order.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
