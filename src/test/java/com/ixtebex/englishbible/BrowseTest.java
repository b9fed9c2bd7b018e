/*
 * Tests navigation from the main screen through a testament's books, a book's chapters and a
 * chapter's verses, with live filtering and a back button on each level. openBooks, openChapters
 * and openChapter build on each other, each starting from the screen before and using
 * Screens.follow to build the activity that was started; AudioTest and VerseActionsTest reuse
 * them. The expected rows come from the database asset that the app copies at start.
 */
package com.ixtebex.englishbible;

import static com.ixtebex.englishbible.Screens.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    static Category1Activity openBooks(int testament) {
        MainActivity main = startApp();
        click(main, testament);
        return follow(main, Category1Activity.class);
    }

    static Category2Activity openChapters(int testament, int book) {
        Category1Activity books = openBooks(testament);
        ListView list = books.findViewById(R.id.lstList);
        // performItemClick takes the row view, its position and an id; the book index serves as
        // both position and id.
        list.performItemClick(row(books, book), book, book);
        return follow(books, Category2Activity.class);
    }

    static ViewDetailActivity openChapter(int testament, int book, int chapter) {
        Category2Activity chapters = openChapters(testament, book);
        click(row(chapters, chapter).findViewById(R.id.toptext));
        return follow(chapters, ViewDetailActivity.class);
    }

    @Test
    public void booksOfEachTestamentFilterLiveAndGoBack() {
        Category1Activity books = openBooks(R.id.oldtestament);
        assertEquals(asList("Genesis", "Psalms"), rows(books, R.id.toptext));
        // Upper case "PSA" still finds Psalms, so the filter ignores case.
        type(books, R.id.txtSearch, "PSA");
        assertEquals(asList("Psalms"), rows(books, R.id.toptext));
        // Whitespace-only text counts as no filter and shows both books again.
        type(books, R.id.txtSearch, "  ");
        assertEquals(asList("Genesis", "Psalms"), rows(books, R.id.toptext));
        type(books, R.id.txtSearch, "x");
        // The clear button empties the field and restores the full list.
        click(books, R.id.imgClear);
        assertEquals("", text(books.findViewById(R.id.txtSearch)));
        assertEquals(asList("Genesis", "Psalms"), rows(books, R.id.toptext));
        assertBannerHidden(books);
        click(books, R.id.back);
        follow(books, MainActivity.class);

        assertEquals(asList("John", "Romans"), rows(openBooks(R.id.newtestament), R.id.toptext));
    }

    @Test
    public void chaptersOfABookFilterLiveAndGoBackToItsTestament() {
        Category2Activity chapters = openChapters(R.id.oldtestament, 0);
        // The chapter screen puts the book name in its search field, yet both chapters are listed,
        // so that text does not act as a filter.
        assertEquals("Genesis", text(chapters.findViewById(R.id.txtSearch)));
        assertEquals(asList("Chapter 1", "Chapter 2"), rows(chapters, R.id.toptext));
        type(chapters, R.id.txtSearch, "1");
        assertEquals(asList("Chapter 1"), rows(chapters, R.id.toptext));
        // "chapter" matches both rows despite the capital C in "Chapter 1" and "Chapter 2".
        type(chapters, R.id.txtSearch, "chapter");
        assertEquals(asList("Chapter 1", "Chapter 2"), rows(chapters, R.id.toptext));
        type(chapters, R.id.txtSearch, "2");
        click(chapters, R.id.imgClear);
        assertEquals("", text(chapters.findViewById(R.id.txtSearch)));
        assertEquals(asList("Chapter 1", "Chapter 2"), rows(chapters, R.id.toptext));
        assertBannerHidden(chapters);
        click(chapters, R.id.back);
        // Back from the chapters returns to the book list of the same testament.
        assertEquals(asList("Genesis", "Psalms"), rows(follow(chapters, Category1Activity.class), R.id.toptext));
    }

    @Test
    public void chapterShowsItsVersesFiltersThemAndGoesBackTwiceToItsTestament() {
        ViewDetailActivity reader = openChapter(R.id.newtestament, 0, 0);
        assertEquals(5, rows(reader, R.id.bottomtext).size());
        TextView first = row(reader, 0).findViewById(R.id.bottomtext);
        assertEquals("In the beginning was the Word, and the Word was with God, and the Word was God.",
                text(first));
        // A bold StyleSpan starts within the first two characters and ends at index 2.
        StyleSpan bold = ((Spanned) first.getText()).getSpans(0, 2, StyleSpan.class)[0];
        assertEquals(2, ((Spanned) first.getText()).getSpanEnd(bold));

        // Verse filtering ignores case too: "DARKNESS" finds the verse with "darkness".
        type(reader, R.id.txtTitle, "DARKNESS");
        assertEquals(asList("The light shines in the darkness, and the darkness hasn't overcome it."),
                rows(reader, R.id.bottomtext));
        click(reader, R.id.imgClear);
        assertEquals(5, rows(reader, R.id.bottomtext).size());
        assertBannerHidden(reader);

        // Back from the reader goes to the chapter list, which for this book has only Chapter 1; a
        // second back reaches that testament's books.
        click(reader, R.id.back);
        Category2Activity chapters = follow(reader, Category2Activity.class);
        assertEquals(asList("Chapter 1"), rows(chapters, R.id.toptext));
        click(chapters, R.id.back);
        assertEquals(asList("John", "Romans"), rows(follow(chapters, Category1Activity.class), R.id.toptext));
    }

    @Test
    public void chapterReadsInTheChosenVersion() {
        MainActivity main = startApp();
        // The version choice holds across screens, so a reader opened afterwards shows the second
        // version's wording of the psalm.
        click(main, R.id.relOption2);
        ViewDetailActivity reader = openChapter(R.id.oldtestament, 1, 0);
        assertTrue(rows(reader, R.id.bottomtext).contains("The LORD is my shepherd; I shall not want."));
    }
}
