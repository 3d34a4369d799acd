/*
 * Shows the signed-in user's submitted referrals as a list, drawing first from stored JSON and
 * then from the server. onCreateView and onResume both run init, which wires the views and calls
 * checkData. checkData reads the "SUBMITTED_REFERRALS" entry through getData. When that entry is
 * empty it sends a request. Otherwise it renders the stored list and, once per load, sends a
 * request for fresh data. A successful reply is stored under the same key and goes back through
 * checkData, and processSubmittedReferrals flattens it into Array_SubmittedReferral, the list that
 * the adapter and the item click listener both read.
 */
package com.galvitia.c2c.SkyRewards;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.MainActivity;
import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the ZRService listener, so replies for the "skyrewards_submitted_referral" task
 * arrive in onTaskDone or onError on this fragment.
 */
public class Fragment_SubmittedReferralsList extends Fragment implements View.OnClickListener, ZRService.OnTaskDoneListener {

    private View view;
    public static Fragment fragment = null;
    /**
     * Application object shared across screens; it carries the token, link, stored data, helpers
     * and the hand-off string read by the details screen.
     */
    private AppDelegate mainDelegate;
    private SubmittedReferralsAdapter Adapter_SR = null;
    /**
     * One HashMap of string fields per referral, in server order; init replaces it with a new
     * empty list, and processSubmittedReferrals clears and refills it.
     */
    private ArrayList<HashMap> Array_SubmittedReferral = null;
    private RecyclerView recycler_SubmittedReferral;
    private RecyclerView.LayoutManager LayoutManager_SubmittedReferral;
    private SwipeRefreshLayout swipeView;
    private RelativeLayout rl_Loading, rl_NoContent, rl_SubmittedReferrals;
    /**
     * True until the stored list has been drawn once in this load; it limits checkData to a single
     * background refresh, and onResume sets it back to true.
     */
    boolean bln_FirstLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_submittedreferralslist, container, false);
        // Records the current activity on the application object before init runs, so later
        // helpers see this screen's activity.
        mainDelegate = ((AppDelegate) getActivity().getApplication());
        mainDelegate.activity = getActivity();
        init();
        return view;
    }

    /**
     * Rebuilds the list, title, views and listeners on each call; onCreateView and onResume both
     * call it, and it ends by loading data through checkData.
     */
    private void init() {
        Array_SubmittedReferral = new ArrayList<>();

        MainActivity.tv_Title.setText("View Submitted Referrals");

        recycler_SubmittedReferral = (RecyclerView) view.findViewById(R.id.recycler_SubmittedReferral);
        rl_Loading = (RelativeLayout) view.findViewById(R.id.rl_Loading);
        rl_NoContent = (RelativeLayout) view.findViewById(R.id.rl_NoContent);
        rl_SubmittedReferrals = (RelativeLayout) view.findViewById(R.id.rl_SubmittedReferrals);

        LayoutManager_SubmittedReferral = new LinearLayoutManager(getActivity());
        recycler_SubmittedReferral.setLayoutManager(LayoutManager_SubmittedReferral);

        //Start - RecyclerView ItemClickListener
        recycler_SubmittedReferral.addOnItemTouchListener(new AppDelegate.RecyclerItemClickListener(getActivity(),
                recycler_SubmittedReferral, new AppDelegate.RecyclerItemClickListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {

                // An empty list means a tap has nothing to open, so it returns before the list is
                // indexed.
                if (Array_SubmittedReferral != null && Array_SubmittedReferral.size() == 0) {
                    return;
                }

                try {

                    if (!Array_SubmittedReferral.get(position).equals("") && Array_SubmittedReferral.get(position) != null) {
                        // The title is changed before the details fragment is started, so the next
                        // screen already shows its own heading.
                        MainActivity.tv_Title.setText("Submitted Referral Details");

                        // Turns the tapped row's map back into a JSON object; the details fragment
                        // reads its string form from str_SubmittedReferralsObj.
                        JSONObject Sub_Referrals = new JSONObject(Array_SubmittedReferral.get(position));
                        mainDelegate.str_SubmittedReferralsObj = Sub_Referrals.toString();

                        mainDelegate.startFragment(getActivity(), Fragment_SubmittedReferralsDetails.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));

        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipeView);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always goes to the server, never to stored data; the reply stops
                // the spinner through dismissLoading.
                if (mainDelegate.function.isConnect(getActivity())) {
                    requestSubmittedReferral();
                } else {
                    // Offline, no request is sent and so no reply will stop the spinner, so it is
                    // stopped here after the no-connection notice.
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
     * Chooses between stored and fresh data. For example, on a first load with nothing stored and
     * a connection, it sends a request. The reply stores the data and calls checkData again, which
     * now finds stored data with bln_FirstLoad still true, so it clears the flag and sends one
     * more request. Later replies find the flag false and end the chain.
     */
    private void checkData() {
        // The loading view goes up before any branch runs; each path that finishes (render,
        // offline, reply, error) takes it down through dismissLoading.
        showLoading();

        String subRefer_JsonStr = mainDelegate.getData("SUBMITTED_REFERRALS");
        if (subRefer_JsonStr.equals("")) {
            if (mainDelegate.function.isConnect(getActivity())) {
                requestSubmittedReferral();
            } else {
                dismissLoading();
                mainDelegate.function.noConnection(getActivity(), 2);

                if (rl_NoContent.getVisibility() == View.GONE)
                    rl_NoContent.setVisibility(View.VISIBLE);
            }
        } else {
            // The stored list is drawn at once, so the screen has content while the refresh below
            // is in flight.
            processSubmittedReferrals(subRefer_JsonStr);

            //Load Once
            if (bln_FirstLoad) {
                bln_FirstLoad = false;
                if (mainDelegate.function.isConnect(getActivity())) {
                    requestSubmittedReferral();
                }
            }

        }
    }


    /**
     * Parses the object's "referrals" array into maps and draws them. An empty string is ignored.
     * An empty array keeps the old list and views and only removes the loading view.
     */
    private void processSubmittedReferrals(String str_JSON) {

        if (!str_JSON.equals("")) {
            try {
                //Convert str_JSON by JSONObject
                JSONObject objJSON = new JSONObject(str_JSON);

                // A missing "referrals" key throws JSONException, which lands in the catch below
                // that hides the list and shows the no-content view.
                JSONArray jsonArrayReferral = new JSONArray(objJSON.get("referrals").toString());
                if (jsonArrayReferral.length() > 0) {

                    //Clear Old Data
                    Array_SubmittedReferral.clear();

                    for (int i = 0; i < jsonArrayReferral.length(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        JSONObject obj = new JSONObject(jsonArrayReferral.getJSONObject(i).toString());

                        // Each field is copied only when present and non-empty as text. Missing
                        // keys stay out of the map, and the adapter skips views whose key is
                        // absent.
                        if (obj.has("id") && obj.get("id").toString().length() > 0) {
                            String str_id = obj.get("id").toString();
                            map.put("id", str_id);
                        }

                        if (obj.has("property_id") && obj.get("property_id").toString().length() > 0) {
                            String str_property_id = obj.get("property_id").toString();
                            map.put("property_id", str_property_id);
                        }

                        if (obj.has("status_color_code") && obj.get("status_color_code").toString().length() > 0) {
                            String str_status_color_code = obj.get("status_color_code").toString();
                            map.put("status_color_code", str_status_color_code);
                        } else {
                            // status_color_code is always present in the map, empty when the
                            // server gave none; the adapter then colours the status black.
                            map.put("status_color_code", "");
                        }

                        if (obj.has("user_id") && obj.get("user_id").toString().length() > 0) {
                            String str_user_id = obj.get("user_id").toString();
                            map.put("user_id", str_user_id);
                        }

                        if (obj.has("name") && obj.get("name").toString().length() > 0) {
                            String str_name = obj.get("name").toString();
                            map.put("name", str_name);
                        }

                        if (obj.has("created_at") && obj.get("created_at").toString().length() > 0) {
                            String str_created_at = obj.get("created_at").toString();
                            // Turns the server's 24-hour "yyyy-MM-dd HH:mm:ss" text into "dd MMM
                            // yyyy hh.mm aa" in the default locale. For example, hour 14 with
                            // minute 05 becomes "02.05 PM". Text that does not match the pattern
                            // throws ParseException, which ends the whole loop.
                            Date Date_created_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str_created_at);
                            str_created_at = new SimpleDateFormat("dd MMM yyyy hh.mm aa").format(Date_created_at);
                            map.put("created_at", str_created_at);
                        }

                        if (obj.has("contact") && obj.get("contact").toString().length() > 0) {
                            String str_contact = obj.get("contact").toString();
                            map.put("contact", str_contact);
                        }

                        // Defaults to empty so the key always exists, even when the nested object
                        // is absent or unreadable.
                        map.put("signature", "");
                        if (obj.has("signature") && obj.get("signature").toString().length() > 0) {
                            try {
                                // signature is a nested object whose "img" value is kept. A parse
                                // failure here is caught locally, so one bad signature leaves ""
                                // and the loop goes on.
                                JSONObject arrayLink = new JSONObject(obj.get("signature").toString());
                                if (arrayLink.has("img") && arrayLink.get("img").toString().length() > 0) {
                                    String str_signature_img = arrayLink.get("img").toString();
                                    map.put("signature", str_signature_img);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (obj.has("updated_at") && obj.get("updated_at").toString().length() > 0) {
                            String str_updated_at = obj.get("updated_at").toString();
                            Date Date_updated_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str_updated_at);
                            str_updated_at = new SimpleDateFormat("dd MMM yyyy hh.mm aa").format(Date_updated_at);
                            map.put("updated_at", str_updated_at);
                        }

                        if (obj.has("deleted_at") && obj.get("deleted_at").toString().length() > 0) {
                            String str_deleted_at = obj.get("deleted_at").toString();
                            map.put("deleted_at", str_deleted_at);
                        }

                        if (obj.has("status") && obj.get("status").toString().length() > 0) {
                            String str_status = obj.get("status").toString();
                            map.put("status", str_status);
                        }

                        if (obj.has("updated_by") && obj.get("updated_by").toString().length() > 0) {
                            String str_updated_by = obj.get("updated_by").toString();
                            map.put("updated_by", str_updated_by);
                        }

                        if (obj.has("property_name") && obj.get("property_name").toString().length() > 0) {
                            String str_property_name = obj.get("property_name").toString();
                            map.put("property_name", str_property_name);
                        }

                        Array_SubmittedReferral.add(map);
                    }

                    // A new adapter is made on each parse and is attached only when the list holds
                    // rows.
                    Adapter_SR = new SubmittedReferralsAdapter();

                    if (Array_SubmittedReferral.size() > 0) {
                        recycler_SubmittedReferral.setAdapter(Adapter_SR);

                        if (rl_SubmittedReferrals.getVisibility() == View.GONE)
                            rl_SubmittedReferrals.setVisibility(View.VISIBLE);

                        if (rl_NoContent.getVisibility() == View.VISIBLE)
                            rl_NoContent.setVisibility(View.GONE);
                    }
                }
                dismissLoading();

            } catch (JSONException e) {
                dismissLoading();
                if (rl_SubmittedReferrals.getVisibility() == View.VISIBLE)
                    rl_SubmittedReferrals.setVisibility(View.GONE);

                if (rl_NoContent.getVisibility() == View.GONE)
                    rl_NoContent.setVisibility(View.VISIBLE);

                e.printStackTrace();
            } catch (ParseException e) {
                dismissLoading();
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning to the screen counts as a new load, so init's checkData sends one background
        // refresh again.
        bln_FirstLoad = true;

        init();

        mainDelegate.sendFirebaseLogEvent("SkyRewards Page", "View Submitted Referrals list.");

        //Check if Refresh Global Submitted Referrals
        if (mainDelegate.load_Submitted_Referrals && mainDelegate.function.isConnect(getActivity())) {
            showLoading();
            mainDelegate.load_Submitted_Referrals = false;
            requestSubmittedReferral();
        }
    }

    @Override
    public void onTaskDone(String taskName, String response) {

        if (taskName.equals("skyrewards_submitted_referral")) {
            // A reply ends this request's loading; a stored list shows it again while it draws.
            dismissLoading();
            try {
                JSONObject obj = new JSONObject(response);
                // A successful reply carries AppData.status "success" and the list under "Data". A
                // reply without AppData, or without status, changes nothing beyond the loading
                // view.
                if (obj.has("AppData")) {
                    JSONObject objAppData = new JSONObject(obj.get("AppData").toString());

                    if (objAppData.has("status")) {
                        if (objAppData.get("status").toString().equals("success")) {

                            if (obj.has("Data")) {
                                JSONObject objData = new JSONObject(obj.get("Data").toString());
                                // Stored under the key checkData reads, so the following checkData
                                // call draws the new data and the next load starts from it.
                                mainDelegate.function.updateData("SUBMITTED_REFERRALS", objData.toString());
                                checkData();

                            }
                        } else {
                            //Failed
                            if (objAppData.has("message")) {
                                // On failure, message is read as a JSON array and only its first
                                // entry is shown; an empty array still opens the dialog, with
                                // empty text.
                                JSONArray jsonMessage = new JSONArray(objAppData.get("message").toString());
                                if (jsonMessage.length() > 0) {
                                    mainDelegate.alertDialog(getActivity(), jsonMessage.get(0).toString());
                                } else {
                                    mainDelegate.alertDialog(getActivity(), "");
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onError(String taskName, String errCode) {
        dismissLoading();
        // A 500 response gets its own message. Every other error code shares CONNECTION_ERROR1.
        // The texts come from the application, as the reply may come after this screen is left.
        if (errCode.equals("500")) {
            dismissLoading();
            mainDelegate.alertDialog(getActivity(), mainDelegate.getString(R.string.CONNECTION_ERROR3));
        } else {
            dismissLoading();
            mainDelegate.alertDialog(getActivity(), mainDelegate.getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Shows the loading view only if it is hidden, so repeated calls are harmless.
     */
    private void showLoading() {
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the loading view and also stops a pull-to-refresh spinner, so every path that ends a
     * request ends both indicators.
     */
    private void dismissLoading() {

        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }

        if (swipeView != null && swipeView.isRefreshing()) {
            swipeView.setRefreshing(false);
        }
    }


    /**
     * Sends the request only when a token is set; with an empty token nothing is sent and no reply
     * will follow.
     */
    private void requestSubmittedReferral() {
        if (!mainDelegate.TOKEN.equals("")) {
            showLoading();
            try {
                JSONObject obj = new JSONObject();
                obj.put("api_token", mainDelegate.TOKEN);
                // The task name passed here is what onTaskDone and onError match against to route
                // the reply to this screen's handling.
                ZRService service = new ZRService(true, mainDelegate.LINK, "skyrewards_submitted_referral", obj,
                        this);
                service.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onClick(View v) {

    }

    /**
     * Binds rows straight from the fragment's Array_SubmittedReferral; it holds no copy, so
     * refilling that list changes what it shows.
     */
    public class SubmittedReferralsAdapter extends RecyclerView.Adapter<SubmittedReferralsAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // inflate the item Layout
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_submittedreferrals, parent, false);

            ViewHolder vh = new ViewHolder(v);
            CardView cardview_SubmittedReference = (CardView) v.findViewById(R.id.cardview_SubmittedReference);
            // Stops CardView from adding inner padding that keeps content clear of its rounded
            // corners.
            cardview_SubmittedReference.setPreventCornerOverlap(false);
            return vh;
        }

        /**
         * Each text is set only when its key holds a non-empty value; otherwise the view keeps
         * whatever text it already had.
         */
        @Override
        public void onBindViewHolder(ViewHolder viewholder, int position) {

            if (Array_SubmittedReferral.get(position) != null && !Array_SubmittedReferral.get(position).equals("")) {

                if (Array_SubmittedReferral.get(position).containsKey("property_name") &&
                        Array_SubmittedReferral.get(position).get("property_name").toString() != null &&
                        !Array_SubmittedReferral.get(position).get("property_name").toString().equals("")) {
                    viewholder.tv_Project.setText(Array_SubmittedReferral.get(position).get("property_name").toString());
                }

                if (Array_SubmittedReferral.get(position).containsKey("created_at") &&
                        Array_SubmittedReferral.get(position).get("created_at").toString() != null &&
                        !Array_SubmittedReferral.get(position).get("created_at").toString().equals("")) {
                    viewholder.tv_DateSubmitted.setText(Array_SubmittedReferral.get(position).get("created_at").toString());
                }

                if (Array_SubmittedReferral.get(position).containsKey("name") &&
                        Array_SubmittedReferral.get(position).get("name").toString() != null &&
                        !Array_SubmittedReferral.get(position).get("name").toString().equals("")) {
                    viewholder.tv_ReferralName.setText(Array_SubmittedReferral.get(position).get("name").toString());
                }

                // The colour is applied only inside the status branch, so a row without status
                // leaves both the status text and its colour unchanged.
                if (Array_SubmittedReferral.get(position).containsKey("status") &&
                        Array_SubmittedReferral.get(position).get("status").toString() != null &&
                        !Array_SubmittedReferral.get(position).get("status").toString().equals("")) {
                    viewholder.tv_Status.setText(Array_SubmittedReferral.get(position).get("status").toString());

                    if (Array_SubmittedReferral.get(position).containsKey("status_color_code") &&
                            Array_SubmittedReferral.get(position).get("status_color_code").toString() != null &&
                            !Array_SubmittedReferral.get(position).get("status_color_code").toString().equals("")) {
                        // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
                        // IllegalArgumentException on any other text.
                        viewholder.tv_Status.setTextColor(Color.parseColor(Array_SubmittedReferral.get(position).get("status_color_code").toString()));
                    } else {
                        // A status with no colour code is drawn in opaque black.
                        viewholder.tv_Status.setTextColor(Color.parseColor("#000000"));
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // A null or empty list gives zero rows.
            if (Array_SubmittedReferral != null && Array_SubmittedReferral.size() > 0) {
                return Array_SubmittedReferral.size();
            }
            return 0;
        }

        /**
         * Holds the four text views of one row; each gets the application's semibold typeface
         * once, when the holder is created, not on each bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView tv_Project, tv_DateSubmitted, tv_ReferralName, tv_Status;

            public ViewHolder(View v) {
                super(v);
                tv_Project = (TextView) v.findViewById(R.id.tv_Project);
                tv_DateSubmitted = (TextView) v.findViewById(R.id.tv_DateSubmitted);
                tv_ReferralName = (TextView) v.findViewById(R.id.tv_ReferralName);
                tv_Status = (TextView) v.findViewById(R.id.tv_Status);

                tv_Project.setTypeface(mainDelegate.getSemibold());
                tv_DateSubmitted.setTypeface(mainDelegate.getSemibold());
                tv_ReferralName.setTypeface(mainDelegate.getSemibold());
                tv_Status.setTypeface(mainDelegate.getSemibold());
            }
        }
    }
}
