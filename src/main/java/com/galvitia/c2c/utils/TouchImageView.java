package com.galvitia.c2c.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The zoomable ImageView under the name some screens import (VP_CreateDefecsActivity,
 * GalleryActivity, Add_MyBooking_Activity, Add_MyBooking_Activity2). Same behaviour as
 * com.galvitia.c2c.api.TouchImageView.
 */
public class TouchImageView extends com.galvitia.c2c.api.TouchImageView {

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
