/*
 * Lists verses either from a database search or from stored favorites, chosen by the Favorite
 * extra. In search mode the list comes from BibleUtils.database.searchVerses with the field's text
 * and reloads only when the search button is tapped. In favorites mode the favorite list is loaded
 * once, and each edit of the field filters it in memory. Each row shows the verse in the current
 * BibleUtils.defaultVersion with matches of the field's text highlighted. Its controls share the
 * verse, toggle its favorite flag in the database, or open its chapter in ViewDetailActivity. The
 * back control and the back button start MainActivity in a fresh task.
 */
package com.ixtebex.englishbible;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerseLookupActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {

    private EditText searchEditText;
    private ListView listView;

    /**
     * Full list from the last load: search results or all favorites. filterVerses reads from it,
     * and favorite taps change its Verse objects in place.
     */
    private ArrayList<Verse> verses;

    private String searchQuery;

    private com.google.android.gms.ads.AdView adView;

    /**
     * The tag is the row's Verse; its reference and chapter look up the BookChapter. That
     * chapter's title, number, both audio URLs and favorite flag are passed on. The current search
     * text and the verse's position as ROWID go with them, and FromSearch is set to true.
     */
    private View.OnClickListener openVerseListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Verse verse = (Verse) v.getTag();
            BookChapter bookChapter = BibleUtils.database.getBookChapter(verse.reference, verse.chapter);
            Intent intent = new Intent(VerseLookupActivity.this, ViewDetailActivity.class);
            intent.putExtra("BookTitle", bookChapter.bookTitle);
            intent.putExtra("Chapter", bookChapter.chapter);
            intent.putExtra("AudioURL", bookChapter.getLocalizedAudioUrl());
            intent.putExtra("KJVAudioURL", bookChapter.getKjvAudioUrl());
            intent.putExtra("Favorite", bookChapter.favorite);
            intent.putExtra("FromSearch", true);
            intent.putExtra("search", searchEditText.getText().toString());
            intent.putExtra("ROWID", verse.position);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    };

    /**
     * The tag is the string "reference - verse text" set in getView.
     */
    private View.OnClickListener shareListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = v.getTag().toString();
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Holy Bible");
            startActivity(Intent.createChooser(sharingIntent, "Share the God's word"));

        }
    };

    /**
     * favorite 1 means favorite, 0 means not. The flag is
     * flipped in memory and in the icon, then stored, so a recycled row rebinds with the new
     * state.
     */
    private View.OnClickListener favoriteListener = new View.OnClickListener() {
        public void onClick(View v) {

            Verse verse = (Verse) v.getTag();
            boolean favorite = false;
            ImageButton button = (ImageButton) v;

            // Any nonzero flag counts as favorite and is cleared to 0; only 0 becomes 1.
            if (verse.favorite == 0) {
                verse.favorite = 1;
                button.setImageResource(R.drawable.favorite);
                favorite = true;

            } else {
                verse.favorite = 0;
                button.setImageResource(R.drawable.infavorite);
            }
            // The database gets the new state as a boolean, true exactly when the flag went from 0
            // to 1.
            BibleUtils.database.setFavorite(verse.reference, verse.chapter, verse.verseNumber, favorite);
        }
    };


    /**
     * Linear search for the list index of the verse whose position field equals pos. Returns 0,
     * the top row, when nothing matches or the list is empty. For positions [12, 40, 77] and pos
     * 40 it returns 1.
     */
    private int findPosition(int pos, ArrayList<Verse> verses) {
        for (int i = 0; i < verses.size(); i++) {
            if (verses.get(i).position == pos)
                return i;
        }
        return 0;
    }

    /**
     * With filter true the list is built by filterVerses from the field's current text; with false
     * the full verses list is shown. A new adapter is set either way.
     */
    private void populateList(boolean filter) {

        VerseAdapter adapter;

        if (filter) {
            ArrayList<Verse> values = filterVerses(searchEditText.getText().toString());
            adapter = new VerseAdapter(VerseLookupActivity.this, R.layout.row_content_search, values);
            listView.setAdapter(adapter);
        } else {
            adapter = new VerseAdapter(VerseLookupActivity.this, R.layout.row_content, verses);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Binds each Verse to a search-row view, reusing recycled views through a ViewHolder kept in
     * the row's tag.
     */
    private class VerseAdapter extends ArrayAdapter<Verse> {

        private ArrayList<Verse> items;

        public VerseAdapter(Context context, int textViewResourceId, ArrayList<Verse> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            // Listeners are attached once, when the row is inflated. Per-row data travels in the
            // tags reset below, so a recycled row's buttons act on the verse it now shows.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_content_search, null);
                holder = new ViewHolder();
                holder.shareButton = v.findViewById(R.id.cmdShare);
                holder.shareButton.setOnClickListener(shareListener);
                holder.likeButton = v.findViewById(R.id.cmdLike);
                holder.likeButton.setOnClickListener(favoriteListener);
                holder.bookText = v.findViewById(R.id.txtBook);
                holder.bookText.setOnClickListener(openVerseListener);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            Verse verse = items.get(position);
            if (verse != null) {

                // Share gets a ready string, while the like button and the title both get the
                // Verse itself.
                holder.shareButton.setTag(verse.reference + " - " + verse.getText());
                holder.likeButton.setTag(verse);
                holder.bookText.setTag(verse);

                TextView text = v.findViewById(R.id.bottomtext);
                // The typeface is fetched from TypefaceCache on every bind.
                Typeface tf = TypefaceCache.loadTypeface("fonts/Poppins-Regular.ttf", VerseLookupActivity.this);
                text.setTypeface(tf);

                // Text for BibleUtils.defaultVersion has the field's matches wrapped in font tags,
                // then is rendered as HTML.
                text.setText(Html.fromHtml(highlightMatches(verse.getFormattedText(BibleUtils.defaultVersion))));
                TextView bookText = v.findViewById(R.id.txtBook);

                bookText.setText(verse.reference + " - Chapter " + verse.chapter);

                ImageButton likeButton = v.findViewById(R.id.cmdLike);

                // The icon is set on every bind, so a recycled row does not keep the previous
                // verse's state.
                if (verse.favorite == 1)
                    likeButton.setImageResource(R.drawable.favorite);
                else
                    likeButton.setImageResource(R.drawable.infavorite);

            }
            return v;
        }
    }

    /**
     * A blank or whitespace-only filter returns the verses list itself, not a copy. Otherwise the
     * test is a case-insensitive substring match on the verse text, and order is kept: "LORD"
     * keeps a verse with "the Lord said". The untrimmed filter is used, so " lord" must match its
     * leading space too.
     */
    private ArrayList<Verse> filterVerses(String filter) {


        if (filter.trim().isEmpty()) {
            return verses;
        }

        ArrayList<Verse> filtered = new ArrayList<Verse>();
        for (Verse verse : verses) {
            if (verse.getText().toLowerCase().contains(filter.toLowerCase())) {
                filtered.add(verse);
            }
        }
        return filtered;
    }

    /**
     * Views looked up once per inflated row and kept in that row's tag.
     */
    private static class ViewHolder {
        public ImageButton shareButton;
        public ImageButton likeButton;
        public TextView bookText;
    }

    /**
     * Wraps only three spellings of the filter: as typed, first letter capitalized, and all caps.
     * For "lord", that is "lord", "Lord" and "LORD"; "lOrD" is left plain. One pass over the text
     * skips its tags, so neither the bold tags nor the added ones are matched.
     */
    private String highlightMatches(String text) {
        String filter = searchEditText.getText().toString();


        // An empty field leaves the text unchanged, which also keeps capitalize from seeing an
        // empty string.
        if (filter.length() > 0) {
            // The first alternative matches a whole tag. Group 1 is non-null only then, and such a
            // match is put back as it was.
            Matcher matcher = Pattern.compile("(<[^>]*>)|" + Pattern.quote(filter) + "|" + Pattern.quote(capitalize(filter))
                    + "|" + Pattern.quote(filter.toUpperCase())).matcher(text);
            StringBuffer highlighted = new StringBuffer();
            while (matcher.find()) {
                String match = matcher.group();
                // quoteReplacement keeps any $ or backslash in the text or filter from being read
                // as group references.
                matcher.appendReplacement(highlighted, Matcher.quoteReplacement(matcher.group(1) != null ? match : "<font color='#FFB016'>" + match + "</font>"));
            }
            text = matcher.appendTail(highlighted).toString();
        }

        return text;
    }

    /**
     * Uppercases only the first character, so "lord" becomes "Lord". An empty value would throw,
     * which highlightMatches never passes.
     */
    private String capitalize(String value) {
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }


    /**
     * NEW_TASK with CLEAR_TASK clears the current task, this screen included, and starts the
     * landing screen afresh.
     */
    private void goBackToMain() {

        Intent myIntent = new Intent(VerseLookupActivity.this, MainActivity.class);
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(myIntent);
    }

    /**
     * Back is routed to goBackToMain rather than the default finish.
     */
    @Override
    public void onBackPressed() {
        goBackToMain();
    }

    /**
     * Same banner setup as on the landing screen: built in code, added to adViewContainer and
     * hidden with GONE when a load fails.
     */
    private void setupAdView() {

        LinearLayout layout = findViewById(R.id.adViewContainer);

        adView = new com.google.android.gms.ads.AdView(this);
        adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Init the listner
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.setVisibility(View.VISIBLE);
        layout.addView(adView);


        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Runs a fresh database search for the field's text in the current version and replaces both
     * the verses list and the adapter. It then scrolls to the row whose position equals the ROWID
     * extra. Bundle.getInt gives 0 when that extra is absent, as in the search intent from the
     * landing screen. findPosition then falls back to the first row unless a verse has position 0.
     */
    private void loadVerses() {

        verses = BibleUtils.database.searchVerses(searchEditText.getText().toString(), BibleUtils.defaultVersion);

        VerseAdapter adapter = new VerseAdapter(VerseLookupActivity.this, R.layout.row_content_search, verses);
        listView.setAdapter(adapter);

        listView.setSelection(findPosition(getIntent().getExtras().getInt("ROWID"), verses));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verselookup);

        searchEditText = findViewById(R.id.txtSearch);
        // The database is opened before any query below.
        BibleUtils.initDatabase(this);


        // The field is filled before the first load because loadVerses and filterVerses read its
        // text, not this extra.
        String value = getIntent().getExtras().getString("search");
        searchQuery = value;
        searchEditText.setText(value);

        listView = findViewById(R.id.lstList);
        // Favorites are loaded once and shown in full; the field filters them only on later edits.
        if (getIntent().getExtras().getBoolean("Favorite"))
            verses = BibleUtils.database.getFavoriteVerses();


        // Search mode queries the database with the initial text.
        if (!getIntent().getExtras().getBoolean("Favorite")) {
            loadVerses();
        }

        if (getIntent().getExtras().getBoolean("Favorite")) {
            populateList(false);
        }

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only favorites mode filters on each edit; in search mode typing changes nothing
                // until the search button is tapped.
                if (getIntent().getExtras().getBoolean("Favorite")) {
                    populateList(true);
                }
            }
        });

        findViewById(R.id.imgClear).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.imgSearch).setOnClickListener(this);

        // Favorites mode has no database search, so the search button is hidden and the clear
        // button moves to the right edge.
        if (getIntent().getExtras().getBoolean("Favorite")) {
            findViewById(R.id.imgSearch).setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams) findViewById(R.id.imgClear).getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        setupAdView();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.back:
                goBackToMain();
                break;
            case R.id.imgClear:
                // Clearing fires afterTextChanged, so favorites mode shows the full list again; in
                // search mode the list stays as it is.
                searchEditText.setText("");
                break;
            case R.id.imgSearch:
                // Reruns the database search with whatever the field holds now.
                loadVerses();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // adView is null until setupAdView runs at the end of onCreate.
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        // The banner is paused before super.onPause, and in onDestroy it is destroyed before
        // super.onDestroy.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
