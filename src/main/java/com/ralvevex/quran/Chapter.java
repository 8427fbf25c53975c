/*
 * Holds one chapter's number, verse count and three name strings as read from the chapter asset;
 * each getter returns its field unchanged.
 */
package com.ralvevex.quran;

public class Chapter {
	public String nameE;
	public String nameA;
	public String nameAA;
	public int number;
	public int numberOfVerses;
	public String getNameE() {
		return(nameE);
	}
	public String getNameA() {
		return(nameA);
	}
	public String getNameAA() {
		return(nameAA);
	}
	public int getNumber() {
		return(number);
	}
	public int getNumberOfVerses() {
		return(numberOfVerses);
	}

	/**
	 * Gives the number as decimal text, so chapter 2 yields "2".
	 */
	public String getNumberString() {
		return(Integer.toString(number));
	}
}
