/*
 * Static helpers and shared state used across the app. File reads and writes go to the app's
 * private files directory. The static database field is filled by initDatabase, which must run
 * before that field is used. The static defaultVersion value chooses which verse text
 * Verse.getText returns, and saveDefaultVersion writes it to instance.txt through writeFile.
 */
package com.ixtebex.englishbible;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class BibleUtils {
	public static String appName = "FBBible";
	public static DatabaseHelper database;

	/**
	 * 0 selects each verse's default text in Verse.getText, and any other value selects the
	 * alternate text.
	 */
	public static int defaultVersion = 0;

	/**
	 * Returns the text after the last '/', so "a/b/c.txt" gives "c.txt". A path with no '/' comes
	 * back whole, since lastIndexOf gives -1 and the substring then starts at 0.
	 */
	public static String getFileName(String filePath) {
        return filePath.substring(filePath.lastIndexOf('/') + 1, filePath.length());
	}
	
	/**
	 * Any failure, including a missing file, returns null rather than an empty list, so callers
	 * must check for null.
	 */
	public static ArrayList<String> readFileLines(Context context, String fileName) {
		try {
	        BufferedReader reader = new BufferedReader(new FileReader(new File(context.getFilesDir().getPath() 
	        		+ File.separator + fileName)));
	        
	        ArrayList<String> result = new ArrayList<String>();
	        String line;
	        while ((line = reader.readLine()) != null) {
	        	result.add(line);
	        }
	        
	        reader.close();
	        return result;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * The database file sits in the files directory under a fixed name, and the helper is given
	 * version 1.
	 */
	public static void initDatabase(Context context) {
		String databasePath = context.getFilesDir().getPath() + File.separator + "bible2.db";
		database = new DatabaseHelper(context, databasePath, null, 1);
	}

	/**
	 * FileWriter is opened without append, so any earlier content is replaced. IOExceptions are
	 * swallowed, so callers get no sign that a write failed.
	 */
	public static void writeFile(Context context, String fileName, String content) {
        try {
        	BufferedWriter writer = new BufferedWriter(new FileWriter(new File(context.getFilesDir().getPath() 
        			+ File.separator + fileName)));
        	writer.write(content);
        	writer.close();
        } catch (IOException e) { }
	}
	
	/**
	 * Below API 23, or when permissions is null, this returns true without checking anything.
	 * Otherwise it returns false at the first permission not granted, and an empty list gives
	 * true.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
	    if (Build.VERSION.SDK_INT >= 23 && permissions != null) {
	        for (String permission : permissions) {
	            if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) 
	                    != PackageManager.PERMISSION_GRANTED) {
	                return false;
	            }
	        }
	    }
	    return true;
	}
	
	/**
	 * The dialog has an empty title and a single button that only dismisses it.
	 */
	public static void showMessage(Context context, String message) {
		new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
		.setTitle("")
		.setMessage(message)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
		})
		.show();		
	}
	
	public static boolean isNetworkConnected(Context context) {
	    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    // This is true only when an active network exists and also reports that it is connected.
	    return activeNetwork != null && activeNetwork.isConnected();
	}
	
	public static void saveDefaultVersion(Context context) {
		// Stores a single line such as "default_version=1".
		BibleUtils.writeFile(context, "instance.txt", "default_version=" + BibleUtils.defaultVersion);
	}


}
