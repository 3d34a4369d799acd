/*
 * Shows a scrolling list of announcements for the current property. The list comes either from a
 * JSON string cached through mainDelegate.function or from the server through ZRService, and
 * mainDelegate.bln_Pagination picks one of two modes. In paged mode, rows arrive in pages that
 * start after the last shown id, are merged into a per-property cache and are appended as the user
 * scrolls to the end. Otherwise the whole response is cached and parsed on a background thread by
 * ProcessTask, which keeps only the current property's rows. Replies return through onTaskDone or
 * onError, and rows live in ArraySlider as string maps that CardAdapter renders. A read-state
 * string of "+id+" tokens sets card colours, and flags on the shared application object let a
 * banner open one announcement directly or make onResume rebuild the list.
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

import com.galvitia.c2c.Content.AnnouncementActivity;
import com.galvitia.c2c.Gallery.GalleryActivity;
import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.jpardogo.android.googleprogressbar.library.ChromeFloatingCirclesDrawable;

import java.util.ArrayList;
import java.util.HashMap;

import jp.wasabeef.recyclerview.animators.LandingAnimator;
import jp.wasabeef.recyclerview.adapters.ScaleInAnimationAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the callback for every ZRService request it starts, since each request is built with
 * this fragment as its listener, and for clicks on slider images.
 */
public class Announcement_Fragment extends Fragment implements BaseSliderView.OnSliderClickListener, ZRService.OnTaskDoneListener{

    /**
     * Root of the inflated layout; every findViewById in init goes through it, so it must be set
     * before init runs.
     */
    private View view;

    private CardAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout swipeView;

    private TextView tv_nodata;
    private Button btn_Refresh;

    private TextView tv_Status;

    private RelativeLayout rl_Loading, rl_Endless;
    private ProgressBar pager_loading;
    private LinearLayout ll_noInternet;

    /**
     * One map per visible row, read by CardAdapter, the row click handler and the paging code
     * alike. It is replaced with a new list, not cleared, on a first page or after ProcessTask, so
     * the adapter is then notified or rebuilt.
     */
    private ArrayList<HashMap> ArraySlider = null;

    /**
     * Property id taken from CURRENT_PROPERTY. It filters rows in non-paged mode, is sent as
     * property_id in paged requests and forms the cache key, so it stays empty when no property is
     * stored.
     */
    private String strFrom_ID = "";
    private AppDelegate mainDelegate;

    /**
     * Gate that lets one scroll-to-end fire only one loadMore. The scroll listener sets it to
     * false after firing, and hidePaginationLoading sets it back to true once the page is handled
     * or the load is given up.
     */
    private boolean endless_loading = true;

    /**
     * "0" means the next paged request is for the first page; otherwise it holds the id of the
     * last row in ArraySlider and is sent as from_id.
     */
    private String strLastID = "0";
    /**
     * Set when a page comes back with no rows, which stops the scroll listener from asking for
     * more until resetLastID clears it.
     */
    private boolean bln_Finished = false;
    /**
     * Tells processData_Pagination to build a new adapter instead of notifying the old one;
     * resetLastID sets it and processData_Pagination clears it.
     */
    private boolean bln_ReloadListing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.announcement_fragment, container, false);
        // The shared application object holds the flags Refresh_Announcement, bln_fromBanner and
        // str_fromBanner_value, which outlive this fragment and steer what processData and
        // onResume do.
        mainDelegate = (AppDelegate) getActivity().getApplication();
        mainDelegate.activity = getActivity();
        // init must run after mainDelegate is set, because its first decisions read bln_Pagination
        // and function.
        init();

        mainDelegate.sendAnalyticsTraker(getActivity(), "Announcement");

        return view;
    }

    /**
     * Finds the views and attaches the listeners before loading anything. processProperty runs
     * before processData, because processData needs strFrom_ID to build the cache key and request
     * fields.
     */
    private void init() {
        rl_Endless = (RelativeLayout) view.findViewById(R.id.rl_Endless);
        pager_loading = (ProgressBar) view.findViewById(R.id.pager_loading);
        tv_nodata = (TextView) view.findViewById(R.id.tv_nodata);
        rl_Loading = (RelativeLayout) view.findViewById(R.id.rl_Loading);
        // Consume clicks while the loading overlay is shown
        rl_Loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ArraySlider = new ArrayList<>();
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerAnnoucement);

        // The load-more listener is attached only in paged mode; in the other mode the whole list
        // arrives in one response.
        if(mainDelegate.bln_Pagination) {
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Once a page has come back empty, no further pages are requested until a
                    // refresh calls resetLastID.
                    if(!bln_Finished) {
                        if (endless_loading && mLayoutManager != null) {
                            // Triggers when the last completely visible row is the last item: with
                            // 10 rows, a last visible index of 9 gives 9 + 1 >= 10 and loads more.
                            int totalItemCount = mAdapter.getItemCount();
                            int lastVisibleItem = mLayoutManager.findLastCompletelyVisibleItemPosition();
                            if ((lastVisibleItem + 1) >= totalItemCount) {

                                // When offline nothing happens and endless_loading stays true, so
                                // a later scroll tries again.
                                if (mainDelegate.function.isConnect(getActivity())) {
                                    Log.v("PAGE_ZR", "Last Item Now! Load More");
                                    loadMore();

                                    // Cleared after loadMore is scheduled, so further scroll
                                    // events at the bottom do nothing until hidePaginationLoading
                                    // re-arms the gate.
                                    endless_loading = false;
                                }
                            }
                        }
                    }
                }
            });
        }
        // The layout manager is created after the scroll listener is attached, so the listener
        // checks it for null before use.
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.setItemAnimator(new LandingAnimator(new OvershootInterpolator(1f)));
        mRecyclerView.getItemAnimator().setAddDuration(500);

        tv_nodata = (TextView) view.findViewById(R.id.tv_nodata);
        btn_Refresh = (Button) view.findViewById(R.id.btn_Refresh);
        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipeView);
        swipeView.setColorSchemeResources(R.color.colorPrimary1);
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh in paged mode first calls resetLastID so the request asks for
                // the first page with from_id "0", and the next page response then rebuilds the
                // adapter.
                if(mainDelegate.function.isConnect(getActivity())) {
                    if(mainDelegate.bln_Pagination) {
                        resetLastID();
                        requestAnnouncement_Pagination(strLastID);
                    } else {
                        requestAnnouncement();
                    }
                } else {
                    // With no connection no request is made, so nothing would call dismissLoading.
                    // The delayed task stops the refresh spinner itself.
                    Snackbar.make(getView(), R.string.CONNECTION_ERROR1, Snackbar.LENGTH_LONG).show();
                    new Handler().postDelayed(new Runnable() {// 1 second delay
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

        // A second scroll listener that only decides whether pull-to-refresh may start; it does
        // not affect paging.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Uses the top edge of the first attached child, or 0 when the list has no
                // children, so an empty list still allows refreshing.
                int topRowVerticalPosition = (mRecyclerView == null || mRecyclerView.getChildCount() == 0) ? 0 : mRecyclerView.getChildAt(0).getTop();
                // Refresh is enabled only when the first child's top is at or below the list's top
                // edge (not scrolled past) and the scroll had no horizontal part, which keeps a
                // pull in mid-list from starting a refresh.
                swipeView.setEnabled(dx == 0 && topRowVerticalPosition >= 0);
            }
        });

        // The position reported by the touch listener is used as an index into ArraySlider, so
        // rows in the adapter and in ArraySlider must stay in the same order.
        mRecyclerView.addOnItemTouchListener( new AppDelegate.RecyclerItemClickListener(getActivity(), mRecyclerView, new AppDelegate.RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Log.d("PAGE_ZR", "Click: " + position);
                if (ArraySlider != null) {
                    try {
                        Intent Ann_Intent = new Intent(getActivity(), AnnouncementActivity.class);
                        // Any missing key or bad index throws inside this try block, and the catch
                        // then skips opening the detail screen.
                        Ann_Intent.putExtra("id", ArraySlider.get(position).get("id").toString());
                        Ann_Intent.putExtra("IMAGE", ArraySlider.get(position).get("image").toString());
                        Ann_Intent.putExtra("SUBJECT", ArraySlider.get(position).get("subject").toString());
                        // Only the part of published_at before the first space is parsed as
                        // yyyy-MM-dd, then shown as dd MMM yyyy after the publisher's name.
                        String strDateByOrder[] = mainDelegate.function.Split(ArraySlider.get(position).get("published_at").toString(), " ");
                        Ann_Intent.putExtra("BY", "by " + ArraySlider.get(position).get("published_by").toString() + " , " + mainDelegate.function.parseDate(strDateByOrder[0], "yyyy-MM-dd", "dd MMM yyyy"));
                        Ann_Intent.putExtra("CONTENT", ArraySlider.get(position).get("content").toString());

                        // Read ids are kept as one string of "+id+" tokens, such as "+5++12+".
                        // Checking for "+12+" with the plus signs keeps id 2 from matching inside
                        // "+12+".
                        if(!mainDelegate.function.getData("Readed_ANNOUNCEMENT").equals("")) {
                            String strGet = mainDelegate.function.getData("Readed_ANNOUNCEMENT");
                            if(!strGet.contains("+" + ArraySlider.get(position).get("id").toString() + "+")) {
                                // UPDATE_READ_STATE is set only the first time an id is opened,
                                // whether the read string is empty or simply lacks that id.
                                Ann_Intent.putExtra("UPDATE_READ_STATE", true);

                                String strUpdate = strGet + "+" + ArraySlider.get(position).get("id").toString() + "+";
                                mainDelegate.function.updateData("Readed_ANNOUNCEMENT", strUpdate);
                                // Makes onResume rebuild the list when the user comes back, so
                                // this row is redrawn in the read colour.
                                mainDelegate.Refresh_Announcement = true;
                            }
                        } else {
                            Ann_Intent.putExtra("UPDATE_READ_STATE", true);

                            String strUpdate = "+" + ArraySlider.get(position).get("id").toString() + "+";
                            mainDelegate.function.updateData("Readed_ANNOUNCEMENT", strUpdate);
                            mainDelegate.Refresh_Announcement = true;
                        }

                        startActivity(Ann_Intent);
                        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }));

        // The custom progress drawable is set before processData may show the loading views.
        customProgressBar();

        // processProperty must run first because processData builds its cache key and requests
        // from strFrom_ID.
        processProperty();
        processData();
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        try {
            // GalleryActivity receives a one-element JSON array holding the image from the
            // slider's bundle, with POSITION "1" and HIDE "YES". A slider without a bundle throws
            // here, and the catch skips opening the gallery.
            JSONArray finalInformation = new JSONArray();
            finalInformation.put(slider.getBundle().getString("Image").toString());
            //Open Image
            Intent sliderIntent = new Intent(getActivity(), GalleryActivity.class);
            sliderIntent.putExtra("DATA", finalInformation.toString());
            sliderIntent.putExtra("POSITION", "1");
            sliderIntent.putExtra("HIDE", "YES");
            startActivity(sliderIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void processProperty() {
        // Takes property_id from the first object of the stored CURRENT_PROPERTY array. With an
        // empty string, an empty array, malformed JSON or no property_id, strFrom_ID keeps its
        // previous value.
        String strProperty = mainDelegate.function.getData("CURRENT_PROPERTY");
        if(!strProperty.equals("")) {
            try {
                JSONArray jsonArray = new JSONArray(strProperty);
                if (jsonArray.length() > 0) {
                    JSONObject jsonObject = new JSONObject(jsonArray.getJSONObject(0).toString());

                    if (jsonObject.has("property_id")) {
                        strFrom_ID = jsonObject.get("property_id").toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decides where list data comes from: a pending banner id first, then the cache, then the
     * network. Each network path shows the loading overlay, which onTaskDone or onError hides
     * again.
     */
    private void processData() {
        if(mainDelegate.bln_Pagination) {
            // Opening from a banner with a connection fetches only that announcement and skips
            // building the list; the single-announcement branch of onTaskDone opens it.
            if (mainDelegate.bln_fromBanner) {
                if (!mainDelegate.str_fromBanner_value.equals("")) {
                    if (mainDelegate.function.isConnect(getActivity())) {
                        showLoading();
                        requestSingleAnnouncement(mainDelegate.str_fromBanner_value);
                        return;
                    } else {
                        // Without a connection the banner request is dropped, and the code falls
                        // through to the cached list.
                        mainDelegate.bln_fromBanner = false;
                        mainDelegate.str_fromBanner_value = "";
                    }
                }
            }

            // The paged cache is per property; property id 7, for example, uses the key
            // "ANNOUNCEMENT_7".
            String strAnnoucement = mainDelegate.function.getData("ANNOUNCEMENT_" + strFrom_ID);
            if (strAnnoucement.equals("")) {
                if (mainDelegate.function.isConnect(getActivity())) {
                    showLoading();
                    resetLastID();
                    // An empty cache starts from the first page, so the response overwrites the
                    // cache instead of merging into it.
                    requestAnnouncement_Pagination(strLastID);
                } else {
                    mainDelegate.function.noConnection(getActivity(), 2);
                }
            } else {
                try {
                    JSONArray jsonArray = new JSONArray(strAnnoucement);
                    // Cached rows are shown straight away without a request; strLastID then
                    // becomes the last cached id, so the next scroll asks for rows after it.
                    processData_Pagination(jsonArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            String strAnnoucement = mainDelegate.function.getData("ANNOUNCEMENT");
            if (strAnnoucement.equals("")) {
                if (mainDelegate.function.isConnect(getActivity())) {
                    showLoading();
                    requestAnnouncement();
                } else {
                    mainDelegate.function.noConnection(getActivity(), 2);
                }
            } else {
                // In non-paged mode the cached full response is parsed on a background thread by
                // ProcessTask, which also filters by property and expiry.
                new ProcessTask(strAnnoucement).execute();
            }
        }
    }

    /**
     * Requires both the list and the adapter to exist, since the scroll listener only fires after
     * the first page has built them.
     */
    private void loadMore() {
        //Load More
        if (ArraySlider != null && mAdapter != null) {
            if (mainDelegate.function.isConnect(getActivity())) {
                rl_Endless.setVisibility(View.VISIBLE);

                // The 500 ms delay lets the footer loader show before the request is sent; the
                // request reads strLastID when it runs, not when it is scheduled.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestAnnouncement_Pagination(strLastID);
                    }
                }, 500);
            } else {
                // Hides the footer and re-arms endless_loading, so a scroll after the connection
                // returns can try again.
                hidePaginationLoading();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is set whenever an announcement was opened and marked read. It is not cleared
        // here, so later resumes keep reloading while it stays true.
        if(mainDelegate.Refresh_Announcement) {
            // From the first row again: the rows already listed would otherwise be skipped and keep their colour.
            resetLastID();
            processProperty();
            processData();
        }

        mainDelegate.sendFirebaseLogEvent("Announcement", "");
    }

    /**
     * Asks for the full announcement list with only the token; the endpoint name from htAppInfo is
     * also what onTaskDone compares to pick its branch.
     */
    private void requestAnnouncement() {
        try {
            JSONObject sendData = new JSONObject();
            sendData.put("api_token", mainDelegate.TOKEN);

            ZRService request = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("ANNOUNCEMENT").toString(), sendData, this);
            request.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for one page: int_limit rows after the id in LastID ("0" for the first page) for the
     * current property.
     */
    private void requestAnnouncement_Pagination(String LastID) {
        try {
            JSONObject sendData = new JSONObject();
            sendData.put("api_token", mainDelegate.TOKEN);
            sendData.put("limit", mainDelegate.int_limit);
            sendData.put("from_id", LastID);
            sendData.put("property_id", strFrom_ID);

            ZRService request = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("ANNOUNCEMENT_PAGE").toString(), sendData, this);
            request.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles every successful reply. It checks generic markers first (noprocess, error, a missing
     * Data key, session error codes) and then branches on which endpoint answered, matching
     * typeofString against the same htAppInfo values used to build the requests.
     */
    @Override
    public void onTaskDone(String typeofString, String result) {
        // Hides the overlay and the refresh spinner first, so every return path below leaves them
        // hidden.
        dismissLoading();
        try {
            JSONObject jsonObject = new JSONObject(result.toString());
            // A reply with noprocess is ignored completely.
            if (jsonObject.has("noprocess")) {
                return;
            }

            // A top-level error is shown as a non-cancelable alert, and the reply is not processed
            // further.
            if(jsonObject.has("error")) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setTitle("Alert");
                builder.setCancelable(false);
                builder.setMessage(jsonObject.get("error").toString());
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
                return;
            }

            // Replies without a Data key stop here, before the AppData checks below, so a session
            // error without Data is not handled by them.
            if (!jsonObject.has("Data")) {
                return;
            }

            JSONObject jsonObjectReport = new JSONObject(result);
            if (jsonObjectReport.has("AppData")) {
                JSONObject jsonAppData = new JSONObject(jsonObjectReport.getString("AppData"));
                if (jsonAppData.has("error_code") && jsonAppData.get("error_code").toString().length() > 0) {
                    // These three error codes clear the stored login, and the user is logged out
                    // after confirming the alert; with no message array, the alert shows the
                    // Session_Expired text.
                    if (jsonAppData.get("error_code").toString().equals("22") || jsonAppData.get("error_code").toString().equals("401") || jsonAppData.get("error_code").toString().equals("21")) {
                        // The stored login is cleared before the alert, so the session is already
                        // gone even if the alert is never confirmed.
                        mainDelegate.function.updateData("CCP_LOGIN", "");

                        String strMessage = "";
                        if (jsonAppData.has("message")) {
                            JSONArray jsonArrayError = new JSONArray(jsonAppData.get("message").toString());
                            if (jsonArrayError.length() > 0) {
                                strMessage = jsonArrayError.get(0).toString();
                            }
                        }

                        if (strMessage.equals("")) {
                            strMessage = getString(R.string.Session_Expired);
                        }
                        mainDelegate.alertDialog1(getActivity(), "Alert", strMessage, "OK", new DialogInterface.OnClickListener() {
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


            // ANNOUNCEMENT LIST
            if (typeofString.equals(mainDelegate.function.htAppInfo.get("ANNOUNCEMENT").toString())) {
                JSONObject jsonObjectReport_Announcement = new JSONObject(result);
                if (jsonObjectReport_Announcement.has("AppData")) {
                    JSONObject jsonAppData = new JSONObject(jsonObjectReport_Announcement.get("AppData").toString());
                    if (jsonAppData.has("status")) {
                        if (jsonAppData.get("status").toString().equals("success")) {
                            // On the very first load, while no read state exists, every returned
                            // id is marked as read, so the first list does not show everything as
                            // unread.
                            if(mainDelegate.function.getData("Readed_ANNOUNCEMENT").equals("")) {
                                JSONArray arrayRead = jsonObjectReport_Announcement.getJSONArray("Data");
                                String strMakeData = "";
                                for (int a = 0; a < arrayRead.length(); a++) {
                                    JSONObject jsonSingle = arrayRead.getJSONObject(a);
                                    strMakeData += "+" + jsonSingle.getString("id") + "+";
                                }
                                mainDelegate.function.updateData("Readed_ANNOUNCEMENT", strMakeData);
                            }
                            // The whole reply is cached as is. processData then finds the cached
                            // string and hands it to ProcessTask instead of requesting again.
                            mainDelegate.function.updateData("ANNOUNCEMENT", result.toString());
                            processData();
                            return;
                        } else {
                            if (jsonAppData.has("message")) {
                                JSONArray jsonArrayError = new JSONArray(jsonAppData.get("message").toString());
                                if (jsonArrayError.length() > 0) {
                                    // The first message is lowercased and stripped of spaces
                                    // before being compared with the Invalid_Token string
                                    // resource.
                                    if (jsonArrayError.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                        mainDelegate.function.updateData("CCP_LOGIN", "");
                                        mainDelegate.alertDialog1(getActivity(), "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mainDelegate.processLogout(null, getActivity());
                                            }
                                        });
                                        return;
                                    }
                                    // Any other failure message is shown as a plain alert; an
                                    // empty message array gives an alert with an empty message.
                                    mainDelegate.alertDialog(getActivity(), jsonArrayError.get(0).toString());
                                } else {
                                    mainDelegate.alertDialog(getActivity(), "");
                                }
                            }
                        }
                    }
                }
                return;
                // ANNOUNCEMENT LIST - PAGINATION
            } else if (typeofString.equals(mainDelegate.function.htAppInfo.get("ANNOUNCEMENT_PAGE").toString())) {
                JSONObject jsonObjectReport_Announcement = new JSONObject(result);
                if (jsonObjectReport_Announcement.has("AppData")) {
                    JSONObject jsonAppData = new JSONObject(jsonObjectReport_Announcement.get("AppData").toString());
                    if (jsonAppData.has("status")) {
                        if (jsonAppData.get("status").toString().equals("success")) {
                            if (jsonObjectReport_Announcement.has("Data")) {
                                JSONArray jsonArray = new JSONArray(jsonObjectReport_Announcement.get("Data").toString());
                                if (jsonArray.length() > 0) {
                                    // A first page (strLastID still "0") replaces the property's
                                    // cache; later pages are merged by saveData_Pagination, which
                                    // skips ids already cached.
                                    if (strLastID.equals("0")) {
                                        mainDelegate.function.updateData("ANNOUNCEMENT_" + strFrom_ID, jsonArray.toString());
                                    } else {
                                        saveData_Pagination(jsonArray);
                                    }
                                } else {
                                    // An empty page ends paging until the next reset, and the
                                    // footer loader is hidden.
                                    bln_Finished = true;
                                    hidePaginationLoading();
                                }

                                // Runs for empty pages too; a first empty page then shows the
                                // no-data views.
                                processData_Pagination(jsonArray);
                            }
                            return;
                        } else {
                            if (jsonAppData.has("message")) {
                                JSONArray jsonArrayError = new JSONArray(jsonAppData.get("message").toString());
                                if (jsonArrayError.length() > 0) {
                                    if (jsonArrayError.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                        mainDelegate.function.updateData("CCP_LOGIN", "");
                                        mainDelegate.alertDialog1(getActivity(), "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mainDelegate.processLogout(null, getActivity());
                                            }
                                        });
                                        return;
                                    }
                                    mainDelegate.alertDialog(getActivity(), jsonArrayError.get(0).toString());
                                } else {
                                    mainDelegate.alertDialog(getActivity(), "");
                                }
                            }
                        }
                    }
                }
                return;
                // SINGLE ANNOUNCEMENT
            } else if (typeofString.equals(mainDelegate.function.htAppInfo.get("ANNOUNCEMENT_SINGLE").toString())) {
                JSONObject jsonAnnouncement = new JSONObject(result);
                if (jsonAnnouncement.has("AppData")) {
                    JSONObject jsonAnnouncementAppData = new JSONObject(jsonAnnouncement.get("AppData").toString());
                    if (jsonAnnouncementAppData.has("status")) {
                        if (jsonAnnouncementAppData.get("status").toString().equals("success")) {
                            if (jsonAnnouncement.has("Data")) {
                                JSONObject jsonSingle = new JSONObject(jsonAnnouncement.get("Data").toString());
                                try {
                                    // The banner request is cleared before the detail screen
                                    // opens, and Refresh_Announcement makes onResume build the
                                    // list afterwards.
                                    mainDelegate.bln_fromBanner = false;
                                    mainDelegate.str_fromBanner_value = "";
                                    mainDelegate.Refresh_Announcement = true;

                                    Intent Ann_Intent = new Intent(getActivity(), AnnouncementActivity.class);
                                    Ann_Intent.putExtra("id", jsonSingle.optString("id"));
                                    // Each extra is added only when its key is present. The BY
                                    // line also reads published_by, so a reply with published_at
                                    // but no published_by throws and the screen is not opened.
                                    if(jsonSingle.has("image")) {
                                        Ann_Intent.putExtra("IMAGE", jsonSingle.get("image").toString());
                                    }
                                    if(jsonSingle.has("subject")) {
                                        Ann_Intent.putExtra("SUBJECT", jsonSingle.get("subject").toString());
                                    }
                                    if(jsonSingle.has("published_at")) {
                                        String strDateByOrder[] = mainDelegate.function.Split(jsonSingle.get("published_at").toString(), " ");
                                        Ann_Intent.putExtra("BY", "by " + jsonSingle.get("published_by").toString() + " , " + mainDelegate.function.parseDate(strDateByOrder[0], "yyyy-MM-dd", "dd MMM yyyy"));
                                    }
                                    if(jsonSingle.has("content")) {
                                        Ann_Intent.putExtra("CONTENT", jsonSingle.get("content").toString());
                                    }

                                    // Follows the same "+id+" read bookkeeping as the row click,
                                    // except the id is checked for presence before any token is
                                    // written.
                                    if(!mainDelegate.function.getData("Readed_ANNOUNCEMENT").equals("")) {
                                        String strGet = mainDelegate.function.getData("Readed_ANNOUNCEMENT");

                                        if(jsonSingle.has("id")) {
                                            if(!strGet.contains("+" + jsonSingle.get("id").toString() + "+")) {
                                                Ann_Intent.putExtra("UPDATE_READ_STATE", true);

                                                String strUpdate = strGet + "+" + jsonSingle.get("id").toString() + "+";
                                                mainDelegate.function.updateData("Readed_ANNOUNCEMENT", strUpdate);
                                                mainDelegate.Refresh_Announcement = true;
                                            }
                                        }
                                    } else {
                                        Ann_Intent.putExtra("UPDATE_READ_STATE", true);

                                        if(jsonSingle.has("id")) {
                                            String strUpdate = "+" + jsonSingle.get("id").toString() + "+";
                                            mainDelegate.function.updateData("Readed_ANNOUNCEMENT", strUpdate);
                                        }
                                        mainDelegate.Refresh_Announcement = true;
                                   }

                                    startActivity(Ann_Intent);
                                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            if (jsonAnnouncementAppData.has("message")) {
                                JSONArray jsonArrayError = new JSONArray(jsonAnnouncementAppData.get("message").toString());
                                if (jsonArrayError.length() > 0) {
                                    if (jsonArrayError.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                        mainDelegate.function.updateData("CCP_LOGIN", "");
                                        mainDelegate.alertDialog1(getActivity(), "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mainDelegate.processLogout(null, getActivity());
                                            }
                                        });
                                        return;
                                    }
                                    mainDelegate.alertDialog(getActivity(), jsonArrayError.get(0).toString());
                                } else {
                                    mainDelegate.alertDialog(getActivity(), "");
                                }
                            }
                            return;
                        }
                    }
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(getActivity(), e.toString());
        }
    }

    /**
     * Hides both the overlay and the paging footer, which also re-arms endless_loading. A message
     * of "500" picks its own error text; any other message uses the general connection error.
     */
    @Override
    public void onError(String typeofString, String message) {
        dismissLoading();
        hidePaginationLoading();
        if(message.equals("500")) {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Does nothing once the fragment is detached, because a callback can arrive after the activity
     * is gone.
     */
    private void showLoading() {
        if (getActivity() == null) {
            return;
        }
        if(rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also stops the pull-to-refresh spinner, so one call ends both kinds of loading display.
     */
    private void dismissLoading() {
        if (getActivity() == null) {
            return;
        }
        if(rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }
        if (swipeView != null && swipeView.isRefreshing()) {
            swipeView.setRefreshing(false);
        }
    }

    /**
     * Reads the outer ArraySlider on every call instead of holding its own copy, so replacing
     * ArraySlider followed by notifyDataSetChanged or a new adapter is enough to show new rows.
     */
    public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycle_annoucement, parent, false);
            final CardView cardView = (CardView) v.findViewById(R.id.cardview_booking);
            // Stops the card from adding inner padding to avoid overlapping its rounded corners.
            cardView.setPreventCornerOverlap(false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            try {
                // For two specific application package names, every card is white whatever its
                // read state.
                if (getActivity() != null && (getActivity().getApplicationContext().getPackageName().equals("com.galvitia.putericove") || getActivity().getApplicationContext().getPackageName().equals("com.galvitia.putericovetest"))) {
                    holder.cardview_room.setCardBackgroundColor(getResources().getColor(R.color.white));
                } else {
                    // Otherwise the card colour follows read_status; a row without that key keeps
                    // whatever colour the recycled holder last had.
                    if(ArraySlider.get(position).containsKey("read_status")) {
                        if(ArraySlider.get(position).get("read_status").equals("read")) {
                            holder.cardview_room.setCardBackgroundColor(getResources().getColor(R.color.white));
                        } else {
                            holder.cardview_room.setCardBackgroundColor(getResources().getColor(R.color.unread));
                        }
                    }
                }
                holder.tv_Title.setText(ArraySlider.get(position).get("subject").toString());
                // The list shows the date as dd MM yyyy, unlike the dd MMM yyyy sent to the detail
                // screen.
                String strDateByOrder[] = mainDelegate.function.Split(ArraySlider.get(position).get("published_at").toString(), " ");
                holder.tv_By.setText("by " + ArraySlider.get(position).get("published_by").toString() + " , " + mainDelegate.function.parseDate(strDateByOrder[0], "yyyy-MM-dd", "dd MM yyyy"));
                // content may hold rich text, which is rendered as HTML.
                holder.tv_Content.setText(Html.fromHtml(ArraySlider.get(position).get("content").toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            if (ArraySlider != null) {
                return ArraySlider.size();
            }
            return 0;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView tv_Title, tv_By, tv_Content;
            public CardView cardview_room;


            /**
             * Fonts are set once per holder, not on each bind, because holders are reused.
             */
            public ViewHolder(View view) {
                super(view);

                tv_Title = (TextView) view.findViewById(R.id.tv_Title);
                tv_By = (TextView) view.findViewById(R.id.tv_By);
                tv_Content = (TextView) view.findViewById(R.id.tv_Content);
                cardview_room = (CardView) view.findViewById(R.id.cardview_booking);

                tv_Title.setTypeface(mainDelegate.getSemibold());
                tv_By.setTypeface(mainDelegate.getRegular());
                tv_Content.setTypeface(mainDelegate.getRegular());
            }
        }
    }

    /**
     * Parses a cached full-list response away from the main thread and builds the row maps. Only
     * onPostExecute, which runs on the main thread, touches the views and ArraySlider.
     */
    private class ProcessTask extends AsyncTask<String, Void, String> {

        /**
         * The JSON text passed in by processData, parsed once in doInBackground.
         */
        private String strAnnouncement = "";
        /**
         * Rows built by this task only; ArraySlider is replaced by this list when the task
         * finishes.
         */
        private ArrayList<HashMap> arrayData;

        public ProcessTask(String strAnnouncement) {
            this.strAnnouncement = strAnnouncement;
            arrayData = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the overlay before parsing begins; onPostExecute hides it again.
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
                JSONObject jsonAnnouncementAppData = new JSONObject(strAnnouncement);
                if(jsonAnnouncementAppData.has("Data")) {
                    JSONArray jsonAnnouncementArray = new JSONArray(jsonAnnouncementAppData.get("Data").toString());

                    // The read string is fetched once before the loop and not again for each row.
                    String strGet = mainDelegate.function.getData("Readed_ANNOUNCEMENT");

                if (jsonAnnouncementArray.length() > 0) {
                    for (int a = 0; a < jsonAnnouncementArray.length(); a++) {
                        JSONObject jsonSingleAnnouncement = new JSONObject(jsonAnnouncementArray.getJSONObject(a).toString());
                        // Keeps only rows for the current property; a row without property_id is
                        // dropped.
                        if(jsonSingleAnnouncement.has("property_id") && jsonSingleAnnouncement.get("property_id").toString().equals(strFrom_ID)) {
                            if (jsonSingleAnnouncement.has("expired_at")) {
                                String new_value = mainDelegate.function.getCurrentDate("yyyy-MM-dd HH:mm:ss");
                                String old_value = jsonSingleAnnouncement.get("expired_at").toString();
                                String strValue = mainDelegate.function.compareTwoDate("yyyy-MM-dd HH:mm:ss", new_value, old_value);

                                // Keeps a row only when it has expired_at and compareTwoDate,
                                // given the current time and expired_at, returns VALUE2. Rows
                                // without expired_at are dropped.
                                if(strValue.equals("VALUE2")) {
                                    TextSliderView textSliderView = new TextSliderView(getActivity());
                                    textSliderView.setOnSliderClickListener(Announcement_Fragment.this);
                                    HashMap<String, String> itemMap = new HashMap<>();
                                    itemMap.put("id", "");
                                    itemMap.put("user_id", "");
                                    itemMap.put("property_id", "");
                                    itemMap.put("subject", "");
                                    itemMap.put("content", "");
                                    itemMap.put("image", "");
                                    itemMap.put("published_at", "");
                                    itemMap.put("property_name", "");
                                    itemMap.put("published_by", "");
                                    // Every key is seeded with a default, so the adapter and click
                                    // handler can call toString on any field without a null check.
                                    itemMap.put("read_status", "unread");

                                    try {
                                        if (jsonSingleAnnouncement.has("id") && jsonSingleAnnouncement.get("id").toString().length() > 0) {
                                            itemMap.put("id", jsonSingleAnnouncement.get("id").toString());

                                            if(!strGet.equals("")) {
                                                if(strGet.contains("+" + jsonSingleAnnouncement.get("id").toString() + "+")) {
                                                    itemMap.put("read_status", "read");
                                                }
                                            }
                                        }
                                        if (jsonSingleAnnouncement.has("user_id") && jsonSingleAnnouncement.get("user_id").toString().length() > 0) {
                                            itemMap.put("user_id", jsonSingleAnnouncement.get("user_id").toString());
                                        }
                                        if (jsonSingleAnnouncement.has("property_id") && jsonSingleAnnouncement.get("property_id").toString().length() > 0) {
                                            itemMap.put("property_id", jsonSingleAnnouncement.get("property_id").toString());
                                        }
                                        if (jsonSingleAnnouncement.has("subject") && jsonSingleAnnouncement.get("subject").toString().length() > 0) {
                                            itemMap.put("subject", jsonSingleAnnouncement.get("subject").toString());
                                            textSliderView.description(jsonSingleAnnouncement.get("subject").toString());
                                        }

                                        // content_richText is preferred and plain content used
                                        // only when the rich text is empty or missing.
                                        if(jsonSingleAnnouncement.has("content_richText") && jsonSingleAnnouncement.get("content_richText").toString().length() > 0) {
                                            itemMap.put("content", jsonSingleAnnouncement.get("content_richText").toString());
                                        } else {
                                            if (jsonSingleAnnouncement.has("content") && jsonSingleAnnouncement.get("content").toString().length() > 0) {
                                                itemMap.put("content", jsonSingleAnnouncement.get("content").toString());
                                            }
                                        }
                                        if (jsonSingleAnnouncement.has("image") && jsonSingleAnnouncement.get("image").toString().length() > 0) {
                                            itemMap.put("image", jsonSingleAnnouncement.get("image").toString());
                                            textSliderView.image(jsonSingleAnnouncement.get("image").toString()).setScaleType(BaseSliderView.ScaleType.Fit);
                                            textSliderView.bundle(new Bundle());
                                            textSliderView.getBundle().putString("Image", jsonSingleAnnouncement.get("image").toString());
                                        }
                                        if (jsonSingleAnnouncement.has("published_at") && jsonSingleAnnouncement.get("published_at").toString().length() > 0) {
                                            itemMap.put("published_at", jsonSingleAnnouncement.get("published_at").toString());
                                        }
                                        if (jsonSingleAnnouncement.has("property_name") && jsonSingleAnnouncement.get("property_name").toString().length() > 0) {
                                            itemMap.put("property_name", jsonSingleAnnouncement.get("property_name").toString());
                                        }
                                        if (jsonSingleAnnouncement.has("published_by") && jsonSingleAnnouncement.get("published_by").toString().length() > 0) {
                                            itemMap.put("published_by", jsonSingleAnnouncement.get("published_by").toString());
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // A failure while copying one row's fields returns null,
                                        // and onPostExecute then leaves the list as it was.
                                        return null;
                                    }

                                    arrayData.add(itemMap);
                                }
                            }
                        }
                    }
                    return "OK";
                } else {
                    return "EMPTY";
                }
            }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String value) {

            dismissLoading();

            // null means parsing failed or Data was missing; the list and the empty-state views
            // are left unchanged.
            if(value == null) {
                return;
            } else {

                if (value == "EMPTY") {
                    if (btn_Refresh.getVisibility() == View.GONE) {
                        btn_Refresh.setVisibility(View.VISIBLE);
                    }
                    if (tv_nodata.getVisibility() == View.GONE) {
                        tv_nodata.setVisibility(View.VISIBLE);
                    }
                } else {
                    // "OK" with every row filtered out still shows the no-data text and the
                    // refresh button.
                    if (arrayData == null || arrayData.size() == 0) {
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

                // ArraySlider now refers to this task's list, so the row index used below is the
                // same in both names.
                ArraySlider = arrayData;

                // A new adapter is built on every run instead of notifying the old one.
                mAdapter = new Announcement_Fragment.CardAdapter();
                mRecyclerView.setAdapter(new ScaleInAnimationAdapter(mAdapter));


                // When a banner opened the fragment, the row whose id matches the banner value is
                // opened straight away, with the same read bookkeeping as a row click.
                if (mainDelegate.bln_fromBanner) {
                    if (arrayData != null && arrayData.size() > 0) {
                        for (int a = 0; a < arrayData.size(); a++) {
                            if (arrayData.get(a).get("id").toString().equals(mainDelegate.str_fromBanner_value)) {
                                try {
                                    dismissLoading();
                                    Intent Ann_Intent = new Intent(getActivity(), AnnouncementActivity.class);
                                    Ann_Intent.putExtra("id", arrayData.get(a).get("id").toString());
                                    Ann_Intent.putExtra("IMAGE", arrayData.get(a).get("image").toString());
                                    Ann_Intent.putExtra("SUBJECT", arrayData.get(a).get("subject").toString());
                                    String strDateByOrder[] = mainDelegate.function.Split(arrayData.get(a).get("published_at").toString(), " ");
                                    Ann_Intent.putExtra("BY", "by " + arrayData.get(a).get("published_by").toString() + " , " + mainDelegate.function.parseDate(strDateByOrder[0], "yyyy-MM-dd", "dd MMM yyyy"));
                                    Ann_Intent.putExtra("CONTENT", arrayData.get(a).get("content").toString());

                                    if(!mainDelegate.function.getData("Readed_ANNOUNCEMENT").equals("")) {
                                        String strGet = mainDelegate.function.getData("Readed_ANNOUNCEMENT");
                                        if(!strGet.contains("+" + ArraySlider.get(a).get("id") + "+")) {
                                            Ann_Intent.putExtra("UPDATE_READ_STATE", true);

                                            String strUpdate = strGet + "+" + arrayData.get(a).get("id") + "+";
                                            mainDelegate.function.updateData("Readed_ANNOUNCEMENT", strUpdate);
                                            mainDelegate.Refresh_Announcement = true;
                                        }
                                    } else {
                                        Ann_Intent.putExtra("UPDATE_READ_STATE", true);

                                        String strUpdate = "+" + arrayData.get(a).get("id") + "+";
                                        mainDelegate.function.updateData("Readed_ANNOUNCEMENT", strUpdate);
                                        mainDelegate.Refresh_Announcement = true;
                                    }

                                    startActivity(Ann_Intent);
                                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                    // The banner flag is cleared only after a match is found and
                                    // the screen opens; str_fromBanner_value is left as it was.
                                    mainDelegate.bln_fromBanner = false;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }
                }


            }
        }
    }

    /**
     * Prepares a full reload: the next page request starts from id "0", paging is allowed again,
     * and the next processData_Pagination call builds a new adapter.
     */
    private void resetLastID() {
        bln_ReloadListing = true;
        bln_Finished = false;
        endless_loading = true;
        strLastID = "0";
    }

    /**
     * Adds one page of rows to ArraySlider. It resets the list on a first page, skips ids already
     * shown, records the new last id, updates the empty-state views and refreshes the adapter.
     */
    private void processData_Pagination(JSONArray arrayData) {

        if(ArraySlider == null) {
            ArraySlider = new ArrayList<>();
        } else {
            // strLastID "0" marks a first page, so the list is replaced instead of extended.
            if(strLastID.equals("0")) {
                ArraySlider = new ArrayList<>();
            }
        }

        try {
            if (arrayData != null && arrayData.length() > 0) {
                String strGet = mainDelegate.function.getData("Readed_ANNOUNCEMENT");

                for(int a = 0; a < arrayData.length(); a++) {
                    JSONObject jsonAnnouncementAppData = new JSONObject(arrayData.getJSONObject(a).toString());

                    // A row whose id is already in ArraySlider is skipped, so a page that overlaps
                    // the last one does not duplicate rows. Rows without an id are not checked and
                    // are always considered.
                    boolean lgcaAllow = true;
                    if (jsonAnnouncementAppData.has("id")) {
                        if(ArraySlider != null && ArraySlider.size() > 0) {
                            for (int aBooking = 0; aBooking < ArraySlider.size(); aBooking++) {
                                if (ArraySlider.get(aBooking).containsKey("id") && ArraySlider.get(aBooking).get("id").toString().equals(jsonAnnouncementAppData.get("id").toString())) {
                                    lgcaAllow = false;
                                    break;
                                }
                            }
                        }
                    }
                    if (lgcaAllow) {
                        // Applies the same expiry test as ProcessTask: only rows with expired_at
                        // that compareTwoDate rates VALUE2 are added.
                        if(jsonAnnouncementAppData.has("expired_at")) {
                            String new_value = mainDelegate.function.getCurrentDate("yyyy-MM-dd HH:mm:ss");
                            String old_value = jsonAnnouncementAppData.get("expired_at").toString();
                            String strValue = mainDelegate.function.compareTwoDate("yyyy-MM-dd HH:mm:ss", new_value, old_value);

                            if(strValue.equals("VALUE2")) {
                                TextSliderView textSliderView = new TextSliderView(getActivity());
                                textSliderView.setOnSliderClickListener(Announcement_Fragment.this);
                                HashMap<String, String> itemMap = new HashMap<>();
                                itemMap.put("read_status", "unread");
                                itemMap.put("id", "");
                                itemMap.put("user_id", "");
                                itemMap.put("property_id", "");
                                itemMap.put("subject", "");
                                itemMap.put("content", "");
                                itemMap.put("image", "");
                                itemMap.put("published_at", "");
                                itemMap.put("property_name", "");
                                itemMap.put("published_by", "");
                                try {
                                    if (jsonAnnouncementAppData.has("id") && jsonAnnouncementAppData.get("id").toString().length() > 0) {
                                        itemMap.put("id", jsonAnnouncementAppData.get("id").toString());

                                        if(!strGet.equals("")) {
                                            if(strGet.contains("+" + jsonAnnouncementAppData.get("id").toString() + "+")) {
                                                itemMap.put("read_status", "read");
                                            }
                                        }
                                    }
                                    if (jsonAnnouncementAppData.has("user_id") && jsonAnnouncementAppData.get("user_id").toString().length() > 0) {
                                        itemMap.put("user_id", jsonAnnouncementAppData.get("user_id").toString());
                                    }
                                    if (jsonAnnouncementAppData.has("property_id") && jsonAnnouncementAppData.get("property_id").toString().length() > 0) {
                                        itemMap.put("property_id", jsonAnnouncementAppData.get("property_id").toString());
                                    }
                                    if (jsonAnnouncementAppData.has("subject") && jsonAnnouncementAppData.get("subject").toString().length() > 0) {
                                        itemMap.put("subject", jsonAnnouncementAppData.get("subject").toString());
                                        textSliderView.description(jsonAnnouncementAppData.get("subject").toString());
                                    }

                                    if(jsonAnnouncementAppData.has("content_richText") && jsonAnnouncementAppData.get("content_richText").toString().length() > 0) {
                                        itemMap.put("content", jsonAnnouncementAppData.get("content_richText").toString());
                                    } else {
                                        if (jsonAnnouncementAppData.has("content") && jsonAnnouncementAppData.get("content").toString().length() > 0) {
                                            itemMap.put("content", jsonAnnouncementAppData.get("content").toString());
                                        }
                                    }

                                    if (jsonAnnouncementAppData.has("image") && jsonAnnouncementAppData.get("image").toString().length() > 0) {
                                        itemMap.put("image", jsonAnnouncementAppData.get("image").toString());
                                        textSliderView.image(jsonAnnouncementAppData.get("image").toString()).setScaleType(BaseSliderView.ScaleType.Fit);
                                        textSliderView.bundle(new Bundle());
                                        textSliderView.getBundle().putString("Image", jsonAnnouncementAppData.get("image").toString());
                                    }
                                    if (jsonAnnouncementAppData.has("published_at") && jsonAnnouncementAppData.get("published_at").toString().length() > 0) {
                                        itemMap.put("published_at", jsonAnnouncementAppData.get("published_at").toString());
                                    }
                                    if (jsonAnnouncementAppData.has("property_name") && jsonAnnouncementAppData.get("property_name").toString().length() > 0) {
                                        itemMap.put("property_name", jsonAnnouncementAppData.get("property_name").toString());
                                    }
                                    if (jsonAnnouncementAppData.has("published_by") && jsonAnnouncementAppData.get("published_by").toString().length() > 0) {
                                        itemMap.put("published_by", jsonAnnouncementAppData.get("published_by").toString());
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A failure while copying one row's fields returns from the
                                    // method, so strLastID, the empty-state views and the adapter
                                    // are not updated for this call.
                                    return;
                                }

                                ArraySlider.add(itemMap);
                            }
                        }
                    }
                }
            }

            // Remember the last id for the next page request
            if(ArraySlider != null && ArraySlider.size() > 0) {
                // A row whose id came in empty gives strLastID an empty value for the next
                // request.
                if(ArraySlider.get(ArraySlider.size()-1).containsKey("id")) {
                    strLastID = ArraySlider.get(ArraySlider.size()-1).get("id").toString();
                }
            }

            // Toggles the no-data text and refresh button depending on whether the list ended up
            // empty.
            if(ArraySlider != null && ArraySlider.size() > 0) {
                if(btn_Refresh.getVisibility() == View.VISIBLE) {
                    btn_Refresh.setVisibility(View.GONE);
                }
                if(tv_nodata.getVisibility() == View.VISIBLE) {
                    tv_nodata.setVisibility(View.GONE);
                }
            } else {
                if(btn_Refresh.getVisibility() == View.GONE) {
                    btn_Refresh.setVisibility(View.VISIBLE);
                }
                if(tv_nodata.getVisibility() == View.GONE) {
                    tv_nodata.setVisibility(View.VISIBLE);
                }
            }


            // After resetLastID, or before any adapter exists, a new adapter is built; otherwise
            // the existing one is notified, because it reads ArraySlider directly.
            if(!bln_ReloadListing && mAdapter != null) {
                if (mRecyclerView != null) {
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
            } else {
                bln_ReloadListing = false;
                mAdapter = new Announcement_Fragment.CardAdapter();
                mRecyclerView.setAdapter(new ScaleInAnimationAdapter(mAdapter));
            }

            // Hides the footer loader and re-arms endless_loading, so the next scroll to the end
            // can request another page.
            hidePaginationLoading();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges a later page into the property's cached array, leaving out rows whose id is already
     * cached and rows without an id, then writes the array back.
     */
    private void saveData_Pagination(JSONArray arrayData) {
        try {
            if (arrayData != null && arrayData.length() > 0) {
                String strGet = "";
                JSONArray ArrayDataEvent;
                // Reads the cache under the same per-property key that processData uses, so cached
                // rows come back in the order they were merged.
                if(!mainDelegate.function.getData("ANNOUNCEMENT_" + strFrom_ID).equals("")) {
                    strGet = mainDelegate.function.getData("ANNOUNCEMENT_" + strFrom_ID);
                    ArrayDataEvent = new JSONArray(strGet);
                } else {
                    ArrayDataEvent = new JSONArray();
                }

                for(int a = 0; a < arrayData.length(); a++) {
                    JSONObject jsonSingle = new JSONObject(arrayData.get(a).toString());

                    if (jsonSingle.has("id")) {
                        if(ArrayDataEvent.length() > 0) {
                            boolean lgcaAllow = true;
                            for (int aBooking = 0; aBooking < ArrayDataEvent.length(); aBooking++) {
                                JSONObject jsonExisting = new JSONObject(ArrayDataEvent.get(aBooking).toString());
                                // Compares ids as strings, so the numeric 12 and the string "12"
                                // count as the same id.
                                if (jsonExisting.has("id") && jsonSingle.get("id").toString().equals(jsonExisting.get("id").toString())) {
                                    lgcaAllow = false;
                                    break;
                                }
                            }

                            if (lgcaAllow) {
                                ArrayDataEvent.put(jsonSingle);
                            }
                        }
                    }
                }
                // The array is written back even when no row was added, which keeps the cache in
                // step with the parsed text.
                mainDelegate.function.updateData("ANNOUNCEMENT_" + strFrom_ID, ArrayDataEvent.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the footer loader's drawable but keeps the old drawable's bounds, so the new one draws
     * at the same size.
     */
    private void customProgressBar() {
        if (pager_loading != null) {
            Rect bounds = pager_loading.getIndeterminateDrawable().getBounds();
            pager_loading.setIndeterminateDrawable(getProgressDrawable());
            pager_loading.getIndeterminateDrawable().setBounds(bounds);
        }
    }

    /**
     * Reads four colours from the default preferences and falls back to four colour resources when
     * a key is not set; the array is always four entries long.
     */
    private int[] getProgressDrawableColors() {
        int[] colorRes = { 0, 0, 0, 0 };

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        colorRes[0] = sp.getInt(getString(R.string.firstcolor_pref_key), getResources().getColor(R.color.darkpurple));
        colorRes[1] = sp.getInt(getString(R.string.secondcolor_pref_key), getResources().getColor(R.color.darkblue));
        colorRes[2] = sp.getInt(getString(R.string.thirdcolor_pref_key), getResources().getColor(R.color.darkorange));
        colorRes[3] = sp.getInt(getString(R.string.fourthcolor_pref_key), getResources().getColor(R.color.darkgreen));

        return colorRes;
    }

    /**
     * Builds the animated drawable with the four colours from getProgressDrawableColors.
     */
    private Drawable getProgressDrawable() {
        ChromeFloatingCirclesDrawable.Builder builder = new ChromeFloatingCirclesDrawable.Builder(getActivity());
        int[] progressDrawableColors = getProgressDrawableColors();
        return builder.colors(progressDrawableColors).build();
    }

    /**
     * Also sets endless_loading back to true, so every path that gives up or finishes a page load
     * re-arms the scroll listener.
     */
    private void hidePaginationLoading() {
        if(rl_Endless.getVisibility() == View.VISIBLE) {
            rl_Endless.setVisibility(View.GONE);
        }
        endless_loading = true;
    }

    /**
     * Requests one announcement by id. The reply goes to the single-announcement branch of
     * onTaskDone, which opens it without changing the list.
     */
    private void requestSingleAnnouncement(String strID) {
        try {
            JSONObject sendData = new JSONObject();
            sendData.put("api_token", mainDelegate.TOKEN);
            sendData.put("id", strID);

            ZRService request = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("ANNOUNCEMENT_SINGLE").toString(), sendData, this);
            request.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
