/*
 * Wraps TimePickerDialog so its minute spinner counts steps instead of minutes. The constructor
 * and updateTime divide minutes by the interval on the way in, and the set and change listeners
 * multiply the step back on the way out. onAttachedToWindow relabels the platform's minute picker
 * once the views exist.
 */
package com.Renrivo.android.slitte.dialog;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * A time dialog whose minutes step by an interval that divides the hour (e.g. 15: 00, 15, 30, 45). It uses
 * the spinner picker; its minute spinner holds the step number, and every value given out is in minutes.
 */
public class SlittePeriodTimeDialog extends TimePickerDialog {

    private final int m_minuteInterval;
    private TimePicker.OnTimeChangedListener m_timeChangedListener;

    public SlittePeriodTimeDialog(Context context, final OnTimeSetListener listener, int hourOfDay, int minute,
                                  boolean is24HourView, final int minuteInterval) {
        super(context, AlertDialog.THEME_HOLO_LIGHT,
                (view, hour, step) -> listener.onTimeSet(view, hour, step * minuteInterval),
                hourOfDay, minute / minuteInterval, is24HourView);
        m_minuteInterval = minuteInterval;
    }

    public void setOnTimeChangedListener(TimePicker.OnTimeChangedListener listener) {
        m_timeChangedListener = listener;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The spinner is found by the platform id "minute"; it is relabelled only when found and
        // the interval is above 1.
        NumberPicker minutes = findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
        if (minutes != null && m_minuteInterval > 1) {
            // Interval 15 gives 4 labels (00, 15, 30, 45) and steps 0 to 3.
            String[] values = new String[60 / m_minuteInterval];
            for (int i = 0; i < values.length; i++) {
                values[i] = String.format(Locale.getDefault(), "%02d", i * m_minuteInterval);
            }
            minutes.setMinValue(0);
            minutes.setMaxValue(values.length - 1);
            minutes.setDisplayedValues(values);
        }
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int step) {
        if (m_timeChangedListener != null) {
            // The listener gets step times interval, e.g. step 3 at interval 15 reports 45.
            m_timeChangedListener.onTimeChanged(view, hourOfDay, step * m_minuteInterval);
        }
    }

    @Override
    public void updateTime(int hourOfDay, int minuteOfHour) {
        // Converts minutes to a step as the constructor does: 50 at interval 20 becomes step 2.
        super.updateTime(hourOfDay, minuteOfHour / m_minuteInterval);
    }
}
