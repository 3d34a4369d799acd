/*
 * Shows a list of property entries filtered by status, with three tabs for upcoming, on-going and
 * completed. The full list is kept as one JSON array string stored under "SKYPROPERTIES". On
 * creation it is filtered into jsonArray_Properties, or fetched through ZRService when nothing is
 * stored. Server replies arrive in onTaskDone, which filters the new array for display and stores
 * the unfiltered array for later. Switching tabs changes filterBy and filters the stored string
 * again without a network call. Pull-to-refresh and the load_SkyProperties_listing flag on
 * AppDelegate request a fresh copy. The adapter and the item click handler both index into
 * jsonArray_Properties by list position.
 */
package com.galvitia.c2c.SkyProperties;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.R;
import com.galvitia.c2c.Webview.Webview_Activity;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click, item-click and network-callback listener, so every reply from
 * requestSkyProperties comes back through onTaskDone or onError on this instance.
 */
public class SkyPropertiesActivity extends Fragment implements View.OnClickListener, ZRService.OnTaskDoneListener, AdapterView.OnItemClickListener {

    private View view;
    private AppDelegate mainDelegate = null;

    private TextView tv_nodata, tv_Upcoming, tv_Ongoing, tv_Completed;
    private ListView lv_SkyProperties;

    /**
     * Holds only the entries whose status matches filterBy, in server order, and is rebuilt on
     * every processData call; list positions map straight onto its indexes.
     */
    private JSONArray jsonArray_Properties = null;
    private PropertiesAdapter mAdapter = null;
    private SwipeRefreshLayout swipeView = null;

    private RelativeLayout rl_Loading = null;
    /**
     * Compared with each entry's status after lowercasing, so it must be one of "upcoming",
     * "on-going" or "completed"; the first load therefore shows only upcoming entries.
     */
    private String filterBy = "upcoming";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_skyproperties, container, false);
        // init reads both view and mainDelegate, so they are assigned before it runs.
        mainDelegate = (AppDelegate) getActivity().getApplication();
        mainDelegate.activity = getActivity();
        init();

        mainDelegate.sendAnalyticsTraker(getActivity(), "SkyProperties");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        //Load from outside
        if (mainDelegate.load_SkyProperties_listing && mainDelegate.function.isConnect(getActivity())) {
            showLoading();

            // The flag is cleared before the request so later resumes do not fetch again; when
            // offline it stays set and the fetch is retried on the next resume.
            mainDelegate.load_SkyProperties_listing = false;
            requestSkyProperties();
        }

        mainDelegate.sendFirebaseLogEvent("SkyProperties", "");
    }

    /**
     * Binds the views and listeners, then ends with checkData so the list is filled as soon as the
     * view is built.
     */
    private void init() {

        rl_Loading = view.findViewById(R.id.rl_Loading);
        rl_Loading.setOnClickListener(this);

        tv_nodata = view.findViewById(R.id.tv_nodata);
        tv_nodata.setTypeface(mainDelegate.getRegular());

        tv_Upcoming = view.findViewById(R.id.tv_Upcoming);
        tv_Upcoming.setTypeface(mainDelegate.getRegular());
        tv_Upcoming.setOnClickListener(this);

        tv_Ongoing = view.findViewById(R.id.tv_Ongoing);
        tv_Ongoing.setTypeface(mainDelegate.getRegular());
        tv_Ongoing.setOnClickListener(this);

        tv_Completed = view.findViewById(R.id.tv_Completed);
        tv_Completed.setTypeface(mainDelegate.getRegular());
        tv_Completed.setOnClickListener(this);

        lv_SkyProperties = view.findViewById(R.id.lv_SkyProperties);
        lv_SkyProperties.setOnItemClickListener(this);

        swipeView = view.findViewById(R.id.swipeView);
        // A refresh skips showLoading because the swipe spinner is the indicator; dismissLoading
        // stops it when the reply or error arrives, and the offline branch stops it at once.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mainDelegate.function.isConnect(getActivity())) {
                    requestSkyProperties();
                } else {
                    mainDelegate.function.noConnection(getActivity(), 2);

                    if (swipeView != null && swipeView.isRefreshing()) {
                        swipeView.setRefreshing(false);
                    }
                }
            }
        });

        checkData();
    }

    /**
     * Works cache first: once a non-empty array has been stored, tab switches only filter it
     * locally. With nothing stored and no connection, only the no-connection notice is shown and
     * the list is left as it was.
     */
    private void checkData() {
        String data = mainDelegate.function.getData("SKYPROPERTIES");
        if (data.equals("")) {
            if (mainDelegate.function.isConnect(getActivity())) {
                showLoading();
                requestSkyProperties();
            } else {
                mainDelegate.function.noConnection(getActivity(), 2);
            }

        } else {
            processData(data);
        }
    }

    /**
     * Example with filterBy "upcoming" and input
     * [{"status":"Upcoming"},{"status":"Completed"},{"name":"A"}]: the first entry is kept, the
     * second fails the match and the third has no status, so one row is shown.
     */
    private void processData(String str_Return) {
        if (str_Return != null && !str_Return.equals("")) {
            try {

                // Resetting first means a string that fails to parse gives an empty list, or the
                // entries read before the failing one if parsing breaks partway through.
                jsonArray_Properties = new JSONArray();
                JSONArray jsonArray_Temp = new JSONArray(str_Return);
                if (jsonArray_Temp.length() > 0) {
                    JSONObject obj = null;
                    for (int i = 0; i < jsonArray_Temp.length(); i++) {
                        // Each entry is parsed again from its string form, so the filtered array
                        // holds its own objects rather than the ones in the temporary array.
                        obj = new JSONObject(jsonArray_Temp.get(i).toString());
                        if (obj.has("status") && obj.get("status").toString().toLowerCase().equals(filterBy)) {
                            jsonArray_Properties.put(obj);
                        }
                    }

                } else {
                    jsonArray_Properties = new JSONArray();
                }

            } catch (Exception e) {
                e.printStackTrace();

            }
        } else {
            jsonArray_Properties = new JSONArray();
        }

        // The adapter is created once and reads jsonArray_Properties directly, so later calls only
        // need to notify it that the field has changed.
        if (mAdapter == null) {
            mAdapter = new PropertiesAdapter();
            lv_SkyProperties.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onClick(View v) {
        // Each tab restyles all three views so exactly one looks selected, then filters.
        // rl_Loading also uses this listener but has no case here, so a tap on it does nothing.
        switch (v.getId()) {
            case R.id.tv_Upcoming:
                tv_Upcoming.setBackground(getResources().getDrawable(R.drawable.btn_corner_left_selected));
                tv_Ongoing.setBackground(getResources().getDrawable(R.drawable.bg_border_leftright_primary));
                tv_Completed.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));

                mainDelegate.function.setTextColor(getActivity(), tv_Upcoming, R.color.white);
                mainDelegate.function.setTextColor(getActivity(), tv_Ongoing, R.color.colorPrimary1);
                mainDelegate.function.setTextColor(getActivity(), tv_Completed, R.color.colorPrimary1);

                clicktoFilter("upcoming");

                mainDelegate.sendFirebaseLogEvent("SkyProperties", "View Upcoming");

                break;
            case R.id.tv_Ongoing:
                tv_Upcoming.setBackground(getResources().getDrawable(R.drawable.btn_corner_left));
                tv_Ongoing.setBackground(getResources().getDrawable(R.drawable.bg_border_primary_selected));
                tv_Completed.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));

                mainDelegate.function.setTextColor(getActivity(), tv_Upcoming, R.color.colorPrimary1);
                mainDelegate.function.setTextColor(getActivity(), tv_Ongoing, R.color.white);
                mainDelegate.function.setTextColor(getActivity(), tv_Completed, R.color.colorPrimary1);

                clicktoFilter("on-going");

                mainDelegate.sendFirebaseLogEvent("SkyProperties", "View Ongoing");

                break;
            case R.id.tv_Completed:
                tv_Upcoming.setBackground(getResources().getDrawable(R.drawable.btn_corner_left));
                tv_Ongoing.setBackground(getResources().getDrawable(R.drawable.bg_border_leftright_primary));
                tv_Completed.setBackground(getResources().getDrawable(R.drawable.btn_corner_right_selected));

                mainDelegate.function.setTextColor(getActivity(), tv_Upcoming, R.color.colorPrimary1);
                mainDelegate.function.setTextColor(getActivity(), tv_Ongoing, R.color.colorPrimary1);
                mainDelegate.function.setTextColor(getActivity(), tv_Completed, R.color.white);

                clicktoFilter("completed");

                mainDelegate.sendFirebaseLogEvent("SkyProperties", "View Completed");

                break;
        }
    }

    /**
     * Tapping the tab that is already active returns early and avoids parsing again. Otherwise
     * checkData runs, which may still fetch if nothing has been stored yet.
     */
    private void clicktoFilter(String statusType){
        if(filterBy.equals(statusType)){
            return;
        }
        filterBy = statusType;
        checkData();
    }

    private class PropertiesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (jsonArray_Properties != null) {
                return jsonArray_Properties.length();
            }

            return 0;
        }

        @Override
        public Object getItem(int i) {
            // Returns the position rather than the entry; callers look the entry up in
            // jsonArray_Properties themselves.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no view to recycle; its child views are
            // cached in a ViewHolder on the tag so recycled rows skip findViewById.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
                        Activity.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_skyproperties, null);

                holder = new ViewHolder();
                holder.img_Properties = v.findViewById(R.id.img_Properties);
                holder.tv_Name = v.findViewById(R.id.tv_Name);
                holder.tv_Status = v.findViewById(R.id.tv_Status);

                holder.tv_Description = v.findViewById(R.id.tv_Description);

                holder.ll_VisitUs = v.findViewById(R.id.ll_VisitUs);
                v.setTag(holder);

            } else {
                holder = (ViewHolder) v.getTag();
            }

            if (holder != null) {

                try {

                    holder.tv_Name.setTypeface(mainDelegate.getSemibold());
                    holder.tv_Status.setTypeface(mainDelegate.getSemibold());

                    // The entry is parsed again from its string form on every bind.
                    JSONObject jsonObject = new JSONObject(jsonArray_Properties.get(position).toString());
                    if (jsonObject.has("name")) {
                        holder.tv_Name.setText(jsonObject.get("name").toString());
                    } else {
                        holder.tv_Name.setText("");
                    }

                    // Matching is case-insensitive. When status is absent, or is none of the three
                    // values, the background is not set, so a recycled row keeps the colour it
                    // showed before.
                    if (jsonObject.has("status")) {
                        if (jsonObject.get("status").toString().toUpperCase().equals("ON-GOING")) {
                            holder.tv_Status.setBackgroundColor(Color.parseColor("#33774F"));
                        } else if (jsonObject.get("status").toString().toUpperCase().equals("UPCOMING")) {
                            holder.tv_Status.setBackgroundColor(Color.parseColor("#00098B"));
                        } else if (jsonObject.get("status").toString().toUpperCase().equals("COMPLETED")) {
                            holder.tv_Status.setBackgroundColor(Color.parseColor("#C99268"));
                        }
                        holder.tv_Status.setText(jsonObject.get("status").toString().toUpperCase());
                    }

                    // Without an image key no download starts and the row's ImageView is left
                    // untouched.
                    if (jsonObject.has("image")) {
                        mainDelegate.function.download_Image(getActivity(), jsonObject.get("image").toString(), holder.img_Properties, R.drawable.placeholder);
                    }

                    if (jsonObject.has("description") && (jsonObject.get("description").toString().length() > 0)) {
                        // From API 24 the overload that takes a mode flag is used; older devices
                        // use the single-argument form, and both render the description as HTML.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            holder.tv_Description.setText(Html.fromHtml(jsonObject.get("description").toString(), Html.FROM_HTML_MODE_LEGACY));
                        } else {
                            holder.tv_Description.setText(Html.fromHtml(jsonObject.get("description").toString()));
                        }
                    } else {
                        holder.tv_Description.setText("");
                    }

                    // The visit row is shown only for a non-empty url. onItemClick applies the
                    // same rule, so only rows that show the row open a page.
                    if (jsonObject.has("url")) {
                        String link = jsonObject.get("url").toString();
                        if (link.equals(null) || link.equals("")) {
                            if (holder.ll_VisitUs.getVisibility() == View.VISIBLE) {
                                holder.ll_VisitUs.setVisibility(View.GONE);
                            }
                        } else {
                            if (holder.ll_VisitUs.getVisibility() == View.GONE) {
                                holder.ll_VisitUs.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        holder.ll_VisitUs.setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    // A failure while binding one row is only logged; that row keeps whatever
                    // fields were set before the exception.
                    e.printStackTrace();
                }
            }
            return v;
        }

        public class ViewHolder {
            private ImageView img_Properties;
            private TextView tv_Name;
            private TextView tv_Status;
            private ScrollView sv_DescriptionHolder;
            private TextView tv_Description;
            private LinearLayout ll_VisitUs;
        }
    }

    /**
     * Sends {"api_token": TOKEN} to the endpoint stored under "SKYPROPERTIES" in htAppInfo;
     * onTaskDone compares taskType with the same value. With an empty token no request is made and
     * the loading indicators are cleared.
     */
    private void requestSkyProperties() {
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("api_token", mainDelegate.TOKEN);
                ZRService asyncJson = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("SKYPROPERTIES").toString(), jsonObject, this);
                asyncJson.execute();

            } catch (Exception e) {
                e.printStackTrace();
                dismissLoading();
            }
        } else {
            dismissLoading();
        }
    }

    /**
     * Replies are checked in order: a "noprocess" key is ignored, an "error" key shows a dialog,
     * and a "Data" key leads to the session check and then the list. A reply with none of these
     * keys changes nothing.
     */
    @Override
    public void onTaskDone(String taskType, String output) {
        dismissLoading();

        try {
            dismissLoading();

            JSONObject jsonObject = new JSONObject(output);
            if (!jsonObject.has("noprocess")) {
                if (jsonObject.has("error")) {
                    final MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(getActivity());
                    dialog.setTitle("Alert");
                    dialog.setCancelable(false);
                    dialog.setMessage(jsonObject.get("error").toString());
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                        }
                    }).show();

                } else if (jsonObject.has("Data")) {

                    JSONObject jsonObject_Response = new JSONObject(output);
                    if (jsonObject_Response.has("AppData")) {
                        JSONObject jsonObject_AppData = new JSONObject(jsonObject_Response.getString("AppData"));
                        // Error codes 22, 401 and 21 end the session. The stored login is cleared,
                        // and the logout runs when OK is pressed. The method returns, so no list
                        // data is processed.
                        if (jsonObject_AppData.has("error_code") && jsonObject_AppData.get("error_code").toString().length() > 0
                                && (jsonObject_AppData.get("error_code").toString().equals("22") ||
                                jsonObject_AppData.get("error_code").toString().equals("401") ||
                                jsonObject_AppData.get("error_code").toString().equals("21"))) {
                            mainDelegate.function.updateData("CCP_LOGIN", "");

                            String message = "";

                            // Only the first message is shown. A missing key, an empty array or an
                            // empty first entry falls back to Session_Expired.
                            if (jsonObject_AppData.has("message")) {
                                JSONArray jArray_Messages = new JSONArray(jsonObject_AppData.get("message").toString());

                                if (jArray_Messages.length() > 0) {
                                    message = jArray_Messages.get(0).toString();
                                }
                            }

                            if (message.equals("")) {
                                message = getString(R.string.Session_Expired);
                            }

                            mainDelegate.alertDialog1(getActivity(), "Alert", message, "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    mainDelegate.processLogout(null, getActivity());
                                }
                            });

                            return;
                        }
                    }

                    // Only replies for the SKYPROPERTIES endpoint update the list; other task
                    // types that reach this listener are ignored here.
                    if (taskType.equals(mainDelegate.function.htAppInfo.get("SKYPROPERTIES").toString())) {
                        JSONObject jsonObject1 = new JSONObject(output);
                        if (jsonObject1.has("AppData")) {

                            JSONObject jsonObject_AppData = new JSONObject(jsonObject1.get("AppData").toString());
                            if (jsonObject_AppData.has("status")) {
                                if (jsonObject_AppData.get("status").toString().equals("success")) {
                                    if (jsonObject1.has("Data")) {
                                        JSONArray jsonArray = new JSONArray(jsonObject1.get("Data").toString());
                                        // The new array is filtered for display first, then stored
                                        // unfiltered so later tab switches can filter it without a
                                        // request.
                                        processData(jsonArray.toString());
                                        mainDelegate.function.updateData("SKYPROPERTIES", jsonArray.toString());
                                    }
                                } else {
                                    // A non-success status shows the first message, or an empty
                                    // alert when the array is empty; without a message key nothing
                                    // is shown.
                                    if (jsonObject_AppData.has("message")) {
                                        JSONArray jArray_Messages = new JSONArray(jsonObject_AppData.get("message").toString());
                                        if (jArray_Messages.length() > 0) {
                                            mainDelegate.alertDialog(getActivity(), jArray_Messages.get(0).toString());
                                        } else {
                                            mainDelegate.alertDialog(getActivity(), "");
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }

        } catch (Exception e) {
            // Any parse failure in the reply, including a non-JSON body, clears the indicators and
            // shows the exception text in an alert.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(getActivity(), e.toString());
        }
    }

    @Override
    public void onError(String taskType, String error) {
        dismissLoading();
        if (error.equals("500")) {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR1));
        }

    }

    private void showLoading() {
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears both the overlay and the swipe spinner, so one call ends a load whichever way it was
     * started.
     */
    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }

        if (swipeView != null && swipeView.isRefreshing()) {
            swipeView.setRefreshing(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        try {
            if (jsonArray_Properties != null && jsonArray_Properties.length() > 0) {
                JSONObject jsonObject = new JSONObject(jsonArray_Properties.get(i).toString());
                if (jsonObject.has("url") && jsonObject.get("url").toString().length() > 0) {
                    Intent intent = new Intent(getActivity(), Webview_Activity.class);
                    intent.putExtra("TITLE", "SkyProperties");
                    intent.putExtra("LINK", jsonObject.get("url").toString());
                    intent.putExtra("HIDE_SHARE", true);

                    mainDelegate.sendFirebaseLogEvent("SkyProperties", "View Details");

                    startActivity(intent);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

}
