/*
 * Shows a 24-hour time picker dialog with a chosen minute step and keeps the selection between
 * optional minimum and maximum times of day. The constructor takes hour and minute bounds from the
 * given epoch times, seeds the dialog from currentTime or the current clock, and shows it. Each
 * change reaches onTimeChanged, which checks the new time against the bounds and writes either
 * that time or the last accepted one back into the dialog. Confirming returns the calendar time in
 * epoch seconds, and cancelling returns -1.
 */
package com.Renrivo.android.slitte.dialog;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.TimePicker;

import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

import java.util.Arrays;
import java.util.Calendar;

//Supports OnTimeChangedListener Callback
public class SlitteTimePicker implements TimePickerDialog.OnTimeSetListener, TimePicker.OnTimeChangedListener {
	private static final String TAG = SlitteTimePicker.class.getCanonicalName();
	/**
	 * A bound of -1 means unset; a -1 minimum hour lets the lower-bound test in onTimeChanged
	 * accept every hour.
	 */
	private int m_minHour = -1;
	private int m_maxHour = -1;
	private int m_minMinute = -1;
	private int m_maxMinute = -1;	   
	private int m_currentHour = -1;	    
    private int m_currentMinute = -1;
	private SlittePeriodTimeDialog slittePeriodTimeDialog;
	private IValueCallback<Long> m_callback;
	private Calendar m_calendar;

	public SlitteTimePicker(Activity context, long currentTime, final IValueCallback<Long> p_callback, boolean minuteInterval, long minTime, long maxTime, String title, String message, int minuteIntervalNumber  ) {
		m_callback = p_callback;
		
		m_calendar = Calendar.getInstance();
		
		
		if(currentTime >= 0){
			m_calendar.setTimeInMillis(currentTime);
			int h = m_calendar.get(Calendar.HOUR_OF_DAY);
			int m = m_calendar.get(Calendar.MINUTE);
			m_calendar.set(Calendar.HOUR_OF_DAY, h);
			m_calendar.set(Calendar.MINUTE, m);
		} else {
			// With a negative currentTime the date part is the epoch day, and only the current
			// hour and minute are copied in.
			m_calendar.setTimeInMillis(0);
			m_calendar.set(Calendar.HOUR_OF_DAY, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
			m_calendar.set(Calendar.MINUTE, Calendar.getInstance().get(Calendar.MINUTE));
		}
		
		//minTime in Hour/Minute aufteilen
		if(minTime > 0) {
			Calendar min = Calendar.getInstance();
			min.setTimeInMillis(minTime);
			m_minHour = min.get(Calendar.HOUR_OF_DAY);
			m_minMinute = min.get(Calendar.MINUTE);
		}
		
		//maxTime in Hour/Minute aufteilen
		if(maxTime > 0) {
			Calendar max = Calendar.getInstance();
			max.setTimeInMillis(maxTime);
			m_maxHour = max.get(Calendar.HOUR_OF_DAY);
			m_maxMinute = max.get(Calendar.MINUTE);
		}
		// An inverted hour range drops both hour bounds; -1 means unbounded.
		if(m_maxHour >= 0 && m_maxHour < m_minHour) {		// minimalHour > maximalHour
			m_maxHour = -1;
			m_minHour = -1;
		}
		// Within a single hour, a max minute below the min minute drops both minute bounds.
		if(m_maxHour == m_minHour && m_maxMinute < m_minMinute) {
			m_maxMinute = -1;
			m_minMinute = -1;
		}
		
        m_currentHour = m_calendar.get(Calendar.HOUR_OF_DAY);
        m_currentMinute = m_calendar.get(Calendar.MINUTE);
        
        //create slittePeriodTimeDialog
        int[] intervals={2,3,4,5,6,10,12,15,20,30};
        // binarySearch needs the sorted array; any step not listed, such as 7 or 0, falls back to
        // 1.
        if(Arrays.binarySearch(intervals, minuteIntervalNumber) <0)
        	minuteIntervalNumber=1;
        // Confirmation goes to this listener, which writes the hour and minute into m_calendar and
        // returns epoch seconds.
        slittePeriodTimeDialog = new SlittePeriodTimeDialog(context, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				Log.v(TAG, "SlitteTimePicker - onTimeSet");
				if(m_callback != null && view.isShown()) {
					m_calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					m_calendar.set(Calendar.MINUTE, minute);
					m_callback.callback(m_calendar.getTimeInMillis() / 1000L);
				}
			}
		}, m_currentHour, m_currentMinute, true, minuteIntervalNumber);
        // Registers onTimeChanged below so the bound checks run as the user changes the time.
        slittePeriodTimeDialog.setOnTimeChangedListener(this);
        
        slittePeriodTimeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(m_callback != null)
					m_callback.callback(-1L);
			}
		});
        
        if(title != null)
        	slittePeriodTimeDialog.setTitle(title);
        if(message != null)
        	slittePeriodTimeDialog.setMessage(message);
        slittePeriodTimeDialog.show();
	}
	
	/**
	 * The event is ignored unless the picker is shown; otherwise the time goes into m_calendar and
	 * is returned as epoch seconds.
	 */
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		Log.v(TAG, "onTimeSet", new LogData().add("hourOfDay", hourOfDay).add("minute", minute) );
		if(m_callback != null && view.isShown()) {
			m_calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			m_calendar.set(Calendar.MINUTE, minute);
			m_callback.callback(m_calendar.getTimeInMillis() / 1000L);
		}
	}
	
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		Log.v(TAG, "onTimeChanged", new LogData().add("hourOfDay", hourOfDay).add("minute", minute) );
		// With min 09:30 and max 17:00, 09:15 fails the lower test, 17:05 fails the upper one, and
		// 12:00 is accepted.
		boolean update = false;
		
		if(hourOfDay >= m_minHour) {
			if(hourOfDay == m_minHour) {
				if(minute >= m_minMinute)
					update = true;
			}
			else {
				update = true;
			}
		}
		// only accept the new time if it is also not after the maximum
		if(m_maxHour >= 0 && (hourOfDay > m_maxHour || (hourOfDay == m_maxHour && minute > m_maxMinute))) {
			update = false;
		}
		
		if(update) {
			m_currentHour = hourOfDay;
			m_currentMinute = minute;
		}
		// The dialog is updated even when the time is rejected, which snaps it back to the last
		// accepted hour and minute.
		slittePeriodTimeDialog.updateTime(m_currentHour, m_currentMinute);
	}
}
