/*
 * Holds one row of the Books table: book title, chapter, two audio links and a favorite value,
 * plus fields for list position, notes and download state. getLocalizedAudioUrl picks the link
 * that matches BibleUtils.defaultVersion.
 */
package com.ixtebex.englishbible;

public class BookChapter{
	
	String bookTitle;
	int chapter;
	public String notes = "";	
    private String audioUrl;
    private String kjvAudioUrl;
    public int position;
    public boolean downloaded = false;
    public boolean fileChecked = false;
    int favorite;
    
    public BookChapter(String _bookTitle, int _chapter, String _audioUrl, String _kjvAudioUrl, int _favorite)
    {
		this.bookTitle = _bookTitle;
		this.chapter = _chapter;
		this.audioUrl = _audioUrl;
		this.kjvAudioUrl = _kjvAudioUrl;
		this.favorite = _favorite;
    }
    
    public String getLocalizedAudioUrl() {
    	// Version 0 selects audioUrl; any other value, not only 1, selects the KJV link.
    	if (BibleUtils.defaultVersion == 0) {
    		return this.audioUrl;
        } else {
        	return this.kjvAudioUrl;
        }
    }
    
    public String getKjvAudioUrl() {
		return kjvAudioUrl;
	}
    
    public String getAudioUrl() {
		return audioUrl;
	}
}
