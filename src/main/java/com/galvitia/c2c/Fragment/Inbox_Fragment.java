/*
 * Shows the inbox as a list of message cards, loaded from a local JSON cache or from the server,
 * and opens a message screen when a card is tapped. The delegate's bln_Pagination flag picks one
 * of two modes. In the first, one full fetch is cached under "INBOX" and parsed on a background
 * task. In the second, pages are fetched by from_id, cached per property and unit, and further
 * pages load as the user scrolls to the end. Every request goes through ZRService and returns to
 * onTaskDone or onError, which dispatch on the request name to the parsers; these rebuild
 * ArrayInbox and the CardAdapter that reads it. Flags on the shared application delegate, set by
 * other screens and by notification banners, decide in onResume whether to reload the list,
 * re-render it from cache or open one message directly.
 */
package com.galvitia.c2c.Fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.Content.InboxActivity;
import com.galvitia.c2c.Inbox.New_inbox_activity;
import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.jpardogo.android.googleprogressbar.library.ChromeFloatingCirclesDrawable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import jp.wasabeef.recyclerview.animators.LandingAnimator;
import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own buttons and as the callback for every ZRService request
 * it starts, so all server replies arrive in onTaskDone or onError and are told apart by request
 * name.
 */
public class Inbox_Fragment extends Fragment implements View.OnClickListener, ZRService.OnTaskDoneListener {

    private View view;
    /**
     * Shared application object that holds the token, the endpoint table, the cache accessors and
     * the cross-screen flags this fragment reads and clears.
     */
    private AppDelegate mainDelegate;
    private RecyclerView mRecyclerView;
    /**
     * Created on first render and replaced whenever ProcessTask finishes; the RecyclerView holds
     * it wrapped in a ScaleInAnimationAdapter, so later refreshes go through the wrapper.
     */
    private CardAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * One HashMap per displayed message, keyed by strings such as "id", "subject" and
     * "read_status"; the adapter and the click handler both index it by list position, so it must
     * match what the RecyclerView shows.
     */
    private ArrayList<HashMap> ArrayInbox = null;
    private SwipeRefreshLayout swipeView;
    boolean bln_afterRefresh = false;
    boolean bln_FirstProcess = true;

    private ProgressBar pager_loading;
    private RelativeLayout rl_Endless, rl_Loading;
    private TextView tv_nodata;
    private LinearLayout ll_noInternet;
    private Button btn_Refresh;

    private Button btn_NewInbox;
    private boolean bln_FindOnce = false;

    /**
     * from_id for the next page request; "0" marks the first page, which also tells onTaskDone to
     * overwrite the page cache rather than merge into it.
     */
    private String strLastID = "0";
    /**
     * Set once a page comes back with no messages, which stops the scroll listener from asking for
     * more until resetLastID clears it.
     */
    private boolean bln_Finished = false;

    /**
     * Guard against overlapping page loads: cleared when a load starts from scrolling and set
     * again by hidePaginationLoading when the response or error arrives.
     */
    private boolean endless_loading = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.inbox_fragment, container, false);
        // The delegate also receives the current activity, which its helpers use for dialogs and
        // navigation.
        mainDelegate = (AppDelegate) getActivity().getApplication();
        mainDelegate.activity = getActivity();
        // init must run before anything that touches the views, because it looks them all up and
        // then starts the first data load.
        init();

        mainDelegate.sendAnalyticsTraker(getActivity(), "Inbox");
        return view;
    }

    private void init() {
        // Starts from the first page with endless loading enabled, so that a fragment re-created
        // after a view reset does not resume from an old from_id.
        resetLastID();
        ArrayInbox = new ArrayList<HashMap>();

        rl_Endless = (RelativeLayout) view.findViewById(R.id.rl_Endless);

        pager_loading = (ProgressBar) view.findViewById(R.id.pager_loading);
        rl_Loading = (RelativeLayout) view.findViewById(R.id.rl_Loading);
        rl_Loading.setOnClickListener(this);

        tv_nodata = (TextView) view.findViewById(R.id.tv_nodata);

        btn_Refresh = (Button) view.findViewById(R.id.btn_Refresh);

        btn_NewInbox = (Button) view.findViewById(R.id.btn_NewInbox);
        btn_NewInbox.setTypeface(mainDelegate.getSemibold());
        btn_NewInbox.setOnClickListener(this);

        // The inbox list; its item animator, scroll listeners and touch listener are all attached
        // here before the adapter exists.
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerInbox);
        mRecyclerView.setHasFixedSize(true);

        // New rows drop in over 500 ms with a slight overshoot when they are added.
        mRecyclerView.setItemAnimator(new LandingAnimator(new OvershootInterpolator(1f)));
        mRecyclerView.getItemAnimator().setAddDuration(500);

        // The endless-scroll listener is attached only in paginated mode; in full-fetch mode the
        // whole list arrives at once.
        if(mainDelegate.bln_Pagination) {
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // No further pages are requested after the server has returned an empty page,
                    // or before the layout manager is set.
                    if (!bln_Finished && mLayoutManager != null) {
                        int threshold = 1;
                        // Adding the threshold of 1 turns the last fully visible position into a
                        // count, e.g. with 10 rows and row 9 fully visible, 9 + 1 = 10 >= 10
                        // triggers the next page.
                        int lastVisibleItem = mLayoutManager.findLastCompletelyVisibleItemPosition() + threshold;
                        int totalItemCount = mAdapter.getItemCount();

                        // endless_loading stops repeated scroll events from queuing several
                        // requests for the same page while one is in flight.
                        if (endless_loading && lastVisibleItem >= totalItemCount) {
                            if (mainDelegate.function.isConnect(getActivity())) {
                                loadMore();
                                // Cleared only when online, so an offline attempt leaves loading
                                // enabled and the next scroll can try again.
                                endless_loading = false;
                            }
                        }
                    }
                }
            });
        }

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipeView);
        swipeView.setColorSchemeResources(R.color.colorPrimary1);

        // Pull-to-refresh always restarts from the first page in paginated mode, which replaces
        // both the list and the page cache.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(mainDelegate.function.isConnect(getActivity()))
                {
                    if(mainDelegate.bln_Pagination) {
                        resetLastID();
                        requestInbox_Pagination(strLastID);
                    }
                    else {
                        requestInbox();
                    }
                }
                else
                {
                    Snackbar.make(getView(), R.string.CONNECTION_ERROR1, Snackbar.LENGTH_LONG).show();
                    // Offline, the spinner that the swipe started is stopped after one second,
                    // since no request will arrive to stop it.
                    new Handler().postDelayed(new Runnable(){
                        @Override
                        public void run() {
                            if(swipeView != null)
                            {
                                if(swipeView.isRefreshing()) {
                                    swipeView.setRefreshing(false);
                                }
                            }
                        }
                    }, 1000);
                }
            }
        });

        // Pull-to-refresh is enabled only while the first visible row's top is at or below the
        // list top and there is no horizontal scroll, so a downward drag in the middle of the list
        // scrolls instead of refreshing; an empty list counts as top 0 and stays enabled.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int topRowVerticalPosition = (mRecyclerView == null || mRecyclerView.getChildCount() == 0) ? 0 : mRecyclerView.getChildAt(0).getTop();
                swipeView.setEnabled(dx == 0 && topRowVerticalPosition >= 0);
            }
        });

        // Opening a message needs the read permission for message management; without it a
        // blocking alert is shown and nothing opens.
        mRecyclerView.addOnItemTouchListener(new AppDelegate.RecyclerItemClickListener(getActivity(), mRecyclerView, new AppDelegate.RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                if(mainDelegate.ResidentACLsChecking(getActivity(), "MSGS_MGMT", "read")) {
                    // An empty list can still deliver a tap on a placeholder position, so it
                    // returns before any get(position).
                    if(ArrayInbox != null && ArrayInbox.size() == 0) {
                        return;
                    }
                    try {
                        if(mainDelegate.function.isConnect(getActivity()) && ArrayInbox != null) {
                            if(ArrayInbox.get(position).containsKey("read_status")) {
                                // An unread message is marked read on tap. The badge count stored
                                // under "inbox_notifi_badge" is lowered by one, e.g. "3" becomes
                                // "2"; an empty stored value is first set to "0" so that parseInt
                                // has a number to read.
                                if(ArrayInbox.get(position).get("read_status").toString().equals("false")) {
                                    // Set so that the list reloads in onResume when the user comes
                                    // back, and the card then shows as read.
                                    mainDelegate.bln_CompossInbox = true;
                                    if(mainDelegate.function.getData("inbox_notifi_badge").equals("")) {
                                        mainDelegate.function.updateData("inbox_notifi_badge", "0");
                                    }
                                    mainDelegate.function.updateData("inbox_notifi_badge", ""+(Integer.parseInt(mainDelegate.function.getData("inbox_notifi_badge"))-1));
                                    // The read call needs the message_id from the first details
                                    // entry; the parsers leave it empty when the details hold
                                    // none, and then no request is sent.
                                    if(ArrayInbox.get(position).get("message_id").toString().length() > 0) {
                                        if(mainDelegate.function.isConnect(getActivity())) {
                                            requestRead(ArrayInbox.get(position).get("message_id").toString());
                                        }
                                    }
                                }
                            }
                        }


                        // The message screen receives its id, subject, priority, reply permission
                        // and the raw details JSON as string extras; the parsers put every one of
                        // these keys in each row, so the lookups find a value.
                        Intent newActivity = new Intent(getActivity(), InboxActivity.class);
                        newActivity.putExtra("INDEX", ArrayInbox.get(position).get("id").toString());
                        newActivity.putExtra("SUBJECT", ArrayInbox.get(position).get("subject").toString());
                        newActivity.putExtra("PRIORITY", ArrayInbox.get(position).get("priority").toString());
                        newActivity.putExtra("REPLY", ArrayInbox.get(position).get("allow_reply").toString());
                        newActivity.putExtra("DETAILS", ArrayInbox.get(position).get("details").toString());
                        startActivity(newActivity);
                        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                    catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
                else {
                    mainDelegate.alertDialog1(getActivity(), "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        }));

        // Swaps in the coloured circles drawable before processData, whose showLoading can make
        // the loading overlay visible.
        customProgressBar();
        // First load: from the cache when possible, otherwise from the server.
        processData();
    }

    @Override
    public void onClick(View v) {
        // Only the new-message button is acted on here; rl_Loading also routes its clicks here,
        // and those clicks match no branch and do nothing.
        int i = v.getId();

        if (i == R.id.btn_NewInbox) {
            // Writing a new message needs the create permission for message management.
            if (mainDelegate.ResidentACLsChecking(getActivity(), "MSGS_MGMT", "create")) {
                Intent intent = new Intent(getActivity(), New_inbox_activity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            } else {
                mainDelegate.alertDialog1(getActivity(), "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Three cases, checked in priority order. A forced reload shows the overlay. A pending
        // change from reading or composing shows the swipe spinner and reloads. A refresh request
        // re-renders from cache without the network. The flags are cleared before the request goes
        // out, so a second resume does not repeat the same work.
        if(mainDelegate.load_Inbox_listing) {
            if(mainDelegate.function.isConnect(getActivity())) {
                // If load_Inbox_listing is set while offline, nothing is done and the flag stays
                // set, so the next resume tries again.
                showLoading();
                mainDelegate.load_Inbox_listing = false;
                mainDelegate.bln_CompossInbox = false;
                mainDelegate.Refresh_Inbox = false;
                if(mainDelegate.bln_Pagination) {
                    resetLastID();
                    requestInbox_Pagination(strLastID);
                }
                else {
                    requestInbox();
                }
            }
        }
        else {
            if(mainDelegate.bln_CompossInbox) {
                if (mainDelegate.function.isConnect(getActivity())) {
                    if (swipeView != null)
                        swipeView.setRefreshing(true);

                    mainDelegate.bln_CompossInbox = false;
                    mainDelegate.Refresh_Inbox = false;
                    if (mainDelegate.bln_Pagination) {
                        resetLastID();
                        requestInbox_Pagination(strLastID);
                    } else {
                        requestInbox();
                    }
                }
            }
            else {
                if (mainDelegate.Refresh_Inbox) {
                    mainDelegate.Refresh_Inbox = false;
                    // Re-renders from storage; this is the path taken after a banner-opened
                    // message, whose handler sets Refresh_Inbox.
                    processData();
                }
            }
        }

        // The analytics event is logged on every resume, whichever branch ran.
        mainDelegate.sendFirebaseLogEvent("Inbox", "");
    }

    private void processData() {
        getFromStorage();
    }

    private void getFromStorage() {
        // Paginated mode opens a banner message before it looks at the list cache.
        if(mainDelegate.bln_Pagination) {
            //FROM NOTIFICATION BANNER
            if (mainDelegate.bln_fromBanner) {
                // With a banner target and a connection, only the single message is fetched and
                // the list load is skipped; its response path loads the list later if needed.
                // Offline, the banner state is dropped so the list shows instead.
                if (!mainDelegate.str_fromBanner_value.equals("")) {
                    if (mainDelegate.function.isConnect(getActivity())) {
                        showLoading();
                        requestSingleInbox(mainDelegate.str_fromBanner_value);
                        return;
                    }
                    else {
                        mainDelegate.bln_fromBanner = false;
                        mainDelegate.str_fromBanner_value = "";
                        mainDelegate.notification_start = "";
                    }
                }
            }

            // The page cache is kept per property and unit, so switching unit never shows another
            // unit's messages; it stores the Data object, whose "messages" array accumulates
            // across pages.
            String categories = mainDelegate.function.getData("INBOX_"+mainDelegate.getMyPropertyID()+"_"+mainDelegate.getMyUnitID()); //GET JSON
            // The cache is used unless a reload was forced; with strLastID at "0" here,
            // processData_Pagination rebuilds the list from scratch.
            if (!mainDelegate.load_Inbox_listing && !categories.equals("")) {
                try {
                    JSONObject jsonRootObject = new JSONObject(categories);
                    if (jsonRootObject != null) {
                        if(jsonRootObject.has("messages")) {
                            processData_Pagination(new JSONArray(jsonRootObject.get("messages").toString()));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                // With no cache, or with a forced reload, the first page is fetched;
                // load_Inbox_listing is cleared first so the reply's processData path reads the
                // new cache.
                if(mainDelegate.function.isConnect(getActivity())) {
                    mainDelegate.load_Inbox_listing = false;
                    resetLastID();
                    showLoading();
                    requestInbox_Pagination(strLastID);
                }
                else {
                    // Offline with nothing cached, the delegate shows its no-connection handling.
                    mainDelegate.function.noConnection(getActivity(), 2);
                }
            }
        }
        else {
            // Full-fetch mode caches the whole server reply, with the messages under Data, in one
            // key shared by all units; ProcessTask then filters the messages by the current unit.
            String categories = mainDelegate.function.getData("INBOX");
            if (categories.equals("")) {
                if(mainDelegate.function.isConnect(getActivity())) {
                    showLoading();
                    requestInbox();
                }
                else {
                    mainDelegate.function.noConnection(getActivity(), 2);
                }
            } else {
                showLoading();
                // Parsing and filtering run off the UI thread; onPostExecute swaps in the result.
                new ProcessTask(categories).execute();
            }
        }
    }

    /**
     * Marks one message read on the server. The reply comes to onTaskDone, where no
     * request-specific branch matches this request name.
     */
    private void requestRead(String sourceID) {
        try {
            JSONObject jGroup = new JSONObject();
            jGroup.put("api_token", mainDelegate.TOKEN);
            jGroup.put("message_id", sourceID);

            new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("READ_INBOX").toString(), jGroup, this).execute();
            // Set after the request starts so that the next onResume reloads the list with the new
            // read state.
            mainDelegate.bln_CompossInbox = true;
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks for the whole inbox in one call, sending only the token.
     */
    private void requestInbox() {
        try {
            JSONObject jGroup = new JSONObject();
            jGroup.put("api_token", mainDelegate.TOKEN);

            new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("INBOX").toString(), jGroup, this).execute();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fetches one message by id for a notification banner; the reply either opens it or falls back
     * to the list.
     */
    private void requestSingleInbox(String strMessageID) {
        try {
            JSONObject jGroup = new JSONObject();
            jGroup.put("api_token", mainDelegate.TOKEN);

            jGroup.put("id", strMessageID);

            new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("INBOX_SINGLE").toString(), jGroup, this).execute();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requests one page. from_id "0" asks for the first page; any other value is the id of the
     * last row already shown. Limit comes from the delegate and the property and unit ids scope
     * the result.
     */
    private void requestInbox_Pagination(String from_id) {
        try {
            JSONObject jGroup = new JSONObject();
            jGroup.put("api_token", mainDelegate.TOKEN);
            jGroup.put("limit", mainDelegate.int_limit);
            jGroup.put("from_id", from_id);
            jGroup.put("property_unit_id", mainDelegate.getMyUnitID());
            jGroup.put("property_id", mainDelegate.getMyPropertyID());

            new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("INBOX_PAGE").toString(), jGroup, this).execute();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wrapper so the inner dialog listeners can log out without repeating the delegate call.
     */
    private void processLogout() {
        mainDelegate.processLogout(null, getActivity());
    }

    @Override
    public void onTaskDone(String strRequestName, String strJsonResult) {
        // The overlay and swipe spinner are dismissed before parsing, so every reply clears them,
        // whatever it contains.
        dismissLoading();
        try {
            JSONObject jsonRootObject = new JSONObject(strJsonResult.toString());

            // A "noprocess" key makes the reply pass through silently; a top-level "error" is
            // shown as is; only replies carrying "Data" reach the request-specific handling.
            if(!jsonRootObject.has("noprocess")) {
                if(jsonRootObject.has("error")) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                    builder.setTitle("Alert");
                    builder.setCancelable(false);
                    builder.setMessage(jsonRootObject.get("error").toString());
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
                else if(jsonRootObject.has("Data")) {
                    // Session-ending error codes are checked before the request name, so any of
                    // the handled requests can trigger a logout.
                    JSONObject jErrorRoot = new JSONObject(strJsonResult);
                    if(jErrorRoot.has("AppData")) {
                        JSONObject jobj = new JSONObject(jErrorRoot.getString("AppData"));
                        if(jobj.has("error_code")) {
                            if(jobj.get("error_code").toString().length() > 0) {
                                // Error codes 22, 401 and 21 clear the stored login. The first
                                // entry of the AppData message (or the Session_Expired string if
                                // there is no message or it is empty) is shown, and logout runs
                                // once the dialog is dismissed.
                                if (jobj.get("error_code").toString().equals("22") || jobj.get("error_code").toString().equals("401") || jobj.get("error_code").toString().equals("21")) {
                                    // The stored login is cleared at once, before the user
                                    // acknowledges the dialog.
                                    mainDelegate.function.updateData("CCP_LOGIN", "");
                                    String strExpired = "";
                                    if(jobj.has("message")) {
                                        JSONArray jArray = new JSONArray(jobj.get("message").toString());
                                        if(jArray.length() > 0) {
                                            strExpired = jArray.get(0).toString();
                                        }
                                    }

                                    if(strExpired.equals("")) {
                                        strExpired = getString(R.string.Session_Expired);
                                    }

                                    mainDelegate.alertDialog1(getActivity(), "Alert", strExpired, "OK", new DialogInterface.OnClickListener() {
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

                    // Full-fetch reply. On success the raw reply is cached and processData
                    // re-reads it, so the list is rendered from the cache through ProcessTask
                    // rather than from this string directly.
                    if (strRequestName.equals(mainDelegate.function.htAppInfo.get("INBOX").toString())) {
                        JSONObject jRootObject = new JSONObject(strJsonResult);
                        if(jRootObject.has("AppData")) {
                            JSONObject jobj = new JSONObject(jRootObject.get("AppData").toString());
                            if(jobj.has("status")) {
                                if (jobj.get("status").toString().equals("success")) {
                                    mainDelegate.bln_CompossInbox = false;
                                    mainDelegate.function.updateData("INBOX", strJsonResult);
                                    if(bln_FirstProcess) {
                                        bln_FirstProcess = false;
                                    }
                                    processData();
                                }
                                else {
                                    if (jobj.has("message")) {
                                        JSONArray jArray = new JSONArray(jobj.get("message").toString());
                                        if(jArray.length() > 0) {
                                            // The first server message is lowercased and stripped
                                            // of spaces before it is compared with the
                                            // Invalid_Token resource, so differences in spacing or
                                            // case in the server text are ignored.
                                            if (jArray.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                                // On an invalid token the stored login is cleared
                                                // and logout runs when the alert's button is
                                                // pressed; any other message is shown as a plain
                                                // alert.
                                                mainDelegate.alertDialog1(getActivity(), "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        processLogout();
                                                    }
                                                });
                                                return;
                                            } else {
                                                mainDelegate.alertDialog(getActivity(), "" + jArray.get(0).toString());
                                            }
                                        }
                                        else {
                                            mainDelegate.alertDialog(getActivity(), "");
                                        }
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    else if (strRequestName.equals(mainDelegate.function.htAppInfo.get("INBOX_PAGE").toString())) {
                        JSONObject jRootObject = new JSONObject(strJsonResult);
                        if(jRootObject.has("AppData")) {
                            JSONObject jobj = new JSONObject(jRootObject.get("AppData").toString());
                            if(jobj.has("status")) {
                                if (jobj.get("status").toString().equals("success")) {
                                    mainDelegate.bln_CompossInbox = false;

                                    JSONObject jData = null;
                                    if(jRootObject.has("Data")) {
                                        jData = new JSONObject(jRootObject.get("Data").toString());

                                        if (strLastID.equals("0")) {
                                            mainDelegate.function.updateData("INBOX_"+mainDelegate.getMyPropertyID()+"_"+mainDelegate.getMyUnitID(), jData.toString());
                                        } else {
                                            saveData_Pagination(jData);
                                        }

                                        try {
                                            JSONArray jArray = null;
                                            if (jData != null) {
                                                if(jData.has("messages")) {
                                                    jArray = new JSONArray(jData.get("messages").toString());
                                                    // An empty page ends pagination. On the first page
                                                    // it is still passed on, so the list clears and the
                                                    // no-data text and refresh button appear; on later
                                                    // pages the rows already shown stay as they are.
                                                    if (jArray.length() == 0) {
                                                        bln_Finished = true;
                                                        if (strLastID.equals("0")) {
                                                            processData_Pagination(jArray);
                                                        }
                                                        hidePaginationLoading();
                                                        Log.d("PAGE_ZR", "END OF LIST");
                                                    } else {
                                                        processData_Pagination(jArray);
                                                    }
                                                    // Both branches return here; processData_Pagination
                                                    // hides the footer itself, so the
                                                    // hidePaginationLoading below only runs when
                                                    // "messages" is missing or parsing fails.
                                                    return;
                                                }
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                        hidePaginationLoading();
                                    }
                                }
                                else {
                                    // On a failed page the footer is hidden and endless loading
                                    // re-enabled, so scrolling can retry.
                                    hidePaginationLoading();
                                    if (jobj.has("message")) {
                                        JSONArray jArray = new JSONArray(jobj.get("message").toString());
                                        if (jArray.length() > 0) {
                                            if (jArray.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                                mainDelegate.alertDialog1(getActivity(), "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        processLogout();
                                                    }
                                                });
                                                return;
                                            } else {
                                                mainDelegate.alertDialog(getActivity(), "" + jArray.get(0).toString());
                                            }
                                        } else {
                                            mainDelegate.alertDialog(getActivity(), "");
                                        }
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    else if (strRequestName.equals(mainDelegate.function.htAppInfo.get("INBOX_SINGLE").toString())) {
                        JSONObject jRootObject = new JSONObject(strJsonResult);
                        if(jRootObject.has("AppData")) {
                            JSONObject jobj = new JSONObject(jRootObject.get("AppData").toString());
                            if(jobj.has("status")) {
                                // On success the message opens directly. Only the fields present
                                // are passed as extras. The banner state is cleared so the message
                                // does not open again, and Refresh_Inbox makes the next resume
                                // re-render the list. If messages is empty, the banner state is
                                // cleared and the list loads instead.
                                if (jobj.get("status").toString().equals("success")) {
                                    JSONObject jData = null;
                                    if(jRootObject.has("Data")) {
                                        jData = new JSONObject(jRootObject.get("Data").toString());
                                        try {
                                            JSONArray jArray = null;
                                            if (jData != null) {
                                                if(jData.has("messages")) {
                                                    jArray = new JSONArray(jData.get("messages").toString());
                                                    if (jArray.length() > 0) {
                                                        // The first element of "messages" is the message to
                                                        // open; extras are taken from its raw JSON fields,
                                                        // not from a parsed row.
                                                        jData = new JSONObject(jArray.get(0).toString());

                                                        mainDelegate.bln_fromBanner = false;
                                                        mainDelegate.str_fromBanner_value = "";
                                                        mainDelegate.notification_start = "";

                                                        mainDelegate.Refresh_Inbox = true;

                                                        Intent intent;
                                                        intent = new Intent(getActivity(), InboxActivity.class);
                                                        if(jData.has("id")) {
                                                            intent.putExtra("INDEX", jData.get("id").toString());
                                                        }
                                                        if(jData.has("subject")) {
                                                            intent.putExtra("SUBJECT", jData.get("subject").toString());
                                                        }

                                                        if(jData.has("priority")) {
                                                            intent.putExtra("PRIORITY", jData.get("priority").toString());
                                                        }

                                                        if(jData.has("allow_reply")) {
                                                            intent.putExtra("REPLY", jData.get("allow_reply").toString());
                                                        }

                                                        if(jData.has("details")) {
                                                            intent.putExtra("DETAILS", jData.get("details").toString());
                                                        }
                                                        startActivity(intent);
                                                        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                                                    } else {
                                                        // The server found no such message, so the banner
                                                        // state is dropped and the list loads normally.
                                                        mainDelegate.bln_fromBanner = false;
                                                        mainDelegate.str_fromBanner_value = "";
                                                        mainDelegate.notification_start = "";
                                                        processData();
                                                    }
                                                }
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            // On a parsing failure the banner state is cleared,
                                            // but the list is not reloaded.
                                            mainDelegate.bln_fromBanner = false;
                                            mainDelegate.str_fromBanner_value = "";
                                            mainDelegate.notification_start = "";
                                        }
                                    }
                                }
                                else {
                                    // On failure the banner state is dropped and the list is
                                    // loaded first; the server message, if any, is shown after
                                    // that.
                                    mainDelegate.bln_fromBanner = false;
                                    mainDelegate.str_fromBanner_value = "";
                                    mainDelegate.notification_start = "";
                                    dismissLoading();
                                    processData();
                                    if (jobj.has("message")) {
                                        JSONArray jArray = new JSONArray(jobj.get("message").toString());
                                        if (jArray.length() > 0) {
                                            if (jArray.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                                mainDelegate.alertDialog1(getActivity(), "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        processLogout();
                                                    }
                                                });
                                                return;
                                            } else {
                                                mainDelegate.alertDialog(getActivity(), "" + jArray.get(0).toString());
                                            }
                                        } else {
                                            mainDelegate.alertDialog(getActivity(), "");
                                        }
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e1) {
            // Any parse failure in the reply is shown to the user as the exception text, after the
            // loading indicators are cleared.
            e1.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(getActivity(), e1.toString());
        }
    }

    @Override
    public void onError(String strRequestName, String strError) {
        dismissLoading();
        if (strRequestName.equals(mainDelegate.function.htAppInfo.get("INBOX_PAGE").toString())) {
            // Re-enables endless loading so the failed page can be asked for again by scrolling.
            hidePaginationLoading();
        }
        else if (strRequestName.equals(mainDelegate.function.htAppInfo.get("INBOX_SINGLE").toString())) {
            // A failed banner fetch falls back to the normal list load, so the screen is not left
            // empty.
            mainDelegate.bln_fromBanner = false;
            mainDelegate.str_fromBanner_value = "";
            mainDelegate.notification_start = "";
            processData();
        }
        // An error string of "500" gets the CONNECTION_ERROR3 message; anything else gets
        // CONNECTION_ERROR1.
        if(strError.equals("500")) {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR3));
        }
        else {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Runs on the calling thread and does nothing once the fragment has no activity.
     */
    private void showLoading() {
        if(getActivity() == null) {
            return;
        }

        if(rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts to the UI thread, so it can be called from whatever thread delivers a network result;
     * stops both the overlay and the swipe spinner.
     */
    private void dismissLoading() {
        if(getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(rl_Loading.getVisibility() == View.VISIBLE) {
                    rl_Loading.setVisibility(View.GONE);
                }
                if(swipeView != null) {
                    if(swipeView.isRefreshing()) {
                        swipeView.setRefreshing(false);
                    }
                }
            }
        });
    }

    /**
     * Binds ArrayInbox rows to card views by position; it holds no data of its own, so changes to
     * ArrayInbox show up on the next notify or on a new adapter.
     */
    public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {

        public CardAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_inbox, parent, false);
            ViewHolder vh = new ViewHolder(v);

            CardView cv = (CardView) v.findViewById(R.id.cardview_Inbox);
            // Turns off the card's corner-overlap padding so the content reaches the rounded
            // edges.
            cv.setPreventCornerOverlap(false);

            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The unread dot is INVISIBLE rather than GONE for read rows, so subject and time stay
            // aligned across cards.
            if(ArrayInbox.get(position).containsKey("read_status") && ArrayInbox.get(position).get("read_status").toString().equals("false")) {
                holder.tv_Circle.setVisibility(View.VISIBLE);
            }
            else {
                holder.tv_Circle.setVisibility(View.INVISIBLE);
            }

            if(ArrayInbox.get(position).containsKey("subject")) {
                holder.tv_Subject.setText(ArrayInbox.get(position).get("subject").toString());
            }
            else {
                holder.tv_Subject.setText("");
            }


            if(ArrayInbox.get(position).containsKey("type")) {
                // Management-office messages are clipped to two lines; other rows must restore the
                // layout's default because holders are recycled and could keep the two-line limit.
                if(ArrayInbox.get(position).get("type").toString().equals("management_office")) {
                    holder.tv_Content.setMaxLines(2);
                }
                else {
                    holder.tv_Content.setMaxLines(holder.defaultMaxLines);
                }

                if(ArrayInbox.get(position).containsKey("message")) {
                    // The message preview may contain HTML markup, which Html.fromHtml renders as
                    // styled text.
                    holder.tv_Content.setText(Html.fromHtml(ArrayInbox.get(position).get("message").toString()));
                }
                else {
                    holder.tv_Content.setText("");
                }
            }

            try {
                if(ArrayInbox.get(position).containsKey("updated_at")) {
                    Calendar cal = Calendar.getInstance();
                    // updated_at is split on a space into date and time, expected as yyyy-MM-dd
                    // and HH:mm:ss.
                    final String[] arraytime = mainDelegate.function.Split(ArrayInbox.get(position).get("updated_at").toString(), " ");
                    if(arraytime.length > 0) {
                        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd");
                        SimpleDateFormat date_formatNew = new SimpleDateFormat("dd/MM/yy");
                        Date date = date_format.parse(arraytime[0]);
                        String strTime = date_formatNew.format(cal.getTime());
                        String strInvite = date_formatNew.format(date);

                        // Today's messages show only the time in 12-hour form, e.g. "14:05:00"
                        // becomes "02:05 PM"; older ones show dd/MM/yy. Dots are removed in case
                        // the locale writes the AM/PM marker with them.
                        if(strTime.equals(strInvite)) {
                            SimpleDateFormat time_format = new SimpleDateFormat("HH:mm:ss");
                            SimpleDateFormat time_formatNew = new SimpleDateFormat("hh:mm a");
                            Date time = time_format.parse(arraytime[1]);

                            holder.tv_Time.setText(time_formatNew.format(time).toString().replaceAll("\\.", ""));

                        } else {
                            holder.tv_Time.setText(date_formatNew.format(date));
                        }
                    }
                    else {
                        holder.tv_Time.setText("");
                    }
                }
                else {
                    holder.tv_Time.setText("");
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            // Zero when the list has not been created, so the adapter can be attached early.
            return (ArrayInbox != null) ? ArrayInbox.size() : 0;
        }


        public class ViewHolder extends RecyclerView.ViewHolder  {
            public TextView unread;
            public TextView tv_Circle;
            public TextView tv_Subject;
            public TextView tv_Time;
            public TextView tv_Content;
            /**
             * The content view's max-lines value from the layout, saved before any row changes it,
             * so onBindViewHolder can restore it.
             */
            public int defaultMaxLines;

            public ViewHolder(View v) {
                super(v);
                tv_Circle = (TextView) v.findViewById(R.id.tv_Circle);
                tv_Subject = (TextView) v.findViewById(R.id.tv_Subject);
                tv_Time = (TextView) v.findViewById(R.id.tv_Time);
                tv_Content = (TextView) v.findViewById(R.id.tv_Content);
                defaultMaxLines = tv_Content.getMaxLines();

                tv_Subject.setTypeface(mainDelegate.getSemibold());
                tv_Time.setTypeface(mainDelegate.getRegular());
                tv_Content.setTypeface(mainDelegate.getSemibold());
            }
        }
    }

    /**
     * Full-fetch parser: turns the cached "INBOX" reply into rows for the current unit in the
     * background, then swaps the list and adapter on the UI thread and handles a pending banner
     * target.
     */
    private class ProcessTask extends AsyncTask<String, Void, String> {
        private String strInbox = "";
        private ArrayList<HashMap> arrayData = null;

        public ProcessTask(String strCategories) {
            strInbox = strCategories;
            arrayData = new ArrayList<HashMap>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The overlay is shown through runOnUiThread, so it appears even if the task is
            // started away from the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    showLoading();
                }
            });
        }

        /**
         * Returns "NODATA" when the server list is empty and "SUCCESS" once parsing completes,
         * even if no message matches the unit. Missing pieces or an exception give "", which
         * onPostExecute treats like "SUCCESS" with an empty list.
         */
        @Override
        protected String doInBackground(String... arg0) {
            try {
                JSONObject jsonRootObject = new JSONObject(strInbox);

                if(jsonRootObject != null) {
                    if(!jsonRootObject.has("Data")) {
                        return "";
                    }

                    JSONObject jinner = new JSONObject(jsonRootObject.get("Data").toString());
                    if(!jinner.has("messages")) {
                        return "";
                    }

                    if(jinner.getJSONArray("messages").length() <= 0) {
                        return "NODATA";
                    }

                    // The current unit comes from the first entry of the stored CURRENT_PROPERTY
                    // array; without it no rows are built.
                    String strCurrentUnit = mainDelegate.function.getData("CURRENT_PROPERTY");
                    if(strCurrentUnit.equals("")) {
                        return "";
                    }

                    JSONArray jArrayCurrentUnit = new JSONArray(strCurrentUnit);
                    if(jArrayCurrentUnit.length() <= 0) {
                        return "";
                    }

                    JSONObject jCurrentUnitObj = new JSONObject(jArrayCurrentUnit.getJSONObject(0).toString());
                    if(!jCurrentUnitObj.has("property_unit_id")) {
                        return "";
                    }

                    JSONArray jArray = new JSONArray(jinner.get("messages").toString());
                    if(jArray.length() <= 0) {
                        return "";
                    }

                    for(int i=0; i<jArray.length(); i++) {
                        HashMap map = new HashMap();
                        JSONObject jobj = new JSONObject(jArray.getJSONObject(i).toString());

                        if(jobj.has("receiver_property_unit_id")) {
                            // A message is kept when either its receiver unit or its own
                            // property_unit_id equals the current unit; messages without
                            // receiver_property_unit_id are skipped.
                            if(jobj.get("receiver_property_unit_id").toString().equals(jCurrentUnitObj.get("property_unit_id").toString()) || jobj.get("property_unit_id").toString().equals(jCurrentUnitObj.get("property_unit_id").toString())) {
                                // Every kept row gets each key, using "" when the field is missing
                                // or empty, so readers can call get(key).toString() on it.
                                if (jobj.has("id")) {
                                    if (jobj.get("id").toString().length() > 0) {
                                        map.put("id", jobj.get("id").toString());
                                    } else {
                                        map.put("id", "");
                                    }
                                } else {
                                    map.put("id", "");
                                }

                                if (jobj.has("subject")) {
                                    if (jobj.get("subject").toString().length() > 0) {
                                        map.put("subject", jobj.get("subject").toString());
                                    } else {
                                        map.put("subject", "");
                                    }
                                } else {
                                    map.put("subject", "");
                                }

                                if (jobj.has("type")) {
                                    if (jobj.get("type").toString().length() > 0) {
                                        map.put("type", jobj.get("type").toString());
                                    } else {
                                        map.put("type", "");
                                    }
                                } else {
                                    map.put("type", "");
                                }

                                if (jobj.has("allow_reply")) {
                                    if (jobj.get("allow_reply").toString().length() > 0) {
                                        map.put("allow_reply", jobj.get("allow_reply").toString());
                                    } else {
                                        map.put("allow_reply", "");
                                    }
                                } else {
                                    map.put("allow_reply", "");
                                }

                                if (jobj.has("priority")) {
                                    if (jobj.get("priority").toString().length() > 0) {
                                        map.put("priority", jobj.get("priority").toString());
                                    } else {
                                        map.put("priority", "");
                                    }
                                } else {
                                    map.put("priority", "");
                                }

                                if (jobj.has("read_status")) {
                                    if (jobj.get("read_status").toString().length() > 0) {
                                        map.put("read_status", jobj.get("read_status").toString());
                                    } else {
                                        map.put("read_status", "");
                                    }
                                } else {
                                    map.put("read_status", "");
                                }

                                if (jobj.has("updated_at")) {
                                    if (jobj.get("updated_at").toString().length() > 0) {
                                        map.put("updated_at", jobj.get("updated_at").toString());
                                    } else {
                                        map.put("updated_at", "");
                                    }
                                } else {
                                    map.put("updated_at", "");
                                }

                                map.put("message", "");
                                map.put("message_id", "");
                                if(jobj.has("details")) {
                                    if (jobj.get("details").toString().length() > 0) {
                                        map.put("details", jobj.get("details").toString());
                                        JSONArray jArrayDetails = new JSONArray(jobj.get("details").toString());
                                        if(jArrayDetails.length() > 0) {
                                            JSONObject jobjDetail = new JSONObject(jArrayDetails.getJSONObject(0).toString());
                                            if(jobjDetail.has("message_id")) {
                                                if (jobjDetail.get("message_id").toString().length() > 0) {
                                                    map.put("message_id", jobjDetail.get("message_id").toString());
                                                }
                                            }

                                            if(jobjDetail.has("message")) {
                                                if (jobjDetail.get("message").toString().length() > 0) {
                                                    // The preview is cut to 49 characters once the text
                                                    // reaches 50, e.g. a 60-character message keeps its
                                                    // first 49; a 49-character message is kept whole.
                                                    if (jobjDetail.get("message").toString().length() >= 50) {
                                                        map.put("message", jobjDetail.get("message").toString().substring(0, 49));
                                                    } else {
                                                        map.put("message", jobjDetail.get("message").toString());
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        map.put("details", "");
                                    }
                                }
                                else {
                                    map.put("details", "");
                                }

                                arrayData.add(map);
                            }
                        }
                    }
                }
                return "SUCCESS";
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(final String strResult) {
            try {
                // The list and the adapter are replaced whatever the result, so a failed parse
                // leaves an empty list rather than stale rows.
                ArrayInbox = arrayData;
                mAdapter = new CardAdapter();

                // An empty server list shows the refresh button; the no-data text is left as it
                // was.
                if (strResult.equals("NODATA")) {
                    dismissLoading();
                    if(btn_Refresh.getVisibility() == View.GONE) {
                        btn_Refresh.setVisibility(View.VISIBLE);
                    }
                    mRecyclerView.setAdapter(new ScaleInAnimationAdapter(mAdapter));
                }
                else {
                    if(btn_Refresh.getVisibility() == View.VISIBLE) {
                        btn_Refresh.setVisibility(View.GONE);
                    }

                    if(ArrayInbox == null || ArrayInbox.size() <= 0) {
                        // With no rows for this unit, the stored badge count is reset to zero.
                        mainDelegate.function.updateData("inbox_notifi_badge", "0");
                        if (tv_nodata.getVisibility() == View.GONE) {
                            tv_nodata.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(tv_nodata.getVisibility() == View.VISIBLE) {
                            tv_nodata.setVisibility(View.GONE);
                        }
                    }

                    mRecyclerView.setAdapter(new ScaleInAnimationAdapter(mAdapter));
                    dismissLoading();

                    // A pending banner target is looked up by id among the parsed rows; when it is
                    // found, its message screen opens and the banner state is cleared.
                    if (mainDelegate.bln_fromBanner && ArrayInbox != null && ArrayInbox.size() > 0) {
                        if (!mainDelegate.str_fromBanner_value.equals("")) {
                            boolean sent = false;
                            for (int i = 0; i < ArrayInbox.size(); i++) {
                                if (ArrayInbox.get(i).get("id").toString().equals(mainDelegate.str_fromBanner_value)) {
                                    sent = true;
                                    dismissLoading();

                                    mainDelegate.bln_fromBanner = false;
                                    mainDelegate.str_fromBanner_value = "";
                                    mainDelegate.notification_start = "";

                                    Intent newActivity = new Intent(getActivity(), InboxActivity.class);
                                    newActivity.putExtra("INDEX", ArrayInbox.get(i).get("id").toString());
                                    newActivity.putExtra("SUBJECT", ArrayInbox.get(i).get("subject").toString());
                                    newActivity.putExtra("PRIORITY", ArrayInbox.get(i).get("priority").toString());
                                    newActivity.putExtra("REPLY", ArrayInbox.get(i).get("allow_reply").toString());
                                    newActivity.putExtra("DETAILS", ArrayInbox.get(i).get("details").toString());
                                    startActivity(newActivity);
                                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                    break;
                                }
                            }

                            // If the target is missing, one fresh full fetch is made. bln_FindOnce
                            // marks the retry so that the second pass through here does not fetch
                            // again but clears the banner state.
                            if (!sent) {
                                if (mainDelegate.function.isConnect(getActivity())) {
                                    if(!bln_FindOnce) {
                                        bln_FindOnce = true;
                                        showLoading();
                                        requestInbox();
                                        return;
                                    }
                                }
                            }
                        }

                        // Reached on the pass that follows the retry fetch, found or not, and ends
                        // the banner attempt.
                        if (bln_FindOnce) {
                            dismissLoading();
                            bln_FindOnce = false;

                            mainDelegate.bln_fromBanner = false;
                            mainDelegate.str_fromBanner_value = "";
                            mainDelegate.notification_start = "";
                        }
                    }
                    else {
                        dismissLoading();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Merges a later page into the per-unit cache. A message whose id is already stored is
     * skipped, and a message without an id is always appended, e.g. stored ids 5,4 plus page 4,3
     * become 5,4,3. The cache is written back only when the page has messages.
     */
    private void saveData_Pagination(JSONObject jObject) {
        if(jObject != null) {
            try {
                JSONArray jArray = null;

                String categories = mainDelegate.function.getData("INBOX_"+mainDelegate.getMyPropertyID()+"_"+mainDelegate.getMyUnitID()); //GET JSON
                JSONObject jsonRootObject1 = null;
                if (!categories.equals("")) {
                    jsonRootObject1 = new JSONObject(categories);

                    if(jsonRootObject1 != null) {
                        if (jsonRootObject1.has("messages")) {
                            jArray = new JSONArray(jsonRootObject1.get("messages").toString());
                        }
                    }
                }

                // Starts from an empty array when the cache holds no messages, so the page's items
                // are still appended.
                if(jArray == null) {
                    jArray = new JSONArray();
                }

                if(jObject.has("messages")) {
                    JSONArray jArrayWanted = new JSONArray(jObject.get("messages").toString());

                    if (jArrayWanted.length() > 0) {
                        for (int j = 0; j < jArrayWanted.length(); j++) {
                            JSONObject jobjChild = new JSONObject(jArrayWanted.get(j).toString());

                            boolean bln_new = true;
                            if (jobjChild.has("id")) {
                                if (jArray != null) {
                                    if (jArray.length() > 0) {
                                        // A linear scan of the stored array for each new item, so
                                        // merge cost grows with cache size times page size.
                                        for (int i = 0; i < jArray.length(); i++) {
                                            JSONObject jobj_Bucket = new JSONObject(jArray.get(i).toString());
                                            if (jobj_Bucket.has("id")) {
                                                if (jobjChild.get("id").toString().equals(jobj_Bucket.get("id").toString())) {
                                                    bln_new = false;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (bln_new) {
                                jArray.put(jobjChild);
                            }
                        }

                        jsonRootObject1.put("messages", jArray);
                        mainDelegate.function.updateData("INBOX_"+mainDelegate.getMyPropertyID()+"_"+mainDelegate.getMyUnitID(), jsonRootObject1.toString());
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called after every page result or failure: hides the footer and re-allows scroll-triggered
     * loading.
     */
    private void hidePaginationLoading() {
        if(rl_Endless.getVisibility() == View.VISIBLE) {
            rl_Endless.setVisibility(View.GONE);
        }
        endless_loading = true;
    }

    /**
     * Must run before a first-page request: with strLastID back at "0", the reply replaces the
     * cache instead of merging, and the list is rebuilt rather than appended to.
     */
    private void resetLastID() {
        bln_Finished = false;
        endless_loading = true;
        strLastID = "0";
    }


    /**
     * Shows the footer spinner and asks for the page after strLastID. The request is sent after a
     * 500 ms delay and reads strLastID when it runs. Nothing happens until the list and adapter
     * exist.
     */
    private void loadMore() {
        if(ArrayInbox != null && mAdapter != null) {
            if (mainDelegate.function.isConnect(getActivity())) {
                rl_Endless.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        requestInbox_Pagination(strLastID);
                    }
                }, 500);
            }
            else {
                rl_Endless.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Paged parser: on the first page ("0") it starts a new list, otherwise it appends. Each item
     * becomes a row with all ten keys defaulting to "". It also advances strLastID and updates the
     * empty-state views and the adapter.
     */
    private void processData_Pagination(JSONArray jArray) {
        if(ArrayInbox == null || strLastID.equals("0")) {
            ArrayInbox = new ArrayList<>();
        }

        try {
            if(jArray != null) {
                if(jArray.length() > 0) {
                    for(int i=0; i<jArray.length(); i++)
                    {
                        JSONObject jobj = new JSONObject(jArray.get(i).toString());

                        HashMap map = new HashMap();

                        map.put("id", "");
                        map.put("subject", "");
                        map.put("type", "");
                        map.put("allow_reply", "");
                        map.put("priority", "");
                        map.put("read_status", "");
                        map.put("updated_at", "");
                        map.put("message", "");
                        map.put("message_id", "");
                        map.put("details", "");

                        if(jobj.has("id")) {
                            if(jobj.get("id").toString().length() > 0) {
                                map.put("id", jobj.get("id").toString());
                                // The last item's id becomes the next from_id, e.g. a page ending
                                // in id "31" makes the next request send from_id "31"; an empty id
                                // there leaves strLastID unchanged.
                                if(i == jArray.length() -1) {
                                    strLastID = jobj.get("id").toString();
                                    Log.d("PAGE_ZR", "LastID: "+strLastID);
                                }
                            }
                        }
                        if(jobj.has("subject")) {
                            if(jobj.get("subject").toString().length() > 0) {
                                map.put("subject", jobj.get("subject").toString());
                            }
                        }
                        if(jobj.has("type")) {
                            if(jobj.get("type").toString().length() > 0) {
                                map.put("type", jobj.get("type").toString());
                            }
                        }
                        if(jobj.has("allow_reply")) {
                            if(jobj.get("allow_reply").toString().length() > 0) {
                                map.put("allow_reply", jobj.get("allow_reply").toString());
                            }
                        }
                        if(jobj.has("priority")) {
                            if(jobj.get("priority").toString().length() > 0) {
                                map.put("priority", jobj.get("priority").toString());
                            }
                        }
                        if(jobj.has("read_status")) {
                            if(jobj.get("read_status").toString().length() > 0) {
                                map.put("read_status", jobj.get("read_status").toString());
                            }
                        }
                        if(jobj.has("updated_at")) {
                            if(jobj.get("updated_at").toString().length() > 0) {
                                map.put("updated_at", jobj.get("updated_at").toString());
                            }
                        }
                        if(jobj.has("details")) {
                            if (jobj.get("details").toString().length() > 0) {
                                map.put("details", jobj.get("details").toString());
                                JSONArray jArrayDetails = new JSONArray(jobj.get("details").toString());
                                if(jArrayDetails.length() > 0) {
                                    JSONObject jobjDetail = new JSONObject(jArrayDetails.getJSONObject(0).toString());
                                    if(jobjDetail.has("message_id")) {
                                        if (jobjDetail.get("message_id").toString().length() > 0) {
                                            map.put("message_id", jobjDetail.get("message_id").toString());
                                        }
                                    }

                                    if(jobjDetail.has("message")) {
                                        if (jobjDetail.get("message").toString().length() > 0) {
                                            if (jobjDetail.get("message").toString().length() >= 50) {
                                                map.put("message", jobjDetail.get("message").toString().substring(0, 49));
                                            } else {
                                                map.put("message", jobjDetail.get("message").toString());
                                            }
                                        }
                                    }
                                }
                            }

                        }

                        ArrayInbox.add(map);
                    }
                }
            }

            // An empty list resets the badge and shows both the no-data text and the refresh
            // button; a non-empty one hides both.
            if(ArrayInbox == null || ArrayInbox.size() <= 0) {
                mainDelegate.function.updateData("inbox_notifi_badge", "0");

                if(btn_Refresh.getVisibility() == View.GONE) {
                    btn_Refresh.setVisibility(View.VISIBLE);
                }
                if(tv_nodata.getVisibility() == View.GONE) {
                    tv_nodata.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(btn_Refresh.getVisibility() == View.VISIBLE) {
                    btn_Refresh.setVisibility(View.GONE);
                }


                if(tv_nodata.getVisibility() == View.VISIBLE) {
                    tv_nodata.setVisibility(View.GONE);
                }
            }

            // The first render creates and wraps the adapter; later pages notify through the
            // wrapper so its animation adapter sees the change.
            if (mAdapter == null) {
                mAdapter = new CardAdapter();
                mRecyclerView.setAdapter(new ScaleInAnimationAdapter(mAdapter));
            }
            else {
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }

            hidePaginationLoading();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the overlay's indeterminate drawable with the coloured circles one, keeping the old
     * drawable's bounds so the size does not change.
     */
    private void customProgressBar() {
        if (pager_loading != null) {
            Rect bounds = pager_loading.getIndeterminateDrawable().getBounds();
            pager_loading.setIndeterminateDrawable(getProgressDrawable());
            pager_loading.getIndeterminateDrawable().setBounds(bounds);
        }
    }

    /**
     * The four circle colours come from the default shared preferences, each falling back to a
     * fixed colour resource when no preference is saved.
     */
    private int[] getProgressDrawableColors() {
        int[] returnColors = new int[4];
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        returnColors[0] = pref.getInt(getString(R.string.firstcolor_pref_key), getResources().getColor(R.color.darkpurple));
        returnColors[1] = pref.getInt(getString(R.string.secondcolor_pref_key), getResources().getColor(R.color.darkblue));
        returnColors[2] = pref.getInt(getString(R.string.thirdcolor_pref_key), getResources().getColor(R.color.darkorange));
        returnColors[3] = pref.getInt(getString(R.string.fourthcolor_pref_key), getResources().getColor(R.color.darkgreen));

        return returnColors;
    }

    /**
     * Builds the circles drawable from the four colours; it is built for each call, and the
     * progress bar then owns it.
     */
    private Drawable getProgressDrawable() {
        ChromeFloatingCirclesDrawable drawable = (ChromeFloatingCirclesDrawable) new ChromeFloatingCirclesDrawable.Builder(getActivity()).colors(getProgressDrawableColors()).build();
        return drawable;
    }
}
