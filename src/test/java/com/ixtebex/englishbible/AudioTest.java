/*
 * Tests the audio features of the chapter list and the reader: downloading a chapter's audio
 * through DownloadManager, showing progress, removing or downloading it again, asking for storage
 * permission and the network, and playing with the seek bar following. A test reads the enqueued
 * ShadowRequest, then acts as the network by setting its total size, bytes so far and status, and
 * waitFor idles the main looper until the app's polling threads report. Audio files are written by
 * hand under external storage where the app looks for them.
 */
package com.ixtebex.englishbible;

import static com.ixtebex.englishbible.BrowseTest.openChapter;
import static com.ixtebex.englishbible.BrowseTest.openChapters;
import static com.ixtebex.englishbible.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    /**
     * The shadow of the app's DownloadManager; request(0) and request(1) in these tests are the
     * first and second requests enqueued.
     */
    private static ShadowDownloadManager downloads() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static ShadowRequest request(int id) {
        return Shadow.extract(downloads().getRequest(id));
    }

    /** The file that the downloads save and the player plays. */
    private static File audioFile(String name) {
        // The same path the requests are asserted to save to, so writing this file acts as the
        // download having saved data.
        return new File(Environment.getExternalStorageDirectory(), BibleUtils.appName + "/" + name);
    }

    /** Plays the network's part: the whole file arrives and the request succeeds. */
    private static void finish(ShadowRequest request, File file) throws Exception {
        // The bytes are arbitrary; the tests then check only whether the file exists.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // Bytes so far equal to the total read as 100 percent to anything polling the download.
        request.setBytesSoFar(request.getTotalSize());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    /**
     * Without this grant the app requests the permission instead of downloading, as the permission
     * test shows.
     */
    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Whether the reader's thread still polls its download. */
    private static boolean readerPolls() {
        // Searches every live thread's stack for a frame of an inner or anonymous class of
        // ViewDetailActivity, such as ViewDetailActivity$1; the '$' keeps frames of
        // ViewDetailActivity itself from counting.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(ViewDetailActivity.class.getName() + "$")) return true;
            }
        }
        return false;
    }

    /**
     * The first row's download button background: cloud_download before a download, delete_file
     * after a finished one.
     */
    private static int chapterButton(Activity chapters) {
        return drawableId(row(chapters, 0).findViewById(R.id.downloaded).getBackground());
    }

    @Test
    public void chapterListDownloadsTheChosenVersionsAudioShowsProgressThenRemovesIt() throws Exception {
        grantStorage();
        // Choosing the second version makes the request use that version's file, kjv_gen_1.mp3,
        // where the reader test with the default version gets web_gen_1.mp3.
        click(startApp(), R.id.relOption2);
        Category2Activity chapters = openChapters(R.id.oldtestament, 0);
        assertEquals(R.drawable.cloud_download, chapterButton(chapters));
        click(row(chapters, 0).findViewById(R.id.downloaded));

        assertEquals(1, downloads().getRequestCount());
        ShadowRequest request = request(0);
        File file = audioFile("kjv_gen_1.mp3");
        assertEquals("https://audio.example/kjv/kjv_gen_1.mp3", request.getUri().toString());
        assertEquals(Uri.fromFile(file), request.getDestination());

        // 500 of 1000 bytes shows as "50 %" in the chapter row, whereas the reader shows 500 of
        // 2000 as "25%" with no space.
        request.setTotalSize(1000);
        request.setBytesSoFar(500);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        waitFor(() -> "50 %".equals(text(row(chapters, 0).findViewById(R.id.progress))));
        // A partly written file while the request runs: clicking must report the download in
        // progress, not offer removal, and leave the file in place.
        Files.write(file.toPath(), new byte[] {1});
        click(row(chapters, 0).findViewById(R.id.downloaded));
        assertEquals("The audio is being downloaded.", dialogMessage());
        assertTrue(file.exists());
        finish(request, file);
        // delete_file appears only once the polling thread sees the success status.
        waitFor(() -> chapterButton(chapters) == R.drawable.delete_file);

        click(row(chapters, 0).findViewById(R.id.downloaded));
        assertEquals("Do you want to remove this chapter's audio?", dialogMessage());
        // button1 is the dialog's positive button; confirming deletes the file and the button goes
        // back to cloud_download.
        answerDialog(android.R.id.button1);
        assertFalse(file.exists());
        assertEquals(R.drawable.cloud_download, chapterButton(chapters));
    }

    @Test
    public void readerDownloadShowsProgressAndCompletionAndAsksBeforeDownloadingAgain() throws Exception {
        grantStorage();
        ViewDetailActivity reader = openChapter(R.id.oldtestament, 0, 0);
        click(reader, R.id.imgDownload);
        ShadowRequest request = request(0);
        File file = audioFile("web_gen_1.mp3");
        assertEquals("https://audio.example/web/web_gen_1.mp3", request.getUri().toString());
        assertEquals(Uri.fromFile(file), request.getDestination());

        // With a partial file present the reader asks before acting; after confirming it reports a
        // download in progress and does not enqueue a second request, so the count stays 1.
        Files.write(file.toPath(), new byte[] {1});
        click(reader, R.id.imgDownload);
        answerDialog(android.R.id.button1);
        assertEquals("The audio is being downloaded.", dialogMessage());
        assertTrue(file.exists());
        assertEquals(1, downloads().getRequestCount());

        request.setTotalSize(2000);
        request.setBytesSoFar(500);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        waitFor(() -> "25%".equals(text(reader.findViewById(R.id.download_audio))));
        finish(request, file);
        // The completion broadcast is sent by hand because the shadow download manager does not
        // send it; idle lets the receiver run and show its dialog.
        reader.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertEquals("Download Complete.", dialogMessage());

        click(reader, R.id.imgDownload);
        assertEquals("Audio was downloaded. Do you want to download again?", dialogMessage());
        // Confirming a fresh download deletes the old file first and enqueues a second request.
        answerDialog(android.R.id.button1);
        assertFalse(file.exists());
        assertEquals(2, downloads().getRequestCount());
        // Failing the second request must end the reader's polling thread; waitFor gives it about
        // 5 seconds.
        request(1).setStatus(DownloadManager.STATUS_FAILED);
        waitFor(() -> !readerPolls());
    }

    @Test
    public void downloadAsksForStoragePermissionThenNeedsTheNetwork() {
        Category2Activity chapters = openChapters(R.id.oldtestament, 0);
        // Without the grant both screens request WRITE_EXTERNAL_STORAGE and enqueue nothing.
        click(row(chapters, 0).findViewById(R.id.downloaded));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(chapters).getLastRequestedPermission().requestedPermissions[0]);
        ViewDetailActivity reader = openChapter(R.id.oldtestament, 0, 0);
        click(reader, R.id.imgDownload);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(reader).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, downloads().getRequestCount());

        grantStorage();
        ConnectivityManager network = (ConnectivityManager) reader.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network both screens show the same message and still enqueue nothing.
        shadowOf(network).setActiveNetworkInfo(null);
        click(reader, R.id.imgDownload);
        assertEquals("Network unavailable!", dialogMessage());
        click(row(chapters, 0).findViewById(R.id.downloaded));
        assertEquals("Network unavailable!", dialogMessage());
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void playAndPauseTheDownloadedAudioWithTheSeekBarFollowing() throws Exception {
        ViewDetailActivity reader = openChapter(R.id.oldtestament, 0, 0);
        ImageButton play = reader.findViewById(R.id.imgPlay);
        click(play);
        // Without the file the play button only shows a dialog.
        assertEquals("Please download audio to hear the sound.", dialogMessage());

        File file = audioFile("web_gen_1.mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // With the file present but no media info registered for its path, the click leaves the
        // play icon in place.
        click(play);
        assertEquals(R.drawable.play, drawableId(play.getDrawable()));
        // Registers a 60000 ms duration for the path, which becomes the seek bar's maximum.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        click(play);
        assertEquals(R.drawable.pause, drawableId(play.getDrawable()));
        SeekBar seekBar = reader.findViewById(R.id.seekBar1);
        assertEquals(60000, seekBar.getMax());
        // Two seconds of main-looper time should move the progress to about 2000 ms; the 100 ms
        // tolerance allows for the update interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2000, seekBar.getProgress(), 100);

        click(play);
        assertEquals(R.drawable.play, drawableId(play.getDrawable()));
        // After pausing, 200 ms lets any update already scheduled run; from then on the progress
        // must not move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        int paused = seekBar.getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(paused, seekBar.getProgress());
    }
}
