/*
 * Shows the resident's favourite visitors in a list. The list comes from a JSON response cached
 * under "MY_FAVOURITE_VISITOR", or from the server when nothing is cached. Requests go through
 * ZRService with this activity as the callback. onTaskDone caches a successful list reply and
 * rebuilds the adapter through processData, while a successful delete triggers a fresh fetch.
 * Adding, editing and deleting are gated by ResidentACLsChecking, and onResume refetches while the
 * shared bln_Fav flag on the application delegate is set.
 */
package com.galvitia.c2c.Favourite_visitor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener and the ZRService callback for both the list request and
 * the delete request, so onTaskDone tells the two replies apart by taskName.
 */
public class FavouriteActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ZRService.OnTaskDoneListener {

    /**
     * Application-wide state and helpers: token, server link, the bln_Fav flag, the function
     * utilities and the dialog helpers.
     */
    private AppDelegate mainDelegate;
    private ImageView img_Back;
    private TextView tv_Title, tv_1, tv_2;
    private RelativeLayout rl_Loading;
    private Button btn_Refresh, btn_Add;
    private LinearLayout ll_noInternet;
    private SwipeRefreshLayout swipeView;
    /**
     * The array every adapter call reads. It stays null until processData parses a cached
     * response, and getCount reports zero rows while it is null. processData replaces it as a
     * whole.
     */
    private JSONArray jsonArray_Fav = null;
    private ListView lv_Fav;
    /**
     * A new adapter is built on each processData call; the old one is not notified of changes.
     */
    private Fav_Adapter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favourite_activity);
        // The cast only holds if the manifest's Application class is AppDelegate; otherwise
        // onCreate throws ClassCastException.
        mainDelegate = (AppDelegate) getApplication();
        mainDelegate.activity = this;
        init();
    }

    private void init() {
        mainDelegate.sendFirebaseLogEvent("Favourite Visitor", "Favourite Visitor");
        rl_Loading = findViewById(R.id.rl_Loading);
        rl_Loading.setOnClickListener(this);
        btn_Refresh = findViewById(R.id.btn_Refresh);
        tv_Title = findViewById(R.id.tv_Title);
        tv_Title.setTypeface(mainDelegate.getSemibold());

        img_Back = findViewById(R.id.img_Back);
        // Any APP value other than exactly "COMMUDESK" swaps in the dark back arrow; the layout's
        // own drawable is kept otherwise.
        if (!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        img_Back.setOnClickListener(this);
        lv_Fav = findViewById(R.id.lv_Fav);

        tv_1 = findViewById(R.id.tv_1);
        tv_2 = findViewById(R.id.tv_2);
        tv_1.setTypeface(mainDelegate.getSemibold());
        tv_2.setTypeface(mainDelegate.getSemibold());

        lv_Fav.setOnItemClickListener(this);


        btn_Add = findViewById(R.id.btn_Add);
        btn_Add.setTypeface(mainDelegate.getSemibold());
        btn_Add.setOnClickListener(this);

        swipeView = (SwipeRefreshLayout) findViewById(R.id.swipeView);
        swipeView.setColorSchemeResources(R.color.colorPrimary1);

        // Pull-to-refresh is only enabled while the list is scrolled to the top
        lv_Fav.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // With no child views, the top counts as 0, so refresh stays enabled on an empty
                // list. For example, if the first row is scrolled up by 10 px, getTop is -10, so
                // refresh is disabled even though firstVisibleItem is 0.
                int topRowVerticalPosition = (lv_Fav == null || lv_Fav.getChildCount() == 0) ?
                        0 : lv_Fav.getChildAt(0).getTop();
                swipeView.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
            }
        });


        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // When online, the spinner started by the gesture keeps turning until
                // dismissLoading runs in onTaskDone or onError.
                if (mainDelegate.function.isConnect(FavouriteActivity.this)) {
                    requestFavourite();
                } else {
                    Snackbar.make(findViewById(android.R.id.content), R.string.CONNECTION_ERROR1, Snackbar.LENGTH_LONG)
                            .show();

                    // When offline, no request clears the spinner the gesture started, so it is
                    // stopped after 1000 ms. The check skips the call if refreshing has already
                    // ended.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (swipeView != null && swipeView.isRefreshing())
                                swipeView.setRefreshing(false);
                        }
                    }, 1000);
                }
            }
        });


        // processData runs after all listeners are wired, so a cached list is shown straight away,
        // and a fetch starts only when the cache is empty.
        processData();
    }


    @Override
    public void onClick(View v) {
        // rl_Loading is also registered with this listener but matches no case, so a click on the
        // overlay does nothing here.
        switch (v.getId()) {
            case R.id.img_Back:
                Exit_Activity();
                break;
            case R.id.btn_Add:
                // Only residents whose ACL allows "Create" on FAV_VISIT_MGMT reach the add screen;
                // everyone else gets the block message in a dismiss-only dialog.
                if (mainDelegate.ResidentACLsChecking(FavouriteActivity.this, "FAV_VISIT_MGMT", "Create")) {
                    Intent intent = new Intent(FavouriteActivity.this, AddFavouriteActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                } else {
                    mainDelegate.alertDialog1(FavouriteActivity.this, "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
                break;
        }
    }

    /**
     * An empty cached string means there is no stored list: it fetches with the overlay shown if
     * online, and otherwise shows the no-connection screen with mode 2. A non-empty string is
     * parsed and shown without any network call.
     */
    private void processData() {
        String saveFav = mainDelegate.function.getData("MY_FAVOURITE_VISITOR");
        if (saveFav.equals("")) {

            if (mainDelegate.function.isConnect(FavouriteActivity.this)) {
                showLoading();
                requestFavourite();
            } else {
                mainDelegate.function.noConnection(FavouriteActivity.this, 2);
            }

        } else {

            try {

                JSONObject json = new JSONObject(saveFav);
                // A cached response without "Data" yields an empty list and reveals btn_Refresh.
                // The "Data" value is turned back into text and reparsed, so it must be a JSON
                // array, or the catch below runs.
                if (json.has("Data")) {

                    btn_Refresh.setVisibility(View.GONE);
                    jsonArray_Fav = new JSONArray(json.get("Data").toString());
                } else {
                    btn_Refresh.setVisibility(View.VISIBLE);
                    jsonArray_Fav = new JSONArray();
                }
                // Binding a new adapter makes the list redraw from the freshly assigned
                // jsonArray_Fav.
                mAdapter = new FavouriteActivity.Fav_Adapter();
                lv_Fav.setAdapter(mAdapter);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the enclosing activity's jsonArray_Fav directly, so replacing that field changes what
     * later getView and click calls see.
     */
    public class Fav_Adapter extends BaseAdapter {

        /**
         * The inflater is fetched when the adapter is built, which only happens from processData
         * after setContentView.
         */
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            // A null array and an empty array both give zero rows.
            if (jsonArray_Fav == null) {
                return 0;
            } else {
                if (jsonArray_Fav.length() > 0) {
                    return jsonArray_Fav.length();
                } else return 0;
            }
        }


        /**
         * getItem and getItemId carry no data, so row handlers index jsonArray_Fav by position
         * instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call without reusing convertView, so each row's
            // fonts, texts and listeners are set up from scratch.
            View view = vi.inflate(R.layout.item_fav, null);
            LinearLayout ll_Data = view.findViewById(R.id.ll_Data);
            ImageView img_Delete = view.findViewById(R.id.img_Delete);
            TextView tv_Nick = view.findViewById(R.id.tv_Nick);
            TextView tv_Type = view.findViewById(R.id.tv_Type);
            TextView tv_Plate = view.findViewById(R.id.tv_Plate);
            tv_Nick.setTypeface(mainDelegate.getRegular());
            tv_Type.setTypeface(mainDelegate.getRegular());
            tv_Plate.setTypeface(mainDelegate.getRegular());

            try {

                // The entry is copied through its text form before reading. A missing key shows a
                // single apostrophe, and a position beyond the array's end throws and leaves the
                // row's texts empty.
                JSONObject jsob = new JSONObject(jsonArray_Fav.getJSONObject(position).toString());
                if (jsob.has("nickname")) {
                    tv_Nick.setText(jsob.get("nickname").toString());
                } else {
                    tv_Nick.setText("'");
                }

                if (jsob.has("transport_method")) {
                    tv_Type.setText(jsob.get("transport_method").toString());
                } else {
                    tv_Type.setText("'");
                }

                if (jsob.has("plate_number")) {
                    tv_Plate.setText(jsob.get("plate_number").toString());
                } else {
                    tv_Plate.setText("'");
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            ll_Data.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entry is read again at click time, so the position refers to whatever
                    // array is current then. AddFavouriteActivity receives the whole entry as the
                    // "JSON" extra.
                    if (jsonArray_Fav != null) {
                        if (jsonArray_Fav.length() > 0) {
                            try {


                                JSONObject jsob = new JSONObject(jsonArray_Fav.getJSONObject(position).toString());
                                Intent intent = new Intent(FavouriteActivity.this, AddFavouriteActivity.class);
                                intent.putExtra("JSON", jsob.toString());
                                startActivity(intent);
                                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            });

            img_Delete.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  // The delete permission is checked with the
                                                  // lowercase action "delete", while the add button
                                                  // checks "Create"; both go through the same ACL
                                                  // helper.
                                                  if (mainDelegate.ResidentACLsChecking(FavouriteActivity.this, "FAV_VISIT_MGMT", "delete")) {
                                                      MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(FavouriteActivity.this);
                                                      alertDialog.setTitle("Alert");
                                                      alertDialog.setCancelable(false);
                                                      alertDialog.setMessage("Confirm to delete ?");
                                                      alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                          @Override
                                                          public void onClick(DialogInterface dialog, int which) {
                                                              // The overlay is shown before deleteFavourite, which
                                                              // hides it itself on each path that sends no
                                                              // request; otherwise onTaskDone or onError hides it.
                                                              showLoading();
                                                              deleteFavourite(position);
                                                          }
                                                      });
                                                      // A null listener on the negative button just closes
                                                      // the dialog, leaving the list untouched.
                                                      alertDialog.setNegativeButton("No", null);

                                                      alertDialog.show();
                                                  } else {
                                                      mainDelegate.alertDialog1(FavouriteActivity.this, "Alert", getString(R.string.block), "OK", new DialogInterface.OnClickListener() {
                                                          @Override
                                                          public void onClick(DialogInterface dialog, int which) {
                                                              dialog.dismiss();
                                                          }
                                                      });
                                                  }


                                              }
                                          }
            );


            return view;

        }

    }

    /**
     * Posts only the API token to the endpoint stored under "MY_FAVOURITE_VISITOR" in htAppInfo.
     * onTaskDone recognises the reply by comparing taskName with that same htAppInfo value.
     */
    private void requestFavourite() {

        try {

            JSONObject postData = new JSONObject();
            postData.put("api_token", mainDelegate.TOKEN);
            ZRService request = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_FAVOURITE_VISITOR").toString(), postData, FavouriteActivity.this);
            request.execute();

        } catch (Exception ex) {
            // Any failure while building or starting the request is only printed, and no request
            // is sent.
            ex.printStackTrace();
        }
    }

    /**
     * Sends the entry's "id" as favourite_visitor_id. Being offline, a missing "id" or an
     * exception all dismiss the overlay that the confirm dialog showed, because no reply will
     * arrive to do it.
     */
    private void deleteFavourite(int position) {
        if (mainDelegate.function.isConnect(FavouriteActivity.this)) {
            try {
                JSONObject jsonArray_Data = new JSONObject(jsonArray_Fav.getJSONObject(position).toString());
                if (jsonArray_Data.has("id")) {
                    JSONObject postData = new JSONObject();
                    postData.put("api_token", mainDelegate.TOKEN);
                    postData.put("favourite_visitor_id", jsonArray_Data.get("id").toString());

                    ZRService request = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("DELETE_MY_FAVOURITE_VISITOR").toString(), postData, FavouriteActivity.this);
                    request.execute();
                } else {
                    dismissLoading();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                dismissLoading();
            }
        } else {
            dismissLoading();
            mainDelegate.function.noConnection(this, 2);
        }
    }

    /**
     * Row taps are handled by the ll_Data listener inside each row, so this list-level callback
     * has nothing to do.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


    }

    /**
     * overridePendingTransition is called right after finish so that the slide-right animation
     * applies to this exit.
     */
    private void Exit_Activity() {

        finish();
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When bln_Fav is set, the list is refetched with the swipe spinner showing. The flag is
        // cleared on a successful list reply, or here when offline, so a failed resume does not
        // retry on every later resume.
        if (mainDelegate.bln_Fav) {
            if (mainDelegate.function.isConnect(FavouriteActivity.this)) {
                if (swipeView != null && !swipeView.isRefreshing()) {
                    swipeView.setRefreshing(true);
                }
                requestFavourite();
            } else {
                mainDelegate.bln_Fav = false;
            }
        }


    }

    @Override
    public void onTaskDone(String taskName, String result) {
        dismissLoading();
        try {

            // A response containing "noprocess" is ignored. An "error" key shows its text in a
            // dialog, and only responses with "Data" reach the per-task handling.
            JSONObject response = new JSONObject(result.toString());
            if (!response.has("noprocess")) {
                if (response.has("error")) {
                    MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(FavouriteActivity.this);
                    alertDialog.setTitle("Alert");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(response.get("error").toString());
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else if (response.has("Data")) {

                    JSONObject json = new JSONObject(result);
                    if (json.has("AppData")) {
                        JSONObject AppData = new JSONObject(json.getString("AppData"));

                        if (AppData.has("error_code")) {
                            if (AppData.get("error_code").toString().length() > 0) {
                                // Error codes "22", "401" and "21" clear the stored CCP_LOGIN and
                                // log out after the dialog. The return skips the per-task
                                // handling, so the cache is not updated. The message is the first
                                // element of AppData "message", which must parse as a JSON array;
                                // when it is empty, Session_Expired is used.
                                if (AppData.get("error_code").toString().equals("22") || AppData.get("error_code").toString().equals("401") || AppData.get("error_code").toString().equals("21")) {
                                    mainDelegate.function.updateData("CCP_LOGIN", "");
                                    String mess = "";
                                    if (AppData.has("message")) {
                                        JSONArray jsonArray = new JSONArray(AppData.get("message").toString());
                                        if (jsonArray.length() > 0) {
                                            mess = jsonArray.get(0).toString();
                                        }
                                    }
                                    if (mess.equals("")) {
                                        mess = getString(R.string.Session_Expired);
                                    }
                                    mainDelegate.alertDialog1(FavouriteActivity.this, "Alert", mess, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            mainDelegate.processLogout(null, FavouriteActivity.this);
                                        }
                                    });
                                    return;
                                }
                            }
                        }
                    }


                    // A successful list reply clears bln_Fav and stores the raw result before
                    // processData runs, because processData rebuilds the list only from storage.
                    if (taskName.equals(mainDelegate.function.htAppInfo.get("MY_FAVOURITE_VISITOR").toString())) {

                        JSONObject json2 = new JSONObject(result);
                        if (json2.has("AppData")) {
                            JSONObject AppData = new JSONObject(json2.get("AppData").toString());
                            if (AppData.has("status")) {
                                if (AppData.get("status").toString().equals("success")) {

                                    mainDelegate.bln_Fav = false;
                                    mainDelegate.function.updateData("MY_FAVOURITE_VISITOR", result);
                                    processData();

                                } else {
                                    // A failure with an empty message array shows an empty alert,
                                    // and one with no "message" key shows nothing.
                                    if (AppData.has("message")) {
                                        JSONArray json_3 = new JSONArray(AppData.get("message").toString());
                                        if (json_3.length() > 0)
                                            mainDelegate.alertDialog(FavouriteActivity.this, json_3.get(0).toString());
                                        else
                                            mainDelegate.alertDialog(FavouriteActivity.this, "");
                                    }
                                }
                            }
                        }
                    } else if (taskName.equals(mainDelegate.function.htAppInfo.get("DELETE_MY_FAVOURITE_VISITOR").toString())) {
                        // A successful delete refetches the whole list instead of removing the row
                        // locally. If the device went offline in the meantime, the deleted row
                        // stays visible until the next refresh.
                        JSONObject json2 = new JSONObject(result);
                        if (json2.has("AppData")) {
                            JSONObject AppData = new JSONObject(json2.get("AppData").toString());
                            if (AppData.has("status")) {
                                if (AppData.get("status").toString().equals("success")) {

                                    if (mainDelegate.function.isConnect(FavouriteActivity.this)) {
                                        if (swipeView != null && !swipeView.isRefreshing()) {
                                            swipeView.setRefreshing(true);
                                        }

                                        requestFavourite();
                                    }
                                } else {
                                    if (AppData.has("message")) {
                                        JSONArray json3 = new JSONArray(AppData.get("message").toString());
                                        if (json3.length() > 0)
                                            mainDelegate.alertDialog(FavouriteActivity.this, json3.get(0).toString());
                                        else
                                            mainDelegate.alertDialog(FavouriteActivity.this, "");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(FavouriteActivity.this, ex.toString());
        }
    }

    @Override
    public void onError(String taskName, String result) {
        dismissLoading();
        // A result of exactly "500" gets the CONNECTION_ERROR3 message; every other error string
        // gets CONNECTION_ERROR1.
        if (result.equals("500")) {
            mainDelegate.alertDialog(FavouriteActivity.this, getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(FavouriteActivity.this, getString(R.string.CONNECTION_ERROR1));

        }

    }

    /**
     * Only switches from GONE, so an overlay that is INVISIBLE is left as it is.
     */
    private void showLoading() {
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears both the overlay and the swipe spinner, since a request may have been started from
     * either. Calling it when neither is showing changes nothing.
     */
    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }
        if (swipeView != null && swipeView.isRefreshing()) {
            swipeView.setRefreshing(false);
        }
    }
}
