/*
 * Implements a SeekBar that shows a value in seconds. The value runs from minValue to maxValue and
 * is stored as a progress offset from minValue. Whenever the value is set, an attached TextView
 * label is updated.
 */
package ru.garbedor.andrey;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

public class BufferBar extends SeekBar {

    private int minValue = 10;
    private int maxValue = 90;
    public static int defaultValue = 15;

    static boolean enabled = false;

    private TextView textView = null;

    private void initRange() {
        // Progress runs from 0 to 80, so the value runs from 10 to 90. initRange runs after the
        // superclass constructor returns because minValue and maxValue are only assigned at that
        // point.
        setMax(maxValue - minValue);
        // No label is attached during construction, so the label text first appears when
        // setTextView is called.
        setValue(defaultValue);
    }

    public void updateLabel() {
        if (null != textView) {
            textView.setText(getValue() + " " + this.getResources().getString(R.string.sec));
        }
    }

    public int getValue() {
        return getProgress() + minValue;
    }

    public void setTextView(TextView tv) {
        textView = tv;
        updateLabel();
    }

    public void setValue(int value) {
        // For example, setValue(15) gives progress 5, and getValue then returns 15. Out-of-range
        // values are clamped by the SeekBar, so setValue(5) reads back as 10.
        setProgress(value - minValue);
        updateLabel();
    }


    public BufferBar(Context context) {
        super(context);
        initRange();
    }

    public BufferBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRange();
    }

    public BufferBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initRange();
    }

    public BufferBar(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initRange();
    }

}
