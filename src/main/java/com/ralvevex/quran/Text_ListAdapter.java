/*
 * Supplies list rows for the verses of the current chapter, showing book1's verse alone or beside
 * book2's verse at the same position, depending on the row layout. The constructor picks the text
 * view ids and the single or double mode from the layout id, and getView fills each row, marks the
 * row at locationToHighlight, and applies sizes worked out once from the first row shown.
 */
package com.ralvevex.quran;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralvevex.quranful.R;

class Text_ListAdapter extends ArrayAdapter<SpannableString> {
	boolean isDoubleBook;
	float textView1_ScaledTextSize;
	float textView2_ScaledTextSize;
	float textView1_UnscaledTextSize;
	float textView2_UnscaledTextSize;
	boolean isDefaultTextSizeCaptured = false;
	/**
	 * Position of the row to colour; it starts at 0, so the first row is highlighted until
	 * setLocationToHighlight is called.
	 */
	int locationToHighlight = 0;
	int row_LayoutID;
	int text1_LayoutID;
	int text2_LayoutID;
	Context context;
	Book book1;
	Book book2;

	Integer userFontScaling;		
	
	public Text_ListAdapter(Context context, 
			int row_LayoutID,
			Book book1,
			Book book2,
			Integer userFontScaling) {

		// The row count comes from book1's verse list; book2's list is read at the same positions,
		// so it needs at least as many entries.
		super(context, row_LayoutID, book1.versesOfCurrentChapter_List);
		this.userFontScaling = userFontScaling;
		this.context = context;
		this.book1 = book1;
		this.book2 = book2;
		this.row_LayoutID = row_LayoutID;
		// Only these three layouts set the view ids.
		if(row_LayoutID == R.layout.text_layout_single) {
			text1_LayoutID = R.id.text; 
			isDoubleBook = false; 				
		} 
		else if(row_LayoutID == R.layout.text_layout_two_rows) {
			text1_LayoutID = R.id.text_row1; 
			text2_LayoutID = R.id.text_row2;			
			isDoubleBook = true; 
		}
		else if(row_LayoutID == R.layout.text_layout_two_columns) {
			text1_LayoutID = R.id.text_column_right; 
			text2_LayoutID = R.id.text_column_left;
			isDoubleBook = true; 
		}		
	}

	public void setLocationToHighlight(int location) {
		this.locationToHighlight = location;	
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {

		TextView textView1;
		TextView textView2 = null;
		// A recycled row is reused as is, so its background and text sizes are always set again
		// below.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(row_LayoutID, parent, false);
			
		}
		textView1 = (TextView) rowView.findViewById(text1_LayoutID);
		textView1.setText(book1.versesOfCurrentChapter_List.get(position));
		if(isDoubleBook) {
			textView2 = (TextView) rowView.findViewById(text2_LayoutID);	
			textView2.setText(book2.versesOfCurrentChapter_List.get(position)); 
		}
		if(position == locationToHighlight) {
			rowView.setBackgroundColor(parent.getContext().getResources().getColor(R.color.highlight)); 
		}
		else {
			rowView.setBackgroundColor(Color.WHITE);
		}
		
		// Text sizes are computed once, from the first row's default sizes.
		if(!isDefaultTextSizeCaptured) {
			float fontDensity = context.getResources().getDisplayMetrics().scaledDensity;
			textView1_UnscaledTextSize = textView1.getTextSize();
			textView1_ScaledTextSize = (textView1_UnscaledTextSize + fontDensity*userFontScaling)*book1.fontScaling;
			if(isDoubleBook) {
				textView2_UnscaledTextSize = textView2.getTextSize();
				textView2_ScaledTextSize = (textView2_UnscaledTextSize + fontDensity*userFontScaling)*book2.fontScaling;
			}
			isDefaultTextSizeCaptured = true;
		}
		textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView1_ScaledTextSize);
		// Adds no extra spacing and multiplies the line height by the book's factor.
		textView1.setLineSpacing(0, book1.lineSpacingScaling);
		if(isDoubleBook) {
			textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView2_ScaledTextSize);
			textView2.setLineSpacing(0, book2.lineSpacingScaling);
		}
		
		return rowView;
	}
	
}
