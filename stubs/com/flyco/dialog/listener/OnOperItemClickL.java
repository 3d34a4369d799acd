/*
 * Stand-in for com.flyco.dialog.listener.OnOperItemClickL (FlycoDialog_Lib). No registry
 * reachable from this build serves com.flyco.dialog:FlycoDialog_Lib. Called by
 * com.flyco.dialog.widget.ActionSheetDialog when a row is picked.
 */
package com.flyco.dialog.listener;

import android.view.View;
import android.widget.AdapterView;

public interface OnOperItemClickL {
    void onOperItemClick(AdapterView<?> parent, View view, int position, long id);
}
