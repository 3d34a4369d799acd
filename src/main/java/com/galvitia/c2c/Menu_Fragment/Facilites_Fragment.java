/*
 * Shows the user's list of facilities, taken from a JSON reply cached under the "FACILITY" key or
 * fetched from the server when that cache is empty. On creation, init sets up the list and calls
 * processData. A reply to the network request arrives in onTaskDone, which handles errors and
 * session expiry, caches a successful reply and calls processData again so that the cached text
 * gets parsed. ProcessTask parses the JSON off the main thread into one flat list of maps, with
 * each facility row followed by its booking slot rows. A loading overlay covers the screen during
 * each request or parse, and onResume fetches again when the shared load_Facility_listing flag is
 * set and a connection exists.
 */
package com.galvitia.c2c.Menu_Fragment;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own ZRService listener, so replies to the requests it starts come back through
 * onTaskDone, and failures through onError.
 */
public class Facilites_Fragment extends Fragment implements ZRService.OnTaskDoneListener {

    private View view;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;
    private RelativeLayout rl_Loading;
    private AppDelegate mainDelegate;

    /**
     * Flat rows for the list, in which each facility map (TYPE "0") is followed by the maps for
     * its booking slots (TYPE "1"); each ProcessTask replaces the whole list when it finishes.
     */
    private ArrayList<HashMap> Array_AddFacilities = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.facilities_fragment, container, false);
        // The application object is cast to AppDelegate, which holds the shared token, server
        // link, cache helpers and flags used throughout this fragment; the host activity is
        // recorded on it too.
        mainDelegate = (AppDelegate)getActivity().getApplication();
        mainDelegate.activity = getActivity();
        init();
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The flag is cleared only when the request is actually sent, so a later resume does not
        // fetch again unless something sets it back to true; with no connection the flag stays set
        // and the next resume tries again.
        if(mainDelegate.load_Facility_listing)
        {
            if(mainDelegate.function.isConnect(getActivity()))
            {
                showLoading();
                mainDelegate.load_Facility_listing = false;
                requestFacility();
            }
        }
    }

    private void init()
    {
        rl_Loading = (RelativeLayout)view.findViewById(R.id.rl_Loading);
        // The empty listener makes the overlay clickable, so while it is visible it takes the taps
        // and the views beneath it do not react.
        rl_Loading.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });
        // Starts empty and stays empty until a ProcessTask has parsed a cached reply.
        Array_AddFacilities = new ArrayList<>();
        mRecyclerView = (RecyclerView)view.findViewById(R.id.recycle_add_facilities);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        processData();
    }

    private void processData()
    {
        // An empty cached string means nothing has been stored yet, which leads to a fetch; any
        // other text is parsed at once without using the network.
        String strFaclity = mainDelegate.function.getData("FACILITY");
        if(strFaclity.equals(""))
        {
            if(mainDelegate.function.isConnect(getActivity()))
            {
                showLoading();
                requestFacility();
            }
            else
            {
                mainDelegate.function.noConnection(getActivity(), 2);
            }
        }
        else
        {
            new ProcessTask(strFaclity).execute();
        }
    }

    private void requestFacility()
    {
        try
        {
            JSONObject data = new JSONObject();
            data.put("api_token", mainDelegate.TOKEN);
            // The endpoint name is read from htAppInfo under "FACILITY" and is also the task name
            // that onTaskDone compares against to recognise this request's reply; a failure while
            // building the request is only printed.
            new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("FACILITY").toString(), data, Facilites_Fragment.this).execute();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void showLoading()
    {
        // Returns when the fragment has no activity, since there is then no screen to update.
        if (getActivity() == null) {
            return;
        }
        // Switches only from GONE, so an overlay that is already VISIBLE, or one that is
        // INVISIBLE, is left as it is.
        if(rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    private void dismissLoading() {
        if (getActivity() == null) {
            return;
        }
        if(rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTaskDone(String taskName, String responseData) {
        // The overlay is hidden first so that it goes away for every outcome below, including the
        // early return and a parse failure.
        dismissLoading();
        try
        {
            JSONObject jobj_response = new JSONObject(responseData);
            // A reply carrying "noprocess" is ignored without any message.
            if(jobj_response.has("noprocess"))
            {}
            else
            {
                // A top-level "error" key takes priority over everything else and is shown as-is
                // in a dialog that cannot be cancelled and only closes with OK.
                if(jobj_response.has("error"))
                {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                    builder.setTitle("Alert");
                    builder.setCancelable(false);
                    builder.setMessage(jobj_response.get("error").toString());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                            .show();
                }
                else
                {
                    // Only replies with a top-level "Data" key go further; any other reply is
                    // dropped silently.
                    if(jobj_response.has("Data"))
                    {
                        JSONObject jobj = new JSONObject(responseData);
                        if(jobj.has("AppData"))
                        {
                            JSONObject jobj_appdata = new JSONObject(jobj.getString("AppData"));
                            // The codes 22, 401 and 21 are compared as text, so a numeric 401 and
                            // a string "401" both match; after the dialog the method returns, so
                            // the facility checks below never run for these codes.
                            if(jobj_appdata.has("error_code") && jobj_appdata.get("error_code").toString().length() > 0) {
                                if (jobj_appdata.get("error_code").toString().equals("22") || (jobj_appdata.get("error_code").toString().equals("401")) || (jobj_appdata.get("error_code").toString().equals("21"))) {
                                    // The stored login is cleared and the logout dialog shown
                                    // even when no "message" key is present.
                                    mainDelegate.function.updateData("CCP_LOGIN", "");
                                    String strMsg = "";
                                    if (jobj_appdata.has("message")) {
                                        // "message" is read as a JSON array and only its first
                                        // item is shown; an empty array leaves strMsg empty, and
                                        // the Session_Expired text is used instead.
                                        JSONArray jsonArray_msg = new JSONArray(jobj_appdata.get("message").toString());
                                        if (jsonArray_msg.length() > 0) {
                                            strMsg = jsonArray_msg.get(0).toString();
                                        }
                                    }
                                    if (strMsg.equals("")) {
                                        strMsg = getString(R.string.Session_Expired);
                                    }
                                    mainDelegate.alertDialog1(getActivity(), "Alert", strMsg, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // The logout happens only after the user presses OK,
                                            // not when the dialog appears.
                                            mainDelegate.processLogout(null, getActivity());
                                        }
                                    });
                                    return;
                                }
                            }
                        }
                        // The task name matches only for replies to requestFacility, so a reply to
                        // any other task stops here.
                        if(taskName.equals(mainDelegate.function.htAppInfo.get("FACILITY").toString()))
                        {
                            JSONObject jobj_ppdata = new JSONObject(responseData);
                            if(jobj_ppdata.has("AppData"))
                            {
                                JSONObject jobjppdata = new JSONObject(jobj_ppdata.get("AppData").toString());
                                if(jobjppdata.has("status"))
                                {
                                    // On "success" the raw reply is cached whole and processData
                                    // runs again; because the cache is no longer empty, that
                                    // second call parses it in a ProcessTask instead of fetching
                                    // again. For example,
                                    // {"Data":[...],"AppData":{"status":"success"}} is stored
                                    // under FACILITY and then turned into rows.
                                    if((jobjppdata.get("status").toString()).equals("success"))
                                    {
                                        mainDelegate.function.updateData("FACILITY", responseData);
                                        processData();
                                    }
                                    else
                                    {
                                        if(jobjppdata.has("message"))
                                        {
                                            JSONArray jsonArray_msg = new JSONArray(jobjppdata.get("message").toString());
                                            if(jsonArray_msg.length() > 0)
                                            {
                                                // The first message, lowercased and with spaces
                                                // removed, is compared with the Invalid_Token text;
                                                // on a match the stored login is cleared and the
                                                // logout runs after OK, while any other message is
                                                // shown as it arrived.
                                                if(jsonArray_msg.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token)))
                                                {
                                                    mainDelegate.function.updateData("CCP_LOGIN", "");
                                                    mainDelegate.alertDialog1(getActivity(), "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            mainDelegate.processLogout(null, getActivity());
                                                        }
                                                    });
                                                }
                                                else
                                                {
                                                    mainDelegate.alertDialog(getActivity(), jsonArray_msg.get(0).toString());
                                                }
                                            }
                                            else
                                            {
                                                // An empty message array still shows an alert, with
                                                // empty text; a status other than success that has
                                                // no "message" key shows nothing.
                                                mainDelegate.alertDialog(getActivity(), "");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while reading the reply, such as text that is not JSON or an AppData
            // value that is not an object, ends here and shows the exception text.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(getActivity(), e.toString());
        }
    }

    @Override
    public void onError(String taskName, String responseData) {
        dismissLoading();
        // The error text "500" selects CONNECTION_ERROR3; every other value, including an empty
        // one, gets CONNECTION_ERROR1.
        if(responseData.equals("500"))
        {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR3));
        }
        else
        {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Parses the cached facility JSON on a worker thread into a new list, then hands that list
     * over in onPostExecute; the JSON comes in through the constructor, and no argument to execute
     * is read.
     */
    private class ProcessTask extends AsyncTask<String,Void,String>
    {
        // TYPE = 0 -> Facility, TYPE = 1 -> Booking Slot
        private String strFaclity = "";
        /**
         * Filled only in doInBackground and read in onPostExecute, which the framework runs after
         * doInBackground, so the list is not touched from two threads at once.
         */
        private ArrayList<HashMap> arrayData = null;

        public ProcessTask(String _strFaclity)
        {
            strFaclity = _strFaclity;
            arrayData = new ArrayList<>();
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // onPreExecute already runs on the main thread, so runOnUiThread runs showLoading
            // straight away there.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading();
                }
            });
        }

        @Override
        protected String doInBackground(String... strings) {
            try
            {
                JSONObject jobj = new JSONObject(strFaclity);
                if(jobj.has("Data"))
                {
                    // The "Data" value is turned back into text and parsed as an array, so it
                    // works both when it is a real array and when it is a string that holds array
                    // JSON.
                    JSONArray jsonArray = new JSONArray(jobj.get("Data").toString());
                    if(jsonArray.length() > 0)
                    {
                        for(int i = 0; i < jsonArray.length(); i++)
                        {
                            HashMap hashMap = new HashMap();
                            JSONObject jobjData = new JSONObject(jsonArray.getJSONObject(i).toString());
                            hashMap.put("TYPE", "0");
                            // Every field follows the same rule: a missing key or empty text
                            // becomes "", so each facility map holds the same thirteen field keys
                            // plus TYPE. Values are kept as strings, so 7 becomes "7", and a JSON
                            // null, which has() reports as present, becomes "null".
                            if(jobjData.has("id") && jobjData.get("id").toString().length() > 0)
                            {
                                hashMap.put("id", jobjData.get("id").toString());
                            }
                            else
                            {
                                hashMap.put("id", "");
                            }

                            if(jobjData.has("property_id") && jobjData.get("property_id").toString().length() > 0)
                            {
                                hashMap.put("property_id", jobjData.get("property_id").toString());
                            }
                            else
                            {
                                hashMap.put("property_id", "");
                            }

                            if(jobjData.has("name") && jobjData.get("name").toString().length() > 0)
                            {
                                hashMap.put("name", jobjData.get("name").toString());
                            }
                            else
                            {
                                hashMap.put("name", "");
                            }

                            if(jobjData.has("description") && jobjData.get("description").toString().length() > 0)
                            {
                                hashMap.put("description", jobjData.get("description").toString());
                            }
                            else
                            {
                                hashMap.put("description", "");
                            }

                            if(jobjData.has("picture") && jobjData.get("picture").toString().length() > 0)
                            {
                                hashMap.put("picture", jobjData.get("picture").toString());
                            }
                            else
                            {
                                hashMap.put("picture", "");
                            }
                            
                            if(jobjData.has("days_booking_ahead") && jobjData.get("days_booking_ahead").toString().length() > 0)
                            {
                                hashMap.put("days_booking_ahead", jobjData.get("days_booking_ahead").toString());
                            }
                            else
                            {
                                hashMap.put("days_booking_ahead", "");
                            }

                            if(jobjData.has("min_days_booking") && jobjData.get("min_days_booking").toString().length() > 0)
                            {
                                hashMap.put("min_days_booking", jobjData.get("min_days_booking").toString());
                            }
                            else
                            {
                                hashMap.put("min_days_booking", "");
                            }

                            if(jobjData.has("operating_hours_from") && jobjData.get("operating_hours_from").toString().length() > 0)
                            {
                                hashMap.put("operating_hours_from", jobjData.get("operating_hours_from").toString());
                            }
                            else
                            {
                                hashMap.put("operating_hours_from", "");
                            }

                            if(jobjData.has("operating_hours_to") && jobjData.get("operating_hours_to").toString().length() > 0)
                            {
                                hashMap.put("operating_hours_to", jobjData.get("operating_hours_to").toString());
                            }
                            else
                            {
                                hashMap.put("operating_hours_to", "");
                            }

                            if(jobjData.has("require_booking") && jobjData.get("require_booking").toString().length() > 0)
                            {
                                hashMap.put("require_booking", jobjData.get("require_booking").toString());
                            }
                            else
                            {
                                hashMap.put("require_booking", "");
                            }

                            if(jobjData.has("require_booking_approval") && jobjData.get("require_booking_approval").toString().length() > 0)
                            {
                                hashMap.put("require_booking_approval", jobjData.get("require_booking_approval").toString());
                            }
                            else
                            {
                                hashMap.put("require_booking_approval", "");
                            }

                            if(jobjData.has("updated_at") && jobjData.get("updated_at").toString().length() > 0)
                            {
                                hashMap.put("updated_at", jobjData.get("updated_at").toString());
                            }
                            else
                            {
                                hashMap.put("updated_at", "");
                            }

                            if(jobjData.has("property_name") && jobjData.get("property_name").toString().length() > 0)
                            {
                                hashMap.put("property_name", jobjData.get("property_name").toString());
                            }
                            else
                            {
                                hashMap.put("property_name", "");
                            }

                            // Each facility is added before its slots so that the rows stay
                            // grouped; facility A with two slots and facility B with none give [A,
                            // A slot 1, A slot 2, B].
                            arrayData.add(hashMap);

                            // The slots are parsed as an array, and each item becomes a TYPE "1"
                            // row carrying only date and timeslot.
                            if(jobjData.has("booking_date_slot") && jobjData.get("booking_date_slot").toString().length() > 0)
                            {
                                JSONArray jsonArray_B = new JSONArray(jobjData.get("booking_date_slot").toString());
                                if(jsonArray_B.length() > 0)
                                {
                                    for(int j = 0; j < jsonArray_B.length(); j++)
                                    {
                                        HashMap hashMapB = new HashMap();
                                        JSONObject jobjBookingSlot = new JSONObject(jsonArray_B.getJSONObject(j).toString());
                                        hashMapB.put("TYPE", "1");
                                        if(jobjBookingSlot.has("date") && jobjBookingSlot.get("date").toString().length() > 0)
                                        {
                                            hashMapB.put("date", jobjBookingSlot.get("date").toString());
                                        }
                                        else
                                        {
                                            hashMapB.put("date", "");
                                        }

                                        // The timeslot is preset to "" and overwritten only when
                                        // present, which gives the same result as the if/else used
                                        // for the other fields.
                                        hashMapB.put("timeslot", "");
                                        if(jobjBookingSlot.has("timeslot") && jobjBookingSlot.get("timeslot").toString().length() > 0)
                                        {
                                            hashMapB.put("timeslot", jobjBookingSlot.get("timeslot").toString());
                                        }
                                        arrayData.add(hashMapB);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                // A malformed item stops the whole loop; rows parsed before it are kept, the rest
                // are lost, and no message is shown.
                ex.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s)
        {
            // onPostExecute runs on the main thread; the null check skips hiding the overlay when
            // the fragment has no activity.
            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoading();
                }
            });
            // The whole list is swapped in at once, and the adapter, when one is set, is told to
            // redraw.
            Array_AddFacilities = arrayData;
            if(mAdapter != null)
            {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

}
