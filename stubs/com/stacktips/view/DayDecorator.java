/*
 * Stand-in for com.stacktips.view.DayDecorator (stacktips CustomCalendarView library). No
 * registry reachable from this build serves that library. CustomCalendarView hands every day cell
 * it draws to each decorator, which may restyle it (e.g. setBackgroundColor).
 */
package com.stacktips.view;

public interface DayDecorator {
    void decorate(DayView dayView);
}
