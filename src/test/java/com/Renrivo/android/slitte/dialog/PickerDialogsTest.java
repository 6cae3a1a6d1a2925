/*
 * Tests SlitteDatePicker and SlitteTimePicker. Each is built with a start time in milliseconds, a
 * callback collected into results, and bounds where 0 leaves a side open; the time picker also
 * takes a minute step. Confirming reports the chosen moment in seconds and cancelling reports -1.
 * at() builds every moment in 2024 in the default time zone with 20 seconds, so the expected
 * values show which fields each picker keeps.
 */
package com.Renrivo.android.slitte.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickerDialogsTest {

    /**
     * JUnit makes one instance per test, so every test gets its own activity and an empty results
     * list filled in callback order.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Long> results = new ArrayList<>();

    private static Calendar at(int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Seconds set to 20 show whether a picker keeps them. Zeroed milliseconds make the later
        // division by 1000 exact.
        calendar.set(2024, month, day, hour, minute, 20);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static long midnight(int month, int day) {
        // Takes away the 20 seconds at() adds, giving exactly 00:00:00.000 of that day, the form
        // the date picker's bounds take.
        return at(month, day, 0, 0).getTimeInMillis() - 20000;
    }

    private static long seconds(Calendar calendar) {
        return calendar.getTimeInMillis() / 1000;
    }

    private static <T extends android.view.View> T view(android.app.Dialog dialog, String systemId) {
        // The pickers' inner views carry framework ids, looked up by name in the system resources.
        return dialog.findViewById(Resources.getSystem().getIdentifier(systemId, "id", "android"));
    }

    private static void press(android.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The click's result is posted, so the main looper is idled before results is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void datePickerReturnsTheChosenDayInSecondsOrMinusOne() {
        Calendar start = at(Calendar.MARCH, 10, 14, 35);
        new SlitteDatePicker(activity, start.getTimeInMillis(), results::add, 0, 0, "Date", null);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.getDatePicker().updateDate(2024, Calendar.APRIL, 2);
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        new SlitteDatePicker(activity, start.getTimeInMillis(), results::add, 0, 0, null, null);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the date changed, so the result keeps the start's 14:35:20 on April 2. The
        // cancelled second dialog adds -1.
        assertEquals(List.of(seconds(at(Calendar.APRIL, 2, 14, 35)), -1L), results);
    }

    @Test
    public void datePickerKeepsToItsBounds() {
        long start = at(Calendar.MARCH, 10, 14, 35).getTimeInMillis();
        long min = at(Calendar.MARCH, 5, 9, 0).getTimeInMillis();
        long max = at(Calendar.MARCH, 20, 9, 0).getTimeInMillis();
        new SlitteDatePicker(activity, start, results::add, min, max, null, null);
        DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        // Both bounds are cut to midnight of their day, dropping the 9:00.
        assertEquals(midnight(Calendar.MARCH, 5), picker.getMinDate());
        assertEquals(midnight(Calendar.MARCH, 20), picker.getMaxDate());

        new SlitteDatePicker(activity, start, results::add, max, min, null, null); // a maximum before the minimum is left out
        picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        // The minimum still applies, and the maximum stays past the year's end, so no upper limit
        // was set.
        assertEquals(midnight(Calendar.MARCH, 20), picker.getMinDate());
        assertTrue(picker.getMaxDate() > midnight(Calendar.DECEMBER, 31));
    }

    @Test
    public void timePickerReturnsTheChosenTimeInSecondsOrMinusOne() {
        Calendar start = at(Calendar.MARCH, 10, 14, 35);
        // A step of 15 gives four minute positions, 0 to 3.
        new SlitteTimePicker(activity, start.getTimeInMillis(), results::add, true, 0, 0, "Time", null, 15);
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = view(dialog, "timePicker");
        picker.setHour(9);
        picker.setMinute(3); // the fourth step: 45
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        new SlitteTimePicker(activity, start.getTimeInMillis(), results::add, true, 0, 0, null, null, 15);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        // The start date and its 20 seconds are kept, with 9:45 as picked; the cancel adds -1.
        assertEquals(List.of(seconds(at(Calendar.MARCH, 10, 9, 45)), -1L), results);
    }

    @Test
    public void timePickerStepsOnlyByAllowedIntervals() {
        new SlitteTimePicker(activity, 0, results::add, true, 0, 0, null, null, 15);
        shadowOf(Looper.getMainLooper()).idle();
        NumberPicker minutes = view(ShadowDialog.getLatestDialog(), "minute");
        // With a step of 15 the minute field shows four labels.
        assertArrayEquals(new String[]{"00", "15", "30", "45"}, minutes.getDisplayedValues());

        new SlitteTimePicker(activity, 0, results::add, true, 0, 0, null, null, 7);
        shadowOf(Looper.getMainLooper()).idle();
        minutes = view(ShadowDialog.getLatestDialog(), "minute");
        // With a step of 7 no labels are set, and the field keeps its plain range up to 59.
        assertNull(minutes.getDisplayedValues());
        assertEquals(59, minutes.getMaxValue());
    }

    @Test
    public void timePickerKeepsToItsBounds() {
        Calendar start = at(Calendar.MARCH, 10, 14, 30);
        long min = at(Calendar.MARCH, 10, 8, 30).getTimeInMillis();
        long max = at(Calendar.MARCH, 10, 17, 0).getTimeInMillis();
        new SlitteTimePicker(activity, start.getTimeInMillis(), results::add, true, min, max, null, null, 1);
        TimePicker picker = view(ShadowDialog.getLatestDialog(), "timePicker");
        picker.setHour(6);
        // Bounds are 8:30 to 17:00 on the start's day. An hour outside them is refused and the
        // previous hour stays, so 6 and 18 both leave 14.
        assertEquals(14, picker.getHour());
        picker.setHour(18);
        assertEquals(14, picker.getHour());
        picker.setHour(10);
        assertEquals(10, picker.getHour());
        picker.setMinute(0);
        picker.setHour(17); // the maximum itself
        // With the minute at 0, 17 is accepted because it equals the maximum. 8 would give 8:00,
        // before the minimum, so 17 stays.
        assertEquals(17, picker.getHour());
        picker.setHour(8); // 8:00 is before 8:30
        assertEquals(17, picker.getHour());

        // A maximum of 0 leaves the top open: 22 is accepted, while 6 is still refused by the
        // minimum.
        new SlitteTimePicker(activity, start.getTimeInMillis(), results::add, true, min, 0, null, null, 1);
        picker = view(ShadowDialog.getLatestDialog(), "timePicker");
        picker.setHour(22); // no maximum
        assertEquals(22, picker.getHour());
        picker.setHour(6); // the minimum still holds
        assertEquals(22, picker.getHour());
    }
}
