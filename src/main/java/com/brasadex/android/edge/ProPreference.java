/*
 * Preference row that draws its title in the app's primary color and otherwise behaves like a
 * plain Preference.
 */
package com.brasadex.android.edge;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brasadex.android.edge.free.R;

public class ProPreference extends Preference {
    /**
     * Kept from whichever constructor ran, for reading the color resource in onBindView.
     */
    Context context;

    public ProPreference(Context context) {
        super(context);
        this.context = context;
    }

    public ProPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ProPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        /* Show the title in the primary color */
        TextView title = (TextView)view.findViewById(android.R.id.title);
        // Set after super.onBindView so the color replaces the default title style each time the
        // row is bound.
        title.setTextColor(context.getResources().getColor(R.color.color_primary));
    }
}
