/*
 * Shows one property unit, which arrives as JSON in the DATA extra, and lets the user raise or
 * resume a case, open the layout image, navigate to the unit's address and remove ownership.
 * onCreate runs init, which parses the extra into jsonObject, wires every view and calls
 * processData to draw it. Each onResume with a connection sends MY_PROPERTY through ZRService, and
 * onTaskDone may pass the fresh unit to reloadData, which replaces jsonObject and calls
 * processData again. jsonObject, the buyer array jsonA, the Current_Detail tab flag and btn_add's
 * visibility are shared by the click handlers, the network callbacks and the buyer adapter.
 */
package com.galvitia.c2c.My_Property;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galvitia.c2c.Case.CaseDetailActivity;
import com.galvitia.c2c.Case.CreateCaseActivity;
import com.galvitia.c2c.Gallery.GalleryActivity;
import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRListView;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ZRService reports back through onTaskDone or onError with the request name it was built with,
 * and that name decides which response branch runs.
 */
public class MyPropertyDetailActivity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {

    /**
     * The application object, cast in onCreate, which supplies the token, server link, fonts,
     * stored key/value data, endpoint names in function.htAppInfo and the dialog helpers used
     * throughout.
     */
    private AppDelegate mainDelegate;

    private TextView tv_ProjectName_Label, tv_UnitAddress_Label, tv_Layout_Label, tv_LayoutImage_Label, land_label, tv_Build_Label, tv_Share_Label,
            tv_VP_Label, tv_DLP_Label, tv_DLP_Expiry_Label, tv_CarBay_Label, tv_AccessCard_Label, tv_Key_Label, tv_Config_Label, tv_SPA_Lawyers_Label, tv_SPA_Lawyers,
            tv_End_Financier_Label, tv_End_Financier, tv_Loan_Amount_Label, tv_Loan_Amount, tv_p_onwer, tv_layout_type,
            tv_land_area, tv_share_unit, tv_build_up_area, tv_vp_date, tv_expiry_term, tv_expiry_date, tv_car_park_bay, tv_access_card, tv_key_fobs, tv_Title;

    /**
     * ll_showImg is an image overlay that the close icon and the back key hide, each also making
     * btn_add visible again.
     */
    private LinearLayout ll_showImg, ll_unit_detail, ll_Owner_detail, ll_SPALaywersLabel, ll_EndFinancierLabel, ll_LoanAmountLabel, ll_land_area;
    private ImageView img_layout, img_closeImg, img_showImg, img_Back;

    /**
     * Filled by Adapter_buyer from jsonA, and resized to the full height of its rows by
     * setListViewHeightBasedOnItems after each processData.
     */
    private ZRListView list_buyer;

    private Adapter_buyer adapter_buyer;

    private TextView tv_unit_address, tv_project_name, tv_1, tv_2;
    private RelativeLayout rl_popup;
    private Button btn_close, btn_discard, btn_resume;
    private Intent intent;
    /**
     * The unit being shown. It is set from the DATA extra in init and replaced by reloadData, and
     * processData, the dialogs and the case buttons all read it. It stays null when the extra
     * can't be parsed, and processData then draws nothing.
     */
    private JSONObject jsonObject;
    /**
     * Buyers of the unit, primary buyer first and then each joint buyer. processData rebuilds it
     * on each call and the adapter reads it directly.
     */
    private JSONArray jsonA;

    private RelativeLayout rl_Loading;
    private Button btn_add;

    /**
     * True while the unit tab (tv_1) is selected and false on the owner tab (tv_2); it decides
     * whether btn_add raises a case or removes ownership.
     */
    private boolean Current_Detail = true;

    /**
     * Comma-joined item_value strings rebuilt from scratch by each processData call.
     */
    private String CAR_PARK = "", ACCESS_CARD = "", KEY_FOBS = "";

    /**
     * Taken from the DATA extra and left empty if absent. The MY_PROPERTY reply is searched for
     * the entry with both IDs, and after a delete the unit ID is compared with the delegate's
     * current unit.
     */
    private String strPropertyID = "", strPropertyUnitID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainDelegate = (AppDelegate) getApplication();
        // The delegate is told which activity is in front before anything else, since its dialog
        // and logout helpers take it from there or from the arguments.
        mainDelegate.activity = this;
        setContentView(R.layout.activity_my_property_detail);

        // init looks views up with findViewById, so it must run after setContentView.
        init();

        mainDelegate.sendAnalyticsTraker(this, "Property Unit");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The refresh runs on every resume, including the first one straight after onCreate, so
        // the screen first shows the extra's data and may then be redrawn from the server.
        // Offline, nothing is requested and no message is shown here.
        if (mainDelegate.function.isConnect(MyPropertyDetailActivity.this)) {
            requestMyProperty();
        }

        mainDelegate.sendFirebaseLogEvent("MyProperty", "MyProperty Details");
    }

    private void init() {

        // Giving the loading overlay a click listener makes it clickable, so while it is visible
        // it takes the taps meant for views beneath it. onClick has no case for it, so those taps
        // do nothing.
        rl_Loading = findViewById(R.id.rl_Loading);
        rl_Loading.setOnClickListener(this);

        // Each label gets the regular typeface from the delegate, apart from the configuration
        // heading, which gets the semibold one.
        tv_ProjectName_Label = findViewById(R.id.tv_ProjectName_Label);
        tv_ProjectName_Label.setTypeface(mainDelegate.getRegular());
        tv_UnitAddress_Label = findViewById(R.id.tv_UnitAddress_Label);
        tv_UnitAddress_Label.setTypeface(mainDelegate.getRegular());
        tv_Layout_Label = findViewById(R.id.tv_Layout_Label);
        tv_Layout_Label.setTypeface(mainDelegate.getRegular());
        tv_LayoutImage_Label = findViewById(R.id.tv_LayoutImage_Label);
        tv_LayoutImage_Label.setTypeface(mainDelegate.getRegular());
        land_label = findViewById(R.id.land_label);
        land_label.setTypeface(mainDelegate.getRegular());
        tv_Build_Label = findViewById(R.id.tv_Build_Label);
        tv_Build_Label.setTypeface(mainDelegate.getRegular());
        tv_Share_Label = findViewById(R.id.tv_Share_Label);
        tv_Share_Label.setTypeface(mainDelegate.getRegular());
        tv_VP_Label = findViewById(R.id.tv_VP_Label);
        tv_VP_Label.setTypeface(mainDelegate.getRegular());
        tv_DLP_Label = findViewById(R.id.tv_DLP_Label);
        tv_DLP_Label.setTypeface(mainDelegate.getRegular());
        tv_DLP_Expiry_Label = findViewById(R.id.tv_DLP_Expiry_Label);
        tv_DLP_Expiry_Label.setTypeface(mainDelegate.getRegular());
        tv_CarBay_Label = findViewById(R.id.tv_CarBay_Label);
        tv_CarBay_Label.setTypeface(mainDelegate.getRegular());
        tv_AccessCard_Label = findViewById(R.id.tv_AccessCard_Label);
        tv_AccessCard_Label.setTypeface(mainDelegate.getRegular());
        tv_Key_Label = findViewById(R.id.tv_Key_Label);
        tv_Key_Label.setTypeface(mainDelegate.getRegular());
        tv_Config_Label = findViewById(R.id.tv_Config_Label);
        tv_Config_Label.setTypeface(mainDelegate.getSemibold());


        tv_SPA_Lawyers_Label = findViewById(R.id.tv_SPA_Lawyers_Label);
        tv_SPA_Lawyers_Label.setTypeface(mainDelegate.getRegular());
        tv_End_Financier_Label = findViewById(R.id.tv_End_Financier_Label);
        tv_End_Financier_Label.setTypeface(mainDelegate.getRegular());
        tv_Loan_Amount_Label = findViewById(R.id.tv_Loan_Amount_Label);
        tv_Loan_Amount_Label.setTypeface(mainDelegate.getRegular());
        tv_SPA_Lawyers = findViewById(R.id.tv_SPA_Lawyers);
        tv_SPA_Lawyers.setTypeface(mainDelegate.getRegular());
        tv_End_Financier = findViewById(R.id.tv_End_Financier);
        tv_End_Financier.setTypeface(mainDelegate.getRegular());
        tv_Loan_Amount = findViewById(R.id.tv_Loan_Amount);
        tv_Loan_Amount.setTypeface(mainDelegate.getRegular());

        ll_SPALaywersLabel = findViewById(R.id.ll_SPALaywersLabel);
        ll_EndFinancierLabel = findViewById(R.id.ll_EndFinancierLabel);
        ll_LoanAmountLabel = findViewById(R.id.ll_LoanAmountLabel);

        intent = getIntent();
        if (intent != null) {
            try {
                // The IDs are read with toString so that numeric and string IDs both end up as
                // text. If parsing throws a JSONException it is caught, jsonObject stays null and
                // both IDs stay empty.
                jsonObject = new JSONObject(intent.getStringExtra("DATA"));
                if (jsonObject.has("property_id")) {
                    strPropertyID = jsonObject.get("property_id").toString();
                }
                if (jsonObject.has("property_unit_id")) {
                    strPropertyUnitID = jsonObject.get("property_unit_id").toString();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // All remaining view wiring sits in one try, so an exception here skips the views after
        // it, though the label setup and processData below still run.
        try {

            tv_p_onwer = findViewById(R.id.tv_p_onwer);
            tv_p_onwer.setTypeface(mainDelegate.getSemibold());

            img_closeImg = findViewById(R.id.img_closeImg);
            img_showImg = findViewById(R.id.img_showImg);
            ll_showImg = findViewById(R.id.ll_showImg);

            list_buyer = findViewById(R.id.list_buyer);

            img_layout = findViewById(R.id.img_layout);
            // Opens the gallery with a one-item array holding the layout image value, POSITION "1"
            // and HIDE "YES". A missing or empty image value makes the tap do nothing.
            img_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (jsonObject != null && jsonObject.has("property_unit_layout_image") && !jsonObject.getString("property_unit_layout_image").equals("")) {
                            JSONArray jsonA = new JSONArray();
                            jsonA.put(jsonObject.getString("property_unit_layout_image"));

                            Intent intent = new Intent(MyPropertyDetailActivity.this, GalleryActivity.class);
                            intent.putExtra("DATA", jsonA.toString());
                            intent.putExtra("POSITION", "1");
                            intent.putExtra("HIDE", "YES");
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Hides the image overlay and brings btn_add back, mirroring what the back key does in
            // onKeyDown.
            img_closeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ll_showImg.getVisibility() == View.VISIBLE) {
                        ll_showImg.setVisibility(View.GONE);
                    }

                    if (btn_add.getVisibility() == View.GONE) {
                        btn_add.setVisibility(View.VISIBLE);
                    }
                }
            });

            tv_layout_type = findViewById(R.id.tv_layout_type);
            tv_layout_type.setTypeface(mainDelegate.getRegular());
            ll_land_area = findViewById(R.id.ll_land_area);
            tv_land_area = findViewById(R.id.tv_land_area);
            tv_land_area.setTypeface(mainDelegate.getRegular());
            tv_share_unit = findViewById(R.id.tv_share_unit);
            tv_share_unit.setTypeface(mainDelegate.getRegular());
            tv_build_up_area = findViewById(R.id.tv_build_up_area);
            tv_build_up_area.setTypeface(mainDelegate.getRegular());
            tv_vp_date = findViewById(R.id.tv_vp_date);
            tv_vp_date.setTypeface(mainDelegate.getRegular());
            tv_expiry_term = findViewById(R.id.tv_expiry_term);
            tv_expiry_term.setTypeface(mainDelegate.getRegular());
            tv_expiry_date = findViewById(R.id.tv_expiry_date);
            tv_expiry_date.setTypeface(mainDelegate.getRegular());
            tv_car_park_bay = findViewById(R.id.tv_car_park_bay);
            tv_car_park_bay.setTypeface(mainDelegate.getRegular());
            tv_access_card = findViewById(R.id.tv_access_card);
            tv_access_card.setTypeface(mainDelegate.getRegular());
            tv_key_fobs = findViewById(R.id.tv_key_fobs);
            tv_key_fobs.setTypeface(mainDelegate.getRegular());
            tv_Title = findViewById(R.id.tv_Title);
            tv_Title.setTypeface(mainDelegate.getRegular());

            ll_unit_detail = findViewById(R.id.ll_unit_detail);
            ll_Owner_detail = findViewById(R.id.ll_Owner_detail);
            rl_popup = findViewById(R.id.rl_popup);
            btn_add = findViewById(R.id.btn_add);
            btn_add.setTypeface(mainDelegate.getRegular());
            // btn_add is handled in onClick, where Current_Detail decides between the case and
            // ownership actions.
            btn_add.setOnClickListener(this);


            img_Back = findViewById(R.id.img_Back);
            // Finishes with the same slide-right transition as the hardware back key.
            img_Back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
                }
            });

            // Any app variant other than COMMUDESK gets the darker back icon.
            if (!mainDelegate.APP.equals("COMMUDESK")) {
                img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
            }

            tv_project_name = findViewById(R.id.tv_project_name);
            tv_project_name.setTypeface(mainDelegate.getRegular());
            tv_unit_address = findViewById(R.id.tv_unit_address);
            tv_unit_address.setTypeface(mainDelegate.getRegular());
            // The address opens the map chooser, and tv_1 and tv_2 switch between the unit tab and
            // the owner tab.
            tv_unit_address.setOnClickListener(this);
            tv_2 = findViewById(R.id.tv_2);
            tv_2.setOnClickListener(this);
            tv_1 = findViewById(R.id.tv_1);
            tv_1.setOnClickListener(this);

            btn_close = findViewById(R.id.btn_close);
            btn_close.setTypeface(mainDelegate.getRegular());
            // Only hides the draft prompt; the saved draft keys stay, so the next btn_add tap
            // shows the prompt again.
            btn_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rl_popup.setVisibility(View.GONE);
                }
            });

            btn_discard = findViewById(R.id.btn_discard);
            btn_discard.setTypeface(mainDelegate.getRegular());
            // Discards a saved case draft. The stored category and subject keys are built as
            // prefix plus property_id plus unit_id with no separator, for example
            // user_case_category1234 for property 12 and unit 34, and clearing the category
            // empties the key btn_add checks. The screen then opens CreateCaseActivity with the
            // same extras btn_add would send.
            btn_discard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (jsonObject != null && jsonObject.has("property_id") && jsonObject.has("property_unit_id")) {
                            mainDelegate.function.updateData("user_case_category" + jsonObject.getString("property_id") + jsonObject.getString("property_unit_id"), "");
                            mainDelegate.function.updateData("user_case_subject" + jsonObject.getString("property_id") + jsonObject.getString("property_unit_id"), "");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // CURRENT_PROPERTY holds a JSON array, and only its first entry is used. Its
                    // "<property_unit_id>-defects" value is cleared, which may belong to a
                    // different unit than the one on screen.
                    String strCurrentProperty = mainDelegate.function.getData("CURRENT_PROPERTY");
                    if (!strCurrentProperty.equals("")) {
                        try {
                            JSONArray jsonArray = new JSONArray(strCurrentProperty);
                            if (jsonArray.length() > 0) {
                                JSONObject jsonObj = new JSONObject(jsonArray.getJSONObject(0).toString());
                                jsonObj.put("property_unit_layout_id", "1");

                                mainDelegate.function.updateData(jsonObj.getString("property_unit_id") + "-defects", "");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    rl_popup.setVisibility(View.GONE);
                    try {
                        Intent intent = new Intent(MyPropertyDetailActivity.this, CreateCaseActivity.class);
                        intent.putExtra("CURRENT_PROPERTY_ID", jsonObject.getString("property_id"));
                        intent.putExtra("CURRENT_UNIT_ID", jsonObject.getString("property_unit_id"));
                        intent.putExtra("ingore", true);
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            btn_resume = findViewById(R.id.btn_resume);
            btn_resume.setTypeface(mainDelegate.getRegular());
            // Resumes the saved draft. CaseDetailActivity gets both IDs and the TYPE value stored
            // under "TYPE" plus property_id plus unit_id.
            btn_resume.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rl_popup.setVisibility(View.GONE);
                    Intent intent = new Intent(MyPropertyDetailActivity.this, CaseDetailActivity.class);
                    try {
                        intent.putExtra("CURRENT_PROPERTY_ID", jsonObject.getString("property_id"));
                        intent.putExtra("CURRENT_UNIT_ID", jsonObject.getString("property_unit_id"));
                        intent.putExtra("TYPE", mainDelegate.function.getData("TYPE" + jsonObject.getString("property_id") + jsonObject.getString("property_unit_id")));
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }


        // These settings run even when the view wiring above failed, and processData then draws
        // the extra's data.
        tv_Key_Label.setText("Additional Information");
        ll_SPALaywersLabel.setVisibility(View.VISIBLE);
        ll_EndFinancierLabel.setVisibility(View.VISIBLE);
        ll_LoanAmountLabel.setVisibility(View.VISIBLE);

        processData();
    }

    /**
     * Sets the list's height to the sum of its rows plus the dividers between them, so the list
     * shows every row at full height instead of scrolling. It returns false and leaves the list
     * alone when no adapter is set. For example, two rows of 300 px with a 1 px divider give 300 +
     * 300 + 1 × (2 − 1) = 601.
     */
    public boolean setListViewHeightBasedOnItems(ListView listView) {

        // The cast holds because processData always sets an Adapter_buyer, which extends
        // BaseAdapter.
        BaseAdapter listAdapter = (BaseAdapter) listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                // Each row is built fresh with no recycled view and measured with zero, that is
                // unspecified, specs for both dimensions, so its measured height is its natural
                // content height.
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            // The new height takes effect on the next layout pass, which requestLayout schedules.
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            // On the unit tab the button raises a case, or shows the draft prompt when a draft
            // category is stored. On the owner tab it removes ownership after an ACL check and a
            // confirmation.
            case R.id.btn_add: {
                if (Current_Detail) {
                    // optString returns an empty string for a missing key, so only an explicit "0"
                    // blocks the action and an absent hasHandover counts as handed over.
                    if (!jsonObject.optString("hasHandover").equals("0")) {
                        try {
                            // An empty stored category means there is no draft for this property
                            // and unit pair, so a new case starts right away. Otherwise rl_popup
                            // offers discard or resume.
                            if (mainDelegate.function.getData("user_case_category" + jsonObject.getString("property_id") + jsonObject.getString("property_unit_id")).equals("")) {
                                intent = new Intent(MyPropertyDetailActivity.this, CreateCaseActivity.class);
                                intent.putExtra("CURRENT_PROPERTY_ID", jsonObject.getString("property_id"));
                                intent.putExtra("CURRENT_UNIT_ID", jsonObject.getString("property_unit_id"));
                                intent.putExtra("ingore", true);
                                startActivity(intent);
                            } else {
                                rl_popup.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mainDelegate.alertDialog(MyPropertyDetailActivity.this, "Unable to perform this function as Unit has not been handed over yet.");
                    }
                } else {
                    // The delegate's ACL check for "FACT_MGMT" and "remove ownership" decides the
                    // path: allowed shows the confirmation, denied shows the block message.
                    if (mainDelegate.ResidentACLsChecking(MyPropertyDetailActivity.this, "FACT_MGMT", "remove ownership")) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(MyPropertyDetailActivity.this);
                        builder.setTitle("Alert");
                        builder.setCancelable(false);
                        try {
                            builder.setMessage("Confirm to delete ? (" + jsonObject.get("unit_number").toString() + ")");
                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The delete is keyed on tenant_property_id, not on the
                                        // property or unit IDs. A missing key throws, the
                                        // exception is printed and nothing is sent.
                                        deleteProperty(jsonObject.get("tenant_property_id").toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            builder.setNegativeButton("No", null);
                            builder.show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mainDelegate.alertDialog1(MyPropertyDetailActivity.this, "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                }

            }
            break;
            case R.id.tv_1: {
                // Selecting the unit tab swaps the text colours and corner backgrounds of the two
                // tabs and shows the unit details panel.
                mainDelegate.function.setTextColor(MyPropertyDetailActivity.this, tv_1, R.color.white);
                tv_1.setBackground(getResources().getDrawable(R.drawable.btn_corner_left_selected));

                mainDelegate.function.setTextColor(MyPropertyDetailActivity.this, tv_2, R.color.list_header);
                tv_2.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));

                ll_unit_detail.setVisibility(View.VISIBLE);
                ll_Owner_detail.setVisibility(View.GONE);

                Current_Detail = true;

                // Same rule as at the end of processData. btn_add stays visible only when an
                // expiry date is shown and compareTwoDate, given the format, the expiry text and
                // today's date in that format, returns "VALUE1"; an empty expiry or any other
                // result hides it.
                if (tv_expiry_date.getText().toString().equals("") || !mainDelegate.function.compareTwoDate("dd MMM yyyy", tv_expiry_date.getText().toString(), mainDelegate.function.getCurrentDate("dd MMM yyyy")).equals("VALUE1")) {
                    btn_add.setVisibility(View.GONE);
                } else {
                    btn_add.setVisibility(View.VISIBLE);
                }

                btn_add.setText("Add " + getString(R.string.Case));


            }
            break;
            case R.id.tv_2: {
                // Selecting the owner tab shows the owner panel and turns btn_add into Remove
                // Ownership.
                mainDelegate.function.setTextColor(MyPropertyDetailActivity.this, tv_2, R.color.white);
                tv_2.setBackground(getResources().getDrawable(R.drawable.btn_corner_right_selected));

                mainDelegate.function.setTextColor(MyPropertyDetailActivity.this, tv_1, R.color.list_header);
                tv_1.setBackground(getResources().getDrawable(R.drawable.btn_corner_left));

                ll_unit_detail.setVisibility(View.GONE);
                ll_Owner_detail.setVisibility(View.VISIBLE);

                Current_Detail = false;

                btn_add.setVisibility(View.VISIBLE);
                btn_add.setText("Remove Ownership");

                if (!mainDelegate.APP.equals("COMMUDESK")) {
                    // For other app variants the button is made INVISIBLE rather than GONE, so it
                    // keeps its layout space but can't be seen or tapped.
                    btn_add.setVisibility(View.INVISIBLE);
                }


            }
            break;
            case R.id.tv_unit_address: {
                ActionSheetDialogNoTitle1();
            }
            break;
        }
    }

    /**
     * Sends the token and tenant_property_id to the DELETE_MY_PROPERTY endpoint and shows the
     * loading overlay. onTaskDone or onError hides the overlay and handles the reply. Offline, the
     * delegate's noConnection is called with 2 and nothing is sent.
     */
    private void deleteProperty(String ID) {
        if (mainDelegate.function.isConnect(MyPropertyDetailActivity.this)) {
            showLoading();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("api_token", mainDelegate.TOKEN);
                jsonObject.put("tenant_property_id", ID);

                // The endpoint name passed here comes back as request_name, which is how
                // onTaskDone tells this reply from the MY_PROPERTY one.
                ZRService api = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("DELETE_MY_PROPERTY").toString(), jsonObject, MyPropertyDetailActivity.this);
                api.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mainDelegate.function.noConnection(MyPropertyDetailActivity.this, 2);
        }
    }

    private void ActionSheetDialogNoTitle1() {

        final String[] stringItems = {"Open in Waze", "Open in Google map"};
        final ActionSheetDialog dialog = new ActionSheetDialog(this, stringItems, null);
        dialog.cancelText("Cancel");
        dialog.isTitleShow(false).show();
        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();

                switch (position) {
                    case 0:
                        if (mainDelegate.function.isAppInstalled(MyPropertyDetailActivity.this, "com.waze")) {
                            String relativeAddress = tv_unit_address.getText().toString();
                            // The address text shown on screen is appended to the Waze URL as the
                            // query, with navigate=yes.
                            String url = "waze://?q=" + relativeAddress + "&navigate=yes";
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + "com.waze"));
                            startActivity(intent);
                        }
                        break;

                    case 1:
                        if (mainDelegate.function.isAppInstalled(MyPropertyDetailActivity.this, "com.google.android.apps.maps")) {
                            // The Google Maps URL is the htAppInfo "GoogleMap" prefix followed by
                            // the address text, and setPackage makes only the Maps app handle it.
                            String relativeAddress = mainDelegate.function.htAppInfo.get("GoogleMap").toString() + tv_unit_address.getText().toString();
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(relativeAddress));
                            i.setPackage("com.google.android.apps.maps");
                            startActivity(i);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + "com.google.android.apps.maps"));
                            startActivity(intent);
                        }
                        break;
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down half of a back press is handled. It closes the image overlay if it is
        // open and otherwise leaves with the slide transition, and returning true stops the
        // default back handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (ll_showImg.getVisibility() == View.VISIBLE) {
                ll_showImg.setVisibility(View.GONE);
                btn_add.setVisibility(View.VISIBLE);
            } else {
                finish();
                overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onTaskDone(String request_name, final String response_data) {
        try {
            // The overlay is hidden first so it also goes away for replies that throw or are
            // ignored below.
            dismissLoading();
            JSONObject jsonObject = new JSONObject(response_data);
            // A reply carrying "noprocess" is dropped with no message. One with "error" shows that
            // text. Only a reply with a "Data" key reaches the session and request-specific
            // handling.
            if (!jsonObject.has("noprocess")) {
                if (jsonObject.has("error")) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(MyPropertyDetailActivity.this);
                    builder.setTitle("Alert");
                    builder.setCancelable(false);
                    builder.setMessage(jsonObject.get("error").toString());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else if (jsonObject.has("Data")) {
                    // The reply is parsed a second time into a separate object for the AppData
                    // session check.
                    JSONObject jsonResposne = new JSONObject(response_data);
                    if (jsonResposne.has("AppData")) {
                        JSONObject jsonAppData = new JSONObject(jsonResposne.getString("AppData"));
                        // Error codes 22, 401 and 21 clear CCP_LOGIN and end handling with an
                        // early return, so the request-specific branches below never run for them.
                        // The logout dialog is shown first.
                        if (jsonAppData.has("error_code") && jsonAppData.get("error_code").toString().length() > 0
                                && (jsonAppData.get("error_code").toString().equals("22") || jsonAppData.get("error_code").toString().equals("401") || jsonAppData.get("error_code").toString().equals("21"))) {
                            mainDelegate.function.updateData("CCP_LOGIN", "");
                            String message = "";
                            if (jsonAppData.has("message")) {
                                JSONArray jsonArray = new JSONArray(jsonAppData.get("message").toString());
                                if (jsonArray.length() > 0) {
                                    message = jsonArray.get(0).toString();
                                }
                            }

                            // An empty first message, an empty message array or no message falls
                            // back to the Session_Expired string.
                            if (message.equals("")) {
                                message = getString(R.string.Session_Expired);
                            }

                            mainDelegate.alertDialog1(MyPropertyDetailActivity.this, "Alert", message, "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    mainDelegate.processLogout(null, MyPropertyDetailActivity.this);
                                }
                            });
                            return;
                        }
                    }


                    // Delete reply: success shows the deleted message and finishes on OK, a
                    // failure shows the first message or an empty alert, and a reply without
                    // status shows nothing.
                    if (request_name.equals(mainDelegate.function.htAppInfo.get("DELETE_MY_PROPERTY").toString())) {
                        jsonResposne = new JSONObject(response_data);
                        if (jsonResposne.has("AppData")) {
                            JSONObject jsonAppData = new JSONObject(jsonResposne.get("AppData").toString());
                            if (jsonAppData.has("status")) {
                                if (jsonAppData.get("status").toString().equals("success")) {
                                    // After a successful delete the cached current property is
                                    // cleared when it was the removed unit, and the screen closes
                                    // once OK is pressed.
                                    if (mainDelegate.getMyUnitID().equals(strPropertyUnitID))
                                        mainDelegate.function.updateData("CURRENT_PROPERTY", "");

                                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(MyPropertyDetailActivity.this);
                                    builder.setTitle("Alert");
                                    builder.setMessage("Message Deleted.");
                                    builder.setCancelable(false);
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                            dialog.dismiss();
                                        }


                                    }).show();

                                } else if (jsonAppData.has("message")) {
                                    // The message field holds a JSON array as text; only its first
                                    // element is shown.
                                    JSONArray jsonArray = new JSONArray(jsonAppData.get("message").toString());
                                    if (jsonArray.length() > 0) {
                                        mainDelegate.alertDialog(MyPropertyDetailActivity.this, jsonArray.get(0).toString());
                                    } else {
                                        mainDelegate.alertDialog(MyPropertyDetailActivity.this, "");
                                    }
                                } else {
                                    mainDelegate.alertDialog(MyPropertyDetailActivity.this, "");
                                }
                            }
                        }
                    } else if (request_name.equals(mainDelegate.function.htAppInfo.get("MY_PROPERTY").toString())) {
                        // MY_PROPERTY reply: on success the whole reply is stored under
                        // MY_PROPERTY, and the unit is redrawn only while Readed_MY_PROPERTY is
                        // still empty.
                        jsonResposne = new JSONObject(response_data);
                        if (jsonResposne.has("AppData")) {
                            JSONObject jsonAppData = new JSONObject(jsonResposne.get("AppData").toString());
                            if (jsonAppData.has("status")) {
                                if (jsonAppData.get("status").toString().equals("success")) {
                                    // A successful fetch clears the delegate's add-property flag.
                                    mainDelegate.bln_AddProperty = false;

                                    mainDelegate.function.updateData("MY_PROPERTY", response_data);


                                    if (mainDelegate.function.getData("Readed_MY_PROPERTY").equals("")) {
                                        // Since Readed_MY_PROPERTY is filled below, a redraw
                                        // happens only on the first successful fetch while that
                                        // key is empty; later replies only update the stored
                                        // MY_PROPERTY data.
                                        JSONArray jsonArr = jsonResposne.getJSONArray("Data");
                                        int pos = -1;
                                        String propertyID = "";
                                        for (int i = 0; i < jsonArr.length(); i++) {
                                            JSONObject jsonObjectData = jsonArr.getJSONObject(i);
                                            // Each entry adds "+" + property_id + unit_id + "+".
                                            // For example, entries (12, 34) and (12, 35) give
                                            // "+1234++1235+".
                                            propertyID = propertyID + "+" + jsonObjectData.getString("property_id") + jsonObjectData.getString("property_unit_id") + "+";
                                            // The match needs both IDs from the extra. With
                                            // duplicates the last match wins, and no match leaves
                                            // pos at −1, so the screen keeps the extra's data.
                                            if (jsonObjectData.getString("property_id").equals(strPropertyID) && jsonObjectData.getString("property_unit_id").equals(strPropertyUnitID)) {
                                                pos = i;
                                            }
                                        }
                                        mainDelegate.function.updateData("Readed_MY_PROPERTY", propertyID);

                                        if (pos != -1) {
                                            reloadData(response_data, pos);
                                        }
                                    }
                                } else if (jsonAppData.has("message")) {
                                    JSONArray jsonArray = new JSONArray(jsonAppData.get("message").toString());
                                    if (jsonArray.length() > 0) {
                                        // The first message is lowercased with its spaces removed
                                        // before it is compared to the Invalid_Token string, so it
                                        // matches only if that resource holds the same lowercase,
                                        // space-free form.
                                        if (jsonArray.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                            mainDelegate.function.updateData("CCP_LOGIN", "");
                                            mainDelegate.alertDialog1(MyPropertyDetailActivity.this, "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    mainDelegate.processLogout(null, MyPropertyDetailActivity.this);
                                                }
                                            });
                                        } else {
                                            mainDelegate.alertDialog(MyPropertyDetailActivity.this, jsonArray.get(0).toString());

                                        }
                                    } else {
                                        // An empty message array still produces an alert, with
                                        // empty text.
                                        mainDelegate.alertDialog(MyPropertyDetailActivity.this, "");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while handling the reply, such as a reply that isn't JSON, hides the
            // overlay and shows the exception's text in an alert.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(MyPropertyDetailActivity.this, e.toString());
        }
    }

    @Override
    public void onError(String request_name, String result) {
        dismissLoading();
        // A "500" result gets CONNECTION_ERROR3, and every other result gets CONNECTION_ERROR1.
        if (result.equals("500")) {
            mainDelegate.alertDialog(MyPropertyDetailActivity.this, getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(MyPropertyDetailActivity.this, getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Holds the five label/value rows and the section label of one buyer item. A new holder is
     * built on every getView call and is never attached to the view.
     */
    class ViewHolder_buyer {
        private TextView tv_label1, tv_value1, tv_label2, tv_value2, tv_label3, tv_value3, tv_label4, tv_value4, tv_label5, tv_value5, label;
        private LinearLayout ll_Label1, ll_Label2, ll_Label3, ll_Label4, ll_Label5;
    }

    /**
     * Reads the outer jsonA on each call, so processData must rebuild jsonA before it sets a new
     * adapter.
     */
    private class Adapter_buyer extends BaseAdapter {

        @Override
        public int getCount() {
            // A null jsonA counts as zero buyers.
            if (jsonA != null) {
                return jsonA.length();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // getItem returns the position, not the buyer object; getView reads jsonA itself.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            // A recycled view is reused when one is passed in; otherwise list_buyer1 is inflated
            // with no parent.
            if (vi == null)
                vi = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_buyer1, null);
            ViewHolder_buyer viewholder = new ViewHolder_buyer();

            viewholder.tv_label1 = vi.findViewById(R.id.tv_label1);
            viewholder.tv_label1.setTypeface(mainDelegate.getRegular());
            viewholder.tv_value1 = vi.findViewById(R.id.tv_value1);
            viewholder.tv_value1.setTypeface(mainDelegate.getRegular());
            viewholder.tv_label2 = vi.findViewById(R.id.tv_label2);
            viewholder.tv_label2.setTypeface(mainDelegate.getRegular());
            viewholder.tv_value2 = vi.findViewById(R.id.tv_value2);
            viewholder.tv_value2.setTypeface(mainDelegate.getRegular());
            viewholder.tv_label3 = vi.findViewById(R.id.tv_label3);
            viewholder.tv_label3.setTypeface(mainDelegate.getRegular());
            viewholder.tv_value3 = vi.findViewById(R.id.tv_value3);
            viewholder.tv_value3.setTypeface(mainDelegate.getRegular());
            viewholder.tv_label4 = vi.findViewById(R.id.tv_label4);
            viewholder.tv_label4.setTypeface(mainDelegate.getRegular());
            viewholder.tv_value4 = vi.findViewById(R.id.tv_value4);
            viewholder.tv_value4.setTypeface(mainDelegate.getRegular());
            viewholder.tv_label5 = vi.findViewById(R.id.tv_label5);
            viewholder.tv_label5.setTypeface(mainDelegate.getRegular());
            viewholder.tv_value5 = vi.findViewById(R.id.tv_value5);
            viewholder.tv_value5.setTypeface(mainDelegate.getRegular());
            viewholder.label = vi.findViewById(R.id.label);
            viewholder.label.setTypeface(mainDelegate.getSemibold());

            viewholder.ll_Label1 = vi.findViewById(R.id.ll_Label1);
            viewholder.ll_Label2 = vi.findViewById(R.id.ll_Label2);
            viewholder.ll_Label3 = vi.findViewById(R.id.ll_Label3);
            viewholder.ll_Label4 = vi.findViewById(R.id.ll_Label4);
            viewholder.ll_Label5 = vi.findViewById(R.id.ll_Label5);

            // Position 0 hides the section label and position 1 shows it. Positions beyond 1 leave
            // it as the inflated or recycled view has it. All positions get the same five field
            // labels.
            if (position == 0) {
                viewholder.tv_label1.setText("Name");
                viewholder.tv_label2.setText("NRIC/PP/REG");
                viewholder.tv_label3.setText("Contact No.");
                viewholder.tv_label4.setText("Email");
                viewholder.tv_label5.setText("Mailing Address");

                if (viewholder.label.getVisibility() == View.VISIBLE) {
                    viewholder.label.setVisibility(View.GONE);
                }
            } else {
                if (position == 1) {
                    if (viewholder.label.getVisibility() == View.GONE) {
                        viewholder.label.setVisibility(View.VISIBLE);
                    }
                }

                viewholder.tv_label1.setText("Name");
                viewholder.tv_label2.setText("NRIC/PP/REG");
                viewholder.tv_label3.setText("Contact No.");
                viewholder.tv_label4.setText("Email");
                viewholder.tv_label5.setText("Mailing Address");
            }

            // A row is hidden when its value is empty. getString throws on a missing key, which
            // stops filling that item's later rows, and those rows keep whatever the view showed
            // before.
            try {
                viewholder.tv_value1.setText(jsonA.getJSONObject(position).getString("name"));
                if (viewholder.tv_value1.getText().toString().equals("")) {
                    viewholder.ll_Label1.setVisibility(View.GONE);
                } else {
                    viewholder.ll_Label1.setVisibility(View.VISIBLE);
                }
                viewholder.tv_value2.setText(jsonA.getJSONObject(position).getString("id_no"));
                if (viewholder.tv_value2.getText().toString().equals("")) {
                    viewholder.ll_Label2.setVisibility(View.GONE);
                } else {
                    viewholder.ll_Label2.setVisibility(View.VISIBLE);
                }
                viewholder.tv_value3.setText(jsonA.getJSONObject(position).getString("contact_no"));
                if (viewholder.tv_value3.getText().toString().equals("")) {
                    viewholder.ll_Label3.setVisibility(View.GONE);
                } else {
                    viewholder.ll_Label3.setVisibility(View.VISIBLE);
                }
                viewholder.tv_value4.setText(jsonA.getJSONObject(position).getString("email"));
                if (viewholder.tv_value4.getText().toString().equals("")) {
                    viewholder.ll_Label4.setVisibility(View.GONE);
                } else {
                    viewholder.ll_Label4.setVisibility(View.VISIBLE);
                }
                viewholder.tv_value5.setText(jsonA.getJSONObject(position).getString("mailing_address"));
                if (viewholder.tv_value5.getText().toString().equals("")) {
                    viewholder.ll_Label5.setVisibility(View.GONE);
                } else {
                    viewholder.ll_Label5.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return vi;
        }
    }


    /**
     * Only changes visibility when needed, so repeated calls do nothing extra.
     */
    private void showLoading() {
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }
    }

    /**
     * Sends only the token. No loading overlay is shown for this request, and the reply is handled
     * in onTaskDone's MY_PROPERTY branch.
     */
    private void requestMyProperty() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("api_token", mainDelegate.TOKEN);

            ZRService api = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_PROPERTY").toString(), jsonObject, this);
            api.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the current unit from a fresh MY_PROPERTY reply and redraws it. The entry is taken
     * at index pos of Data in the order it arrives. An exception, including an index out of
     * range, leaves the previous data on screen.
     */
    private void reloadData(String response_data, int pos) {
        try {

            JSONObject jsonObject = new JSONObject(response_data);
            if (jsonObject.has("Data")) {
                // If sortJsonArray returns null, calling length throws; the catch below swallows
                // it and the screen is not redrawn.
                JSONArray jsonArr = sortJsonArray(new JSONArray(jsonObject.get("Data").toString()), "property_name", false, "unit_number", false);
                if (jsonArr.length() > 0) {
                    this.jsonObject = new JSONObject(new JSONArray(jsonObject.get("Data").toString()).getJSONObject(pos).toString());
                    // processData redraws every view from the new jsonObject, including a new
                    // buyer array and adapter.
                    processData();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Groups the items by key, sorts each group by name2 and flattens the groups back into one array.
    private JSONArray sortJsonArray(JSONArray jsonArr, final String key, final boolean ascending, String name2, boolean ascending2) {
        JSONArray jsonR = null;
        try {
            // The delegate's sort puts equal key values next to each other; the grouping below
            // relies on that order.
            JSONArray jsonA = mainDelegate.function.sortJsonArray(jsonArr, key, false);
            JSONArray jsonArrayList = new JSONArray();
            String data = "";
            JSONObject jsonObj, jsonObj1;
            for (int i = 0; i < jsonA.length(); i++) {
                jsonObj = new JSONObject(jsonA.getJSONObject(i).toString());
                // A new group starts each time the key value changes. With adjacent equal values
                // this gives one group per distinct value, in sorted order; equal values that
                // aren't adjacent would create duplicate groups.
                if (!jsonObj.get(key).toString().equals(data)) {
                    data = jsonObj.get(key).toString();
                    jsonObj1 = new JSONObject();
                    jsonObj1.put("name", jsonObj.get(key).toString());
                    jsonObj1.put("data", new JSONArray());
                    jsonArrayList.put(jsonObj1);
                }
            }
            for (int i = 0; i < jsonA.length(); i++) {
                jsonObj = new JSONObject(jsonA.getJSONObject(i).toString());
                for (int j = 0; j < jsonArrayList.length(); j++) {
                    if (jsonObj.get(key).toString().equals(jsonArrayList.getJSONObject(j).getString("name"))) {
                        JSONArray jsonArr2 = jsonArrayList.getJSONObject(j).getJSONArray("data");
                        jsonArr2.put(jsonObj);
                        // The group is re-sorted by name2 after each item is added, so it is in
                        // order once the pass ends.
                        jsonArrayList.getJSONObject(j).put("data", mainDelegate.function.sortJsonArray(jsonArr2, name2, false));
                    }
                }
            }
            // Flattening group by group yields all items ordered by key first, then by name2
            // within each key.
            jsonR = new JSONArray();
            for (int i = 0; i < jsonArrayList.length(); i++) {
                for (int j = 0; j < jsonArrayList.getJSONObject(i).getJSONArray("data").length(); j++) {
                    jsonR.put(jsonArrayList.getJSONObject(i).getJSONArray("data").getJSONObject(j));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSONException discards the partial result and returns null.
            return null;
        }
        return jsonR;
    }

    private void processData() {

        try {

            // With no unit parsed, nothing is drawn and the views keep their layout text.
            if (jsonObject == null) {
                return;
            }

            if (jsonObject != null && jsonObject.has("unit_address")) {
                tv_unit_address.setText(jsonObject.getString("unit_address"));
            }
            if (jsonObject != null && jsonObject.has("property_name")) {
                tv_project_name.setText(jsonObject.getString("property_name"));
            }
            // The layout image is downloaded into img_layout with a placeholder drawable; an empty
            // value skips the download and leaves the previous image.
            if (jsonObject != null && jsonObject.has("property_unit_layout_image") && !jsonObject.getString("property_unit_layout_image").equals("")) {
                mainDelegate.function.download_Image(MyPropertyDetailActivity.this, jsonObject.getString("property_unit_layout_image"), img_layout, R.drawable.placeholder);
            }
            if (jsonObject != null && jsonObject.has("property_unit_layout_name")) {
                tv_layout_type.setText(jsonObject.getString("property_unit_layout_name"));
            }
            if (jsonObject != null && jsonObject.has("property_unit_layout_land_area")) {
                // A land area of "" or "0" hides the land area row; any other value shows the row
                // with that value.
                if (!jsonObject.getString("property_unit_layout_land_area").equals("") && !jsonObject.getString("property_unit_layout_land_area").equals("0")) {
                    if (ll_land_area.getVisibility() == View.GONE) {
                        ll_land_area.setVisibility(View.VISIBLE);
                    }
                    tv_land_area.setText(jsonObject.getString("property_unit_layout_land_area"));
                } else {
                    if (ll_land_area.getVisibility() == View.VISIBLE) {
                        ll_land_area.setVisibility(View.GONE);
                    }
                }
            }
            if (jsonObject != null && jsonObject.has("share_unit")) {
                tv_share_unit.setText(jsonObject.getString("share_unit"));
            }
            if (jsonObject != null && jsonObject.has("property_unit_layout_built_up_area")) {
                tv_build_up_area.setText(jsonObject.getString("property_unit_layout_built_up_area"));
            }
            if (jsonObject != null && jsonObject.has("warranty_start_date")) {
                tv_vp_date.setText(jsonObject.getString("warranty_start_date"));
            }
            // The dates arrive as yyyy-MM-dd and are converted in place to dd MMM yyyy, the format
            // that the btn_add expiry check reads back. An absent key leaves the previous text,
            // which is converted again.
            if (!tv_vp_date.getText().toString().equals("")) {
                tv_vp_date.setText(mainDelegate.function.parseDate(tv_vp_date.getText().toString(), "yyyy-MM-dd", "dd MMM yyyy"));
            }
            if (jsonObject != null && jsonObject.has("warranty_due_date")) {
                tv_expiry_date.setText(jsonObject.getString("warranty_due_date"));
            }
            if (!tv_expiry_date.getText().toString().equals("")) {
                tv_expiry_date.setText(mainDelegate.function.parseDate(tv_expiry_date.getText().toString(), "yyyy-MM-dd", "dd MMM yyyy"));
            }
            if (jsonObject != null && jsonObject.has("property_dlp_duration")) {
                tv_expiry_term.setText(jsonObject.getString("property_dlp_duration"));
            }

            JSONObject jsonO;

            // Each string is reset before joining so that repeated processData calls don't append
            // to old values. For example, bays with item_value "B1" and "B2" give "B1,B2", and a
            // missing or empty array gives "".
            CAR_PARK = "";
            if (jsonObject != null && jsonObject.has("car_park_bays")) {
                for (int i = 0; i < jsonObject.getJSONArray("car_park_bays").length(); i++) {
                    jsonO = jsonObject.getJSONArray("car_park_bays").getJSONObject(i);
                    CAR_PARK = CAR_PARK + jsonO.getString("item_value");
                    if (i != jsonObject.getJSONArray("car_park_bays").length() - 1) {
                        CAR_PARK = CAR_PARK + ",";
                    }
                }
            }
            tv_car_park_bay.setText(CAR_PARK);

            ACCESS_CARD = "";
            if (jsonObject != null && jsonObject.has("access_cards")) {
                for (int i = 0; i < jsonObject.getJSONArray("access_cards").length(); i++) {
                    jsonO = jsonObject.getJSONArray("access_cards").getJSONObject(i);
                    ACCESS_CARD = ACCESS_CARD + jsonO.getString("item_value");
                    if (i != jsonObject.getJSONArray("access_cards").length() - 1) {
                        ACCESS_CARD = ACCESS_CARD + ",";
                    }
                }
            }
            tv_access_card.setText(ACCESS_CARD);

            KEY_FOBS = "";
            if (jsonObject != null && jsonObject.has("key_fobs")) {
                for (int i = 0; i < jsonObject.getJSONArray("key_fobs").length(); i++) {
                    jsonO = jsonObject.getJSONArray("key_fobs").getJSONObject(i);
                    KEY_FOBS = KEY_FOBS + jsonO.getString("item_value");
                    if (i != jsonObject.getJSONArray("key_fobs").length() - 1) {
                        KEY_FOBS = KEY_FOBS + ",";
                    }
                }
            }


            // The string check skips a buyers_info sent as an empty array, on which getJSONObject
            // would throw. Once primary_buyer is present, joint_buyers must be an array, or the
            // exception ends processData before the lawyers, title and list are set.
            jsonA = new JSONArray();
            if (jsonObject != null && jsonObject.has("buyers_info") && !jsonObject.get("buyers_info").toString().equals("[]") && jsonObject.getJSONObject("buyers_info").has("primary_buyer")) {
                JSONObject jsonO1 = jsonObject.getJSONObject("buyers_info").getJSONObject("primary_buyer");
                jsonA.put(jsonO1);
                for (int i = 0; i < jsonObject.getJSONObject("buyers_info").getJSONArray("joint_buyers").length(); i++) {
                    JSONObject jsonO2 = jsonObject.getJSONObject("buyers_info").getJSONArray("joint_buyers").getJSONObject(i);
                    jsonA.put(jsonO2);

                }
            }

            // Only the first lawyers entry is used. Without both solicitor keys, or with an empty
            // array, the text is N/A.
            if (jsonObject != null && jsonObject.has("spa_lawyers")) {
                JSONArray jsonArray = jsonObject.getJSONArray("spa_lawyers");
                if (jsonArray.length() > 0) {
                    JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                    if (jsonObject1 != null && jsonObject1.has("buyer_solicitor_name") && jsonObject1.has("dev_solicitor_name")) {
                        String buyer_solicitor_name = jsonObject1.getString("buyer_solicitor_name");
                        String dev_solicitor_name = jsonObject1.getString("dev_solicitor_name");


                        // For example, buyer "A" with an empty developer name gives "A (Buyer)",
                        // the same name on both sides is shown once, and two different names are
                        // shown on two lines, each with its side.
                        if (buyer_solicitor_name.isEmpty() && dev_solicitor_name.isEmpty()) {
                            tv_SPA_Lawyers.setText("N/A");
                        } else if (buyer_solicitor_name.isEmpty()) {
                            tv_SPA_Lawyers.setText(dev_solicitor_name + " (Developer)");
                        } else if (dev_solicitor_name.isEmpty()) {
                            tv_SPA_Lawyers.setText(buyer_solicitor_name + " (Buyer)");
                        } else if (dev_solicitor_name.equals(buyer_solicitor_name)) {
                            tv_SPA_Lawyers.setText(buyer_solicitor_name);
                        } else {
                            tv_SPA_Lawyers.setText(buyer_solicitor_name + " (Buyer)" + "\n\n" + dev_solicitor_name + " (Developer)");
                        }

                    } else {
                        tv_SPA_Lawyers.setText("N/A");
                    }
                } else {
                    tv_SPA_Lawyers.setText("N/A");
                }

            }

            if (jsonObject != null && jsonObject.has("end_financier")) {
                String end_financier = jsonObject.getString("end_financier");
                if (!end_financier.isEmpty()) {
                    tv_End_Financier.setText(end_financier);
                } else {
                    tv_End_Financier.setText("N/A");
                }
            }

            if (jsonObject != null && jsonObject.has("loan_amount")) {
                String loan_amount = jsonObject.getString("loan_amount");
                if (!loan_amount.isEmpty()) {
                    // A non-empty loan amount is shown as received after an "RM " prefix, with no
                    // number formatting.
                    tv_Loan_Amount.setText("RM " + loan_amount);
                } else {
                    tv_Loan_Amount.setText("N/A");
                }
            }

            // The owner heading is hidden when there are no buyers; nothing here shows it again.
            if (jsonA != null && jsonA.length() == 0) {
                tv_p_onwer.setVisibility(View.GONE);
            }

            tv_key_fobs.setText(KEY_FOBS);
            // unit_number is required: getString throws if it is missing, and the exception skips
            // the button rule and the buyer list below.
            tv_Title.setText(jsonObject.getString("unit_number"));
            // Applies the same expiry rule as the unit tab's handler, using the dd MMM yyyy text
            // converted above.
            if (tv_expiry_date.getText().toString().equals("") || !mainDelegate.function.compareTwoDate("dd MMM yyyy", tv_expiry_date.getText().toString(), mainDelegate.function.getCurrentDate("dd MMM yyyy")).equals("VALUE1")) {
                if (btn_add.getVisibility() == View.VISIBLE) {
                    btn_add.setVisibility(View.GONE);
                }
            } else {
                if (btn_add.getVisibility() == View.GONE) {
                    btn_add.setVisibility(View.VISIBLE);
                }
            }

            // The adapter has to be set before the height is computed, because
            // setListViewHeightBasedOnItems measures rows through getAdapter.
            adapter_buyer = new Adapter_buyer();
            list_buyer.setAdapter(adapter_buyer);

            setListViewHeightBasedOnItems(list_buyer);

        } catch (
                Exception e) {
            e.printStackTrace();
        }

    }

}
