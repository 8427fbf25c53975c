/*
 * Reads bundled XML assets with a non-validating pull parser and turns their elements into
 * Recitation, Book and Chapter lists, or fills the default fields of a MediaInfo. Each method
 * walks the parse events, acts only when an element with the wanted name closes, and copies that
 * element's attributes into a new object. getBookInfo also calls getBismi for each book to load
 * the first line of the book's first text file. Parser and I/O errors are caught and ignored, so a
 * caller gets whatever was built before the failure.
 */
package com.ralvevex.quran;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GetInfo {

	/**
	 * Each getter replaces its list with a new one on every call, so a list returned earlier is
	 * not refilled by a later call.
	 */
	private static ArrayList<Recitation> recitation_List;
	private static ArrayList<Book> book_List;
	private static ArrayList<Chapter> chapter_List;




	public static ArrayList<Recitation> getRecitationInfo(Context context) {
		// Initializing the list before each time we generate it.
		recitation_List = new ArrayList<Recitation>();
		// Parsing the XML using Pull Parser
		XmlPullParserFactory factory;
		// If the factory, parser or asset open throws, control jumps to the empty catch blocks and
		// the method returns the list as built so far, possibly empty.
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setValidating(false);
			XmlPullParser myxml = factory.newPullParser();
			InputStream inputStream = context.getAssets().open("recitation_info.xml");
			myxml.setInput(inputStream, null);
			Recitation currentRecitation = null;
			int eventType = myxml.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// Attributes are read on the end tag, so every matching element yields one entry,
				// in file order; elements with other names are skipped.
				if (eventType == XmlPullParser.END_TAG) {
					String name = myxml.getName();
					if (name.equalsIgnoreCase("recitation")) {
						currentRecitation = new Recitation();
						currentRecitation.language = myxml.getAttributeValue(null, "language");
						currentRecitation.firstName = myxml.getAttributeValue(null, "firstName");
						currentRecitation.middleName = myxml.getAttributeValue(null, "middleName");
						currentRecitation.lastName = myxml.getAttributeValue(null, "lastName");
						currentRecitation.MP3_URL = myxml.getAttributeValue(null, "MP3_URL");
						currentRecitation.MP3_URL_LowSpeed = myxml.getAttributeValue(null, "MP3_URL_LowSpeed");
						currentRecitation.MP3Folder = myxml.getAttributeValue(null, "MP3Folder");
						currentRecitation.MP3DownloadFolder = myxml.getAttributeValue(null, "MP3DownloadFolder");
						currentRecitation.nameSeperator = myxml.getAttributeValue(null, "nameSeperator");
						// Only the text "True", in any letter case, sets the flag; any other
						// value, such as "false" or "yes", leaves it false.
						String singleBismi = myxml.getAttributeValue(null, "singleBismi");
						if(singleBismi.equalsIgnoreCase("True")) {
							currentRecitation.singleBismi = true;
						}
						else {
							currentRecitation.singleBismi = false;
						}
						// The attribute text is parsed as a float, so "0.8" gives 0.8; text that
						// is not a number throws NumberFormatException, which the catch clauses
						// here do not cover.
						currentRecitation.volumeScaling = Float.parseFloat(myxml.getAttributeValue(null, "volumeScaling"));
						recitation_List.add(currentRecitation);
					}
				}
				eventType = myxml.next();
			}
			// The stream is closed only when parsing reaches the end of the document; an exception
			// skips this line.
			inputStream.close();
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return (recitation_List);
	}



	public static ArrayList<Book> getBookInfo(Context context) {
		// Initializing the list before each time we generate it.
		book_List = new ArrayList<Book>(); 
		// Parsing the XML using Pull Parser
		XmlPullParserFactory factory;
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setValidating(false);
			XmlPullParser myxml = factory.newPullParser();
			InputStream inputStream = context.getAssets().open("book_info.xml");
			myxml.setInput(inputStream, null);
			Book currentBook = null;
			int eventType = myxml.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.END_TAG) {
					String name = myxml.getName();
					if (name.equalsIgnoreCase("Book")) {
						currentBook = new Book();
						currentBook.language = myxml.getAttributeValue(null, "language");
						currentBook.firstName = myxml.getAttributeValue(null, "firstName");
						currentBook.middleName = myxml.getAttributeValue(null, "middleName");
						currentBook.lastName = myxml.getAttributeValue(null, "lastName");
						currentBook.textFolder = myxml.getAttributeValue(null, "textFolder");
						currentBook.fontScaling = Float.parseFloat(myxml.getAttributeValue(null, "fontScaling"));
						currentBook.lineSpacingScaling = Float.parseFloat(myxml.getAttributeValue(null, "lineSpacingScaling"));
						// A slash is appended to the folder, so a textFolder of "en" makes
						// getBismi read the asset "en/001.txt".
						currentBook.bismi = getBismi(currentBook.textFolder+"/",context);
						book_List.add(currentBook);
					}
				}
				eventType = myxml.next();
			}
			inputStream.close();
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return (book_List);
	}


	/**
	 * Writes into the object passed in instead of returning one; fields for an element absent from
	 * the file keep their previous values.
	 */
	static void getDefaultMediaInfo(Context context, MediaInfo mediaInfo) {

		// Parsing the XML using Pull Parser
		XmlPullParserFactory factory;
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setValidating(false);
			XmlPullParser myxml = factory.newPullParser();
			InputStream inputStream = context.getAssets().open("media_info.xml");
			myxml.setInput(inputStream, null);
			int eventType = myxml.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.END_TAG) {
					String name = myxml.getName();
					if(name.equalsIgnoreCase("defaultBooks")) {
						mediaInfo.book1DefaultIndex = Integer.parseInt(myxml.getAttributeValue(null, "book1DefaultIndex"));
						mediaInfo.book2DefaultIndex = Integer.parseInt(myxml.getAttributeValue(null, "book2DefaultIndex"));
						// valueOf needs the exact constant name, such as "TWO_ROWS"; any other
						// text throws IllegalArgumentException, which is not caught here.
						mediaInfo.bookDefaultDisplayType = MediaInfo.BOOK_DISPLAY_TYPE.valueOf(myxml.getAttributeValue(null, "bookDefaultDisplayType"));
					}
					else if(name.equalsIgnoreCase("defaultRecitations")) {
						mediaInfo.recitation1DefaultIndex = Integer.parseInt(myxml.getAttributeValue(null, "recitation1DefaultIndex"));
						mediaInfo.recitation2DefaultIndex = Integer.parseInt(myxml.getAttributeValue(null, "recitation2DefaultIndex"));
						mediaInfo.recitationDefaultType = MediaInfo.RECITATION_TYPE.valueOf(myxml.getAttributeValue(null, "recitationDefaultType"));						
					}
				}
				eventType = myxml.next();
			}
			inputStream.close();
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
	}


	/**
	 * Chapters are added in file order, so a chapter's list index matches its position in the
	 * file, not necessarily its number attribute.
	 */
	public static ArrayList<Chapter> getChapterInfo(Context context) {

		// Initializing the list before each time we generate it.
		chapter_List = new ArrayList<Chapter>(); 
		// Parsing the XML using Pull Parser
		XmlPullParserFactory factory;
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setValidating(false);
			XmlPullParser myxml = factory.newPullParser();
			InputStream inputStream = context.getAssets().open("quran_info_extended.xml");
			myxml.setInput(inputStream, null);
			Chapter currentChapter = null;
			int eventType = myxml.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.END_TAG) {
					String name = myxml.getName();
					if (name.equalsIgnoreCase("Sura")) {
						currentChapter = new Chapter();
						currentChapter.number = Integer.parseInt(myxml.getAttributeValue(null, "Number"));
						currentChapter.nameE = myxml.getAttributeValue(null, "EnglishName");
						currentChapter.nameA = myxml.getAttributeValue(null, "ArabicName");
						currentChapter.nameAA = myxml.getAttributeValue(null, "ArabicArabicName");
						currentChapter.numberOfVerses = Integer.parseInt(myxml.getAttributeValue(null, "NumberOfAyas"));
						chapter_List.add(currentChapter);
					}
				}
				eventType = myxml.next();
			}
			inputStream.close();
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
		return (chapter_List);
	}
	
	
	// Returns the first line of the book's first chapter file.
	public static String getBismi(String containerFolder, Context context) {
		// Starts empty so that a read failure after a successful open returns "" rather than null.
		String line = "";
		String fileName = "001.txt";
		InputStream inputStream = null;
		try {
			inputStream = context.getAssets().open(containerFolder+fileName);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		InputStreamReader isr = new InputStreamReader(inputStream);
		BufferedReader reader = new BufferedReader(isr);
		try {
			// Only the first line is read; readLine returns null for an empty file, and that null
			// is returned.
			line = reader.readLine();
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return line;
	}

	

}
