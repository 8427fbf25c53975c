/*
 * Turns a list of Chapter objects into the spinner's rows. The closed view and each drop-down row
 * both start as the stock ArrayAdapter views and then get their text replaced by one line built
 * from the chapter's number and its getNameA, getNameE and getNameAA values.
 */
package com.ralvevex.quran;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The chapter list of the action bar's list navigation: each chapter's number and names, in the
 * bar and in the drop-down.
 */
class SpinnerAdapter extends ArrayAdapter<Chapter> {

	public SpinnerAdapter(Context context, ArrayList<Chapter> chapter_List) {
		super(context, android.R.layout.simple_spinner_item, chapter_List);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		return showChapter(super.getView(position, rowView, parent), getItem(position));
	}

	@Override
	public View getDropDownView(int position, View rowView, ViewGroup parent) {
		return showChapter(super.getDropDownView(position, rowView, parent), getItem(position));
	}

	/**
	 * The cast holds because both platform layouts set in the constructor are single TextViews.
	 * For chapter 2 the line reads "2. Al-Baqara - The Cow  البقرة".
	 */
	private View showChapter(View rowView, Chapter chapter) {
		((TextView) rowView).setText(chapter.getNumberString() + ". " + chapter.getNameA() + " - "
				+ chapter.getNameE() + "  " + chapter.getNameAA());
		return rowView;
	}
}
