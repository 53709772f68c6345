/*
 * Stand-in for com.makeramen.segmented.SegmentedRadioGroup (a segmented-control widget library,
 * not served by any registry here). A plain RadioGroup: the app uses only RadioGroup's API; the
 * segmented look comes from the layout's own button backgrounds, if any.
 */
package com.makeramen.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
