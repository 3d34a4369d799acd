/*
 * Shows the resident's visitor registrations in three tabs (Upcoming, Pending and History), loads
 * them from the server through ZRService, caches them with mainDelegate.function.updateData and
 * renders them with two RecyclerView adapters. Two modes are chosen by
 * mainDelegate.bln_Pagination. The paged mode requests one page per tab with a from_id cursor and
 * merges pages into per-unit caches. The other mode chains MY_VISITOR, then
 * MY_PENDING_ADHOC_VISITOR, then LOOKUP, and filters the cached list into tabs in ProcessTask.
 * Every request hands this fragment as listener, so replies come back to onTaskDone, which
 * dispatches on the endpoint name. Tab state (strCurrentTab and the bln_ flags), the page cursors
 * and the shared list arrays are read by the adapters at bind time, so those fields must be
 * updated before an adapter is set or notified.
 */
package com.galvitia.c2c.Fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.Favourite_visitor.FavouriteActivity;
import com.galvitia.c2c.Favourite_visitor.FromFavouriteActivity;
import com.galvitia.c2c.MainActivity;
import com.galvitia.c2c.R;
import com.galvitia.c2c.View_QR.ViewQR_Activity;
import com.galvitia.c2c.Visitor_Registration.Add_Visitor_Activity;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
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
 * Implements View.OnClickListener for the tab labels, the register button and the show-bar arrow.
 * It also implements ZRService.OnTaskDoneListener: each ZRService built in this class is given
 * this instance, so its result reaches onTaskDone or onError.
 */
public class Visitor_Fragment extends Fragment implements View.OnClickListener, ZRService.OnTaskDoneListener {

    /**
     * Root view inflated in onCreateView. init looks up its child widgets from this view, so init
     * must run after the inflate.
     */
    private View view;
    /**
     * The Application object cast to AppDelegate. It carries the token, base link, endpoint table
     * (function.htAppInfo), page size, banner state and reload flags that this fragment both reads
     * and clears.
     */
    private AppDelegate mainDelegate;
    private RelativeLayout rl_Loading;
    private Button btn_Register, btn_Refresh;
    private TextView tv_Pending, tv_Upcoming, tv_History, tv_note;
    private ImageView img_showinput;
    private LinearLayout ll_Bar;
    /**
     * Static, so it is shared by all instances of the fragment and holds the view of whichever
     * instance ran init last.
     */
    public static RelativeLayout rl_block;

    // SwipeRefreshLayout
    private SwipeRefreshLayout swipeView;

    // RecycleView
    private TextView tv_nodata;
    /**
     * List used in non-paged mode. ProcessTask.onPostExecute replaces it, and CardAdapter reads it
     * when bln_Pagination is false.
     */
    private JSONArray jsonArray_Visitor = null;
    private RecyclerView mRecyclerView;
    /**
     * Holds either a CardAdapter or a CardAdapter1. The RecyclerView gets it wrapped in a
     * ScaleInAnimationAdapter, so refreshes call notifyDataSetChanged on
     * mRecyclerView.getAdapter(), which is the wrapper.
     */
    private RecyclerView.Adapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * bln_Upcoming is tested before bln_Pending wherever a tab is chosen, and both false means
     * History. bln_afterRefresh allows one extra MY_VISITOR refresh when a notification id is not
     * found in the cached list.
     */
    private boolean bln_Upcoming = true, bln_Pending = false, bln_afterRefresh = false;
    /**
     * One of "UPCOMING", "PENDING" or "HISTORY". It picks the request made on refresh and
     * load-more, and the array CardAdapter binds from.
     */
    private String strCurrentTab = "UPCOMING";

    // Pending
    private String P_ID, U_ID;
    /**
     * Filtered and sorted pending ad-hoc visitors for the current property and unit. CardAdapter1
     * binds from it, and it is written by processData_AdHoc and by ProcessTask.
     */
    private JSONArray jA_pending_adhoc_visitors;

    // Pagination
    private RelativeLayout rl_Endless;
    private ProgressBar pager_loading;
    /**
     * Cursor sent as from_id for the Upcoming tab. "0" requests the first page and makes
     * onTaskDone overwrite the cache instead of merging. processData_Pagination moves it to the id
     * of the last element of the merged list.
     */
    private String strLastID_Upcoming = "0";
    /**
     * Set when an Upcoming page comes back empty. While true, the scroll listener stops calling
     * loadMore; resetLastID clears it.
     */
    private boolean bln_Finished_Upcoming = false;
    private String strLastID_History = "0";
    private boolean bln_Finished_History = false;
    /**
     * Gate against overlapping load-more requests. The scroll listener clears it when it calls
     * loadMore, and hidePaginationLoading sets it again once a reply or error arrives.
     */
    private boolean endless_loading = true;
    /**
     * Accumulated pages of the Upcoming tab in paged mode, read by CardAdapter.
     */
    private JSONArray jsonArray_Upcoming = null;
    /**
     * Accumulated pages of the History tab in paged mode, read by CardAdapter.
     */
    private JSONArray jsonArray_History = null;
    /**
     * True forces the next render to build a new adapter instead of notifying the current one. Tab
     * clicks set it, and processData_Pagination clears it after building the adapter.
     */
    private boolean bln_ReloadListing = true;
    /**
     * While a flag is true and the device is online, processData ignores that tab's cache and
     * fetches fresh data first. The flag is cleared when that fetch starts and again on a
     * successful reply. onResume sets all three back to true for a full reload.
     */
    private boolean bln_Pending_First = true, bln_Upcoming_First = true, bln_History_First = true;
    /**
     * Set after a single visitor opened from a notification has been shown in the QR screen, so
     * the next onResume runs processData and redraws the list.
     */
    private boolean bln_ReloadVisitor = false;

    /**
     * Stores the host activity in mainDelegate.activity before init, because init and the requests
     * it starts call into mainDelegate.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.visitor_fragment, container, false);
        mainDelegate = (AppDelegate) getActivity().getApplication();
        mainDelegate.activity = getActivity();
        init();
        // Analytics
        mainDelegate.sendAnalyticsTraker(getActivity(), "Visitor");
        return view;
    }

    /**
     * Wires the widgets, the two scroll listeners and the swipe refresh, then selects the Upcoming
     * tab and starts loading with processData. The tab must be set before chooseFilter and
     * processData, because both read strCurrentTab and bln_Upcoming.
     */
    private void init() {

        rl_Endless = (RelativeLayout) view.findViewById(R.id.rl_Endless);
        pager_loading = (ProgressBar) view.findViewById(R.id.pager_loading);
        rl_Loading = (RelativeLayout) view.findViewById(R.id.rl_Loading);
        rl_Loading.setOnClickListener(this);

        // setHasFixedSize only declares that item changes do not resize the RecyclerView. The
        // LandingAnimator with an OvershootInterpolator of tension 1 animates added rows over 500
        // ms.
        mRecyclerView = view.findViewById(R.id.recycleVisitor);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new LandingAnimator(new OvershootInterpolator(1f)));
        mRecyclerView.getItemAnimator().setAddDuration(500);
        tv_nodata = (TextView) view.findViewById(R.id.tv_nodata);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Endless scrolling is registered only in paged mode. In the other mode the whole list is
        // loaded at once and there is no cursor to advance.
        if (mainDelegate.bln_Pagination) {
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                // Runs on every scroll step. The Pending tab leaves canLoadMore false, because its
                // endpoint has no paging.
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    boolean canLoadMore = false;
                    if (strCurrentTab.equals("HISTORY")) {
                        canLoadMore = !bln_Finished_History;
                    } else if (strCurrentTab.equals("UPCOMING")) {
                        canLoadMore = !bln_Finished_Upcoming;
                    }
                    if (canLoadMore) {
                        if (endless_loading && mLayoutManager != null) {
                            int totalItemCount = mAdapter.getItemCount();
                            // Fires when the last fully visible row is the last row. With 10 rows
                            // and position 9 fully visible, 9 + 1 >= 10 loads the next page. With
                            // no rows the layout manager reports -1, so 0 >= 0 also fires.
                            if ((mLayoutManager.findLastCompletelyVisibleItemPosition() + 1) >= totalItemCount) {
                                if (mainDelegate.function.isConnect(getActivity())) {
                                    loadMore();
                                    // Cleared after the call so that further scroll events do not
                                    // start a second request before hidePaginationLoading sets the
                                    // gate again.
                                    endless_loading = false;
                                }
                            }
                        }
                    }
                }
            });
        }
        // Arrow shown while the tab bar is hidden by scrolling. A tap on it restores the bar
        // through onClick.
        img_showinput = (ImageView) view.findViewById(R.id.img_showinput);
        img_showinput.setOnClickListener(this);

        // Button Refresh
        btn_Refresh = (Button) view.findViewById(R.id.btn_Refresh);
        // Button Register
        btn_Register = (Button) view.findViewById(R.id.btn_Register);
        btn_Register.setTypeface(mainDelegate.getSemibold());
        btn_Register.setOnClickListener(this);
        ll_Bar = (LinearLayout) view.findViewById(R.id.ll_Bar);

        tv_Pending = (TextView) view.findViewById(R.id.tv_Pending);
        tv_Pending.setTypeface(mainDelegate.getRegular());
        tv_Pending.setOnClickListener(this);

        tv_Upcoming = (TextView) view.findViewById(R.id.tv_Upcoming);
        tv_Upcoming.setTypeface(mainDelegate.getRegular());
        tv_Upcoming.setOnClickListener(this);

        tv_History = (TextView) view.findViewById(R.id.tv_History);
        tv_History.setTypeface(mainDelegate.getRegular());
        tv_History.setOnClickListener(this);

        // The note view is made visible only for one specific APP value. For other values tv_note
        // stays null and is never touched.
        if (mainDelegate.APP.equals("COMMUDESK")) {
            // TV Note
            tv_note = (TextView) view.findViewById(R.id.tv_note);
            tv_note.setTypeface(mainDelegate.getRegular());
            tv_note.setVisibility(View.VISIBLE);
        }

        // Swipe Refresh
        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipeView);
        swipeView.setColorSchemeResources(R.color.colorPrimary1);
        // In paged mode a pull reloads page one of the current tab, or the whole pending list on
        // the Pending tab. Otherwise it restarts the MY_VISITOR chain. dismissLoading in
        // onTaskDone and onError stops the spinner afterwards.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mainDelegate.function.isConnect(getActivity())) {
                    if (mainDelegate.bln_Pagination) {
                        // Resets the cursor first, so the request sends from_id "0" and its reply
                        // replaces the cached first page instead of being merged into it.
                        resetLastID();
                        if (strCurrentTab.equals("UPCOMING")) {
                            requestMyVisitor_Upcoming(strLastID_Upcoming);
                        } else if (strCurrentTab.equals("HISTORY")) {
                            requestMyVisitor_History(strLastID_History);
                        } else if (strCurrentTab.equals("PENDING")) {
                            requestMY_PENDING_ADHOC_VISITOR();
                        }
                    } else {
                        requestMyVisitor();
                    }
                } else {
                    Snackbar.make(getView(), R.string.CONNECTION_ERROR1, Snackbar.LENGTH_LONG).show();
                    // Hide Refresh.
                    new android.os.Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (swipeView != null && swipeView.isRefreshing()) {
                                swipeView.setRefreshing(false);
                            }
                        }
                    }, 1000);
                }
            }
        });

        rl_block = (RelativeLayout) view.findViewById(R.id.rl_block);
        rl_block.setOnClickListener(this);

        // A separate listener from the paging one above: setOnScrollListener keeps its own slot,
        // so both receive scroll events. This one hides the tab bar after scrolling and allows
        // swipe refresh only at the top of the list.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Hide Tab
                final int currentFirstVisible = recyclerView.computeVerticalScrollOffset();
                final int scrollExtent = recyclerView.computeVerticalScrollExtent();
                // Scroll position as a percentage of the scrollable distance. Example: range 3000,
                // extent 1000 and offset 250 give 250*100/2000 = 12, which hides the bar. When the
                // content fits the screen the divisor is 0; 0/0 is NaN and casts to 0, so the bar
                // stays visible.
                int percent = (int) (currentFirstVisible * 100.0 / (float) (recyclerView.computeVerticalScrollRange() - scrollExtent));

                // The visibility checks stop repeated scroll events from setting the same state
                // again.
                if (percent >= 10) {
                    if (ll_Bar.getVisibility() == View.VISIBLE) {
                        img_showinput.setVisibility(View.VISIBLE);
                        ll_Bar.setVisibility(View.GONE);
                    }

                } else {
                    if (ll_Bar.getVisibility() == View.GONE) {
                        ll_Bar.setVisibility(View.VISIBLE);
                        img_showinput.setVisibility(View.GONE);
                    }
                }

                boolean enable = false;
                int topRowVerticalPosition = 0;
                if (mRecyclerView != null && mRecyclerView.getChildCount() != 0)
                    topRowVerticalPosition = mRecyclerView.getChildAt(0).getTop();
                // The first attached child's top is 0 or more only when the list is scrolled fully
                // up; an empty list keeps the default 0. Refresh is enabled in those cases unless
                // the scroll was horizontal.
                enable = (dx == 0 && topRowVerticalPosition >= 0) ? true : false;
                swipeView.setEnabled(enable);
            }
        });

        // Progress Bar
        customProgressBar();

        // Starting tab. chooseFilter paints the labels and processData loads from cache or
        // network.
        strCurrentTab = "UPCOMING";
        bln_Upcoming = true;
        // Choose
        chooseFilter();
        // Process
        processData();
    }

    /**
     * Paints the three tab labels from the flags. Because bln_Upcoming is checked first, a stale
     * bln_Pending left true by the Upcoming click does not change the result.
     */
    private void chooseFilter() {
        if (bln_Upcoming) {
            tv_Upcoming.setBackground(getResources().getDrawable(R.drawable.bg_border_primary_selected));
            tv_History.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));
            tv_Pending.setBackground(getResources().getDrawable(R.drawable.btn_corner_left));
            mainDelegate.function.setTextColor(getActivity(), tv_Upcoming, R.color.white);
            mainDelegate.function.setTextColor(getActivity(), tv_History, R.color.colorPrimary1);
            mainDelegate.function.setTextColor(getActivity(), tv_Pending, R.color.colorPrimary1);
        } else if (bln_Pending) {
            tv_Upcoming.setBackground(getResources().getDrawable(R.drawable.bg_border_leftright_primary));
            tv_History.setBackground(getResources().getDrawable(R.drawable.btn_corner_right));
            tv_Pending.setBackground(getResources().getDrawable(R.drawable.btn_corner_left_selected));
            mainDelegate.function.setTextColor(getActivity(), tv_Pending, R.color.white);
            mainDelegate.function.setTextColor(getActivity(), tv_History, R.color.colorPrimary1);
            mainDelegate.function.setTextColor(getActivity(), tv_Upcoming, R.color.colorPrimary1);
        } else {
            tv_Upcoming.setBackground(getResources().getDrawable(R.drawable.bg_border_leftright_primary));
            tv_History.setBackground(getResources().getDrawable(R.drawable.btn_corner_right_selected));
            tv_Pending.setBackground(getResources().getDrawable(R.drawable.btn_corner_left));
            mainDelegate.function.setTextColor(getActivity(), tv_History, R.color.white);
            mainDelegate.function.setTextColor(getActivity(), tv_Pending, R.color.colorPrimary1);
            mainDelegate.function.setTextColor(getActivity(), tv_Upcoming, R.color.colorPrimary1);
        }
    }

    /**
     * Register first checks the VISIT_MGMT Create permission and otherwise shows the blocked
     * message. Each tab label acts only when it is not already the current tab, so tapping the
     * active tab does not reload.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Register Visitor
            case R.id.btn_Register:
                if (mainDelegate.ResidentACLsChecking(getActivity(), "VISIT_MGMT", "Create")) {
                    ActionSheetDialogNoTitle();
                } else {
                    mainDelegate.alertDialog1(getActivity(), "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                }
                break;
            case R.id.tv_Pending:
                if (!strCurrentTab.equals("PENDING")) {
                    strCurrentTab = "PENDING";
                    // Pending needs bln_Upcoming cleared, because chooseFilter and ProcessTask
                    // test bln_Upcoming before bln_Pending.
                    bln_Upcoming = false;
                    bln_Pending = true;
                    bln_ReloadListing = true;
                    // Choose
                    chooseFilter();
                    // Process
                    processData();
                }
                break;
            case R.id.tv_Upcoming:
                if (!strCurrentTab.equals("UPCOMING")) {
                    strCurrentTab = "UPCOMING";
                    bln_Upcoming = true;
                    // bln_Pending is not reset here; setting bln_Upcoming to true is enough,
                    // because it is tested first.
                    bln_ReloadListing = true;
                    // Choose
                    chooseFilter();
                    // Process
                    processData();
                }
                break;
            case R.id.tv_History:
                if (!strCurrentTab.equals("HISTORY")) {
                    strCurrentTab = "HISTORY";
                    // Both flags false selects History in chooseFilter and in ProcessTask's else
                    // branch.
                    bln_Upcoming = false;
                    bln_Pending = false;
                    bln_ReloadListing = true;
                    // Choose
                    chooseFilter();
                    // Process
                    processData();
                }
                break;
            // Brings back the tab bar hidden by the scroll listener. The next scroll event may
            // hide it again if the list is past 10%.
            case R.id.img_showinput:
                img_showinput.setVisibility(View.GONE);
                ll_Bar.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Decides, per mode and tab, whether to render cached data, fetch from the server or show the
     * empty state. Fetch replies come back to onTaskDone, which calls processData again or the
     * page renderer, so this method runs both before and after a load.
     */
    private void processData() {
        if (mainDelegate.bln_Pagination) {
            // Coming from Notification
            if (mainDelegate.bln_fromBanner && !mainDelegate.str_fromBanner_value.equals("")) {
                if (mainDelegate.function.isConnect(getActivity())) {
                    showLoading();
                    requestSingleVisitor(mainDelegate.str_fromBanner_value);
                    return;
                } else {
                    mainDelegate.bln_fromBanner = false;
                    mainDelegate.str_fromBanner_value = "";
                    mainDelegate.notification_start = "";
                }
            }
            if (strCurrentTab.equals("UPCOMING")) {
                // The cache key includes the unit id, so each unit keeps its own Upcoming list.
                String strData = mainDelegate.function.getData("MY_VISITOR_UPCOMING_" + mainDelegate.getMyUnitID());

                // An empty string means nothing is cached yet for this unit and tab.
                if (strData.equals("")) {
                    if (mainDelegate.function.isConnect(getActivity())) {
                        // Cursor goes back to "0" so the reply is stored as the new first page.
                        resetLastID();
                        showLoading();
                        requestMyVisitor_Upcoming(strLastID_Upcoming);
                    } else {
                        dismissLoading();
                        hidePaginationLoading();
                        if (btn_Refresh.getVisibility() == View.GONE)
                            btn_Refresh.setVisibility(View.VISIBLE);

                        if (tv_nodata.getVisibility() == View.GONE)
                            tv_nodata.setVisibility(View.VISIBLE);

                        // Offline with no cache: an adapter is still attached so the empty-state
                        // views show. Its data array may be null, in which case getItemCount
                        // returns 0.
                        if (mAdapter == null) {
                            mAdapter = new CardAdapter();
                            mRecyclerView.setAdapter(new ScaleInAnimationAdapter(mAdapter));
                        } else if (mRecyclerView != null) {
                            mRecyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }
                } else {
                    try {
                        boolean bln_Process = true;
                        // On the first visit with a connection the cache is not rendered at all.
                        // The loading overlay is shown until page one arrives, and the cache is
                        // used only on later visits or offline.
                        if (bln_Upcoming_First && mainDelegate.function.isConnect(getActivity())) {
                            bln_Upcoming_First = false;
                            bln_Process = false;
                            resetLastID();
                            showLoading();
                            requestMyVisitor_Upcoming(strLastID_Upcoming);
                        }
                        if (bln_Process) {
                            // A malformed cached string makes new JSONArray throw. The exception
                            // is only printed, and the screen stays as it was.
                            processData_Pagination("UPCOMING", new JSONArray(strData));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (strCurrentTab.equals("HISTORY")) {
                String strData = mainDelegate.function.getData("MY_VISITOR_HISTORY_" + mainDelegate.getMyUnitID());

                if (strData.equals("")) {
                    if (mainDelegate.function.isConnect(getActivity())) {
                        resetLastID();
                        showLoading();
                        requestMyVisitor_History(strLastID_History);
                    } else {
                        dismissLoading();
                        hidePaginationLoading();
                        if (btn_Refresh.getVisibility() == View.GONE)
                            btn_Refresh.setVisibility(View.VISIBLE);

                        if (tv_nodata.getVisibility() == View.GONE)
                            tv_nodata.setVisibility(View.VISIBLE);

                        if (mAdapter == null) {
                            mAdapter = new CardAdapter();
                            mRecyclerView.setAdapter(new ScaleInAnimationAdapter(mAdapter));
                        } else if (mRecyclerView != null) {
                            mRecyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }
                } else {
                    try {
                        boolean bln_Process = true;
                        if (bln_History_First && mainDelegate.function.isConnect(getActivity())) {
                            bln_History_First = false;
                            bln_Process = false;
                            resetLastID();
                            showLoading();
                            requestMyVisitor_History(strLastID_History);
                        }
                        if (bln_Process) {
                            processData_Pagination("HISTORY", new JSONArray(strData));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (strCurrentTab.equals("PENDING")) {
                // The pending cache key is not per unit. The whole reply covers several
                // properties, and processData_AdHoc picks out the current property and unit.
                String strData = mainDelegate.function.getData("MY_PENDING_ADHOC_VISITOR");

                if (strData.equals("")) {
                    if (mainDelegate.function.isConnect(getActivity())) {
                        showLoading();
                        requestMY_PENDING_ADHOC_VISITOR();
                    } else {
                        dismissLoading();
                        hidePaginationLoading();
                        if (btn_Refresh.getVisibility() == View.GONE)
                            btn_Refresh.setVisibility(View.VISIBLE);

                        if (tv_nodata.getVisibility() == View.GONE)
                            tv_nodata.setVisibility(View.VISIBLE);

                        if (mAdapter == null) {
                            // Pending rows use CardAdapter1, whose layout carries approve and
                            // reject buttons.
                            mAdapter = new CardAdapter1();
                            mRecyclerView.setAdapter(new ScaleInAnimationAdapter(mAdapter));
                        } else if (mRecyclerView != null) {
                            mRecyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }
                } else {
                    boolean bln_Process = true;
                    if (bln_Pending_First && mainDelegate.function.isConnect(getActivity())) {
                        bln_Pending_First = false;
                        bln_Process = false;
                        showLoading();
                        requestMY_PENDING_ADHOC_VISITOR();
                    }
                    // Runs when the cache exists and either this is not the first visit or the
                    // device is offline.
                    if (bln_Process) {
                        // The cached pending data is filtered by the current P_ID and U_ID.
                        processData_AdHoc(strData);
                    }
                }
            }
        } else {
            // Non-paged mode needs both caches. MY_VISITOR holds the whole server reply, while
            // MY_PENDING_ADHOC_VISITOR holds only its Data array, and ProcessTask parses them that
            // way.
            String strMyVisitor = mainDelegate.function.getData("MY_VISITOR");
            String strPending = mainDelegate.function.getData("MY_PENDING_ADHOC_VISITOR");
            if (!strMyVisitor.equals("") && !strPending.equals("")) {
                try {
                    dismissLoading();
                    // Notification path: looks for the notified visitor in the cached list,
                    // limited to records of the current property and unit.
                    if (mainDelegate.bln_fromBanner) {
                        try {
                            JSONArray j = new JSONObject(mainDelegate.function.getData("MY_VISITOR")).getJSONArray("Data");
                            if (j.length() > 0) {
                                for (int i = 0; i < j.length(); i++) {
                                    JSONObject jObj = new JSONObject(j.getJSONObject(i).toString());
                                    if (jObj.getString("property_id").equals(mainDelegate.getCurrentProperty("property_id"))) {
                                        if (jObj.getString("property_unit_id").equals(mainDelegate.getCurrentProperty("property_unit_id"))) {
                                            // When the id matches, the QR screen opens with the
                                            // record's id and vehicles, and the notification state
                                            // is cleared so it is not handled twice.
                                            if (jObj.has("id") && jObj.get("id").toString().equals(mainDelegate.str_fromBanner_value)) {
                                                mainDelegate.bln_fromBanner = false;
                                                // View QR.
                                                Intent intent = new Intent(getActivity(), ViewQR_Activity.class);
                                                intent.putExtra("id", jObj.get("id").toString());
                                                intent.putExtra("vehicles", jObj.has("vehicles") ? jObj.get("vehicles").toString() : "");
                                                startActivity(intent);
                                                // Reset
                                                mainDelegate.bln_fromBanner = false;
                                                mainDelegate.str_fromBanner_value = "";
                                                mainDelegate.notification_start = "";

                                                // Update Read
                                                if (!mainDelegate.function.getData("Readed_MY_VISITOR").equals("")) {
                                                    String strAll = mainDelegate.function.getData("Readed_MY_VISITOR");
                                                    if (jObj.getString("property_unit_id").equals(mainDelegate.getCurrentProperty("property_unit_id"))) {
                                                        if (!strAll.contains("+" + jObj.getString("id") + "+")) {
                                                            strAll = strAll + "+" + jObj.getString("id") + "+";
                                                            mainDelegate.function.updateData("Readed_MY_VISITOR", strAll);
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                                // Still set here means the id was not opened from the cache. The
                                // first time, one fresh MY_VISITOR load is started; bln_fromBanner
                                // is cleared before it while str_fromBanner_value is kept. After
                                // that one attempt, the whole notification state is cleared.
                                if (mainDelegate.bln_fromBanner) {
                                    if (!bln_afterRefresh) {
                                        if (mainDelegate.function.isConnect(getActivity())) {
                                            mainDelegate.bln_fromBanner = false;
                                            bln_afterRefresh = true;
                                            if (swipeView != null && !swipeView.isRefreshing())
                                                swipeView.setRefreshing(true);
                                            requestMyVisitor();
                                        }
                                    } else {
                                        mainDelegate.bln_fromBanner = false;
                                        mainDelegate.str_fromBanner_value = "";
                                        mainDelegate.notification_start = "";
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Filtering for the selected tab runs in the background. This happens even
                    // when a refresh was just started above, and that refresh later calls
                    // processData again.
                    new ProcessTask(strMyVisitor, strPending).execute();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (mainDelegate.function.isConnect(getActivity())) {
                showLoading();
                requestMyVisitor();
            } else {
                // Offline with nothing cached; the helper is passed mode 2.
                mainDelegate.function.noConnection(getActivity(), 2);
            }
        }
    }

    /**
     * Runs on each return to the screen, including after the QR or registration screens. It checks
     * three reload signals in priority order: mainDelegate.load_Visitor_listing, then
     * mainDelegate.bln_Visitor, then the local bln_ReloadVisitor. Only one of them is handled per
     * resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Clears an overlay left on screen, for example when a request was started just before
        // another screen opened.
        dismissLoading();

        if (!mainDelegate.bln_isResidence) {
            MainActivity.tv_Title.setText("Dashboard");
        }

        // load_Visitor_listing asks for a full reload. The first-visit flags are re-armed so every
        // tab fetches page one on its next visit. The pending tab is not reloaded here in
        // paginated mode. The request starts again from page one of the current tab.
        if (mainDelegate.load_Visitor_listing) {
            if (mainDelegate.function.isConnect(getActivity())) {
                showLoading();

                bln_Pending_First = true;
                bln_Upcoming_First = true;
                bln_History_First = true;
                mainDelegate.load_Visitor_listing = false;
                mainDelegate.bln_Visitor = false;

                if (mainDelegate.bln_Pagination) {
                    resetLastID();
                    if (strCurrentTab.equals("UPCOMING")) {
                        requestMyVisitor_Upcoming(strLastID_Upcoming);
                    } else if (strCurrentTab.equals("HISTORY")) {
                        requestMyVisitor_History(strLastID_History);
                    }
                    // The non-paged chain ends with LOOKUP (the car types of the registration
                    // screens); the paged reload asks for it here.
                    requestLookup();
                } else {
                    requestMyVisitor();
                }
            }
        } else if (mainDelegate.bln_Visitor) {
            if (mainDelegate.function.isConnect(getActivity())) {
                mainDelegate.bln_Visitor = false;
                if (swipeView != null && !swipeView.isRefreshing())
                    swipeView.setRefreshing(true);
                if (mainDelegate.bln_Pagination) {
                    resetLastID();
                    if (strCurrentTab.equals("UPCOMING")) {
                        requestMyVisitor_Upcoming(strLastID_Upcoming);
                    } else if (strCurrentTab.equals("HISTORY")) {
                        requestMyVisitor_History(strLastID_History);
                    }
                } else {
                    requestMyVisitor();
                }
            }
        } else if (bln_ReloadVisitor) {
            bln_ReloadVisitor = false;
            // Refresh
            if (swipeView != null && !swipeView.isRefreshing())
                swipeView.setRefreshing(true);
            // Process
            processData();
        }
        // Logs the screen view on each resume.
        mainDelegate.sendFirebaseLogEvent("Visitor", "");
    }

    /**
     * Request Lookup API.
     */
    private void requestLookup() {
        try {
            // json
            JSONObject jsonobject = new JSONObject();
            String requestURL = mainDelegate.function.htAppInfo.get("LOOKUP").toString();
            ZRService loadService = new ZRService(true, mainDelegate.LINK, requestURL, jsonobject, this);
            loadService.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Head of the non-paged chain. Its reply is saved whole and then triggers the pending request,
     * which in turn triggers processData and LOOKUP.
     */
    private void requestMyVisitor() {
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("api_token", mainDelegate.TOKEN);
            String requestURL = mainDelegate.function.htAppInfo.get("MY_VISITOR").toString();
            ZRService loadService = new ZRService(true, mainDelegate.LINK, requestURL, jsonobject, this);
            loadService.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * from_id carries the notification's visitor id here, not a page cursor. The reply opens the
     * QR screen directly in onTaskDone.
     */
    private void requestSingleVisitor(String strID) {
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("api_token", mainDelegate.TOKEN);
            jsonobject.put("from_id", strID);
            String requestURL = mainDelegate.function.htAppInfo.get("MY_VISITOR_SINGLE").toString();
            ZRService loadService = new ZRService(true, mainDelegate.LINK, requestURL, jsonobject, this);
            loadService.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * One page of Upcoming: limit is the shared page size and from_id the cursor ("0" for the
     * first page). property_unit_id scopes the page to the current unit, matching the per-unit
     * cache key.
     */
    private void requestMyVisitor_Upcoming(String strID) {
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("api_token", mainDelegate.TOKEN);
            jsonobject.put("limit", mainDelegate.int_limit);
            jsonobject.put("from_id", strID);
            jsonobject.put("property_unit_id", mainDelegate.getMyUnitID());

            String requestURL = mainDelegate.function.htAppInfo.get("MY_VISITOR_UPCOMING").toString();
            ZRService loadService = new ZRService(true, mainDelegate.LINK, requestURL, jsonobject, this);
            loadService.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same request shape as Upcoming, against the History endpoint, with the History cursor.
     */
    private void requestMyVisitor_History(String strID) {
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("api_token", mainDelegate.TOKEN);
            jsonobject.put("limit", mainDelegate.int_limit);
            jsonobject.put("from_id", strID);
            jsonobject.put("property_unit_id", mainDelegate.getMyUnitID());

            String requestURL = mainDelegate.function.htAppInfo.get("MY_VISITOR_HISTORY").toString();
            ZRService loadService = new ZRService(true, mainDelegate.LINK, requestURL, jsonobject, this);
            loadService.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Token only. The reply holds pending visitors for every property of the account, grouped by
     * property and unit.
     */
    private void requestMY_PENDING_ADHOC_VISITOR() {
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("api_token", mainDelegate.TOKEN);

            String requestURL = mainDelegate.function.htAppInfo.get("MY_PENDING_ADHOC_VISITOR").toString();
            ZRService loadService = new ZRService(true, mainDelegate.LINK, requestURL, jsonobject, this);
            loadService.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the approval decision for one pending arrival. status is "Approved" or "Rejected" from
     * the CardAdapter1 buttons, and a successful reply triggers a MY_VISITOR reload.
     */
    private void reqeust_AdHoc(String id, String status) {
        try {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("api_token", mainDelegate.TOKEN);
            jsonobject.put("visitor_registration_id", id);
            jsonobject.put("approval_status", status);

            String requestURL = mainDelegate.function.htAppInfo.get("ADHOC").toString();
            ZRService loadService = new ZRService(true, mainDelegate.LINK, requestURL, jsonobject, this);
            loadService.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Bottom sheet with three choices mapped by position 0, 1 and 2. The first two open
     * registration screens and require both a handed-over unit (hasHandover not "0") and the
     * VISIT_MGMT Create permission. The third opens favourite management without either check.
     */
    private void ActionSheetDialogNoTitle() {
        final String[] stringItems = {
                "Register new visitor",
                "Register from favourite",
                "Manage favourite"};
        final ActionSheetDialog dialog = new ActionSheetDialog(getActivity(), stringItems, null);
        dialog.cancelText("Cancel");
        dialog.isTitleShow(false).show();

        // The listener is attached after show(), which is enough because a selection needs a user
        // tap.
        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                switch (position) {
                    case 0:
                        if (!mainDelegate.getCurrentProperty("hasHandover").equals("0")) {
                            if (mainDelegate.ResidentACLsChecking(getActivity(), "VISIT_MGMT", "Create")) {
                                Intent intent = new Intent(getActivity(), Add_Visitor_Activity.class);
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                            } else {
                                mainDelegate.alertDialog1(getActivity(), "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                            }
                        } else {
                            mainDelegate.alertDialog(getActivity(), "Unable to perform this function as Unit has not been handed over yet.");
                        }
                        break;
                    case 1:
                        if (!mainDelegate.getCurrentProperty("hasHandover").equals("0")) {
                            if (mainDelegate.ResidentACLsChecking(getActivity(), "VISIT_MGMT", "Create")) {
                                Intent intent = new Intent(getActivity(), FromFavouriteActivity.class);
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                            } else {
                                mainDelegate.alertDialog1(getActivity(), "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                            }
                        } else {
                            mainDelegate.alertDialog(getActivity(), "Unable to perform this function as Unit has not been handed over yet.");
                        }
                        break;
                    case 2:
                        Intent intent = new Intent(getActivity(), FavouriteActivity.class);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        break;
                }
            }
        });
    }

    /**
     * Single callback for all requests made here. Overlays are hidden first, then the reply is
     * handled in this order: "noprocess" does nothing, "error" shows that text, and a reply with
     * "Data" is checked for session codes before dispatch by endpoint. A reply with none of those
     * keys is ignored.
     */
    @Override
    public void onTaskDone(String apiName, String response) {
        dismissLoading();
        hidePaginationLoading();
        try {
            // A body that is not JSON throws here and reaches the catch at the end, which shows
            // the exception text.
            JSONObject jsonObject = new JSONObject(response.toString());
            if (jsonObject.has("noprocess")) {
                return;
            }
            if (jsonObject.has("error")) {
                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(getActivity());
                dialog.setTitle("Alert");
                dialog.setCancelable(false);
                dialog.setMessage(jsonObject.get("error").toString());

                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();

            } else if (jsonObject.has("Data")) {
                JSONObject jo = new JSONObject(response);
                if (jo.has("AppData")) {
                    JSONObject jb = new JSONObject(jo.getString("AppData"));
                    // Only a non-empty error_code is examined. Other codes fall through to the
                    // normal per-endpoint handling.
                    if (jb.has("error_code") && jb.get("error_code").toString().length() > 0) {
                        // These three error codes end the session: the stored CCP_LOGIN is cleared
                        // and no endpoint-specific handling runs. The logout dialog appears
                        // whether or not "message" is present.
                        if (jb.get("error_code").toString().equals("22") || jb.get("error_code").toString().equals("401") || jb.get("error_code").toString().equals("21")) {
                            mainDelegate.function.updateData("CCP_LOGIN", "");
                            String strError = "";
                            if (jb.has("message")) {
                                // "message" holds a JSON array encoded as a string, and only its
                                // first entry is shown. An empty array or missing key falls back
                                // to the Session_Expired string.
                                JSONArray jA_message = new JSONArray(jb.get("message").toString());
                                if (jA_message.length() > 0) {
                                    strError = jA_message.get(0).toString();
                                }
                            }
                            if (strError.equals("")) {
                                strError = getString(R.string.Session_Expired);
                            }
                            mainDelegate.alertDialog1(getActivity(), "Alert", strError, "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    mainDelegate.processLogout(null, getActivity());
                                }
                            });

                            return;
                        }
                    }
                }

                // apiName is compared with the URL strings from htAppInfo, the same values used to
                // build each request, so the branch order does not matter as long as the URLs
                // differ.
                if (apiName.equals(mainDelegate.function.htAppInfo.get("MY_VISITOR").toString())) {
                    jsonObject = new JSONObject(response);
                    if (jsonObject.has("AppData")) {
                        JSONObject jA_Data = new JSONObject(jsonObject.get("AppData").toString());
                        if (jA_Data.has("status")) {
                            // On success the whole response is cached, because ProcessTask later
                            // reads both its Data array and nothing else from it.
                            if (jA_Data.get("status").toString().equals("success")) {
                                // Clear
                                mainDelegate.bln_Visitor = false;
                                // Save Data
                                mainDelegate.function.updateData("MY_VISITOR", response);
                                // Save Readed
                                if (mainDelegate.function.getData("Readed_MY_VISITOR").equals("")) {
                                    String strAll = "";
                                    JSONArray jsonArray_All = jsonObject.getJSONArray("Data");
                                    for (int i = 0; i < jsonArray_All.length(); i++) {
                                        JSONObject jsonObj = jsonArray_All.getJSONObject(i);
                                        if (jsonObj.getString("property_unit_id").equals(mainDelegate.getCurrentProperty("property_unit_id"))) {
                                            strAll = strAll + "+" + jsonObj.getString("id") + "+";
                                        }
                                    }
                                    mainDelegate.function.updateData("Readed_MY_VISITOR", strAll);
                                }
                                // Request Pending
                                if (mainDelegate.function.isConnect(getActivity())) {
                                    showLoading();
                                    requestMY_PENDING_ADHOC_VISITOR();
                                } else {
                                    processData();
                                }
                            } else if (jA_Data.has("message")) {
                                JSONArray jA_message = new JSONArray(jA_Data.get("message").toString());
                                if (jA_message.length() > 0) {
                                    // The first message is lowercased and its spaces removed
                                    // before being compared with the Invalid_Token string. A match
                                    // logs the user out; other messages are just shown.
                                    if (jA_message.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                        mainDelegate.function.updateData("CCP_LOGIN", "");
                                        mainDelegate.alertDialog1(getActivity(), "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                mainDelegate.processLogout(null, getActivity());
                                            }
                                        });
                                    } else {
                                        mainDelegate.alertDialog(getActivity(), jA_message.get(0).toString());
                                    }
                                } else {
                                    // The message array is empty, so the dialog is shown with
                                    // empty text.
                                    mainDelegate.alertDialog(getActivity(), "");
                                }
                            }
                        }
                    }
                } else if (apiName.equals(mainDelegate.function.htAppInfo.get("MY_PENDING_ADHOC_VISITOR").toString())) {
                    jsonObject = new JSONObject(response);
                    if (jsonObject.has("AppData")) {
                        JSONObject jA_Data = new JSONObject(jsonObject.get("AppData").toString());
                        if (jA_Data.has("status")) {
                            if (jA_Data.get("status").toString().equals("success")) {
                                if (bln_Pending_First) {
                                    bln_Pending_First = false;
                                }
                                // Clear
                                mainDelegate.bln_Visitor = false;
                                // Save Data
                                mainDelegate.function.updateData("MY_PENDING_ADHOC_VISITOR", jsonObject.get("Data").toString());
                                // Save Readed
                                if (mainDelegate.function.getData("Readed_MY_PENDING_ADHOC_VISITOR").equals("")) {
                                    String strAll = "";
                                    JSONArray jsonArray_All = jsonObject.getJSONArray("Data");

                                    for (int i = 0; i < jsonArray_All.length(); i++) {
                                        JSONObject jsonObj = jsonArray_All.getJSONObject(i);
                                        if (jsonObj.getString("property_id").equals(mainDelegate.getCurrentProperty("property_id"))) {
                                            for (int j = 0; j < jsonObj.getJSONArray("property_units").length(); j++) {
                                                JSONObject jo_Unit = jsonObj.getJSONArray("property_units").getJSONObject(j);
                                                if (jo_Unit.getString("property_unit_id").equals(mainDelegate.getCurrentProperty("property_unit_id"))) {
                                                    for (int k = 0; k < jo_Unit.getJSONArray("pending_adhoc_visitors").length(); k++) {
                                                        strAll = strAll + "+" + jo_Unit.getJSONArray("pending_adhoc_visitors").getJSONObject(k).getString("uuid") + "+";
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    mainDelegate.function.updateData("Readed_MY_PENDING_ADHOC_VISITOR", strAll);
                                }
                                // Process
                                processData();
                                //  Request Lookup.
                                if (mainDelegate.function.isConnect(getActivity())) {
                                    requestLookup();
                                }
                            } else if (jA_Data.has("message")) {
                                JSONArray jA_message = new JSONArray(jA_Data.get("message").toString());
                                if (jA_message.length() > 0) {
                                    mainDelegate.alertDialog(getActivity(), jA_message.get(0).toString());
                                } else {
                                    mainDelegate.alertDialog(getActivity(), "");
                                }
                            }
                        }
                    }
                } else if (apiName.equals(mainDelegate.function.htAppInfo.get("ADHOC").toString())) {
                    jsonObject = new JSONObject(response);
                    if (jsonObject.has("AppData")) {
                        JSONObject jA_Data = new JSONObject(jsonObject.get("AppData").toString());
                        if (jA_Data.has("status")) {
                            if (jA_Data.get("status").toString().equals("success")) {
                                //  Request Visitor
                                mainDelegate.bln_Visitor = true;
                                if (swipeView != null && !swipeView.isRefreshing())
                                    swipeView.setRefreshing(true);
                                requestMyVisitor();
                                // The server's first message is shown when there is one, otherwise
                                // a fixed success text.
                                if (jA_Data.has("message")) {
                                    JSONArray jA_message = new JSONArray(jA_Data.get("message").toString());
                                    if (jA_message.length() > 0) {
                                        mainDelegate.alertDialog(getActivity(), jA_message.get(0).toString());
                                    } else {
                                        mainDelegate.alertDialog(getActivity(), "Success");
                                    }
                                } else {
                                    mainDelegate.alertDialog(getActivity(), "Success.");
                                }
                            } else if (jA_Data.has("message")) {
                                JSONArray jA_message = new JSONArray(jA_Data.get("message").toString());
                                if (jA_message.length() > 0) {
                                    mainDelegate.alertDialog(getActivity(), jA_message.get(0).toString());
                                } else {
                                    mainDelegate.alertDialog(getActivity(), "");
                                }
                            }
                        }
                    }
                } else if (apiName.equals(mainDelegate.function.htAppInfo.get("LOOKUP").toString())) {
                    jsonObject = new JSONObject(response);
                    if (jsonObject.has("AppData")) {
                        JSONObject jA_Data = new JSONObject(jsonObject.get("AppData").toString());
                        if (jA_Data.has("status")) {
                            // Stores the whole LOOKUP reply. This fragment does not read it back.
                            if (jA_Data.get("status").toString().equals("success")) {
                                // Save Data
                                mainDelegate.function.updateData("LOOKUP", response);
                            } else if (jA_Data.has("message")) {
                                JSONArray jA_message = new JSONArray(jA_Data.get("message").toString());
                                if (jA_message.length() > 0) {
                                    mainDelegate.alertDialog(getActivity(), jA_message.get(0).toString());
                                } else {
                                    mainDelegate.alertDialog(getActivity(), "");
                                }
                            }
                        }
                    }
                } else if (apiName.equals(mainDelegate.function.htAppInfo.get("MY_VISITOR_UPCOMING").toString())) {
                    // Paged Upcoming reply. An empty page marks the tab finished. Page one (cursor
                    // "0") replaces the unit's cache, and later pages are merged into it by
                    // savePagination. The page is rendered even when empty, so the empty state can
                    // appear.
                    JSONObject json = new JSONObject(response.toString());
                    if (json.has("AppData")) {
                        JSONObject jA_Data = new JSONObject(json.get("AppData").toString());
                        if (jA_Data.has("status")) {
                            if (jA_Data.get("status").toString().equals("success")) {
                                if (bln_Upcoming_First) {
                                    bln_Upcoming_First = false;
                                }
                                if (json.has("Data")) {
                                    JSONArray jsonArray_Data = new JSONArray(json.get("Data").toString());
                                    if (jsonArray_Data.length() == 0) {
                                        bln_Finished_Upcoming = true;
                                    } else {
                                        // The cursor is still the one the request was sent with,
                                        // because processData_Pagination moves it only afterwards.
                                        if (strLastID_Upcoming.equals("0")) {
                                            mainDelegate.function.updateData("MY_VISITOR_UPCOMING_" + mainDelegate.getMyUnitID(), jsonArray_Data.toString());
                                        } else {
                                            // Save Data
                                            savePagination("UPCOMING", jsonArray_Data);
                                        }
                                    }
                                    // Process Here
                                    processData_Pagination("UPCOMING", jsonArray_Data);
                                }
                            } else if (jA_Data.has("message")) {
                                JSONArray jA_message = new JSONArray(jA_Data.get("message").toString());
                                if (jA_message.length() > 0) {
                                    mainDelegate.alertDialog(getActivity(), jA_message.get(0).toString());
                                } else {
                                    mainDelegate.alertDialog(getActivity(), "");
                                }
                            }
                        }
                    }
                } else if (apiName.equals(mainDelegate.function.htAppInfo.get("MY_VISITOR_HISTORY").toString())) {
                    // Same handling as Upcoming, using the History flags, cache key and cursor.
                    JSONObject json = new JSONObject(response.toString());
                    if (json.has("AppData")) {
                        JSONObject jA_Data = new JSONObject(json.get("AppData").toString());
                        if (jA_Data.has("status")) {
                            if (jA_Data.get("status").toString().equals("success")) {
                                if (bln_History_First) {
                                    bln_History_First = false;
                                }
                                if (json.has("Data")) {
                                    JSONArray jsonArray_Data = new JSONArray(json.get("Data").toString());
                                    if (jsonArray_Data.length() == 0) {
                                        bln_Finished_History = true;
                                    } else {
                                        if (strLastID_History.equals("0")) {
                                            mainDelegate.function.updateData("MY_VISITOR_HISTORY_" + mainDelegate.getMyUnitID(), jsonArray_Data.toString());
                                        } else {
                                            // Save Data
                                            savePagination("HISTORY", jsonArray_Data);
                                        }
                                    }
                                    // Process Here
                                    processData_Pagination("HISTORY", jsonArray_Data);
                                }
                            } else if (jA_Data.has("message")) {
                                JSONArray jA_message = new JSONArray(jA_Data.get("message").toString());
                                if (jA_message.length() > 0) {
                                    mainDelegate.alertDialog(getActivity(), jA_message.get(0).toString());
                                } else {
                                    mainDelegate.alertDialog(getActivity(), "");
                                }
                            }
                        }
                    }
                } else if (apiName.equals(mainDelegate.function.htAppInfo.get("MY_VISITOR_SINGLE").toString())) {
                    // Notification reply. Only the first record is used. The notification state is
                    // cleared, bln_ReloadVisitor is set so onResume redraws the list on return,
                    // and the QR screen opens. An empty Data array does nothing, so the tab is
                    // left unrendered.
                    JSONObject json = new JSONObject(response.toString());
                    if (json.has("AppData")) {
                        JSONObject jA_Data = new JSONObject(json.get("AppData").toString());
                        if (jA_Data.has("status")) {
                            if (jA_Data.get("status").toString().equals("success")) {
                                if (json.has("Data")) {
                                    JSONArray jsonArray_Data = new JSONArray(json.get("Data").toString());
                                    if (jsonArray_Data.length() > 0) {
                                        JSONObject j = new JSONObject(jsonArray_Data.get(0).toString());
                                        // Reset
                                        mainDelegate.bln_fromBanner = false;
                                        mainDelegate.str_fromBanner_value = "";
                                        mainDelegate.notification_start = "";
                                        // Reload Listing
                                        bln_ReloadVisitor = true;
                                        // View QR.
                                        Intent intent = new Intent(getActivity(), ViewQR_Activity.class);
                                        if (j.has("id")) {
                                            intent.putExtra("id", j.get("id").toString());
                                        }
                                        intent.putExtra("vehicles", j.has("vehicles") ? j.get("vehicles").toString() : "");
                                        startActivity(intent);
                                        // Update Read
                                        if (!mainDelegate.function.getData("Readed_MY_VISITOR").equals("")) {
                                            String strAll = mainDelegate.function.getData("Readed_MY_VISITOR");
                                            if (j.getString("property_unit_id").equals(mainDelegate.getCurrentProperty("property_unit_id"))) {
                                                if (!strAll.contains("+" + j.getString("id") + "+")) {
                                                    strAll = strAll + "+" + j.getString("id") + "+";
                                                    mainDelegate.function.updateData("Readed_MY_VISITOR", strAll);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (jA_Data.has("message")) {
                                JSONArray jA_message = new JSONArray(jA_Data.get("message").toString());

                                if (jA_message.length() > 0) {
                                    mainDelegate.alertDialog(getActivity(), jA_message.get(0).toString());
                                } else {
                                    mainDelegate.alertDialog(getActivity(), "");
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(getActivity(), ex.toString());
        }
    }

    /**
     * Network failure for any request. Both loading indicators are hidden, and the message differs
     * only for code "500".
     */
    @Override
    public void onError(String apiName, String errorCode) {
        dismissLoading();
        hidePaginationLoading();
        if (errorCode.equals("500")) {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * getActivity returns null once the fragment is detached. Replies can arrive after that, so
     * the guard stops UI changes.
     */
    private void showLoading() {
        if (getActivity() == null) {
            return;
        }
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also stops the swipe spinner, so callers that started a refresh with setRefreshing(true)
     * rely on this to end it.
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
     * Adapter for Upcoming, History and the non-paged list. It holds no data of its own: the array
     * is chosen at bind time from bln_Pagination and strCurrentTab. Any change to those fields
     * must be followed by a new adapter or a notify call, or the row count and the rows will
     * disagree.
     */
    public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView tv_Unit, tv_Status, tv_NumberVisitor, tv_ExceptedArrival, tv_Remarks, tv_VisitorName, tv_Registered_By, tv_Registered_On, tv_1, tv_2, tv_3, tv_5;

            public RelativeLayout top_layout, rl_CardCLick;

            /**
             * Resolves the row views once per holder and applies the app's semibold or regular
             * typefaces.
             */
            public ViewHolder(View view) {
                super(view);

                rl_CardCLick = (RelativeLayout) view.findViewById(R.id.top_layout);
                tv_Unit = (TextView) view.findViewById(R.id.tv_Unit);
                tv_Status = (TextView) view.findViewById(R.id.tv_Status);
                tv_NumberVisitor = (TextView) view.findViewById(R.id.tv_NumberVisitor);
                tv_ExceptedArrival = (TextView) view.findViewById(R.id.tv_ExceptedArrival);
                tv_Remarks = (TextView) view.findViewById(R.id.tv_Remarks);
                tv_VisitorName = (TextView) view.findViewById(R.id.tv_VisitorName);

                tv_Registered_By = (TextView) view.findViewById(R.id.tv_Registered_By);
                tv_Registered_On = (TextView) view.findViewById(R.id.tv_Registered_On);
                tv_1 = (TextView) view.findViewById(R.id.tv_1);
                tv_2 = (TextView) view.findViewById(R.id.tv_2);
                tv_3 = (TextView) view.findViewById(R.id.tv_3);
                tv_5 = (TextView) view.findViewById(R.id.tv_3);

                tv_Unit.setTypeface(mainDelegate.getSemibold());
                tv_Status.setTypeface(mainDelegate.getRegular());
                tv_NumberVisitor.setTypeface(mainDelegate.getSemibold());
                tv_ExceptedArrival.setTypeface(mainDelegate.getSemibold());
                tv_Remarks.setTypeface(mainDelegate.getSemibold());
                tv_VisitorName.setTypeface(mainDelegate.getRegular());

                tv_Registered_By.setTypeface(mainDelegate.getSemibold());
                tv_Registered_On.setTypeface(mainDelegate.getSemibold());
                tv_1.setTypeface(mainDelegate.getRegular());
                tv_2.setTypeface(mainDelegate.getRegular());
                tv_3.setTypeface(mainDelegate.getRegular());
            }

        }

        /**
         * Corner overlap prevention is turned off so the CardView does not add the extra inner
         * padding it uses for rounded corners on older platforms.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_visitor_new, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            CardView cv = (CardView) view.findViewById(R.id.cardview_visitor);
            cv.setPreventCornerOverlap(false);
            return viewHolder;
        }

        /**
         * Reads the row, fills each field with a blank fallback when the key is missing, and sets
         * the click handler. Any exception, such as a date that does not parse, ends the bind
         * early and is only printed.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            try {
                JSONObject jsonObject = null;
                if (mainDelegate.bln_Pagination) {
                    if (strCurrentTab.equals("UPCOMING")) {
                        // The object is re-parsed from its string form, so the copy captured by
                        // the click listener is independent of the shared array.
                        jsonObject = new JSONObject(jsonArray_Upcoming.getJSONObject(position).toString());
                    } else if (strCurrentTab.equals("HISTORY")) {
                        jsonObject = new JSONObject(jsonArray_History.getJSONObject(position).toString());
                    }
                } else {
                    jsonObject = new JSONObject(jsonArray_Visitor.getJSONObject(position).toString());
                }
                final JSONObject content = jsonObject;

                // Readed
                if (!mainDelegate.function.getData("Readed_MY_VISITOR").equals("")) {
                    if (mainDelegate.function.getData("Readed_MY_VISITOR").contains("+" + jsonObject.get("id").toString() + "+")) {
                        holder.rl_CardCLick.setBackgroundColor(getResources().getColor(R.color.white));
                    } else {
                        holder.rl_CardCLick.setBackgroundColor(getResources().getColor(R.color.unread));
                    }
                } else {
                    holder.rl_CardCLick.setBackgroundColor(getResources().getColor(R.color.unread));
                }

                // Unit Number
                if (jsonObject.has("unit_number")) {
                    holder.tv_Unit.setText(jsonObject.get("unit_number").toString());
                } else {
                    holder.tv_Unit.setText("");
                }
                // Registered By
                if (jsonObject.has("user")) {
                    // tv_5 is shown only when the record carries a registering user.
                    holder.tv_5.setVisibility(View.VISIBLE);
                    holder.tv_Registered_By.setText(jsonObject.getJSONObject("user").getString("full_name"));
                } else {
                    holder.tv_5.setVisibility(View.GONE);
                    holder.tv_Registered_By.setText("");
                }
                // Registered On
                if (jsonObject.has("created_at")) {
                    // Converts the server format "yyyy-MM-dd HH:mm:ss" to "dd MMM yyyy, hh:mm a"
                    // in the default locale. Dots are then removed, which affects locales whose
                    // month abbreviation or AM/PM marker contains them.
                    SimpleDateFormat date2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date goalDate = date2.parse(jsonObject.get("created_at").toString());
                    SimpleDateFormat date3 = new SimpleDateFormat("dd MMM yyyy, hh:mm a");
                    String finalDateString = date3.format(goalDate.getTime());
                    holder.tv_Registered_On.setText(finalDateString.replaceAll("\\.", ""));
                } else {
                    holder.tv_Registered_On.setText("");
                }
                // Status
                if (jsonObject.has("status")) {
                    if (jsonObject.get("status").toString().equals("Approved")) {
                        holder.tv_Status.setTextColor(Color.parseColor("#00E676"));
                    } else if (jsonObject.get("status").toString().equals("Pending")) {
                        holder.tv_Status.setTextColor(Color.parseColor("#FFC107"));
                    } else if (jsonObject.get("status").toString().equals("Rejected") || jsonObject.get("status").toString().equals("Cancelled")) {
                        holder.tv_Status.setTextColor(Color.parseColor("#FF5722"));
                    } else {
                        holder.tv_Status.setTextColor(Color.parseColor("#000000"));
                    }
                    holder.tv_Status.setText(jsonObject.get("status").toString());
                } else {
                    holder.tv_Status.setText("");
                }

                // Number of visitors
                if (jsonObject.has("number_of_visitors")) {
                    holder.tv_NumberVisitor.setText(jsonObject.get("number_of_visitors").toString() + " visitor(s)");
                    // The visitor name is filled in only for a single-visitor record whose first
                    // vehicle has a "name". Otherwise tv_VisitorName is left empty.
                    holder.tv_VisitorName.setText("");
                    if (jsonObject.get("number_of_visitors").toString().equals("1")) {
                        if (jsonObject.has("vehicles")) {
                            JSONArray jA_vehicles = new JSONArray(jsonObject.get("vehicles").toString());
                            if (jA_vehicles.length() > 0) {
                                JSONObject jo_vehicles = new JSONObject(jA_vehicles.getJSONObject(0).toString());
                                if (jo_vehicles.has("name")) {
                                    holder.tv_VisitorName.setText(jo_vehicles.get("name").toString());
                                }
                            }
                        }
                    }
                } else {
                    holder.tv_NumberVisitor.setText("");
                }
                // Expected Arrival Time
                if (jsonObject.has("expected_time_arrival")) {
                    if (jsonObject.get("expected_time_arrival").toString().length() > 0) {
                        SimpleDateFormat date2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date goalDate = date2.parse(jsonObject.get("expected_time_arrival").toString());
                        SimpleDateFormat date3 = new SimpleDateFormat("dd MMM yyyy, hh:mm a");
                        String finalDateString = date3.format(goalDate.getTime());
                        holder.tv_ExceptedArrival.setText(finalDateString.replaceAll("\\.", ""));
                    } else {
                        holder.tv_ExceptedArrival.setText("");
                    }

                } else {
                    holder.tv_ExceptedArrival.setText("");
                }
                // Remarks
                if (jsonObject.has("remarks")) {
                    holder.tv_Remarks.setText(jsonObject.get("remarks").toString());
                } else {
                    holder.tv_Remarks.setText("");
                }

                // Opens the QR screen with the record's id, vehicles, arrival date and status.
                // is_creator is set when the record's user id equals the logged-in user's id from
                // MASTER_LOGIN, or when the record has no user at all. The row is marked read
                // before the screen opens.
                holder.rl_CardCLick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (mainDelegate.bln_Pagination) {
                            try {
                                Intent intent = new Intent(getActivity(), ViewQR_Activity.class);
                                if (content.has("id")) {
                                    intent.putExtra("id", content.get("id").toString());
                                } else {
                                    intent.putExtra("id", "");
                                }
                                if (content.has("vehicles")) {
                                    intent.putExtra("vehicles", content.get("vehicles").toString());
                                } else {
                                    intent.putExtra("vehicles", "");
                                }
                                if (content.has("expected_time_arrival")) {
                                    intent.putExtra("date", content.get("expected_time_arrival").toString());
                                } else {
                                    intent.putExtra("date", "");
                                }
                                if (content.has("status")) {
                                    intent.putExtra("status", content.get("status").toString());
                                }
                                if (content.has("user")) {
                                    String strMaster = mainDelegate.function.getData("MASTER_LOGIN");
                                    if (!strMaster.equals("")) {
                                        JSONObject jo_User = new JSONObject(strMaster);
                                        JSONObject jo_Data = new JSONObject(jo_User.get("Data").toString());
                                        if (jo_Data.get("id").toString().equals(content.getJSONObject("user").getString("id").toString())) {
                                            intent.putExtra("is_creator", true);
                                        }
                                    }
                                } else {
                                    intent.putExtra("is_creator", true);
                                }
                                // Update Read
                                String strAll = mainDelegate.function.getData("Readed_MY_VISITOR");
                                // Only current-unit records are added to the read list, so lists
                                // of other units do not grow it.
                                if (content.getString("property_unit_id").equals(mainDelegate.getCurrentProperty("property_unit_id"))) {
                                    if (!strAll.contains("+" + content.getString("id") + "+")) {
                                        strAll = strAll + "+" + content.getString("id") + "+";
                                        mainDelegate.function.updateData("Readed_MY_VISITOR", strAll);
                                    }
                                }
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // Non-paged mode reads the record again at the bound position from
                            // jsonArray_Visitor instead of using the captured copy, so a list
                            // replaced since binding changes which record opens.
                            if (jsonArray_Visitor != null && jsonArray_Visitor.length() > 0) {
                                try {
                                    JSONObject j = new JSONObject(jsonArray_Visitor.getJSONObject(position).toString());
                                    Intent intent = new Intent(getActivity(), ViewQR_Activity.class);
                                    if (j.has("id")) {
                                        intent.putExtra("id", j.get("id").toString());
                                    } else {
                                        intent.putExtra("id", "");
                                    }
                                    if (j.has("vehicles")) {
                                        intent.putExtra("vehicles", j.get("vehicles").toString());
                                    } else {
                                        intent.putExtra("vehicles", "");
                                    }
                                    if (j.has("expected_time_arrival")) {
                                        intent.putExtra("date", j.get("expected_time_arrival").toString());
                                    } else {
                                        intent.putExtra("date", "");
                                    }
                                    if (j.has("status")) {
                                        intent.putExtra("status", j.get("status").toString());
                                    }
                                    if (j.has("user")) {
                                        String strMaster = mainDelegate.function.getData("MASTER_LOGIN");
                                        if (!strMaster.equals("")) {
                                            JSONObject jo_User = new JSONObject(strMaster);
                                            JSONObject jo_Data = new JSONObject(jo_User.get("Data").toString());
                                            if (jo_Data.get("id").toString().equals(j.getJSONObject("user").getString("id").toString())) {
                                                intent.putExtra("is_creator", true);
                                            }
                                        }
                                    } else {
                                        intent.putExtra("is_creator", true);
                                    }
                                    // Update Read
                                    String strAll = mainDelegate.function.getData("Readed_MY_VISITOR");
                                    if (j.getString("property_unit_id").equals(mainDelegate.getCurrentProperty("property_unit_id"))) {
                                        if (!strAll.contains("+" + j.getString("id") + "+")) {
                                            strAll = strAll + "+" + j.getString("id") + "+";
                                            mainDelegate.function.updateData("Readed_MY_VISITOR", strAll);
                                        }
                                    }
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Returns 0 while the active array is null and on the Pending tab, which CardAdapter does
         * not serve.
         */
        @Override
        public int getItemCount() {
            int i_Return = 0;
            if (mainDelegate.bln_Pagination) {
                if (strCurrentTab.equals("UPCOMING")) {
                    if (jsonArray_Upcoming != null) {
                        i_Return = jsonArray_Upcoming.length();
                    }
                } else if (strCurrentTab.equals("HISTORY")) {
                    if (jsonArray_History != null) {
                        i_Return = jsonArray_History.length();
                    }
                }
            } else {
                if (jsonArray_Visitor != null) {
                    i_Return = jsonArray_Visitor.length();
                }
            }
            return i_Return;
        }
    }

    /**
     * Adapter for pending ad-hoc arrivals from jA_pending_adhoc_visitors. Each row can be approved
     * or rejected, and either action goes through reqeust_AdHoc and onTaskDone.
     */
    public class CardAdapter1 extends RecyclerView.Adapter<CardAdapter1.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView tv_Unit, tv_Status, tv_NumberVisitor, tv_ExceptedArrival, tv_Remarks, tv_VisitorName, tv_1, tv_2, tv_3, tv_Content;
            public Button btn_Approve, btn_Reject;

            public ViewHolder(View view) {
                super(view);
                tv_Content = (TextView) view.findViewById(R.id.tv_Content);

                btn_Approve = (Button) view.findViewById(R.id.btn_Approve);
                btn_Reject = (Button) view.findViewById(R.id.btn_Reject);
                tv_Unit = (TextView) view.findViewById(R.id.tv_Unit);
                tv_Status = (TextView) view.findViewById(R.id.tv_Status);
                tv_NumberVisitor = (TextView) view.findViewById(R.id.tv_NumberVisitor);
                tv_ExceptedArrival = (TextView) view.findViewById(R.id.tv_ExceptedArrival);
                tv_Remarks = (TextView) view.findViewById(R.id.tv_Remarks);
                tv_VisitorName = (TextView) view.findViewById(R.id.tv_VisitorName);
                tv_1 = (TextView) view.findViewById(R.id.tv_1);
                tv_2 = (TextView) view.findViewById(R.id.tv_2);
                tv_3 = (TextView) view.findViewById(R.id.tv_3);

                tv_Unit.setTypeface(mainDelegate.getSemibold());
                tv_Status.setTypeface(mainDelegate.getRegular());
                tv_NumberVisitor.setTypeface(mainDelegate.getSemibold());
                tv_ExceptedArrival.setTypeface(mainDelegate.getSemibold());
                tv_Remarks.setTypeface(mainDelegate.getSemibold());
                tv_VisitorName.setTypeface(mainDelegate.getRegular());
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_visitor_pending, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        /**
         * Each field is read with getString, so a row missing any of these keys throws. The
         * exception is printed, and the row keeps whatever it showed before.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            try {
                final JSONObject jo = jA_pending_adhoc_visitors.getJSONObject(position);
                // Arrival time is reformatted to the same display pattern CardAdapter uses.
                String strDateArrival = mainDelegate.function.parseDate(jo.getString("arrival_datetime"), "yyyy-MM-dd HH:mm:ss", "dd MMM yyyy, hh:mm a");
                holder.tv_Content.setText(jo.getString("name") + " has arrived on " + strDateArrival + ".");
                holder.tv_Unit.setText(jo.getString("unit_number"));
                holder.tv_Status.setText(jo.getString("application_status"));
                holder.tv_VisitorName.setText(jo.getString("name"));
                // Every pending entry describes one arrival, so the count is fixed text.
                holder.tv_NumberVisitor.setText("1 visitor(s)");
                holder.tv_ExceptedArrival.setText(strDateArrival);
                holder.tv_Remarks.setText(jo.getString("remarks"));

                // Needs the VISIT_MGMT Update permission, then a confirmation. Confirming while
                // online shows the overlay and sends "Approved" for this row's registration_id.
                holder.btn_Approve.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mainDelegate.ResidentACLsChecking(getActivity(), "VISIT_MGMT", "Update")) {
                            MaterialAlertDialogBuilder dialogs = new MaterialAlertDialogBuilder(getActivity());
                            dialogs.setTitle("Confirmation");
                            dialogs.setMessage("Are you sure you want to approve?");
                            dialogs.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    if (mainDelegate.function.isConnect(getActivity())) {
                                        try {
                                            showLoading();
                                            reqeust_AdHoc(jo.get("registration_id").toString(), "Approved");
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    } else {
                                        mainDelegate.function.noConnection(getActivity(), 2);
                                    }
                                }
                            });
                            dialogs.setPositiveButton("No", null);
                            dialogs.show();
                        } else {
                            mainDelegate.alertDialog1(getActivity(), "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                        }
                    }
                });

                // Same flow as approve, with the "Rejected" status. This dialog cannot be
                // dismissed by tapping outside it.
                holder.btn_Reject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mainDelegate.ResidentACLsChecking(getActivity(), "VISIT_MGMT", "Update")) {
                            MaterialAlertDialogBuilder dialogs = new MaterialAlertDialogBuilder(getActivity());
                            dialogs.setTitle("Confirmation");
                            dialogs.setCancelable(false);
                            dialogs.setMessage("Are you sure you want to reject?");
                            dialogs.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (mainDelegate.function.isConnect(getActivity())) {
                                        try {
                                            showLoading();
                                            reqeust_AdHoc(jo.get("registration_id").toString(), "Rejected");
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    } else {
                                        mainDelegate.function.noConnection(getActivity(), 2);
                                    }
                                }
                            });
                            dialogs.setNegativeButton("No", null);
                            dialogs.show();
                        } else {
                            mainDelegate.alertDialog1(getActivity(), "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Returns 0 until a pending list has been built.
         */
        @Override
        public int getItemCount() {
            if (jA_pending_adhoc_visitors != null) {
                return jA_pending_adhoc_visitors.length();
            } else {
                return 0;
            }
        }
    }

    /**
     * Filters the cached MY_VISITOR list for the selected tab in the background. It returns a mode
     * string that onPostExecute turns into the shown adapter: "NORMAL" for a visitor list, "NEW"
     * for the pending list, "NODATA" for an empty reply, and null when the data is missing or
     * parsing fails.
     */
    private class ProcessTask extends AsyncTask<String, Void, String> {
        private String strData = "";
        private String strPending = "";
        private JSONArray jA_Result = null;

        public ProcessTask(String strData, String strPending) {
            this.strData = strData;
            this.strPending = strPending;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute already runs on the UI thread, where runOnUiThread executes the
            // runnable at once.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading();
                }
            });
        }

        /**
         * The first element of CURRENT_PROPERTY is taken as the current property and unit. Only
         * Data records of that unit are kept. If CURRENT_PROPERTY is empty the method falls
         * through and returns null.
         */
        @Override
        protected String doInBackground(String... strings) {
            try {
                JSONObject jsonObject = new JSONObject(strData);
                if (jsonObject.has("Data")) {
                    JSONArray jsonArray = new JSONArray(jsonObject.get("Data").toString());
                    if (jsonArray.length() > 0) {
                        // Get Current Property
                        String data = mainDelegate.function.getData("CURRENT_PROPERTY");
                        if (!data.equals("")) {
                            JSONArray jsonArray1 = new JSONArray(data);
                            // Default
                            JSONArray jsonArray_Visitor = new JSONArray();
                            if (jsonArray1.length() > 0) {
                                // select Current Property
                                JSONObject jo = new JSONObject(jsonArray1.getJSONObject(0).toString());

                                // Save Data
                                String property_id = jo.getString("property_id");
                                String property_unit_id = jo.getString("property_unit_id");

                                // Pending
                                P_ID = property_id;
                                U_ID = property_unit_id;

                                // Check Owner or Tenant
                                if (jo.has("occupant_role")) {
                                    if (jo.getString("occupant_role").toLowerCase().equals("owner")) {
                                        mainDelegate.bln_isOnwer = true;
                                    } else {
                                        mainDelegate.bln_isOnwer = false;
                                    }
                                    mainDelegate.occupant_role = jo.getString("occupant_role").toLowerCase();
                                }

                                // Json Array
                                JSONArray j_Result = new JSONArray();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject property_Data = new JSONObject(jsonArray.getJSONObject(i).toString());
                                    if (property_Data.has("property_unit_id") && jo.has("property_unit_id")) {
                                        if (property_Data.get("property_unit_id").toString().equals(jo.get("property_unit_id").toString())) {
                                            j_Result.put(property_Data);
                                        }
                                    }
                                }

                                if (j_Result.length() > 0) {
                                    // Today's midnight in the server's format. An arrival is taken
                                    // as today only when its string equals this exactly, meaning a
                                    // time of 00:00:00; other times go through compareTwoDate.
                                    String strDate = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime()) + " 00:00:00";
                                    for (int i = 0; i < j_Result.length(); i++) {
                                        JSONObject joRecycle = new JSONObject(j_Result.getJSONObject(i).toString());
                                        if (joRecycle.has("expected_time_arrival")) {

                                            // Upcoming
                                            if (bln_Upcoming) {
                                                if (joRecycle.has("vehicles")) {
                                                    JSONArray jA_vehicles = new JSONArray(joRecycle.get("vehicles").toString());
                                                    boolean bln_Registered = false;
                                                    if (jA_vehicles.length() > 0) {
                                                        for (int j = 0; j < jA_vehicles.length(); j++) {
                                                            JSONObject jo_vehicles = new JSONObject(jA_vehicles.getJSONObject(j).toString());
                                                            if (jo_vehicles.has("status") && jo_vehicles.get("status").toString().toLowerCase().equals("registered")) {
                                                                bln_Registered = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    if (bln_Registered) {
                                                        if (joRecycle.get("expected_time_arrival").toString().equals(strDate)) {
                                                            jsonArray_Visitor.put(joRecycle);
                                                        } else {
                                                            if (mainDelegate.function.compareTwoDate("yyyy-MM-dd HH:mm:ss", strDate, joRecycle.get("expected_time_arrival").toString()).equals("VALUE2")) {
                                                                jsonArray_Visitor.put(joRecycle);
                                                            }
                                                        }
                                                    }
                                                }

                                            } else if (bln_Pending) {
                                                // Process Pending From Local
                                                if (strPending.equals("")) {
                                                    // With no cached pending data the previous pending
                                                    // list is kept and shown.
                                                    return "NEW";
                                                }

                                                JSONArray jsonArray2 = new JSONArray(strPending);
                                                for (int j = 0; j < jsonArray2.length(); j++) {
                                                    JSONObject jo1 = new JSONObject(jsonArray2.getJSONObject(j).toString());
                                                    // Stops at the first matching property, whether or
                                                    // not one of its units matches. With no matching
                                                    // unit, the earlier list value is filtered again
                                                    // below.
                                                    if (jo1.getString("property_id").equals(P_ID)) {
                                                        for (int k = 0; k < jo1.getJSONArray("property_units").length(); k++) {
                                                            JSONObject jo2 = jo1.getJSONArray("property_units").getJSONObject(k);
                                                            if (jo2.getString("property_unit_id").equals(U_ID)) {
                                                                jA_pending_adhoc_visitors = jo2.getJSONArray("pending_adhoc_visitors");
                                                                break;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                }

                                                JSONArray jsonArray3 = new JSONArray();
                                                for (int j = 0; jA_pending_adhoc_visitors != null && j < jA_pending_adhoc_visitors.length(); j++) {
                                                    // Here getString is used, so an entry without
                                                    // application_status throws and makes the task
                                                    // return null. processData_AdHoc skips such entries
                                                    // instead.
                                                    if (!jA_pending_adhoc_visitors.getJSONObject(j).getString("application_status").equals("Rejected")) {
                                                        jsonArray3.put(jA_pending_adhoc_visitors.getJSONObject(j));
                                                    }
                                                }
                                                jA_pending_adhoc_visitors = jsonArray3;

                                                // Sort
                                                jA_pending_adhoc_visitors = mainDelegate.function.sortJsonArray(jA_pending_adhoc_visitors, "arrival_datetime", false);
                                                return "NEW";
                                            } else {
                                                if (joRecycle.get("expected_time_arrival").toString().equals(strDate)) {
                                                    // Perform check Status
                                                    boolean bln_Visitor = true;
                                                    if (joRecycle.has("vehicles")) {
                                                        JSONArray jA_vehicles = new JSONArray(joRecycle.get("vehicles").toString());

                                                        if (jA_vehicles.length() > 0) {
                                                            for (int j = 0; j < jA_vehicles.length(); j++) {
                                                                JSONObject jo_vehicles = new JSONObject(jA_vehicles.getJSONObject(j).toString());
                                                                if (jo_vehicles.has("status") && jo_vehicles.get("status").toString().toLowerCase().equals("registered")) {
                                                                    bln_Visitor = false;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    if (bln_Visitor) {
                                                        jsonArray_Visitor.put(joRecycle);
                                                    }

                                                } else {
                                                    if (mainDelegate.function.compareTwoDate("yyyy-MM-dd HH:mm:ss", strDate, joRecycle.get("expected_time_arrival").toString()).equals("VALUE1")) {
                                                        jsonArray_Visitor.put(joRecycle);
                                                    } else {
                                                        // Perform check Status
                                                        boolean bln_Visitor = false;
                                                        if (joRecycle.has("vehicles")) {
                                                            JSONArray jA_vehicles = new JSONArray(joRecycle.get("vehicles").toString());

                                                            if (jA_vehicles.length() > 0) {
                                                                for (int j = 0; j < jA_vehicles.length(); j++) {
                                                                    JSONObject jo_vehicles = new JSONObject(jA_vehicles.getJSONObject(j).toString());
                                                                    if (jo_vehicles.has("status")) {
                                                                        if (jo_vehicles.get("status").toString().toLowerCase().equals("arrived") ||
                                                                                jo_vehicles.get("status").toString().toLowerCase().equals("departed")) {
                                                                            bln_Visitor = true;
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        if (bln_Visitor) {
                                                            jsonArray_Visitor.put(joRecycle);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Upcoming and History sort on expected_time_arrival with
                                    // opposite flags, so the two tabs are ordered in reverse of
                                    // each other.
                                    if (bln_Upcoming) {
                                        jsonArray_Visitor = mainDelegate.function.sortJsonArray(jsonArray_Visitor, "expected_time_arrival", false);
                                    } else {
                                        jsonArray_Visitor = mainDelegate.function.sortJsonArray(jsonArray_Visitor, "expected_time_arrival", true);
                                    }
                                }
                            }
                            // An empty CURRENT_PROPERTY array gives an empty list here, which
                            // onPostExecute treats as "NORMAL" with no rows.
                            jA_Result = jsonArray_Visitor;
                            return "NORMAL";
                        }
                    } else {
                        return "NODATA";
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread. null only hides the overlay and leaves the list as it was. The
         * other results set the shared list or the empty-state views and attach a new wrapped
         * adapter.
         */
        @Override
        protected void onPostExecute(String s) {
            dismissLoading();
            if (s == null) {
                return;
            }
            try {
                // An empty reply resets the non-paged list so CardAdapter counts 0, and shows both
                // the refresh button and the empty text.
                if (s.equals("NODATA")) {
                    jsonArray_Visitor = new JSONArray();
                    if (btn_Refresh.getVisibility() == View.GONE)
                        btn_Refresh.setVisibility(View.VISIBLE);
                    if (tv_nodata.getVisibility() == View.GONE)
                        tv_nodata.setVisibility(View.VISIBLE);
                    mAdapter = new CardAdapter();
                } else if (s.equals("NORMAL")) {
                    jsonArray_Visitor = jA_Result;
                    // An empty filtered list shows the empty text but leaves the refresh button as
                    // it was.
                    if (jsonArray_Visitor != null && jsonArray_Visitor.length() == 0) {
                        if (tv_nodata.getVisibility() == View.GONE)
                            tv_nodata.setVisibility(View.VISIBLE);
                    } else {
                        if (btn_Refresh.getVisibility() == View.VISIBLE)
                            btn_Refresh.setVisibility(View.GONE);
                        if (tv_nodata.getVisibility() == View.VISIBLE)
                            tv_nodata.setVisibility(View.GONE);
                    }
                    mAdapter = new CardAdapter();
                } else if (s.equals("NEW")) {
                    // A null pending list skips the empty-state branch and hides both views;
                    // CardAdapter1 then counts 0.
                    if (jA_pending_adhoc_visitors != null && jA_pending_adhoc_visitors.length() == 0) {
                        if (tv_nodata.getVisibility() == View.GONE)
                            tv_nodata.setVisibility(View.VISIBLE);
                    } else {
                        if (btn_Refresh.getVisibility() == View.VISIBLE)
                            btn_Refresh.setVisibility(View.GONE);
                        if (tv_nodata.getVisibility() == View.VISIBLE)
                            tv_nodata.setVisibility(View.GONE);
                    }
                    mAdapter = new CardAdapter1();
                }
                mRecyclerView.setAdapter(new ScaleInAnimationAdapter(mAdapter));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Progress Bar Color.
     */
    private void customProgressBar() {
        // Keeps the old drawable's bounds for the replacement, so the spinner keeps its size when
        // swapped.
        if (pager_loading != null) {
            Rect bounds = pager_loading.getIndeterminateDrawable().getBounds();
            pager_loading.setIndeterminateDrawable(getProgressDrawable());
            pager_loading.getIndeterminateDrawable().setBounds(bounds);
        }
    }

    /**
     * Four circle colors from the default shared preferences, each falling back to a color
     * resource when its key is unset.
     */
    private int[] getProgressDrawableColors() {
        int[] colors = new int[4];
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        colors[0] = preferences.getInt(getString(R.string.firstcolor_pref_key), getResources().getColor(R.color.darkpurple));
        colors[1] = preferences.getInt(getString(R.string.secondcolor_pref_key), getResources().getColor(R.color.darkblue));
        colors[2] = preferences.getInt(getString(R.string.thirdcolor_pref_key), getResources().getColor(R.color.darkorange));
        colors[3] = preferences.getInt(getString(R.string.fourthcolor_pref_key), getResources().getColor(R.color.darkgreen));
        return colors;
    }

    /**
     * The floating-circles drawable from the Google-style progress library, built with those four
     * colors.
     */
    private Drawable getProgressDrawable() {
        return new ChromeFloatingCirclesDrawable.Builder(getActivity())
                .colors(getProgressDrawableColors())
                .build();
    }

    /**
     * Process Data For Ad-Hoc
     *
     * @param strPending
     */
    private void processData_AdHoc(String strPending) {
        // Filters cached pending data down to the current P_ID and U_ID, drops "Rejected" entries
        // and entries lacking application_status, and sorts by arrival_datetime. An empty cached
        // array leaves the previous list in place. Paged mode has no ProcessTask to set P_ID/U_ID.
        P_ID = mainDelegate.getMyPropertyID();
        U_ID = mainDelegate.getMyUnitID();
        // A null string skips everything, including the visibility and adapter updates.
        if (strPending != null) {
            try {
                JSONArray jsonArray1 = new JSONArray(strPending);
                if (jsonArray1.length() > 0) {
                    for (int j = 0; j < jsonArray1.length(); j++) {
                        JSONObject jo1 = new JSONObject(jsonArray1.getJSONObject(j).toString());
                        // Stops at the first matching property even when none of its units
                        // matches, so the previous list is filtered and shown again.
                        if (jo1.getString("property_id").equals(P_ID)) {
                            for (int k = 0; k < jo1.getJSONArray("property_units").length(); k++) {
                                JSONObject jo2 = jo1.getJSONArray("property_units").getJSONObject(k);
                                if (jo2.getString("property_unit_id").equals(U_ID)) {
                                    jA_pending_adhoc_visitors = jo2.getJSONArray("pending_adhoc_visitors");
                                    break;
                                }
                            }
                            break;
                        }
                    }

                    JSONArray jsonArray3 = new JSONArray();
                    if (jA_pending_adhoc_visitors != null && jA_pending_adhoc_visitors.length() > 0) {
                        for (int j = 0; j < jA_pending_adhoc_visitors.length(); j++) {
                            JSONObject json = new JSONObject(jA_pending_adhoc_visitors.get(j).toString());
                            if (json.has("application_status") && !json.get("application_status").toString().equals("Rejected")) {
                                jsonArray3.put(json);
                            }
                        }
                    }
                    jA_pending_adhoc_visitors = jsonArray3;
                    // Sort
                    if (jA_pending_adhoc_visitors.length() > 0) {
                        jA_pending_adhoc_visitors = mainDelegate.function.sortJsonArray(jA_pending_adhoc_visitors, "arrival_datetime", false);
                    }
                }

                // The empty state shows both the refresh button and the no-data text, and a
                // non-empty list hides both.
                boolean bln_NODATA = false;
                if (jA_pending_adhoc_visitors == null || jA_pending_adhoc_visitors.length() == 0) {
                    bln_NODATA = true;
                }
                if (bln_NODATA) {
                    if (btn_Refresh.getVisibility() == View.GONE)
                        btn_Refresh.setVisibility(View.VISIBLE);
                    if (tv_nodata.getVisibility() == View.GONE)
                        tv_nodata.setVisibility(View.VISIBLE);
                } else {
                    if (btn_Refresh.getVisibility() == View.VISIBLE)
                        btn_Refresh.setVisibility(View.GONE);
                    if (tv_nodata.getVisibility() == View.VISIBLE)
                        tv_nodata.setVisibility(View.GONE);
                }
                // bln_ReloadListing is not cleared here, so each pending render builds a new
                // adapter until a paged Upcoming or History render clears the flag.
                if (bln_ReloadListing || mAdapter == null) {
                    mAdapter = new CardAdapter1();
                    mRecyclerView.setAdapter(new ScaleInAnimationAdapter(mAdapter));
                } else if (mRecyclerView != null) {
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
                dismissLoading();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Process Data For Pagination
     *
     * @param strType
     * @param jsonArray
     */
    private void processData_Pagination(String strType, JSONArray jsonArray) {
        // Merges a page into the tab's in-memory list, moves the cursor, sorts, updates the empty
        // state and attaches or notifies the adapter. Callers pass either a fresh server page or
        // the whole cached array.
        try {
            // Upcoming
            if (strType.equals("UPCOMING")) {
                // Cursor "0" means a first page or a cache load, which replaces the list. Later
                // pages are appended without duplicate ids; entries without an id are skipped.
                // Example: list ids 5, 4, 3 and page 3, 2 give 5, 4, 3, 2.
                if (strLastID_Upcoming.equals("0") || jsonArray_Upcoming == null) {
                    jsonArray_Upcoming = jsonArray;
                } else {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo = new JSONObject(jsonArray.get(i).toString());
                        if (jo.has("id")) {
                            // A non-null but empty list with a non-zero cursor takes none of the
                            // page's entries.
                            if (jsonArray_Upcoming != null && jsonArray_Upcoming.length() > 0) {
                                boolean bln_ID = true;
                                for (int j = 0; j < jsonArray_Upcoming.length(); j++) {
                                    JSONObject json_Resid = new JSONObject(jsonArray_Upcoming.get(j).toString());
                                    if (json_Resid.has("id")) {
                                        if (jo.get("id").toString().equals(json_Resid.get("id").toString())) {
                                            bln_ID = false;
                                            break;
                                        }
                                    }
                                }
                                if (bln_ID) {
                                    jsonArray_Upcoming.put(jo);
                                }
                            }
                        }
                    }
                }
                // The cursor becomes the id of the last element in merge order, read before
                // sorting. In the example above it becomes "2", so the next request sends from_id
                // "2".
                if (jsonArray_Upcoming != null && jsonArray_Upcoming.length() > 0) {
                    JSONObject j = new JSONObject(jsonArray_Upcoming.get(jsonArray_Upcoming.length() - 1).toString());
                    if (j.has("id")) {
                        strLastID_Upcoming = j.get("id").toString();
                    }
                }
            } else if (strType.equals("HISTORY")) {

                if (jsonArray_History == null || strLastID_History.equals("0")) {
                    jsonArray_History = jsonArray;
                } else {

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jo = new JSONObject(jsonArray.get(i).toString());
                        if (jo.has("id")) {
                            if (jsonArray_History != null && jsonArray_History.length() > 0) {
                                boolean bln_ID = true;
                                for (int j = 0; j < jsonArray_History.length(); j++) {
                                    JSONObject json_Resid = new JSONObject(jsonArray_History.get(j).toString());
                                    if (json_Resid.has("id")) {
                                        if (jo.get("id").toString().equals(json_Resid.get("id").toString())) {
                                            bln_ID = false;
                                            break;
                                        }
                                    }
                                }
                                if (bln_ID) {
                                    jsonArray_History.put(jo);
                                }
                            }
                        }
                    }
                }
                if (jsonArray_History != null && jsonArray_History.length() > 0) {
                    JSONObject j = new JSONObject(jsonArray_History.get(jsonArray_History.length() - 1).toString());
                    if (j.has("id")) {
                        strLastID_History = j.get("id").toString();
                    }
                }
            }
            // Process
            if (strType.equals("UPCOMING")) {
                if (jsonArray_Upcoming == null || jsonArray_Upcoming.length() == 0) {
                    if (btn_Refresh.getVisibility() == View.GONE)
                        btn_Refresh.setVisibility(View.VISIBLE);
                    if (tv_nodata.getVisibility() == View.GONE)
                        tv_nodata.setVisibility(View.VISIBLE);
                } else {
                    if (btn_Refresh.getVisibility() == View.VISIBLE)
                        btn_Refresh.setVisibility(View.GONE);
                    if (tv_nodata.getVisibility() == View.VISIBLE)
                        tv_nodata.setVisibility(View.GONE);
                    // Sorted after the cursor is taken, so sorting does not change which id the
                    // next request starts from.
                    jsonArray_Upcoming = mainDelegate.function.sortJsonArray(jsonArray_Upcoming, "expected_time_arrival", false);
                }
            } else if (strType.equals("HISTORY")) {
                if (jsonArray_History == null || jsonArray_History.length() == 0) {
                    if (btn_Refresh.getVisibility() == View.GONE)
                        btn_Refresh.setVisibility(View.VISIBLE);
                    if (tv_nodata.getVisibility() == View.GONE)
                        tv_nodata.setVisibility(View.VISIBLE);
                } else {
                    if (btn_Refresh.getVisibility() == View.VISIBLE)
                        btn_Refresh.setVisibility(View.GONE);
                    if (tv_nodata.getVisibility() == View.VISIBLE)
                        tv_nodata.setVisibility(View.GONE);
                    jsonArray_History = mainDelegate.function.sortJsonArray(jsonArray_History, "expected_time_arrival", true);
                }
            }
            // A tab switch or first render builds a new adapter, so RecyclerView does not reuse
            // rows from the other tab. Otherwise the wrapper is notified of changed data.
            if (bln_ReloadListing || mAdapter == null) {
                bln_ReloadListing = false;
                mAdapter = new CardAdapter();
                mRecyclerView.setAdapter(new ScaleInAnimationAdapter(mAdapter));
            } else if (mRecyclerView != null) {
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
            dismissLoading();
            hidePaginationLoading();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * START CUSTOM FOR PAGINATION
     *
     * @param type
     * @param value
     */
    private void savePagination(String type, JSONArray value) {
        try {
            if (value != null && value.length() > 0) {
                if (type.equals("UPCOMING")) {
                    String strData = mainDelegate.function.getData("MY_VISITOR_UPCOMING_" + mainDelegate.getMyUnitID());
                    JSONArray jsonArray_Data = new JSONArray();
                    JSONArray jsonArray_New = value;
                    if (strData != null && !strData.equals("")) {
                        jsonArray_Data = new JSONArray(strData);
                    }
                    // Process
                    if (jsonArray_Data.length() > 0) {
                        for (int i = 0; i < jsonArray_New.length(); i++) {
                            JSONObject jo_New = new JSONObject(jsonArray_New.get(i).toString());
                            if (jo_New.has("id")) {
                                // Entries without an id are left out of the merge.
                                if (jsonArray_Data.length() > 0) {
                                    boolean bln_Exist = false;
                                    for (int j = 0; j < jsonArray_Data.length(); j++) {
                                        JSONObject jo_Old = new JSONObject(jsonArray_Data.get(j).toString());
                                        if (jo_Old.has("id")) {
                                            if (jo_New.get("id").toString().equals(jo_Old.get("id").toString())) {
                                                bln_Exist = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!bln_Exist) {
                                        jsonArray_Data.put(jo_New);
                                    }
                                }
                            }
                        }
                        jsonArray_New = jsonArray_Data;
                    }
                    // Save
                    mainDelegate.function.updateData("MY_VISITOR_UPCOMING_" + mainDelegate.getMyUnitID(), jsonArray_New.toString());
                } else if (type.equals("HISTORY")) {
                    String strData = mainDelegate.function.getData("MY_VISITOR_HISTORY_" + mainDelegate.getMyUnitID());
                    JSONArray jsonArray_Data = new JSONArray();
                    JSONArray jsonArray_New = value;
                    if (strData != null && !strData.equals("")) {
                        jsonArray_Data = new JSONArray(strData);
                    }
                    // Process
                    if (jsonArray_Data.length() > 0) {
                        for (int i = 0; i < jsonArray_New.length(); i++) {
                            JSONObject jo_New = new JSONObject(jsonArray_New.get(i).toString());
                            if (jo_New.has("id")) {
                                if (jsonArray_Data.length() > 0) {
                                    boolean bln_Exist = false;
                                    for (int j = 0; j < jsonArray_Data.length(); j++) {
                                        JSONObject jo_Old = new JSONObject(jsonArray_Data.get(j).toString());
                                        if (jo_Old.has("id")) {
                                            if (jo_New.get("id").toString().equals(jo_Old.get("id").toString())) {
                                                bln_Exist = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!bln_Exist) {
                                        jsonArray_Data.put(jo_New);
                                    }
                                }
                            }
                        }
                        jsonArray_New = jsonArray_Data;
                    }
                    // Save
                    mainDelegate.function.updateData("MY_VISITOR_HISTORY_" + mainDelegate.getMyUnitID(), jsonArray_New.toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears both finished flags and re-arms load-more, but resets only the current tab's cursor.
     * The other tab keeps its cursor until it becomes current and is reset.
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

    /**
     * Load More.
     */
    private void loadMore() {
        // With no adapter attached there is no list to extend, so the call returns before showing
        // the footer.
        if (mAdapter == null) {
            return;
        }
        boolean isConnect = mainDelegate.function.isConnect(getActivity());
        if (isConnect) {
            rl_Endless.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mainDelegate.function.isConnect(getActivity())) {
                        if (strCurrentTab.equals("UPCOMING")) {
                            requestMyVisitor_Upcoming(strLastID_Upcoming);
                        } else if (strCurrentTab.equals("HISTORY")) {
                            requestMyVisitor_History(strLastID_History);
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
     * Also sets endless_loading back to true, which lets the scroll listener request the next
     * page. Both onTaskDone and onError call it.
     */
    private void hidePaginationLoading() {
        if (rl_Endless.getVisibility() == View.VISIBLE) {
            rl_Endless.setVisibility(View.GONE);
        }
        endless_loading = true;
    }

    /**
     * Row holder at fragment level binding the same view ids as CardAdapter's holder, without the
     * registration fields. It is an inner class because it reads typefaces from mainDelegate.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_Unit, tv_Status, tv_NumberVisitor, tv_ExceptedArrival, tv_Remarks, tv_1, tv_2, tv_3;
        public RelativeLayout rl_CardCLick;

        public ViewHolder(View view) {
            super(view);
            rl_CardCLick = (RelativeLayout) view.findViewById(R.id.top_layout);
            tv_Unit = (TextView) view.findViewById(R.id.tv_Unit);
            tv_Status = (TextView) view.findViewById(R.id.tv_Status);
            tv_NumberVisitor = (TextView) view.findViewById(R.id.tv_NumberVisitor);
            tv_ExceptedArrival = (TextView) view.findViewById(R.id.tv_ExceptedArrival);
            tv_Remarks = (TextView) view.findViewById(R.id.tv_Remarks);
            tv_1 = (TextView) view.findViewById(R.id.tv_1);
            tv_2 = (TextView) view.findViewById(R.id.tv_2);
            tv_3 = (TextView) view.findViewById(R.id.tv_3);

            tv_Unit.setTypeface(mainDelegate.getSemibold());
            tv_Status.setTypeface(mainDelegate.getRegular());
            tv_NumberVisitor.setTypeface(mainDelegate.getSemibold());
            tv_ExceptedArrival.setTypeface(mainDelegate.getSemibold());
            tv_Remarks.setTypeface(mainDelegate.getSemibold());
            tv_1.setTypeface(mainDelegate.getRegular());
            tv_2.setTypeface(mainDelegate.getRegular());
            tv_3.setTypeface(mainDelegate.getRegular());
        }
    }
}
