/*
 * Holds one reciter entry's name parts, audio URLs and folders, bismi flag and volume factor, as
 * parsed from an XML asset.
 */
package com.ralvevex.quran;

public class Recitation {
	public String language;
	public String firstName;
	public String middleName;
	public String lastName;
	public String MP3_URL;
	public String MP3_URL_LowSpeed;
	public String MP3Folder;
	public String MP3DownloadFolder;
	public String nameSeperator;
	public boolean singleBismi;
	public float volumeScaling;
}
