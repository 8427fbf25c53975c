/*
 * Checks that GetInfo's readers turn the bundled assets into the expected chapters, books,
 * recitations and default media settings. It runs under Robolectric so that the application
 * context and its assets exist without a device. Each test reads through the shared application
 * context, and no state passes from one test to another.
 */
package com.ralvevex.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GetInfo's readers on the shipped assets. */
@RunWith(RobolectricTestRunner.class)
public class GetInfoTest {
	Context context = RuntimeEnvironment.getApplication();

	@Test
	public void chaptersAreTheHundredAndFourteen() {
		ArrayList<Chapter> chapters = GetInfo.getChapterInfo(context);
		assertEquals(114, chapters.size());
		int verses = 0;
		for (int i = 0; i < chapters.size(); i++) {
			// Order must follow numbering, so index i holds chapter i + 1. The verse counts summed
			// over all 114 chapters must come to 6236.
			assertEquals(i + 1, chapters.get(i).getNumber());
			verses += chapters.get(i).getNumberOfVerses();
		}
		assertEquals(6236, verses);
		assertEquals("Al-Faatiha", chapters.get(0).getNameA());
		assertEquals("The Opening", chapters.get(0).getNameE());
		assertEquals("الفاتحة", chapters.get(0).getNameAA());
	}

	@Test
	public void booksCarryTheirBismi() {
		ArrayList<Book> books = GetInfo.getBookInfo(context);
		assertEquals(2, books.size());
		assertEquals("English", books.get(0).language);
		assertEquals("Arabic", books.get(1).language);
		assertEquals("بسم الله الرحمن الرحيم", books.get(1).bismi);
		// A delta of 0 requires exactly the float parsed from the asset.
		assertEquals(1.3f, books.get(1).fontScaling, 0f);
	}

	@Test
	public void recitationsAndDefaults() {
		ArrayList<Recitation> recitations = GetInfo.getRecitationInfo(context);
		assertEquals(3, recitations.size());
		assertEquals("English", recitations.get(0).language);
		assertFalse(recitations.get(1).singleBismi);
		assertTrue(recitations.get(2).singleBismi);
		assertEquals("-", recitations.get(2).nameSeperator);
		assertEquals(0.6f, recitations.get(2).volumeScaling, 0f);
		// Only the prefix is checked, so the rest of the address can vary.
		assertTrue(recitations.get(1).MP3_URL.startsWith("http://localhost:"));

		MediaInfo mediaInfo = new MediaInfo();
		// TWO_ROWS is set first so that reading SINGLE afterwards proves getDefaultMediaInfo
		// overwrote the field rather than leaving it alone.
		mediaInfo.bookDefaultDisplayType = MediaInfo.BOOK_DISPLAY_TYPE.TWO_ROWS;
		GetInfo.getDefaultMediaInfo(context, mediaInfo);
		assertEquals(MediaInfo.BOOK_DISPLAY_TYPE.SINGLE, mediaInfo.bookDefaultDisplayType);
		assertEquals(MediaInfo.RECITATION_TYPE.SINGLE, mediaInfo.recitationDefaultType);
		assertEquals(0, mediaInfo.recitation1DefaultIndex);
	}
}
