package com.galvitia.c2c.api;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that is laid out at the full height of all its rows instead of scrolling them
 * itself. The screens place it inside a ScrollView (or a page that scrolls), so every row is
 * shown and the page scrolls as one.
 */
public class ZRListView extends ListView {

    public ZRListView(Context context) {
        super(context);
    }

    public ZRListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZRListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest size a MeasureSpec can carry, as AT_MOST: ListView then measures every row
        // and asks for their summed height (plus dividers and padding), whatever the parent offers.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
