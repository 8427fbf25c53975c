package com.ralvevex.quran;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.ralvevex.quranful.R;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts MainActivity as the host does and drives it as a user does, for the tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class MainActivityDriver {
	ActivityController<MainActivity> controller;
	MainActivity activity;
	ListView listView;

	MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		listView = (ListView) activity.findViewById(R.id.mainListView);
		idle();
		return activity;
	}

	/** A first start whose book dialog is answered with the given item. */
	void startWith(int bookItem) {
		start();
		choose(bookItem);
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void menu(int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		idle();
	}

	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void choose(int item) {
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	/** The action bar's chapter drop-down: the one Spinner under view. */
	static Spinner chapterSpinner(View view) {
		if (view instanceof Spinner)
			return (Spinner) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Spinner spinner = chapterSpinner(((ViewGroup) view).getChildAt(i));
			if (spinner != null)
				return spinner;
		}
		return null;
	}

	/** Chooses a chapter in the action bar's drop-down, as a user does. */
	void selectChapter(int chapter) {
		chapterSpinner(activity.getWindow().getDecorView()).setSelection(chapter - 1);
		idle();
	}

	/** The verse text that the list shows at a position, the header being position 0. */
	String row(int position) {
		return listView.getItemAtPosition(position).toString();
	}

	/** The number of verse rows, header and footer left out. */
	int rowCount() {
		return listView.getCount() - 2;
	}
}
