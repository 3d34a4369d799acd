/*
 * Shows a tappable list of contact names, loaded from a locally cached JSON array stored under
 * "SKYCHAT" or fetched from the server when that cache is empty, on swipe-to-refresh, or on resume
 * while the delegate's load_SkyChat flag is set. A fetch goes from requestSkyChat through
 * ZRService to onTaskDone, which screens out error and session-expiry responses and, on success,
 * hands the "Data" array to processData and writes it back to the cache. processData swaps the
 * shared jsonArray_SkyChat, which both the adapter and the item-click handler read by position.
 * Tapping a row that has a non-empty "contact" asks for confirmation and then places a call.
 */
package com.galvitia.c2c.SkyChat;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkyChat_Activity extends Fragment implements View.OnClickListener, ZRService.OnTaskDoneListener, AdapterView.OnItemClickListener {

    private AppDelegate mainDelegate;
    private View view;
    private RelativeLayout rl_Loading;
    private ListView lv_SkyChat;
    private TextView tv_nodata;
    private SwipeRefreshLayout swipeView;
    /**
     * The list's data source, shared by ChatAdapter and onItemClick. It stays null until
     * processData first runs, and the adapter reports zero rows while it is null.
     */
    private JSONArray jsonArray_SkyChat = null;
    /**
     * Created lazily by the first processData call; later calls only notify it, because it reads
     * jsonArray_SkyChat directly rather than holding a copy.
     */
    private ChatAdapter mAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must be inflated before initEvents, because init looks up every view through
        // this field. initEvents must also run before the analytics call, since it is what assigns
        // mainDelegate.
        view = inflater.inflate(R.layout.activity_skychat, container, false);
        initEvents();
        mainDelegate.sendAnalyticsTraker(getActivity(), "SkyChat");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A refetch happens only when the flag is true and the device is connected; otherwise the
        // list keeps whatever checkData loaded. The flag is not reset here. On first display with
        // an empty cache, checkData and this branch can each start a request.
        if (mainDelegate.load_SkyChat) {
            if (mainDelegate.function.isConnect(getActivity())) {
                showLoading();
                requestSkyChat();
            }
        }
        mainDelegate.sendFirebaseLogEvent("SkyChats", "");
    }

    private void initEvents() {
        // The application object must be cast and stored before init runs, because init already
        // uses mainDelegate for the typeface and for the cache lookup in checkData.
        mainDelegate = (AppDelegate) getActivity().getApplication();
        mainDelegate.activity = getActivity();
        init();
    }

    private void init() {
        rl_Loading = (RelativeLayout) view.findViewById(R.id.rl_Loading);
        rl_Loading.setOnClickListener(this);
        tv_nodata = (TextView) view.findViewById(R.id.tv_nodata);
        tv_nodata.setTypeface(mainDelegate.getRegular());
        lv_SkyChat = (ListView) view.findViewById(R.id.lv_SkyChat);
        lv_SkyChat.setOnItemClickListener(this);
        lv_SkyChat.setEmptyView(tv_nodata);
        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipeView);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // No showLoading call here, since the swipe spinner already shows progress and
                // dismissLoading stops it when the response arrives. Offline, no request is made,
                // so the spinner has to be stopped here or it would keep spinning.
                if (mainDelegate.function.isConnect(getActivity())) {
                    requestSkyChat();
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    private void checkData() {
        // An empty string is treated as "nothing cached" and triggers a fetch (or the offline
        // notice). Any other value is rendered straight from the cache without touching the
        // network.
        String data = mainDelegate.function.getData("SKYCHAT");
        if (data.equals("")) {
            if (mainDelegate.function.isConnect(getActivity())) {
                showLoading();
                requestSkyChat();
            } else {
                mainDelegate.function.noConnection(getActivity(), 2);
            }
        } else {
            processData(data);
        }
    }

    private void processData(String data) {
        // Null or empty input yields an empty list. Invalid JSON is caught and only logged, so the
        // previous array stays in place and the adapter is still refreshed. For example,
        // "[{\"name\":\"A\"}]" produces one row labelled A.
        if (data != null && !data.equals("")) {
            try {
                jsonArray_SkyChat = new JSONArray(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            jsonArray_SkyChat = new JSONArray();
        }
        // The first call attaches a new adapter to the ListView; any later call just tells the
        // existing adapter that jsonArray_SkyChat has changed.
        if (mAdapter == null) {
            mAdapter = new ChatAdapter();
            lv_SkyChat.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    private void requestSkyChat() {
        // With an empty token no request is sent, and the loading overlay and swipe spinner are
        // cleared immediately. The endpoint taken from htAppInfo under "SKYCHAT" is the same
        // string onTaskDone compares Purpose against.
        if (!mainDelegate.TOKEN.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("api_token", mainDelegate.TOKEN);
                new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("SKYCHAT").toString(), jsonObject, this).execute();
            } catch (Exception e) {
                e.printStackTrace();
                dismissLoading();
            }
        } else {
            dismissLoading();
        }
    }

    @Override
    public void onTaskDone(String Purpose, String Value) {
        // The overlay is cleared before parsing, so every response, including ones that are
        // ignored or fail to parse, ends the loading state.
        dismissLoading();
        try {
            dismissLoading();
            JSONObject job_Response = new JSONObject(Value);
            // A response carrying a "noprocess" key is dropped without any UI change.
            if (!job_Response.has("noprocess")) {
                // A top-level "error" is shown as-is in a non-cancelable dialog, and nothing else
                // is done with that response.
                if (job_Response.has("error")) {
                    MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(getActivity());
                    alertDialogBuilder.setTitle("Alert");
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setMessage(job_Response.get("error").toString());
                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    // All further handling needs a top-level "Data" key; a response without one
                    // changes nothing. The raw Value is parsed again below rather than reusing
                    // job_Response.
                    if (job_Response.has("Data")) {
                        JSONObject jsonObject1 = new JSONObject(Value);
                        if (jsonObject1.has("AppData")) {
                            JSONObject jsonObject = new JSONObject(jsonObject1.getString("AppData"));
                            if (jsonObject.has("error_code")) {
                                // Codes 22, 401 and 21 count as session errors: the stored login
                                // is cleared and the method returns before any list update, so the
                                // cached chats stay as they were. With no message present, the
                                // dialog shows the Session_Expired string.
                                if (jsonObject.get("error_code").toString().length() > 0) {
                                    // Session errors: clear the stored login and log out
                                    if (jsonObject.get("error_code").toString().equals("22") ||
                                            jsonObject.get("error_code").toString().equals("401") ||
                                            jsonObject.get("error_code").toString().equals("21")) {
                                        mainDelegate.function.updateData("CCP_LOGIN", "");
                                        String message = "";
                                        if (jsonObject.has("message")) {
                                            JSONArray jsonArray = new JSONArray(jsonObject.get("message").toString());
                                            if (jsonArray.length() > 0) {
                                                message = jsonArray.get(0).toString();
                                            } else {
                                                message = "";
                                            }
                                        }
                                        if (message.equals("")) {
                                            message = getString(R.string.Session_Expired);
                                        }
                                        mainDelegate.alertDialog1(getActivity(), "Alert", message, "OK", new DialogInterface.OnClickListener() {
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
                        }
                        // Only responses to the chat-list endpoint used in requestSkyChat can
                        // update the list.
                        if (Purpose.equals(mainDelegate.function.htAppInfo.get("SKYCHAT").toString())) {
                            JSONObject jsonObject2 = new JSONObject(Value);
                            if (jsonObject2.has("AppData")) {
                                JSONObject jsonObject = new JSONObject(jsonObject2.get("AppData").toString());
                                if (jsonObject.has("status")) {
                                    // On "success" the Data array is rendered first and then
                                    // cached, so the next checkData call can show it without a
                                    // fetch. For example, Data [{"name":"B","contact":"123"}]
                                    // gives one row B, and tapping it offers a call to 123.
                                    if (jsonObject.get("status").toString().equals("success")) {
                                        if (jsonObject2.has("Data")) {
                                            JSONArray jsonArray = new JSONArray(jsonObject2.get("Data").toString());
                                            processData(jsonArray.toString());
                                            mainDelegate.function.updateData("SKYCHAT", jsonArray.toString());
                                        }
                                    } else {
                                        // For a non-success status, the first entry of the
                                        // "message" array is shown, or an empty alert if the array
                                        // is empty. Without a "message" key nothing is shown, and
                                        // the list and cache are left untouched.
                                        if (jsonObject.has("message")) {
                                            JSONArray jsonArray = new JSONArray(jsonObject.get("message").toString());
                                            String message = "";
                                            if (jsonArray.length() > 0) {
                                                message = jsonArray.get(0).toString();
                                                mainDelegate.alertDialog(getActivity(), message);
                                            } else {
                                                message = "";
                                                mainDelegate.alertDialog(getActivity(), message);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any JSON or casting failure in the handling above ends here, and the exception text
            // itself is shown to the user.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(getActivity(), e.toString());
        }
    }

    @Override
    public void onError(String Purpose, String ErrorCode) {
        dismissLoading();
        // Error code "500" gets the CONNECTION_ERROR3 text; every other code gets
        // CONNECTION_ERROR1.
        if (ErrorCode.equals("500")) {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR1));
        }
    }

    private void showLoading() {
        // The overlay is made visible only when it is GONE, so an INVISIBLE overlay is left as it
        // is.
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }
        // Stopping the swipe spinner here means every path that dismisses the overlay also ends a
        // pull-to-refresh.
        if (swipeView != null && swipeView.isRefreshing()) {
            swipeView.setRefreshing(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // position indexes jsonArray_SkyChat directly, matching the row order in
            // ChatAdapter.getView. Rows with no contact, or an empty one, do nothing when tapped.
            // The call is placed only after "Yes", and a failure inside callPhone is only logged.
            if (jsonArray_SkyChat != null && jsonArray_SkyChat.length() > 0) {
                JSONObject jsonObject = new JSONObject(jsonArray_SkyChat.get(position).toString());
                if (jsonObject.has("contact") && jsonObject.get("contact").toString().length() > 0) {
                    final String phoneNumber = jsonObject.get("contact").toString();
                    mainDelegate.alertDialog2(getActivity(), "Alert", "Confirm to call " + phoneNumber + "?\nThis may incur charges. ",
                            "Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    try {
                                        mainDelegate.callPhone(getActivity(), phoneNumber);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, "No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class ChatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reports zero rows until processData has created the array, so the ListView shows
            // tv_nodata instead.
            if (jsonArray_SkyChat != null) {
                return jsonArray_SkyChat.length();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // This returns the position rather than the JSON entry; getView and onItemClick read
            // jsonArray_SkyChat themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated once and get their holder and typeface; recycled rows reuse
            // the holder stored in the view's tag.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.list_skychat, null);
                holder = new ViewHolder();
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_name.setTypeface(mainDelegate.getRegular());
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (holder != null) {
                try {
                    // Each entry is re-parsed from its string form. A missing "name" clears the
                    // text, because a recycled row would otherwise keep the previous row's label.
                    JSONObject jsonObject = new JSONObject(jsonArray_SkyChat.get(position).toString());

                    if (jsonObject.has("name")) {
                        holder.tv_name.setText(jsonObject.get("name").toString());
                    } else {
                        holder.tv_name.setText("");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }

        /**
         * Caches the row's name TextView so a recycled row skips the findViewById lookup.
         */
        public class ViewHolder {
            private TextView tv_name;
        }
    }
}
