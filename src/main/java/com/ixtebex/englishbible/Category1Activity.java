/*
 * Shows the book titles of the group given by the launching intent's "BookGroup" int extra, read
 * from BibleUtils.database. Each edit in the search box builds a new adapter over a
 * case-insensitive substring match. Tapping a row opens Category2Activity with that title and the
 * same group. The back button and the system back key both start MainActivity in a cleared task. A
 * banner AdView is added to a container in onCreate and is paused, resumed and destroyed along
 * with the activity.
 */
package com.ixtebex.englishbible;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class Category1Activity extends AppCompatActivity implements View.OnClickListener {
    private ListView listView;
    private TextView searchBox;

    /**
     * Full list loaded once in onCreate; filterBooks hands back this same list for a blank term,
     * so an adapter may wrap it directly.
     */
    private ArrayList<BookTitleEntry> books;

    private AdView adView;

    /**
     * Keeps its own reference to the list it was built with, so getView indexes the filtered or
     * full list that the adapter was given.
     */
    private class BookAdapter extends ArrayAdapter<BookTitleEntry> {
        private ArrayList<BookTitleEntry> items;

        public BookAdapter(Context context, int textViewResourceId, ArrayList<BookTitleEntry> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A row is inflated only when there is no recycled view to reuse; a reused row just
            // gets its font and text set again.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.row_category1, null);
            }

            BookTitleEntry book = items.get(position);

            if (book != null) {
                TextView topText = v.findViewById(R.id.toptext);
                topText.setTypeface(TypefaceCache.loadTypeface("fonts/Poppins-Medium.ttf", Category1Activity.this));
                topText.setText(book.bookTitle);
            }

            return v;
        }

    }

    private void openBook(BookTitleEntry bookTitleEntry) {
        Intent i = new Intent(this, Category2Activity.class);
        i.putExtra("BookTitle", bookTitleEntry.bookTitle);
        // Requires the launching intent to carry extras, since getInt is called on the result of
        // getExtras() without a null check.
        i.putExtra("BookGroup", getIntent().getExtras().getInt("BookGroup"));
        startActivity(i);
    }

    /**
     * Rather than filtering in place, each call replaces the list's adapter, which also resets the
     * scroll position.
     */
    private void refreshList(boolean isSearch) {
        try {
            if (isSearch) {
                ArrayList<BookTitleEntry> result = filterBooks(searchBox.getText().toString());
                BookAdapter adapter = new BookAdapter(Category1Activity.this, R.layout.row_category1, result);
                this.listView.setAdapter(adapter);
            } else {
                BookAdapter adapter = new BookAdapter(Category1Activity.this, R.layout.row_category1, books);
                this.listView.setAdapter(adapter);
            }
        } catch (Exception e) {}
    }

    private ArrayList<BookTitleEntry> filterBooks(String term) {
        // A blank or whitespace-only term, such as "  ", returns the full list itself, not a copy.
        if (term.trim().isEmpty()) {
            return books;
        }

        ArrayList<BookTitleEntry> result = new ArrayList<>();

        for (BookTitleEntry book : books) {
            // Both sides are lowercased, so "gen" matches "Genesis". The term is not trimmed, so "
            // gen" only matches a title that has a space before "gen".
            if (book.bookTitle.toLowerCase().contains(term.toLowerCase())) result.add(book);
        }

        return result;
    }

    private void goToMain() {
        Intent i = new Intent(this, MainActivity.class);
        // Clearing the task leaves MainActivity as the only activity, so pressing back there does
        // not come back to this list.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    private void setupAds() {
        LinearLayout adContainer = findViewById(R.id.adViewContainer);

        adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
            }
        });

        // The ad view is shown before any load result arrives; the listener hides it again if
        // loading fails.
        adView.setVisibility(View.VISIBLE);

        adContainer.addView(adView);

        AdRequest adRequest = new AdRequest.Builder()
        .build();

        adView.loadAd(adRequest);
    }

    @Override
    public void onBackPressed() {
        goToMain();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                goToMain();
                break;

            case R.id.imgClear:
                // Clearing the text fires afterTextChanged, which already shows the full list; the
                // refreshList(false) call after it rebuilds the same full list.
                searchBox.setText("");
                refreshList(false);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category1);

        searchBox = findViewById(R.id.txtSearch);

        // initDatabase has to run before BibleUtils.database is used on the next line.
        BibleUtils.initDatabase(Category1Activity.this);
        // initDatabase must have run before this line, and the group extra decides which titles
        // are loaded.
        books = BibleUtils.database.getBookTitles(
                getIntent().getExtras().getInt("BookGroup"));

        listView = findViewById(R.id.lstList);

        refreshList(false);

        this.searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshList(true);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // getItemAtPosition reads from the adapter currently set, so while filtered, the
                // position indexes the filtered result and not books.
                BookTitleEntry bookTitleEntry = (BookTitleEntry)listView.getItemAtPosition(position);
                openBook(bookTitleEntry);
            }
        });

        findViewById(R.id.imgClear).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);

        // Runs after setContentView, because setupAds looks up adViewContainer in the inflated
        // layout.
        setupAds();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

}
