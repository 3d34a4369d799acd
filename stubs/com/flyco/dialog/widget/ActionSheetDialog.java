/*
 * Stand-in for com.flyco.dialog.widget.ActionSheetDialog (FlycoDialog_Lib). No registry
 * reachable from this build serves com.flyco.dialog:FlycoDialog_Lib. A bottom sheet Dialog
 * built in code (no resources): an optional title, a ListView of the given items that reports
 * the picked row to OnOperItemClickL (the caller dismisses, as with the library), and a Cancel
 * row that dismisses. Only the members the app calls.
 */
package com.flyco.dialog.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.dialog.listener.OnOperItemClickL;

/**
 * Builds every view in the constructor and keeps the title, its divider line, the item list and
 * the Cancel row in final fields, so the chained setters only change those views in place and can
 * be called before the dialog is shown.
 */
public class ActionSheetDialog extends Dialog {
    private final String[] str_Items;
    private OnOperItemClickL onOperItemClickL = null;

    private final TextView tv_Title;
    private final View v_TitleLine;
    private final ListView lv_Items;
    private final TextView tv_Cancel;

    /**
     * animateView is the view the library animates with the sheet; every caller passes null and
     * the sheet is shown without animation, so it is not used.
     */
    public ActionSheetDialog(Context context, String[] items, View animateView) {
        super(context);
        str_Items = items == null ? new String[0] : items.clone();
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout ll_Root = new LinearLayout(context);
        ll_Root.setOrientation(LinearLayout.VERTICAL);
        ll_Root.setPadding(dp(8), dp(8), dp(8), dp(8));

        LinearLayout ll_Sheet = new LinearLayout(context);
        ll_Sheet.setOrientation(LinearLayout.VERTICAL);
        ll_Sheet.setBackgroundColor(Color.WHITE);

        tv_Title = new TextView(context);
        tv_Title.setText("Choose an option");
        tv_Title.setTextColor(Color.parseColor("#8F8F8F"));
        tv_Title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv_Title.setGravity(Gravity.CENTER);
        tv_Title.setPadding(dp(16), dp(12), dp(16), dp(12));
        ll_Sheet.addView(tv_Title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        v_TitleLine = new View(context);
        v_TitleLine.setBackgroundColor(Color.parseColor("#DDDDDD"));
        ll_Sheet.addView(v_TitleLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        lv_Items = new ListView(context);
        lv_Items.setDivider(new ColorDrawable(Color.parseColor("#DDDDDD")));
        lv_Items.setDividerHeight(1);
        lv_Items.setAdapter(new ItemAdapter());
        lv_Items.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (onOperItemClickL != null) {
                    onOperItemClickL.onOperItemClick(parent, view, position, id);
                }
            }
        });
        ll_Sheet.addView(lv_Items, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ll_Root.addView(ll_Sheet, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tv_Cancel = new TextView(context);
        tv_Cancel.setText("Cancel");
        tv_Cancel.setTextColor(Color.parseColor("#44A2FF"));
        tv_Cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        tv_Cancel.setGravity(Gravity.CENTER);
        tv_Cancel.setBackgroundColor(Color.WHITE);
        tv_Cancel.setMinHeight(dp(48));
        tv_Cancel.setClickable(true);
        tv_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout.LayoutParams lp_Cancel = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_Cancel.topMargin = dp(8);
        ll_Root.addView(tv_Cancel, lp_Cancel);

        setContentView(ll_Root);
        setCanceledOnTouchOutside(true);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public ActionSheetDialog cancelText(String cancelText) {
        tv_Cancel.setText(cancelText);
        return this;
    }

    public ActionSheetDialog isTitleShow(boolean isTitleShow) {
        tv_Title.setVisibility(isTitleShow ? View.VISIBLE : View.GONE);
        v_TitleLine.setVisibility(isTitleShow ? View.VISIBLE : View.GONE);
        return this;
    }

    public void setOnOperItemClickL(OnOperItemClickL onOperItemClickL) {
        this.onOperItemClickL = onOperItemClickL;
    }

    private int dp(int value) {
        return (int) (value * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return str_Items.length;
        }

        @Override
        public Object getItem(int position) {
            return str_Items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv_Item = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            tv_Item.setText(str_Items[position]);
            tv_Item.setTextColor(Color.parseColor("#303030"));
            tv_Item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            tv_Item.setGravity(Gravity.CENTER);
            tv_Item.setMinHeight(dp(48));
            tv_Item.setPadding(dp(16), dp(8), dp(16), dp(8));
            return tv_Item;
        }
    }
}
