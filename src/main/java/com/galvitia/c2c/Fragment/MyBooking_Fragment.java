/*
 * Shows the user's facility bookings in one of two modes, chosen by the delegate's bln_Pagination
 * flag. In the first mode one full list is fetched and then filtered on the device; in the second,
 * separate Upcoming and History tabs are loaded from the server a page at a time. processData
 * decides whether to render cached JSON from the delegate's store or to send a request through
 * ZRService, and onTaskDone routes each response by its request tag into the cache, the in-memory
 * arrays and the adapter. The tab choice, last-loaded ids, finished flags and the endless-loading
 * guard are fields shared by the scroll listener, the refresh handlers and the response handler. A
 * booking id handed over from a banner opens FacilityActivity, found in the cached list or by a
 * single-booking request. Read bookings are kept as a stored string of ids wrapped in plus signs,
 * which both the card colouring and the click handlers read.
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

import com.galvitia.c2c.Content.FacilityActivity;
import com.galvitia.c2c.MainActivity;
import com.galvitia.c2c.MyBooking.Add_MyBooking_Activity2;
import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.jpardogo.android.googleprogressbar.library.ChromeFloatingCirclesDrawable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.wasabeef.recyclerview.animators.LandingAnimator;
import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the Book now button and both tab labels, and as the
 * ZRService callback. Every request made here therefore reports back to onTaskDone or onError on
 * this same instance, which reads and writes the fields below.
 */
public class MyBooking_Fragment extends Fragment implements View.OnClickListener, ZRService.OnTaskDoneListener {

    // Cache Results
    private JSONArray jsonArray_MyBooking = null;
    /**
     * Set once the full list has been refetched while searching for a banner booking id. A missing
     * id therefore causes at most one refresh; on the second pass the banner fields are cleared so
     * the search stops instead of looping.
     */
    boolean bln_afterRefresh = false;

    /**
     * Root view inflated in onCreateView. init looks up every child through it, so init can only
     * run after inflation has stored it here.
     */
    private View view;
    /**
     * Layout manager shared with the load-more listener, which asks it for the last completely
     * visible row to decide when the list end is reached.
     */
    private LinearLayoutManager mLayoutManager;
    /**
     * The bare CardAdapter. The RecyclerView holds it wrapped in a ScaleInAnimationAdapter, and
     * the load-more listener reads the item count from this unwrapped instance.
     */
    private RecyclerView.Adapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Bar holding the two tab labels. The second scroll listener hides it once the list is
     * scrolled 15 percent or more of its scrollable range and shows it again below that.
     */
    private LinearLayout ll_Bar;
    /**
     * Application object shared across screens. It carries the token, the endpoint map htAppInfo,
     * feature flags such as bln_Pagination and bln_Booking, and the banner fields that this
     * fragment reads and clears.
     */
    private AppDelegate mainDelegate;

    /**
     * Spinner whose indeterminate drawable customProgressBar swaps for the four-colour floating
     * circles drawable.
     */
    private ProgressBar pager_loading;

    /**
     * btn_Refresh gets no click listener here; it is only made visible together with tv_nodata
     * when the list shown is empty, and hidden again when rows arrive.
     */
    private Button btn_Booknow, btn_Refresh;
    private TextView tv_nodata;
    /**
     * Pull-to-refresh container. Its spinner is stopped by dismissLoading on every response, and
     * the second scroll listener enables it only while the list is at its top.
     */
    private SwipeRefreshLayout swipeView;
    /**
     * rl_Loading is the full-screen overlay toggled by showLoading and dismissLoading; rl_Endless
     * is the footer shown while a further page is being fetched.
     */
    private RelativeLayout rl_Loading, rl_Endless;

    private TextView tv_Upcoming, tv_History;

    // PAGINATION
    private String strLastID_Upcoming = "0";
    /**
     * Like the Upcoming id above it, this is the id of the last History row held, sent as from_id
     * for the next page. The value "0" marks that the next response is a first page, which
     * replaces the rows instead of extending them.
     */
    private String strLastID_History = "0";

    /**
     * In-memory rows of each tab in pagination mode. The adapter, the item click handler and the
     * merge in processData_Pagination all read the array of the current tab, so both must stay in
     * step with strCurrentTab.
     */
    private JSONArray jsonArray_Upcoming = null;
    private JSONArray jsonArray_History = null;


    /**
     * When true, the next processData_Pagination call builds a fresh adapter instead of notifying
     * the old one. The tab handlers set it on a switch, and processData_Pagination clears it after
     * rebuilding.
     */
    private boolean bln_ReloadListing = true;
    /**
     * Holds either UPCOMING or HISTORY. It selects which request, cache key, array and last id
     * every handler uses, and any other text makes those branches do nothing.
     */
    private String strCurrentTab = "UPCOMING";

    /**
     * Guard for the load-more listener. It is cleared as soon as a further page is requested and
     * set back by hidePaginationLoading, so scrolling at the list end sends only one page request
     * at a time.
     */
    private boolean endless_loading = true;
    /**
     * Each flag is set when a page request for its tab returns no items, which stops the load-more
     * listener from asking again. resetLastID clears both before a restart from the first page.
     */
    private boolean bln_Finished_History = false;
    private boolean bln_Finished_Upcoming = false;
    /**
     * Both start true and drop to false once their tab's first page is requested in this fragment
     * instance. A tab with cached rows is therefore refetched once per instance before later
     * visits show the cache alone.
     */
    private boolean bln_Upcoming_First = true;
    private boolean bln_History_First = true;

    /**
     * Mirrors the tab choice as a boolean. It drives the tab styling in chooseFilter, the date
     * filter in ProcessTask and the TYPE extra passed to FacilityActivity.
     */
    private boolean bln_Upcoming = true;
    private LinearLayout ll_noInternet;

    /**
     * Inflates the layout, publishes the hosting activity on the delegate and then runs init,
     * which wires the views and starts the first load through processData. The analytics screen
     * event is sent after setup.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.mybooking_fragment, container, false);

        // The delegate must be set before init, since init reads typefaces, feature flags and
        // helper functions from it.
        mainDelegate = (AppDelegate) getActivity().getApplication();
        // Stores the current activity on the shared delegate, so that delegate code running later
        // works against this screen.
        mainDelegate.activity = getActivity();

        init();

        mainDelegate.sendAnalyticsTraker(getActivity(), "Facility");

        return view;
    }

    private void init() {
        rl_Endless = (RelativeLayout) view.findViewById(R.id.rl_Endless);
        pager_loading = (ProgressBar) view.findViewById(R.id.pager_loading);

        rl_Loading = (RelativeLayout) view.findViewById(R.id.rl_Loading);
        rl_Loading.setOnClickListener(this);
        tv_nodata = (TextView) view.findViewById(R.id.tv_nodata);

        btn_Booknow = (Button) view.findViewById(R.id.btn_Booknow);
        btn_Booknow.setTypeface(mainDelegate.getSemibold());
        btn_Booknow.setOnClickListener(this);

        ll_Bar = (LinearLayout) view.findViewById(R.id.ll_Bar);

        btn_Refresh = (Button) view.findViewById(R.id.btn_Refresh);

        tv_Upcoming = (TextView) view.findViewById(R.id.tv_Upcoming);
        tv_Upcoming.setTypeface(mainDelegate.getRegular());
        tv_Upcoming.setOnClickListener(this);

        tv_History = (TextView) view.findViewById(R.id.tv_History);
        tv_History.setTypeface(mainDelegate.getRegular());
        tv_History.setOnClickListener(this);


        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerRoom);
        // Marks the list's own size as fixed, so changes in its items do not force the
        // RecyclerView itself to be measured again.
        mRecyclerView.setHasFixedSize(true);
        // Rows added to the list land with a slight overshoot, and each add animation takes 500
        // ms.
        mRecyclerView.setItemAnimator(new LandingAnimator(new OvershootInterpolator(1f)));
        mRecyclerView.getItemAnimator().setAddDuration(500);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The load-more listener is only attached in pagination mode; in full-list mode every
        // booking arrives in one response and there is nothing further to fetch.
        if (mainDelegate.bln_Pagination) {
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // bln_Finished is true while the current tab still has pages to fetch, that
                    // is, when its finished flag is not yet set. A tab name other than the two
                    // leaves it false, so nothing loads.
                    boolean bln_Finished = false;
                    if (strCurrentTab.equals("HISTORY")) {
                        bln_Finished = !bln_Finished_History;
                    } else if (strCurrentTab.equals("UPCOMING")) {
                        bln_Finished = !bln_Finished_Upcoming;
                    }

                    if (bln_Finished) {
                        if (endless_loading) {
                            if (mLayoutManager != null) {
                                // Worked example: with 20 rows and row 19 fully visible,
                                // lastVisibleItem is 20, and 20 >= 20 requests the next page. With
                                // row 18 as the last fully visible one, 19 < 20 and nothing
                                // happens.
                                int totalItemCount = mAdapter.getItemCount();
                                int lastVisibleItem = mLayoutManager.findLastCompletelyVisibleItemPosition() + 1;
                                if (lastVisibleItem >= totalItemCount) {
                                    // Offline, nothing is requested and endless_loading stays
                                    // true, so the next scroll event at the end checks the
                                    // connection again.
                                    if (mainDelegate.function.isConnect(getActivity())) {
                                        // LOADING MORE HERE
                                        Log.v("PAGE_ZR", "Last Item Now! Load More");
                                        loadMore();
                                        // Cleared after loadMore, so further scroll events do
                                        // nothing until hidePaginationLoading sets it again on a
                                        // response, an error or a lost connection.
                                        endless_loading = false;
                                    }
                                }
                            }

                        }
                    }
                }
            });
        }

        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipeView);
        // The refresh spinner uses the app's primary colour.
        swipeView.setColorSchemeResources(R.color.colorPrimary1);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Online, pagination mode restarts the current tab from its first page through
                // resetLastID; full-list mode refetches the whole list, which onTaskDone caches
                // and passes back to processData.
                if (mainDelegate.function.isConnect(getActivity())) {
                    if (mainDelegate.bln_Pagination) {
                        resetLastID();
                        // The overlay is shown here because dismissLoading, called from onTaskDone
                        // or onError, is the only place that hides it and stops the refresh
                        // spinner.
                        showLoading();
                        if (strCurrentTab.equals("HISTORY")) {
                            requestMyBooking_History(strLastID_History);
                        } else if (strCurrentTab.equals("UPCOMING")) {
                            requestMyBooking_Upcoming(strLastID_Upcoming);
                        }
                    } else {
                        requestMyBooking();
                    }
                } else {
                    // Offline, no request is sent, so nothing would stop the spinner through
                    // dismissLoading. A snackbar is shown and the spinner is stopped after one
                    // second instead.
                    Snackbar.make(getView(), R.string.CONNECTION_ERROR1, Snackbar.LENGTH_LONG).show();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // The null check covers the spinner being gone by the time the delayed
                            // runnable runs.
                            if (swipeView != null) {
                                if (swipeView.isRefreshing()) {
                                    swipeView.setRefreshing(false);
                                }
                            }
                        }
                    }, 1000);
                }
            }
        });


        // Opens the tapped booking in FacilityActivity. In pagination mode the row comes from the
        // current tab's array, otherwise from jsonArray_MyBooking; both branches fill the same set
        // of extras.
        mRecyclerView.addOnItemTouchListener(
                new AppDelegate.RecyclerItemClickListener(getActivity(), mRecyclerView, new AppDelegate.RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Stays null when strCurrentTab is neither tab name, and then a tap opens
                        // nothing.
                        JSONArray jsonArray = null;
                        try {
                            if (mainDelegate.bln_Pagination) {
                                if (strCurrentTab.equals("UPCOMING")) {
                                    jsonArray = jsonArray_Upcoming;
                                } else if (strCurrentTab.equals("HISTORY")) {
                                    jsonArray = jsonArray_History;
                                }
                                if (jsonArray != null) {
                                    if (jsonArray.length() > 0) {
                                        Intent intent = new Intent(getActivity(), FacilityActivity.class);
                                        // Every extra first gets a default of empty text, false or
                                        // the tab flag, so FacilityActivity receives each key even
                                        // when the booking lacks that field. Later puts overwrite
                                        // these defaults.
                                        intent.putExtra("UNIT", "");
                                        intent.putExtra("NAME", "");
                                        intent.putExtra("BOOKING", "");
                                        intent.putExtra("DATE", "");
                                        intent.putExtra("TIME", "");
                                        // TYPE tells FacilityActivity which tab the booking came
                                        // from: true for Upcoming, false for History.
                                        intent.putExtra("TYPE", bln_Upcoming);
                                        intent.putExtra("BookingBy", "");
                                        intent.putExtra("isCeator", false);

                                        // A fresh object is parsed from the row's text, so the
                                        // object used to build the intent is not the one held by
                                        // the array.
                                        JSONObject jsonObj_Selected = new JSONObject(jsonArray.getJSONObject(position).toString());

                                        // The booking id is appended as +id+ only when a read list
                                        // already exists. With ids 12 and 15 stored as "+12++15+",
                                        // tapping id 7 stores "+12++15++7+". The surrounding plus
                                        // signs keep id 1 from matching inside +12+.
                                        String strReaded = "";
                                        if (!mainDelegate.function.getData("Readed_MY_BOOKING").equals("")) {
                                            strReaded = mainDelegate.function.getData("Readed_MY_BOOKING");
                                            if (!strReaded.contains("+" + jsonObj_Selected.getString("id") + "+")) {
                                                strReaded += "+" + jsonObj_Selected.getString("id") + "+";
                                                mainDelegate.function.updateData("Readed_MY_BOOKING", strReaded);
                                            }
                                        }

                                        // booking_id is sent under two extra names, booking_id
                                        // here and BOOKING further down, both taken from the same
                                        // field.
                                        if (jsonObj_Selected.has("booking_id")) {
                                            intent.putExtra("booking_id", jsonObj_Selected.get("booking_id").toString());
                                        }
                                        // isCeator becomes true when the logged-in user's id
                                        // equals the booking user's id; the logged-in id is read
                                        // from Data in the stored MASTER_LOGIN JSON. It is also
                                        // true when the booking carries no user object at all;
                                        // otherwise it keeps its false default.
                                        if (jsonObj_Selected.has("user")) {

                                            String strLogin = mainDelegate.function.getData("MASTER_LOGIN");
                                            if (!strLogin.equals("")) {
                                                JSONObject jsonObj = new JSONObject(strLogin);
                                                JSONObject jsonObj_Login = new JSONObject(jsonObj.get("Data").toString());
                                                if (jsonObj_Login.get("id").toString().equals(jsonObj_Selected.getJSONObject("user").getString("id").toString())) {
                                                    intent.putExtra("isCeator", true);
                                                }
                                            }
                                            // BookingBy carries the booking user's full_name, so
                                            // getString throws and ends the click if that key is
                                            // absent.
                                            intent.putExtra("BookingBy", jsonObj_Selected.getJSONObject("user").getString("full_name").toString());
                                        } else {
                                            intent.putExtra("isCeator", true);
                                        }
                                        // When the facility has a name, agreement is read with
                                        // get, which throws JSONException if that key is absent.
                                        // The catch below then abandons the whole click, so no
                                        // activity opens.
                                        if (jsonObj_Selected.has("facility")) {
                                            JSONObject jsonObjFacility = new JSONObject(jsonObj_Selected.get("facility").toString());
                                            if (jsonObjFacility.has("name")) {
                                                intent.putExtra("NAME", jsonObjFacility.get("name").toString());
                                                intent.putExtra("agreement", jsonObjFacility.get("agreement").toString());
                                            }
                                        }
                                        if (jsonObj_Selected.has("booking_id")) {
                                            intent.putExtra("BOOKING", jsonObj_Selected.get("booking_id").toString());
                                        }
                                        // The DATE extra is filled from created_at, and only when
                                        // the row has an updated_at key.
                                        if (jsonObj_Selected.has("updated_at")) {
                                            intent.putExtra("DATE", jsonObj_Selected.get("created_at").toString());
                                        }
                                        // timeslots is passed on as its JSON text, whatever its
                                        // shape.
                                        if (jsonObj_Selected.has("timeslots")) {
                                            intent.putExtra("TIME", jsonObj_Selected.get("timeslots").toString());
                                        }
                                        if (jsonObj_Selected.has("status")) {
                                            intent.putExtra("status", jsonObj_Selected.get("status").toString());
                                        }

                                        // The push-left animation pair applies to this transition
                                        // because overridePendingTransition is called straight
                                        // after startActivity.
                                        startActivity(intent);
                                        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                    }
                                }
                            } else {
                                // Same extras as above, taken from the filtered full list that
                                // ProcessTask stored. An empty or absent list makes taps do
                                // nothing.
                                if (jsonArray_MyBooking != null) {
                                    if (jsonArray_MyBooking.length() > 0) {
                                        Intent intent = new Intent(getActivity(), FacilityActivity.class);
                                        intent.putExtra("UNIT", "");
                                        intent.putExtra("NAME", "");
                                        intent.putExtra("BOOKING", "");
                                        intent.putExtra("DATE", "");
                                        intent.putExtra("TIME", "");
                                        intent.putExtra("TYPE", bln_Upcoming);
                                        intent.putExtra("BookingBy", "");
                                        intent.putExtra("isCeator", false);

                                        // position indexes straight into jsonArray_MyBooking, the
                                        // same array CardAdapter binds from in this mode.
                                        JSONObject jsonObj_Selected = new JSONObject(jsonArray_MyBooking.getJSONObject(position).toString());

                                        String strReaded = "";
                                        if (!mainDelegate.function.getData("Readed_MY_BOOKING").equals("")) {
                                            strReaded = mainDelegate.function.getData("Readed_MY_BOOKING");
                                            if (!strReaded.contains("+" + jsonObj_Selected.getString("id") + "+")) {
                                                strReaded += "+" + jsonObj_Selected.getString("id") + "+";
                                                mainDelegate.function.updateData("Readed_MY_BOOKING", strReaded);
                                            }
                                        }

                                        if (jsonObj_Selected.has("booking_id")) {
                                            intent.putExtra("booking_id", jsonObj_Selected.get("booking_id").toString());
                                        }
                                        if (jsonObj_Selected.has("user")) {

                                            String strLogin = mainDelegate.function.getData("MASTER_LOGIN");
                                            if (!strLogin.equals("")) {
                                                JSONObject jsonObj = new JSONObject(strLogin);
                                                JSONObject jsonObj_Login = new JSONObject(jsonObj.get("Data").toString());
                                                if (jsonObj_Login.get("id").toString().equals(jsonObj_Selected.getJSONObject("user").getString("id").toString())) {
                                                    intent.putExtra("isCeator", true);
                                                }
                                            }
                                            intent.putExtra("BookingBy", jsonObj_Selected.getJSONObject("user").getString("full_name").toString());
                                        } else {
                                            intent.putExtra("isCeator", true);
                                        }
                                        if (jsonObj_Selected.has("facility")) {
                                            JSONObject jsonObjFacility = new JSONObject(jsonObj_Selected.get("facility").toString());
                                            if (jsonObjFacility.has("name")) {
                                                intent.putExtra("NAME", jsonObjFacility.get("name").toString());
                                                intent.putExtra("agreement", jsonObjFacility.get("agreement").toString());
                                            }
                                        }
                                        if (jsonObj_Selected.has("booking_id")) {
                                            intent.putExtra("BOOKING", jsonObj_Selected.get("booking_id").toString());
                                        }
                                        if (jsonObj_Selected.has("updated_at")) {
                                            intent.putExtra("DATE", jsonObj_Selected.get("created_at").toString());
                                        }
                                        if (jsonObj_Selected.has("timeslots")) {
                                            intent.putExtra("TIME", jsonObj_Selected.get("timeslots").toString());
                                        }
                                        if (jsonObj_Selected.has("status")) {
                                            intent.putExtra("status", jsonObj_Selected.get("status").toString());
                                        }

                                        startActivity(intent);
                                        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                    }
                                }
                            }

                        } catch (Exception e) {
                            // Any JSON error, including a position beyond the array or a missing
                            // key read with get, ends the click with only a stack trace.
                            e.printStackTrace();
                        }
                    }
                })
        );

        // Runs in both modes. It hides or shows the tab bar by scroll percentage, and lets
        // pull-to-refresh start only when the first row's top is not scrolled above the list top.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int offset = recyclerView.computeVerticalScrollOffset();
                int extent = recyclerView.computeVerticalScrollExtent();
                int range = recyclerView.computeVerticalScrollRange();
                // With offset 300, extent 1300 and range 2300, 100 × 300 / 1000 gives 30, so the
                // bar hides; at offset 100 the value is 10 and the bar shows. When the content
                // fits, range minus extent is 0, so 0 / 0.0 is NaN and the int cast yields 0,
                // leaving the bar shown.
                int percentage = (int) (100.0 * offset / (float) (range - extent));
                if (percentage >= 15) {
                    if (ll_Bar!=null) {
                        if (ll_Bar.getVisibility() == View.VISIBLE) {
                            ll_Bar.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (ll_Bar!=null) {
                        if (ll_Bar.getVisibility() == View.GONE) {
                            ll_Bar.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // An empty or missing list counts as being at the top (0), so refresh stays
                // available when nothing is shown.
                int topRowVerticalPosition = (mRecyclerView == null || mRecyclerView.getChildCount() == 0) ? 0 : mRecyclerView.getChildAt(0).getTop();

                if (swipeView != null) {
                    // dx == 0 keeps refresh off during horizontal scroll events. A negative top
                    // means the first visible row is partly scrolled off, which disables refresh
                    // so a downward drag scrolls the list instead.
                    swipeView.setEnabled(dx == 0 && topRowVerticalPosition >= 0);
                }
            }
        });

        // Swaps in the coloured spinner drawable before any loading can show it.
        customProgressBar();

        // chooseFilter runs before processData so the highlighted tab matches bln_Upcoming, the
        // flag ProcessTask also reads when filtering.
        chooseFilter();

        processData();

    }

    /**
     * The selected tab gets the filled corner drawable and white text, the other the outline
     * drawable and primary-colour text. Only styling changes here, so callers must reload the data
     * themselves.
     */
    private void chooseFilter(){
        if(bln_Upcoming){
            tv_Upcoming.setBackground(getResources().getDrawable(R.drawable.btn_corner_left_selected));
            tv_History.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));
            mainDelegate.function.setTextColor(getActivity(),tv_Upcoming,R.color.white);
            mainDelegate.function.setTextColor(getActivity(),tv_History,R.color.colorPrimary1);
        }else{
            tv_Upcoming.setBackground(getResources().getDrawable(R.drawable.btn_corner_left));
            tv_History.setBackground(getResources().getDrawable(R.drawable.btn_corner_right_selected));
            mainDelegate.function.setTextColor(getActivity(),tv_History,R.color.white);
            mainDelegate.function.setTextColor(getActivity(),tv_Upcoming,R.color.colorPrimary1);
        }
    }

    /**
     * Handles Book now and the two tab labels; rl_Loading also uses this listener, so taps on the
     * overlay fall to the default branch and are swallowed.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_Booknow:
                // A hasHandover of "0" blocks booking with the handover message. Any other value,
                // including empty text, moves on to the permission check.
                if (!mainDelegate.getCurrentProperty("hasHandover").equals("0")) {
                    // Booking is allowed when the role and the tenanted flag agree, meaning a
                    // tenant in a tenanted unit or a non-tenant in an untenanted one, and the ACL
                    // check grants read on BOOK_MGMT. A tenant in an untenanted unit, for example,
                    // gets the access-denied alert.
                    boolean bln_CanBooking = ((mainDelegate.occupant_role.equals("tenant") && mainDelegate.is_tenanted)
                            || (!mainDelegate.occupant_role.equals("tenant") && !mainDelegate.is_tenanted))
                            && mainDelegate.ResidentACLsChecking(getActivity(), "BOOK_MGMT", "read");

                    if (bln_CanBooking) {
                        Intent intent = new Intent(getActivity(), Add_MyBooking_Activity2.class);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    } else {
                        mainDelegate.alertDialog(getActivity(), "Access denied. You currently do not have access to this feature. Please contact Management if you have any enquiries.");
                    }
                } else {
                    mainDelegate.alertDialog(getActivity(), "Unable to perform this function as Unit has not been handed over yet.");
                }

                break;
            case R.id.tv_Upcoming:
                // Tapping the tab already shown does nothing. A switch sets bln_ReloadListing so
                // the next render builds a new adapter for the other array, then restyles the tabs
                // and loads that tab through processData.
                if (!strCurrentTab.equals("UPCOMING")) {
                    bln_ReloadListing = true;
                    strCurrentTab = "UPCOMING";
                    bln_Upcoming = true;
                    chooseFilter();
                    processData();
                }
                break;
            case R.id.tv_History:

                // Mirrors the Upcoming case with the History values; bln_Upcoming false also makes
                // ProcessTask apply the past-date filter in full-list mode.
                if (!strCurrentTab.equals("HISTORY")) {
                    bln_ReloadListing = true;
                    strCurrentTab = "HISTORY";
                    bln_Upcoming = false;
                    chooseFilter();
                    processData();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Reacts to two delegate flags that are set outside this fragment, and clears each after use
     * so each flag triggers one reload only.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Outside the residence flavour the shared toolbar title is reset to Dashboard whenever
        // this screen comes back.
        if(!mainDelegate.bln_isResidence) {
            MainActivity.tv_Title.setText("Dashboard");
        }
        // bln_Booking is cleared even when offline, so a reload missed for lack of connection is
        // not retried on the next resume.
        if (mainDelegate.bln_Booking) {
            if (mainDelegate.function.isConnect(getActivity())) {
                showLoading();
                // The current tab restarts from its first page, so a booking added or cancelled
                // meanwhile shows in the reloaded list.
                if (mainDelegate.bln_Pagination) {
                    resetLastID();
                    if (strCurrentTab.equals("UPCOMING")) {
                        requestMyBooking_Upcoming(strLastID_Upcoming);
                    } else if (strCurrentTab.equals("HISTORY")) {
                        requestMyBooking_History(strLastID_History);
                    }
                } else {
                    requestMyBooking();
                }
            }
            mainDelegate.bln_Booking = false;
        }

        // Refresh_Booking is set by the single-booking response just before FacilityActivity
        // opens. Returning from that screen therefore re-runs processData and shows the list that
        // the banner path skipped.
        if (mainDelegate.Refresh_Booking) {
            processData();
            mainDelegate.Refresh_Booking = false;
        }

        // Logs the Facility screen event on every resume, not only on first creation.
        mainDelegate.sendFirebaseLogEvent("Facility", "");
    }

    /**
     * Chooses between showing cached bookings and fetching them. Pagination mode uses the current
     * tab's per-unit cache and the first-visit flags. Full-list mode uses the MY_BOOKING cache,
     * resolves any pending banner booking id against it, and then filters the list through
     * ProcessTask.
     */
    private void processData() {
        if (mainDelegate.bln_Pagination) {
            try {

                // An online request for a pending banner id fetches that single booking and
                // returns without touching the list. Offline, the banner state is dropped and the
                // list path below runs instead.
                if (mainDelegate.bln_fromBanner) {
                    if (!mainDelegate.str_fromBanner_value.equals("")) {
                        if (mainDelegate.function.isConnect(getActivity())) {
                            showLoading();
                            requestSingleBooking(mainDelegate.str_fromBanner_value);
                            return;
                        }else{
                            mainDelegate.bln_fromBanner = false;
                            mainDelegate.str_fromBanner_value = "";
                            mainDelegate.notification_start = "";
                        }
                    }
                }

                // Keys are per tab and per unit: with unit id 42 the Upcoming cache is
                // MY_BOOKING_UPCOMING_42, so after a unit switch the other unit's rows are not
                // read.
                String tab_Code = "";
                if (strCurrentTab.equals("UPCOMING")) {
                    tab_Code = "MY_BOOKING_UPCOMING_" + mainDelegate.getMyUnitID();
                } else if (strCurrentTab.equals("HISTORY")) {
                    tab_Code = "MY_BOOKING_HISTORY_" + mainDelegate.getMyUnitID();
                }
                String Data = mainDelegate.function.getData(tab_Code);
                // Nothing cached for this tab: online, the first page is requested and the
                // first-visit flag dropped; offline, the delegate's no-connection handling runs
                // instead of showing a list.
                if (Data != null && Data.equals("")) {
                    if (mainDelegate.function.isConnect(getActivity())) {
                        resetLastID();
                        showLoading();
                        // A fresh fetch is already under way, so bln_Booking is cleared to keep
                        // onResume from sending a second one.
                        if (mainDelegate.bln_Booking) {
                            mainDelegate.bln_Booking = false;
                        }

                        if (strCurrentTab.equals("UPCOMING")) {
                            requestMyBooking_Upcoming(strLastID_Upcoming);
                            bln_Upcoming_First = false;
                        } else if (strCurrentTab.equals("HISTORY")) {
                            requestMyBooking_History(strLastID_History);
                            bln_History_First = false;
                        }
                    } else {
                        mainDelegate.function.noConnection(getActivity(), 2);
                    }
                } else {
                    // With rows cached, a first visit while online refetches the tab instead of
                    // showing the cache. Offline, or on later visits, the cached rows are parsed
                    // and rendered directly.
                    boolean bln_LoadData = true;
                    if (bln_Upcoming_First && strCurrentTab.equals("UPCOMING")) {
                        if (mainDelegate.function.isConnect(getActivity())) {
                            bln_Upcoming_First = false;
                            resetLastID();
                            showLoading();
                            requestMyBooking_Upcoming(strLastID_Upcoming);
                            bln_LoadData = false;
                        }
                    } else if (bln_History_First && strCurrentTab.equals("HISTORY")) {
                        if (mainDelegate.function.isConnect(getActivity())) {
                            bln_History_First = false;
                            resetLastID();
                            showLoading();
                            requestMyBooking_History(strLastID_History);
                            bln_LoadData = false;
                        }
                    }

                    if (bln_LoadData) {
                        // A stored value that is not a JSON array throws here and lands in the
                        // catch below, leaving the list as it was.
                        JSONArray jsonArray = new JSONArray(Data);
                        processData_Pagination(strCurrentTab, jsonArray);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Full-list mode. An empty MY_BOOKING cache is fetched first; the response handler
            // stores it and calls processData again, which then takes the cached branch.
            String strMyBooking = mainDelegate.function.getData("MY_BOOKING");
            if (strMyBooking.equals("")) {
                if (mainDelegate.function.isConnect(getActivity())) {
                    showLoading();
                    requestMyBooking();
                } else {
                    mainDelegate.function.noConnection(getActivity(), 2);
                }
            } else {
                // With a pending banner id, the cached list is searched before rendering. This
                // runs only when the cached Data array has at least one row.
                if (mainDelegate.bln_fromBanner) {
                    try {
                        JSONArray jsonArray = new JSONObject(strMyBooking).getJSONArray("Data");
                        if (jsonArray.length() > 0) {
                            // When the notification title is the closure notification, the lookup
                            // is skipped and the Book now click is simulated, with its handover
                            // and permission checks.
                            if (!mainDelegate.notification_title.equals("Facility Closure Notification")) {
                                // Linear search for the row whose booking_id equals the banner
                                // value. The first match opens FacilityActivity with the same
                                // extras as a list tap, clears the banner fields and breaks the
                                // loop.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObj = new JSONObject(jsonArray.getJSONObject(i).toString());
                                    if (jsonObj.has("booking_id")) {
                                        if (jsonObj.get("booking_id").toString().equals(mainDelegate.str_fromBanner_value)) {
                                            mainDelegate.bln_fromBanner = false;
                                            Intent intent = new Intent(getActivity(), FacilityActivity.class);
                                            intent.putExtra("UNIT", "");
                                            intent.putExtra("NAME", "");
                                            intent.putExtra("BOOKING", "");
                                            intent.putExtra("DATE", "");
                                            intent.putExtra("TIME", "");
                                            intent.putExtra("TYPE", bln_Upcoming);
                                            intent.putExtra("BookingBy", "");
                                            intent.putExtra("isCeator", false);

                                            String strReaded = "";
                                            if (!mainDelegate.function.getData("Readed_MY_BOOKING").equals("")) {
                                                strReaded = mainDelegate.function.getData("Readed_MY_BOOKING");
                                                if (!strReaded.contains("+" + jsonObj.getString("id") + "+")) {
                                                    strReaded += "+" + jsonObj.getString("id") + "+";
                                                    mainDelegate.function.updateData("Readed_MY_BOOKING", strReaded);
                                                }
                                            }

                                            if (jsonObj.has("booking_id")) {
                                                intent.putExtra("booking_id", jsonObj.get("booking_id").toString());
                                            }
                                            if (jsonObj.has("user")) {

                                                String strLogin = mainDelegate.function.getData("MASTER_LOGIN");
                                                if (!strLogin.equals("")) {
                                                    JSONObject jsonObj_Login = new JSONObject(strLogin);
                                                    JSONObject jsonObjAppData = new JSONObject(jsonObj_Login.get("Data").toString());
                                                    if (jsonObjAppData.get("id").toString().equals(jsonObj.getJSONObject("user").getString("id").toString())) {
                                                        intent.putExtra("isCeator", true);
                                                    }
                                                }
                                                intent.putExtra("BookingBy", jsonObj.getJSONObject("user").getString("full_name").toString());
                                            } else {
                                                intent.putExtra("isCeator", true);
                                            }
                                            if (jsonObj.has("facility")) {
                                                JSONObject jsonObjFacility = new JSONObject(jsonObj.get("facility").toString());
                                                if (jsonObjFacility.has("name")) {
                                                    intent.putExtra("NAME", jsonObjFacility.get("name").toString());
                                                    intent.putExtra("agreement", jsonObjFacility.get("agreement").toString());
                                                }
                                            }
                                            if (jsonObj.has("booking_id")) {
                                                intent.putExtra("BOOKING", jsonObj.get("booking_id").toString());
                                            }
                                            if (jsonObj.has("updated_at")) {
                                                intent.putExtra("DATE", jsonObj.get("created_at").toString());
                                            }
                                            if (jsonObj.has("timeslots")) {
                                                intent.putExtra("TIME", jsonObj.get("timeslots").toString());
                                            }
                                            if (jsonObj.has("status")) {
                                                intent.putExtra("status", jsonObj.get("status").toString());
                                            }
                                            mainDelegate.bln_fromBanner = false;
                                            mainDelegate.str_fromBanner_value = "";
                                            mainDelegate.notification_start = "";
                                            startActivity(intent);
                                            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                            break;
                                        }
                                    }
                                }
                                // Still set means no row matched. The first time, the full list is
                                // refetched with the refresh spinner showing, and the response
                                // calls processData to search again. On the second pass the banner
                                // fields are cleared so the search stops.
                                if (mainDelegate.bln_fromBanner) {
                                    if (!bln_afterRefresh) {
                                        if (mainDelegate.function.isConnect(getActivity())) {
                                            if (swipeView != null) {
                                                swipeView.setRefreshing(true);
                                            }
                                            bln_afterRefresh = true;
                                            requestMyBooking();
                                        }
                                    } else {
                                        mainDelegate.bln_fromBanner = false;
                                        mainDelegate.str_fromBanner_value = "";
                                        mainDelegate.notification_start = "";
                                    }
                                }
                            } else {
                                btn_Booknow.callOnClick();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The cached response is always filtered and shown, also after a banner booking
                // was opened, so the list is in place when the user returns.
                ProcessTask task = new ProcessTask(strMyBooking);
                task.execute();
            }
        }
    }


    /**
     * Fetches the whole booking list with only the token. onTaskDone recognises the reply by
     * comparing its tag with the same MY_BOOKING entry of htAppInfo.
     */
    private void requestMyBooking() {
        try {
            JSONObject jsonPost = new JSONObject();
            jsonPost.put("api_token", mainDelegate.TOKEN);
            ZRService zrService = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_BOOKING").toString(), jsonPost, MyBooking_Fragment.this);
            zrService.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests one page of History rows for the current unit, at most int_limit long, sending the
     * given id as from_id. The code treats "0" as the first page.
     */
    private void requestMyBooking_History(String limit_to) {
        try {
            JSONObject jsonPost = new JSONObject();
            jsonPost.put("api_token", mainDelegate.TOKEN);
            jsonPost.put("property_unit_id", mainDelegate.getMyUnitID());
            jsonPost.put("limit", mainDelegate.int_limit);
            jsonPost.put("from_id", limit_to);
            ZRService zrService = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_BOOKING_HISTORY").toString(), jsonPost, MyBooking_Fragment.this);
            zrService.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upcoming counterpart of the History request, sent with the Upcoming last id.
     */
    private void requestMyBooking_Upcoming(String limit_from) {
        try {
            JSONObject jsonPost = new JSONObject();
            jsonPost.put("api_token", mainDelegate.TOKEN);
            jsonPost.put("property_unit_id", mainDelegate.getMyUnitID());
            jsonPost.put("limit", mainDelegate.int_limit);
            jsonPost.put("from_id", limit_from);
            ZRService zrService = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_BOOKING_UPCOMING").toString(), jsonPost, MyBooking_Fragment.this);
            zrService.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the banner booking id as from_id; the reply is handled in the MY_BOOKING_SINGLE branch
     * of onTaskDone.
     */
    private void requestSingleBooking(String Booking_ID) {
        try {
            JSONObject jsonPost = new JSONObject();
            jsonPost.put("api_token", mainDelegate.TOKEN);
            jsonPost.put("from_id", Booking_ID);
            ZRService zrService = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_BOOKING_SINGLE").toString(), jsonPost, MyBooking_Fragment.this);
            zrService.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every reply first hides the overlay and the refresh spinner. Then it is ignored if it
     * carries noprocess, shown as an alert if it carries error, and otherwise, when it has Data,
     * checked for session-ending codes before being routed by request tag. A reply with neither
     * error nor Data does nothing beyond that first step.
     */
    @Override
    public void onTaskDone(String requestTag, String Data) {
        dismissLoading();
        try {
            JSONObject jsonObj = new JSONObject(Data.toString());
            if (!jsonObj.has("noprocess")) {
                if (jsonObj.has("error")) {
                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(getActivity());
                    String strMessage = "";
                    if (jsonObj.has("error")) {
                        strMessage = jsonObj.get("error").toString();
                    }
                    // The error dialog cannot be cancelled by tapping outside or pressing back;
                    // only OK closes it.
                    alertDialog.setTitle("Alert");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(strMessage);
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                            .show();
                } else if (jsonObj.has("Data")) {
                    JSONObject jsonObjMain = new JSONObject(Data);
                    if (jsonObjMain.has("AppData")) {
                        JSONObject jsonObjAppData = new JSONObject(jsonObjMain.getString("AppData"));
                        // An empty error_code is ignored, and any code other than the three below
                        // falls through to the normal handling by request tag.
                        if (jsonObjAppData.has("error_code")) {
                            if (jsonObjAppData.get("error_code").toString().length() > 0) {
                                // Error codes 22, 401 and 21 end the session: the stored login is
                                // cleared and the method returns, so no other branch handles the
                                // response. The logout dialog is shown whether or not the payload
                                // carries a message.
                                if (jsonObjAppData.get("error_code").toString().equals("22") || jsonObjAppData.get("error_code").toString().equals("401") || jsonObjAppData.get("error_code").toString().equals("21")) {
                                    // The stored CCP_LOGIN is cleared before the dialog appears,
                                    // so the session is gone even if the dialog is never
                                    // confirmed.
                                    mainDelegate.function.updateData("CCP_LOGIN", "");
                                    String strMessage = "";
                                    if (jsonObjAppData.has("message")) {
                                        // message holds a JSON array. Its first entry is shown,
                                        // and an empty or absent array falls back to the
                                        // Session_Expired text.
                                        JSONArray jsonArrayMessage = new JSONArray(jsonObjAppData.get("message").toString());
                                        if (jsonArrayMessage.length() > 0) {
                                            strMessage = jsonArrayMessage.get(0).toString();
                                        }
                                    }
                                    if (strMessage.equals("")) {
                                        strMessage = getString(R.string.Session_Expired);
                                    }
                                    mainDelegate.alertDialog1(getActivity(), "Alert", strMessage, "OK", new DialogInterface.OnClickListener() {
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

                    // A successful full-list reply replaces the MY_BOOKING cache, clears
                    // bln_Booking and re-enters processData, which filters and shows it and
                    // retries any banner search.
                    if (requestTag.equals(mainDelegate.function.htAppInfo.get("MY_BOOKING").toString())) {
                        jsonObjMain = new JSONObject(Data);
                        if (jsonObjMain.has("AppData")) {
                            JSONObject jsonObjAppData = new JSONObject(jsonObjMain.get("AppData").toString());
                            if (jsonObjAppData.has("status")) {
                                if (jsonObjAppData.get("status").toString().equals("success")) {
                                    mainDelegate.bln_Booking = false;
                                    mainDelegate.function.updateData("MY_BOOKING", Data);

                                    // With no read list yet, every booking in this reply is marked
                                    // read, so only bookings arriving later show as unread. For
                                    // example, ids 3 and 8 give "+3++8+".
                                    String strReaded = mainDelegate.function.getData("Readed_MY_BOOKING");
                                    if (strReaded.equals("")) {
                                        JSONArray jsonArray = jsonObjMain.getJSONArray("Data");
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            strReaded += "+" + jsonArray.getJSONObject(i).getString("id") + "+";
                                        }
                                        mainDelegate.function.updateData("Readed_MY_BOOKING", strReaded);
                                    }

                                    processData();
                                } else {
                                    // A failure message is lower-cased and stripped of spaces
                                    // before it is compared with the Invalid_Token text, so "Some
                                    // Text" is compared as "sometext". A match clears the login
                                    // and logs out after OK; any other first message is shown as
                                    // is, and an empty array shows an empty alert.
                                    if (jsonObjAppData.has("message")) {
                                        JSONArray jsonArray = new JSONArray(jsonObjAppData.get("message").toString());
                                        if (jsonArray.length() > 0) {
                                            String check = jsonArray.get(0).toString();
                                            check = check.toLowerCase().replace(" ", "");
                                            if (check.equals(getString(R.string.Invalid_Token))) {
                                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                                mainDelegate.alertDialog1(getActivity(), "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        mainDelegate.processLogout(null, getActivity());
                                                    }
                                                });
                                            } else
                                                mainDelegate.alertDialog(getActivity(), jsonArray.get(0).toString());
                                        } else {
                                            mainDelegate.alertDialog(getActivity(), "");
                                        }
                                    }
                                }
                            }
                        }
                    } else if (requestTag.equals(mainDelegate.function.htAppInfo.get("MY_BOOKING_UPCOMING").toString())) {
                        // Upcoming page reply. It is processed only when AppData reports success
                        // and Data is present.
                        jsonObjMain = new JSONObject(Data);
                        if (jsonObjMain.has("AppData")) {
                            JSONObject jsonObjAppData = new JSONObject(jsonObjMain.get("AppData").toString());
                            if (jsonObjAppData.has("status")) {
                                if (jsonObjAppData.get("status").toString().equals("success")) {
                                    if (jsonObjMain.has("Data")) {
                                        JSONArray jsonArray = new JSONArray(jsonObjMain.get("Data").toString());
                                        // An empty page marks Upcoming finished, so scrolling
                                        // stops asking. If it was the first page, the tab is set
                                        // to this empty array and cached, so the empty state shows
                                        // and an older cache is overwritten.
                                        if (jsonArray.length() == 0) {
                                            bln_Finished_Upcoming = true;
                                            if (strLastID_Upcoming.equals("0")) {
                                                jsonArray_Upcoming = jsonArray;
                                                mainDelegate.function.updateData("MY_BOOKING_UPCOMING_" + mainDelegate.getMyUnitID(), jsonArray.toString());
                                            }
                                        } else {
                                            // strLastID_Upcoming still holds the id sent with this
                                            // request, because processData_Pagination updates it
                                            // only afterwards. "0" means the page replaces the
                                            // cache; any other id means savePagination merges it
                                            // into the cache.
                                            if (strLastID_Upcoming.equals("0")) {
                                                mainDelegate.function.updateData("MY_BOOKING_UPCOMING_" + mainDelegate.getMyUnitID(), jsonArray.toString());
                                            } else {
                                                savePagination("UPCOMING", jsonArray);
                                            }
                                        }
                                        // Called for empty pages too, so the empty-state views
                                        // update and hidePaginationLoading removes the footer.
                                        processData_Pagination("UPCOMING", jsonArray);
                                    }

                                } else {
                                    // Same failure handling as the full-list branch: an
                                    // Invalid_Token match logs out, anything else is shown.
                                    if (jsonObjAppData.has("message")) {
                                        JSONArray jsonArray = new JSONArray(jsonObjAppData.get("message").toString());
                                        if (jsonArray.length() > 0) {
                                            String check = jsonArray.get(0).toString();
                                            check = check.toLowerCase().replace(" ", "");
                                            if (check.equals(getString(R.string.Invalid_Token))) {
                                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                                mainDelegate.alertDialog1(getActivity(), "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        mainDelegate.processLogout(null, getActivity());
                                                    }
                                                });
                                            } else
                                                mainDelegate.alertDialog(getActivity(), jsonArray.get(0).toString());
                                        } else {
                                            mainDelegate.alertDialog(getActivity(), "");
                                        }
                                    }
                                }
                            }
                        }
                    } else if (requestTag.equals(mainDelegate.function.htAppInfo.get("MY_BOOKING_HISTORY").toString())) {
                        // Same handling as Upcoming, applied to the History finished flag, array,
                        // last id and cache.
                        jsonObjMain = new JSONObject(Data);
                        if (jsonObjMain.has("AppData")) {
                            JSONObject jsonObjAppData = new JSONObject(jsonObjMain.get("AppData").toString());
                            if (jsonObjAppData.has("status")) {
                                if (jsonObjAppData.get("status").toString().equals("success")) {
                                    if (jsonObjMain.has("Data")) {
                                        JSONArray jsonArray = new JSONArray(jsonObjMain.get("Data").toString());
                                        if (jsonArray.length() == 0) {
                                            bln_Finished_History = true;
                                            if (strLastID_History.equals("0")) {
                                                jsonArray_History = jsonArray;
                                                mainDelegate.function.updateData("MY_BOOKING_HISTORY_" + mainDelegate.getMyUnitID(), jsonArray.toString());
                                            }
                                        } else {
                                            if (strLastID_History.equals("0")) {
                                                mainDelegate.function.updateData("MY_BOOKING_HISTORY_" + mainDelegate.getMyUnitID(), jsonArray.toString());
                                            } else {
                                                savePagination("HISTORY", jsonArray);
                                            }
                                        }
                                        processData_Pagination("HISTORY", jsonArray);
                                    }

                                } else {
                                    if (jsonObjAppData.has("message")) {
                                        JSONArray jsonArray = new JSONArray(jsonObjAppData.get("message").toString());
                                        if (jsonArray.length() > 0) {
                                            String check = jsonArray.get(0).toString();
                                            check = check.toLowerCase().replace(" ", "");
                                            if (check.equals(getString(R.string.Invalid_Token))) {
                                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                                mainDelegate.alertDialog1(getActivity(), "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        mainDelegate.processLogout(null, getActivity());
                                                    }
                                                });
                                            } else
                                                mainDelegate.alertDialog(getActivity(), jsonArray.get(0).toString());
                                        } else {
                                            mainDelegate.alertDialog(getActivity(), "");
                                        }
                                    }
                                }
                            }
                        }
                    } else if (requestTag.equals(mainDelegate.function.htAppInfo.get("MY_BOOKING_SINGLE").toString())) {
                        // A successful single-booking reply opens its first row in
                        // FacilityActivity. An empty Data array opens nothing and leaves the
                        // banner fields as they were.
                        jsonObjMain = new JSONObject(Data);
                        if (jsonObjMain.has("AppData")) {
                            JSONObject jsonObjAppData = new JSONObject(jsonObjMain.get("AppData").toString());
                            if (jsonObjAppData.has("status")) {
                                if (jsonObjAppData.get("status").toString().equals("success")) {
                                    if (jsonObjMain.has("Data")) {
                                        JSONArray jsonArray = new JSONArray(jsonObjMain.get("Data").toString());
                                        if (jsonArray.length() > 0) {
                                            // Reuses the outer jsonObj variable for the booking
                                            // row from here on.
                                            jsonObj = new JSONObject(jsonArray.get(0).toString());

                                            // Clearing the banner fields keeps processData from
                                            // fetching the same booking again, and Refresh_Booking
                                            // makes onResume reload the list when the user comes
                                            // back.
                                            mainDelegate.bln_fromBanner = false;
                                            mainDelegate.str_fromBanner_value = "";
                                            mainDelegate.notification_start = "";
                                            mainDelegate.Refresh_Booking = true;

                                            Intent intent = new Intent(getActivity(), FacilityActivity.class);
                                            intent.putExtra("UNIT", "");
                                            intent.putExtra("NAME", "");
                                            intent.putExtra("BOOKING", "");
                                            intent.putExtra("DATE", "");
                                            intent.putExtra("TIME", "");
                                            // TYPE reflects the tab currently selected, not
                                            // anything read from the fetched booking.
                                            intent.putExtra("TYPE", bln_Upcoming);
                                            intent.putExtra("BookingBy", "");
                                            intent.putExtra("isCeator", false);

                                            String strReaded = "";
                                            if (!mainDelegate.function.getData("Readed_MY_BOOKING").equals("")) {
                                                strReaded = mainDelegate.function.getData("Readed_MY_BOOKING");
                                                if (!strReaded.contains("+" + jsonObj.getString("id") + "+")) {
                                                    strReaded += "+" + jsonObj.getString("id") + "+";
                                                    mainDelegate.function.updateData("Readed_MY_BOOKING", strReaded);
                                                }
                                            }

                                            if (jsonObj.has("booking_id")) {
                                                intent.putExtra("booking_id", jsonObj.get("booking_id").toString());
                                            }
                                            // Same creator and BookingBy rules as a list tap: a
                                            // match on the stored login id, or no user object,
                                            // sets isCeator.
                                            if (jsonObj.has("user")) {

                                                String strLogin = mainDelegate.function.getData("MASTER_LOGIN");
                                                if (!strLogin.equals("")) {
                                                    JSONObject jsonObj_Login = new JSONObject(strLogin);
                                                    JSONObject jsonObjAppData1 = new JSONObject(jsonObj_Login.get("Data").toString());
                                                    if (jsonObjAppData1.get("id").toString().equals(jsonObj.getJSONObject("user").getString("id").toString())) {
                                                        intent.putExtra("isCeator", true);
                                                    }
                                                }
                                                intent.putExtra("BookingBy", jsonObj.getJSONObject("user").getString("full_name").toString());
                                            } else {
                                                intent.putExtra("isCeator", true);
                                            }
                                            if (jsonObj.has("facility")) {
                                                JSONObject jsonObjFacility = new JSONObject(jsonObj.get("facility").toString());
                                                if (jsonObjFacility.has("name")) {
                                                    intent.putExtra("NAME", jsonObjFacility.get("name").toString());
                                                    intent.putExtra("agreement", jsonObjFacility.get("agreement").toString());
                                                }
                                            }
                                            if (jsonObj.has("booking_id")) {
                                                intent.putExtra("BOOKING", jsonObj.get("booking_id").toString());
                                            }
                                            if (jsonObj.has("updated_at")) {
                                                intent.putExtra("DATE", jsonObj.get("created_at").toString());
                                            }
                                            if (jsonObj.has("timeslots")) {
                                                intent.putExtra("TIME", jsonObj.get("timeslots").toString());
                                            }
                                            if (jsonObj.has("status")) {
                                                intent.putExtra("status", jsonObj.get("status").toString());
                                            }

                                            // The activity opens with the same push-left animation
                                            // pair as a list tap.
                                            startActivity(intent);
                                            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                                        }
                                    }
                                } else {
                                    if (jsonObjAppData.has("message")) {
                                        JSONArray jsonArray = new JSONArray(jsonObjAppData.get("message").toString());
                                        if (jsonArray.length() > 0) {
                                            String check = jsonArray.get(0).toString();
                                            check = check.toLowerCase().replace(" ", "");
                                            if (check.equals(getString(R.string.Invalid_Token))) {
                                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                                mainDelegate.alertDialog1(getActivity(), "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        mainDelegate.processLogout(null, getActivity());
                                                    }
                                                });
                                            } else
                                                mainDelegate.alertDialog(getActivity(), jsonArray.get(0).toString());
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
            // Any parsing or key error is shown to the user as the exception text, after the
            // overlay is hidden once more.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(getActivity(), e.toString());
        }
    }

    @Override
    public void onError(String requestTag, String Error) {
        dismissLoading();
        hidePaginationLoading();
        if (Error.equals("500")) {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Holds no list of its own: each call reads the fragment's arrays, chosen by bln_Pagination
     * and the current tab. Changing the tab or replacing an array therefore changes what it shows
     * on the next bind.
     */
    public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {

        /**
         * Holds the card's views. Value fields get the semibold typeface and the tv_c fields the
         * regular one, set once per holder.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public CircularImageView img_Icon;
            public TextView tv_Subject, tv_Status, tv_BookingID, tv_Unit, tv_Date, tv_Booked_By;
            public TextView tv_cID, tv_cUnit, tv_cDate, tv_cBooked_By;
            public CardView cardview_booking;

            public ViewHolder(View v) {
                super(v);
                img_Icon = (CircularImageView) v.findViewById(R.id.img_Icon);
                tv_Subject = (TextView) v.findViewById(R.id.tv_Subject);
                tv_Status = (TextView) v.findViewById(R.id.tv_Status);
                tv_BookingID = (TextView) v.findViewById(R.id.tv_BookingID);
                tv_Unit = (TextView) v.findViewById(R.id.tv_Unit);
                tv_Date = (TextView) v.findViewById(R.id.tv_Date);

                tv_cID = (TextView) v.findViewById(R.id.tv_cID);
                tv_cUnit = (TextView) v.findViewById(R.id.tv_cUnit);
                tv_cDate = (TextView) v.findViewById(R.id.tv_cDate);
                tv_cBooked_By = (TextView) v.findViewById(R.id.tv_cBooked_By);
                tv_Booked_By = (TextView) v.findViewById(R.id.tv_Booked_By);
                cardview_booking = (CardView) v.findViewById(R.id.cardview_booking);

                tv_Booked_By.setTypeface(mainDelegate.getSemibold());
                tv_Subject.setTypeface(mainDelegate.getSemibold());
                tv_Status.setTypeface(mainDelegate.getRegular());
                tv_BookingID.setTypeface(mainDelegate.getSemibold());
                tv_Unit.setTypeface(mainDelegate.getSemibold());
                tv_Date.setTypeface(mainDelegate.getSemibold());

                tv_cID.setTypeface(mainDelegate.getRegular());
                tv_cUnit.setTypeface(mainDelegate.getRegular());
                tv_cDate.setTypeface(mainDelegate.getRegular());
                tv_cBooked_By.setTypeface(mainDelegate.getRegular());
            }
        }


        @Override
        public CardAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row inflates the recycle_booking layout into the list without attaching it, as
            // RecyclerView requires.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_booking, parent, false);

            ViewHolder vh = new ViewHolder(view);

            CardView cardView = (CardView) view.findViewById(R.id.cardview_booking);
            // Turning off corner-overlap padding lets the card content reach the rounded edges
            // instead of being inset.
            cardView.setPreventCornerOverlap(false);

            return vh;
        }

        /**
         * Fills one card from the row at position. A JSON or date-parse error stops filling at the
         * failing field, and the fields after it keep whatever the recycled card showed before.
         */
        @Override
        public void onBindViewHolder(CardAdapter.ViewHolder holder, int position) {
            try {
                JSONObject jsonObj = null;
                if (mainDelegate.bln_Pagination) {
                    if (strCurrentTab.equals("UPCOMING")) {
                        // Reads from the array of the current tab, the same one getItemCount
                        // measured, so position stays in range while the tab does not change
                        // between the two calls.
                        jsonObj = new JSONObject(jsonArray_Upcoming.get(position).toString());
                    } else if (strCurrentTab.equals("HISTORY")) {
                        jsonObj = new JSONObject(jsonArray_History.get(position).toString());
                    }

                    if (jsonObj != null) {
                        // White background for ids found as +id+ in the read list, the unread
                        // colour otherwise. When no read list is stored, the background is not set
                        // here.
                        if (!mainDelegate.function.getData("Readed_MY_BOOKING").equals("")) {
                            String strReaded = mainDelegate.function.getData("Readed_MY_BOOKING");
                            if (strReaded.contains("+" + jsonObj.get("id").toString() + "+")) {
                                holder.cardview_booking.setBackgroundColor(getResources().getColor(R.color.white));
                            } else {
                                holder.cardview_booking.setBackgroundColor(getResources().getColor(R.color.unread));
                            }
                        }
                        if (jsonObj.has("facility")) {
                            JSONObject jsonObjFacility = new JSONObject(jsonObj.get("facility").toString());
                            if (jsonObjFacility.has("picture")) {
                                // The facility picture is loaded into the round icon through the
                                // delegate helper, which is given 500 by 500 as the size.
                                mainDelegate.function.download_Image_centerInside_Resize(getActivity(), jsonObjFacility.get("picture").toString(), holder.img_Icon, 500, 500);
                            }
                            if (jsonObjFacility.has("name")) {
                                holder.tv_Subject.setText(jsonObjFacility.get("name").toString());
                            }
                        }
                        // The unit number comes from the nested property_unit object; rows without
                        // it keep the recycled card's text.
                        if (jsonObj.has("property_unit")) {
                            JSONObject jsonObjUnit = new JSONObject(jsonObj.get("property_unit").toString());
                            if (jsonObjUnit.has("unit_number")) {
                                holder.tv_Unit.setText(jsonObjUnit.get("unit_number").toString());
                            }
                        }
                        // Rows without a user hide both the Booked by caption and value, and rows
                        // with one show them again, since recycled cards may carry either state.
                        if (jsonObj.has("user")) {
                            holder.tv_cBooked_By.setVisibility(View.VISIBLE);
                            holder.tv_Booked_By.setVisibility(View.VISIBLE);
                            holder.tv_Booked_By.setText(jsonObj.getJSONObject("user").getString("full_name"));
                        } else {
                            holder.tv_cBooked_By.setVisibility(View.GONE);
                            holder.tv_Booked_By.setVisibility(View.GONE);
                        }
                        // The comparison ignores case: approved is green, pending orange, and any
                        // other status text red.
                        if (jsonObj.has("status")) {
                            holder.tv_Status.setText(jsonObj.get("status").toString());
                            if(jsonObj.get("status").toString().toLowerCase().equals("approved")){
                                mainDelegate.function.setTextColor(getActivity(),holder.tv_Status,R.color.green);
                            }else if (jsonObj.get("status").toString().toLowerCase().equals("pending")){
                                mainDelegate.function.setTextColor(getActivity(),holder.tv_Status,R.color.orange);
                            }else{
                                mainDelegate.function.setTextColor(getActivity(),holder.tv_Status,R.color.red);
                            }
                        }
                        if (jsonObj.has("booking_id")) {
                            holder.tv_BookingID.setText(jsonObj.get("booking_id").toString());
                        }
                        if (jsonObj.has("book_from")) {
                            if (jsonObj.get("book_from").toString().length() > 0) {
                                // Only the first space-separated token of book_from is parsed, as
                                // yyyy-MM-dd. It is shown as a two-digit day, a short month name
                                // in the default locale and a four-digit year, and the time part
                                // is dropped.
                                String getDateTime[] = mainDelegate.function.Split(jsonObj.get("book_from").toString(), " ");
                                SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
                                if (getDateTime.length > 0) {
                                    Date date = sd.parse(getDateTime[0]);
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
                                    holder.tv_Date.setText(sdf.format(date));
                                }
                            }
                        }
                    }

                } else {
                    // Full-list mode binds from jsonArray_MyBooking with the same rules as the
                    // paginated branch above.
                    jsonObj = new JSONObject(jsonArray_MyBooking.getJSONObject(position).toString());
                    if (!mainDelegate.function.getData("Readed_MY_BOOKING").equals("")) {
                        String strReaded = mainDelegate.function.getData("Readed_MY_BOOKING");
                        if (strReaded.contains("+" + jsonObj.get("id").toString() + "+")) {
                            holder.cardview_booking.setBackgroundColor(getResources().getColor(R.color.white));
                        } else {
                            holder.cardview_booking.setBackgroundColor(getResources().getColor(R.color.unread));
                        }
                    }
                    if (jsonObj.has("facility")) {
                        JSONObject jsonObjFacility = new JSONObject(jsonObj.get("facility").toString());
                        if (jsonObjFacility.has("picture")) {
                            mainDelegate.function.download_Image_centerInside_Resize(getActivity(), jsonObjFacility.get("picture").toString(), holder.img_Icon, 500, 500);
                        }
                        if (jsonObjFacility.has("name")) {
                            holder.tv_Subject.setText(jsonObjFacility.get("name").toString());
                        }
                    }
                    if (jsonObj.has("property_unit")) {
                        JSONObject jsonObjUnit = new JSONObject(jsonObj.get("property_unit").toString());
                        if (jsonObjUnit.has("unit_number")) {
                            holder.tv_Unit.setText(jsonObjUnit.get("unit_number").toString());
                        }
                    }
                    if (jsonObj.has("user")) {
                        holder.tv_cBooked_By.setVisibility(View.VISIBLE);
                        holder.tv_Booked_By.setVisibility(View.VISIBLE);
                        holder.tv_Booked_By.setText(jsonObj.getJSONObject("user").getString("full_name"));
                    } else {
                        holder.tv_cBooked_By.setVisibility(View.GONE);
                        holder.tv_Booked_By.setVisibility(View.GONE);
                    }
                    if (jsonObj.has("status")) {
                        holder.tv_Status.setText(jsonObj.get("status").toString());
                        if(jsonObj.get("status").toString().toLowerCase().equals("approved")){
                            mainDelegate.function.setTextColor(getActivity(),holder.tv_Status,R.color.green);
                        }else if (jsonObj.get("status").toString().toLowerCase().equals("pending")){
                            mainDelegate.function.setTextColor(getActivity(),holder.tv_Status,R.color.orange);
                        }else{
                            mainDelegate.function.setTextColor(getActivity(),holder.tv_Status,R.color.red);
                        }
                    }
                    if (jsonObj.has("booking_id")) {
                        holder.tv_BookingID.setText(jsonObj.get("booking_id").toString());
                    }
                    if (jsonObj.has("book_from")) {
                        if (jsonObj.get("book_from").toString().length() > 0) {
                            String getDateTime[] = mainDelegate.function.Split(jsonObj.get("book_from").toString(), " ");
                            SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
                            if (getDateTime.length > 0) {
                                Date date = sd.parse(getDateTime[0]);
                                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
                                holder.tv_Date.setText(sdf.format(date));
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 while the current tab's array is still null, so an adapter made before the
            // first reply shows an empty list.
            if (mainDelegate.bln_Pagination) {
                if (strCurrentTab.equals("HISTORY")) {
                    if (jsonArray_History != null) {
                        return jsonArray_History.length();
                    }
                } else if (strCurrentTab.equals("UPCOMING")) {
                    if (jsonArray_Upcoming != null) {
                        return jsonArray_Upcoming.length();
                    }
                }
                return 0;
            } else {
                if (jsonArray_MyBooking != null) {
                    return jsonArray_MyBooking.length();
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * Filters the cached full booking response on a background thread, then stores the result in
     * jsonArray_MyBooking and rebinds the list. It is only used when pagination is off.
     */
    private class ProcessTask extends AsyncTask<String, Void, String> {
        /**
         * Raw MY_BOOKING reply text passed in by processData, parsed on the background thread.
         */
        private String strBooking = "";
        /**
         * Stays null when the current property or its unit id is missing; onPostExecute then keeps
         * the rows already shown.
         */
        private JSONArray jsonArrayResult = null;

        public ProcessTask(String strBooking) {
            this.strBooking = strBooking;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading();
                }
            });

        }


        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject jsonObjMain = new JSONObject(strBooking);
                if (jsonObjMain.has("Data")) {
                    JSONArray jsonArray = new JSONArray(jsonObjMain.get("Data").toString());
                    if (jsonArray.length() > 0) {
                        // The unit to keep comes from the first entry of the stored
                        // CURRENT_PROPERTY array; rows for any other property_unit_id are dropped.
                        String strProperty = mainDelegate.function.getData("CURRENT_PROPERTY");
                        if (!strProperty.equals("")) {
                            JSONArray jsonArrayProperty = new JSONArray(strProperty);
                            if (jsonArrayProperty.length() > 0) {
                                JSONObject jsonObjProperty = new JSONObject(jsonArrayProperty.getJSONObject(0).toString());


                                JSONArray jsonArrayUnFilter = new JSONArray();
                                // Without a property_unit_id on the property, the whole filter is
                                // skipped and jsonArrayResult stays null.
                                if (jsonObjProperty.has("property_unit_id")) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObj = new JSONObject(jsonArray.getJSONObject(i).toString());
                                        if (jsonObj.has("property_unit_id")) {
                                            if (jsonObj.get("property_unit_id").toString().equals(jsonObjProperty.get("property_unit_id").toString())) {
                                                jsonArrayUnFilter.put(jsonObj);
                                            }
                                        }
                                    }

                                    jsonArrayResult = new JSONArray();
                                    if (jsonArrayUnFilter.length() > 0) {
                                        // Today at midnight in the device's time zone, in the form
                                        // yyyy-MM-dd 00:00:00. Each book_from is compared with it
                                        // both as text and through compareTwoDate.
                                        String strDate = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()) + " 00:00:00";


                                        JSONArray jsonArrayFinalUnFilter = new JSONArray();
                                        for (int i = 0; i < jsonArrayUnFilter.length(); i++) {
                                            JSONObject jsonObj = new JSONObject(jsonArrayUnFilter.getJSONObject(i).toString());
                                            if (jsonObj.has("book_from")) {
                                                // Upcoming keeps rows that have a status and for
                                                // which compareTwoDate answers VALUE2 against
                                                // today's midnight. A Pending row whose book_from
                                                // equals that midnight exactly is kept too, and rows
                                                // without status are dropped.
                                                if (bln_Upcoming) {
                                                    if (jsonObj.has("status")) {
                                                        if (jsonObj.get("status").toString().equals("Pending")) {
                                                            if (jsonObj.get("book_from").toString().equals(strDate)) {
                                                                jsonArrayFinalUnFilter.put(jsonObj);
                                                            } else if (mainDelegate.function.compareTwoDate("yyyy-MM-dd hh:mm:ss", strDate, jsonObj.get("book_from").toString()).equals("VALUE2")) {
                                                                jsonArrayFinalUnFilter.put(jsonObj);
                                                            }
                                                        } else {
                                                            if (mainDelegate.function.compareTwoDate("yyyy-MM-dd hh:mm:ss", strDate, jsonObj.get("book_from").toString()).equals("VALUE2")) {
                                                                jsonArrayFinalUnFilter.put(jsonObj);
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    // History drops rows that start exactly at today's
                                                    // midnight and keeps those for which compareTwoDate
                                                    // answers VALUE1; status is not checked.
                                                    if (!jsonObj.get("book_from").toString().equals(strDate)) {
                                                        if (mainDelegate.function.compareTwoDate("yyyy-MM-dd hh:mm:ss", strDate, jsonObj.get("book_from").toString()).equals("VALUE1")) {
                                                            jsonArrayFinalUnFilter.put(jsonObj);
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        jsonArrayResult = new JSONArray();
                                        // Both lists are sorted on book_from, with the last flag
                                        // false for Upcoming and true for History.
                                        if (bln_Upcoming) {
                                            jsonArrayResult = mainDelegate.function.sortJsonArray(jsonArrayFinalUnFilter, "book_from", false);
                                        } else {
                                            jsonArrayResult = mainDelegate.function.sortJsonArray(jsonArrayFinalUnFilter, "book_from", true);
                                        }

                                    }
                                }
                            }
                        }

                        // jsonArrayResult is null when the property step was skipped. Then the
                        // list already shown decides between NODATA and SUCCESS, and if that list
                        // is null too the result is SUCCESS.
                        JSONArray jsonArrayShown = (jsonArrayResult != null) ? jsonArrayResult : jsonArray_MyBooking;
                        if (jsonArrayShown != null) {
                            if (jsonArrayShown.length() == 0) {
                                return RESPONSE_JSON_BUT_NODATA;
                            }
                        }

                        return RESPONSE_JSON_AND_DATA;
                    } else {
                        // An empty Data array sets an empty result, so onPostExecute replaces the
                        // shown list with nothing and shows the empty state.
                        jsonArrayResult = new JSONArray();
                        return RESPONSE_JSON_BUT_NODATA;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        private static final String RESPONSE_JSON_BUT_NODATA = "NODATA";
        private static final String RESPONSE_JSON_AND_DATA = "SUCCESS";

        @Override
        protected void onPostExecute(String result) {
            try {
                // A null result falls into the else branch, so the no-data views are hidden even
                // though nothing was parsed.
                if (RESPONSE_JSON_BUT_NODATA.equals(result)) {
                    if (btn_Refresh.getVisibility() == View.GONE) {
                        btn_Refresh.setVisibility(View.VISIBLE);
                    }

                    if (tv_nodata.getVisibility() == View.GONE) {
                        tv_nodata.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (btn_Refresh.getVisibility() == View.VISIBLE) {
                        btn_Refresh.setVisibility(View.GONE);
                    }
                    if (tv_nodata.getVisibility() == View.VISIBLE) {
                        tv_nodata.setVisibility(View.GONE);
                    }
                }

                if (result != null && jsonArrayResult != null) {
                    jsonArray_MyBooking = jsonArrayResult;
                }
                // A new adapter wrapped for the scale-in effect replaces the old one, so every row
                // animates in again.
                mAdapter = new CardAdapter();
                mRecyclerView.setAdapter(new ScaleInAnimationAdapter(mAdapter));
                // The overlay is only hidden while the fragment is still attached; after
                // detaching, getActivity is null and the step is skipped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissLoading();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showLoading() {

        // Returns early once the fragment is detached, since getActivity is then null. Otherwise
        // the overlay is switched from GONE to VISIBLE.
        if (getActivity() == null) {
            return;
        }
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    private void dismissLoading() {
        // Also stops the pull-to-refresh spinner, so every reply path that calls this ends both
        // indicators.
        if (getActivity() == null) {
            return;
        }
        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }
        if (swipeView != null) {
            if (swipeView.isRefreshing()) {
                swipeView.setRefreshing(false);
            }
        }
    }

    /**
     * Merges a later page into the stored cache of a tab for the current unit: ids already cached
     * are skipped, new rows are appended, and the whole array is written back. With nothing
     * cached, the page alone is stored. Empty or null pages change nothing. Example: cached ids 4,
     * 5, 6 and page 6, 7 store 4, 5, 6, 7.
     */
    private void savePagination(String type, JSONArray jsonArray) {
        try {

            if (jsonArray != null) {
                if (jsonArray.length() > 0) {
                    if (type.equals("UPCOMING")) {
                        String restored = mainDelegate.function.getData("MY_BOOKING_UPCOMING_" + mainDelegate.getMyUnitID());
                        JSONArray jsonArrayPagination = new JSONArray();
                        if (restored != null) {
                            if (!restored.equals("")) {
                                jsonArrayPagination = new JSONArray(restored);
                            }
                        }

                        // Rows without an id are never added to a non-empty cache.
                        if (jsonArrayPagination.length() > 0) {
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject jsonObj = new JSONObject(jsonArray.get(j).toString());
                                if (jsonObj.has("id")) {
                                    if (jsonArrayPagination.length() > 0) {
                                        // Only append items whose id is not cached yet
                                        boolean bln_Insert = true;
                                        for (int i = 0; i < jsonArrayPagination.length(); i++) {
                                            JSONObject jsonObjMain = new JSONObject(jsonArrayPagination.get(i).toString());
                                            if (jsonObjMain.has("id")) {
                                                if (jsonObj.get("id").toString().equals(jsonObjMain.get("id").toString())) {
                                                    bln_Insert = false;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bln_Insert) {
                                            jsonArrayPagination.put(jsonObj);
                                        }
                                    }
                                }
                            }
                            // The merged array replaces the page, so the cache write below stores
                            // old and new rows together.
                            jsonArray = jsonArrayPagination;
                        }
                        mainDelegate.function.updateData("MY_BOOKING_UPCOMING_" + mainDelegate.getMyUnitID(), jsonArray.toString());
                    } else if (type.equals("HISTORY")) {
                        // History counterpart of the merge above, keyed by the History cache name
                        // for the current unit.
                        String restored = mainDelegate.function.getData("MY_BOOKING_HISTORY_" + mainDelegate.getMyUnitID());
                        JSONArray jsonArrayPagination = new JSONArray();
                        if (restored != null) {
                            if (!restored.equals("")) {
                                jsonArrayPagination = new JSONArray(restored);
                            }
                        }

                        if (jsonArrayPagination.length() > 0) {
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject jsonObj = new JSONObject(jsonArray.get(j).toString());
                                if (jsonObj.has("id")) {
                                    if (jsonArrayPagination.length() > 0) {
                                        // Only append items whose id is not cached yet
                                        boolean bln_Insert = true;
                                        for (int i = 0; i < jsonArrayPagination.length(); i++) {
                                            JSONObject jsonObjMain = new JSONObject(jsonArrayPagination.get(i).toString());
                                            if (jsonObjMain.has("id")) {
                                                if (jsonObj.get("id").toString().equals(jsonObjMain.get("id").toString())) {
                                                    bln_Insert = false;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bln_Insert) {
                                            jsonArrayPagination.put(jsonObj);
                                        }
                                    }
                                }
                            }
                            jsonArray = jsonArrayPagination;
                        }
                        mainDelegate.function.updateData("MY_BOOKING_HISTORY_" + mainDelegate.getMyUnitID(), jsonArray.toString());
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts a page into the given tab's in-memory array, records the last id for the next request,
     * updates the empty-state views and redraws the list. A first page, marked by last id "0", or
     * a tab with no array yet replaces the held rows; a later page is merged by id.
     */
    private void processData_Pagination(String type, JSONArray jsonArray) {
        try {
            boolean bln_Insert = true;
            if (jsonArray != null) {
                if (jsonArray.length() > 0) {
                    if (type.equals("UPCOMING")) {
                        if (jsonArray_Upcoming == null) {
                            jsonArray_Upcoming = jsonArray;
                        } else {
                            // A last id of "0" marks a first page here as well, because onTaskDone
                            // has not updated it yet.
                            if (strLastID_Upcoming.equals("0")) {
                                jsonArray_Upcoming = jsonArray;
                            } else {
                                // Each incoming row with an id is appended unless a row with the
                                // same id is already held; rows without an id are skipped.
                                // Example: held ids 10, 11, 12 and page 12, 13 leave 10, 11, 12,
                                // 13.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    bln_Insert = true;
                                    JSONObject jsonObj = new JSONObject(jsonArray.get(i).toString());
                                    if (jsonObj.has("id")) {
                                        if (jsonArray_Upcoming != null && jsonArray_Upcoming.length() > 0) {
                                            for (int j = 0; j < jsonArray_Upcoming.length(); j++) {
                                                JSONObject jsonObjMain = new JSONObject(jsonArray_Upcoming.get(j).toString());
                                                if (jsonObjMain.has("id")) {
                                                    if (jsonObj.get("id").toString().equals(jsonObjMain.get("id").toString())) {
                                                        bln_Insert = false;
                                                        break;
                                                    }
                                                }
                                            }

                                            if (bln_Insert) {
                                                jsonArray_Upcoming.put(jsonObj);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The id of the last held row becomes the next from_id; in the example
                        // above it becomes "13". If that row has no id, the previous last id
                        // stays.
                        if (jsonArray_Upcoming != null) {
                            if (jsonArray_Upcoming.length() > 0) {
                                JSONObject jsonObjMain = new JSONObject(jsonArray_Upcoming.get(jsonArray_Upcoming.length() - 1).toString());
                                if (jsonObjMain.has("id")) {
                                    strLastID_Upcoming = jsonObjMain.get("id").toString();
                                }
                            }
                        }

                    } else if (type.equals("HISTORY")) {
                        // History counterpart: the same replace-or-merge rules applied to
                        // jsonArray_History and strLastID_History.
                        if (jsonArray_History == null) {
                            jsonArray_History = jsonArray;
                        } else {
                            if (strLastID_History.equals("0")) {
                                jsonArray_History = jsonArray;
                            } else {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    bln_Insert = true;
                                    JSONObject jsonObj = new JSONObject(jsonArray.get(i).toString());
                                    if (jsonObj.has("id")) {
                                        if (jsonArray_History != null && jsonArray_History.length() > 0) {
                                            for (int j = 0; j < jsonArray_History.length(); j++) {
                                                JSONObject jsonObjMain = new JSONObject(jsonArray_History.get(j).toString());
                                                if (jsonObjMain.has("id")) {
                                                    if (jsonObj.get("id").toString().equals(jsonObjMain.get("id").toString())) {
                                                        bln_Insert = false;
                                                        break;
                                                    }
                                                }
                                            }

                                            if (bln_Insert) {
                                                jsonArray_History.put(jsonObj);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (jsonArray_History != null) {
                            if (jsonArray_History.length() > 0) {
                                JSONObject jsonObjMain = new JSONObject(jsonArray_History.get(jsonArray_History.length() - 1).toString());
                                if (jsonObjMain.has("id")) {
                                    strLastID_History = jsonObjMain.get("id").toString();
                                }
                            }
                        }
                    }

                }
            }

            // A null or empty array for the tab shows the no-data text and the refresh button; any
            // rows hide both.
            if (type.equals("UPCOMING")) {
                if (jsonArray_Upcoming == null) {
                    if (btn_Refresh.getVisibility() == View.GONE) {
                        btn_Refresh.setVisibility(View.VISIBLE);
                    }
                    if (tv_nodata.getVisibility() == View.GONE) {
                        tv_nodata.setVisibility(View.VISIBLE);
                    }
                } else if (jsonArray_Upcoming != null) {
                    if (jsonArray_Upcoming.length() == 0) {
                        if (btn_Refresh.getVisibility() == View.GONE) {
                            btn_Refresh.setVisibility(View.VISIBLE);
                        }
                        if (tv_nodata.getVisibility() == View.GONE) {
                            tv_nodata.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (btn_Refresh.getVisibility() == View.VISIBLE) {
                            btn_Refresh.setVisibility(View.GONE);
                        }
                        if (tv_nodata.getVisibility() == View.VISIBLE) {
                            tv_nodata.setVisibility(View.GONE);
                        }
                    }
                }
            } else if (type.equals("HISTORY")) {
                if (jsonArray_History == null) {
                    if (btn_Refresh.getVisibility() == View.GONE) {
                        btn_Refresh.setVisibility(View.VISIBLE);
                    }
                    if (tv_nodata.getVisibility() == View.GONE) {
                        tv_nodata.setVisibility(View.VISIBLE);
                    }
                } else if (jsonArray_History != null) {
                    if (jsonArray_History.length() == 0) {
                        if (btn_Refresh.getVisibility() == View.GONE) {
                            btn_Refresh.setVisibility(View.VISIBLE);
                        }
                        if (tv_nodata.getVisibility() == View.GONE) {
                            tv_nodata.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (btn_Refresh.getVisibility() == View.VISIBLE) {
                            btn_Refresh.setVisibility(View.GONE);
                        }
                        if (tv_nodata.getVisibility() == View.VISIBLE) {
                            tv_nodata.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // A new adapter is built after a tab switch or when none exists yet, so the list
            // starts over with the other tab's rows. Otherwise the wrapping adapter is notified
            // and the existing list redraws in place with the appended page.
            if (bln_ReloadListing || mAdapter == null) {
                bln_ReloadListing = false;
                mAdapter = new CardAdapter();
                mRecyclerView.setAdapter(new ScaleInAnimationAdapter(mAdapter));
            } else if (mRecyclerView != null) {
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }


            // Hides the footer and sets endless_loading again, so the next scroll to the end can
            // ask for another page.
            hidePaginationLoading();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the footer and, after 500 ms, requests the next page of the current tab with its last
     * held id. Each path that sends no request hides the footer again, so scrolling can retry.
     * Without an adapter nothing happens.
     */
    private void loadMore() {
        if (mAdapter == null) {
            return;
        }
        if (mainDelegate.function.isConnect(getActivity())) {
            rl_Endless.setVisibility(View.VISIBLE);
            // handle download here
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Connectivity is checked again because it can change during the delay.
                    if (mainDelegate.function.isConnect(getActivity())) {
                        if (strCurrentTab.equals("UPCOMING")) {
                            requestMyBooking_Upcoming(strLastID_Upcoming);
                        } else if (strCurrentTab.equals("HISTORY")) {
                            requestMyBooking_History(strLastID_History);
                        } else {
                            hidePaginationLoading();
                        }
                    } else {
                        hidePaginationLoading();
                    }
                }
            }, 500);
        } else {
            hidePaginationLoading();
        }
    }

    /**
     * Hides the footer and sets endless_loading, which lets the load-more listener request another
     * page.
     */
    private void hidePaginationLoading() {
        if (rl_Endless.getVisibility() == View.VISIBLE) {
            rl_Endless.setVisibility(View.GONE);
        }
        endless_loading = true;
    }

    /**
     * The old drawable's bounds are copied onto the new one so the swap does not change the
     * spinner's drawn size.
     */
    private void customProgressBar() {
        if (pager_loading != null) {
            Rect bounds = pager_loading.getIndeterminateDrawable().getBounds();
            pager_loading.setIndeterminateDrawable(getProgressDrawable());
            pager_loading.getIndeterminateDrawable().setBounds(bounds);
        }
    }

    /**
     * Each of the four colours is read from the default shared preferences under its own
     * preference key, falling back to a colour resource when none is stored.
     */
    private int[] getProgressDrawableColors() {
        int[] colors = new int[4];
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        colors[0] = sharedPreferences.getInt(getString(R.string.firstcolor_pref_key), getResources().getColor(R.color.darkpurple));
        colors[1] = sharedPreferences.getInt(getString(R.string.secondcolor_pref_key), getResources().getColor(R.color.darkblue));
        colors[2] = sharedPreferences.getInt(getString(R.string.thirdcolor_pref_key), getResources().getColor(R.color.darkorange));
        colors[3] = sharedPreferences.getInt(getString(R.string.fourthcolor_pref_key), getResources().getColor(R.color.darkgreen));
        return colors;
    }

    private Drawable getProgressDrawable() {
        // Builds the floating circles drawable with the four colours above, in their order.
        return new ChromeFloatingCirclesDrawable.Builder(getActivity()).colors(getProgressDrawableColors()).build();
    }

    /**
     * Prepares a restart from the first page: both finished flags and the scroll guard are reset,
     * but only the current tab's last id returns to "0". The other tab keeps its last id until it
     * is reset itself.
     */
    private void resetLastID() {
        bln_Finished_History = false;
        bln_Finished_Upcoming = false;
        endless_loading = true;
        if (strCurrentTab.equals("HISTORY")) {
            strLastID_History = "0";
        } else if (strCurrentTab.equals("UPCOMING")) {
            strLastID_Upcoming = "0";
        }
    }
}
