/*
 * Helpers that drive activities the way the tests need. startApp builds MainActivity through its
 * full setup; click and type act on a view and then run pending main-looper work with idle; follow
 * checks which activity was started and builds it with that intent. The row helpers read the
 * ListView R.id.lstList either as laid out or straight from its adapter, and waitFor sleeps for
 * real between idles so background threads can post to the main looper.
 */
package com.ixtebex.englishbible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app's screens as a user would: start, click, type, follow the started screen. */
final class Screens {

    static MainActivity startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        // Takes the next started intent from the shadow's queue; if nothing was started it is null
        // and the next line fails, and the class name check catches navigation to a wrong screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        idle();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The list's row views as the screen shows them. */
    static View row(Activity activity, int position) {
        idle();
        ListView list = activity.findViewById(R.id.lstList);
        // Child views are indexed from the first visible position, so this gives null for a row
        // that is scrolled out or not laid out.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A row of the screen's list as its adapter makes it, on screen or not. */
    static View item(Activity activity, int position) {
        idle();
        ListView list = activity.findViewById(R.id.lstList);
        // Passing null as convertView makes the adapter build a fresh view, so rows off screen can
        // be read too; the shown list is not changed.
        return list.getAdapter().getView(position, null, list);
    }

    /** The texts of one view in every row of the screen's list. */
    static List<String> rows(Activity activity, int textId) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.lstList)).getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(text(item(activity, i).findViewById(textId)));
        }
        return texts;
    }

    static int drawableId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown.
        return dialog == null ? null : text(dialog.findViewById(android.R.id.message));
    }

    static void answerDialog(int button) {
        click(ShadowDialog.getLatestDialog().findViewById(button));
    }

    static void assertBannerHidden(Activity activity) {
        // Expects the AdView as the container's first child, hidden with GONE.
        View banner = ((android.view.ViewGroup) activity.findViewById(R.id.adViewContainer)).getChildAt(0);
        assertTrue(banner instanceof AdView);
        assertEquals(View.GONE, banner.getVisibility());
    }

    /** Lets the app's polling threads report to the main thread. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a 10 ms real sleep followed by idle, about 5 seconds; the final
        // assert fails if the condition is still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
