/*
 * Stand-in for com.stacktips.view.CustomCalendarView (stacktips CustomCalendarView library). No
 * registry reachable from this build serves that library. A month calendar built in code (no
 * resources): a header with previous/next arrows and the month title, a row of weekday names
 * starting at the chosen first day of the week, and a grid of up to six weeks of DayView cells.
 * Each drawn cell is passed to the decorators. Tapping a day of the shown month reports it to
 * CalendarListener.onDateSelected; the arrows move the shown month and report its first day to
 * CalendarListener.onMonthChanged. Only the members the app calls, plus the constructors a layout
 * needs.
 */
package com.stacktips.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CustomCalendarView extends LinearLayout {
    private static final int WEEKS = 6;
    private static final int DAYS_IN_WEEK = 7;

    private final Context mContext;
    private Calendar currentCalendar;
    private int firstDayOfWeek = Calendar.SUNDAY;
    private boolean bln_ShowOverflowDate = true;
    private CalendarListener calendarListener = null;
    private List<DayDecorator> decorators = null;
    private Date selectedDate = null;

    private TextView tv_Previous;
    private TextView tv_Next;
    private TextView tv_Month;
    private final TextView[] tv_WeekDays = new TextView[DAYS_IN_WEEK];
    private final LinearLayout[] ll_Weeks = new LinearLayout[WEEKS];
    private final DayView[] dayViews = new DayView[WEEKS * DAYS_IN_WEEK];

    public CustomCalendarView(Context context) {
        this(context, null);
    }

    public CustomCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setOrientation(VERTICAL);
        buildViews();
        currentCalendar = Calendar.getInstance(Locale.getDefault());
        refreshCalendar(currentCalendar);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private void buildViews() {
        LinearLayout ll_Header = new LinearLayout(mContext);
        ll_Header.setOrientation(HORIZONTAL);
        ll_Header.setGravity(Gravity.CENTER_VERTICAL);

        tv_Previous = new TextView(mContext);
        tv_Previous.setText("<");
        tv_Previous.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tv_Previous.setGravity(Gravity.CENTER);
        tv_Previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(-1);
            }
        });
        ll_Header.addView(tv_Previous, new LayoutParams(dp(48), dp(48)));

        tv_Month = new TextView(mContext);
        tv_Month.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv_Month.setTypeface(Typeface.DEFAULT_BOLD);
        tv_Month.setGravity(Gravity.CENTER);
        ll_Header.addView(tv_Month, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        tv_Next = new TextView(mContext);
        tv_Next.setText(">");
        tv_Next.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tv_Next.setGravity(Gravity.CENTER);
        tv_Next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeMonth(1);
            }
        });
        ll_Header.addView(tv_Next, new LayoutParams(dp(48), dp(48)));
        addView(ll_Header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout ll_WeekDays = new LinearLayout(mContext);
        ll_WeekDays.setOrientation(HORIZONTAL);
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            tv_WeekDays[i] = new TextView(mContext);
            tv_WeekDays[i].setGravity(Gravity.CENTER);
            tv_WeekDays[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tv_WeekDays[i].setTextColor(Color.GRAY);
            ll_WeekDays.addView(tv_WeekDays[i], new LayoutParams(0, dp(32), 1f));
        }
        addView(ll_WeekDays, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        OnClickListener dayClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                DayView dayView = (DayView) v;
                if (dayView.getDate() == null) {
                    return;
                }
                selectedDate = dayView.getDate();
                markSelected();
                if (calendarListener != null) {
                    calendarListener.onDateSelected(dayView.getDate());
                }
            }
        };
        for (int w = 0; w < WEEKS; w++) {
            ll_Weeks[w] = new LinearLayout(mContext);
            ll_Weeks[w].setOrientation(HORIZONTAL);
            for (int d = 0; d < DAYS_IN_WEEK; d++) {
                DayView dayView = new DayView(mContext);
                dayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                dayView.setOnClickListener(dayClick);
                LayoutParams params = new LayoutParams(0, dp(40), 1f);
                params.setMargins(dp(1), dp(1), dp(1), dp(1));
                ll_Weeks[w].addView(dayView, params);
                dayViews[w * DAYS_IN_WEEK + d] = dayView;
            }
            addView(ll_Weeks[w], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /** Takes effect at the next refreshCalendar. Uses Calendar.SUNDAY..Calendar.SATURDAY. */
    public void setFirstDayOfWeek(int firstDayOfWeek) {
        if (firstDayOfWeek >= Calendar.SUNDAY && firstDayOfWeek <= Calendar.SATURDAY) {
            this.firstDayOfWeek = firstDayOfWeek;
        }
    }

    /** Whether the days of the previous and next month that fill the first and last week show. */
    public void setShowOverflowDate(boolean showOverflowDate) {
        this.bln_ShowOverflowDate = showOverflowDate;
    }

    public void setCalendarListener(CalendarListener calendarListener) {
        this.calendarListener = calendarListener;
    }

    /** Used on the next refreshCalendar. */
    public void setDecorators(List<DayDecorator> decorators) {
        this.decorators = decorators;
    }

    /**
     * Draws the month of the given calendar and decorates its days. The arrows move this same
     * calendar, so a later refreshCalendar with it redraws the month on screen.
     */
    public void refreshCalendar(Calendar currentCalendar) {
        if (currentCalendar == null) {
            currentCalendar = Calendar.getInstance(Locale.getDefault());
        }
        this.currentCalendar = currentCalendar;
        Locale locale = Locale.getDefault();

        tv_Month.setText(new SimpleDateFormat("MMMM yyyy", locale).format(currentCalendar.getTime()));

        String[] shortWeekdays = new DateFormatSymbols(locale).getShortWeekdays();
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            int dayOfWeek = (firstDayOfWeek - 1 + i) % DAYS_IN_WEEK + 1;
            tv_WeekDays[i].setText(shortWeekdays[dayOfWeek].toUpperCase(locale));
        }

        Calendar day = Calendar.getInstance(locale);
        day.setTimeInMillis(currentCalendar.getTimeInMillis());
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        int month = day.get(Calendar.MONTH);
        int offset = (day.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + DAYS_IN_WEEK) % DAYS_IN_WEEK;
        day.add(Calendar.DAY_OF_MONTH, -offset);

        Calendar today = Calendar.getInstance(locale);
        List<DayDecorator> dayDecorators = decorators != null ? decorators : new ArrayList<DayDecorator>();
        for (int w = 0; w < WEEKS; w++) {
            boolean bln_WeekHasMonthDay = false;
            for (int d = 0; d < DAYS_IN_WEEK; d++) {
                DayView dayView = dayViews[w * DAYS_IN_WEEK + d];
                boolean bln_InMonth = day.get(Calendar.MONTH) == month;
                bln_WeekHasMonthDay = bln_WeekHasMonthDay || bln_InMonth;
                boolean bln_Today = day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                        && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
                dayView.setTypeface(Typeface.DEFAULT);
                dayView.setPaintFlags(dayView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
                if (bln_InMonth) {
                    dayView.setTextColor(bln_Today ? Color.parseColor("#1E88E5") : Color.BLACK);
                    dayView.setEnabled(true);
                    dayView.setVisibility(VISIBLE);
                    dayView.bind(day.getTime(), dayDecorators);
                } else if (bln_ShowOverflowDate) {
                    dayView.setTextColor(Color.LTGRAY);
                    dayView.setEnabled(false);
                    dayView.setVisibility(VISIBLE);
                    dayView.bind(day.getTime(), dayDecorators);
                } else {
                    dayView.setEnabled(false);
                    dayView.setVisibility(INVISIBLE);
                    dayView.bind(day.getTime(), null);
                }
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            ll_Weeks[w].setVisibility(bln_WeekHasMonthDay ? VISIBLE : GONE);
        }
        markSelected();
    }

    private void changeMonth(int amount) {
        currentCalendar.add(Calendar.MONTH, amount);
        refreshCalendar(currentCalendar);
        if (calendarListener != null) {
            Calendar first = Calendar.getInstance(Locale.getDefault());
            first.setTimeInMillis(currentCalendar.getTimeInMillis());
            first.set(Calendar.DAY_OF_MONTH, 1);
            calendarListener.onMonthChanged(first.getTime());
        }
    }

    /** The picked day is shown bold and underlined, leaving the decorators' colours in place. */
    private void markSelected() {
        for (DayView dayView : dayViews) {
            boolean bln_Selected = selectedDate != null && dayView.getDate() != null
                    && dayView.isEnabled() && dayView.getDate().getTime() == selectedDate.getTime();
            dayView.setTypeface(bln_Selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            if (bln_Selected) {
                dayView.setPaintFlags(dayView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            } else {
                dayView.setPaintFlags(dayView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            }
        }
    }
}
