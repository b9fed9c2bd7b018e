/*
 * Holds one verse: its reference, chapter and verse numbers, two text versions and a favorite
 * flag. getText picks a text through the global BibleUtils.defaultVersion, while getFormattedText
 * takes the version as an argument and bolds the first word.
 */
package com.ixtebex.englishbible;

public class Verse {
	public int position;
	public String reference;
	public int chapter;
	public int verseNumber;
	public String textDefault;
	public String textAlternate;
	public int favorite;
	
	public Verse(String reference, int chapter, int verseNumber, String textDefault, String textAlternate,
			int favorite) {
		this.reference = reference;
		this.chapter = chapter;
		this.verseNumber = verseNumber;
		this.textDefault = textDefault;
		this.textAlternate = textAlternate;
		this.favorite = favorite;
	}
	
	/**
	 * The content must contain a space. For example, "1 In the beginning" becomes "<b>1</b> In the
	 * beginning".
	 */
	private String boldFirstWord(String content) {
		int spaceIndex = content.indexOf(' ');
		String firstWord = content.substring(0, spaceIndex);
		String remaining = content.substring(spaceIndex);
		firstWord = "<b>" + firstWord + "</b>";
		return (firstWord.trim() + " " + remaining.trim());
	}
	
	public String getText() {
		if (BibleUtils.defaultVersion == 0) {
			return this.textDefault;
		}
		return this.textAlternate;
	}
	
	/**
	 * Version 0 gives the default text and any other number the alternate text, whatever
	 * BibleUtils.defaultVersion holds.
	 */
	public String getFormattedText(int version) {
		return boldFirstWord(version == 0 ? textDefault : textAlternate);
	}

}
