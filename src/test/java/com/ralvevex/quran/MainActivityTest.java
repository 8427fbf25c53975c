/*
 * Checks what a fresh MainActivity shows. Chapter one's seven verses are numbered 1 to 7, and a
 * first start raises the book dialog with its four language choices.
 */
package com.ralvevex.quran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends MainActivityDriver {

	@Test
	public void firstStartShowsChapterOneAndTheBookDialog() {
		start();
		assertEquals(1, activity.chapterNumber);
		assertEquals(7, rowCount());
		for (int verse = 1; verse <= 7; verse++)
			assertTrue(row(verse), row(verse).startsWith(verse + ". "));
		assertTrue(dialog().isShowing());
		assertEquals("Select Languages", shadowOf(dialog()).getTitle().toString());
		assertArrayEquals(new CharSequence[] { "English only", "Arabic only",
				"Arabic & English -  Rows", "Arabic & English -  Columns" },
				shadowOf(dialog()).getItems());
	}

	@Test
	public void firstCreateSelectsChapterOneInTheDropDown() {
		// Only create() runs here, with no start or resume, which shows the drop-down already sits
		// at index 0, chapter one, once onCreate returns.
		MainActivity created = Robolectric.buildActivity(MainActivity.class).create().get();
		assertEquals(0, created.getSupportActionBar().getSelectedNavigationIndex());
	}
}
