/*
 * Shows the signed-in resident's cases for the current property unit in a three-tab list (all,
 * pending, closed), and lets the resident open, create, resume or delete cases. Every ZRService
 * request started here reports back to onTaskDone. onTaskDone stores the payload through
 * mainDelegate.function.updateData, then calls processData or processData_Pagination to rebuild
 * jsonarray, the array the Adapter draws. When mainDelegate.bln_Pagination is set, each tab pages
 * through the server with its own last-id cursor and finished flag. Otherwise a single MY_CASES
 * payload is filtered locally by status. processData fetches missing LOOKUP and
 * MY_CASE_ACCESS_ITEM data first, and each reply calls processData again, so the steps repeat from
 * the top until every cache key is filled.
 */
package com.galvitia.c2c.Fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.AboutActivity;
import com.galvitia.c2c.Appointment.ChecklistMainActivity;
import com.galvitia.c2c.Case.CaseDetailActivity;
import com.galvitia.c2c.Case.CaseViewActivity;
import com.galvitia.c2c.Case.CreateCaseActivity;
import com.galvitia.c2c.Content.Digital_Activity;
import com.galvitia.c2c.Content.Eform_Activity;
import com.galvitia.c2c.EventAlbum.eventlbumActivity;
import com.galvitia.c2c.Forum.Forum_Fragement;
import com.galvitia.c2c.Intercom.IntercomActivity;
import com.galvitia.c2c.MainActivity;
import com.galvitia.c2c.Menu_Fragment.Document_Fragement;
import com.galvitia.c2c.Menu_Fragment.MyProperty_Fragement;
import com.galvitia.c2c.Menu_Fragment.PhoneBook_Fragment;
import com.galvitia.c2c.R;
import com.galvitia.c2c.Tenant.Tenant_Activity;
import com.galvitia.c2c.User.UserDetail_Activity;
import com.galvitia.c2c.VacantPossession.AccessItemActivity;
import com.galvitia.c2c.VacantPossession.AccessItemDetailActivity;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jpardogo.android.googleprogressbar.library.ChromeFloatingCirclesDrawable;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the tab labels and the loading overlay can use one switch on
 * view ids. Implements ZRService.OnTaskDoneListener so every request made here returns through
 * onTaskDone or onError. Each reply carries the endpoint name taken from htAppInfo, and that name
 * tells the replies apart.
 */
public class CasaFragment extends Fragment implements View.OnClickListener,ZRService.OnTaskDoneListener {
    /**
     * Application object cast in onCreateView before anything else reads it. It carries the API
     * token and link, the key-value store behind function.getData/updateData, the permission
     * checks, and the shared flags (bln_Pagination, bln_fromBanner, load_Case_listing,
     * bln_caseRefresh) that other screens set to steer this one.
     */
    private AppDelegate mainDelegate = null;
    private Button btn_close, btn_resume, btn_add, btn_discard;
    private LinearLayout rl_Dashboard, rl_Myproperty, rl_Visitor, rl_Document, rl_Community, rl_Phonebook, rl_Facility, rl_About, rl_Signout, rl_Forum, rl_Announcement,rl_Inbox,rl_VP,rl_Tenant,rl_Digital,rl_case,rl_intercom, rl_eResident,rl_soa,rl_checklis,rl_efrom;
    /**
     * rl_Loading is the full-screen overlay toggled by showLoading and dismissLoading. rl_popup is
     * the resume-or-discard prompt for a case in progress. rl_Endless is the list footer shown
     * while a further page loads. rl_Label holds the last-update text and is hidden when no time
     * is stored.
     */
    private RelativeLayout rl_Loading, rl_popup, rl_Topbar, rl_Header, rl_Endless, rl_Label;
    /**
     * Public and not assigned in this class, so closeDrawer does nothing until some other code
     * sets it.
     */
    public SlidingMenu menu;
    public static Activity self = null;
    /**
     * A list view that supports swipe-to-dismiss, which init uses so a swiped draft row can be
     * deleted.
     */
    private DynamicListView list_case;
    private View view;
    private TextView tv_nodata, tv_1, tv_2, tv_3, tv_LastUpdate, tv_total, tvUpdate_Label;
    private ImageView img_Back, img_Menu, img_add, img_key;
    private SwipeRefreshLayout swipeView;
    /**
     * Reads jsonarray each time it counts or draws a row. Changing the list therefore means
     * changing jsonarray and then calling notifyDataSetChanged or setting a new adapter.
     */
    private Adapter adapter;
    /**
     * The rows on screen, in list order. Item clicks, swipe deletes and the resume button all
     * index into it by position. It is null until the first render, and Adapter.getCount returns 0
     * for null.
     */
    private JSONArray jsonarray = null;
    /**
     * Scratch fields, filled from one case just before a CaseViewActivity intent is built.
     * reported_by is only overwritten when the case has user_full_name, so otherwise it keeps the
     * previous case's value.
     */
    private String CASE_NO, SUBJECT, STATUS, DATE, PROPERTY, reported_by, creator_id = "";
    /**
     * Read in init from the first entry of the stored CURRENT_PROPERTY array, falling back to the
     * delegate's own ids when empty. Both are appended to the user_case_* draft keys, so those
     * keys are per unit, and both are passed to every case screen started here.
     */
    private String CURRENT_PROPERTY_ID = "", CURRENT_UNIT_ID = "";
    /**
     * jsonObject_Content is a copy of the first CURRENT_PROPERTY entry, sent as PDATA and used for
     * the unit id in the access-item lookup. It stays null when CURRENT_PROPERTY is empty.
     * jsonO_submitted_items holds the matched unit entry from MY_CASE_ACCESS_ITEM, or an empty
     * object.
     */
    private JSONObject jsonObject_Content, jsonO_submitted_items;
    /**
     * Selected tab: 0 for all, 1 for pending, 2 for closed. Every switch that picks a cursor,
     * cache key, request or status filter branches on it, so it must be set before those run.
     */
    private int current = 0;
    /**
     * blnGoAdd makes the picklist reply click btn_add again. bln_CallKey makes the next MY_CASES
     * reply fetch access items before rendering. The bln_Finished_* flags mark a tab whose last
     * page came back empty, which stops further scroll loads. endless_loading allows one page
     * request at a time. bln_ReloadView forces the next paginated render to start a new list.
     */
    private boolean blnGoAdd = false, bln_afterRefresh = false, updateDate = false, bln_CallKey = false, bln_Finished_All = false, bln_Finished_Pending = false, bln_Finished_Closed = false, endless_loading = true,bln_ReloadView=true;
    /**
     * Per-tab cursors sent as from_id. "0" means no page of that tab has arrived since the last
     * reset. After each page, the cursor holds the id of the last case received.
     */
    private String strLastID_All = "0", strLastID_Pending = "0", strLastID_Closed = "0";
    /**
     * Spinner inside rl_Endless. customProgressBar gives it a custom drawable.
     */
    private ProgressBar pager_loading;

    /**
     * Binds the delegate and reads the stored login before init, because init and the processData
     * call at its end both read mainDelegate. The first data load therefore starts while the view
     * is being created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_case_main, container, false);

        mainDelegate = (AppDelegate) getActivity().getApplication();
        rl_Label=(RelativeLayout)view.findViewById(R.id.rl_Label);

        mainDelegate.activity = getActivity();
        rl_Loading = view.findViewById(R.id.rl_Loading);
        // onClick has no case for this id, so a tap on the overlay does nothing. Setting a
        // listener still makes the view clickable, so while it is visible it takes the touches
        // meant for the list and buttons beneath it.
        rl_Loading.setOnClickListener(this);

        processCreator_id();

        // The flag is added to the host activity's window, so it applies to that whole activity,
        // not only while this fragment is shown.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // init must run after mainDelegate is set and rl_Loading is found, because it calls
        // processData, which can call showLoading straight away.
        init();

        if (mainDelegate.bln_fromBanner) {
            updateDate = mainDelegate.bln_fromBanner;
        }

        mainDelegate.sendAnalyticsTraker(getActivity(), "Case");

        return view;
    }
    /**
     * Reads CASE_LASTUPDATE, which only the successful MY_CASES reply writes, in the form "MMM dd,
     * HH:mm". A missing or empty value hides the label row. Paginated page replies never write
     * this key, so in that mode the label shows whatever the last MY_CASES load stored.
     */
    private void displayLastUpdate(){
        String strUpdate=mainDelegate.function.getData("CASE_LASTUPDATE");
        if(strUpdate != null && !strUpdate.equals("")){
            tv_LastUpdate.setText("Last Updated: "+strUpdate);
            if(rl_Label.getVisibility()==View.GONE){
                rl_Label.setVisibility(View.VISIBLE);
            }
        }else{
            if(rl_Label.getVisibility()==View.VISIBLE){
                rl_Label.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Reads the current unit, then binds every view and listener, then calls processData.
     * CURRENT_PROPERTY is a JSON array string whose first element describes the selected unit.
     */
    private void init() {
        // If CURRENT_PROPERTY is empty, the JSONArray constructor throws and the catch logs it.
        // Both ids then stay "" because the delegate fallbacks below sit inside the same try.
        try {
            JSONArray jsonarray = new JSONArray(mainDelegate.function.getData("CURRENT_PROPERTY"));
            CURRENT_UNIT_ID = jsonarray.getJSONObject(0).getString("property_unit_id");
            CURRENT_PROPERTY_ID = jsonarray.getJSONObject(0).getString("property_id");
            // An entry with an empty property_id or property_unit_id takes the id from the
            // delegate, so the draft keys and intents still carry a value.
            if (CURRENT_PROPERTY_ID.equals("")) {
                CURRENT_PROPERTY_ID = mainDelegate.getMyPropertyID();
            }

            if (CURRENT_UNIT_ID.equals("")) {
                CURRENT_UNIT_ID = mainDelegate.getMyUnitID();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        rl_Endless = view.findViewById(R.id.rl_Endless);
        pager_loading = view.findViewById(R.id.pager_loading);
        // Parsed again on its own so that jsonObject_Content gets a separate copy, built from the
        // entry's text, of the first property entry. It is skipped when the stored value is empty,
        // leaving jsonObject_Content null.
        String BUILDING_PROFILE = mainDelegate.function.getData("CURRENT_PROPERTY");
        if (!BUILDING_PROFILE.equals("")) {
            try {
                JSONArray array = new JSONArray(BUILDING_PROFILE);
                if (array.length() > 0) {
                    jsonObject_Content = new JSONObject(array.getJSONObject(0).toString());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        rl_Topbar = view.findViewById(R.id.rl_Topbar);
        // The screen title is set on MainActivity.tv_Title by the drawer handlers, and this
        // layout's own top bar is kept hidden.
        rl_Topbar.setVisibility(View.GONE);

        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipeView);
        // A pull to refresh reloads only the current tab. In paging mode it resets that tab's
        // cursor and requests page one. bln_CallKey is set in both modes, but only the MY_CASES
        // reply reads it, where it adds an access-item reload before rendering.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mainDelegate.function.isConnect(getActivity())) {
                    bln_CallKey = true;
                    if (mainDelegate.bln_Pagination) {
                        resetLastID();

                        switch (current) {
                            case 0:
                                requestCases_Pagination(strLastID_All);
                                break;
                            case 1:
                                requestCases_Pending_Pagination(strLastID_Pending);
                                break;
                            case 2:
                                requestCases_Completed_Pagination(strLastID_Closed);
                                break;
                        }
                    } else {
                        requestMy_cases();
                    }
                } else {
                    // Offline, no request is made and so no reply will stop the spinner, so the
                    // spinner is stopped here.
                    mainDelegate.function.noConnection(getActivity(), 2);
                    if (swipeView != null && swipeView.isRefreshing()) {
                        swipeView.setRefreshing(false);
                    }
                }
            }

        });

        tv_LastUpdate=(TextView)view.findViewById(R.id.tv_LastUpdate);
        tvUpdate_Label=(TextView)view.findViewById(R.id.tvUpdate_Label);

        tv_LastUpdate.setTypeface(mainDelegate.getSemibold());
        tvUpdate_Label.setTypeface(mainDelegate.getRegular());

        tv_nodata = (TextView) view.findViewById(R.id.tv_nodata);

        tv_1 = (TextView) view.findViewById(R.id.tv_1);
        tv_1.setTypeface(mainDelegate.getRegular());
        tv_1.setOnClickListener(this);

        tv_2 = (TextView) view.findViewById(R.id.tv_2);
        tv_2.setTypeface(mainDelegate.getRegular());
        tv_2.setOnClickListener(this);

        tv_3 = (TextView) view.findViewById(R.id.tv_3);
        tv_3.setTypeface(mainDelegate.getRegular());
        tv_3.setOnClickListener(this);


        rl_popup = view.findViewById(R.id.rl_popup);

        tv_total = (TextView) view.findViewById(R.id.tv_total);
        tv_total.setTypeface(mainDelegate.getRegular());

        // Two application builds, recognised by package name, get their own color for the total
        // badge, and one of them also gets its own badge background. Any other package keeps the
        // layout's styling.
        if (getContext().getApplicationContext().getPackageName().equals("com.galvitia.commudesk")) {
            mainDelegate.function.setTextColor(getActivity(),tv_total,R.color.black);
            tv_total.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bg_total_commudesk));
        } else if(getContext().getApplicationContext().getPackageName().equals("com.galvitia.putericove") || getContext().getApplicationContext().getPackageName().equals("com.galvitia.putericovetest")){
            mainDelegate.function.setTextColor(getActivity(),tv_total,R.color.colorPrimary);
        }

        list_case = (DynamicListView) view.findViewById(R.id.list_case);

        // A static view owned by MainActivity and shared with other screens. It is shown here and
        // hidden again in onDestroy.
        img_key = MainActivity.img_key;
        img_key.setVisibility(View.VISIBLE);

        btn_add = (Button) view.findViewById(R.id.btn_add);
        // MASTER_LOGIN holds the stored login reply, whose Data.role is read here. A missing Data
        // or role field throws and is caught, leaving the add button as laid out and skipping the
        // draft check.
        String dataLogin = mainDelegate.function.getData("MASTER_LOGIN");
        if (!dataLogin.equals("")) {
            try {
                JSONObject jsonLogin = new JSONObject(dataLogin);
                JSONObject jsonLoginData = new JSONObject(jsonLogin.get("Data").toString());
                String role = jsonLoginData.getString("role");
                // The PM role hides the add button with INVISIBLE, which keeps its layout space.
                // Every other role checks whether a case creation was saved for this unit.
                if (role.equals("PM")) {
                    btn_add.setVisibility(View.INVISIBLE);
                } else {
                    // A saved, unfinished case creation offers to resume or discard it
                    String save_creation = mainDelegate.function.getData("user_case_subject" + CURRENT_PROPERTY_ID + CURRENT_UNIT_ID);
                    if (!save_creation.equals("")) {
                        // With create permission the resume prompt opens straight away. Without it
                        // an alert is shown and the saved draft is left in place.
                        if (mainDelegate.ResidentACLsChecking(getActivity(),"CASE_MGMT","create",false)) {
                            rl_popup.setVisibility(View.VISIBLE);
                        } else {
                            mainDelegate.alertDialog1(getActivity(),"Alert",getString(R.string.block),"OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        img_Back = (ImageView) view.findViewById(R.id.img_Back);
        img_Menu = (ImageView) view.findViewById(R.id.img_Menu);
        if (mainDelegate.APP.equals("COMMUDESK")) {
            img_Menu.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sidemenu_btn));
        } else {
            img_Menu.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.menu_btn2x));
            img_Back.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.dark_back_btn2x));
            img_key.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icons8_key_104));
        }

        img_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_Dashboard.callOnClick();
            }
        });

        btn_close = (Button) view.findViewById(R.id.btn_close);
        // Hides the prompt without touching the saved draft keys, so init shows it again the next
        // time this view is built.
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_popup.setVisibility(View.GONE);
            }
        });

        btn_discard = (Button) view.findViewById(R.id.btn_discard);
        // Clears the local draft first: the five draft keys, the saved image rows and the defect
        // keys. Only then does it check delete permission, so the local data is cleared even when
        // the server delete is refused.
        btn_discard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The three user_case_* keys carry the property and unit ids, so only this unit's
                // saved draft is cleared.
                mainDelegate.function.updateData("current_submit_defect_1", "");
                mainDelegate.function.updateData("current_submit_defect", "");
                mainDelegate.function.updateData("user_case_category" + CURRENT_PROPERTY_ID + CURRENT_UNIT_ID, "");
                mainDelegate.function.updateData("user_case_subject" + CURRENT_PROPERTY_ID + CURRENT_UNIT_ID, "");
                mainDelegate.function.updateData("user_case_index" + CURRENT_PROPERTY_ID + CURRENT_UNIT_ID, "");
                // The image rows are found by folder names built from the unit id in
                // CURRENT_PROPERTY, while the last key uses CURRENT_UNIT_ID. These are the same
                // value unless init fell back to the delegate's unit id.
                String BUILDING_PROFILE = mainDelegate.function.getData("CURRENT_PROPERTY");
                if (!BUILDING_PROFILE.equals("")) {
                    try {
                        JSONArray array = new JSONArray(BUILDING_PROFILE);
                        if (array.length() > 0) {
                            JSONObject jsonProperty = new JSONObject(array.getJSONObject(0).toString());
                            // Two image folders belong to a unit's draft, "<unit
                            // id>-defects_api_image" and the same name ending in "2", and both are
                            // removed from the t_Img table.
                            mainDelegate.dbw.deleteDBwhere("t_Img", "folder_name", jsonProperty.getString("property_unit_id") + "-defects_api_image");
                            mainDelegate.dbw.deleteDBwhere("t_Img", "folder_name", jsonProperty.getString("property_unit_id") + "-defects_api_image2");
                            mainDelegate.function.updateData(jsonProperty.getString("property_unit_id") + "-defects", "");
                            mainDelegate.function.updateData(CURRENT_UNIT_ID + "-defects_api", "");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (mainDelegate.ResidentACLsChecking(getActivity(),"CASE_MGMT","delete")) {
                        try {
                            // No list has been rendered yet, so there is no server-side case to
                            // delete, and the local clearing above is all that happens.
                            if (jsonarray == null) {
                                return;
                            }
                            // Only the first row of the list is checked. If that row is not a
                            // draft, the "cannot be delete" alert shows and nothing is sent to the
                            // server.
                            String status = jsonarray.getJSONObject(0).getString("status");
                            if (status.equals("draft")) {
                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                                builder.setTitle("Alert");
                                builder.setCancelable(false);
                                builder.setMessage("Are you sure you want to delete new case in progress?");
                                // "Yes" sits on the negative button and "No" on the positive one,
                                // so the click handler here is the one that deletes.
                                builder.setNegativeButton("Yes",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                try {
                                                    showLoading();
                                                    // The delete request and the timer below start
                                                    // together. The create screen opens after 3000 ms
                                                    // whatever the delete reply is, while the
                                                    // DELETE_CASES reply separately triggers a list
                                                    // reload.
                                                    request_delete_case(jsonarray.getJSONObject(0).getString("id"));

                                                    rl_popup.setVisibility(View.GONE);

                                                    new Handler().postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Intent i = new Intent(getActivity(), CreateCaseActivity.class);
                                                            i.putExtra("CURRENT_PROPERTY_ID", CURRENT_PROPERTY_ID);
                                                            i.putExtra("CURRENT_UNIT_ID", CURRENT_UNIT_ID);
                                                            startActivity(i);
                                                        }
                                                    }, 3000);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                builder.setPositiveButton("No", null);
                                builder.show();
                            } else {
                                mainDelegate.alertDialog(getActivity(), "Submitted cases cannot be delete.");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mainDelegate.alertDialog1(getActivity(),"Alert",getString(R.string.block),"OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                }
            }
        });

        btn_resume = (Button) view.findViewById(R.id.btn_resume);
        // Looks for the first draft in jsonarray. If one is found, it opens CaseViewActivity for
        // that case with the same extras a row tap sends. With no draft, or no list yet, it opens
        // CaseDetailActivity with only the property and unit ids.
        btn_resume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean flag = false;
                int index = 0;
                // Each element is parsed from its text form, so an element without a status key is
                // skipped rather than throwing.
                if (jsonarray != null && jsonarray.length() > 0) {
                    try {
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject objDefect = new JSONObject(jsonarray.get(i).toString());
                            if (objDefect.has("status") && objDefect.get("status").toString().equals("draft")) {
                                flag = true;
                                index = i;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                rl_popup.setVisibility(View.GONE);
                // index is only meaningful when flag is set, and it stays 0 otherwise, so the else
                // branch must not read jsonarray.
                if (flag) {
                    try {
                        CASE_NO = jsonarray.getJSONObject(index).getString("case_number");
                        SUBJECT = jsonarray.getJSONObject(index).getString("subject");
                        STATUS = jsonarray.getJSONObject(index).getString("status");
                        DATE = jsonarray.getJSONObject(index).getString("reported_at");
                        PROPERTY = jsonarray.getJSONObject(index).getString("property_unit_number");
                        if (jsonarray.getJSONObject(index).has("user_full_name")) {
                            reported_by = jsonarray.getJSONObject(index).getString("user_full_name");
                        }

                        String user_id = "";
                        if (jsonarray.getJSONObject(index).has("user_id")) {
                            user_id = jsonarray.getJSONObject(index).getString("user_id");
                        }

                        Intent in = new Intent(getActivity(), CaseViewActivity.class);
                        in.putExtra("DATE", DATE);
                        in.putExtra("CURRENT_PROPERTY_ID", CURRENT_PROPERTY_ID);
                        in.putExtra("CURRENT_UNIT_ID", CURRENT_UNIT_ID);
                        in.putExtra("CASE_NO", CASE_NO);
                        in.putExtra("SUBJECT", SUBJECT);
                        in.putExtra("PROPERTY", PROPERTY);
                        in.putExtra("STATUS", STATUS);
                        in.putExtra("reported_by", reported_by);

                        // user_id is passed only in paging mode, matching the row-tap and
                        // notification paths.
                        if (mainDelegate.bln_Pagination) {
                            in.putExtra("user_id", user_id);
                        }

                        in.putExtra("Type", jsonarray.getJSONObject(index).getString("category"));
                        in.putExtra("DATA", jsonarray.getJSONObject(index).getJSONArray("defects").toString());
                        in.putExtra("PDATA", jsonObject_Content.toString());
                        in.putExtra("CASE_ID", jsonarray.getJSONObject(index).getString("id"));
                        // Read ids are only appended when the store is already non-empty, since
                        // the MY_CASES reply seeds it with every case of the unit. For example,
                        // "+12+" and id 15 become "+12++15+". Searching for "+15+" then finds it,
                        // and "+1+" does not match "+12+".
                        if (!mainDelegate.function.getData("Readed_MY_CASES").equals("")) {
                            String arrayReaded = mainDelegate.function.getData("Readed_MY_CASES");
                            if (!arrayReaded.contains("+" + jsonarray.getJSONObject(index).getString("id") + "+")) {
                                arrayReaded = arrayReaded + "+" + jsonarray.getJSONObject(index).getString("id") + "+";
                                mainDelegate.function.updateData("Readed_MY_CASES", arrayReaded);
                            }
                        }

                        startActivity(in);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Intent i = new Intent(getActivity(), CaseDetailActivity.class);
                    i.putExtra("CURRENT_PROPERTY_ID", CURRENT_PROPERTY_ID);
                    i.putExtra("CURRENT_UNIT_ID", CURRENT_UNIT_ID);
                    startActivity(i);
                }
            }
        });

        // The checks run in order: handover, create permission, an existing draft in the list, the
        // cached defect picklist, then a saved category. The first that applies decides the
        // action, and only the last step opens the create screen or prompt.
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current unit's hasHandover must not be "0". Any other value, including an
                // empty string, passes this check.
                if (mainDelegate.getCurrentProperty("hasHandover").equals("0")) {
                    mainDelegate.alertDialog(getActivity(), "Unable to perform this function as Unit has not been handed over yet.");
                } else {
                    if (mainDelegate.ResidentACLsChecking(getActivity(),"CASE_MGMT","Create")) {
                        // A draft already on the server shows the resume prompt instead of
                        // starting a second case.
                        boolean flag = false;
                        if (jsonarray != null && jsonarray.length() > 0) {
                            try {
                                for (int i = 0; i < jsonarray.length(); i++) {
                                    JSONObject objDefect = new JSONObject(jsonarray.get(i).toString());
                                    if (objDefect.has("status") && objDefect.get("status").toString().equals("draft")) {
                                        flag = true;
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (flag) {
                            rl_popup.setVisibility(View.VISIBLE);
                        } else {
                            // Without a cached picklist, blnGoAdd is set and the picklist is
                            // fetched. The reply stores it and clicks this button again, and this
                            // time the flow goes past this step.
                            if (mainDelegate.function.getData("DEFECT_SELECTION_PICKLIST").equals("")) {
                                if (mainDelegate.function.isConnect(getActivity())) {
                                    blnGoAdd = true;
                                    showLoading();
                                    request_defect_selection_picklist();
                                } else {
                                    dismissLoading();
                                    mainDelegate.function.noConnection(getActivity(), 2);
                                }
                            } else {
                                // An empty saved category means no local draft exists. Online, the
                                // property is refreshed first and the MY_PROPERTY reply opens the
                                // create screen. Offline, the screen opens at once.
                                String save_creation = mainDelegate.function.getData("user_case_category" + CURRENT_PROPERTY_ID + CURRENT_UNIT_ID);
                                if (save_creation.equals("")) {
                                    if (mainDelegate.function.isConnect(getActivity())) {
                                        showLoading();
                                        requestMyProperty();
                                    } else {
                                        createCaseActivity();
                                    }
                                } else {
                                    // A locally saved category means creation was left part way,
                                    // so the resume-or-discard prompt is shown.
                                    if (mainDelegate.ResidentACLsChecking(getActivity(),"CASE_MGMT","create")) {
                                        rl_popup.setVisibility(View.VISIBLE);
                                    } else {
                                        mainDelegate.alertDialog1(getActivity(),"Alert",getString(R.string.block),"OK",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                    }
                                }
                            }
                        }
                    } else {
                        mainDelegate.alertDialog1(getActivity(),"Alert",getString(R.string.block),"OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                }
            }
        });

        // position indexes jsonarray directly, so the rows must stay in jsonarray order. Read
        // permission is checked on every tap, not once.
        list_case.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A JSONException while reading fields is logged, and the intent below is still
                // built and started.
                if (mainDelegate.ResidentACLsChecking(getActivity(),"CASE_MGMT","read")) {
                    String user_id = "";
                    try {
                        CASE_NO = jsonarray.getJSONObject(position).getString("case_number");
                        SUBJECT = jsonarray.getJSONObject(position).getString("subject");
                        STATUS = jsonarray.getJSONObject(position).getString("status");
                        DATE = jsonarray.getJSONObject(position).getString("reported_at");
                        PROPERTY = jsonarray.getJSONObject(position).getString("property_unit_number");
                        if (jsonarray.getJSONObject(position).has("user_full_name")) {
                            reported_by = jsonarray.getJSONObject(position).getString("user_full_name");
                        }

                        if (jsonarray.getJSONObject(position).has("user_id")) {
                            user_id = jsonarray.getJSONObject(position).getString("user_id");
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    Intent i = new Intent(getActivity(), CaseViewActivity.class);
                    i.putExtra("DATE", DATE);
                    i.putExtra("CURRENT_PROPERTY_ID", CURRENT_PROPERTY_ID);
                    i.putExtra("CURRENT_UNIT_ID", CURRENT_UNIT_ID);
                    i.putExtra("CASE_NO", CASE_NO);
                    i.putExtra("SUBJECT", SUBJECT);
                    i.putExtra("PROPERTY", PROPERTY);
                    i.putExtra("STATUS", STATUS);
                    i.putExtra("reported_by", reported_by);

                    // user_id is added only in paging mode, even though it is read in both modes.
                    if (mainDelegate.bln_Pagination) {
                        i.putExtra("user_id", user_id);
                    }

                    try {
                        i.putExtra("Type", jsonarray.getJSONObject(position).getString("category"));
                        i.putExtra("DATA", jsonarray.getJSONObject(position).getJSONArray("defects").toString());
                        i.putExtra("PDATA", jsonObject_Content.toString());
                        i.putExtra("CASE_ID", jsonarray.getJSONObject(position).getString("id"));

                        // Marks the tapped case as read, so its row loses the unread background
                        // the next time the adapter draws it.
                        if (!mainDelegate.function.getData("Readed_MY_CASES").equals("")) {
                            String arrayReaded = mainDelegate.function.getData("Readed_MY_CASES");
                            if (!arrayReaded.contains("+" + jsonarray.getJSONObject(position).getString("id") + "+")) {
                                arrayReaded = arrayReaded + "+" + jsonarray.getJSONObject(position).getString("id") + "+";
                                mainDelegate.function.updateData("Readed_MY_CASES", arrayReaded);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    startActivity(i);

                } else {
                    mainDelegate.alertDialog1(getActivity(),"Alert",getString(R.string.block),"OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
            }
        });

        // onScrollStateChanged is left empty, and all the work happens in onScroll.
        list_case.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView lw, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                try {
                    // Pull to refresh is enabled only when the list is at its very top. For
                    // example, first visible 0 with a top row at 0 enables it, while a top row at
                    // -20 disables it, so a downward drag scrolls the list instead of refreshing.
                    int topRowVerticalPosition = (list_case == null || list_case.getChildCount() == 0) ? 0 : list_case.getChildAt(0).getTop();
                    if (swipeView != null) {
                        swipeView.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                    }

                    if (mainDelegate.bln_Pagination) {

                        // Starts as true, so a current value outside 0 to 2 never triggers a page
                        // load.
                        boolean bln_Finished = true;
                        switch (current) {
                            case 0:
                                bln_Finished = bln_Finished_All;
                                break;
                            case 1:
                                bln_Finished = bln_Finished_Pending;
                                break;
                            case 2:
                                bln_Finished = bln_Finished_Closed;
                                break;
                        }

                        // Another page is requested once the last row is on screen. For example,
                        // first visible 10 plus 5 visible rows reaches a total of 15.
                        // endless_loading is cleared straight after the request, because onScroll
                        // fires many times while the page is loading. hidePaginationLoading sets
                        // it again. Offline nothing is requested and the flag stays set.
                        if (!bln_Finished) {
                            if (endless_loading && firstVisibleItem + visibleItemCount >= totalItemCount) {
                                if (mainDelegate.function.isConnect(getActivity())) {
                                    Log.v("PAGE_ZR", "Last Item Now! Load More");
                                    loadMore();
                                    endless_loading = false;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Opens the access-items screen. A resident with no user groups ("" or "[]") gets their
        // own unit's entry. Otherwise only a first group with usergroup_role "PM" opens the
        // management list, and any other first group does nothing.
        img_key.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainDelegate.ResidentACLsChecking(getActivity(),"CASE_ACC_ITM_MGMT","read")) {
                    String ALL_SUBMITTED = mainDelegate.function.getData("MY_CASE_ACCESS_ITEM");
                    try {
                        String USER_GROUPS = mainDelegate.function.getData("USER_GROUPS");
                        // The resident path finds the property matching CURRENT_PROPERTY_ID in
                        // MY_CASE_ACCESS_ITEM, then the unit inside its property_units. With no
                        // match, uid is "" and an empty object is sent as DATA.
                        if (USER_GROUPS.equals("") || USER_GROUPS.equals("[]")) {
                            String uid = "";
                            jsonO_submitted_items = new JSONObject();
                            if (!ALL_SUBMITTED.equals("")) {
                                JSONArray jsonArray_Content = new JSONArray(ALL_SUBMITTED);

                                for (int k = 0; k < jsonArray_Content.length(); k++) {
                                    if (jsonArray_Content.getJSONObject(k).getString("property_id").equals(CURRENT_PROPERTY_ID)) {
                                        JSONArray allReport = jsonArray_Content.getJSONObject(k).getJSONArray("property_units");

                                        for (int i = 0; i < allReport.length(); i++) {
                                            // The unit id is taken from jsonObject_Content, the
                                            // stored first property entry, rather than from
                                            // CURRENT_UNIT_ID.
                                            if (allReport.getJSONObject(i).getString("property_unit_id").equals(jsonObject_Content.getString("property_unit_id"))) {
                                                uid = jsonObject_Content.getString("property_unit_id");
                                                jsonO_submitted_items = allReport.getJSONObject(i);
                                                break;
                                            }
                                        }

                                        // Only the first entry for the current property is
                                        // searched, whether or not its units contained a match.
                                        break;
                                    }
                                }
                            }

                            Intent i = new Intent(getActivity(), AccessItemDetailActivity.class);
                            i.putExtra("UNIT_ID", uid);
                            i.putExtra("PROPERTY_ID", CURRENT_PROPERTY_ID);
                            i.putExtra("DATA", jsonO_submitted_items.toString());
                            i.putExtra("UNIT", "Access Items Management");
                            i.putExtra("USER", true);
                            startActivity(i);
                        } else {
                            JSONArray array = new JSONArray(USER_GROUPS);
                            if (array.length() > 0) {
                                if (array.getJSONObject(0).has("usergroup_role") && array.getJSONObject(0).getString("usergroup_role").equals("PM")) {
                                    Intent i = new Intent(getActivity(), AccessItemActivity.class);
                                    startActivity(i);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    mainDelegate.alertDialog1(getActivity(),"Alert",getString(R.string.block),"OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
            }
        });

        // reverseSortedPositions[0] is taken as the swiped row's index in jsonarray. Only drafts
        // can be deleted, and after the confirmation the DELETE_CASES reply reloads the list.
        list_case.enableSwipeToDismiss(new OnDismissCallback() {
            @Override
            public void onDismiss(final ViewGroup listView, final int[] reverseSortedPositions) {
                if (mainDelegate.ResidentACLsChecking(getActivity(),"CASE_MGMT","delete")) {
                    try {
                        // A non-draft row gets the "cannot be delete" alert and no request is
                        // sent.
                        String status = jsonarray.getJSONObject(reverseSortedPositions[0]).getString("status");
                        if (status.equals("draft")) {
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                            builder.setTitle("Alert");
                            builder.setCancelable(false);
                            builder.setMessage("Are you sure you want to delete this case?");
                            builder.setNegativeButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            try {
                                                showLoading();
                                                // The id is read from jsonarray when "Yes" is
                                                // tapped, so the list must not have been rebuilt
                                                // between the swipe and the answer.
                                                request_delete_case(jsonarray.getJSONObject(reverseSortedPositions[0]).getString("id"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                            builder.setPositiveButton("No", null);
                            builder.show();
                        } else {
                            mainDelegate.alertDialog(getActivity(), "Submitted cases cannot be delete.");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    mainDelegate.alertDialog1(getActivity(),"Alert",getString(R.string.block),"OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
            }
        });

        // The footer spinner gets its drawable before processData, which may start the first page
        // request straight away.
        customProgressBar();

        processData();
    }

    /**
     * Opens the case creation screen for the current property and unit. It is used from the add
     * button when offline and from the MY_PROPERTY reply.
     */
    private void createCaseActivity() {
        Intent i = new Intent(getActivity(), CreateCaseActivity.class);
        i.putExtra("CURRENT_PROPERTY_ID", CURRENT_PROPERTY_ID);
        i.putExtra("CURRENT_UNIT_ID", CURRENT_UNIT_ID);
        startActivity(i);
    }

    /**
     * Renders from cached data, or requests what is missing and returns. Each request's reply
     * calls this method again, so it runs from the top once more and the next missing piece is
     * fetched. For example, with LOOKUP missing the first pass requests it, the second pass
     * requests access items, and the third pass renders.
     */
    @SuppressLint("SetTextI18n")
    private void processData() {
        // Paging mode handles a notification case first, then LOOKUP, then access items, then the
        // current tab's cache. The other mode checks MY_CASES first, then LOOKUP and access items,
        // then filters locally.
        if (mainDelegate.bln_Pagination) {
            // A notification with a case id fetches that single case, and the MY_CASES_SINGLE
            // reply opens it and calls this method again.
            if (mainDelegate.bln_fromBanner) {
                if (!mainDelegate.str_fromBanner_value.equals("")) {
                    if (mainDelegate.function.isConnect(getActivity())) {
                        showLoading();
                        requestSingleCases(mainDelegate.str_fromBanner_value);
                        return;
                    } else {
                        // Offline, the notification state is cleared so later passes do not keep
                        // trying to fetch that case.
                        mainDelegate.bln_fromBanner = false;
                        mainDelegate.str_fromBanner_value = "";
                        mainDelegate.notification_start = "";
                    }
                }
            }

            String arrayLOOKUP = mainDelegate.function.getData("LOOKUP");
            if (arrayLOOKUP.equals("")) {
                if (mainDelegate.function.isConnect(getActivity())) {
                    showLoading();
                    requestLookup();
                } else {
                    dismissLoading();
                    mainDelegate.function.noConnection(getActivity(), 2);
                }
                return;
            }

            String ALL_SUBMITTED = mainDelegate.function.getData("MY_CASE_ACCESS_ITEM");
            if (ALL_SUBMITTED.equals("")) {
                if (mainDelegate.function.isConnect(getActivity())) {
                    showLoading();
                    request_my_case_access_item();
                } else {
                    dismissLoading();
                    mainDelegate.function.noConnection(getActivity(), 2);
                }
                return;
            }

            // The cache key joins the tab name and the delegate's unit id. For example, unit "7"
            // on tab 1 gives "MY_CASES_PENDING_7". Each tab keeps a separate cache.
            String key = "";
            switch (current) {
                case 0:
                    key = "MY_CASES_ALL_" + mainDelegate.getMyUnitID();
                    break;
                case 1:
                    key = "MY_CASES_PENDING_" + mainDelegate.getMyUnitID();
                    break;
                case 2:
                    key = "MY_CASES_CLOSED_" + mainDelegate.getMyUnitID();
                    break;
            }

            // An empty cache always triggers a first-page request online. Offline, the
            // no-connection notice shows and nothing renders.
            String strData = mainDelegate.function.getData(key);
            if (strData.equals("")) {
                if (mainDelegate.function.isConnect(getActivity())) {
                    resetLastID();
                    showLoading();

                    switch (current) {
                        case 0:
                            requestCases_Pagination(strLastID_All);
                            break;
                        case 1:
                            requestCases_Pending_Pagination(strLastID_Pending);
                            break;
                        case 2:
                            requestCases_Completed_Pagination(strLastID_Closed);
                            break;
                    }
                } else {
                    dismissLoading();
                    mainDelegate.function.noConnection(getActivity(), 2);
                }
                return;
            } else {

                // load_Case_listing asks for fresh data over the cache, for example after a
                // delete. It is cleared here before the request so that onResume's delayed check
                // skips a second load.
                if (mainDelegate.load_Case_listing && mainDelegate.function.isConnect(getActivity())) {
                    mainDelegate.load_Case_listing = false;
                    mainDelegate.bln_caseRefresh = false;
                    resetLastID();
                    showLoading();

                    switch (current) {
                        case 0:
                            requestCases_Pagination(strLastID_All);
                            break;
                        case 1:
                            requestCases_Pending_Pagination(strLastID_Pending);
                            break;
                        case 2:
                            requestCases_Completed_Pagination(strLastID_Closed);
                            break;
                    }
                } else {
                    try {
                        // The cache holds the whole Data array saved by the page reply. Its first
                        // element carries total_cases and cases, and both are passed on to the
                        // shared render step.
                        JSONArray array = new JSONArray(strData);
                        String strKey = "";
                        switch (current) {
                            case 0:
                                strKey = "ALL";
                                break;
                            case 1:
                                strKey = "PENDING";
                                break;
                            case 2:
                                strKey = "CLOSED";
                                break;
                        }

                        JSONObject jsonObject = new JSONObject(array.get(0).toString());
                        String strTotal = "0";
                        if (jsonObject.has("total_cases")) {
                            strTotal = jsonObject.get("total_cases").toString();
                        }
                        // Rendering from cache sets the tab's cursor to the last cached case id,
                        // so a later scroll asks for the page after what is already shown.
                        processData_Pagination(strKey, array, strTotal);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // With no MY_CASES payload cached, it is requested, and bln_Case is set so the delayed
            // background reload further down does not also fire.
            String data = mainDelegate.function.getData("MY_CASES");
            if (data.equals("")) {
                if (mainDelegate.function.isConnect(getActivity())) {
                    if (!mainDelegate.bln_Case) {
                        mainDelegate.bln_Case = true;
                    }
                    showLoading();
                    requestMy_cases();
                } else {
                    dismissLoading();
                    mainDelegate.function.noConnection(getActivity(), 2);
                }
                return;
            } else {
                // The same LOOKUP and access-item prerequisites as in paging mode, checked only
                // once MY_CASES is present.
                String arrayLOOKUP = mainDelegate.function.getData("LOOKUP");
                if (arrayLOOKUP.equals("")) {
                    if (mainDelegate.function.isConnect(getActivity())) {
                        showLoading();
                        requestLookup();
                    } else {
                        dismissLoading();
                        mainDelegate.function.noConnection(getActivity(), 2);
                    }
                    return;
                }

                String ALL_SUBMITTED = mainDelegate.function.getData("MY_CASE_ACCESS_ITEM");
                if (ALL_SUBMITTED.equals("")) {
                    if (mainDelegate.function.isConnect(getActivity())) {
                        showLoading();
                        request_my_case_access_item();
                    } else {
                        dismissLoading();
                        mainDelegate.function.noConnection(getActivity(), 2);
                    }
                    return;
                }

                try {
                    // The list is rebuilt from scratch on every render, and the overlay is hidden
                    // before the work starts.
                    jsonarray = new JSONArray();
                    dismissLoading();

                    if (mainDelegate.bln_fromBanner) {
                        // Opened from a notification: open the matching case directly
                        try {
                            JSONArray array = new JSONArray(data);
                            // The property id is reread from CURRENT_PROPERTY, which replaces any
                            // fallback id init chose.
                            CURRENT_PROPERTY_ID = new JSONArray(mainDelegate.function.getData("CURRENT_PROPERTY")).getJSONObject(0).getString("property_id");
                            for (int i = 0; i < array.length(); i++) {
                                if (array.getJSONObject(i).getString("property_id").equals(CURRENT_PROPERTY_ID)) {
                                    JSONArray jsonArray_Cases = array.getJSONObject(i).getJSONArray("cases");
                                    for (int j = 0; j < jsonArray_Cases.length(); j++) {
                                        if (jsonArray_Cases.getJSONObject(j).getString("property_unit_id").equals(CURRENT_UNIT_ID)) {
                                            JSONObject objCase = jsonArray_Cases.getJSONObject(j);
                                            // The matching case opens with the same extras as a
                                            // row tap. break leaves only the inner loop, so later
                                            // properties are still scanned.
                                            if (objCase.has("id") && objCase.get("id").toString().equals(mainDelegate.str_fromBanner_value)) {
                                                mainDelegate.bln_fromBanner = false;
                                                if (objCase != null) {
                                                    if (mainDelegate.ResidentACLsChecking(getActivity(),"CASE_MGMT","read")) {
                                                        String user_id = "";
                                                        try {
                                                            CASE_NO = objCase.getString("case_number");
                                                            SUBJECT = objCase.getString("subject");
                                                            STATUS = objCase.getString("status");
                                                            DATE = objCase.getString("reported_at");
                                                            PROPERTY = objCase.getString("property_unit_number");
                                                            if (objCase.has("user_full_name")) {
                                                                reported_by = objCase.getString("user_full_name");
                                                            }

                                                            if (objCase.has("user_id")) {
                                                                user_id = objCase.getString("user_id");
                                                            }
                                                        } catch (JSONException e1) {
                                                            e1.printStackTrace();
                                                        }

                                                        Intent intent = new Intent(getActivity(), CaseViewActivity.class);
                                                        intent.putExtra("DATE", DATE);
                                                        intent.putExtra("CURRENT_PROPERTY_ID", CURRENT_PROPERTY_ID);
                                                        intent.putExtra("CURRENT_UNIT_ID", CURRENT_UNIT_ID);
                                                        intent.putExtra("CASE_NO", CASE_NO);
                                                        intent.putExtra("SUBJECT", SUBJECT);
                                                        intent.putExtra("PROPERTY", PROPERTY);
                                                        intent.putExtra("STATUS", STATUS);
                                                        intent.putExtra("reported_by", reported_by);
                                                        if (mainDelegate.bln_Pagination) {
                                                            intent.putExtra("user_id", user_id);
                                                        }

                                                        try {
                                                            intent.putExtra("Type", objCase.getString("category"));
                                                            intent.putExtra("DATA", objCase.getString("defects").toString());
                                                            intent.putExtra("PDATA", jsonObject_Content.toString());
                                                            intent.putExtra("CASE_ID", objCase.getString("id"));
                                                            if (!mainDelegate.function.getData("Readed_MY_CASES").equals("")) {
                                                                String arrayReaded = mainDelegate.function.getData("Readed_MY_CASES");
                                                                if (!arrayReaded.contains("+" + objCase.getString("id") + "+")) {
                                                                    arrayReaded = arrayReaded + "+" + objCase.getString("id") + "+";
                                                                    mainDelegate.function.updateData("Readed_MY_CASES", arrayReaded);
                                                                }
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }

                                                        mainDelegate.bln_fromBanner = false;
                                                        mainDelegate.str_fromBanner_value = "";
                                                        mainDelegate.notification_start = "";
                                                        startActivity(intent);
                                                        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                                    } else {
                                                        mainDelegate.alertDialog1(getActivity(),"Alert",getString(R.string.block),"OK",
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        dialog.dismiss();
                                                                    }
                                                                });
                                                    }
                                                }

                                                break;
                                            }
                                        }

                                        // Reaching the last case of a matching property without a
                                        // match clears the notification state, so later renders
                                        // stop looking for it.
                                        if (j == jsonArray_Cases.length() - 1) {
                                            mainDelegate.bln_fromBanner = true;
                                            bln_afterRefresh = false;
                                            mainDelegate.bln_fromBanner = false;
                                            mainDelegate.str_fromBanner_value = "";
                                            mainDelegate.notification_start = "";
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                    try {
                        JSONArray array = null;
                        // The LOOKUP reply stores the whole response, so the categories usually
                        // sit under Data. A bare object is also accepted.
                        JSONObject jsonDD = new JSONObject(arrayLOOKUP);
                        if (jsonDD.has("Data")) {
                            array = jsonDD.getJSONObject("Data").getJSONArray("case_categories");
                        } else {
                            array = jsonDD.getJSONArray("case_categories");
                        }

                        // With only defect rectification available, adding is allowed while the warranty is running
                        if (array.length() <= 1) {
                            // An empty category list throws here, and the catch leaves btn_add as
                            // it was.
                            if (array.getJSONObject(0).getString("category").equals("defect_rectification")) {
                                JSONArray jsonO_property = new JSONArray(mainDelegate.function.getData("CURRENT_PROPERTY"));
                                // An empty warranty_due_date hides the add button. Otherwise the
                                // stored date is compared with today, both first reformatted to
                                // "dd MMM yyyy".
                                if (!jsonO_property.getJSONObject(0).getString("warranty_due_date").equals("")) {
                                    String warranty_due_date = mainDelegate.function.parseDate(jsonO_property.getJSONObject(0).getString("warranty_due_date"), "yyyy-MM-dd", "dd MMM yyyy");
                                    String today = mainDelegate.function.getCurrentDate("dd MMM yyyy");
                                    String strCompare = mainDelegate.function.compareTwoDate("dd MMM yyyy", warranty_due_date, today);
                                    if (strCompare.equals("VALUE1")) {
                                        btn_add.setVisibility(View.VISIBLE);
                                    } else {
                                        btn_add.setVisibility(View.INVISIBLE);
                                    }
                                } else {
                                    btn_add.setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    // MY_CASES holds one entry per property, each with its own cases array. Only
                    // cases whose property_id and property_unit_id both match the current unit are
                    // kept. For example, two properties with three cases each, two of them in this
                    // unit, give a list of 2.
                    JSONArray array = new JSONArray(data);
                    CURRENT_PROPERTY_ID = new JSONArray(mainDelegate.function.getData("CURRENT_PROPERTY")).getJSONObject(0).getString("property_id");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonO = new JSONObject(array.get(i).toString());
                        if (jsonO.has("cases")) {
                            JSONArray allReport = new JSONArray(jsonO.get("cases").toString());
                            for (int k = 0; k < allReport.length(); k++) {
                                JSONObject newObj = new JSONObject(allReport.get(k).toString());
                                // Cases missing either id field are skipped rather than throwing.
                                if (newObj.has("property_id") && newObj.has("property_unit_id")) {
                                    if (newObj.get("property_id").toString().equals(CURRENT_PROPERTY_ID) && newObj.get("property_unit_id").toString().equals(CURRENT_UNIT_ID)) {
                                        jsonarray.put(newObj);
                                    }
                                }
                            }
                        }
                    }

                    // Every render clears this unit's saved draft keys and hides the prompt, so a
                    // draft saved locally before this point no longer shows the prompt.
                    JSONArray jsonArray_New = new JSONArray();
                    mainDelegate.function.updateData("current_submit_defect_1", "");
                    mainDelegate.function.updateData("current_submit_defect", "");
                    mainDelegate.function.updateData("user_case_category" + CURRENT_PROPERTY_ID + CURRENT_UNIT_ID, "");
                    mainDelegate.function.updateData("user_case_subject" + CURRENT_PROPERTY_ID + CURRENT_UNIT_ID, "");
                    mainDelegate.function.updateData("user_case_index" + CURRENT_PROPERTY_ID + CURRENT_UNIT_ID, "");
                    if (rl_popup.getVisibility() == View.VISIBLE) {
                        rl_popup.setVisibility(View.GONE);
                    }

                    // The all tab keeps every matching case, drafts included. The other two tabs
                    // rebuild the list from the statuses below, so drafts appear only under all.
                    if (current != 0) {
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject jsonO = jsonarray.getJSONObject(i);
                            switch (current) {
                                case 1:
                                    // Pending covers four statuses: open, in_progress,
                                    // pending_owner_acceptance and rejected_by_owner.
                                    if (jsonO.getString("status").equals("open") || jsonO.getString("status").equals("in_progress") || jsonO.getString("status").equals("pending_owner_acceptance") || jsonO.getString("status").equals("rejected_by_owner")) {
                                        jsonArray_New.put(jsonO);
                                    }
                                    break;
                                case 2:
                                    if (jsonO.getString("status").equals("closed")) {
                                        jsonArray_New.put(jsonO);
                                    }
                                    break;
                            }
                        }

                        jsonarray = jsonArray_New;
                    }

                    // The total is the filtered count on this path, while the paging path shows
                    // the server's total_cases.
                    if (jsonarray != null) {
                        tv_total.setText("TOTAL: " + jsonarray.length());
                    } else {
                        tv_total.setText("TOTAL: 0");
                    }

                    adapter = new Adapter();
                    list_case.setAdapter(adapter);
                    if (adapter.getCount() != 0) {
                        tv_nodata.setVisibility(View.GONE);
                    } else {
                        tv_nodata.setVisibility(View.VISIBLE);
                    }

                    // After the first cached render a single background reload runs 2000 ms later.
                    // bln_Case is set inside the timer, so once it is true no more of these are
                    // scheduled.
                    if (!mainDelegate.bln_Case) {
                        if (mainDelegate.function.isConnect(getActivity())) {
                            // Connection is checked again when the timer fires, since the network
                            // may have dropped during the 2000 ms.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mainDelegate.function.isConnect(getActivity())) {
                                        mainDelegate.bln_Case = true;
                                        bln_CallKey = true;
                                        requestMy_cases();
                                    }
                                }
                            }, 2000);
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

        // Runs only when processData reaches this point, so passes that return early to fetch data
        // leave the label unchanged.
        displayLastUpdate();
    }

    @Override
    public void onClick(View view) {
        // Drawer entries either swap the main fragment or start an activity, checking the
        // feature's permission first. Most of them close the drawer after acting, whatever the
        // check's result.
        switch (view.getId()) {
            case R.id.rl_About:
                Intent i = new Intent(getActivity(), AboutActivity.class);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                closeDrawer();
                break;
            case R.id.rl_Announcement:
                if (mainDelegate.ResidentACLsChecking(getActivity(),"ANNC_MGMT","read")) {
                    MainActivity.tv_Title.setText("Announcement");
                    mainDelegate.startFragment(getActivity(), Announcement_Fragment.class);
                } else {
                    mainDelegate.alertDialog1(getActivity(),"Alert",getString(R.string.block),"OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
                closeDrawer();
                break;
            case R.id.rl_Community:
                if (mainDelegate.ResidentACLsChecking(getActivity(),"EVT_ALB_MGMT","read")) {
                    Intent intent = new Intent(getActivity(), eventlbumActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } else {
                    mainDelegate.alertDialog1(getActivity(),"Alert",getString(R.string.block),"OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
                closeDrawer();
                break;
            case R.id.rl_Dashboard:
                // Clearing lastActive means the screen shown next finds no stored away-time.
                mainDelegate.function.updateData("lastActive", "");
                MainActivity.tv_Title.setText("Dashboard");
                mainDelegate.startFragment(getActivity(), Timeline_Fragment.class);
                closeDrawer();
                break;
            case R.id.rl_Digital:
                Intent intent = new Intent(getActivity(), Digital_Activity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                closeDrawer();
                break;
            case R.id.rl_Document:
                if (mainDelegate.ResidentACLsChecking(getActivity(),"DOC_MGMT","read")) {
                    MainActivity.tv_Title.setText("Document");
                    mainDelegate.startFragment(getActivity(), Document_Fragement.class);
                } else {
                    mainDelegate.alertDialog1(getActivity(),"Alert",getString(R.string.block),"OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
                closeDrawer();
                break;
            case R.id.rl_Facility:
                // Facility booking, visitor registration and intercom need bln_isResidence, which
                // the MY_PROPERTY reply sets from the unit's layout category.
                if (mainDelegate.bln_isResidence) {
                    if (mainDelegate.ResidentACLsChecking(getActivity(),"FACT_MGMT","read")) {
                        MainActivity.tv_Title.setText("Facility Booking");
                        mainDelegate.startFragment(getActivity(), MyBooking_Fragment.class);
                    } else {
                        mainDelegate.alertDialog1(getActivity(),"Alert",getString(R.string.block),"OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                } else {
                    mainDelegate.alertDialog(getActivity(), "This feature is not available for commercial units.");
                }
                closeDrawer();
                break;
            case R.id.rl_Forum:
                if (mainDelegate.ResidentACLsChecking(getActivity(),"FORUM_MGMT","read")) {
                    MainActivity.tv_Title.setText("Forum");
                    mainDelegate.startFragment(getActivity(), Forum_Fragement.class);
                } else {
                    mainDelegate.alertDialog1(getActivity(),"Alert",getString(R.string.block),"OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
                closeDrawer();
                break;
            case R.id.rl_Header:
                closeDrawer();
                Intent intentHeader = new Intent(getActivity(), UserDetail_Activity.class);
                startActivity(intentHeader);
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case R.id.rl_Inbox:
                if (mainDelegate.ResidentACLsChecking(getActivity(),"MSGS_MGMT","read")) {
                    MainActivity.tv_Title.setText("Inbox");
                    mainDelegate.startFragment(getActivity(), Inbox_Fragment.class);
                } else {
                    mainDelegate.alertDialog1(getActivity(),"Alert",getString(R.string.block),"OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
                closeDrawer();
                break;
            case R.id.rl_Myproperty:
                closeDrawer();
                MainActivity.tv_Title.setText("My Property");
                // Uses this class's startFragment, which replaces the container directly, instead
                // of the delegate's helper.
                startFragment(MainActivity.fragment, MyProperty_Fragement.class);
                break;
            case R.id.rl_Phonebook:
                if (mainDelegate.ResidentACLsChecking(getActivity(),"PHONEBK_MGMT","read")) {
                    MainActivity.tv_Title.setText(getString(R.string.phonebook));
                    mainDelegate.startFragment(getActivity(), PhoneBook_Fragment.class);
                } else {
                    mainDelegate.alertDialog1(getActivity(),"Alert",getString(R.string.block),"OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
                closeDrawer();
                break;
            case R.id.rl_Signout:
                closeDrawer();
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setTitle("Alert");
                builder.setCancelable(false);
                builder.setMessage("Log out now?");
                builder.setCancelable(false);
                // "Log out" sits on the negative button and "Cancel" on the positive one.
                builder.setNegativeButton("Log out",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                processLogout();
                            }
                        });
                builder.setPositiveButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();

                break;
            case R.id.rl_Tenant:
                if (mainDelegate.ResidentACLsChecking(getActivity(),"TNCY_MGMT","read")) {
                    Intent intentTenant= new Intent(getActivity(), Tenant_Activity.class);
                    startActivity(intentTenant);
                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } else {
                    mainDelegate.alertDialog1(getActivity(),"Alert",getString(R.string.block),"OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
                closeDrawer();
                break;
            case R.id.rl_Visitor:
                if (mainDelegate.bln_isResidence) {
                    MainActivity.tv_Title.setText("Visitor Registration");
                    mainDelegate.startFragment(getActivity(), Visitor_Fragment.class);
                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } else {
                    mainDelegate.alertDialog(getActivity(), "This feature is not available for commercial units.");
                }
                closeDrawer();
                break;
            case R.id.rl_checklist:
                startActivity(new Intent(getActivity(),ChecklistMainActivity.class));
                closeDrawer();
                break;
            case R.id.rl_efrom:
                if (mainDelegate.ResidentACLsChecking(getActivity(),"EFORM_SUB_MGMT","read")) {
                    startActivity(new Intent(getActivity(), Eform_Activity.class));
                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } else {
                    mainDelegate.alertDialog1(getActivity(),"Alert",getString(R.string.block),"OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
                closeDrawer();
                break;
            case R.id.rl_intercom:
                if (mainDelegate.bln_isResidence) {
                    if (mainDelegate.ResidentACLsChecking(getActivity(),"ICOM_MGMT","read")) {
                        startActivity(new Intent(getActivity(), IntercomActivity.class));
                        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    } else {
                        mainDelegate.alertDialog1(getActivity(),"Alert",getString(R.string.block),"OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    }
                } else {
                    mainDelegate.alertDialog(getActivity(), "This feature is not available for commercial units.");
                }
                closeDrawer();
                break;
            // Each tab label is ignored when it is already selected. Otherwise it restyles all
            // three labels, sets current, and reloads.
            case R.id.tv_1:
                if (current != 0) {
                    // bln_ReloadView makes the next paginated render start a new list even when
                    // the tab's cursor is not "0", as happens when it renders from cache.
                    bln_ReloadView = true;
                    tv_1.setBackground(getResources().getDrawable(R.drawable.btn_corner_left_selected));
                    tv_2.setBackground(getResources().getDrawable(R.drawable.bg_border_leftright_primary));
                    tv_3.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));
                    mainDelegate.function.setTextColor(getActivity(),tv_1,R.color.white);
                    mainDelegate.function.setTextColor(getActivity(),tv_2,R.color.colorPrimary1);
                    mainDelegate.function.setTextColor(getActivity(),tv_3,R.color.colorPrimary1);

                    // current must change before resetLastID and the request, since both choose
                    // the tab's cursor from it.
                    current = 0;
                    // Online paging always fetches page one of the new tab. Offline, or without
                    // paging, processData renders from the cache.
                    if (mainDelegate.bln_Pagination) {
                        if (mainDelegate.function.isConnect(getActivity())) {
                            resetLastID();
                            showLoading();
                            requestCases_Pagination(strLastID_All);
                        } else {
                            processData();
                        }
                    } else {
                        processData();
                    }
                }
                break;
            case R.id.tv_2:
                if (current != 1) {
                    bln_ReloadView = true;
                    tv_1.setBackground(getResources().getDrawable(R.drawable.btn_corner_left));
                    tv_2.setBackground(getResources().getDrawable(R.drawable.bg_border_primary_selected));
                    tv_3.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));
                    mainDelegate.function.setTextColor(getActivity(),tv_2,R.color.white);
                    mainDelegate.function.setTextColor(getActivity(),tv_1,R.color.colorPrimary1);
                    mainDelegate.function.setTextColor(getActivity(),tv_3,R.color.colorPrimary1);
                    current = 1;

                    if (mainDelegate.bln_Pagination) {
                        if (mainDelegate.function.isConnect(getActivity())) {
                            resetLastID();
                            showLoading();
                            requestCases_Pending_Pagination(strLastID_Pending);
                        } else {
                            processData();
                        }
                    } else {
                        processData();
                    }
                }
                break;
            case R.id.tv_3:
                if (current != 2) {
                    bln_ReloadView = true;
                    tv_1.setBackground(getResources().getDrawable(R.drawable.btn_corner_left));
                    tv_2.setBackground(getResources().getDrawable(R.drawable.bg_border_leftright_primary));
                    tv_3.setBackground(getResources().getDrawable(R.drawable.btn_corner_right_selected));
                    mainDelegate.function.setTextColor(getActivity(),tv_1,R.color.colorPrimary1);
                    mainDelegate.function.setTextColor(getActivity(),tv_2,R.color.colorPrimary1);
                    mainDelegate.function.setTextColor(getActivity(),tv_3,R.color.white);
                    current = 2;

                    if (mainDelegate.bln_Pagination) {
                        if (mainDelegate.function.isConnect(getActivity())) {
                            resetLastID();
                            showLoading();
                            requestCases_Completed_Pagination(strLastID_Closed);
                        } else {
                            processData();
                        }
                    } else {
                        processData();
                    }
                }
                break;
        }
    }

    /**
     * Checks run in order: a pending submit message, then load_Case_listing, then bln_caseRefresh,
     * then the time since lastActive. Only the first of the last three that applies can start a
     * reload.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Another screen leaves this flag and message. They are shown once and the flag is
        // cleared.
        if (mainDelegate.bln_SubmitDefect) {
            mainDelegate.bln_SubmitDefect = false;
            mainDelegate.alertDialog1(getActivity(),"Alert",mainDelegate.strDefect_Msg,"OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

        }

        if (mainDelegate.load_Case_listing) {
            if (mainDelegate.bln_Pagination) {
                if (mainDelegate.function.isConnect(getActivity())) {
                    // After 1000 ms the flag is checked again, because processData may already
                    // have consumed it and requested the page in the meantime.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mainDelegate.load_Case_listing) {
                                resetLastID();
                                showLoading();
                                mainDelegate.load_Case_listing = false;
                                mainDelegate.bln_caseRefresh = false;

                                switch (current) {
                                    case 0:
                                        requestCases_Pagination(strLastID_All);
                                        break;
                                    case 1:
                                        requestCases_Pending_Pagination(strLastID_Pending);
                                        break;
                                    case 2:
                                        requestCases_Completed_Pagination(strLastID_Closed);
                                        break;
                                }
                            }
                        }
                    }, 1000);
                }
            } else {
                // This branch clears the flags inside the timer and reloads without checking
                // again.
                if (mainDelegate.function.isConnect(getActivity())) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showLoading();
                            mainDelegate.load_Case_listing = false;
                            mainDelegate.bln_caseRefresh = false;
                            requestMy_cases();
                        }
                    }, 1000);
                }
            }
        } else {
            // A plain refresh uses the pull spinner rather than the full overlay, so the old list
            // stays usable while it loads.
            if (mainDelegate.bln_caseRefresh) {
                if (mainDelegate.bln_Pagination) {
                    if (mainDelegate.function.isConnect(getActivity())) {
                        mainDelegate.bln_caseRefresh = false;

                        if (swipeView != null && !swipeView.isRefreshing()) {
                            swipeView.setRefreshing(true);
                        }

                        resetLastID();
                        switch (current) {
                            case 0:
                                requestCases_Pagination(strLastID_All);
                                break;
                            case 1:
                                requestCases_Pending_Pagination(strLastID_Pending);
                                break;
                            case 2:
                                requestCases_Completed_Pagination(strLastID_Closed);
                                break;
                        }
                    }
                } else {
                    if (mainDelegate.function.isConnect(getActivity())) {
                        mainDelegate.bln_caseRefresh = false;

                        if (swipeView != null && !swipeView.isRefreshing()) {
                            swipeView.setRefreshing(true);
                        }

                        requestMy_cases();
                    }
                }
            } else {
                // onStop stores lastActive, and onDestroy or the dashboard entry clears it. The
                // difference between now and lastActive decides how to refresh.
                if (!mainDelegate.function.getData("lastActive").equals("")) {
                    String strLastActive = mainDelegate.function.getData("lastActive");
                    String strCurrentTime = mainDelegate.function.getCurrentDate("yyy-MM-dd HH:mm:ss").toString();
                    // The difference of the two converted times is compared with 3600000. For
                    // example, 20 minutes away gives 1,200,000 and takes the first branch, while
                    // 90 minutes gives 5,400,000 and takes the else branch.
                    long timeseconds = (mainDelegate.function.convert_DatetoMillis("yyy-MM-dd HH:mm:ss", strCurrentTime) - mainDelegate.function.convert_DatetoMillis("yyy-MM-dd HH:mm:ss", strLastActive));
                    String time = timeseconds + "";

                    long minutes = Long.parseLong(time);
                    // Away for less than an hour: refresh only if the data is due
                    if (minutes < 3600000) {
                        // Refreshes only when the delegate reports the data as due, and uses the
                        // pull spinner rather than the overlay.
                        if (mainDelegate.checkLastUpdateData(getActivity())) {
                            if (mainDelegate.function.isConnect(getActivity())) {
                                if (swipeView != null && !swipeView.isRefreshing()) {
                                    swipeView.setRefreshing(true);
                                }

                                if (mainDelegate.bln_Pagination) {
                                    resetLastID();
                                    switch (current) {
                                        case 0:
                                            requestCases_Pagination(strLastID_All);
                                            break;
                                        case 1:
                                            requestCases_Pending_Pagination(strLastID_Pending);
                                            break;
                                        case 2:
                                            requestCases_Completed_Pagination(strLastID_Closed);
                                            break;
                                    }
                                } else {
                                    requestMy_cases();
                                }
                            }
                        }
                    } else {
                        // A long absence clears lastActive and reloads with the overlay. Offline,
                        // it switches to the dashboard instead.
                        mainDelegate.function.updateData("lastActive", "");
                        if (mainDelegate.function.isConnect(getActivity())) {
                            showLoading();
                            if (mainDelegate.bln_Pagination) {
                                resetLastID();
                                switch (current) {
                                    case 0:
                                        requestCases_Pagination(strLastID_All);
                                        break;
                                    case 1:
                                        requestCases_Pending_Pagination(strLastID_Pending);
                                        break;
                                    case 2:
                                        requestCases_Completed_Pagination(strLastID_Closed);
                                        break;
                                }
                            } else {
                                requestMy_cases();
                            }
                        } else {
                            MainActivity.tv_Title.setText("Dashboard");
                            MainActivity.startFragmentNew("timeline");
                        }
                    }
                } else {
                    // With no stored away-time, only the delegate's due-data check can start a
                    // reload.
                    if (mainDelegate.checkLastUpdateData(getActivity())) {
                        if (mainDelegate.function.isConnect(getActivity())) {
                            if (swipeView != null && !swipeView.isRefreshing()) {
                                swipeView.setRefreshing(true);
                            }

                            if (mainDelegate.bln_Pagination) {
                                resetLastID();
                                switch (current) {
                                    case 0:
                                        requestCases_Pagination(strLastID_All);
                                        break;
                                    case 1:
                                        requestCases_Pending_Pagination(strLastID_Pending);
                                        break;
                                    case 2:
                                        requestCases_Completed_Pagination(strLastID_Closed);
                                        break;
                                }
                            } else {
                                requestMy_cases();
                            }
                        }
                    }
                }
            }
        }

        mainDelegate.sendFirebaseLogEvent("Case", "");
    }

    /**
     * Nothing is sent while TOKEN is empty, so no reply follows. The reply's taskName is the
     * htAppInfo value used here, which onTaskDone matches.
     */
    private void requestMy_cases() {
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject json = new JSONObject();
                json.put("api_token", mainDelegate.TOKEN);

                ZRService request = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_CASES").toString(), json, this);
                request.execute();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Sends an empty body without the token.
     */
    private void requestLookup() {
        try {
            JSONObject json = new JSONObject();
            ZRService request = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("LOOKUP").toString(), json, this);
            request.execute();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void request_defect_selection_picklist() {
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject json = new JSONObject();
                json.put("api_token", mainDelegate.TOKEN);

                ZRService request = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("DEFECT_SELECTION_PICKLIST").toString(), json, this);
                request.execute();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void request_delete_case(String case_id) {
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject json = new JSONObject();
                json.put("api_token", mainDelegate.TOKEN);
                // The case id goes in the body. The reply reloads the list on success or shows the
                // server's first message.
                json.put("case_id", case_id);

                ZRService request = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("DELETE_CASES").toString(), json, this);
                request.execute();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void request_my_case_access_item() {
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject json = new JSONObject();
                json.put("api_token", mainDelegate.TOKEN);

                ZRService request = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_CASE_ACCESS_ITEM").toString(), json, this);
                request.execute();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void request_my_cases_trail() {
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject json = new JSONObject();
                json.put("api_token", mainDelegate.TOKEN);

                ZRService request = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_CASE_TRAIL").toString(), json, this);
                request.execute();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void request_my_cases_acceptance_transaction() {
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject json = new JSONObject();
                json.put("api_token", mainDelegate.TOKEN);

                ZRService request = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_CASE_ACCEPTANCE_TRANSACTION").toString(), json, this);
                request.execute();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    private void processCreator_id() {
        String dataLogin = mainDelegate.function.getData("MASTER_LOGIN");
        if (!dataLogin.equals("")) {
            try {
                JSONObject jsonLogin = new JSONObject(dataLogin);
                JSONObject jsonLoginData = new JSONObject(jsonLogin.get("Data").toString());
                if (jsonLoginData.has("id")) {
                    creator_id = jsonLoginData.getString("id");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Toggles the sliding menu only when it exists and is open, so calling it with the drawer
     * closed does nothing.
     */
    private void closeDrawer() {
        if (menu != null && menu.isMenuShowing()) {
            menu.toggle();
        }
    }

    private void processLogout() {
        mainDelegate.processLogout(null, getActivity());
    }

    /**
     * The fragment argument is replaced by a new instance of _class. If creating it fails, the
     * argument passed in is used instead.
     */
    public void startFragment(Fragment fragment, Class _class) {
        try {
            fragment = (Fragment) _class.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The manager is stored on MainActivity's static field before the replace. The replace is
        // committed, and commit runs it later on the main thread rather than at once.
        MainActivity.fragmentManager = getActivity().getSupportFragmentManager();
        MainActivity.fragmentManager.beginTransaction().replace(R.id.fragmentNew, fragment).commit();
    }

    /**
     * Hides the shared key icon so other screens do not show it.
     */
    @Override
    public void onDestroy() {
        if (img_key != null && img_key.getVisibility() != View.GONE) {
            img_key.setVisibility(View.GONE);
        }

        // onStop runs before onDestroy, so the time it stored is cleared here and the next
        // instance of this screen takes the no-away-time path in onResume.
        mainDelegate.function.updateData("lastActive", "");
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Records when the screen was last visible, for onResume's time check.
        mainDelegate.function.updateData("lastActive", mainDelegate.function.getCurrentDate("yyy-MM-dd HH:mm:ss").toString());
        super.onStop();
    }

    /**
     * Holds one row's views. A new holder is made per getView call and is not stored on the row.
     */
    class ViewHolder {
        private TextView tv_Date_Label, tv_Case_Label, tv_Subject_Label, tv_Report_Label, tv_case_id, tv_subject, tv_date, tv_status, tv_reported_by;

        private RelativeLayout rl_content;
    }

    private class Adapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public Adapter() {
            mInflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Counts jsonarray at call time, so replacing the field changes the count without a new
         * adapter.
         */
        @Override
        public int getCount() {
            if (jsonarray != null) {
                return jsonarray.length();
            }
            return 0;
        }

        /**
         * Returns the position itself, and rows read their data straight from jsonarray instead.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so the row view
            // is not recycled between calls.
            convertView = mInflater.inflate(R.layout.list_case, null);
            final ViewHolder holder = new ViewHolder();

            holder.tv_Date_Label = (TextView) convertView.findViewById(R.id.tv_Date_Label);
            holder.tv_Date_Label.setTypeface(mainDelegate.getRegular());

            holder.tv_Case_Label = (TextView) convertView.findViewById(R.id.tv_Case_Label);
            holder.tv_Case_Label.setTypeface(mainDelegate.getRegular());

            holder.tv_Subject_Label = (TextView) convertView.findViewById(R.id.tv_Subject_Label);
            holder.tv_Subject_Label.setTypeface(mainDelegate.getRegular());

            holder.tv_Report_Label = (TextView) convertView.findViewById(R.id.tv_Report_Label);
            holder.tv_Report_Label.setTypeface(mainDelegate.getRegular());

            holder.tv_subject = (TextView) convertView.findViewById(R.id.tv_subject);
            holder.tv_subject.setTypeface(mainDelegate.getRegular());

            holder.tv_case_id = (TextView) convertView.findViewById(R.id.tv_case_id);
            holder.tv_case_id.setTypeface(mainDelegate.getRegular());

            holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
            holder.tv_date.setTypeface(mainDelegate.getRegular());

            holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
            holder.tv_status.setTypeface(mainDelegate.getRegular());

            holder.tv_reported_by = (TextView) convertView.findViewById(R.id.tv_reported_by);
            holder.tv_reported_by.setTypeface(mainDelegate.getRegular());

            holder.rl_content = (RelativeLayout) convertView.findViewById(R.id.rl_content);

            int statusInt;
            try {
                JSONObject jsonO = jsonarray.getJSONObject(position);

                if (jsonO.has("user_full_name")) {
                    holder.tv_reported_by.setText(jsonO.getString("user_full_name").toString());
                }

                // Read case ids are stored as "+id+" tokens
                if (!mainDelegate.function.getData("Readed_MY_CASES").equals("")) {
                    // A case with no read token gets the unread color. When the read store is
                    // empty, no background is set and the layout's own shows.
                    String strReaded = mainDelegate.function.getData("Readed_MY_CASES");
                    if (strReaded.contains("+" + jsonO.get("id").toString() + "+")) {
                        holder.rl_content.setBackgroundColor(getResources().getColor(R.color.white));
                    } else {
                        holder.rl_content.setBackgroundColor(getResources().getColor(R.color.unread));
                    }
                }

                holder.tv_subject.setText(jsonO.getString("subject").toString());
                holder.tv_case_id.setText(jsonO.getString("case_number").toString());
                // The reported time goes from "yyyy-MM-dd HH:mm:ss" to "dd MMM yyyy, hh:mm a".
                // Drafts replace it with created_at below.
                holder.tv_date.setText(mainDelegate.function.parseDate(jsonO.getString("reported_at").toString(), "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy, hh:mm a"));

                // The status string maps to a code, and the code to a label and color. An unknown
                // status gets -1, which leaves the layout's status text and color.
                String status = jsonO.getString("status").toString();
                switch (status) {
                    case "draft":
                        statusInt = 0;
                        break;
                    case "open":
                        statusInt = 1;
                        break;
                    case "in_progress":
                        statusInt = 2;
                        break;
                    case "pending_owner_acceptance":
                        statusInt = 3;
                        break;
                    case "closed":
                        statusInt = 4;
                        break;
                    case "rejected_by_owner":
                        statusInt = 5;
                        break;
                    default:
                        statusInt = -1;
                }

                switch (statusInt) {
                    case 0:
                        holder.tv_status.setText("Draft");
                        holder.tv_date.setText(mainDelegate.function.parseDate(jsonO.getString("created_at").toString(), "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy, hh:mm a"));
                        mainDelegate.function.setTextColor(getActivity(),holder.tv_status, R.color.red);
                        break;
                    case 1:
                        mainDelegate.function.setTextColor(getActivity(),holder.tv_status, R.color.red);
                        holder.tv_status.setText("Open");
                        break;
                    case 2:
                        holder.tv_status.setText("In-Progress");
                        mainDelegate.function.setTextColor(getActivity(),holder.tv_status, R.color.orange);
                        break;
                    case 3:
                        holder.tv_status.setText("Pending Owner Acceptance");
                        mainDelegate.function.setTextColor(getActivity(),holder.tv_status, R.color.orange);
                        break;
                    case 4:
                        mainDelegate.function.setTextColor(getActivity(),holder.tv_status, R.color.green);
                        holder.tv_status.setText("Closed");
                        break;
                    case 5:
                        holder.tv_status.setText("Rejected By Owner");
                        mainDelegate.function.setTextColor(getActivity(),holder.tv_status, R.color.orange);
                        break;
                    default:
                        break;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Parses the reply and dispatches on its keys. "noprocess" only hides the overlay, and "error"
     * shows its text. Otherwise, a reply with Data is routed by taskName. A reply with none of
     * these keys is not handled further.
     */
    @Override
    public void onTaskDone(String taskName, String response) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(response.toString());
            if (jsonObject.has("noprocess")) {
                dismissLoading();
            } else if (jsonObject.has("error")) {
                dismissLoading();
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setTitle("Alert");
                builder.setCancelable(false);
                builder.setMessage(jsonObject.get("error").toString());
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
            } else {
                if (jsonObject.has("Data")) {
                    jsonObject = new JSONObject(response);

                    // Expired or invalid session
                    if (jsonObject.has("AppData")) {
                        JSONObject appData = new JSONObject(jsonObject.getString("AppData"));
                        if (appData.has("error_code")) {
                            // Session error codes "22", "401" and "21" clear CCP_LOGIN and end
                            // handling of this reply. The dialog uses the first message, or the
                            // Session_Expired text when that message is empty or missing, and logs
                            // out on OK.
                            if (!appData.get("error_code").toString().equals("") && appData.get("error_code").toString().length() > 0 && (appData.get("error_code").toString().equals("22") || appData.get("error_code").toString().equals("401") || appData.get("error_code").toString().equals("21"))) {
                                dismissLoading();
                                mainDelegate.function.updateData("CCP_LOGIN", "");

                                // The message is a JSON array, and only its first entry is used.
                                String errorMessage = "";
                                if (appData.has("message")) {
                                    JSONArray messArray = new JSONArray(appData.get("message").toString());
                                    if (messArray.length() > 0) {
                                        errorMessage = messArray.get(0).toString();
                                    }
                                }

                                    if (errorMessage.equals("")) {
                                        errorMessage = getString(R.string.Session_Expired);
                                    }

                                    mainDelegate.alertDialog1(getActivity(),"Alert",errorMessage,"OK",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    mainDelegate.processLogout(null, getActivity());
                                                }
                                            });
                                return;
                            }
                        }
                    }

                    // The full MY_CASES payload for every property is stored, and the rest of the
                    // method decides whether to render now or fetch access items first.
                    if (taskName.equals(mainDelegate.function.htAppInfo.get("MY_CASES").toString())) {
                        jsonObject = new JSONObject(response);
                        if (jsonObject.has("AppData")) {
                            JSONObject jsonAppData = new JSONObject(jsonObject.get("AppData").toString());
                            if (jsonAppData.has("status")) {
                                if (jsonAppData.get("status").toString().equals("success")) {
                                    // Stores the display time for the last-update label and lets
                                    // the delegate record the load for its later due-data check.
                                    mainDelegate.function.updateData("CASE_LASTUPDATE", mainDelegate.function.getCurrentDate("MMM dd, HH:mm"));
                                    mainDelegate.saveLastUpdateData(getActivity());

                                    mainDelegate.function.updateData("MY_CASES", jsonObject.get("Data").toString());
                                    // On first load, mark all cases of the current unit as read
                                    if (mainDelegate.function.getData("Readed_MY_CASES").equals("")) {
                                        JSONArray array = jsonObject.getJSONArray("Data");
                                        String str_ids = "";
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject objProperty = array.getJSONObject(i);
                                            // Only the current property's cases in the current
                                            // unit are seeded. break stops at the first matching
                                            // property. For example, cases 4 and 9 in the unit
                                            // give "+4++9+".
                                            if (objProperty.getString("property_id").equals(mainDelegate.getCurrentProperty("property_id"))) {
                                                for (int j = 0; j < objProperty.getJSONArray("cases").length(); j++) {
                                                    if (objProperty.getJSONArray("cases").getJSONObject(j).getString("property_unit_id").equals(mainDelegate.getCurrentProperty("property_unit_id"))) {
                                                        str_ids += "+" + objProperty.getJSONArray("cases").getJSONObject(j).getString("id") + "+";
                                                    }
                                                }

                                                break;
                                            }
                                        }

                                        mainDelegate.function.updateData("Readed_MY_CASES", str_ids);
                                    }

                                    // With neither flag set, the list renders now. Otherwise both
                                    // flags are cleared and access items are fetched, and that
                                    // reply renders. Offline, it renders with the cached access
                                    // items.
                                    if (!bln_CallKey && !mainDelegate.load_Access_Item_Transactions) {
                                        processData();
                                    } else {
                                        if (mainDelegate.function.isConnect(getActivity())) {
                                            showLoading();
                                            bln_CallKey = false;
                                            mainDelegate.load_Access_Item_Transactions = false;
                                            request_my_case_access_item();
                                        } else {
                                            processData();
                                        }
                                    }

                                } else {
                                    dismissLoading();
                                    if (jsonAppData.has("message")) {
                                        String str = "";
                                        JSONArray array = new JSONArray(jsonAppData.get("message").toString());
                                        if (array.length() > 0) {
                                            // The first message is lowercased and its spaces
                                            // removed before the comparison. For example, "Invalid
                                            // Token" becomes "invalidtoken". A match clears the
                                            // login and logs out on OK.
                                            if (array.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                                mainDelegate.alertDialog1(getActivity(),"Alert","Session has expired. Please Re-Log In","OK",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                mainDelegate.processLogout(null, getActivity());
                                                            }
                                                        });
                                                return;
                                            }

                                            str = array.get(0).toString();
                                        }
                                        // When the message array is empty, the alert still shows,
                                        // with an empty string.
                                        mainDelegate.alertDialog(getActivity(), str);
                                    }
                                }
                            }
                        }
                    } else if (taskName.equals(mainDelegate.function.htAppInfo.get("MY_CASE_TRAIL").toString())) {
                        jsonObject = new JSONObject(response);
                        if (jsonObject.has("AppData")) {
                            JSONObject jsonAppData = new JSONObject(jsonObject.get("AppData").toString());
                            if (jsonAppData.has("status")) {
                                if (jsonAppData.get("status").toString().equals("success")) {
                                    request_my_cases_acceptance_transaction();

                                    if (!jsonObject.get("Data").toString().equals(mainDelegate.function.getData("MY_CASE_TRAIL"))) {
                                        mainDelegate.function.updateData("MY_CASE_TRAIL", jsonObject.get("Data").toString());
                                    }
                                } else {
                                    dismissLoading();
                                    if (jsonAppData.has("message")) {
                                        String str = "";
                                        JSONArray array = new JSONArray(jsonAppData.get("message").toString());
                                        if (array.length() > 0) {
                                            str = array.get(0).toString();
                                        }
                                        mainDelegate.alertDialog(getActivity(), str);
                                    }
                                }
                            }
                        }
                    } else if (taskName.equals(mainDelegate.function.htAppInfo.get("MY_CASE_ACCEPTANCE_TRANSACTION").toString())) {
                        jsonObject = new JSONObject(response);
                        if (jsonObject.has("AppData")) {
                            JSONObject jsonAppData = new JSONObject(jsonObject.get("AppData").toString());
                            if (jsonAppData.has("status")) {
                                if (jsonAppData.get("status").toString().equals("success")) {
                                    if (!jsonObject.get("Data").toString().equals(mainDelegate.function.getData("MY_CASE_ACCEPTANCE_TRANSACTION"))) {
                                        mainDelegate.function.updateData("MY_CASE_ACCEPTANCE_TRANSACTION", jsonObject.get("Data").toString());
                                    }

                                    request_defect_selection_picklist();
                                } else {
                                    dismissLoading();
                                    if (jsonAppData.has("message")) {
                                        String str = "";
                                        JSONArray array = new JSONArray(jsonAppData.get("message").toString());
                                        if (array.length() > 0) {
                                            str = array.get(0).toString();
                                        }
                                        mainDelegate.alertDialog(getActivity(), str);
                                    }
                                }
                            }
                        }
                    } else if (taskName.equals(mainDelegate.function.htAppInfo.get("DEFECT_SELECTION_PICKLIST").toString())) {
                        jsonObject = new JSONObject(response);
                        if (jsonObject.has("AppData")) {
                            JSONObject jsonAppData = new JSONObject(jsonObject.get("AppData").toString());
                            if (jsonAppData.has("status")) {
                                if (jsonAppData.get("status").toString().equals("success")) {
                                    mainDelegate.function.updateData("DEFECT_SELECTION_PICKLIST", jsonObject.get("Data").toString());

                                    // The picklist was fetched for the add button, so clicking it
                                    // again carries on with the now-cached picklist. Otherwise the
                                    // chain continues to LOOKUP.
                                    if (blnGoAdd) {
                                        dismissLoading();
                                        btn_add.callOnClick();
                                        blnGoAdd = false;
                                    } else {
                                        if (mainDelegate.function.isConnect(getActivity())) {
                                            requestLookup();
                                        } else {
                                            dismissLoading();
                                        }
                                    }
                                } else {
                                    dismissLoading();
                                    if (jsonAppData.has("message")) {
                                        String str = "";
                                        JSONArray array = new JSONArray(jsonAppData.get("message").toString());
                                        if (array.length() > 0) {
                                            str = array.get(0).toString();
                                        }
                                        mainDelegate.alertDialog(getActivity(), str);
                                    }
                                }
                            }
                        }
                    } else if (taskName.equals(mainDelegate.function.htAppInfo.get("MY_CASE_ACCESS_ITEM").toString())) {
                        jsonObject = new JSONObject(response);
                        if (jsonObject.has("AppData")) {
                            JSONObject jsonAppData = new JSONObject(jsonObject.get("AppData").toString());
                            if (jsonAppData.has("status")) {
                                if (jsonAppData.get("status").toString().equals("success")) {
                                    dismissLoading();
                                    mainDelegate.function.updateData("MY_CASE_ACCESS_ITEM", jsonObject.get("Data").toString());

                                    // Access items are cached now, so processData goes past that
                                    // step and renders or fetches the list.
                                    processData();
                                } else {
                                    dismissLoading();
                                    if (jsonAppData.has("message")) {
                                        String str = "";
                                        JSONArray array = new JSONArray(jsonAppData.get("message").toString());
                                        if (array.length() > 0) {
                                            str = array.get(0).toString();
                                        }
                                        mainDelegate.alertDialog(getActivity(), str);
                                    }
                                }
                            }
                        }
                    } else if (taskName.equals(mainDelegate.function.htAppInfo.get("DELETE_CASES").toString())) {
                        jsonObject = new JSONObject(response);
                        if (jsonObject.has("AppData")) {
                            JSONObject jsonAppData = new JSONObject(jsonObject.get("AppData").toString());
                            if (jsonAppData.has("status")) {
                                if (jsonAppData.get("status").toString().equals("success")) {
                                    dismissLoading();
                                    // After success the list reloads only when online. Offline,
                                    // the deleted case stays shown until the next load.
                                    mainDelegate.alertDialog(getActivity(), "Success");
                                    if (mainDelegate.function.isConnect(getActivity())) {
                                        if (swipeView != null && !swipeView.isRefreshing()) {
                                            swipeView.setRefreshing(true);
                                        }

                                        mainDelegate.load_Case_listing = true; // the reply then loads the first page afresh
                                        requestMy_cases();
                                    }
                                } else {
                                    dismissLoading();
                                    if (jsonAppData.has("message")) {
                                        String str = "";
                                        JSONArray array = new JSONArray(jsonAppData.get("message").toString());
                                        if (array.length() > 0) {
                                            str = array.get(0).toString();
                                        }
                                        mainDelegate.alertDialog(getActivity(), str);
                                    }
                                }
                            }
                        }
                    } else if (taskName.equals(mainDelegate.function.htAppInfo.get("LOOKUP").toString())) {
                        try {
                            jsonObject = new JSONObject(response);
                            if (jsonObject.has("AppData")) {
                                JSONObject jsonAppData = new JSONObject(jsonObject.get("AppData").toString());
                                if (jsonAppData.has("status")) {
                                    if (jsonAppData.get("status").toString().toLowerCase().equals("success")) {
                                        // The whole response is stored, not just Data, which is
                                        // why processData first looks for a Data wrapper. Success
                                        // is matched without regard to case.
                                        mainDelegate.function.updateData("LOOKUP", response);

                                        processData();
                                    } else {
                                        dismissLoading();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (taskName.equals(mainDelegate.function.htAppInfo.get("MY_PROPERTY").toString())) {
                        dismissLoading();
                        jsonObject = new JSONObject(response);
                        if (jsonObject.has("AppData")) {
                            JSONObject jsonAppData = new JSONObject(jsonObject.get("AppData").toString());
                            if (jsonAppData.has("status")) {
                                if (jsonAppData.get("status").toString().equals("success")) {
                                    mainDelegate.function.updateData("MY_PROPERTY", response);
                                    if (jsonObject.has("Data")) {
                                        if (new JSONArray(jsonObject.get("Data").toString()).length() > 0) {

                                            JSONArray array_prop = new JSONArray(mainDelegate.function.getData("CURRENT_PROPERTY"));
                                            // Both ids default to "0" when no current property is
                                            // stored, and then no entry is likely to match.
                                            String property_id = "0";
                                            String property_unit_id = "0";
                                            if (array_prop.length() > 0) {
                                                JSONObject jsonProp = new JSONObject(array_prop.getJSONObject(0).toString());
                                                property_id = jsonProp.getString("property_id");
                                                property_unit_id = jsonProp.getString("property_unit_id");
                                            }

                                            if (jsonObject.has("Data")) {
                                                JSONArray array_all = new JSONArray(jsonObject.get("Data").toString());
                                                if (array_all.length() > 0) {
                                                    for (int i = 0; i < array_all.length(); i++) {
                                                        // The first entry matching both ids becomes the new
                                                        // one-element CURRENT_PROPERTY, so the next reads of
                                                        // that key see the refreshed data.
                                                        if (array_all.getJSONObject(i).getString("property_id").equals(property_id) && array_all.getJSONObject(i).getString("property_unit_id").equals(property_unit_id)) {
                                                            JSONObject obj_Property = new JSONObject(array_all.getJSONObject(i).toString());
                                                            mainDelegate.MYPROPERTY = new JSONArray();
                                                            mainDelegate.MYPROPERTY.put(0, obj_Property);
                                                            mainDelegate.function.updateData("CURRENT_PROPERTY", mainDelegate.MYPROPERTY.toString());
                                                            // Owner status and role are updated only when
                                                            // occupant_role is present. The role is stored
                                                            // lowercased.
                                                            if (array_all.getJSONObject(i).has("occupant_role")) {
                                                                if (array_all.getJSONObject(i).getString("occupant_role").toLowerCase().equals("owner")) {
                                                                    mainDelegate.bln_isOnwer = true;
                                                                } else {
                                                                    mainDelegate.bln_isOnwer = false;
                                                                }
                                                                mainDelegate.occupant_role = array_all.getJSONObject(i).getString("occupant_role").toLowerCase();
                                                            }

                                                            // bln_isResidence changes only when the layout
                                                            // category is present, and gates the facility,
                                                            // visitor and intercom entries.
                                                            if (array_all.getJSONObject(i).has("property_unit_layout_category")) {
                                                                if (array_all.getJSONObject(i).getString("property_unit_layout_category").toLowerCase().equals("residence")) {
                                                                    mainDelegate.bln_isResidence = true;
                                                                } else {
                                                                    mainDelegate.bln_isResidence = false;
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    }

                                                    // Opens the create screen whenever the list is
                                                    // non-empty, whether or not a matching entry was
                                                    // found. An empty Data array opens nothing.
                                                    createCaseActivity();
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    dismissLoading();
                                    createCaseActivity();
                                }
                            }
                        }
                    } else if (taskName.equals(mainDelegate.function.htAppInfo.get("MY_CASES_PAGE").toString())) {
                        try {
                            JSONObject jsonObject2 = new JSONObject(response);
                            if (jsonObject2.has("AppData")) {
                                JSONObject jsonAppData = new JSONObject(jsonObject2.get("AppData").toString());
                                if (jsonAppData.has("status")) {
                                    if (jsonAppData.get("status").toString().toLowerCase().equals("success")) {
                                        // blnStop stays true only when Data[0] has no cases key,
                                        // and then both indicators are hidden here.
                                        boolean blnStop = true;
                                        if (jsonObject2.has("Data")) {
                                            JSONArray array = new JSONArray(jsonObject2.get("Data").toString());
                                            JSONObject jsonData = new JSONObject(array.get(0).toString());
                                            String strTotal = "0";
                                            if (jsonData.has("total_cases")) {
                                                strTotal = jsonData.get("total_cases").toString();
                                            }

                                            // A non-empty first page replaces the tab's cache.
                                            // Later pages are merged through savePagination before
                                            // processData_Pagination moves the cursor forward.
                                            if (jsonData.has("cases")) {
                                                JSONArray arrayData = new JSONArray(jsonData.get("cases").toString());
                                                if (arrayData.length() > 0) {
                                                    // First page replaces the cache, later pages are merged into it
                                                    if (strLastID_All.equals("0")) {
                                                        mainDelegate.function.updateData("MY_CASES_ALL_" + mainDelegate.getMyUnitID(), array.toString());
                                                    } else {
                                                        savePagination("ALL", array);
                                                    }
                                                } else {
                                                    // An empty page marks the tab finished, which stops
                                                    // onScroll from asking for more.
                                                    bln_Finished_All = true;
                                                    hidePaginationLoading();
                                                }
                                                blnStop = false;
                                            }

                                            // Runs for empty pages too, which updates the total
                                            // and re-arms endless_loading.
                                            processData_Pagination("ALL", array, strTotal);
                                        }

                                        if (blnStop) {
                                            dismissLoading();
                                            hidePaginationLoading();
                                        }
                                    } else {
                                        dismissLoading();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (taskName.equals(mainDelegate.function.htAppInfo.get("MY_CASES_PAGE_PENDING").toString())) {
                        try {
                            JSONObject jsonObject2 = new JSONObject(response);
                            if (jsonObject2.has("AppData")) {
                                JSONObject jsonAppData = new JSONObject(jsonObject2.get("AppData").toString());
                                if (jsonAppData.has("status")) {
                                    if (jsonAppData.get("status").toString().toLowerCase().equals("success")) {
                                        boolean blnStop = true;
                                        if (jsonObject2.has("Data")) {
                                            JSONArray array = new JSONArray(jsonObject2.get("Data").toString());
                                            JSONObject jsonData = new JSONObject(array.get(0).toString());
                                            String strTotal = "0";
                                            if (jsonData.has("total_cases")) {
                                                strTotal = jsonData.get("total_cases").toString();
                                            }

                                            if (jsonData.has("cases")) {
                                                JSONArray arrayData = new JSONArray(jsonData.get("cases").toString());
                                                if (arrayData.length() > 0) {
                                                    if (strLastID_Pending.equals("0")) {
                                                        mainDelegate.function.updateData("MY_CASES_PENDING_" + mainDelegate.getMyUnitID(), array.toString());
                                                    } else {
                                                        savePagination("PENDING", array);
                                                    }
                                                } else {
                                                    bln_Finished_Pending = true;
                                                    hidePaginationLoading();
                                                }
                                                blnStop = false;
                                            }

                                            processData_Pagination("PENDING", array, strTotal);
                                        }

                                        if (blnStop) {
                                            dismissLoading();
                                            hidePaginationLoading();
                                        }
                                    } else {
                                        dismissLoading();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (taskName.equals(mainDelegate.function.htAppInfo.get("MY_CASES_PAGE_COMPLETED").toString())) {
                        try {
                            JSONObject jsonObject2 = new JSONObject(response);
                            if (jsonObject2.has("AppData")) {
                                JSONObject jsonAppData = new JSONObject(jsonObject2.get("AppData").toString());
                                if (jsonAppData.has("status")) {
                                    if (jsonAppData.get("status").toString().toLowerCase().equals("success")) {
                                        boolean blnStop = true;
                                        if (jsonObject2.has("Data")) {
                                            JSONArray array = new JSONArray(jsonObject2.get("Data").toString());
                                            JSONObject jsonData = new JSONObject(array.get(0).toString());
                                            String strTotal = "0";
                                            if (jsonData.has("total_cases")) {
                                                strTotal = jsonData.get("total_cases").toString();
                                            }

                                            if (jsonData.has("cases")) {
                                                JSONArray arrayData = new JSONArray(jsonData.get("cases").toString());
                                                if (arrayData.length() > 0) {
                                                    if (strLastID_Closed.equals("0")) {
                                                        mainDelegate.function.updateData("MY_CASES_CLOSED_" + mainDelegate.getMyUnitID(), array.toString());
                                                    } else {
                                                        savePagination("CLOSED", array);
                                                    }
                                                } else {
                                                    bln_Finished_Closed = true;
                                                    hidePaginationLoading();
                                                }
                                                blnStop = false;
                                            }

                                            processData_Pagination("CLOSED", array, strTotal);
                                        }

                                        if (blnStop) {
                                            dismissLoading();
                                            hidePaginationLoading();
                                        }
                                    } else {
                                        dismissLoading();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (taskName.equals(mainDelegate.function.htAppInfo.get("MY_CASES_SINGLE").toString())) {
                        try {
                            JSONObject jsonObject2 = new JSONObject(response);
                            if (jsonObject2.has("AppData")) {
                                JSONObject jsonAppData = new JSONObject(jsonObject2.get("AppData").toString());
                                if (jsonAppData.has("status")) {
                                    if (jsonAppData.get("status").toString().toLowerCase().equals("success")) {
                                        dismissLoading();
                                        if (jsonObject2.has("Data")) {
                                            JSONArray array = new JSONArray(jsonObject2.get("Data").toString());
                                            JSONObject jsonData = new JSONObject(array.get(0).toString());
                                            if (jsonData.has("cases")) {
                                                JSONArray arrayData = new JSONArray(jsonData.get("cases").toString());
                                                int intSize = arrayData.length();
                                            }
                                            // The notification's case (Data[0]) opens as a tapped row does, then the list loads.
                                            mainDelegate.bln_fromBanner = false;
                                            mainDelegate.str_fromBanner_value = "";
                                            // jsonarray briefly becomes the reply's Data array so
                                            // that the row-tap listener, called at position 0,
                                            // opens that entry. processData then rebuilds the
                                            // list.
                                            if (array.length() > 0) {
                                                jsonarray = array;
                                                list_case.getOnItemClickListener().onItemClick(list_case, null, 0, 0);
                                            }
                                            processData();
                                        }
                                    } else {
                                        dismissLoading();
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            dismissLoading();
                        }
                    }
                }
            }
        } catch (Exception exception) {
            dismissLoading();
            mainDelegate.alertDialog(getActivity(), exception.toString());
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Hides both indicators. hidePaginationLoading also re-arms endless_loading, so a failed page
     * can be requested again by scrolling.
     */
    @Override
    public void onError(String taskName, String response) {
        dismissLoading();
        hidePaginationLoading();
        // A "500" response text gets its own message, and anything else gets the general one.
        if (response.equals("500")) {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR1));
        }
    }

    private void showLoading() {
        // After the fragment detaches, getActivity returns null and late replies skip the view
        // work.
        if (getActivity() == null) {
            return;
        }

        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    private void dismissLoading() {
        if (getActivity() == null) {
            return;
        }

        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }

        // Also stops the pull spinner, so every reply that dismisses the overlay ends a pull
        // refresh too.
        if (swipeView != null && swipeView.isRefreshing()) {
            swipeView.setRefreshing(false);
        }
    }

    private void requestMyProperty() {
        try {
            JSONObject json = new JSONObject();
            json.put("api_token", mainDelegate.TOKEN);

            ZRService request = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_PROPERTY").toString(), json, this);
            request.execute();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Only the current tab's cursor and finished flag are reset; the other tabs keep theirs.
     * endless_loading stays cleared until that first page arrives, so scrolling waits for it.
     */
    private void resetLastID() {
        endless_loading = false;
        switch (current) {
            case 0:
                strLastID_All = "0";
                bln_Finished_All = false;
                break;
            case 1:
                strLastID_Pending = "0";
                bln_Finished_Pending = false;
                break;
            case 2:
                strLastID_Closed = "0";
                bln_Finished_Closed = false;
                break;
        }
    }

    /**
     * Shows the footer and requests after 500 ms. current is read when the timer fires, so a tab
     * change within those 500 ms requests the new tab's page.
     */
    private void loadMore() {
        if (jsonarray != null) {
            if (adapter != null) {
                if (mainDelegate.function.isConnect(getActivity())) {
                    rl_Endless.setVisibility(View.VISIBLE);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            switch (current) {
                                case 0:
                                    requestCases_Pagination(strLastID_All);
                                    break;
                                case 1:
                                    requestCases_Pending_Pagination(strLastID_Pending);
                                    break;
                                case 2:
                                    requestCases_Completed_Pagination(strLastID_Closed);
                                    break;
                            }
                        }
                    }, 500);
                } else {
                    // Offline, the footer is hidden and no request is made.
                    rl_Endless.setVisibility(View.GONE);
                }
            }
        }
    }

    private void customProgressBar(){
        if(pager_loading!=null){
            // The old bounds are kept and applied to the new drawable so the spinner keeps its
            // size.
            Rect bounds = pager_loading.getIndeterminateDrawable().getBounds();

            pager_loading.setIndeterminateDrawable(getProgressDrawable());
            pager_loading.getIndeterminateDrawable().setBounds(bounds);
        }
    }

    /**
     * Four colors come from the default SharedPreferences under the keys named by string
     * resources. Each falls back to its own color resource when that preference is absent.
     */
    private int[] getProgressDrawableColors() {
        int[] colorRes = new int[4];
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        colorRes[0] = sharedPreferences.getInt(getString(R.string.firstcolor_pref_key), getResources().getColor(R.color.darkpurple));
        colorRes[1] = sharedPreferences.getInt(getString(R.string.secondcolor_pref_key), getResources().getColor(R.color.darkblue));

        colorRes[2] = sharedPreferences.getInt(getString(R.string.thirdcolor_pref_key), getResources().getColor(R.color.darkorange));

        colorRes[3] = sharedPreferences.getInt(getString(R.string.fourthcolor_pref_key), getResources().getColor(R.color.darkgreen));

        return colorRes;
    }

    private Drawable getProgressDrawable() {
        return new ChromeFloatingCirclesDrawable.Builder(getActivity())
                .colors(getProgressDrawableColors())
                .build();
    }

    /**
     * Asks for int_limit cases after from_id, where "0" means the first page, for the delegate's
     * unit id.
     */
    private void requestCases_Pagination(String last_id) {
        try {
            JSONObject json = new JSONObject();
            json.put("api_token", mainDelegate.TOKEN);
            json.put("limit", mainDelegate.int_limit);
            json.put("from_id", last_id);
            json.put("property_unit_id",mainDelegate.getMyUnitID());
            ZRService listTask = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_CASES_PAGE").toString(), json, this);
            listTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestCases_Pending_Pagination(String last_id) {
        try {
            JSONObject json = new JSONObject();
            json.put("api_token", mainDelegate.TOKEN);
            json.put("limit", mainDelegate.int_limit);
            json.put("from_id", last_id);
            json.put("property_unit_id",mainDelegate.getMyUnitID());

            ZRService listTask = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_CASES_PAGE_PENDING").toString(), json, this);
            listTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestCases_Completed_Pagination(String last_id) {
        try {
            JSONObject json = new JSONObject();
            json.put("api_token", mainDelegate.TOKEN);
            json.put("limit", mainDelegate.int_limit);
            json.put("from_id", last_id);
            json.put("property_unit_id",mainDelegate.getMyUnitID());

            ZRService listTask = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_CASES_PAGE_COMPLETED").toString(), json, this);
            listTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Either starts a new list or appends to the current one, then moves the tab's cursor to the
     * last case appended. For example, cursor "0" and a page of 10 ending at id "91" give 10 rows
     * and cursor "91". The next page of 10 gives 20 rows.
     */
    @SuppressLint("SetTextI18n")
    private void processData_Pagination(String type, JSONArray mainarray, String totalRecord) {
        // A new list is started when jsonarray is null, when bln_ReloadView is set, or when the
        // given tab's cursor is still "0".
        boolean bln_firstTime = false;
        if (jsonarray == null || bln_ReloadView) {
            bln_firstTime = true;
        }

        switch (type) {
            case "ALL":
                if (strLastID_All.equals("0")) {
                    bln_firstTime = true;
                }
                break;
            case "PENDING":
                if (strLastID_Pending.equals("0")) {
                    bln_firstTime = true;
                }
                break;
            case "CLOSED":
                if (strLastID_Closed.equals("0")) {
                    bln_firstTime = true;
                }
                break;
        }

        if (bln_firstTime) {
            jsonarray = new JSONArray();
            if(bln_ReloadView){
                bln_ReloadView = false;
            }
        }

        try {
            // The page's cases are parsed from their text and appended in server order, so a row's
            // position follows the order pages arrived.
            if (mainarray != null && mainarray.length() > 0) {
                JSONObject jsonObject = new JSONObject(mainarray.get(0).toString());
                if (jsonObject.has("cases")) {
                    JSONArray cases = new JSONArray(jsonObject.get("cases").toString());
                    if (cases.length() > 0) {
                        for (int i = 0; i < cases.length(); i++) {
                            JSONObject objCase = new JSONObject(cases.get(i).toString());
                            jsonarray.put(objCase);
                            // The last case's id is where the next page starts
                            if (i == cases.length() - 1) {
                                if (objCase.has("id")) {
                                    if (type.equals("ALL")) {
                                        strLastID_All = objCase.get("id").toString();
                                    } else if (type.equals("PENDING")) {
                                        strLastID_Pending = objCase.get("id").toString();
                                    } else if (type.equals("CLOSED")) {
                                        strLastID_Closed = objCase.get("id").toString();
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // As in the local render, each paginated render clears this unit's saved draft keys
            // and hides the resume prompt.
            mainDelegate.function.updateData("current_submit_defect_1", "");
            mainDelegate.function.updateData("current_submit_defect", "");
            mainDelegate.function.updateData("user_case_category" + CURRENT_PROPERTY_ID + CURRENT_UNIT_ID, "");
            mainDelegate.function.updateData("user_case_subject" + CURRENT_PROPERTY_ID + CURRENT_UNIT_ID, "");
            mainDelegate.function.updateData("user_case_index" + CURRENT_PROPERTY_ID + CURRENT_UNIT_ID, "");

            if (rl_popup != null && rl_popup.getVisibility() == View.VISIBLE) {
                rl_popup.setVisibility(View.GONE);
            }

            // Shows the server's total, not the number of rows loaded. For example, 10 rows of
            // "35" shows TOTAL: 35.
            tv_total.setText("TOTAL: " + totalRecord);

            // The no-data label follows the total's text being exactly "0", not the row count.
            if (totalRecord.equals("0")) {
                if (tv_nodata.getVisibility() == View.GONE) {
                    tv_nodata.setVisibility(View.VISIBLE);
                }
            } else {
                if (tv_nodata.getVisibility() == View.VISIBLE) {
                    tv_nodata.setVisibility(View.GONE);
                }
            }

            // A first page gets a new adapter. Later pages only notify the existing one, which
            // keeps the scroll position.
            if (bln_firstTime) {
                adapter = new Adapter();
                list_case.setAdapter(adapter);
            } else if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new Adapter();
                list_case.setAdapter(adapter);
            }

            hidePaginationLoading();
            dismissLoading();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Hides the footer and re-arms endless_loading, so the next scroll to the end can request
     * another page. It also hides the overlay.
     */
    private void hidePaginationLoading() {
        if (rl_Endless.getVisibility() == View.VISIBLE) {
            rl_Endless.setVisibility(View.GONE);
        }
        endless_loading = true;
        dismissLoading();
    }

    // Merges a newly loaded page into the cached list, skipping cases already stored
    private void savePagination(String type, JSONArray array) {
        // The cache's Data array is rewritten only when at least one new case was added. For
        // example, cached ids 1, 2, 3 and a page of 3, 4 store 1, 2, 3, 4.
        try {
            String key = "";
            if (type.equals("ALL")) {
                key = "MY_CASES_ALL_" + mainDelegate.getMyUnitID();
            } else if (type.equals("PENDING")) {
                key = "MY_CASES_PENDING_" + mainDelegate.getMyUnitID();
            } else if (type.equals("CLOSED")) {
                key = "MY_CASES_CLOSED_" + mainDelegate.getMyUnitID();
            }

            boolean blnValid = false;
            JSONObject currentRead = null;
            JSONArray finalArray = null;

            // Nothing is stored when the type is unknown, the page is empty, or the tab has no
            // cache yet.
            if (!key.equals("") && array != null && array.length() > 0) {
                JSONObject jsonNew = new JSONObject(array.get(0).toString());
                if (jsonNew.has("cases")) {
                    JSONArray casesNew = new JSONArray(jsonNew.get("cases").toString());
                    if (casesNew.length() > 0) {
                        String sData = mainDelegate.function.getData(key);
                        if (!sData.equals("")) {
                            finalArray = new JSONArray(sData);
                            if (finalArray.length() > 0) {
                                currentRead = new JSONObject(finalArray.get(0).toString());
                                if (currentRead.has("cases")) {
                                    JSONArray cases = new JSONArray(currentRead.get("cases").toString());
                                    if (cases.length() > 0) {
                                        // Each new case is compared by id with every cached case.
                                        // A new case without an id is always added.
                                        for (int i = 0; i < casesNew.length(); i++) {
                                            JSONObject currentNew = new JSONObject(casesNew.get(i).toString());
                                            boolean blnAdded = true;
                                            if (currentNew.has("id")) {
                                                for (int j = 0; j < cases.length(); j++) {
                                                    JSONObject currentRead_exist = new JSONObject(cases.get(j).toString());
                                                    if (currentRead_exist.has("id") && currentNew.get("id").toString().equals(currentRead_exist.get("id").toString())) {
                                                        blnAdded = false;
                                                        break;
                                                    }
                                                }
                                            }

                                            if (blnAdded) {
                                                cases.put(currentNew);
                                                currentRead.put("cases", cases);
                                                blnValid = true;
                                            }
                                        }
                                    } else {
                                        // A cache whose cases array is empty takes the new page's
                                        // cases as they are.
                                        currentRead.put("cases", casesNew);
                                        blnValid = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (blnValid) {
                // Only the first element is replaced, so cached fields such as total_cases keep
                // their stored values.
                finalArray.put(0, currentRead);
                mainDelegate.function.updateData(key, finalArray.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches one case by id, the notification value, and its reply opens that case before the
     * list loads.
     */
    private void requestSingleCases(String id) {
        try {
            JSONObject json = new JSONObject();
            json.put("api_token", mainDelegate.TOKEN);
            json.put("id", id);

            ZRService listTask = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_CASES_SINGLE").toString(), json, this);
            listTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
