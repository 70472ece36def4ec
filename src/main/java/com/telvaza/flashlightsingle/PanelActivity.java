package com.telvaza.flashlightsingle;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * A screen light: the whole screen shows one colour, white at first. A tap opens ColorPickerDialog,
 * and the colour picked there fills the screen.
 */
public class PanelActivity extends AppCompatActivity {

	private View panelView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		panelView = new View(this);
		panelView.setBackgroundColor(Color.WHITE);
		panelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ColorPickerDialog(PanelActivity.this, new ColorPickerDialog.OnColorChangedListener() {
					@Override
					public void colorChanged(int color) {
						panelView.setBackgroundColor(color);
					}
				}).show();
			}
		});
		setContentView(panelView);
	}
}
