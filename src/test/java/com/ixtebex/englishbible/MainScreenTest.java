/*
 * Tests the main screen: the first start writes instance.txt with the default version and copies
 * the database asset into the files directory, the two version options show by their backgrounds
 * which one is chosen, and the share and privacy options start the expected intents. The version
 * choice is kept in instance.txt and in BibleUtils.defaultVersion, and the second test checks that
 * a new start reads it back from the file.
 */
package com.ixtebex.englishbible;

import static com.ixtebex.englishbible.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static String instanceFile(MainActivity main) throws Exception {
        // Trimmed so that a trailing newline does not matter.
        return new String(Files.readAllBytes(new File(main.getFilesDir(), "instance.txt").toPath())).trim();
    }

    private static int background(MainActivity main, int id) {
        return drawableId(main.findViewById(id).getBackground());
    }

    @Test
    public void firstStartCopiesAssetsHighlightsTheVersionAndAsksForStorage() throws Exception {
        MainActivity main = startApp();

        // Version 0 is the choice on a first start.
        assertEquals("default_version=0", instanceFile(main));
        assertArrayEquals(main.getAssets().open("db/bible2.db").readAllBytes(),
                Files.readAllBytes(new File(main.getFilesDir(), "bible2.db").toPath()));
        assertEquals(R.drawable.version_0_bgr, background(main, R.id.relOption1));
        assertEquals(R.drawable.version_1_not_bgr, background(main, R.id.relOption2));
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertBannerHidden(main);
    }

    @Test
    public void chosenVersionIsSavedAndReadBackAtTheNextStart() throws Exception {
        MainActivity main = startApp();
        click(main, R.id.relOption2);
        assertEquals("default_version=1", instanceFile(main));
        assertEquals(R.drawable.version_0_not_bgr, background(main, R.id.relOption1));
        assertEquals(R.drawable.version_1_bgr, background(main, R.id.relOption2));
        // A favourite written to the copied database shows whether the next start copies the asset
        // over it again.
        BibleUtils.database.setFavorite("Genesis", 1, 1, true);

        // Resetting the field in memory makes the next assertion prove that the version was read
        // from instance.txt.
        BibleUtils.defaultVersion = 0;
        MainActivity next = startApp();
        assertEquals(1, BibleUtils.defaultVersion);
        assertEquals(R.drawable.version_1_bgr, background(next, R.id.relOption2));
        // The saved database is kept, not copied over again.
        assertEquals(1, BibleUtils.database.getFavoriteVerses().size());

        click(next, R.id.relOption1);
        assertEquals("default_version=0", instanceFile(next));
        assertEquals(R.drawable.version_0_bgr, background(next, R.id.relOption1));
    }

    @Test
    public void shareTheAppOffersItsStoreLink() {
        MainActivity main = startApp();
        click(main, R.id.relShare);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.ixtebex.englishbible",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void privacyOpensThePolicyAddress() {
        MainActivity main = startApp();
        click(main, R.id.relPrivacy);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent carries the policy page's address as its data.
        assertEquals("http://privacy.example/privacy/bibleprivacy.html", view.getDataString());
    }
}
