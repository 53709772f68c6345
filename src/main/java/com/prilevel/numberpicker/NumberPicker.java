package com.prilevel.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The old picker calls (setRange, setCurrent, getCurrent, setWrap) on top of the platform
 * NumberPicker.
 */
public class NumberPicker extends android.widget.NumberPicker {

	// Kept so that setRange can apply it again: a new range may reset the wheel's wrapping.
	private boolean wrap = true;

	public NumberPicker(Context context) {
		super(context);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setWrap(boolean wrap) {
		this.wrap = wrap;
		setWrapSelectorWheel(wrap);
	}

	/**
	 * Shows displayedValues[i - start] for each value i from start to end. The old labels are
	 * dropped first, since they may be shorter than the new range.
	 */
	public void setRange(int start, int end, String[] displayedValues) {
		setDisplayedValues(null);
		setMinValue(start);
		setMaxValue(end);
		setDisplayedValues(displayedValues);
		setWrapSelectorWheel(wrap);
	}

	public void setCurrent(int current) {
		setValue(current);
	}

	public int getCurrent() {
		return getValue();
	}
}
