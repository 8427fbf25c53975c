package com.ralvevex.quran;

import android.text.SpannableString;

import java.util.ArrayList;

/**
 * One text edition from book_info.xml, built by GetInfo.getBookInfo for each Book element.
 */
public class Book {
	public String language;
	public String firstName;
	public String middleName;
	public String lastName;
	public float fontScaling;
	public float lineSpacingScaling;
	public String textFolder;
	public String bismi;			// Stored here on loading the book.
	ArrayList<SpannableString> versesOfCurrentChapter_List = new ArrayList<SpannableString>();		    // Directly used by Text_ListAdapter for each chapter
}
