package com.galvitia.c2c.api;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The reply box of the inbox thread. Pressing back while it is being typed in closes the
 * keyboard and also takes the focus off the box, so the cursor does not stay in it; the text is
 * kept. The next back press then reaches the screen as usual.
 */
public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The key-down goes on to the keyboard (or, with no keyboard shown, to the screen, which
        // leaves on it). On the key-up the box closes the keyboard itself and lets go of the focus.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && hasFocus()) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
            clearFocus();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
