/*
 * A CheckBoxPreference whose title may wrap onto several lines. The constructors pass straight
 * through to the superclass, and onBindViewHolder changes the title's line mode after the
 * superclass has bound it.
 */
package com.draberen.Pecellele;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes
    ) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder view) {
        // The superclass fills in the title first; this only changes its line mode.
        super.onBindViewHolder(view);

        // let the title wrap onto several lines
        final TextView titleView = (TextView) view.findViewById(android.R.id.title);
        // A layout without android.R.id.title is left as it is.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
