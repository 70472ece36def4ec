/*
 * Robolectric tests for PanelActivity and ColorPickerDialog. The panel starts white, and each tap
 * opens a new dialog whose six buttons show fixed colours. A colour button closes the dialog and
 * fills the panel with its colour, while imagebutton_no closes it and leaves the colour unchanged.
 * One test reaches the panel through the intent that MainActivity's panel button starts; the other
 * builds PanelActivity directly.
 */
package com.telvaza.flashlightsingle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PanelActivityTest {

	/**
	 * The button ids are listed in the same order as the colours that pickedColourFillsThePanel
	 * expects them to show.
	 */
	private static final int[] BUTTONS = {R.id.button_red, R.id.button_gree, R.id.button_blue, R.id.button_c04, R.id.button_c05, R.id.button_c06};

	private static View panel(PanelActivity activity) {
		// PanelActivity's content view is a single plain View, so it is the only child of
		// android.R.id.content.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static int colour(View view) {
		// The cast holds only while the background comes from setBackgroundColor, which produces a
		// ColorDrawable.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	/** Taps the panel and returns the colour dialog that opens. */
	private static Dialog openDialog(PanelActivity activity) {
		panel(activity).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ColorPickerDialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Opens the panel as the user does, through MainActivity's panel button. */
	private static PanelActivity openPanel() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View button = main.findViewById(R.id.button_panel);
		// A down and then an up press the button, and the intent it starts is used to build the
		// panel as the system would.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(PanelActivity.class, intent).setup().get();
	}

	@Test
	public void pickedColourFillsThePanel() {
		PanelActivity activity = openPanel();
		assertEquals(Color.WHITE, colour(panel(activity)));

		Dialog dialog = openDialog(activity);
		int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE, Color.YELLOW, Color.CYAN};
		for (int i = 0; i < BUTTONS.length; i++) {
			assertEquals(colours[i], colour(dialog.findViewById(BUTTONS[i])));
		}
		dialog.findViewById(R.id.button_blue).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(Color.BLUE, colour(panel(activity)));

		Dialog next = openDialog(activity);
		// Each tap is expected to build a new dialog rather than reuse the earlier one.
		assertNotSame(dialog, next);
		next.findViewById(R.id.button_c05).performClick();
		assertFalse(next.isShowing());
		assertEquals(Color.YELLOW, colour(panel(activity)));
	}

	@Test
	public void closeButtonKeepsTheColour() {
		PanelActivity activity = Robolectric.buildActivity(PanelActivity.class).setup().get();
		Dialog dialog = openDialog(activity);
		dialog.findViewById(R.id.imagebutton_no).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(Color.WHITE, colour(panel(activity)));
	}
}
