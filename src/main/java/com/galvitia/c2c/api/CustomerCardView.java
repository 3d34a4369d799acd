/*
 * CardView subclass that adds no behaviour; its constructors forward to the matching CardView
 * ones, so it can be built in code or inflated from XML with attributes and a default style.
 */
package com.galvitia.c2c.api;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

public class CustomerCardView extends CardView {
    public CustomerCardView(Context context) {
        super(context);
    }

    public CustomerCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomerCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
