/*
 * Landing screen that prepares local data and routes the user to the other screens. On create it
 * copies the bundled instance.txt and bible2.db assets into app-private storage when they are
 * absent. It then reads default_version from the config into BibleUtils.defaultVersion, marks the
 * matching version tile, stores the choice, opens the database, shows a banner ad and asks for
 * storage write permission. A single onClick serves all nine registered views. The two version
 * tiles change BibleUtils.defaultVersion in place, while the others share the app, open a link, or
 * start a book list or verse lookup screen in a fresh task.
 */
package com.ixtebex.englishbible;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class MainActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {

    /**
     * The two version tiles; their backgrounds show whether version 0 or another value is
     * BibleUtils.defaultVersion.
     */
    private RelativeLayout optionOneLayout, optionTwoLayout;

    /**
     * Its current text is sent as the search extra when the search area or icon is tapped.
     */
    private EditText searchEditText;


    /**
     * Set in setupAdView and placed in adViewContainer at run time rather than declared in the
     * layout.
     */
    private com.google.android.gms.ads.AdView adView;

    /**
     * Copies an asset to an absolute file path, creating or truncating the target.
     * Try-with-resources closes both streams even if the copy throws. The IOException reaches the
     * caller, which decides what happens to a partly written file.
     */
    private void copyAssetToFile(Context context, String assetname, String outputName) throws IOException
    {
        try (InputStream is = context.getAssets().open(assetname);
             OutputStream os = new FileOutputStream( outputName )) {
            copyStream(is,os);
            os.flush();
        }
    }
    private void copyStream(InputStream is, OutputStream os) throws IOException
    {

        // Chunks of up to 5120 bytes; a 12000-byte asset is written as 5120, 5120 and 1760 bytes.
        byte[] buff = new byte[5 * 1024];
        int len;
        // read returns -1 at end of stream, which ends the loop.
        while ((len = is.read(buff)) > 0)
        {
            os.write(buff, 0, len);
        }
    }

    private void requestStoragePermission() {
        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // Asks only when the permission is not held yet, with request code 1.
        if (!BibleUtils.hasPermissions(this, permissions))
            ActivityCompat.requestPermissions(this, permissions, 1);
    }

    private void setupAdView() {
        // Add ads in landing page
        LinearLayout layout = findViewById(R.id.adViewContainer);

        adView = new com.google.android.gms.ads.AdView(this);
        adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Init the listner
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load collapses the banner with GONE so it takes no room; a later
                // successful load shows it again.
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.setVisibility(View.VISIBLE);
        layout.addView(adView);


        // The request is sent after the view is in the layout; loading is asynchronous and ends in
        // one of the two listener callbacks.
        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void loadInstanceConfig() {

        // Lines are key=value pairs and only default_version is used; other keys are ignored. For
        // "default_version=1" the split gives ["default_version", "1"] and the version becomes 1.
        // If the key appears twice, the last line wins.
        List<String> lines = BibleUtils.readFileLines(this, "instance.txt");
        for (String str : lines) {
            String[] pairs = str.split("\\=");
            if (str.startsWith("default_version="))
                BibleUtils.defaultVersion = Integer.parseInt(pairs[1]);
        }

    }

    private void applyVersionBackground() {
        // Version 0 highlights the first tile; any other value highlights the second.
        if (BibleUtils.defaultVersion == 0) {
            optionOneLayout.setBackgroundResource(R.drawable.version_0_bgr);
            optionTwoLayout.setBackgroundResource(R.drawable.version_1_not_bgr);

        } else {
            optionOneLayout.setBackgroundResource(R.drawable.version_0_not_bgr);
            optionTwoLayout.setBackgroundResource(R.drawable.version_1_bgr);
        }
        // Stores the version every time the tiles are refreshed. This happens at start as well as
        // after a tap, so the value just read from the config is written back too.
        BibleUtils.saveDefaultVersion(this);

    }

    /**
     * Opens the system chooser for a plain-text share carrying the store link and a subject line.
     */
    private void shareApp() {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.ixtebex.englishbible");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Best Bible Book From Example Studio");
        startActivity(Intent.createChooser(sharingIntent, "Share with your friends"));

    }

    @Override
    public void onClick(View view) {

        // Stays null for the share and version cases, so nothing is started at the end.
        Intent intent = null;

        switch (view.getId()) {

            case R.id.relPrivacy:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://privacy.example/privacy/bibleprivacy.html"));
                break;

            case R.id.relShare:
                shareApp();
                break;
            // The version taps return at once. They only change the shared
            // BibleUtils.defaultVersion, refresh the tiles and store the choice; there is no
            // screen to start.
            case R.id.relOption1:
                BibleUtils.defaultVersion = 0;
                applyVersionBackground();
                return;
            case R.id.relOption2:
                BibleUtils.defaultVersion = 1;
                applyVersionBackground();
                return;
            // BookGroup 0 is sent for the old testament tile and 1 for the new. CLEAR_TASK clears
            // the current task, this activity included, before the book list starts.
            case R.id.oldtestament:
                intent = new Intent(this, Category1Activity.class);
                intent.putExtra("BookGroup", 0);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            case R.id.newtestament:
                intent = new Intent(this, Category1Activity.class);
                intent.putExtra("BookGroup", 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            // Both the icon and the area send the field's current text, with Favorite false so
            // VerseLookupActivity runs a database search.
            case R.id.searchicon:
            case R.id.searcharea:
                intent = new Intent(this, VerseLookupActivity.class);
                intent.putExtra("search", searchEditText.getText().toString());
                intent.putExtra("Favorite", false);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            // Favorite true makes VerseLookupActivity list stored favorites; no search extra is
            // added.
            case R.id.relFavorite:
                intent = new Intent(this, VerseLookupActivity.class);
                intent.putExtra("Favorite", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
        }

        if (intent != null)
            startActivity(intent);

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The config is copied from assets only when it does not exist, so later runs keep
        // whatever instance.txt holds. A copy failure is printed and start-up still goes on to
        // loadInstanceConfig.
        String configPath = this.getFilesDir().getPath() + File.separator + "instance.txt";
        File configFile = new File(configPath);
        if (!configFile.exists()) {
            try {
                copyAssetToFile(this,"db/instance.txt", configPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }


        // Must come after the copy above, which provides instance.txt, and before
        // applyVersionBackground, which reads the version set here.
        loadInstanceConfig();

        TextView title = findViewById(R.id.title);
        Typeface tf = TypefaceCache.loadTypeface("fonts/Righteous-Regular.ttf",this);
        title.setTypeface(tf);

        optionOneLayout = findViewById(R.id.relOption1);
        optionTwoLayout = findViewById(R.id.relOption2);
        searchEditText = findViewById(R.id.searchText);

        // Every tappable view on this screen, the tiles included, routes to this activity's
        // onClick.
        optionOneLayout.setOnClickListener(this);
        optionTwoLayout.setOnClickListener(this);

        findViewById(R.id.oldtestament).setOnClickListener(this);

        findViewById(R.id.newtestament).setOnClickListener(this);

        findViewById(R.id.searcharea).setOnClickListener(this);

        findViewById(R.id.searchicon).setOnClickListener(this);

        findViewById(R.id.relFavorite).setOnClickListener(this);

        findViewById(R.id.relShare).setOnClickListener(this);

        findViewById(R.id.relPrivacy).setOnClickListener(this);

        applyVersionBackground();

        // Creates a folder named by BibleUtils.appName at the external storage root if absent;
        // mkdirs also makes any missing parent folders.
        File myDir = new File(Environment.getExternalStorageDirectory() + "/" + BibleUtils.appName);
        if (!myDir.exists())
            myDir.mkdirs();

        // Copied only when absent, so an existing bible2.db is never replaced by the bundled
        // asset. A failed copy is removed and stops the start, so the next start copies again.
        String dbPath = getApplicationContext().getFilesDir().getPath() + File.separator + "bible2.db";

        File dbFile = new File(dbPath);
        if (!dbFile.exists()) {
            try {
                copyAssetToFile(getApplicationContext(),"db/bible2.db", dbPath);
            } catch (IOException e) {
                e.printStackTrace();
                dbFile.delete();
                throw new IllegalStateException("Cannot copy the database", e);
            }

        }


        // Reached only once bible2.db is in place, because a failed copy above throws before this
        // point.
        BibleUtils.initDatabase(this);

        setupAdView();

        requestStoragePermission();



    }

}
