/*
 * Sets the category's layout once, at creation, and adjusts the row on every onBindView: it shows
 * or hides the divider, sets the title's top padding from the small flag and, for accent
 * categories, colours the title with ColorManager's toolbar colour. The three flags are fixed at
 * construction.
 */
package com.Renrivo.android.slitte.fragments.preference;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.R;

/**
 * A category of the settings screen: small (little space above its title, for the first one), with a line
 * above it or not, its title in the app's colour (accent) or grey.
 */
public class CustomPreferenceCategory extends PreferenceCategory {
    private final boolean small;
    private final boolean divider;
    private final boolean accent;

    public CustomPreferenceCategory(Context context, boolean small, boolean divider, boolean accent) {
        super(context);
        this.small = small;
        this.divider = divider;
        this.accent = accent;
        setLayoutResource(R.layout.custom_preference_category);
    }

    public CustomPreferenceCategory(Context context, boolean small, boolean divider) {
        this(context, small, divider, false);
    }

    /**
     * Defaults: full spacing, with divider, grey title.
     */
    public CustomPreferenceCategory(Context context) {
        this(context, false, true);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The layout must hold a view with id vPreferenceDivider, or this call throws.
        view.findViewById(R.id.vPreferenceDivider).setVisibility(divider ? View.VISIBLE : View.GONE);
        TextView title = view.findViewById(android.R.id.title);
        // Converts 8 or 24 dp to pixels, so at density 2 that gives 16 or 48 px; only the top
        // padding changes, and the other sides keep the layout's values.
        int top = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, small ? 8 : 24, view.getResources().getDisplayMetrics()));
        title.setPadding(title.getPaddingLeft(), top, title.getPaddingRight(), title.getPaddingBottom());
        if (accent) {
            title.setTextColor(ColorManager.getINSTANCE().getToolbar());
        }
    }
}
