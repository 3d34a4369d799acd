/*
 * Stand-in for com.stacktips.view.DayView (stacktips CustomCalendarView library). No registry
 * reachable from this build serves that library. One day cell of the month grid: a TextView
 * showing the day of the month, which remembers the day it stands for (midnight, local time)
 * and lets the decorators restyle it.
 */
package com.stacktips.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DayView extends TextView {
    private Date date = null;

    public DayView(Context context) {
        this(context, null);
    }

    public DayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /**
     * Shows date's day of the month, puts the cell back to its plain look (the decorators of the
     * previous drawing are undone) and then lets each decorator restyle it.
     */
    public void bind(Date date, List<DayDecorator> decorators) {
        this.date = date;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        setBackgroundColor(Color.TRANSPARENT);
        if (decorators != null) {
            for (DayDecorator decorator : decorators) {
                decorator.decorate(this);
            }
        }
    }

    public Date getDate() {
        return date;
    }
}
