/*
 * Lists a property's survey submissions, split into a pending tab and a submitted tab and
 * filterable by unit name, and lets the user rate a unit on a star scale and submit that rating.
 * processData rebuilds the whole screen from cached JSON strings (SIMPLE_SURVEY_SUBMISSION,
 * USER_GROUPS, LOOKUP and SIMPLE_SURVEY) that it reads through mainDelegate.function.getData,
 * picking the entries whose property_id matches the first user group. The three request methods
 * send their calls through ZRService, and every reply comes back to onTaskDone. onTaskDone tells
 * the replies apart by the endpoint key from htAppInfo, writes the new data into the cache and
 * calls processData again. The methods share state through fields: jsonArrayDATA holds every
 * submission, jsonArray holds the rows shown, and isSubmitted, p_ID, jo_unit_id, jo_simple_survey
 * and submitted_rate feed the filter and the submit request.
 */
package com.galvitia.c2c.VacantPossession;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the tabs, the ten rating stars, the submit button and
 * the loading overlay, and it is the ZRService callback for all three requests, so onClick and
 * onTaskDone each branch on a view id or an endpoint key.
 */
public class SurveyMainActivity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {
    /**
     * The application object cast to AppDelegate; it supplies TOKEN, LINK, APP and the function
     * helper that handles the cache, connectivity checks, dates and dialogs.
     */
    private AppDelegate mainDelegate = null;
    private RelativeLayout rl_Loading;
    private EditText et_search;
    private ListView list_survey;
    private Adapter adapter;
    /**
     * jsonArrayDATA holds every submission of the matched property whatever its status; jsonArray
     * holds the filtered subset that the Adapter reads at call time; jsonArray_simple_survey holds
     * the property's survey definitions, of which only index 0 is used.
     */
    private JSONArray jsonArrayDATA = new JSONArray(),jsonArray_simple_survey, jsonArray;
    private TextView tv_submitted, tv_pending, tv_nodata;

    /**
     * Selects the tab: false keeps rows whose lowercased status is not "submitted", true keeps
     * only the submitted ones. It starts false, so the pending rows show first.
     */
    private boolean isSubmitted = false;
    private SwipeRefreshLayout swipeView;
    /**
     * The property id of the submission entry that matched the first user group; it stays "" until
     * a match is found, and it selects the unit list and the survey definition and is sent with
     * each submit.
     */
    private String p_ID = "";
    private Button btn_add, btn_add_all;
    private Spinner spiner_unit;
    /**
     * jo_unit_id maps each spinner label (unit_number) to its property_unit_id and is rebuilt on
     * every processData run; jo_simple_survey is the survey definition whose fields the submit
     * request echoes back.
     */
    private JSONObject jo_unit_id, jo_simple_survey;
    private LinearLayout ll_remark, ll_rating;
    private boolean hasRemark;
    private ImageView img_rate1, img_rate2, img_rate3, img_rate4, img_rate5, img_rate6, img_rate7, img_rate8, img_rate9, img_rate10;
    private TextView tv_question, tv_submit;
    private EditText et_remarks;
    /**
     * The chosen rating as the text "n.0" for star n, from "1.0" to "10.0"; init sets it to "1.0"
     * by simulating a tap on the first star.
     */
    private String submitted_rate = "";
    /**
     * The spinner's entries; index 0 is always the blank entry, which tv_submit reads as "no unit
     * chosen". With units A-1 and B-2 it becomes {"", "A-1", "B-2"}.
     */
    private String[] Unit_array = {""};
    private ImageView img_Back;
    /**
     * The watcher added by the last processData run is kept so the next run can remove it; without
     * that, each rebuild would stack one more watcher and a single keystroke would filter the list
     * several times.
     */
    private TextWatcher searchWatcher;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Standard lifecycle start; the layout must be set before init looks up its views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_main);
        mainDelegate = (AppDelegate) getApplication();
        // Stores this activity on the shared delegate before any view setup or request runs.
        mainDelegate.activity = this;
        init();
    }

    @Override
    protected void onResume() {
        // Runs on first show and again on each return to the screen.
        super.onResume();
        // Refetches submissions quietly whenever the screen comes back while online; no overlay is
        // shown, and the reply's dismissLoading has nothing to hide.
        if (mainDelegate.function.isConnect(this))
            request_simple_survey_submission();
    }

    /**
     * Finds the views, wires the listeners, resets the rating and remark inputs, then runs
     * processData. It runs from onCreate and again whenever the rating panel is tapped, so every
     * view lookup and listener assignment is repeated each time.
     */
    private void init() {
        // Logs a screen event with the section and screen names.
        mainDelegate.sendFirebaseLogEvent("Vacant Possession","Survey Main");

        rl_Loading = findViewById(R.id.rl_Loading);
        // The overlay gets a click listener, and onClick has no case for it, so taps on the
        // overlay are consumed and do not reach the views underneath.
        rl_Loading.setOnClickListener(this);


        tv_question = findViewById(R.id.tv_question);
        tv_submit = findViewById(R.id.tv_submit);
        tv_submit.setOnClickListener(this);
        et_remarks = findViewById(R.id.et_remarks);
        // Clears the remark text, which also wipes a half-typed remark when the rating panel
        // re-runs init.
        et_remarks.setText("");

        img_rate1 = findViewById(R.id.img_rate1);
        img_rate2 = findViewById(R.id.img_rate2);
        img_rate3 = findViewById(R.id.img_rate3);
        img_rate4 = findViewById(R.id.img_rate4);
        img_rate5 = findViewById(R.id.img_rate5);
        img_rate6 = findViewById(R.id.img_rate6);
        img_rate7 = findViewById(R.id.img_rate7);
        img_rate8 = findViewById(R.id.img_rate8);
        img_rate9 = findViewById(R.id.img_rate9);
        img_rate10 = findViewById(R.id.img_rate10);


        // Every star routes to onClick, where its case fills the stars up to the tapped one and
        // sets submitted_rate.
        img_rate1.setOnClickListener(this);
        img_rate2.setOnClickListener(this);
        img_rate3.setOnClickListener(this);
        img_rate4.setOnClickListener(this);
        img_rate5.setOnClickListener(this);
        img_rate6.setOnClickListener(this);
        img_rate7.setOnClickListener(this);
        img_rate8.setOnClickListener(this);
        img_rate9.setOnClickListener(this);
        img_rate10.setOnClickListener(this);
        // Runs the img_rate1 case of onClick, so submitted_rate becomes "1.0" before the user taps
        // a star.
        img_rate1.callOnClick();
        // Redraws the first star as outlined after the simulated tap, so no star looks filled
        // while the rate is already "1.0".
        img_rate1.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
        ll_remark = findViewById(R.id.ll_remark);
        ll_rating = findViewById(R.id.ll_rating);
        // Tapping the rating panel hides it and re-runs init, which resets the rate to "1.0",
        // clears the remark and rebuilds the list from the cache.
        ll_rating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_rating.setVisibility(View.GONE);
                init();
            }
        });
        btn_add = findViewById(R.id.btn_add);
        // Opens the rating panel; it closes again on a tap or after a successful submit in
        // onTaskDone.
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_rating.setVisibility(View.VISIBLE);
            }
        });
        btn_add_all = findViewById(R.id.btn_add_all);

        spiner_unit = findViewById(R.id.spiner_unit);


        tv_submitted = findViewById(R.id.tv_submitted);
        tv_submitted.setOnClickListener(this);
        tv_pending = findViewById(R.id.tv_pending);
        tv_pending.setOnClickListener(this);
        et_search = findViewById(R.id.et_search);
        tv_nodata = findViewById(R.id.tv_nodata);
        img_Back = findViewById(R.id.img_Back);
        list_survey = findViewById(R.id.list_survey);
        // Builds whose APP value is anything other than "COMMUDESK" show a different back-arrow
        // image.
        if (!mainDelegate.APP.equals("COMMUDESK"))
            img_Back.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.dark_back_btn2x));
        img_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Plays the slide-right animation pair as the activity closes.
                overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
            }
        });

        swipeView = findViewById(R.id.swipeView);
        // Pull to refresh refetches submissions when online. When offline, no request is sent and
        // no reply will ever call dismissLoading, so the spinner is stopped here.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (mainDelegate.function.isConnect(SurveyMainActivity.this))
                    request_simple_survey_submission();
                else {
                    mainDelegate.function.noConnection(SurveyMainActivity.this, 2);
                    if (swipeView != null && swipeView.isRefreshing())
                        swipeView.setRefreshing(false);
                }
            }
        });
        processData();
    }

    /**
     * Rebuilds the screen from the cache. If there is no submissions cache it either fetches the
     * data, and the reply calls this method again, or reports no connection and leaves the screen
     * unchanged. A JSONException at any step skips all the steps after it, leaving the views from
     * the last run in place.
     */
    private void processData() {
        // Resets the unit map first so units from an earlier run or another property cannot
        // survive into this one.
        jo_unit_id = new JSONObject();
        String str_data = mainDelegate.function.getData("SIMPLE_SURVEY_SUBMISSION");

        // An empty cache means nothing has been fetched yet; the overlay shows until onTaskDone or
        // onError dismisses it.
        if (str_data.equals("")) {
            if (mainDelegate.function.isConnect(this)) {
                showLoading();
                request_simple_survey_submission();
            } else {
                mainDelegate.function.noConnection(this, 2);
                return;
            }
        } else {
            try {
                JSONArray ja_Expense = new JSONArray(str_data);

                // Only the first user group's property_id is used; an empty USER_GROUPS array
                // makes getJSONObject(0) throw, and the catch at the end skips the rest.
                JSONArray ja_USER_GROUPS = new JSONArray(mainDelegate.function.getData("USER_GROUPS"));
                // The first entry with a matching property_id wins. If none matches, p_ID and
                // jsonArrayDATA keep their earlier values, which start as "" and an empty array.
                for (int i = 0; i < ja_Expense.length(); i++) {
                    if (ja_Expense.getJSONObject(i).getString("property_id").equals(ja_USER_GROUPS.getJSONObject(0).getString("property_id"))) {
                        p_ID = ja_USER_GROUPS.getJSONObject(0).getString("property_id");
                        jsonArrayDATA = ja_Expense.getJSONObject(i).getJSONArray("simple_survey_submissions");
                        break;
                    }
                }

                String str_data_Unit = mainDelegate.function.getData("LOOKUP");
                JSONObject jo_Unit = new JSONObject(str_data_Unit);
                JSONArray ja_Unit_id = jo_Unit.getJSONObject("Data").getJSONArray("property_unit_list");
                JSONArray ja_Unit = new JSONArray();

                // Builds the spinner labels and the unit map for p_ID. With units [{unit_number
                // "A-1", property_unit_id "7"}], Unit_array becomes {"", "A-1"} and jo_unit_id
                // becomes {"A-1": "7"}. If no property matches, Unit_array keeps its earlier
                // contents.
                for (int i = 0; i < ja_Unit_id.length(); i++) {
                    if (ja_Unit_id.getJSONObject(i).getString("property_id").equals(p_ID)) {
                        ja_Unit = ja_Unit_id.getJSONObject(i).getJSONArray("property_units");
                        // One extra slot so index 0 can hold the blank entry and each unit j lands
                        // at index j + 1.
                        Unit_array = new String[ja_Unit.length() + 1];
                        Unit_array[0] = "";

                        for (int j = 0; j < ja_Unit.length(); j++) {
                            Unit_array[0] = "";
                            Unit_array[j + 1] = ja_Unit.getJSONObject(j).getString("unit_number");
                            // Units that share a unit_number keep only the last property_unit_id,
                            // because put replaces the earlier value.
                            jo_unit_id.put(ja_Unit.getJSONObject(j).getString("unit_number"), ja_Unit.getJSONObject(j).getString("property_unit_id"));
                        }
                        break;
                    }
                }

                // This local adapter is the spinner's and hides the list adapter field of the same
                // name. Setting it moves the selection back to the first item, the blank entry, on
                // every rebuild.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, Unit_array);
                spiner_unit.setAdapter(adapter);

                JSONArray jsonArrayData = new JSONArray();
                String survey_data = mainDelegate.function.getData("SIMPLE_SURVEY");
                JSONArray survey = new JSONArray(survey_data);
                jsonArray_simple_survey = new JSONArray();
                // Finds the survey definitions for p_ID; if none match, the array stays empty,
                // getJSONObject(0) below throws, and the list is not rebuilt.
                for (int i = 0; i < survey.length(); i++) {
                    if (survey.getJSONObject(i).getString("property_id").equals(p_ID)) {
                        jsonArray_simple_survey = survey.getJSONObject(i).getJSONArray("simple_survey");
                        break;
                    }
                }
                jo_simple_survey = jsonArray_simple_survey.getJSONObject(0);
                tv_question.setText(jo_simple_survey.getString("question"));
                // The max_rate text decides how many stars are visible; "5.0", for example, shows
                // stars 1 to 5 and hides 6 to 10.
                showRatingStar(jsonArray_simple_survey.getJSONObject(0).getString("max_rate"));
                // Only the exact text "1" shows the remark box; any other value hides it.
                if (jsonArray_simple_survey.getJSONObject(0).getString("hasRemark").equals("1")) {
                    hasRemark = true;
                    ll_remark.setVisibility(View.VISIBLE);
                } else {
                    hasRemark = false;
                    ll_remark.setVisibility(View.GONE);
                }


                // Keeps the rows of the current tab. A status of "Submitted" lowercases to
                // "submitted" and gives true, so it stays only when isSubmitted is true.
                // "pending", or any other value, gives false and stays only on the pending tab.
                for (int i = 0; i < jsonArrayDATA.length(); i++) {
                    JSONObject jo_tmp = jsonArrayDATA.getJSONObject(i);
                    boolean status = jo_tmp.getString("status").toLowerCase().equals("submitted");
                    if (status == isSubmitted) {
                        jsonArrayData.put(jo_tmp);
                    }
                }
                jsonArray = jsonArrayData;
                // A new Adapter without highlight text shows the whole tab; any text still in the
                // search box is not applied again here.
                this.adapter = new Adapter();
                list_survey.setAdapter(this.adapter);

                // Shows the empty-state label when the tab has no rows.
                if (this.adapter.getCount() != 0)
                    tv_nodata.setVisibility(View.GONE);
                else
                    tv_nodata.setVisibility(View.VISIBLE);

                // Allows pull to refresh only while the list is scrolled fully to the top. Without
                // this, an upward scroll inside the list would start a refresh.
                list_survey.setOnScrollListener(new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {
                        // An empty list counts as being at the top, so refresh stays enabled when
                        // there are no rows.
                        int topRowVerticalPosition = list_survey == null || list_survey.getChildCount() == 0 ? 0 : list_survey.getChildAt(0).getTop();
                        swipeView.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
                    }
                });
                // Idle look: a search icon on the left, and the white resource in the right slot
                // where afterTextChanged later puts the clear icon.
                et_search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_black_18dp, 0, R.color.white, 0);
                // Tapping the right-hand drawable clears the search text
                et_search.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Index 2 of getCompoundDrawables is the right-hand drawable, in left,
                        // top, right, bottom order. Only ACTION_DOWN is checked, and returning
                        // true consumes that touch.
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                            if (event.getRawX() >= (et_search.getRight() - et_search.getCompoundDrawables()[2].getBounds().width())) {
                                // Clearing the text fires afterTextChanged with "", which restores
                                // the idle icon and rebuilds the list through processData.
                                et_search.setText("");
                                return true;
                            }
                        // Touches outside the right drawable are passed on, so the field still
                        // focuses and places the cursor normally.
                        return false;
                    }
                });
                // Removes the watcher from the previous run before adding a new one, so only one
                // watcher filters the list.
                if (searchWatcher != null)
                    et_search.removeTextChangedListener(searchWatcher);
                et_search.addTextChangedListener(searchWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Once text changes, the right slot shows the clear icon that the touch
                        // listener above responds to.
                        et_search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_black_18dp, 0, R.drawable.ic_highlight_off_black_18dp, 0);
                        try {
                            JSONArray jsonArrayData = new JSONArray();

                            // Each keystroke filters again from jsonArrayDATA rather than from the
                            // last result, so deleting characters brings back rows that an
                            // earlier, longer query had dropped.
                            for (int i = 0; i < jsonArrayDATA.length(); i++) {
                                JSONObject jo_tmp = jsonArrayDATA.getJSONObject(i);
                                boolean status = jo_tmp.getString("status").toLowerCase().equals("submitted");
                                if (status == isSubmitted) {
                                    jsonArrayData.put(jo_tmp);
                                }
                            }
                            jsonArray = jsonArrayData;
                            JSONArray jsonArrayData1 = new JSONArray();
                            for (int j = 0; j < jsonArray.length(); j++) {
                                // Each row is copied by a round trip through its JSON text before
                                // the test. A row stays when submitted_for_name contains the
                                // query, ignoring case: "b1" matches "Block B1-02". Rows without
                                // that key are dropped.
                                JSONObject jsonObjectData = new JSONObject(jsonArray.getJSONObject(j).toString());

                                if (jsonObjectData.has("submitted_for_name")
                                        && jsonObjectData.getString("submitted_for_name").toLowerCase().contains(s.toString().toLowerCase()))
                                    jsonArrayData1.put(jsonObjectData);
                            }
                            jsonArray = jsonArrayData1;
                            // The query is passed to the Adapter so getView can highlight it
                            // inside each unit name.
                            SurveyMainActivity.this.adapter = new Adapter(s.toString());
                            if (SurveyMainActivity.this.adapter.getCount() != 0)
                                tv_nodata.setVisibility(View.GONE);
                            else
                                tv_nodata.setVisibility(View.VISIBLE);
                            list_survey.setAdapter(SurveyMainActivity.this.adapter);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // When the box is emptied, processData runs after the filtered list was
                        // set above, so its unfiltered rebuild is what remains on screen, and it
                        // replaces this watcher with a fresh one.
                        if (s.toString().equals("")) {
                            et_search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_black_18dp, 0, R.color.white, 0);
                            processData();
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches every submission of the logged-in user. The reply comes to onTaskDone under this
     * endpoint key and runs processData. With no token it sends nothing and only clears the
     * loading indicators.
     */
    private void request_simple_survey_submission() {
        if (!mainDelegate.TOKEN.equals(""))
            try {
                JSONObject jo_Param = new JSONObject();
                jo_Param.put("api_token", mainDelegate.TOKEN);

                // The endpoint key comes from htAppInfo; onTaskDone compares the reply's key
                // against the same entry to route it.
                ZRService zr = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("SIMPLE_SURVEY_SUBMISSION").toString(),
                        jo_Param, this);
                zr.execute();
            } catch (Exception e) {
                // Any failure while building the request, including a missing htAppInfo entry, is
                // only printed, and any loading indicator that is showing stays up.
                e.printStackTrace();
            }
        else
            dismissLoading();
    }

    /**
     * Fetches the survey definitions. onTaskDone calls it right after a successful submissions
     * reply, and its own reply caches the definitions and runs processData again.
     */
    private void request_simple_survey() {
        if (!mainDelegate.TOKEN.equals(""))
            try {
                JSONObject jo_Param = new JSONObject();
                jo_Param.put("api_token", mainDelegate.TOKEN);

                ZRService zr = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("SIMPLE_SURVEY").toString(),
                        jo_Param, this);
                zr.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
    /**
     * Sends one rating for the unit chosen in the spinner. Most fields are copied from
     * jo_simple_survey, so processData must have found a definition first. The spinner text must
     * be a key in jo_unit_id; the tv_submit check rules out the blank entry.
     */
    private void request_submit_simple_survey() {
        if (!mainDelegate.TOKEN.equals(""))
            try {
                JSONObject jo_Param = new JSONObject();
                jo_Param.put("api_token", mainDelegate.TOKEN);
                jo_Param.put("property_id", p_ID);
                jo_Param.put("reference_no", jo_simple_survey.getString("reference_no"));
                jo_Param.put("module", jo_simple_survey.getString("module"));
                jo_Param.put("category", jo_simple_survey.getString("category"));
                jo_Param.put("question", jo_simple_survey.getString("question"));
                // The value of the last star tapped, or "1.0" if init's default still stands.
                jo_Param.put("submitted_rate", submitted_rate);
                jo_Param.put("max_rate", jo_simple_survey.getString("max_rate"));
                jo_Param.put("hasRemark", jo_simple_survey.getString("hasRemark"));
                // Sends whatever the remark box holds, even when hasRemark hides that box.
                jo_Param.put("remark", et_remarks.getText().toString());
                jo_Param.put("submitted_for_type", "property_unit");
                // Looks up the unit's property_unit_id by its spinner label; a label missing from
                // the map throws, and the catch below handles it.
                jo_Param.put("submitted_for_id", jo_unit_id.getString(spiner_unit.getSelectedItem().toString()));

                ZRService zr = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("SUBMIT_SIMPLE_SURVEY").toString(),
                        jo_Param, this);
                zr.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }


    @Override
    public void onClick(View v) {
        // One switch handles the two tabs, the ten stars and the submit button; any other id, such
        // as the loading overlay's, does nothing.
        switch (v.getId()) {
            // Submitted tab: it restyles both tab buttons, then sets isSubmitted before
            // processData so that the rebuild filters with the new value.
            case R.id.tv_submitted:
                mainDelegate.function.setTextColor(this, tv_submitted, R.color.white);
                tv_submitted.setBackground(getResources().getDrawable(R.drawable.btn_corner_right_selected));
                mainDelegate.function.setTextColor(this, tv_pending, R.color.colorPrimary1);
                tv_pending.setBackground(getResources().getDrawable(R.drawable.btn_corner_left));
                isSubmitted = true;
                processData();

                // Checks the adapter that processData has just rebuilt for this tab.
                if (adapter.getCount() != 0)
                    tv_nodata.setVisibility(View.GONE);
                else
                    tv_nodata.setVisibility(View.VISIBLE);

                // setBackground can take padding from the new drawable, so the padding and text
                // size of both tabs are set again afterwards.
                tv_pending.setPadding(16,16,16,16);
                tv_pending.setTextSize(16);
                tv_submitted.setPadding(16,16,16,16);
                tv_submitted.setTextSize(16);
                break;

            // Pending tab: the mirror of the submitted case. processData already updates the
            // empty-state label here.
            case R.id.tv_pending:
                mainDelegate.function.setTextColor(this, tv_pending, R.color.white);
                tv_pending.setBackground(getResources().getDrawable(R.drawable.btn_corner_left_selected));
                mainDelegate.function.setTextColor(this, tv_submitted, R.color.colorPrimary1);
                tv_submitted.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));
                isSubmitted = false;
                processData();

                tv_pending.setPadding(16,16,16,16);
                tv_pending.setTextSize(16);
                tv_submitted.setPadding(16,16,16,16);
                tv_submitted.setTextSize(16);
                break;
            // Star n fills stars 1 to n, outlines the rest and sets submitted_rate to "n.0".
            // Tapping star 3, for example, fills 1 to 3, outlines 4 to 10 and stores "3.0".
            case R.id.img_rate1:
                img_rate1.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate2.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate3.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate4.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate5.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate6.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate7.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate8.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate9.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate10.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));

                // This is also the default that init's simulated tap sets.
                submitted_rate = "1.0";
                break;
            case R.id.img_rate2:
                img_rate1.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate2.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate3.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate4.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate5.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate6.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate7.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate8.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate9.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate10.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                submitted_rate = "2.0";
                break;
            case R.id.img_rate3:
                img_rate1.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate2.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate3.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate4.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate5.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate6.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate7.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate8.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate9.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate10.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                submitted_rate = "3.0";
                break;
            case R.id.img_rate4:
                img_rate1.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate2.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate3.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate4.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate5.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate6.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate7.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate8.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate9.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate10.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                submitted_rate = "4.0";
                break;
            case R.id.img_rate5:
                img_rate1.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate2.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate3.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate4.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate5.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate6.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate7.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate8.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate9.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate10.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                submitted_rate = "5.0";
                break;
            case R.id.img_rate6:
                img_rate1.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate2.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate3.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate4.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate5.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate6.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate7.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate8.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate9.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate10.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                submitted_rate = "6.0";
                break;
            case R.id.img_rate7:
                img_rate1.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate2.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate3.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate4.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate5.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate6.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate7.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate8.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate9.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate10.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                submitted_rate = "7.0";
                break;
            case R.id.img_rate8:
                img_rate1.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate2.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate3.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate4.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate5.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate6.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate7.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate8.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate9.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                img_rate10.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                submitted_rate = "8.0";
                break;
            case R.id.img_rate9:
                img_rate1.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate2.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate3.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate4.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate5.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate6.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate7.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate8.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate9.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate10.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar_outlined));
                submitted_rate = "9.0";
                break;
            case R.id.img_rate10:
                img_rate1.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate2.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate3.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate4.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate5.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate6.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate7.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate8.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate9.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                img_rate10.setImageDrawable(getResources().getDrawable(R.drawable.ratingstar));
                // The top value; showRatingStar makes this star visible only when max_rate is
                // "10.0".
                submitted_rate = "10.0";
                break;
            // The spinner's blank first entry means no unit is chosen, so an alert is shown and no
            // request is sent.
            case R.id.tv_submit:
                    if (spiner_unit.getSelectedItem().toString().equals("")) {
                        mainDelegate.alertDialog(this, "Unit cannot be empty.");

                    } else {
                        // The overlay shows until onTaskDone or onError calls dismissLoading.
                        showLoading();
                        request_submit_simple_survey();
                    }
                break;
        }
    }

    /**
     * Shows as many stars as max_rate names and hides the others. The match is on the exact text,
     * so values such as "5" or "5.00" match no case and leave every star's visibility as it was.
     */
    private void showRatingStar(String max_rate) {
        switch (max_rate) {
            case "1.0":
                img_rate1.setVisibility(View.VISIBLE);
                img_rate2.setVisibility(View.GONE);
                img_rate3.setVisibility(View.GONE);
                img_rate4.setVisibility(View.GONE);
                img_rate5.setVisibility(View.GONE);
                img_rate6.setVisibility(View.GONE);
                img_rate7.setVisibility(View.GONE);
                img_rate8.setVisibility(View.GONE);
                img_rate9.setVisibility(View.GONE);
                img_rate10.setVisibility(View.GONE);

                break;
            case "2.0":
                img_rate1.setVisibility(View.VISIBLE);
                img_rate2.setVisibility(View.VISIBLE);
                img_rate3.setVisibility(View.GONE);
                img_rate4.setVisibility(View.GONE);
                img_rate5.setVisibility(View.GONE);
                img_rate6.setVisibility(View.GONE);
                img_rate7.setVisibility(View.GONE);
                img_rate8.setVisibility(View.GONE);
                img_rate9.setVisibility(View.GONE);
                img_rate10.setVisibility(View.GONE);
                break;
            case "3.0":
                img_rate1.setVisibility(View.VISIBLE);
                img_rate2.setVisibility(View.VISIBLE);
                img_rate3.setVisibility(View.VISIBLE);
                img_rate4.setVisibility(View.GONE);
                img_rate5.setVisibility(View.GONE);
                img_rate6.setVisibility(View.GONE);
                img_rate7.setVisibility(View.GONE);
                img_rate8.setVisibility(View.GONE);
                img_rate9.setVisibility(View.GONE);
                img_rate10.setVisibility(View.GONE);
                break;
            case "4.0":
                img_rate1.setVisibility(View.VISIBLE);
                img_rate2.setVisibility(View.VISIBLE);
                img_rate3.setVisibility(View.VISIBLE);
                img_rate4.setVisibility(View.VISIBLE);
                img_rate5.setVisibility(View.GONE);
                img_rate6.setVisibility(View.GONE);
                img_rate7.setVisibility(View.GONE);
                img_rate8.setVisibility(View.GONE);
                img_rate9.setVisibility(View.GONE);
                img_rate10.setVisibility(View.GONE);
                break;
            case "5.0":
                img_rate1.setVisibility(View.VISIBLE);
                img_rate2.setVisibility(View.VISIBLE);
                img_rate3.setVisibility(View.VISIBLE);
                img_rate4.setVisibility(View.VISIBLE);
                img_rate5.setVisibility(View.VISIBLE);
                img_rate6.setVisibility(View.GONE);
                img_rate7.setVisibility(View.GONE);
                img_rate8.setVisibility(View.GONE);
                img_rate9.setVisibility(View.GONE);
                img_rate10.setVisibility(View.GONE);
                break;
            case "6.0":
                img_rate1.setVisibility(View.VISIBLE);
                img_rate2.setVisibility(View.VISIBLE);
                img_rate3.setVisibility(View.VISIBLE);
                img_rate4.setVisibility(View.VISIBLE);
                img_rate5.setVisibility(View.VISIBLE);
                img_rate6.setVisibility(View.VISIBLE);
                img_rate7.setVisibility(View.GONE);
                img_rate8.setVisibility(View.GONE);
                img_rate9.setVisibility(View.GONE);
                img_rate10.setVisibility(View.GONE);
                break;
            case "7.0":
                img_rate1.setVisibility(View.VISIBLE);
                img_rate2.setVisibility(View.VISIBLE);
                img_rate3.setVisibility(View.VISIBLE);
                img_rate4.setVisibility(View.VISIBLE);
                img_rate5.setVisibility(View.VISIBLE);
                img_rate6.setVisibility(View.VISIBLE);
                img_rate7.setVisibility(View.VISIBLE);
                img_rate8.setVisibility(View.GONE);
                img_rate9.setVisibility(View.GONE);
                img_rate10.setVisibility(View.GONE);
                break;
            case "8.0":
                img_rate1.setVisibility(View.VISIBLE);
                img_rate2.setVisibility(View.VISIBLE);
                img_rate3.setVisibility(View.VISIBLE);
                img_rate4.setVisibility(View.VISIBLE);
                img_rate5.setVisibility(View.VISIBLE);
                img_rate6.setVisibility(View.VISIBLE);
                img_rate7.setVisibility(View.VISIBLE);
                img_rate8.setVisibility(View.VISIBLE);
                img_rate9.setVisibility(View.GONE);
                img_rate10.setVisibility(View.GONE);
                break;
            case "9.0":
                img_rate1.setVisibility(View.VISIBLE);
                img_rate2.setVisibility(View.VISIBLE);
                img_rate3.setVisibility(View.VISIBLE);
                img_rate4.setVisibility(View.VISIBLE);
                img_rate5.setVisibility(View.VISIBLE);
                img_rate6.setVisibility(View.VISIBLE);
                img_rate7.setVisibility(View.VISIBLE);
                img_rate8.setVisibility(View.VISIBLE);
                img_rate9.setVisibility(View.VISIBLE);
                img_rate10.setVisibility(View.GONE);
                break;
            case "10.0":
                img_rate1.setVisibility(View.VISIBLE);
                img_rate2.setVisibility(View.VISIBLE);
                img_rate3.setVisibility(View.VISIBLE);
                img_rate4.setVisibility(View.VISIBLE);
                img_rate5.setVisibility(View.VISIBLE);
                img_rate6.setVisibility(View.VISIBLE);
                img_rate7.setVisibility(View.VISIBLE);
                img_rate8.setVisibility(View.VISIBLE);
                img_rate9.setVisibility(View.VISIBLE);
                img_rate10.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onTaskDone(String key, String response) {
        try {
            dismissLoading();

            // The reply is parsed once to check its keys and again below to read it; parse errors
            // fall to the catch at the end.
            JSONObject jObjData1 = new JSONObject(response);
            if (!jObjData1.has("noprocess") && jObjData1.has("Data")) {
                JSONObject jo_root = new JSONObject(response);
                if (jo_root.has("AppData")) {
                    JSONObject jo_appData = new JSONObject(jo_root.getString("AppData"));
                    // Error codes "22", "401" and "21" are treated as an ended session: the
                    // CCP_LOGIN cache is cleared, a message is shown, and pressing OK logs the
                    // user out.
                    if (jo_appData.has("error_code"))
                        if (jo_appData.get("error_code").toString().length() > 0)
                            if (jo_appData.get("error_code").toString().equals("22")
                                    || jo_appData.get("error_code").toString().equals("401")
                                    || jo_appData.get("error_code").toString().equals("21")) {
                                mainDelegate.function.updateData("CCP_LOGIN", "");

                                    // The message field holds a JSON array as text, and only its
                                    // first element is shown. If it is missing or empty, the
                                    // Session_Expired string is used instead.
                                    JSONArray array_message = new JSONArray(jo_appData.optString("message", "[]"));
                                    String msg = "";
                                    if (array_message.length() > 0)
                                        msg = array_message.get(0).toString();
                                    if (msg.equals("")) {
                                        msg = getString(
                                                R.string.Session_Expired);
                                    }

                                    mainDelegate.alertDialog1(this, "Alert", msg, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            mainDelegate.processLogout(null, SurveyMainActivity.this);
                                        }
                                    });
                                // Returning here stops the endpoint branches below from acting on
                                // a reply from an ended session.
                                return;
                            }
                }

                // Compares the reply key against the same htAppInfo entries the request methods
                // used, so each reply reaches only its own branch.
                if (key.equals(mainDelegate.function.htAppInfo.get("SIMPLE_SURVEY_SUBMISSION").toString())) {
                    JSONObject jo_root_submission = new JSONObject(response);
                    if (jo_root_submission.has("AppData")) {
                        JSONObject jo_appData = new JSONObject(jo_root_submission.get("AppData").toString());
                        if (jo_appData.has("status")) {
                            if (jo_appData.get("status").toString().equals("success")) {
                                // The fresh submissions are cached before processData reads that
                                // cache back, so this order matters. processData reads the
                                // SIMPLE_SURVEY cache as it was; request_simple_survey's reply
                                // replaces it and runs processData again to redraw the list.
                                mainDelegate.function.updateData("SIMPLE_SURVEY_SUBMISSION", jo_root_submission.get("Data").toString());
                                processData();
                                request_simple_survey();
                            } else {
                                // A failed status shows the first server message; a reply without
                                // a message shows nothing.
                                if (jo_appData.has("message")) {
                                    JSONArray array_message = new JSONArray(jo_appData.get("message").toString());
                                    String msg = "";
                                    if (array_message.length() > 0)
                                        msg = array_message.get(0).toString();
                                    mainDelegate.alertDialog(this, msg);
                                }
                            }
                        }
                    }
                }
                else  if (key.equals(mainDelegate.function.htAppInfo.get("SIMPLE_SURVEY").toString())) {
                    JSONObject jo_root_survey = new JSONObject(response);
                    if (jo_root_survey.has("AppData")) {
                        JSONObject jo_appData = new JSONObject(jo_root_survey.get("AppData").toString());
                        if (jo_appData.has("status")) {
                            if (jo_appData.get("status").toString().equals("success")) {
                                mainDelegate.function.updateData("SIMPLE_SURVEY", jo_root_survey.get("Data").toString());
                                processData();
                            } else {
                                if (jo_appData.has("message")) {
                                    JSONArray array_message = new JSONArray(jo_appData.get("message").toString());
                                    String msg = "";
                                    if (array_message.length() > 0)
                                        msg = array_message.get(0).toString();
                                    mainDelegate.alertDialog(this, msg);
                                }
                            }
                        }
                    }
                }
                else if (key.equals(mainDelegate.function.htAppInfo.get("SUBMIT_SIMPLE_SURVEY").toString())) {
                    JSONObject jo_root_submit = new JSONObject(response);
                    if (jo_root_submit.has("AppData")) {
                        JSONObject jo_appData = new JSONObject(jo_root_submit.get("AppData").toString());
                        if (jo_appData.has("status")) {
                            if (jo_appData.get("status").toString().equals("success")) {
                                ll_rating.setVisibility(View.GONE);
                                if (mainDelegate.function.isConnect(SurveyMainActivity.this)) {
                                    if (swipeView != null && !swipeView.isRefreshing())
                                        swipeView.setRefreshing(true);
                                    request_simple_survey_submission();
                                }
                            } else {
                                if (jo_appData.has("message")) {
                                    JSONArray array_message = new JSONArray(jo_appData.get("message").toString());
                                    String msg = "";
                                    if (array_message.length() > 0)
                                        msg = array_message.get(0).toString();
                                    mainDelegate.alertDialog(this, msg);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a reply that is not JSON, is printed, the loading indicators
            // are cleared, and the exception text is shown to the user.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(SurveyMainActivity.this, e.toString());
        }
    }

    @Override
    public void onError(String key, String error_code) {
        dismissLoading();
        if (error_code.equals("500"))
            mainDelegate.alertDialog(SurveyMainActivity.this, getString(R.string.CONNECTION_ERROR3));
        else
            mainDelegate.alertDialog(SurveyMainActivity.this, getString(R.string.CONNECTION_ERROR1));
    }

    /**
     * Shows the blocking overlay only if it is hidden.
     */
    private void showLoading() {
        if (rl_Loading.getVisibility() == View.GONE)
            rl_Loading.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the overlay and stops the pull-to-refresh spinner, so one call ends both loading
     * indicators whichever one started the request.
     */
    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE)
            rl_Loading.setVisibility(View.GONE);
        if (swipeView != null && swipeView.isRefreshing())
            swipeView.setRefreshing(false);
    }

    /**
     * Holds the three text views of a list row. getView builds a new holder for every call and
     * does not store it on the row.
     */
    class ViewHolder {
        private TextView tv_date, tv_unit, tv_status;
    }

    /**
     * Builds list rows from the jsonArray field at call time, not from a copy, so the count and
     * rows follow whatever jsonArray holds when the list asks. An empty strHighlight means plain
     * text with no highlighting.
     */
    private class Adapter extends BaseAdapter {
        String strHighlight = "";

        Adapter() {
        }

        Adapter(String c) {
            strHighlight = c;
        }

        @Override
        public int getCount() {
            // The row count is the length of the current tab's filtered rows.
            return jsonArray.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; the row data is read from jsonArray in getView.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int i, View view, ViewGroup parent) {
            // Reuses a recycled row view when the list passes one in and inflates a new row only
            // when it does not.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_vp, null);
            }

            try {
                // Rows are read by position from jsonArray, so the list and jsonArray must always
                // be updated together, as processData and the search watcher do.
                JSONObject jo = jsonArray.getJSONObject(i);
                SurveyMainActivity.ViewHolder holder = new SurveyMainActivity.ViewHolder();
                holder.tv_date = view.findViewById(R.id.tv_date);
                holder.tv_unit = view.findViewById(R.id.tv_unit);
                holder.tv_status = view.findViewById(R.id.tv_status);
                if (strHighlight.equals("")) {
                    // Converts created_at from the pattern yyyy-MM-dd H:mm:ss into dd-MMM-yyyy
                    // H:mm a for display.
                    holder.tv_date.setText(mainDelegate.function.parseDate(jo.getString("created_at"), "yyyy-MM-dd H:mm:ss", "dd-MMM-yyyy H:mm a"));
                    holder.tv_unit.setText(jo.getString("submitted_for_name"));
                    String status = jo.getString("status");
                    // Capitalises the first letter of the status, so "pending" shows as "Pending".
                    holder.tv_status.setText(status.substring(0,1).toUpperCase() + status.substring(1));
                } else {
                    // Highlight branch: date and status are filled as above, but the unit name
                    // goes through richTextColor with the query and the colour "#0000EE", and the
                    // result is parsed as HTML.
                    String USERNAME = jsonArray.getJSONObject(i).getString("submitted_for_name");
                    holder.tv_date.setText(mainDelegate.function.parseDate(jo.getString("created_at"), "yyyy-MM-dd H:mm:ss", "dd-MMM-yyyy H:mm a"));
                    String status = jo.getString("status");
                    holder.tv_status.setText(status.substring(0,1).toUpperCase() + status.substring(1));
                    // Highlight the search text inside the unit name
                    holder.tv_unit.setText(Html.fromHtml(mainDelegate.function.richTextColor(USERNAME, strHighlight, "#0000EE")));
                }
            } catch (JSONException e) {
                // A missing field stops filling this row, and the row is still returned with
                // whatever text was set before the failure.
                e.printStackTrace();
            }
            return view;
        }
    }
}
