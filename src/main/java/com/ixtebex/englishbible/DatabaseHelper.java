/*
 * Reads and updates a prebuilt SQLite store with Books, BookTitles and Verses tables, turning
 * result rows into BookChapter, BookTitleEntry or Verse objects. Every method opens the database,
 * runs one query or update, copies any rows into a new list, then closes the cursor and the
 * database, so no connection is kept between calls. onCreate and onUpgrade do nothing, so the
 * tables have to exist already in the database file the helper opens.
 */
package com.ixtebex.englishbible;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper{
	
	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // Version 1 is always passed to SQLiteOpenHelper, whatever version the caller gives.
        super(context, name, factory, 1);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
    
    public BookChapter getBookChapter(String bookTitle, int chapter){
		// The title is bound through the ? placeholder, while the int chapter is joined into the
		// SQL text.
		String sql = "SELECT BookTitle, Chapter, AudioURL, KJVAudioURL, Favorite FROM Books WHERE BookTitle = ? AND Chapter = " + chapter;
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<BookChapter> entries = new ArrayList<BookChapter>();
	    Cursor c = db.rawQuery(sql, new String[]{String.valueOf(bookTitle)});
    	while(c.moveToNext())
		{
			BookChapter entry = new BookChapter(c.getString(0), c.getInt(1), c.getString(2), c.getString(3), c.getInt(4) );
			entries.add(entry);
		}
		c.close();
		db.close();
		
		// Returns the first matching row; with no match the list is empty and get(0) throws
		// IndexOutOfBoundsException.
		return entries.get(0);
	}
    
    public ArrayList<Verse> getFavoriteVerses(){
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<Verse> entries = new ArrayList<Verse>();
	    // IFNULL counts a NULL Favorite as 0, so only rows stored with exactly 1 come back.
	    Cursor c = db.rawQuery("SELECT BookTitle, Chapter, VerseNo, VerseContent, KJVVerseContent, Favorite FROM Verses WHERE IFNULL(Favorite,0) = 1",  null);
    	while(c.moveToNext())
		{
			Verse entry = new Verse(c.getString(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4), c.getInt(5));
			entries.add(entry);
		}
		c.close();
		db.close();
		
		return  entries;		
	}
	
	public ArrayList<BookTitleEntry> getBookTitles(int group){
		// Group is bracketed because GROUP is an SQL keyword.
		String sql = "SELECT BookTitle, [Group] FROM BookTitles WHERE [Group] = " + group;
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<BookTitleEntry> entries = new ArrayList<BookTitleEntry>();
	    Cursor c = db.rawQuery(sql, null);
    	while(c.moveToNext())
		{
			BookTitleEntry entry = new BookTitleEntry(c.getString(0), c.getInt(1));
			entries.add(entry);
		}
		c.close();
		db.close();
		
		return entries;
	}
	
	public ArrayList<BookChapter> getBookChapters(String bookTitle){
		// Returns every chapter row of the book in the order SQLite yields them, since there is no
		// ORDER BY.
		String sql = "SELECT BookTitle, Chapter, AudioURL, KJVAudioURL, Favorite FROM Books WHERE BookTitle = ?";
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<BookChapter> entries = new ArrayList<BookChapter>();
	    Cursor c = db.rawQuery(sql, new String[]{String.valueOf(bookTitle)});
    	while(c.moveToNext())
		{
			BookChapter entry = new BookChapter(c.getString(0), c.getInt(1), c.getString(2), c.getString(3), c.getInt(4));
			entries.add(entry);
		}
		c.close();
		db.close();
		
		return entries;
	}	
	
	public void setFavorite(String bookTitle, int chapter, int verseNo, boolean favorite){
		// Writes 1 or 0 to every verse row that matches title, chapter and verse number; the title
		// is bound, and the two numbers are joined into the text.
		String sql = "UPDATE Verses SET Favorite=" + (favorite?"1":"0") + " WHERE BookTitle=? AND Chapter=" + chapter + " AND VerseNo = "+ verseNo;
		SQLiteDatabase db = this.getWritableDatabase();		
		db.execSQL(sql, new Object[]{String.valueOf(bookTitle)});
		db.close();
	}
	
	public ArrayList<Verse> getVerses(String bookTitle, int chapter){
		String sql = "SELECT BookTitle, Chapter, VerseNo, VerseContent, KJVVerseContent, Favorite FROM Verses WHERE BookTitle = ? AND Chapter = " + chapter;
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<Verse> entries = new ArrayList<Verse>();
	    Cursor c = db.rawQuery(sql, new String[]{String.valueOf(bookTitle)});
    	while(c.moveToNext())
		{
			Verse entry = new Verse(c.getString(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4), c.getInt(5));
			entries.add(entry);
		}
		c.close();
		db.close();
		
		return  entries;		
	}
	
	public ArrayList<Verse> searchVerses(String search, int defaultVersion){
		String sql;
		// defaultVersion 0 searches VerseContent, and any other value searches KJVVerseContent;
		// both stop at 500 rows.
		if (defaultVersion == 0) {
			sql = "SELECT BookTitle, Chapter, VerseNo, VerseContent, KJVVerseContent, Favorite, ROWID FROM Verses WHERE VerseContent LIKE ? LIMIT 500";
		} else {
			sql = "SELECT BookTitle, Chapter, VerseNo, VerseContent, KJVVerseContent, Favorite, ROWID FROM Verses WHERE KJVVerseContent LIKE ? LIMIT 500";
		}
		
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<Verse> entries = new ArrayList<Verse>();
	    // Wrapping the term in % makes LIKE match it anywhere, so "love" becomes "%love%";
	    // SQLite's LIKE ignores ASCII case by default, and any % or _ the user types acts as a
	    // wildcard.
	    Cursor c = db.rawQuery(sql, new String[]{"%" + search + "%"});
    	while(c.moveToNext())
		{
			Verse entry = new Verse(c.getString(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4), c.getInt(5));
			// ROWID, the seventh column, is stored in position; of these methods only searchVerses
			// fills it.
			entry.position = c.getInt(6);
			entries.add(entry);
		}
		c.close();
		db.close();
		
		return entries;
	}	
}
