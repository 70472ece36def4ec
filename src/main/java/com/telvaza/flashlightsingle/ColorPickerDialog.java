package com.telvaza.flashlightsingle;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

/**
 * A title-less dialog of six colour buttons. Picking one reports its colour to the listener and
 * closes the dialog, while the cancel image button just closes it. Colours are filled in onCreate
 * from the hex strings in ColorString, indexed in step with the button array, and each button is
 * given its index along with the parsed colour. The listener is optional: with the one-argument
 * constructor a pick only dismisses.
 */
public class ColorPickerDialog extends Dialog {
	private final boolean debug = true;
	private final String	TAG = "ColorPicker";
	
    /**
     * Callback receiving the chosen colour as a packed int.
     */
    public interface OnColorChangedListener {
        void colorChanged(int color);
    }
    
    Context context;
    String ColorString[] = new String[6];

    private OnColorChangedListener mListener;
    private int mInitialColor;
	private String title;
	
	
    
	/** Constructor */
	public ColorPickerDialog (Context context) {
		super(context);
    }
	
    public ColorPickerDialog(Context context,
            OnColorChangedListener listener) {
        super(context);
        mListener = listener;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Must come before setContentView, since Android rejects window feature requests once
    	// content is set.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.colordialog_layout);
		
		// The order must match buttoncolor below, because index i colours button i.
		ColorString[0] = "#ff0000";
		ColorString[1] = "#00ff00";
		ColorString[2] = "#0000ff";
		ColorString[3] = "#ffffff";
		ColorString[4] = "#ffff00";
		ColorString[5] = "#00ffff";
		
		// initial
		// Holds six entries, the same length as ColorString, which the loop indexes with the same
		// counter.
		final ButtonColor[] buttoncolor = new ButtonColor[] {
				findViewById (R.id.button_red),
				findViewById (R.id.button_gree),
				findViewById (R.id.button_blue),
				findViewById (R.id.button_c04),
				findViewById (R.id.button_c05),
				findViewById (R.id.button_c06),
		};
				
		for(int i=0; i<buttoncolor.length; i++) {
			// Color.parseColor turns each "#rrggbb" string into an opaque ARGB int; for example,
			// "#ff0000" becomes 0xffff0000.
			buttoncolor[i].toSetBackgroundColor(i, Color.parseColor(ColorString[i]));
			
			buttoncolor[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The clicked view is one of the ButtonColor views above, so the cast holds;
					// the reported colour is whatever toGetBackgroundColor returns for that
					// button.
					ButtonColor button = (ButtonColor) v;
					if (mListener != null) {
						mListener.colorChanged(button.toGetBackgroundColor());
					}
					// Dismisses on every pick, with or without a listener.
					dismiss();
				}
			});
		}
		
		ImageButton btn_no = findViewById(R.id.imagebutton_no);
		btn_no.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
    
}
