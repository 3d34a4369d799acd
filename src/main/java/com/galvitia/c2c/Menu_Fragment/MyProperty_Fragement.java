/*
 * Shows the signed-in user's properties as a list of property-name headers, each followed by one
 * card per unit, and keeps the shared app state about the chosen property in step with the server.
 * Data is fetched in a chain: processData asks for the property list if none is cached, onTaskDone
 * stores it and then asks for the appointment session, and once both are cached ProcessTask sorts
 * and flattens them into rows for CardAdapter. The row list ArrayProperty and the JSON list
 * jsonArrayDATA are built in parallel, so a row at position p is described by jsonArrayDATA item
 * p. Every request goes through ZRService, and onTaskDone tells replies apart by comparing msg
 * with the endpoint names held in htAppInfo.
 */
package com.galvitia.c2c.Menu_Fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.Appointment.AppointmentMainActivity;
import com.galvitia.c2c.Appointment.ChecklistMainActivity;
import com.galvitia.c2c.My_Property.Add_MyProperty_Activity;
import com.galvitia.c2c.My_Property.MyPropertyDetailActivity;
import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;

import jp.wasabeef.recyclerview.animators.ScaleInAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives taps through onClick, and receives server replies and failures through onTaskDone and
 * onError for each ZRService request it starts.
 */
public class MyProperty_Fragement extends Fragment implements View.OnClickListener, ZRService.OnTaskDoneListener {

    public String strPIDs = "";

    /**
     * Root view inflated in onCreateView; init and the loading helpers look up their child views
     * through it.
     */
    private View view;
    /**
     * Full-screen loading overlay, shown by showLoading and hidden by dismissLoading.
     */
    private RelativeLayout rl_Loading;
    private TextView tv_nodata;
    private Button btn_Refresh,btn_AddProperty;
    private SwipeRefreshLayout swipeView;
    private RecyclerView mRecyclerView;
    /**
     * Replaced with a new CardAdapter every time ProcessTask finishes, rather than being notified
     * of changes.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private AppDelegate mainDelegate;
    private LinearLayout ll_noInternet;

    /**
     * One map per list row: TYPE "0" is a property-name header and TYPE "1" is a unit card. It is
     * read by the adapter on the main thread and replaced only in ProcessTask.onPostExecute.
     */
    private ArrayList<HashMap> ArrayProperty = null;
    /**
     * True until the first property request of this fragment instance has been started, so that
     * onResume starts at most one first-time load.
     */
    private boolean bln_AtFirst = true;
    /**
     * Unit JSON objects in the same order as ArrayProperty: a header row and the first unit after
     * it share the same object, so the adapter can use the row position as an index here.
     */
    JSONArray jsonArrayDATA;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container; the fragment system adds
        // the returned view.
        view = inflater.inflate(R.layout.myproperty_fragment, container, false);
        // The application object is the shared AppDelegate, which holds the token, the server
        // link, cached data through function and the flags read below.
        mainDelegate = (AppDelegate) getActivity().getApplication();
        // Records the current activity in the shared delegate before init, which may trigger
        // requests and dialogs.
        mainDelegate.activity = getActivity();

        // init ends by calling processData, so loading starts as soon as the view is created.
        init();
        mainDelegate.sendAnalyticsTraker(getActivity(), "My Property");
        return view;
    }

    /**
     * Finds and configures the views, wires the refresh and add actions, then starts loading from
     * cache or server. It must run after mainDelegate is set, because it reads APP and function.
     */
    private void init()
    {
        rl_Loading = view.findViewById(R.id.rl_Loading);
        // Giving the overlay a click listener makes it clickable, so it takes taps while visible;
        // onClick has no branch for it, so nothing else happens.
        rl_Loading.setOnClickListener(this);
        // Starts with an empty row list so getItemCount returns 0 until ProcessTask delivers rows.
        ArrayProperty = new ArrayList<HashMap>();

        tv_nodata = (TextView)view.findViewById(R.id.tv_nodata);
        mRecyclerView = (RecyclerView)view.findViewById(R.id.recycleMyProperty);
        // Lets RecyclerView skip relayout of the list itself when items change; the list fills its
        // parent regardless of content.
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        btn_Refresh = (Button)view.findViewById(R.id.btn_Refresh);
        btn_AddProperty = (Button)view.findViewById(R.id.btn_AddProperty);
        btn_AddProperty.setOnClickListener(this);

        // The add-property button is kept only when APP is exactly "COMMUDESK"; in every other
        // case it is removed from the layout.
        if (!mainDelegate.APP.equals("COMMUDESK"))
        {
            btn_AddProperty.setVisibility(View.GONE);
        }

        swipeView = (SwipeRefreshLayout)view.findViewById(R.id.swipeView);
        swipeView.setColorSchemeResources(R.color.colorPrimary1);

        // A pull to refresh re-fetches the property list when online; the reply path then
        // refreshes the session and rebuilds the rows.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mainDelegate.function.isConnect(getActivity())) {
                    requestMyProperty();
                } else {
                    // getView is the fragment root, so the snackbar is anchored to this screen.
                    Snackbar.make(getView(), R.string.CONNECTION_ERROR1, Snackbar.LENGTH_LONG).show();

                    // Offline, no request is made, so nothing would ever call dismissLoading; this
                    // delayed task stops the spinner after 1000 ms instead.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (swipeView != null && swipeView.isRefreshing()) {
                                swipeView.setRefreshing(false);
                            }
                        }
                    }, 1000);
                }
            }
        });

        // New rows scale in with an overshoot of tension 1; moves are slowed to 3000 ms.
        mRecyclerView.setItemAnimator(new ScaleInAnimator(new OvershootInterpolator(1f)));
        mRecyclerView.getItemAnimator().setMoveDuration(3000);

        // Loading starts last, after every view it touches has been found.
        processData();
    }

    /**
     * Handles only the add-property button; any other view, the loading overlay included, falls
     * through with no action.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_AddProperty)
        {
            try {
                // Opens the add screen with a slide-in from the right; any failure to start it is
                // printed and the fragment stays as it was.
                startActivity(new Intent(getActivity(), Add_MyProperty_Activity.class));
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Decides on each resume whether to re-fetch. A set bln_AddProperty flag in the shared
     * delegate forces a reload; otherwise only the first resume of this instance loads.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared only when online, so an offline resume leaves it set and the next
        // resume tries again.
        if (mainDelegate.bln_AddProperty) {
            if (mainDelegate.function.isConnect(getActivity())) {
                if (swipeView != null && !swipeView.isRefreshing()) {
                    swipeView.setRefreshing(true);
                }
                // bln_AtFirst is cleared too, so the first-time branch below does not send a
                // second request on a later resume.
                mainDelegate.bln_AddProperty = false;
                bln_AtFirst = false;
                requestMyProperty();
            }
        } else {
            // When init found a cached list, processData draws it without clearing bln_AtFirst, so
            // this branch still fetches a fresh copy from the server; when processData already
            // requested the list, bln_AtFirst is false and this is skipped.
            if (bln_AtFirst) {

                if (swipeView != null && !swipeView.isRefreshing()) {
                    swipeView.setRefreshing(true);
                }

                bln_AtFirst = false;
                requestMyProperty();
            }
        }

        // Logged on every resume, whether or not a request was made.
        mainDelegate.sendFirebaseLogEvent("MyProperty","");
    }

    /**
     * Decides the next step from the cached data. With no cached property list it fetches the
     * list; with a list but no cached appointment session it fetches the session; with both it
     * builds the rows in ProcessTask. It is called again after each successful reply, so the chain
     * ends once both caches are filled.
     */
    private void processData()
    {
        // The cached text is the whole server reply to the property request, stored in onTaskDone,
        // not just its Data array.
        String str_MyProperty = mainDelegate.function.getData("MY_PROPERTY");

        // An empty string stands for "never fetched"; when offline there is nothing to show, so
        // the no-connection handler is called.
        if (str_MyProperty.equals("")) {
            //GET API

            if (mainDelegate.function.isConnect(getActivity())) {
                showLoading();
                // Cleared here so onResume, which runs right after creation, does not send the
                // same request a second time.
                bln_AtFirst = false;
                requestMyProperty();
            } else {
                mainDelegate.function.noConnection(getActivity(), 2);
            }
        } else {

            // The session cache holds only the Data part of the session reply.
            String str_AppointmentSession = mainDelegate.function.getData("APPOINTMENT_SESSION");

            if (str_AppointmentSession.equals(""))
            {
                if (mainDelegate.function.isConnect(getActivity())) {
                    showLoading();
                    requestmy_appointment_session();
                } else {
                    mainDelegate.function.noConnection(getActivity(), 2);
                }
            }else {
                // Both pieces are present, so the rows are built off the main thread from the
                // cached strings.
                new ProcessTask(str_MyProperty,str_AppointmentSession).execute();
            }
        }
    }

    /**
     * Sends a delete request for one unit's tenant_property_id when online. On success onTaskDone
     * shows a dialog and reloads the list.
     */
    private void deleteProperty(String str_ID)
    {
        if (mainDelegate.function.isConnect(getActivity())) {
            showLoading();
            try {

                JSONObject objParmas = new JSONObject();
                objParmas.put("api_token", mainDelegate.TOKEN);
                objParmas.put("tenant_property_id",str_ID);

                // The endpoint name passed here is what onTaskDone later compares with msg to find
                // the delete branch.
                new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("DELETE_MY_PROPERTY").toString(), objParmas, this).execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            mainDelegate.function.noConnection(getActivity(),2);
        }
    }

    /**
     * Requests the property list with the current token. It does not check connectivity; every
     * caller does that first.
     */
    private void requestMyProperty() {
        try {
            JSONObject objParmas = new JSONObject();
            objParmas.put("api_token", mainDelegate.TOKEN);

            // A missing MY_PROPERTY entry in htAppInfo makes toString throw, and the catch below
            // only prints it, so no request is sent.
            new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_PROPERTY").toString(), objParmas, this).execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the appointment session, but only when a token is held. With an empty token nothing
     * is sent and no reply reaches onTaskDone for this call.
     */
    private void requestmy_appointment_session() {

        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject objParmas = new JSONObject();
                objParmas.put("api_token", mainDelegate.TOKEN);

                new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("APPOINTMENT_SESSION").toString(), objParmas, this).execute();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Orders items by Tag, then by Tag1 within each Tag value, and returns them as one flat array.
     * The boolean arguments are not read; both sorts pass false to function.sortJsonArray.
     */
    private JSONArray sortJsonArray(final JSONArray array,final String Tag, final boolean type1,final String Tag1, final boolean type2 ) {

        try {
            // Collects the final flat result, filled from the groups in group order.
            JSONArray jsonArray2 = new JSONArray();

            //Sort Main
            JSONArray jsonArray1 = mainDelegate.function.sortJsonArray(array, Tag, false);


            //Arrange Main
            JSONArray jsonArr = new JSONArray();
            // Holds the last Tag value seen, so a new group is added only when the value changes;
            // on the sorted input each distinct value therefore gets one group, in sorted order.
            String str = "";
            // Example with property_name as Tag: sorted items A, A, B give two groups,
            // {"name":"A","data":[]} and {"name":"B","data":[]}.
            for (int i = 0; i < jsonArray1.length(); i++) {
                JSONObject json = new JSONObject(jsonArray1.getJSONObject(i).toString());
                // Values are compared as text, so a number and a string that print the same fall
                // into the same group.
                if (!json.get(Tag).toString().equals(str)) {
                    str = json.get(Tag).toString();

                    JSONObject jsonObject5 = new JSONObject();
                    jsonObject5.put("name", json.get(Tag).toString());
                    jsonObject5.put("data", new JSONArray());

                    jsonArr.put(jsonObject5);
                }
            }

            //Start Moving Data to Each Main
            for (int i = 0; i < jsonArray1.length(); i++) {
                // Each item is copied by reparsing its text, so changes to the result do not reach
                // the input array.
                JSONObject json = new JSONObject(jsonArray1.getJSONObject(i).toString());
                // Group names are unique, so exactly one group matches each item.
                for (int j = 0; j < jsonArr.length(); j++) {
                    if (json.get(Tag).toString().equals(jsonArr.getJSONObject(j).getString("name"))) {
                        JSONArray sortarray = jsonArr.getJSONObject(j).getJSONArray("data");

                        sortarray.put(json);

                        // The group is re-sorted by Tag1 after every insertion, so it is in Tag1
                        // order once all its items are placed; for a group of n items this sorts n
                        // times.
                        sortarray = mainDelegate.function.sortJsonArray(sortarray,Tag1,false);

                        jsonArr.getJSONObject(j).put("data", sortarray);
                    }
                }
            }

            // Flattening keeps group order, then in-group order; e.g. A/102, B/201, A/101 come out
            // as A/101, A/102, B/201 when both sorts run in ascending order.
            for (int i = 0; i < jsonArr.length(); i++) {
                for (int j = 0; j < jsonArr.getJSONObject(i).getJSONArray("data").length(); j++) {
                    jsonArray2.put(jsonArr.getJSONObject(i).getJSONArray("data").getJSONObject(j));
                }
            }

            return jsonArray2;
        } catch (JSONException e) {
            e.printStackTrace();
           // On malformed JSON the caller gets null; in ProcessTask the following length call then
           // throws, is caught there, and the screen shows no rows.
           return null;
        }
    }

    /**
     * Handles every ZRService reply. It first hides all loading indicators, then drops replies
     * marked noprocess, shows an error key as a dialog, and for replies carrying Data checks for
     * an expired session before routing by the endpoint name in msg. Replies with none of these
     * keys only hide the loading state.
     */
    @Override
    public void onTaskDone(String msg, String response) {
        // Runs before parsing, so the spinner and overlay stop even if the reply cannot be read.
        dismissLoading();

        try {
            JSONObject responsed = new JSONObject(response.toString());

            // A noprocess key ends handling silently, before any error or data check.
            if (responsed.has("noprocess"))
            {
                return;
            }

            // A top-level error key wins over Data; its value is shown as is, and the dialog must
            // be closed with OK.
            if (responsed.has("error")) {


                MaterialAlertDialogBuilder bulider = new MaterialAlertDialogBuilder(getActivity());
                bulider.setTitle("Alert");
                bulider.setCancelable(false);
                bulider.setMessage(responsed.get("error").toString());
                bulider.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();

            } else if (responsed.has("Data")) {

                // All endpoint branches below sit inside this Data check, so a reply without a
                // Data key, including a delete reply, reaches none of them.
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("AppData"))
                {
                    jsonObject = new JSONObject(jsonObject.getString("AppData"));
                    // AppData is stored as a nested JSON string and is parsed a second time here;
                    // an empty error_code counts as no error.
                    if (jsonObject.has("error_code") && jsonObject.get("error_code").toString().length() > 0) {
                        // Codes 22, 401 and 21 all mean the session is over: the saved login is
                        // cleared and the user is logged out once they close the dialog. Any other
                        // code carries on to normal handling.
                        if (jsonObject.get("error_code").toString().equals("22") || jsonObject.get("error_code").toString().equals("401") || jsonObject.get("error_code").toString().equals("21")) {
                            // session expired
                            String strErrMsg = "";
                            // The saved login is cleared at once, before the user answers the
                            // dialog, so leaving the app without pressing OK still needs a fresh
                            // sign-in.
                            mainDelegate.function.updateData("CCP_LOGIN", "");

                            // Without a message key the dialog shows Session_Expired.
                            if (jsonObject.has("message")) {
                                JSONArray jsonArrayMessage = new JSONArray(jsonObject.get("message").toString());

                                if (jsonArrayMessage.length() > 0) {
                                    strErrMsg = jsonArrayMessage.get(0).toString();
                                }
                            }

                            if (strErrMsg.equals("")) {
                                strErrMsg = getString(R.string.Session_Expired);
                            }


                            mainDelegate.alertDialog1(getActivity(), "Alert", strErrMsg, "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    mainDelegate.processLogout(null,getActivity());
                                }
                            });

                            // Stops here so no endpoint branch runs with an expired session.
                            return;
                        }
                    }

                }


                // Property-list reply. On success it caches the whole reply, seeds the read list
                // on first load, brings the chosen property up to date and then moves on to the
                // session request.
                if (msg.equals(mainDelegate.function.htAppInfo.get("MY_PROPERTY").toString())) {
                    JSONObject objParser = new JSONObject(response);



                    if (objParser.has("AppData")) {
                        JSONObject jsonObject1 = new JSONObject(objParser.get("AppData").toString());

                        if (jsonObject1.has("status")) {
                            if (jsonObject1.get("status").toString().equals("success")) {

                                // update property
                                mainDelegate.bln_AddProperty = false;
                                // The whole reply is cached, which is the form processData and
                                // ProcessTask expect (an object with a Data key).
                                mainDelegate.function.updateData("MY_PROPERTY", response);

                                // Mark all current properties as read on first load
                                if (mainDelegate.function.getData("Readed_MY_PROPERTY").equals("")) {
                                    JSONArray arrayAppointment = objParser.getJSONArray("Data");
                                    String strPropertyIDs = "";
                                    for (int i = 0; i < arrayAppointment.length(); i++) {
                                        JSONObject property = arrayAppointment.getJSONObject(i);

                                        // Each unit gets one token made of its property id and
                                        // unit id joined with plus signs around them; property 12
                                        // with unit 5 adds "+125+". The adapter and the click
                                        // handlers search the read list for the same token.
                                        strPropertyIDs += "+" + property.getString("property_id") + property.getString("property_unit_id") + "+";
                                    }
                                    mainDelegate.function.updateData("Readed_MY_PROPERTY", strPropertyIDs);
                                }

                                // With no chosen property yet, the first unit in the reply becomes
                                // the chosen one, stored as a one-element JSON array; an empty
                                // reply leaves nothing chosen.
                                if (mainDelegate.function.getData("CURRENT_PROPERTY").equals("")) {
                                    JSONArray propertyArray = new JSONArray(objParser.get("Data").toString());
                                    if (propertyArray.length() > 0) {
                                        JSONObject json = new JSONObject(propertyArray.getJSONObject(0).toString());
                                        mainDelegate.MYPROPERTY = new JSONArray();
                                        mainDelegate.MYPROPERTY.put(json);
                                        mainDelegate.function.updateData("CURRENT_PROPERTY", mainDelegate.MYPROPERTY.toString());
                                    }
                                } else {

                                    // Otherwise the chosen property is looked up again in the
                                    // fresh reply by property id and unit id, so its stored copy
                                    // reflects server changes.
                                    JSONArray jsonArray = new JSONArray(mainDelegate.function.getData("CURRENT_PROPERTY"));
                                    // "0" is used when the stored array is empty, so an ordinary
                                    // match is not expected in that case.
                                    String str_selected_property_id = "0";
                                    String str_selected_property_unit_id = "0";
                                    if (jsonArray.length() > 0) {
                                        JSONObject json = new JSONObject(jsonArray.getJSONObject(0).toString());

                                        str_selected_property_id = json.getString("property_id");
                                        str_selected_property_unit_id = json.getString("property_unit_id");
                                    }

                                    // If no unit matches, the stored choice and the owner, role
                                    // and residence fields are left as they were.
                                    if (objParser.has("Data")) {
                                        JSONArray updateProperty = new JSONArray(objParser.get("Data").toString());

                                        if (updateProperty.length() > 0) {
                                            for (int i = 0; i < updateProperty.length(); i++) {
                                                // Only the branch for an already chosen property
                                                // updates these owner, role and residence fields;
                                                // the first-time pick above leaves them untouched.
                                                if (updateProperty.getJSONObject(i).getString("property_id").equals(str_selected_property_id)) {
                                                    if (updateProperty.getJSONObject(i).getString("property_unit_id").equals(str_selected_property_unit_id)) {
                                                        JSONObject json = new JSONObject(updateProperty.getJSONObject(i).toString());

                                                        mainDelegate.MYPROPERTY = new JSONArray();
                                                        // Index 0 is set on a fresh array, replacing rather
                                                        // than appending, so the stored choice always holds
                                                        // one object.
                                                        mainDelegate.MYPROPERTY.put(0, json);
                                                        mainDelegate.function.updateData("CURRENT_PROPERTY", mainDelegate.MYPROPERTY.toString());


                                                        // The role is lowercased before both the owner test
                                                        // and storage, so "Owner" and "owner" both count as
                                                        // owner.
                                                        if (updateProperty.getJSONObject(i).has("occupant_role")) {
                                                            if (updateProperty.getJSONObject(i).getString("occupant_role").toLowerCase().equals("owner")) {
                                                                mainDelegate.bln_isOnwer = true;
                                                            } else {
                                                                mainDelegate.bln_isOnwer = false;
                                                            }

                                                            mainDelegate.occupant_role = updateProperty.getJSONObject(i).getString("occupant_role").toLowerCase();
                                                        }

                                                        // A missing category leaves bln_isResidence
                                                        // unchanged; any category other than "residence"
                                                        // sets it false.
                                                        if (updateProperty.getJSONObject(i).has("property_unit_layout_category")) {
                                                            if (updateProperty.getJSONObject(i).getString("property_unit_layout_category").toLowerCase().equals("residence")) {
                                                                mainDelegate.bln_isResidence = true;
                                                                // Both this break and the one below leave the search
                                                                // loop after the first matching unit.
                                                                break;
                                                            } else {
                                                                mainDelegate.bln_isResidence = false;
                                                            }
                                                        }

                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Next link of the chain: the session reply calls processData,
                                // which can then build the rows. Offline, processData uses
                                // whatever is cached.
                                if  (mainDelegate.function.isConnect(getActivity())) {
                                    showLoading();
                                    requestmy_appointment_session();
                                } else {
                                    processData();
                                }

                            } else {
                                // On a failed status only the first message is shown; with no
                                // message key nothing is shown at all.
                                if (jsonObject1.has("message")) {
                                    JSONArray jsonArrayMessage = new JSONArray(jsonObject1.get("message").toString());

                                    if (jsonArrayMessage.length() > 0) {
                                        String strCheckingMessage = jsonArrayMessage.get(0).toString();
                                        // The server text is lowercased and stripped of spaces
                                        // before comparison, so the Invalid_Token resource must be
                                        // written in that same form to match.
                                        if (strCheckingMessage.toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                            mainDelegate.function.updateData("CCP_LOGIN", "");
                                            // On an invalid token the saved login is cleared and
                                            // logout runs when the user presses OK.
                                            mainDelegate.alertDialog1(getActivity(), "Alert", "Session has expired." + " Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    mainDelegate.processLogout(null,getActivity());
                                                }
                                            });
                                        } else {
                                            mainDelegate.alertDialog(getActivity(), jsonArrayMessage.get(0).toString());
                                        }
                                    } else {
                                        mainDelegate.alertDialog(getActivity(), "");
                                    }
                                }
                            }
                        }
                    }
                }
                else if (msg.equals(mainDelegate.function.htAppInfo.get("APPOINTMENT_SESSION").toString())) {
                    // Session reply: on success only its Data part is cached, then processData
                    // runs again and, now that both caches are filled, builds the rows.
                    JSONObject objParser = new JSONObject(response);

                    if (objParser.has("AppData")) {
                        JSONObject jsonObject1 = new JSONObject(objParser.get("AppData").toString());
                        if (jsonObject1.has("status")) {
                            if (jsonObject1.get("status").toString().equals("success")) {

                                // Stored as text; processData only checks that it is not empty
                                // before starting ProcessTask.
                                mainDelegate.function.updateData("APPOINTMENT_SESSION", objParser.get("Data").toString());
                                processData();

                            } else {
                                if (jsonObject1.has("message")) {
                                    JSONArray jsonArrayMessage = new JSONArray(jsonObject1.get("message").toString());

                                    if (jsonArrayMessage.length() > 0) {
                                        mainDelegate.alertDialog(getActivity(), jsonArrayMessage.get(0).toString());
                                    } else {
                                        mainDelegate.alertDialog(getActivity(), "");
                                    }
                                }
                            }
                        }
                    }
                }
                else if (msg.equals(mainDelegate.function.htAppInfo.get("DELETE_MY_PROPERTY").toString())) {
                    // Delete reply: on success the list is reloaded at once and a confirmation
                    // dialog is shown.
                    JSONObject objParser = new JSONObject(response);

                    if (objParser.has("AppData")) {
                        JSONObject jsonObject1 = new JSONObject(objParser.get("AppData").toString());
                        if (jsonObject1.has("status")) {
                            if (jsonObject1.get("status").toString().equals("success")) {

                                // The swipe spinner is the only loading indicator for this reload;
                                // dismissLoading stops it when the list reply arrives.
                                if (swipeView != null && !swipeView.isRefreshing()) {
                                    swipeView.setRefreshing(true);
                                }

                                // The reload follows the normal chain, so the session and the rows
                                // are rebuilt after it.
                                requestMyProperty();

                                // The dialog and the reload run at the same time; the reload does
                                // not wait for OK.
                                MaterialAlertDialogBuilder bulider = new MaterialAlertDialogBuilder(getActivity());
                                bulider.setTitle("Alert");
                                bulider.setMessage("Message Deleted.");
                                bulider.setCancelable(false);
                                bulider.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }).show();

                            } else {
                                if (jsonObject1.has("message")) {
                                    JSONArray jsonArrayMessage = new JSONArray(jsonObject1.get("message").toString());

                                    if (jsonArrayMessage.length() > 0) {
                                        mainDelegate.alertDialog(getActivity(), jsonArrayMessage.get(0).toString());
                                    } else {
                                        mainDelegate.alertDialog(getActivity(), "");
                                    }
                                } else {
                                    mainDelegate.alertDialog(getActivity(), "");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse or lookup failure, a missing htAppInfo entry included, ends up here.
            e.printStackTrace();

            // Hides loading again, since an exception may come after a branch called showLoading.
            dismissLoading();

            // The exception's own text is what the user sees.
            mainDelegate.alertDialog(getActivity(), e.toString());
        }
    }

    /**
     * Called by ZRService when a request fails; the second argument carries the status text.
     */
    @Override
    public void onError(String response, String msg) {
        dismissLoading();
        // Only the exact text "500" gets the separate CONNECTION_ERROR3 message; every other
        // failure shows CONNECTION_ERROR1.
        if(msg.equals("500"))
        {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR3));
        }else{
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR1));
        }

    }

    /**
     * Shows the overlay unless the fragment has no activity, which happens when a reply arrives
     * after it has been detached.
     */
    private void showLoading() {

        if (getActivity() == null) {
            return;
        }

        // The visibility check makes repeated calls harmless.
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both the overlay and the swipe spinner, so one call ends either kind of loading. It
     * does nothing while the fragment has no activity.
     */
    private void dismissLoading() {

        if (getActivity() == null) {
            return;
        }

        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }

        if (swipeView != null && swipeView.isRefreshing()) {
            swipeView.setRefreshing(false);
        }
    }

    /**
     * Draws the rows in ArrayProperty: a header row shows only the property name, a unit row shows
     * a card with unit details, read state and actions. Row data comes from ArrayProperty and unit
     * JSON from jsonArrayDATA at the same position.
     */
    public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {

        /**
         * Every row uses the same layout, holding both the header text and the card;
         * onBindViewHolder hides whichever one the row does not need.
         */
        @Override
        public CardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_myproperty, parent, false);
            CardAdapter.ViewHolder holder = new CardAdapter.ViewHolder(view);

            // Without this the card would pad its content to keep it clear of the rounded corners.
            holder.cardview_room.setPreventCornerOverlap(false);
            return holder;
        }

        /**
         * Sets visibility explicitly in both directions for each part it touches, because a
         * recycled holder may still show the state of another row.
         */
        @Override
        public void onBindViewHolder(final CardAdapter.ViewHolder holder, final int position) {
            try {

                // With no rows getItemCount returns 0, so this check holds for every position that
                // is bound.
                if (ArrayProperty != null && ArrayProperty.size() > 0) {

                    // Header rows need only the name; the button listeners set further down are
                    // still attached, but their card is hidden.
                    if (ArrayProperty.get(position).get("TYPE").toString().equals("0")) {
                        if (holder.tv_propertyName.getVisibility() == View.GONE)
                            holder.tv_propertyName.setVisibility(View.VISIBLE);

                        if (holder.cardview_room.getVisibility() == View.VISIBLE)
                            holder.cardview_room.setVisibility(View.GONE);

                        holder.tv_propertyName.setText(ArrayProperty.get(position).get("property_name").toString());

                    } else if (ArrayProperty.get(position).get("TYPE").toString().equals("1")) {
                        // Unit row: card shown, header text hidden.
                        if (holder.tv_propertyName.getVisibility() == View.VISIBLE)
                            holder.tv_propertyName.setVisibility(View.GONE);

                        if (holder.cardview_room.getVisibility() == View.GONE)
                            holder.cardview_room.setVisibility(View.VISIBLE);

                        holder.tv_UnitCode.setText(ArrayProperty.get(position).get("unit_code").toString());
                        holder.tv_UnitNo.setText(ArrayProperty.get(position).get("unit_number").toString());

                        // The background is set only while a read list exists; with an empty read
                        // list the holder keeps the background it already had.
                        if (!mainDelegate.function.getData("Readed_MY_PROPERTY").equals("")) {
                            if (mainDelegate.function.getData("Readed_MY_PROPERTY").contains("+" + jsonArrayDATA.getJSONObject(position).getString("property_id") + jsonArrayDATA.getJSONObject(position).getString("property_unit_id") + "+")) {
                                holder.rl_content.setBackgroundColor(getResources().getColor(R.color.white));

                            } else {
                                holder.rl_content.setBackgroundColor(getResources().getColor(R.color.unread));
                            }
                        }

                        // Both the cached application list and a read list must exist; otherwise
                        // the appointment button's background is left as it was.
                        if (!mainDelegate.function.getData("MY_APPOINTMENT_APPLICATION").equals("") && !mainDelegate.function.getData("Readed_MY_APPOINTMENT_APPLICATION").equals("")) {
                            String strUnReadedApps = mainDelegate.function.getData("Readed_MY_APPOINTMENT_APPLICATION");
                            JSONArray arrayAppointment = new JSONArray(mainDelegate.function.getData("MY_APPOINTMENT_APPLICATION"));
                            // Starts from the normal look, then switches to unread as soon as one
                            // application for this unit is missing from the read list. With read
                            // list "+7+" and applications 7 and 9, application 9 is not found, so
                            // the button shows unread.
                            holder.btn_appointment.setBackground(getResources().getDrawable(R.drawable.bg_border_corner_blue));

                            for (int i = 0; i < arrayAppointment.length(); i++) {
                                JSONObject jsonProperty = arrayAppointment.getJSONObject(i);
                                // The match uses this row's own property and unit ids, so each
                                // unit card shows its own state.
                                if (jsonProperty.getString("property_id").equals(jsonArrayDATA.getJSONObject(position).getString("property_id"))) {
                                    JSONArray arraySubItems = jsonProperty.getJSONArray("appointment_applications");

                                    for (int j = 0; j < arraySubItems.length(); j++) {
                                        JSONObject jsonSubItem = arraySubItems.getJSONObject(j);

                                        if (jsonSubItem.getString("property_unit_id").equals(jsonArrayDATA.getJSONObject(position).getString("property_unit_id"))) {
                                            // The break stops the scan over this property's
                                            // applications, so a later read application cannot
                                            // turn the button back to normal.
                                            if (!strUnReadedApps.contains("+" + jsonSubItem.getString("id") + "+")) {
                                                holder.btn_appointment.setBackground(getResources().getDrawable(R.drawable.bg_border_corner_blue_unread));
                                                break;
                                            } else {
                                                holder.btn_appointment.setBackground(getResources().getDrawable(R.drawable.bg_border_corner_blue));
                                            }

                                        }

                                    }
                                }

                            }


                        }

                        // Same scheme for checklist submissions, except the cache is an object
                        // whose Data array lists the properties and each submission is matched by
                        // checklist_id.
                        if (!mainDelegate.function.getData("MY_VP_CHECKLIST_SUBMISSON").equals("") && !mainDelegate.function.getData("Readed_MY_VP_CHECKLIST_SUBMISSON").equals("")) {
                            String strUnReadedApps = mainDelegate.function.getData("Readed_MY_VP_CHECKLIST_SUBMISSON");
                            // Parsing this cache as an object means a cached value that is only an
                            // array would throw and end binding for this row.
                            JSONArray arrayAppointment = new JSONObject(mainDelegate.function.getData("MY_VP_CHECKLIST_SUBMISSON")).getJSONArray("Data");
                            holder.btn_checklist.setBackground(getResources().getDrawable(R.drawable.bg_border_corner_blue));

                            for (int i = 0; i < arrayAppointment.length(); i++) {
                                JSONObject jsonProperty = arrayAppointment.getJSONObject(i);

                                if (jsonProperty.getString("property_id").equals(jsonArrayDATA.getJSONObject(position).getString("property_id"))) {
                                    JSONArray arraySubItems = jsonProperty.getJSONArray("vp_checklist_submissions");

                                    for (int j = 0; j < arraySubItems.length(); j++) {
                                        JSONObject jsonSubItem = arraySubItems.getJSONObject(j);
                                        if (jsonSubItem.getString("property_unit_id").equals(jsonArrayDATA.getJSONObject(position).getString("property_unit_id"))) {
                                            // Checklist ids are wrapped in plus signs the same
                                            // way, e.g. id 4 is looked for as "+4+".
                                            if (!strUnReadedApps.contains("+" + jsonSubItem.getString("checklist_id") + "+")) {
                                                holder.btn_checklist.setBackground(getResources().getDrawable(R.drawable.bg_border_corner_blue_unread));
                                                break;
                                            } else {
                                                holder.btn_checklist.setBackground(getResources().getDrawable(R.drawable.bg_border_corner_blue));
                                            }
                                        }

                                    }
                                }

                            }
                        }

                        // ProcessTask always puts this key, with "" when the server sent none, so
                        // a unit without the field has its action row hidden.
                        if (ArrayProperty.get(position).containsKey("clearance_letter_bool")) {
                            if (ArrayProperty.get(position).get("clearance_letter_bool").toString().equals("1")) {

                                if (holder.ll_btn.getVisibility() == View.GONE)
                                    holder.ll_btn.setVisibility(View.VISIBLE);


                            } else {

                                if (holder.ll_btn.getVisibility() == View.VISIBLE)
                                    holder.ll_btn.setVisibility(View.GONE);

                            }
                        }

                        // Residents and tenants get a permission check before the card can open;
                        // any other role skips it and gets all actions.
                        if (jsonArrayDATA.getJSONObject(position).getString("occupant_role").equals("resident") || jsonArrayDATA.getJSONObject(position).getString("occupant_role").equals("tenant")) {
                            // The check asks for the "show" right on unit management for this
                            // unit's data.
                            if (!mainDelegate.ResidentACLsChecking(getActivity(), "PROP_UNT_MGMT", "show", false, jsonArrayDATA.getJSONObject(position).getString("occupant_role").equals("owner"), jsonArrayDATA.getJSONObject(position))) {

                                // Without the right the card is not clickable and both action
                                // buttons are hidden; the arrow becomes INVISIBLE rather than GONE
                                // so the layout keeps its space.
                                holder.ll_text.setOnClickListener(null);

                                holder.btn_checklist.setVisibility(View.GONE);
                                holder.img_arrow.setVisibility(View.INVISIBLE);
                                holder.btn_appointment.setVisibility(View.GONE);
                            } else {

                                // With the right the card opens the detail screen, but the
                                // appointment and checklist buttons stay hidden for these roles.
                                holder.ll_text.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        try {
                                            Intent intent = new Intent(getActivity(), MyPropertyDetailActivity.class);
                                            intent.putExtra("DATA", jsonArrayDATA.getJSONObject(position).toString());

                                            // The unit is added to the read list only when a read
                                            // list already exists; with an empty one nothing is
                                            // stored. The token is added once, so repeated taps do
                                            // not grow the list.
                                            if (!mainDelegate.function.getData("Readed_MY_PROPERTY").equals("")) {
                                                String strModules = mainDelegate.function.getData("Readed_MY_PROPERTY");

                                                if (!strModules.contains("+" + jsonArrayDATA.getJSONObject(position).getString("property_id") + jsonArrayDATA.getJSONObject(position).getString("property_unit_id") + "+")) {
                                                    strModules += "+" + jsonArrayDATA.getJSONObject(position).getString("property_id") + jsonArrayDATA.getJSONObject(position).getString("property_unit_id") + "+";

                                                    mainDelegate.function.updateData("Readed_MY_PROPERTY", strModules);
                                                }
                                            }

                                            startActivity(intent);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                // Residents and tenants with the right get the arrow but no action
                                // buttons.
                                holder.img_arrow.setVisibility(View.VISIBLE);
                                holder.btn_checklist.setVisibility(View.GONE);
                                holder.btn_appointment.setVisibility(View.GONE);
                            }
                        } else {
                            // Same open-and-mark-read action as above, used for every role other
                            // than resident and tenant.
                            holder.ll_text.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    try {
                                        Intent intent = new Intent(getActivity(), MyPropertyDetailActivity.class);
                                        intent.putExtra("DATA", jsonArrayDATA.getJSONObject(position).toString());

                                        if (!mainDelegate.function.getData("Readed_MY_PROPERTY").equals("")) {
                                            String strModules = mainDelegate.function.getData("Readed_MY_PROPERTY");

                                            if (!strModules.contains("+" + jsonArrayDATA.getJSONObject(position).getString("property_id") + jsonArrayDATA.getJSONObject(position).getString("property_unit_id") + "+")) {
                                                strModules += "+" + jsonArrayDATA.getJSONObject(position).getString("property_id") + jsonArrayDATA.getJSONObject(position).getString("property_unit_id") + "+";

                                                mainDelegate.function.updateData("Readed_MY_PROPERTY", strModules);
                                            }
                                        }

                                        startActivity(intent);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            // These roles see the arrow and both action buttons.
                            holder.img_arrow.setVisibility(View.VISIBLE);
                            holder.btn_checklist.setVisibility(View.VISIBLE);
                            holder.btn_appointment.setVisibility(View.VISIBLE);
                        }


                    }

                    // The checklist button checks the "Read" right on checklist submissions at tap
                    // time, so a change in rights takes effect without rebinding; without the
                    // right a blocking dialog is shown.
                    holder.btn_checklist.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {

                                // Here the owner argument is true only when this unit's role is
                                // "owner".
                                if (mainDelegate.ResidentACLsChecking(getActivity(), "VP_CHKLST_SUB_MGMT", "Read", true, jsonArrayDATA.getJSONObject(position).getString("occupant_role").equals("owner"), jsonArrayDATA.getJSONObject(position))) {
                                    Intent intent = new Intent(getActivity(), ChecklistMainActivity.class);
                                    intent.putExtra("ID", jsonArrayDATA.getJSONObject(position).getString("property_id"));
                                    intent.putExtra("UNIT_ID", jsonArrayDATA.getJSONObject(position).getString("property_unit_id"));
                                    intent.putExtra("name", jsonArrayDATA.getJSONObject(position).getString("property_name"));
                                    startActivity(intent);
                                } else {
                                    mainDelegate.alertDialog1(getActivity(), "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // The appointment button follows the same check-then-open pattern with the
                    // appointment application right.
                    holder.btn_appointment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {
                                // If the inner extras fail, the screen still opens without them,
                                // since the inner catch only prints the error.
                                if (mainDelegate.ResidentACLsChecking(getActivity(), "APPT_APP_MGMT", "Read", true, jsonArrayDATA.getJSONObject(position).getString("occupant_role").equals("owner"), jsonArrayDATA.getJSONObject(position))) {
                                    Intent intent = new Intent(getActivity(), AppointmentMainActivity.class);
                                    try {
                                        intent.putExtra("ID", jsonArrayDATA.getJSONObject(position).getString("property_id"));
                                        intent.putExtra("UNIT_ID", jsonArrayDATA.getJSONObject(position).getString("property_unit_id"));
                                        // This screen gets the unit number as its name, while the
                                        // checklist screen gets the property name.
                                        intent.putExtra("name", jsonArrayDATA.getJSONObject(position).getString("unit_number"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    startActivity(intent);
                                } else {
                                    mainDelegate.alertDialog1(getActivity(), "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }


            } catch (Exception ex) {
                // A failure while binding is only printed; parts already set for this row stay,
                // and the rest keep the recycled holder's old state.
                ex.printStackTrace();
            }
        }

        /**
         * Returns the row count, and each time it finds no rows it also clears the saved chosen
         * property, so an empty list leaves no unit chosen.
         */
        @Override
        public int getItemCount() {

            // A null row list is treated the same as an empty one.
            if (ArrayProperty == null) {
                mainDelegate.function.updateData("CURRENT_PROPERTY", "");
                return 0;
            } else {
                if (ArrayProperty.size() > 0) {
                    return ArrayProperty.size();
                } else {
                    mainDelegate.function.updateData("CURRENT_PROPERTY", "");
                    return 0;
                }
            }
        }

        /**
         * Holds the views of one row; unit rows use all of them, header rows use only
         * tv_propertyName. img_Delete is looked up but never given a listener here.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            private RelativeLayout rl_content;
            public CardView cardview_room;
            public TextView tv_propertyName, tv_1, tv_2, tv_UnitCode, tv_UnitNo;
            public ImageView img_arrow,img_Delete;
            public Button btn_appointment, btn_checklist;
            public LinearLayout ll_btn;
            private RelativeLayout ll_text;


            public ViewHolder(View v) {
                super(v);

                rl_content = (RelativeLayout) v.findViewById(R.id.rl_content);
                cardview_room = (CardView) v.findViewById(R.id.cardview_visitor);
                img_Delete = (ImageView)v.findViewById(R.id.img_Delete);
                btn_appointment = (Button)v.findViewById(R.id.btn_appointment);
                btn_checklist = (Button)v.findViewById(R.id.btn_checklist);


                ll_text = (RelativeLayout) v.findViewById(R.id.ll_text);
                ll_btn = (LinearLayout) v.findViewById(R.id.ll_btn);
                tv_propertyName = (TextView) v.findViewById(R.id.tv_propertyName);
                tv_1 = (TextView) v.findViewById(R.id.tv_1);
                tv_2 = (TextView) v.findViewById(R.id.tv_2);
                tv_UnitCode = (TextView) v.findViewById(R.id.tv_UnitCode);
                tv_UnitNo = (TextView) v.findViewById(R.id.tv_UnitNo);
                img_arrow = (ImageView) v.findViewById(R.id.img_arrow);
                
                // Fonts are applied once per holder, not on every bind.
                tv_propertyName.setTypeface(mainDelegate.getSemibold());
                tv_1.setTypeface(mainDelegate.getRegular());
                tv_2.setTypeface(mainDelegate.getRegular());
                tv_UnitCode.setTypeface(mainDelegate.getSemibold());
                tv_UnitNo.setTypeface(mainDelegate.getSemibold());


            }
        }
    }

    /**
     * Turns the cached property reply into rows on a background thread and hands them to the
     * fragment on the main thread. Results travel through the fields arrayData and jsonArrayDATA,
     * not through the return value.
     */
    private class ProcessTask extends AsyncTask<String, Void, ArrayList<HashMap>> {

        private String strData = "";
        private String strData1 = "";
        private ArrayList<HashMap> arrayData = null;
        // Built in the background and handed to the fragment in onPostExecute.
        private JSONArray jsonArrayDATA = new JSONArray();

        /**
         * The first argument is the cached property reply and the second the cached session data;
         * the second is stored but not read while building rows.
         */
        public ProcessTask(String strDATA,String strDATA1) {
            strData = strDATA;

            strData1 = strDATA1;
            arrayData = new ArrayList<HashMap>();
        }

        /**
         * Shows the overlay before work starts; onPostExecute hides it again.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // getActivity returns null once the fragment is detached, so starting the task at that
            // point would throw here.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading();
                }
            });
        }

        /**
         * Builds parallel lists: each new property name adds a header row and a unit row, and any
         * further unit of the same property adds only a unit row. Items A/101, A/102, B/201 give
         * rows header A, A/101, A/102, header B, B/201, with unit JSON A/101, A/101, A/102, B/201,
         * B/201.
         */
        @Override
        protected ArrayList<HashMap> doInBackground(String... strings) {

            try {

                // The cached text is the whole reply object; its Data array holds the units.
                JSONObject jsonObjectAllIn = new JSONObject(strData);

                if (jsonObjectAllIn.has("Data")) {
                    JSONArray arrayUpdateProperty = new JSONArray(jsonObjectAllIn.get("Data").toString());

                    // Sorted by property name, then unit number, so units of one property are next
                    // to each other and each header is added once.
                    JSONArray arrSorted1 = sortJsonArray(arrayUpdateProperty,"property_name",false,"unit_number",false);

                    // Reset so only this run's data is handed over, even though the field already
                    // starts empty.
                    jsonArrayDATA = new JSONArray();
                    if (arrSorted1.length() > 0) {
                        String str = "";
                        for (int i = 0; i < arrSorted1.length(); i++) {
                            JSONObject json = new JSONObject(arrSorted1.getJSONObject(i).toString());

                            HashMap<String, String> featured = new HashMap<String, String>();
                            // Items without property_name go into neither list, which keeps both
                            // lists the same length.
                            if (json.has("property_name")) {
                                // Tracks the last name seen, so a header is added only when the
                                // sorted names change.
                                if (!json.get("property_name").toString().equals(str)) {
                                    str = json.get("property_name").toString();

                                    featured.put("TYPE", "0");
                                    featured.put("property_name", json.get("property_name").toString());
                                    arrayData.add(featured);
                                    // The header row is paired with its first unit's JSON, so
                                    // position p in the row list always has a JSON entry at p.
                                    jsonArrayDATA.put(json);

                                    HashMap<String, String> featured2 = new HashMap<String, String>();
                                    featured2.put("TYPE", "1");
                                    featured2.put("property_name", json.get("property_name").toString());

                                    // Each optional field falls back to "", so the adapter can
                                    // call toString on these values without a null check.
                                    if (json.has("tenant_property_id")) {
                                        featured2.put("tenant_property_id", json.get("tenant_property_id").toString());
                                    } else {
                                        featured2.put("tenant_property_id", "");
                                    }

                                    if (json.has("clearance_letter_bool")) {
                                        featured2.put("clearance_letter_bool", json.get("clearance_letter_bool").toString());
                                    } else {
                                        featured2.put("clearance_letter_bool", "");
                                    }

                                    if (json.has("unit_number")) {
                                        featured2.put("unit_number", json.get("unit_number").toString());
                                    } else {
                                        featured2.put("unit_number", "");
                                    }

                                    if (json.has("unit_code")) {
                                        featured2.put("unit_code", json.get("unit_code").toString());
                                    } else {
                                        featured2.put("unit_code", "");
                                    }

                                    arrayData.add(featured2);
                                    // The first unit row gets the same JSON object as its header.
                                    jsonArrayDATA.put(json);
                                } else {
                                    // A later unit of the same property: one row and one JSON
                                    // entry, added together.
                                    HashMap<String, String> featured2 = new HashMap<String, String>();
                                    featured2.put("TYPE", "1");
                                    featured2.put("property_name", json.get("property_name").toString());

                                    if (json.has("tenant_property_id")) {
                                        featured2.put("tenant_property_id", json.get("tenant_property_id").toString());
                                    } else {
                                        featured2.put("tenant_property_id", "");
                                    }

                                    if (json.has("clearance_letter_bool")) {
                                        featured2.put("clearance_letter_bool", json.get("clearance_letter_bool").toString());
                                    } else {
                                        featured2.put("clearance_letter_bool", "");
                                    }

                                    if (json.has("unit_number")) {
                                        featured2.put("unit_number", json.get("unit_number").toString());
                                    } else {
                                        featured2.put("unit_number", "");
                                    }

                                    if (json.has("unit_code")) {
                                        featured2.put("unit_code", json.get("unit_code").toString());
                                    } else {
                                        featured2.put("unit_code", "");
                                    }

                                    arrayData.add(featured2);
                                    jsonArrayDATA.put(json);
                                }
                            }
                        }
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The return value is ignored; onPostExecute reads the fields filled above. After an
            // exception those fields hold whatever was added before it.
            return null;
        }

        /**
         * Runs on the main thread, so replacing the lists here cannot overlap an adapter bind.
         */
        @Override
        protected void onPostExecute(ArrayList<HashMap> arrayAppointment) {
            dismissLoading();

            try {
                // The row list and its JSON list are swapped in together, before the new adapter
                // is attached.
                ArrayProperty = arrayData;
                // The outer-class prefix is needed because this task's own field of the same name
                // hides the fragment's.
                MyProperty_Fragement.this.jsonArrayDATA = jsonArrayDATA;

                // An empty result shows the no-data text and the refresh button; any rows hide
                // both.
                if (ArrayProperty != null && ArrayProperty.size() == 0) {
                    if (tv_nodata.getVisibility() == View.GONE)
                        tv_nodata.setVisibility(View.VISIBLE);

                    if (btn_Refresh.getVisibility() == View.GONE)
                        btn_Refresh.setVisibility(View.VISIBLE);
                } else {
                    if (tv_nodata.getVisibility() == View.VISIBLE)
                        tv_nodata.setVisibility(View.GONE);

                    if (btn_Refresh.getVisibility() == View.VISIBLE)
                        btn_Refresh.setVisibility(View.GONE);
                }

                // A new adapter is attached on each run, so RecyclerView lays out every row from
                // scratch, using the lists set just above.
                mAdapter = new MyProperty_Fragement.CardAdapter();
                mRecyclerView.setAdapter(mAdapter);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
