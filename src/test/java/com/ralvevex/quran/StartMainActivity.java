package com.ralvevex.quran;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start: Robolectric stands in for the host and builds MainActivity as the device would
 * (create, start, resume), then this prints what the screen shows. Run it with
 * mvn -q test -Dtest=StartMainActivity; the default test run leaves it out.
 */
public class StartMainActivity extends MainActivityDriver {

	@Test
	public void printScreen() {
		start();
		Chapter chapter = GetInfo.getChapterInfo(activity).get(
				activity.getSupportActionBar().getSelectedNavigationIndex());
		System.out.println("Chapter " + chapter.getNumberString() + ": " + chapter.getNameA()
				+ " (" + chapter.getNameE() + ")");
		for (int i = 0; i < listView.getChildCount(); i++) {
			String row = text(listView.getChildAt(i));
			if (!row.isEmpty())
				System.out.println("  " + row);
		}
		if (dialog() != null && dialog().isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog()).getTitle());
			for (CharSequence item : shadowOf(dialog()).getItems())
				System.out.println("  - " + item);
		}
	}

	/** The text of every TextView under view, joined by " | ". */
	private static String text(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String child = text(((ViewGroup) view).getChildAt(i));
				if (!child.isEmpty())
					text.append(text.length() > 0 ? " | " : "").append(child);
			}
		return text.toString();
	}
}
