/*
 * Holds the current recitation and book choices as list indexes plus display modes, and a parallel
 * set of default values that GetInfo.getDefaultMediaInfo fills from an asset.
 */
package com.ralvevex.quran;

public class MediaInfo {
	int recitationCurrentIndex;
	RECITATION_TYPE recitationType;
	int recitation1Index;
	int recitation2Index;
	BOOK_DISPLAY_TYPE bookDisplayType;
	int book1Index;
	int book2Index;

	public enum RECITATION_TYPE { SINGLE, DOUBLE };
	public enum BOOK_DISPLAY_TYPE { SINGLE, TWO_ROWS, TWO_COLUMNS };

	int recitation1DefaultIndex;
	int recitation2DefaultIndex;
	RECITATION_TYPE recitationDefaultType;
	int book1DefaultIndex;
	int book2DefaultIndex;
	BOOK_DISPLAY_TYPE bookDefaultDisplayType;



}
