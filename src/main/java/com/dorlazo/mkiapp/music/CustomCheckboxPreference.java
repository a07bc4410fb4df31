/*
 * A CheckBoxPreference that lets its title wrap onto several lines after the standard binding; the
 * four constructors just pass their arguments to the base class.
 */
package com.dorlazo.mkiapp.music;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

	public CustomCheckboxPreference(Context context) {
		super(context);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attributeSet, int defStyleAttr) {
		super(context, attributeSet, defStyleAttr);
	}

	public CustomCheckboxPreference(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
		super(context, attributeSet, defStyleAttr, defStyleRes);
	}

	@Override
	public final void onBindViewHolder(PreferenceViewHolder viewHolder) {
		super.onBindViewHolder(viewHolder);
		// let the title wrap over several lines
		TextView titleView = (TextView) viewHolder.findViewById(android.R.id.title);
		// The lookup gives null when the bound layout has no view with the platform title id, and
		// the layout is then left as it is.
		if (titleView != null) {
			titleView.setSingleLine(false);
		}
	}
}
