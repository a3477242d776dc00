/*
 * A seek bar that works in minutes from 10 to 90 by mapping its 0-based progress onto that range
 * and, when a text view is linked, showing the value with a localized suffix. The default 60 is
 * set when the bar is built, and setValue and setTextView both refresh the label.
 */
package ru.garbedor.andrey;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;

public class SleepBar extends AppCompatSeekBar {
	
	private int minValue = 10;
    private int maxValue = 90;
	
	public  static int defaultValue    = 60;
	private TextView   valueText;
	
	public SleepBar(Context context) {
		
		super(context);
				
	    initialize();
	    
	}
	
	public SleepBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initialize();
		
	}
	
	public SleepBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initialize();
		
	}
	
	public SleepBar(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle);
		
		initialize();
	}
	
	private void initialize() {
		
		// The bar's range is 0 to 80, so progress 0 means 10 minutes and progress 80 means 90.
		setMax(maxValue - minValue);
		
		// The text view is still null here, so only the progress is set and no label is written.
		setValue(defaultValue);
			
	}
	
	public void updateLabel() {
		
		if(valueText != null) valueText.setText(getValue() + " " + getResources().getString(R.string.program_will_sleep2));
		
	}
	
	public int getValue() {
		
		// For example, progress 50 gives 50 + 10 = 60 minutes, the default.
		return getProgress() + minValue;
		
	}
	
	public void setTextView(TextView view) {
		
		valueText = view;
		
		updateLabel();
		
	}
	
	public void setValue(int value) {
		
		 // The inverse of getValue: 60 sets progress 50. Values outside 10 to 90 give progress
		 // outside 0 to 80, which the underlying seek bar handles.
		 setProgress(value - minValue);
		 
		 updateLabel();
	}

}
