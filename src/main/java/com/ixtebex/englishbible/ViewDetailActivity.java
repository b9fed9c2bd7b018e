/*
 * Shows one chapter's verses in a filterable list, lets the user share or favorite each verse, and
 * downloads and plays the chapter's audio. onCreate reads the book title, chapter and audio URL
 * from the intent extras, loads the verses through BibleUtils.database and registers a receiver
 * for finished downloads. The download button enqueues the file with DownloadManager into a public
 * folder named by BibleUtils.appName, and a background thread polls its progress into
 * downloadProgressText. The play button plays that same file through a MediaPlayer, whose position
 * progressUpdater copies into seekBar. Back returns to the book or search screen, chosen by the
 * FromSearch extra.
 */
package com.ixtebex.englishbible;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * The activity is its own click listener, so one onClick handles back, play, clear and download.
 */
public class ViewDetailActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {

	/**
	 * Shows the running download's percentage; the polling thread updates it through
	 * runOnUiThread.
	 */
	private  TextView downloadProgressText;
	/**
	 * Created while the activity is built on the main thread, so progressUpdater runs on the UI
	 * thread.
	 */
	private Handler handler = new Handler();
	
	private EditText searchBox;
	private ListView listView;
	
	/**
	 * The full chapter as loaded in onCreate; filtering builds new lists from it, and the clear
	 * button shows it again.
	 */
	private ArrayList<Verse> verses;
	
	private SeekBar seekBar;
	private ImageButton playButton;
	/**
	 * audioUrl depends on BibleUtils.defaultVersion; audioFileName is its file name from
	 * BibleUtils.getFileName, used both as the download target and for playback.
	 */
	private String audioUrl = "", audioFileName;
	private MediaPlayer mediaPlayer;
	/**
	 * Milliseconds from MediaPlayer, kept as double and cast to int for seekBar.
	 */
	private double currentPosition = 0;
	private double duration= 0;
	/**
	 * Starts true, so the first tap on play flips it to false and starts playback.
	 */
	private boolean isPaused = true;
	/**
	 * Set once the MediaPlayer is created; only the catch in playAudio resets it.
	 */
	private boolean audioPrepared = false;
	/**
	 * Created in loadAd, then paused, resumed and destroyed together with the activity.
	 */
	private  com.google.android.gms.ads.AdView adView;
	
	private DownloadManager downloadManager;
	/**
	 * Id of the last enqueued request; the polling thread and DownloadCompleteReceiver both query
	 * by it, so a newer download replaces the one they follow.
	 */
	private long downloadId;
	private DownloadCompleteReceiver downloadReceiver;
	/**
	 * Written by the polling thread and read inside the Runnable it posts to the UI thread.
	 */
	private int downloadProgress;
	
	/**
	 * Builds the same path as isAudioDownloaded and playAudio, namely the external storage root,
	 * BibleUtils.appName, then audioFileName; does nothing when no file is there.
	 */
	private void deleteAudioFile(){
		String audioFilePath =  Environment.getExternalStorageDirectory().toString() + "/" + BibleUtils.appName + "/" + audioFileName;
		File audioFile = new File(audioFilePath);
		if (audioFile.exists()){
			audioFile.delete();
		}
	}
	
	/**
	 * The cursor has to be on a row already, which DownloadCompleteReceiver checks; only
	 * STATUS_SUCCESSFUL leads to a message.
	 */
	private void handleDownloadStatus(Cursor cursor){
		String downloadStatus = "";
		int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
		int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
        
        switch(status){
        case DownloadManager.STATUS_FAILED:
            // Every failure reason falls to the default case and gets the same label.
            switch(reason){
            default:
                downloadStatus =  "FAILED";
                break;
            }
            break;
        case DownloadManager.STATUS_PAUSED:
            downloadStatus =  "STATUS_PAUSED";
            break;
        case DownloadManager.STATUS_SUCCESSFUL:
            downloadStatus =  "Download Complete.";
            break;
        case DownloadManager.STATUS_PENDING:
            downloadStatus =  "PENDING";
            break;
        case DownloadManager.STATUS_RUNNING:
            downloadStatus =  "RUNNING";
            break;
        }
        
        // Matches the success label ignoring case; an exception from showMessage is swallowed, so
        // it does not leave the receiver.
        if (downloadStatus.equalsIgnoreCase("download complete.")){
        	try {
				BibleUtils.showMessage(this, "Download Complete.");
    		} catch (Exception ex) {
				
			}
        } 
	}
	
	/**
	 * Binds each Verse to a row_content row; the share button's tag holds the text to share and
	 * the like button's tag holds the Verse itself, which the two listeners read back.
	 */
	private class VerseAdapter extends ArrayAdapter<Verse> {
		
		private ArrayList<Verse> verses;
		
		public VerseAdapter(Context context, int textViewResourceId, ArrayList<Verse> objects) {
			super(context, textViewResourceId, objects);
        	this.verses = objects;
		}
				
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
            // A row is inflated and its buttons wired only when no recycled view is given; later
            // binds reach the buttons through the ViewHolder kept in the tag.
            if (convertView == null) {
            	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.row_content, null);
                
              //reuse views
				holder = new ViewHolder();
				holder.shareButton = convertView.findViewById(R.id.cmdShare);
				holder.shareButton.setOnClickListener(shareClickListener);
				holder.likeButton = convertView.findViewById(R.id.cmdLike);
				holder.likeButton.setOnClickListener(likeClickListener);
	             
				convertView.setTag(holder);
            }
            else 
            {
            	  holder = (ViewHolder) convertView.getTag();		
            }
            
            Verse content = verses.get(position);
            if (content != null) {
            	// Tags are set again on every bind because a recycled row may have shown another
            	// verse.
            	holder.shareButton.setTag(content.reference + " - " + content.getText());
            	holder.likeButton.setTag(content);
                                
	            TextView bottomtext = convertView.findViewById(R.id.bottomtext);
	            // TypefaceCache loads the font asset once and hands every row the same Typeface.
	            Typeface tf = TypefaceCache.loadTypeface("fonts/Poppins-Regular.ttf", ViewDetailActivity.this);
	            
	            bottomtext.setTypeface(tf);
	            // The text is rendered as HTML built by Verse.getFormattedText for the current
	            // version.
	            bottomtext.setText(Html.fromHtml(content.getFormattedText(BibleUtils.defaultVersion)));
	            
	            ImageButton imgLike = convertView.findViewById(R.id.cmdLike);
	            // favorite 1 shows the filled icon and any other value the empty one;
	            // likeClickListener flips it between 0 and 1.
	            imgLike.setImageResource((content.favorite == 1)?R.drawable.favorite:R.drawable.infavorite);
            }
            
            return convertView; 
		}
	}
	
	private static class ViewHolder {	 	
		public ImageButton shareButton;
		public ImageButton likeButton;
    }
	
	/**
	 * true filters by the search box's current text, false shows the full chapter; each call sets
	 * a new adapter on the list.
	 */
	private void refreshList(boolean newSearch){
		if (newSearch){
			ArrayList<Verse> newVerses = filterVerses(searchBox.getText().toString());
			VerseAdapter adapter = new VerseAdapter(ViewDetailActivity.this, R.layout.row_content, newVerses);
    		listView.setAdapter(adapter);
		} else {
			VerseAdapter adapter = new VerseAdapter(ViewDetailActivity.this, R.layout.row_content, verses);
    		listView.setAdapter(adapter);
    		
		}
	}
	
	private ArrayList<Verse> filterVerses(String text){
		// Blank or whitespace-only text returns the original list itself, not a copy.
		if (text.trim().isEmpty()){
			return verses;
		} else {
			ArrayList<Verse> filteredVerses = new ArrayList<Verse>();
			for (Verse verse: verses){
				// Substring match ignoring case, so a search for "Light" keeps a verse containing
				// "let there be light".
				if(verse.getText().toLowerCase().contains(text.toLowerCase())){
					filteredVerses.add(verse);
				}
			}
			
			return filteredVerses;
		}
	}
	
	/**
	 * startDownload returns right after calling this, so the user taps download again once access
	 * is granted.
	 */
	private void requestStoragePermission(){
		int REQUEST_EXTERNAL_STORAGE = 1;
	    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	    if (!BibleUtils.hasPermissions(this, permissions)){
	    	androidx.core.app.ActivityCompat.requestPermissions(ViewDetailActivity.this,
                    permissions,
                    REQUEST_EXTERNAL_STORAGE
            );
	    }
	}
	
	/**
	 * Order matters: network, then storage permission, then skipping when the same file name is
	 * already pending, running or paused, then removing the old file.
	 */
	private void startDownload(){	
		try
		{				
			boolean networkConnected = BibleUtils.isNetworkConnected(this);
			if (networkConnected == false){
				BibleUtils.showMessage(this, "Network unavailable!");
				return;
			}
			
			boolean permission = BibleUtils.hasPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
			if (permission == false){
				requestStoragePermission();
				return;
			}
			
			// Folder under the public external storage root, the same one deleteAudioFile and
			// isAudioDownloaded build.
			String destinationDirectory = "/" + BibleUtils.appName;
			//check if this file is already being downloaded
			DownloadManager.Query query = new DownloadManager.Query();
            // The status constants are bit flags, so OR-ing them matches a download in any of the
            // three states.
            query.setFilterByStatus(
            		DownloadManager.STATUS_PENDING | 
            		DownloadManager.STATUS_RUNNING | 
            		DownloadManager.STATUS_PAUSED);
            
            Cursor cursor = downloadManager.query(query);
            
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
            // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped
            // and count stays 0.
            cursor.moveToFirst();
            int count = 0;
            
            // if moved to the first element and have not reached the end...
            while (cursor.isAfterLast() == false) {
            	if (cursor.getString(columnIndex) != null) {
	        		// count is a sticky flag: once any active download's URI ends in the same file
	        		// name it stays 1, so rows for a.mp3, this file, then b.mp3 end at 1; rows
	        		// with a null URI leave it as it was.
	        		if (count != 0 || audioFileName.equalsIgnoreCase(BibleUtils.getFileName(cursor.getString(columnIndex)))) {
	            		count = 1;
	            	} else {
	            		count = 0;
	            	}
            	}
            	
            	cursor.moveToNext();
            }
            cursor.close();
            
            // A new download starts only when no matching file name was found.
            if (count == 0) {
            	//delete file if exists
            	deleteAudioFile();
            	// Resets the label from the previous download before the poller writes new values.
            	downloadProgressText.setText("0%");

            	Uri uriUrl = Uri.parse(audioUrl);
            	DownloadManager.Request request = new DownloadManager.Request(uriUrl);
        		
        		// Allows Wi-Fi and mobile data but not roaming.
        		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                        | DownloadManager.Request.NETWORK_MOBILE);
        		request.setAllowedOverRoaming(false);
        		request.setTitle("Daily Phrases");
        		request.setDescription("Downloading...");
        		
        		// Saves under the same folder and name that isAudioDownloaded and playAudio read.
        		request.setDestinationInExternalPublicDir(destinationDirectory, audioFileName);
        		downloadId = downloadManager.enqueue(request);
        		
        		// Polls the enqueued row for progress until it reports STATUS_SUCCESSFUL or
        		// STATUS_FAILED or a query throws, for example when the row is gone and the cursor
        		// has no row to read.
        		new Thread(new Runnable() {
				    public void run() {
				      boolean downloading = true;

				      while (downloading) {
				        try {
				          DownloadManager.Query q = new DownloadManager.Query();
				          q.setFilterById(downloadId);

				          // This cursor shadows the outer one, which is already closed.
				          Cursor cursor = downloadManager.query(q);
				          cursor.moveToFirst();
				          int bytes_downloaded = cursor.getInt(cursor
				            .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				          int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

				          int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				          if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
				            downloading = false;
				          }
				          
				          // DownloadManager reports -1 while the size is unknown, so this check
				          // also keeps the division from dividing by zero.
				          if (bytes_total > 0){
				        	  // Multiplying by 100L widens to long before dividing: 30000000 of
				        	  // 60000000 bytes gives 3000000000 / 60000000 = 50, where int math
				        	  // would overflow past 2147483647.
				        	  downloadProgress = (int) (bytes_downloaded * 100L / bytes_total);
				        	  // Views may only be changed on the main thread, so the text update
				        	  // is posted there.
				        	  runOnUiThread(new Runnable() {
				                  @Override
				                  public void run() {
				                	  downloadProgressText.setText(String.valueOf(downloadProgress) + '%');
				                  }
				              });
				          }

				          cursor.close();
				        } 
				        catch (Exception e) {
				          downloading = false;
				        }
				      }

				    }
				  }).start();
            } else {
            	// An active download with the same file name is found, so nothing new is enqueued.
            	BibleUtils.showMessage(this, "The audio is being downloaded.");
            }
		} catch (Exception ex){
			// Any exception in the checks or the enqueue ends in this retry message.
			BibleUtils.showMessage(this, "Error. Please download again.");
		}
	}
	
	/**
	 * The download button uses this to decide whether to ask before downloading again.
	 */
	private boolean isAudioDownloaded(){
		String audioFilePath =  Environment.getExternalStorageDirectory().toString() + "/" + BibleUtils.appName + "/" + audioFileName;
		File audioFile = new File(audioFilePath);
		return audioFile.exists();
	}
	
	@Override
	public void onBackPressed(){
		goBack();
	}
	
	/**
	 * Opens the previous screen again from this activity's extras: FromSearch false goes to
	 * Category2Activity with book group and title, true goes to VerseLookupActivity with the
	 * search text and ROWID. CLEAR_TASK clears the task, so the new screen becomes its only
	 * activity; the extras must not be null.
	 */
	private void goBack(){
		
		boolean fromSearch = getIntent().getExtras().getBoolean("FromSearch");
		Intent i;
		
		if (fromSearch == false){
			i = new Intent(ViewDetailActivity.this, Category2Activity.class);
		    i.putExtra("BookGroup", getIntent().getExtras().getInt("BookGroup"));
		    i.putExtra("BookTitle", getIntent().getExtras().getString("BookTitle"));
		} else {
			i = new Intent(ViewDetailActivity.this, VerseLookupActivity.class);
			i.putExtra("search", getIntent().getExtras().getString("search"));
			i.putExtra("ROWID", getIntent().getExtras().getInt("ROWID"));
		}
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		ViewDetailActivity.this.startActivity(i);
	}
		
	@Override
	public void onClick(View v) {
		switch(v.getId()){	
		case R.id.back:
			goBack();
			break;
		case R.id.imgPlay:
			// playAudio uses the field this.playButton, so null is passed for its button argument.
			playAudio(audioFileName, null);
			break;
		case R.id.imgClear:
			// Setting empty text already fires afterTextChanged; refreshList(false) then shows the
			// full list without filtering.
			searchBox.setText("");
			refreshList(false);
			break;
		case R.id.imgDownload:
			// When the file exists the user is asked first, and the positive button runs the same
			// startDownload.
			if (isAudioDownloaded()) {
				new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
				.setTitle("Bible")
				.setMessage("Audio was downloaded. Do you want to download again?")
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) { 
				    	dialog.dismiss();
				    }
				 })
				 .setPositiveButton("Download", new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) { 
				    	// download audio		    	
				    	 startDownload();
					 }
				 })
				 .setIcon(android.R.drawable.ic_dialog_info)
				 .show();	
			} else {    
	    		startDownload();
			}		
	    	break;	
    	default:
    		break;
		}
	}
	
	/**
	 * Looks up the row for downloadId and passes it to handleDownloadStatus when that row exists.
	 */
	private class DownloadCompleteReceiver extends BroadcastReceiver { 
	    
	    @Override
	    public void onReceive(Context ctxt, Intent intent) {
	    	String action = intent.getAction();
	    	if(action.equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
	        {
	    		DownloadManager.Query query = new DownloadManager.Query();
	            query.setFilterById(downloadId);
	            
	            Cursor cursor = downloadManager.query(query);
	            // it shouldn't be empty, but just in case
	            if (!cursor.moveToFirst()) {
	                cursor.close();
	                return;
	            }
	            handleDownloadStatus(cursor);
	            cursor.close();
	        }
	    }
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewdetail);
              
        searchBox = findViewById(R.id.txtTitle);
        searchBox.setTypeface(TypefaceCache.loadTypeface("fonts/Poppins-Medium.ttf", this));
        
        seekBar = findViewById(R.id.seekBar1);
        playButton = findViewById(R.id.imgPlay);
        
        //load verses from database
        BibleUtils.initDatabase(this);             
        // BibleUtils.initDatabase must run first so BibleUtils.database is set; the BookTitle and
        // Chapter extras choose the rows.
        verses = BibleUtils.database.getVerses(getIntent().getExtras().getString("BookTitle"), getIntent().getExtras().getInt("Chapter"));
                
        //retrieve data and bind to listview
        listView = findViewById(R.id.lstList);       
        // The full chapter is shown first; the watcher added next switches to filtered lists.
        refreshList(false);
        
        //filter if searchbox changes
        searchBox.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit filters again from the full list, not from the last filtered one.
				refreshList(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				
			}
        });
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.imgClear).setOnClickListener(this);  
        findViewById(R.id.imgDownload).setOnClickListener(this);  
        playButton.setOnClickListener(this);
        
        downloadProgressText = findViewById(R.id.download_audio);
        downloadProgressText.setText("");
                	
        //retrieve audio
        if (BibleUtils.defaultVersion == 0) {
        	// Version 0 reads AudioURL and 1 reads KJVAudioURL; any other value leaves audioUrl at
        	// its initial value; trim strips surrounding whitespace before the name is taken.
        	audioUrl = getIntent().getExtras().getString("AudioURL").trim();
        } else if (BibleUtils.defaultVersion == 1) {
        	audioUrl = getIntent().getExtras().getString("KJVAudioURL").trim();
        }
        // Must be set before any download or playback, since both build their paths from it.
        audioFileName = BibleUtils.getFileName(audioUrl);
        
        // set up download manager
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
	    downloadReceiver = new DownloadCompleteReceiver();

	    // Registered here and unregistered in onDestroy, so completions arrive only while this
	    // activity exists.
	    registerReceiver(downloadReceiver, intentFilter);
	        
	    // Load ad
	    loadAd();
    }
	
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(downloadReceiver);
		
		seekBar = null;
		// Stops and releases the player so the audio does not keep playing after the screen is
		// destroyed.
		if (mediaPlayer != null){
			if (mediaPlayer.isPlaying()){
				mediaPlayer.stop();				
			}
			
			mediaPlayer.release();
			mediaPlayer = null;
		} 
	}
	
	@Override
	public void onPause(){
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		if (adView != null) {
			adView.resume();
		}
		
		//seekBar resumed		
		if(mediaPlayer != null && mediaPlayer.isPlaying()){
			// Starts again the 100 ms updater that onStop removed, but only while audio is
			// playing.
			seekBar.setProgress((int)currentPosition);
			handler.postDelayed(progressUpdater, 100);
		}
		
	}
	
	@Override
	protected void onStop(){
		super.onStop();		
		// Stops seek bar updates while the screen is not visible.
		handler.removeCallbacks(progressUpdater);
	}
	
	/**
	 * Posts itself again every 100 ms while a player exists, copying the playback position into
	 * seekBar; it stops when mediaPlayer is null or its callbacks are removed.
	 */
	private Runnable progressUpdater = new Runnable(){
		@Override
		public void run(){
			if (mediaPlayer != null){
				currentPosition = mediaPlayer.getCurrentPosition();
				seekBar.setProgress((int)currentPosition);
				handler.postDelayed(this, 100);
			}
		}
	};
	
	/**
	 * Toggles play and pause. The first play creates a looping player from the saved file; later
	 * taps resume or pause it. Any exception drops the player, so the next tap starts afresh.
	 */
	public void playAudio(String fileName, ImageButton  playButton){
		try{
			String audioFilePath =  Environment.getExternalStorageDirectory().toString() + "/" + BibleUtils.appName + "/" + fileName;
			File audioFile = new File(audioFilePath);
			if (!audioFile.exists()){
				BibleUtils.showMessage(this, "Please download audio to hear the sound.");
				return;
			}
			
			// isPaused is flipped first, so its new value tells what this tap does: false means
			// play.
			isPaused = !isPaused;
			if (isPaused == false){
				this.playButton.setImageResource(R.drawable.pause);
		        
				if (audioPrepared == false){
					audioPrepared = true;
				    // MediaPlayer.create prepares the file at once and returns null on failure;
				    // the call on null that follows then lands in the catch.
				    mediaPlayer = MediaPlayer.create(this, Uri.parse(audioFilePath));
				    // With looping on, playback starts over at the end and the completion listener
				    // below is not called.
				    mediaPlayer.setLooping(true);
			        mediaPlayer.start();
			        
			        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							player.release();							
						}
			        });
			        
			        //get the total run length of the song
			        duration = mediaPlayer.getDuration();
			        currentPosition = mediaPlayer.getCurrentPosition();
			        
			        // The bar's range is the duration in milliseconds, so each progress value is a
			        // playback position.
			        seekBar.setMax((int) duration);
			        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							
						}
						
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
							
						}
						
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Only user drags seek; progressUpdater's updates arrive with fromUser
							// false and are ignored.
							if (mediaPlayer != null && fromUser == true){
					            mediaPlayer.seekTo(progress);
							}
						}
					});
			        
			        seekBar.setEnabled(true);
			        seekBar.setProgress((int) currentPosition);
			        handler.postDelayed(progressUpdater, 100);
				} else 
				{
					mediaPlayer.start();	
				}
				
			} else {
				// Pausing keeps the prepared player, so the next tap resumes from the same
				// position.
				this.playButton.setImageResource(R.drawable.play);
				mediaPlayer.pause();				
			}						
		} catch (Exception ex){
			mediaPlayer = null;
			audioPrepared = false;
			isPaused = true;
			this.playButton.setImageResource(R.drawable.play);
		}
	}
	
	/**
	 * Sends the reference-and-text string that getView put in the button's tag through the system
	 * share chooser.
	 */
	private View.OnClickListener shareClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
        	Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, v.getTag().toString());
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Holy Bible");
			startActivity(Intent.createChooser(sendIntent, "Share the God's word"));
        }
    };
    
    /**
     * Flips favorite on the Verse from the tag, the icon and the database together; the change in
     * memory keeps recycled rows showing the right icon.
     */
    private View.OnClickListener likeClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
        	Verse content = (Verse) v.getTag();
        	boolean favorite;
        	// Only 0 counts as not favorite; any other value becomes 0.
        	if (content.favorite == 0) {
    			favorite = true;
    			content.favorite = 1;
    			((ImageButton) v).setImageResource(R.drawable.favorite);
    		} else {
    			favorite = false;
    			content.favorite = 0;
    			((ImageButton) v).setImageResource(R.drawable.infavorite);
    		}
    		// Writes the new value with the verse's reference, chapter and number as the row key.
    		BibleUtils.database.setFavorite(content.reference, content.chapter, content.verseNumber, favorite);
        }
    };
    
    /**
     * Adds a banner to adViewContainer and requests an ad; the listener hides the view when
     * loading fails and shows it once an ad loads.
     */
    private void loadAd(){
    	// Create ad view container
		LinearLayout adViewContainer = findViewById(R.id.adViewContainer);
        	
    	adView = new com.google.android.gms.ads.AdView(this);   
    	adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
    	adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");    	
        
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
    	adViewContainer.addView(adView);
    	
    	com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }
    
}
