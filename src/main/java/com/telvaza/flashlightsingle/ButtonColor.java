package com.telvaza.flashlightsingle;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A colour button of ColorPickerDialog: it shows the colour it is given and gives it back.
 */
public class ButtonColor extends Button {

	private int mColor;

	public ButtonColor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void toSetBackgroundColor(int index, int color) {
		mColor = color;
		setBackgroundColor(color);
	}

	public int toGetBackgroundColor() {
		return mColor;
	}
}
