/*
 * Tests what can be done with a verse: marking and unmarking it as a favourite in the reader and
 * in the favourites list, sharing its reference and text, and searching verses by word.
 * favorites() reads the marks straight from BibleUtils.database, so each check compares the row's
 * icon with what was stored. search starts the main screen, types a term and follows to
 * VerseLookupActivity, which also serves as the favourites list.
 */
package com.ixtebex.englishbible;

import static com.ixtebex.englishbible.BrowseTest.openChapter;
import static com.ixtebex.englishbible.Screens.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerseActionsTest {

    private static List<String> favorites() {
        List<String> favorites = new ArrayList<>();
        for (Verse verse : BibleUtils.database.getFavoriteVerses()) {
            // Formats each favourite as "Genesis 1:3": reference, chapter, colon, verse number.
            favorites.add(verse.reference + " " + verse.chapter + ":" + verse.verseNumber);
        }
        return favorites;
    }

    private static int likeIcon(View row) {
        return drawableId(((ImageButton) row.findViewById(R.id.cmdLike)).getDrawable());
    }

    private static String sharedText(Activity activity, View row) {
        // The share button starts a chooser whose wrapped intent carries "<book> - <verse text>"
        // as EXTRA_TEXT.
        click(row.findViewById(R.id.cmdShare));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static VerseLookupActivity search(String term) {
        MainActivity main = startApp();
        type(main, R.id.searchText, term);
        click(main, R.id.searchicon);
        return follow(main, VerseLookupActivity.class);
    }

    @Test
    public void favoriteVerseIsMarkedAndUnmarkedInTheReader() {
        ViewDetailActivity reader = openChapter(R.id.oldtestament, 0, 0);
        // Row 2 holds verse 3, so marking it stores Genesis 1:3.
        View row = row(reader, 2);
        // infavorite is the unmarked icon and favorite the marked one.
        assertEquals(R.drawable.infavorite, likeIcon(row));
        click(row.findViewById(R.id.cmdLike));
        assertEquals(R.drawable.favorite, likeIcon(row));
        assertEquals(asList("Genesis 1:3"), favorites());
        click(row.findViewById(R.id.cmdLike));
        assertEquals(R.drawable.infavorite, likeIcon(row));
        assertEquals(asList(), favorites());
    }

    @Test
    public void shareVerseOffersReferenceAndText() {
        ViewDetailActivity reader = openChapter(R.id.oldtestament, 0, 0);
        assertEquals("Genesis - In the beginning, God created the heavens and the earth.",
                sharedText(reader, row(reader, 0)));
    }

    @Test
    public void favoritesListShowsFiltersAndUnmarksFavoriteVerses() {
        ViewDetailActivity reader = openChapter(R.id.oldtestament, 0, 0);
        click(row(reader, 0).findViewById(R.id.cmdLike));
        click(row(reader, 2).findViewById(R.id.cmdLike));

        MainActivity main = startApp();
        click(main, R.id.relFavorite);
        VerseLookupActivity favorites = follow(main, VerseLookupActivity.class);
        // Both marked verses show the same book-and-chapter heading, and the search button is
        // hidden in favourites mode.
        assertEquals(asList("Genesis - Chapter 1", "Genesis - Chapter 1"), rows(favorites, R.id.txtBook));
        assertEquals(View.GONE, favorites.findViewById(R.id.imgSearch).getVisibility());
        // The favourites filter ignores case.
        type(favorites, R.id.txtSearch, "LET THERE");
        assertEquals(asList("God said, \"Let there be light,\" and there was light."),
                rows(favorites, R.id.bottomtext));
        // "b" keeps both verses, since "beginning" and "be" each contain it.
        type(favorites, R.id.txtSearch, "b");
        assertEquals(asList("In the beginning, God created the heavens and the earth.",
                "God said, \"Let there be light,\" and there was light."), rows(favorites, R.id.bottomtext));
        click(favorites, R.id.imgClear);
        assertEquals(2, rows(favorites, R.id.bottomtext).size());
        assertBannerHidden(favorites);

        View first = row(favorites, 0);
        assertEquals(R.drawable.favorite, likeIcon(first));
        // Unmarking from the list updates the icon and the store, leaving only Genesis 1:3.
        click(first.findViewById(R.id.cmdLike));
        assertEquals(R.drawable.infavorite, likeIcon(first));
        assertEquals(asList("Genesis 1:3"), favorites());
    }

    @Test
    public void searchFindsHighlightsOpensAndReturnsToTheVerse() {
        VerseLookupActivity results = search("shepherd");
        assertEquals(asList("Psalms - Chapter 23"), rows(results, R.id.txtBook));
        Spanned found = (Spanned) ((android.widget.TextView) row(results, 0).findViewById(R.id.bottomtext)).getText();
        // The found term is coloured by a ForegroundColorSpan that covers exactly its letters.
        ForegroundColorSpan mark = found.getSpans(0, found.length(), ForegroundColorSpan.class)[0];
        assertEquals("shepherd", found.subSequence(found.getSpanStart(mark), found.getSpanEnd(mark)).toString());
        // Search results share in the same form as the reader, here in the default version's
        // wording.
        assertEquals("Psalms - Yahweh is my shepherd; I shall lack nothing.", sharedText(results, row(results, 0)));
        assertBannerHidden(results);

        type(results, R.id.txtSearch, "the");
        // Searching again from the results screen replaces the results; "the" gives 15 verses
        // across the books.
        click(results, R.id.imgSearch);
        List<String> books = rows(results, R.id.txtBook);
        assertEquals(15, books.size());
        int john = books.indexOf("John - Chapter 1");
        // item reads the row through the adapter because the John row may be off screen; a click
        // on its book text opens the reader.
        click(item(results, john).findViewById(R.id.txtBook));
        ViewDetailActivity reader = follow(results, ViewDetailActivity.class);
        assertEquals(5, rows(reader, R.id.bottomtext).size());

        // Back from a reader opened by search returns to the results with the "search" extra and
        // the list scrolled to the verse that was opened.
        click(reader, R.id.back);
        VerseLookupActivity back = follow(reader, VerseLookupActivity.class);
        assertEquals("the", back.getIntent().getStringExtra("search"));
        ListView list = back.findViewById(R.id.lstList);
        // row idles the looper so the list is laid out before its first visible position is read.
        row(back, 0);
        assertEquals(john, list.getFirstVisiblePosition());
        click(back, R.id.back);
        follow(back, MainActivity.class);
    }

    @Test
    public void searchReadsTheChosenVersion() {
        // The default version has "Yahweh" but not "want" in the psalm; after choosing the second
        // version the two terms swap, so search follows the chosen version.
        assertEquals(asList("Psalms - Chapter 23"), rows(search("Yahweh"), R.id.txtBook));
        assertEquals(asList(), rows(search("want"), R.id.txtBook));
        click(startApp(), R.id.relOption2);
        assertEquals(asList(), rows(search("Yahweh"), R.id.txtBook));
        assertEquals(asList("Psalms - Chapter 23"), rows(search("want"), R.id.txtBook));
    }
}
