/*
 * Stand-in for com.stacktips.view.CalendarListener (stacktips CustomCalendarView library). No
 * registry reachable from this build serves that library. Receives the day the user taps in
 * CustomCalendarView and the first day of a month the user moves to.
 */
package com.stacktips.view;

import java.util.Date;

public interface CalendarListener {
    void onDateSelected(Date date);

    void onMonthChanged(Date time);
}
