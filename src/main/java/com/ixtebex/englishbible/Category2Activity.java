/*
 * Lists the chapters of the book named in the "BookTitle" extra and lets each row either open the
 * chapter or download or delete its audio. Audio files are stored under the external storage root
 * in a folder named BibleUtils.appName. startDownload checks the network and permission, scans
 * DownloadManager's active downloads for the same file name, then enqueues a request and starts a
 * DownloadTask thread. That thread polls progress into progressMap and posts runnables that update
 * the row on the UI thread. Row state is kept on each BookChapter (position, notes, downloaded,
 * fileChecked), so redraws and click handlers see the same values. Back returns to
 * Category1Activity with the same group.
 */
package com.ixtebex.englishbible;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class Category2Activity extends AppCompatActivity implements View.OnClickListener {
    private TextView searchBox;
    /**
     * Package-private because the static DownloadTask reads listView and downloadManager through
     * its activity reference.
     */
    ListView listView;
    DownloadManager downloadManager;

    private ArrayList<BookChapter> chapters;
    private ChapterAdapter adapter;

    private AdView adView;

    /**
     * Holds a row's three child views and is stored as the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    private static class ViewHolder {
        public TextView titleView;
        public TextView progressView;
        public ImageButton downloadButton;
    }

    private class ChapterAdapter extends ArrayAdapter<BookChapter> {
        private ArrayList<BookChapter> items;

        public ChapterAdapter(Context context, int textViewResourceId, ArrayList<BookChapter> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public BookChapter getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Searches the list for the item, so the id is the first index whose element equals
            // it; the cost grows with the list size.
            return items.indexOf(getItem(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewHolder holder;
            if (null == view) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_category, null);

                // Here we build the viewHolder which will tell us exactly
                // what the inflated row layout looks like.
                holder = new ViewHolder();
                holder.downloadButton = view.findViewById(R.id.downloaded);
                holder.progressView = view.findViewById(R.id.progress);
                holder.titleView = view.findViewById(R.id.toptext);

                // Listeners are attached once per inflated view. The chapter they act on comes
                // from the tags set on every bind, so a recycled row always acts on its current
                // chapter.
                holder.downloadButton.setOnClickListener(downloadClickListener);
                holder.titleView.setOnClickListener(titleClickListener);


                view.setTag(holder);


            } else {
                // Here we get the viewHolder back out of the converted view
                holder = (ViewHolder) view.getTag();
            }

            BookChapter chapter = items.get(position);

            if (chapter != null) {
                // Records the index in this adapter's list. While filtered, that is the index in
                // the filtered result, and it keys both the row lookup and progressMap.
                chapter.position = position;

                // notes holds the progress text shown in the row, such as "25 %", or "" after a
                // delete.
                holder.progressView.setText(chapter.notes);

                holder.titleView.setTag(chapter);
                holder.downloadButton.setTag(chapter);

                TextView topText = view.findViewById(R.id.toptext);
                topText.setTypeface(TypefaceCache.loadTypeface("fonts/Poppins-Medium.ttf", Category2Activity.this));
                topText.setText("Chapter " + chapter.chapter);

                // fileChecked marks that the file check has run. The disk is checked once per
                // chapter object, a found file sets downloaded, and later redraws reuse that
                // value.
                if (!chapter.fileChecked) {
                    String audioFileName = BibleUtils.getFileName(chapter.getLocalizedAudioUrl());
                    boolean fileExists = fileExists(audioFileName);
                    if (fileExists) chapter.downloaded = true;
                    chapter.fileChecked = true;
                }

                // The icon is reset first because a recycled row may still show the delete icon
                // from another chapter.
                holder.downloadButton.setBackgroundResource(R.drawable.cloud_download);
                if (chapter.downloaded) {
                    holder.downloadButton.setBackgroundResource(R.drawable.delete_file);
                }
            }

            return view;
        }
    }

    /**
     * Workaround for call listView.getChildAt(position)
     * automatically handles the view if is not currently visible
     */
    private View getChildView(int position, ListView listView) {
        // Example: with the first visible position 10 and 5 children, the last is 14. Position 12
        // maps to child index 2, while position 20 gets a freshly built row that is not attached
        // to the list.
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
        if (position < firstListItemPosition || position > lastListItemPosition ) {
            return listView.getAdapter().getView(position, null, listView);
        } else {
            final int childIndex = position - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final BookChapter item = (BookChapter) v.getTag();

            if (!item.downloaded) {

                // getChildAt returns null for an index outside the visible children, so a download
                // starts only when the clicked chapter's row is currently laid out.
                View view = listView.getChildAt(item.position - listView.getFirstVisiblePosition());

                if (view != null){
                    startDownload(item, item.position);
                }
                return;
            }

            DialogInterface.OnClickListener onCloseClicked = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            String audioFileName = BibleUtils.getFileName(item.getLocalizedAudioUrl());

                            // Builds the same path that fileExists checks: the external storage
                            // root, then appName, then the file name.
                            deleteAudioFile(Environment.getExternalStorageDirectory().toString()
                                    + "/" + BibleUtils.appName + "/" + audioFileName);
                            // Without storage permission the file stays, and so does the row.
                            if (fileExists(audioFileName)) break;
                            // v is the tapped download button, so only that row's icon changes
                            // back to the download cloud.
                            v.setBackgroundResource(R.drawable.cloud_download);
                            item.downloaded = false;
                            item.notes = "";
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //No button clicked
                            dialog.dismiss();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(Category2Activity.this, R.style.MyAlertDialogStyle);
            builder.setMessage("Do you want to remove this chapter's audio?");

            builder.setPositiveButton("Yes", onCloseClicked);
            builder.setNegativeButton("No", onCloseClicked);
            builder.show();
        }
    };

    private View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final BookChapter item = (BookChapter) v.getTag();
            openDetail(item);
        }
    };

    /**
     * Both audio URLs are passed on. Clearing the task means back from the detail screen cannot
     * return to this instance.
     */
    private void openDetail(BookChapter item) {
        Intent i = new Intent(this, ViewDetailActivity.class);
        i.putExtra("BookTitle", item.bookTitle);
        i.putExtra("Chapter", item.chapter);
        i.putExtra("AudioURL", item.getAudioUrl());
        i.putExtra("KJVAudioURL", item.getKjvAudioUrl());
        i.putExtra("Favorite", item.favorite);
        i.putExtra("FromSearch", false);
        i.putExtra("BookGroup", getIntent().getExtras().getInt("BookGroup"));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(i);
    }

    /**
     * Background task that polls the download's progress
     * and updates the row on the UI thread
     */
    static class DownloadTask implements Runnable {
        /**
         * The view fields are not final because each progress update rebinds them to whatever row
         * currently shows this position.
         */
        final Category2Activity activity;
        final int position;
        final  long downloadId;
        final BookChapter item;
        View itemView;
        TextView progressText;
        ImageButton downloadButton;

        DownloadTask(Category2Activity activity, int position, long downloadId, BookChapter item) {
            this.activity = activity;
            this.position = position;
            this.downloadId = downloadId;
            this.item = item;
            // The task is built in startDownload on the UI thread, so looking up the row view here
            // happens on the thread that owns the list.
            itemView = activity.getChildView(this.position, activity.listView);
            progressText = itemView.findViewById(R.id.progress);
            downloadButton = itemView.findViewById(R.id.downloaded);
        }

        @Override
        public void run() {
            try {

                // Reset progress to 0
                activity.runOnUiThread(new ResetProgressRunnable(this));

                boolean downloading = true;
                // Each pass queries DownloadManager by id. Running, pending or paused statuses
                // keep the loop going, and only success or failure ends it.
                while (downloading) {

                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(this.downloadId);

                    Cursor cursor = activity.downloadManager.query(query);
                    cursor.moveToFirst();
                    int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        downloading = false;
                    }

                    // The 100L forces long arithmetic, since bytes * 100 overflows int above about
                    // 21 MB. Example: 1,500,000 of 6,000,000 gives 25. Updates are skipped while
                    // the total is not yet positive.
                    if (bytes_total > 0) {
                        // The 100L forces long arithmetic, since bytes * 100 overflows int above
                        // about 21 MB. Example: 1,500,000 of 6,000,000 gives 25. Updates are
                        // skipped while the total is not yet positive.
                        activity.progressMap.put(position, (int) (bytes_downloaded * 100L / bytes_total));
                        activity.runOnUiThread(new ProgressUpdateRunnable(this));
                    }
                    cursor.close();
                }
            } catch (Exception ex) {
            }
        }

        static class ResetProgressRunnable implements Runnable {
            final DownloadTask task;

            ResetProgressRunnable(DownloadTask task) {
                this.task = task;
            }

            public void run() {
                task.progressText.setText("0 %");
            }
        }

        static class ProgressUpdateRunnable implements Runnable {
            final DownloadTask task;

            ProgressUpdateRunnable(DownloadTask task) {
                this.task = task;
            }

            @Override
            public void run() {

                // Reads progressMap when the runnable runs on the UI thread, so it may show a
                // newer value than the one stored when it was posted.
                task.item.notes = String.valueOf(task.activity.progressMap.get(task.position)) + " %";
                // The chapter is marked downloaded at 100 even when its row is off screen, so the
                // next bind shows the delete icon.
                if(task.activity.progressMap.get(task.position) >= 100 && task.downloadButton != null) {
                    task.item.downloaded = true;
                }

                // Is current item currently visible?
                if (task.position >= task.activity.listView.getFirstVisiblePosition()
                    && task.position <= task.activity.listView.getLastVisiblePosition()) {

                    task.itemView = task.activity.getChildView(task.position, task.activity.listView);
                    task.progressText = task.itemView.findViewById(R.id.progress);
                    task.downloadButton = task.itemView.findViewById(R.id.downloaded);

                    task.progressText.setText(task.item.notes);

                    if(task.activity.progressMap.get(task.position) >= 100 && task.downloadButton != null) {
                        task.downloadButton.setBackgroundResource(R.drawable.delete_file);
                    }
                }
            }
        }
    }

    /**
     * Written by download threads and read on the UI thread, hence the concurrent map. It is keyed
     * by adapter position, and each startDownload resets that key to 0.
     */
    ConcurrentHashMap<Integer, Integer> progressMap=new ConcurrentHashMap<>();

    // START DOWNLOAD
    private void startDownload(BookChapter chapter, int position) {

        try {

            // The entry is reset before the network and permission checks, so it is 0 even when no
            // download starts.
            progressMap.put(position, 0);

            String audioUrl = chapter.getLocalizedAudioUrl();
            String audioFileName = BibleUtils.getFileName(audioUrl);

            if(!BibleUtils.isNetworkConnected(this)){
                BibleUtils.showMessage(this, "Network unavailable!");
                return;
            }

            if(!BibleUtils.hasPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})){
                // Without permission, the request is made and nothing is downloaded; the user has
                // to tap the button again after granting it.
                requestPermission();
            } else {
                String dirType = "/" + BibleUtils.appName;

                boolean isFileDownloading = false;
                DownloadManager.Query query = new DownloadManager.Query();
                // OR-ing the status flags matches downloads in any of the three states.
                query.setFilterByStatus(DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PENDING
                        | DownloadManager.STATUS_PAUSED);
                Cursor c = downloadManager.query(query);
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_URI);
                c.moveToFirst();

                // Compares file names, not full URLs, of every active download. Once a match is
                // found the flag stays true for the rest of the scan.
                while (!c.isAfterLast()) {
                    if(c.getString(columnIndex) != null) {
                        if (!isFileDownloading) {
                            if (audioFileName.equalsIgnoreCase(BibleUtils.getFileName(c.getString(columnIndex)))) {
                                isFileDownloading = true;
                            }
                        } else {
                            isFileDownloading = true;
                        }
                    }
                    c.moveToNext();
                }
                c.close();

                if(!isFileDownloading)
                {
                    // An old local copy is removed only now, so a running download keeps its file.
                    removeFile(audioFileName);
                    Uri uri = Uri.parse(audioUrl);
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |
                            DownloadManager.Request.NETWORK_MOBILE);
                    request.setAllowedOverRoaming(false);
                    request.setTitle("Bible");
                    request.setDescription("Downloading audio...");
                    // Writes to the public directory appName under the external storage root,
                    // which is where fileExists and removeFile look.
                    request.setDestinationInExternalPublicDir(dirType, audioFileName);
                    long downloadId = downloadManager.enqueue(request);

                    // Create new background thread to update item UI with progress
                    new Thread(new DownloadTask(this, position, downloadId, chapter)).start();
                } else {

                    BibleUtils.showMessage(this, "The audio is being downloaded.");
                }
            }
        }
        catch (Exception ex){
            // Any exception during the checks or the enqueue ends in this generic message, with no
            // download thread started.
            BibleUtils.showMessage(this, "Error. Please download again.");
        }

    }

    private void refreshList(boolean isSearch) {
        try {
            if (isSearch) {
                ArrayList<BookChapter> result = filterChapters(searchBox.getText().toString());
                adapter = new ChapterAdapter(Category2Activity.this, R.layout.row_category, result);
                this.listView.setAdapter(adapter);
            } else {
                adapter = new ChapterAdapter(Category2Activity.this, R.layout.row_category, chapters);
                this.listView.setAdapter(adapter);
            }
        } catch (Exception e) {}
    }

    /**
     * Returns true only when permission is held and the file existed and its delete was attempted;
     * the caller checks fileExists afterwards instead of using this result.
     */
    private boolean  deleteAudioFile(String filePath){

        File file = new File(filePath);

        if(!BibleUtils.hasPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})){
            requestPermission();
        } else {
            if(file.exists()) {
                file.delete();
                return true;
            }
        }

        return false;
    }

    private boolean fileExists(String audioFileName){
        String path = Environment.getExternalStorageDirectory().toString()
                + "/" + BibleUtils.appName + "/" + audioFileName;
        File file = new File(path);

        return file.exists();
    }

    private ArrayList<BookChapter> filterChapters(String term) {
        if (term.trim().isEmpty()) {
            return chapters;
        }

        ArrayList<BookChapter> result = new ArrayList<>();

        for(BookChapter chapter : chapters) {
            // The match is on the label "Chapter N", lowercased. For example "3" matches chapters
            // 3, 13, 23 and 30 to 39, and "chapter" matches every chapter.
            if (("Chapter " + chapter.chapter).toLowerCase().contains(term.toLowerCase())) result.add(chapter);
        }

        return result;
    }

    private void removeFile(String audioFileName) {
        String path = Environment.getExternalStorageDirectory().toString()
                + "/" + BibleUtils.appName + "/" + audioFileName;
        File file = new File(path);

        // Unlike deleteAudioFile, this does not check for permission before deleting.
        if(file.exists()) file.delete();
    }

    private void requestPermission()
    {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!BibleUtils.hasPermissions(this, permissions)) {
            // Asks only for what is not yet granted, using request code 1.
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
    }

    private void goToCategory1() {
        Intent i = new Intent(this, Category1Activity.class);
        i.putExtra("BookGroup", getIntent().getExtras().getInt("BookGroup"));
        // Passes the group back so Category1Activity can reload the same list of titles.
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

        adView.setVisibility(View.VISIBLE);

        adContainer.addView(adView);

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        adView.loadAd(adRequest);
    }

    @Override
    public void onBackPressed() {
        goToCategory1();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                goToCategory1();
                break;

            case R.id.imgClear:
                searchBox.setText("");
                refreshList(false);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_category2);

        searchBox = findViewById(R.id.txtSearch);
        searchBox.setTypeface(TypefaceCache.loadTypeface("fonts/Poppins-Medium.ttf", this));

        // The title is put in before the text watcher is attached, so it does not trigger a
        // search; the list starts unfiltered.
        searchBox.setText(getIntent().getExtras().getString("BookTitle"));

        BibleUtils.initDatabase(Category2Activity.this);
        chapters = BibleUtils.database.getBookChapters(
                getIntent().getExtras().getString("BookTitle"));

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

        findViewById(R.id.imgClear).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);

        // Must be set before any download button is tapped, because startDownload and DownloadTask
        // query it.
        downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);

        setupAds();
    }

    @Override
    public void onDestroy() {
        // Called before super.onDestroy so the ad view is released while the activity still
        // exists.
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
