/*
 * Carries one book title read from the BookTitles table, as built by DatabaseHelper.getBookTitles.
 */
package com.ixtebex.englishbible;

public class BookTitleEntry{
	
	public String bookTitle;

	public BookTitleEntry(String bookTitle, int group)
    {
		this.bookTitle = bookTitle;
    }
}
