package com.Renrivo.android.slitte.fragments.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.view.View;

import com.Renrivo.android.slitte.R;

/**
 * An entry of the settings screen: a check box, or (noCheckBox) a plain entry with an arrow or without one;
 * one that is not selectable only shows its text. The last item of a group has no line below it.
 */
public class CustomCheckBoxPreference extends CheckBoxPreference {
    private boolean lastItem;

    /**
     * With noCheckBox the check box widget is replaced by the arrow, or by nothing when the layout
     * is 0. Without it, the CheckBoxPreference widget stays.
     */
    public CustomCheckBoxPreference(Context context, boolean noCheckBox, boolean arrow, boolean selectable) {
        super(context);
        setLayoutResource(R.layout.custom_preference);
        if (noCheckBox) {
            setWidgetLayoutResource(arrow ? R.layout.preference_arrow : 0);
        }
        setSelectable(selectable);
    }

    /**
     * Defaults: selectable, with an arrow, and with a check box unless noCheckBox is given.
     */
    public CustomCheckBoxPreference(Context context, boolean noCheckBox, boolean arrow) {
        this(context, noCheckBox, arrow, true);
    }

    public CustomCheckBoxPreference(Context context, boolean noCheckBox) {
        this(context, noCheckBox, true);
    }

    public CustomCheckBoxPreference(Context context) {
        this(context, false);
    }

    public void setLastItem(boolean lastItem) {
        this.lastItem = lastItem;
        // notifyChanged rebinds the view so the divider updates on screen.
        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // custom_preference, set in the constructor, provides this view. A layout without
        // vPreferenceDivider would fail here.
        view.findViewById(R.id.vPreferenceDivider).setVisibility(lastItem ? View.GONE : View.VISIBLE);
    }
}
