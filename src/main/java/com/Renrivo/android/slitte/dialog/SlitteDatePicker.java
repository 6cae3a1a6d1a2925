/*
 * Shows a date-only picker dialog, optionally bounded by minimum and maximum dates, and reports
 * the chosen date through a callback. The constructor builds and shows the dialog and registers
 * this object as its date-set listener. The picked year, month and day are written into the shared
 * calendar, which keeps the starting time of day, and are returned as epoch seconds. Cancelling
 * reports -1 instead.
 */
package com.Renrivo.android.slitte.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.DatePicker;

import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.renrivo.utilities.logger.Log;

import java.util.Calendar;

public class SlitteDatePicker implements DatePickerDialog.OnDateSetListener {
	private static final String TAG = SlitteDatePicker.class.getCanonicalName();
	private int m_currentHour = -1;	    
    private int m_currentMinute = -1;
	private IValueCallback<Long> m_callback;
	private Calendar m_calendar;

	public SlitteDatePicker(Activity context, long currentTime, IValueCallback<Long> p_callback, long minDate, long maxDate, String title, String message) {
		m_callback = p_callback;
		m_calendar = Calendar.getInstance();
		
		// A non-positive currentTime leaves the calendar at the current moment.
		if(currentTime > 0)
			m_calendar.setTimeInMillis(currentTime);
		
		int year = m_calendar.get(Calendar.YEAR);
		int monthOfYear = m_calendar.get(Calendar.MONTH);
		int dayOfMonth = m_calendar.get(Calendar.DAY_OF_MONTH);
		m_currentHour = m_calendar.get(Calendar.HOUR_OF_DAY);
		m_currentMinute = m_calendar.get(Calendar.MINUTE);
        DatePickerDialog dialog = new DatePickerDialog(context, this, year, monthOfYear, dayOfMonth);
        // The bounds are applied only from Honeycomb on; on older versions the picker is
        // unbounded. Each bound has its HOUR, MINUTE, SECOND and MILLISECOND fields set to zero
        // first.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	if(minDate > 0) {
        		Calendar min = Calendar.getInstance();
		        min.setTimeInMillis(minDate);
		        min.set(Calendar.HOUR, 0);
		        min.set(Calendar.MINUTE, 0);
		        min.set(Calendar.SECOND, 0);
		        min.set(Calendar.MILLISECOND, 0);
		        dialog.getDatePicker().setMinDate(min.getTimeInMillis());
        	}
        	// The maximum is skipped when it lies before minDate; a non-positive minDate never
        	// blocks it.
        	if(maxDate > 0 && maxDate >= minDate) {
        		Calendar max = Calendar.getInstance();
		        max.setTimeInMillis(maxDate);
		        max.set(Calendar.HOUR, 0);
		        max.set(Calendar.MINUTE, 0);
		        max.set(Calendar.SECOND, 0);
		        max.set(Calendar.MILLISECOND, 0);
				dialog.getDatePicker().setMaxDate(max.getTimeInMillis());
        	}
        }
        
        if(title != null)
        	dialog.setTitle(title);
        if(message != null)
        	dialog.setMessage(message);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(m_callback != null) {
					m_calendar.set(Calendar.HOUR_OF_DAY, m_currentHour);
					m_calendar.set(Calendar.MINUTE, m_currentMinute);
					m_callback.callback(-1L);
				}
			}
		});
        dialog.show();
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Log.v(TAG, "onDateSet");
		// The isShown guard drops the event when the picker view is not on screen. Dividing by
		// 1000 gives whole seconds, so 90500 ms becomes 90.
		if(m_callback != null && view.isShown()) {
			m_calendar.set(Calendar.YEAR, year);
			m_calendar.set(Calendar.MONTH, monthOfYear);
			m_calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			m_callback.callback(m_calendar.getTimeInMillis() / 1000L);
		}
	}
}
