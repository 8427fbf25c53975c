/*
 * Drives the reading side of MainActivity through the shared driver: the chapter drop-down, the
 * next-chapter button, the book and verse dialogs, tap highlighting, text size steps, the about
 * box and the state kept across a restart. The row helpers build a fresh view from the list
 * adapter instead of reading on-screen children, so positions that are off screen can still be
 * checked. Position 0 is the header, so verse rows count from 1, and they shift by one more when a
 * bismi row comes first.
 */
package com.ralvevex.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvevex.quran.MediaInfo.BOOK_DISPLAY_TYPE;
import com.ralvevex.quran.MediaInfo.RECITATION_TYPE;
import com.ralvevex.quranful.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ReadingJobsTest extends MainActivityDriver {
	static final String BISMI = "In the name of God, the Most Gracious, the Most Merciful";

	View rowView(int position) {
		// Passing null as the recycled view makes the adapter inflate a new row, so the result
		// does not depend on what is scrolled into view.
		return listView.getAdapter().getView(position, null, listView);
	}

	String text(int position, int textViewId) {
		return ((TextView) rowView(position).findViewById(textViewId)).getText().toString();
	}

	int background(int position) {
		// Assumes the row background is a ColorDrawable. The highlighted row carries
		// R.color.highlight and its neighbours are white, as tapHighlightsTheVerseAlone shows.
		return ((ColorDrawable) rowView(position).getBackground()).getColor();
	}

	int highlight() {
		return activity.getResources().getColor(R.color.highlight);
	}

	/** The list position of the highlighted row, the header being position 0. */
	int highlightedRow() {
		for (int position = 1; position <= rowCount(); position++)
			if (background(position) == highlight())
				return position;
		// -1 means no row in 1..rowCount() carries the highlight colour.
		return -1;
	}

	/** Ends the activity as leaving the app does and starts it again. */
	void restart() {
		// Pause, stop and destroy let the activity save its state as it would on leaving the app.
		// Resetting the dialog shadow drops the old activity's dialog, so dialog() afterwards sees
		// only what the new start shows.
		controller.pause().stop().destroy();
		ShadowAlertDialog.reset();
		start();
	}

	@Test
	public void chapterDropDownShowsTheChapterVerseByVerse() {
		startWith(0);
		selectChapter(2);
		Spinner chapters = chapterSpinner(activity.getWindow().getDecorView());
		assertEquals("2. Al-Baqara - The Cow  البقرة",
				((TextView) chapters.getSelectedView()).getText().toString());
		assertEquals(114, chapters.getCount());
		// Chapter 2's 286 verses plus its bismi row make 287 rows.
		assertEquals(287, rowCount());
		assertEquals(BISMI, row(1));
		assertEquals("1. -", row(2));
		Spanned verse = (Spanned) listView.getItemAtPosition(2);
		ForegroundColorSpan number = verse.getSpans(0, verse.length(), ForegroundColorSpan.class)[0];
		// The number's colour ends at 2, which covers "1." but not the dash.
		assertEquals(2, verse.getSpanEnd(number));
		selectChapter(9);
		// 129 rows with verse 1 at position 1 means chapter 9 has no bismi row.
		assertEquals(129, rowCount());
		assertEquals("1. -", row(1));
		menu(R.id.action_select_book);
		choose(1);
		// Book choice 1 is Arabic only, so the number turns into the "١)" form.
		assertEquals("١) -", row(1));
	}

	@Test
	public void nextChapterButtonMovesOnAndWrapsAround() {
		startWith(0);
		assertEquals("Next Chapter", activity.buttonNextChapter.getText().toString());
		activity.buttonNextChapter.performClick();
		idle();
		assertEquals(2, activity.chapterNumber);
		assertEquals(287, rowCount());
		selectChapter(114);
		activity.buttonNextChapter.performClick();
		idle();
		// Moving on from chapter 114 wraps around to chapter 1 and its 7 rows.
		assertEquals(1, activity.chapterNumber);
		assertEquals(7, rowCount());
		menu(R.id.action_select_book);
		choose(1);
		// The button label follows the book: with the Arabic book it reads "Next Sura".
		assertEquals("Next Sura", activity.buttonNextChapter.getText().toString());
	}

	@Test
	public void bookDialogChangesTheBooksAndKeepsTheVerse() {
		startWith(0);
		selectChapter(2);
		menu(R.id.action_select_verse);
		// Item 29 is verse 30. With the bismi at position 1, verse 30 sits at list position 31,
		// which every layout below is read from.
		choose(29);
		menu(R.id.action_select_book);
		choose(1);
		assertEquals("٣٠) -", row(31));
		menu(R.id.action_select_book);
		choose(2);
		// Choice 2 splits a row into text_row1 (Arabic) and text_row2 (English). Choice 3 uses the
		// right and left columns.
		assertEquals("٣٠) -", text(31, R.id.text_row1));
		assertEquals("30. -", text(31, R.id.text_row2));
		menu(R.id.action_select_book);
		choose(3);
		assertEquals("٣٠) -", text(31, R.id.text_column_right));
		assertEquals("30. -", text(31, R.id.text_column_left));
		menu(R.id.action_select_book);
		choose(0);
		assertEquals("30. -", row(31));
		// After four layout changes the list still shows verse 30 and highlights its row.
		assertEquals(30, activity.getDisplayedVerseNumber());
		assertEquals(31, highlightedRow());
		// A second screen that picks two rows leaves this screen's rows as they are.
		ListView first = listView;
		startWith(2);
		assertEquals("30. -", ((TextView) first.getAdapter().getView(31, null, first)).getText().toString());
	}

	@Test
	public void goToVerseListsTheChapterAndHighlightsTheChoice() {
		startWith(0);
		selectChapter(2);
		menu(R.id.action_select_verse);
		CharSequence[] items = shadowOf(dialog()).getItems();
		// The verse dialog lists only the verses, 1 to 286, with no bismi. Item 99 is therefore
		// verse 100, shown at row 101.
		assertEquals(286, items.length);
		assertEquals("1", items[0].toString());
		assertEquals("286", items[285].toString());
		choose(99);
		assertEquals(100, activity.highlightedVerse);
		assertEquals(100, activity.getDisplayedVerseNumber());
		assertEquals(101, highlightedRow());
	}

	@Test
	public void tapHighlightsTheVerseAlone() {
		startWith(0);
		selectChapter(2);
		shadowOf(listView).performItemClick(5);
		idle();
		assertEquals(4, activity.highlightedVerse);
		assertEquals(highlight(), background(5));
		assertEquals(Color.WHITE, background(4));
		assertEquals(Color.WHITE, background(6));
	}

	@Test
	public void textSizeStepsAndStopsAtThreeStepsEitherWay() {
		startWith(0);
		float[] sizes = new float[7];
		for (int step = 0; step < 7; step++) {
			// Row 1 is the bismi, a plain TextView under the English-only book.
			sizes[step] = ((TextView) rowView(1)).getTextSize();
			menu(R.id.action_bigger_font);
		}
		assertTrue(sizes[1] > sizes[0]);
		assertTrue(sizes[3] > sizes[2]);
		// Growth stops after three steps: sizes[3] equals sizes[6] even though three more bigger
		// steps were asked for.
		assertEquals(sizes[3], sizes[6], 0.01f);
		for (int step = 0; step < 9; step++)
			menu(R.id.action_smaller_font);
		// Nine smaller steps starting from +3 would reach -6, but the index stops at -3.
		assertEquals(-3, activity.userFontScalingIndex);
		float smallest = ((TextView) rowView(1)).getTextSize();
		assertTrue(smallest < sizes[0]);
		// The three steps down cover the same distance as the three steps up, so the smallest size
		// is sizes[0] minus (sizes[3] - sizes[0]).
		assertEquals(sizes[0] - (sizes[3] - sizes[0]), smallest, 0.01f);
	}

	@Test
	public void aboutShowsTheAboutTextWithLinks() {
		startWith(0);
		menu(R.id.action_about);
		TextView message = (TextView) dialog().findViewById(android.R.id.message);
		Spanned text = (Spanned) message.getText();
		for (int id : new int[] { R.string.about_appname_A, R.string.about_title_A,
				R.string.about_translation_A, R.string.about_tanzil_A })
			assertTrue(text.toString().contains(activity.getString(id)));
		URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
		// There are exactly two links: the web address first, then a mailto link built from the
		// e-mail string.
		assertEquals(2, links.length);
		assertEquals(activity.getString(R.string.about_weblink_A), links[0].getURL());
		assertEquals("mailto:" + activity.getString(R.string.about_email_A), links[1].getURL());
	}

	@Test
	public void stateIsSavedOnPauseAndRestoredOnCreate() {
		// Book choice 3 is two columns. Recitation choice 4 is the English Voice & Mujawwad pair,
		// which shows up as recitation1Index 2 and recitation2Index 0.
		startWith(3);
		selectChapter(2);
		menu(R.id.action_select_verse);
		choose(29);
		menu(R.id.action_bigger_font);
		menu(R.id.action_select_recitations);
		choose(4);
		restart();
		// With a book choice saved, the restart raises no book dialog, unlike a first start.
		assertNull(dialog());
		assertEquals(2, activity.chapterNumber);
		assertEquals(30, activity.highlightedVerse);
		assertEquals(30, activity.getDisplayedVerseNumber());
		assertEquals(1, activity.userFontScalingIndex);
		assertEquals(BOOK_DISPLAY_TYPE.TWO_COLUMNS, activity.mediaInfo.bookDisplayType);
		assertEquals("٣٠) -", text(31, R.id.text_column_right));
		assertEquals(RECITATION_TYPE.DOUBLE, activity.mediaInfo.recitationType);
		assertEquals(2, activity.mediaInfo.recitation1Index);
		assertEquals(0, activity.mediaInfo.recitation2Index);
	}

	// The rules that the jobs rest on.

	/**
	 * Chapters 1 and 9 have no bismi row, so verse v is list position v; elsewhere the bismi is
	 * position 1 (verse 0) and verse v is position v + 1.
	 */
	@Test
	public void versesMapToRowsWithAndWithoutTheBismi() {
		startWith(0);
		for (int chapter : new int[] { 1, 9, 2 }) {
			selectChapter(chapter);
			int bismiRows = (chapter == 2) ? 1 : 0;
			shadowOf(listView).performItemClick(1);
			// Position 1 is the bismi, verse 0, in chapter 2, and verse 1 in the chapters without
			// one.
			assertEquals(chapter == 2 ? 0 : 1, activity.highlightedVerse);
			shadowOf(listView).performItemClick(3);
			assertEquals(3 - bismiRows, activity.highlightedVerse);
			assertEquals(3, highlightedRow());
			menu(R.id.action_select_verse);
			choose(4);
			assertEquals(5, activity.highlightedVerse);
			assertEquals(5 + bismiRows, highlightedRow());
			if (chapter != 1) // chapter 1 fits on the screen and does not scroll
				assertEquals(5, activity.getDisplayedVerseNumber());
			// Scrolling to verse 1 brings the list to its top, position 0, where
			// getDisplayedVerseNumber reports 0 in all three chapters.
			activity.scrollToVerse(1);
			idle();
			assertEquals(0, listView.getFirstVisiblePosition());
			assertEquals(0, activity.getDisplayedVerseNumber());
		}
	}

	/** Arabic-Indic numbers keep their zero digits, and the colour covers the number and ")". */
	@Test
	public void arabicNumbersPastNinetyNine() {
		startWith(1);
		selectChapter(2);
		// Rows 100 to 111 hold verses 99 to 110 because of the bismi row. Verses 100, 105 and 110
		// cover a trailing zero, an inner zero and both kinds.
		assertEquals("٩٩) -", row(100));
		assertEquals("١٠٠) -", row(101));
		assertEquals("١٠٥) -", row(106));
		assertEquals("١١٠) -", row(111));
		Spanned verse = (Spanned) listView.getItemAtPosition(106);
		ForegroundColorSpan number = verse.getSpans(0, verse.length(), ForegroundColorSpan.class)[0];
		// For verse 105 the text "١٠٥)" is four characters, so the span ends at 4.
		assertEquals(4, verse.getSpanEnd(number));
	}
}
