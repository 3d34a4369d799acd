/*
 * Shows the contacts cached for the current property as a list split into category sections, and
 * lets the user dial, email or open a contact in detail. init wires the views, then
 * processProperty reads the property id and calls processData. processData either parses the
 * cached PHONEBOOK response on a background ProcessTask or, when that cache is empty, fetches it
 * through ZRService. The service reports back to onTaskDone, which saves the response to the cache
 * and runs processData again. Both parse paths fill the shared Array_PhoneBook rows and
 * ArrayHeader sections, which LoaderAdapter, wrapped in a ZR_ListAdapter, renders.
 */
package com.galvitia.c2c.Menu_Fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvitia.c2c.Content.PhonebookActivity;
import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.api.ZR_ListAdapter;
import com.galvitia.c2c.utils.AppDelegate;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.jpardogo.android.googleprogressbar.library.ChromeFloatingCirclesDrawable;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Passes itself as the listener to every ZRService request it makes, so the full-list and paged
 * requests both come back through the same onTaskDone and onError. They are told apart by
 * comparing the tag with the same htAppInfo values that were passed when each request was made.
 */
public class PhoneBook_Fragment extends Fragment  implements AdapterView.OnItemClickListener, ZRService.OnTaskDoneListener{

    /**
     * Root view inflated in onCreateView; init finds every child view through it, so init must not
     * run before inflation.
     */
    private View view = null;
    /**
     * The Application object cast to AppDelegate; it carries the token, base link, shared flags
     * and the helper whose getData and updateData read and write the cached strings used
     * throughout.
     */
    private AppDelegate mainDelegate = null;

    private ListView listview_phonebook = null;
    private Button btn_Refresh = null;
    private TextView tv_nodata = null;
    private LoaderAdapter adapter = null;

    /**
     * One map per contact row, keyed by field names such as name, picture, Tel and HP.
     * LoaderAdapter reads it by position. ProcessTask replaces it wholesale; the paged path
     * replaces it on the first page and appends to it on later pages.
     */
    private ArrayList<HashMap> Array_PhoneBook = null;
    /**
     * Section headers, each holding the row index where a category starts and its title, which is
     * either the bare name or HTML with the bold name and a description. The list is handed to
     * ZR_ListAdapter.setSections as an array after each rebuild.
     */
    private ArrayList<ZR_ListAdapter.Section> ArrayHeader = null;
    /**
     * Name of the last category that got a header during ProcessTask; cleared when the paged path
     * starts a fresh list.
     */
    private String strHeader = "";

    /**
     * Set once the banner path has asked for a fresh list. If the target id is still missing after
     * that second load, the banner request is cleared instead of triggering yet another refresh.
     */
    private boolean bln_afterRefresh = false;
    /**
     * Pull-to-refresh container; its spinner is stopped by dismissLoading and by the offline
     * timeout in init.
     */
    private SwipeRefreshLayout swipeView = null;

    /**
     * Spinner shown for endless paging; customProgressBar swaps its indeterminate drawable for the
     * floating-circles one.
     */
    private ProgressBar pager_loading = null;
    private RelativeLayout rl_Endless = null;

    /**
     * Full-screen loading overlay toggled by showLoading and dismissLoading.
     */
    private RelativeLayout rl_Loading = null;
    /**
     * Property id read from the CURRENT_PROPERTY cache. It is sent as property_id with each
     * request, filters the cached rows in ProcessTask, and is appended to the PHONEBOOK_ key for
     * paged data. It stays empty when no property is cached.
     */
    private String strFrom_ID = "";

    /**
     * Paging cursor. "0" means the first page, which resets the lists and overwrites the
     * per-property page cache; any other value makes a page append and merge instead. resetLastID
     * sets it back to "0".
     */
    private String strLastID = "0";
    /**
     * Paging flags, both put back to their starting values by resetLastID.
     */
    private boolean bln_Finished = false;
    private boolean endless_loading = true;


    /**
     * Inflates the layout and stores the current activity on the delegate. It then runs init,
     * which ends by loading data, and records an analytics screen event. The inflated root is
     * returned as the fragment's view.
     */
    @SuppressWarnings("deprecation")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.phonebook_fragment, container, false);
        mainDelegate = (AppDelegate) getActivity().getApplication();
        mainDelegate.activity = getActivity();


        // Must follow the inflate above, because init finds every view through the view field.
        init();

        // Sent on each view creation, so every return to this screen that recreates the view is
        // recorded again.
        mainDelegate.sendAnalyticsTraker(getActivity(), "Useful Contacts");

        return view;
    }

    /**
     * Looks up the views and attaches listeners, then calls processProperty last. That order means
     * the property id is known and every view field is set before any data is parsed or fetched.
     */
    private void init(){

        rl_Endless = (RelativeLayout) view.findViewById(R.id.rl_Endless);
        pager_loading = (ProgressBar) view.findViewById(R.id.pager_loading);

        // Starting with empty lists makes LoaderAdapter.getCount and hideBlockView see zero rows
        // rather than null before any data arrives.
        Array_PhoneBook = new ArrayList<>();
        ArrayHeader = new ArrayList<>();

        rl_Loading = (RelativeLayout) view.findViewById(R.id.rl_Loading);
        // An empty listener still marks the overlay clickable, so while it is visible it absorbs
        // taps that would otherwise reach the list beneath.
        rl_Loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        tv_nodata = (TextView) view.findViewById(R.id.tv_nodata);

        listview_phonebook = (ListView) view.findViewById(R.id.listview_phonebook);
        listview_phonebook.setOnItemClickListener(this);

        btn_Refresh = (Button) view.findViewById(R.id.btn_Refresh);

        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipeView);
        swipeView.setColorSchemeResources(R.color.colorPrimary1);
        // Pull-to-refresh always refetches the full list, never the paged one. Offline, it shows a
        // snackbar and stops the spinner after one second, because no response will arrive to call
        // dismissLoading.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mainDelegate.function.isConnect(getActivity())){
                    requestPhonebook();
                } else {
                    Snackbar.make(getView(), R.string.CONNECTION_ERROR1, Snackbar.LENGTH_LONG).show();
                    // A Handler created here is bound to the main looper, since onRefresh runs on
                    // the main thread, so the delayed stop runs on the UI thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (swipeView != null){
                                if (swipeView.isRefreshing()) {
                                    swipeView.setRefreshing(false);
                                }
                            }
                        }
                    }, 1000);
                }
            }
        });

        // Swipe-to-refresh is enabled only when the list is scrolled to its very top: the first
        // visible item is 0 and its top edge is not above the list. Example: if row 0 sits 20 px
        // above the top (top = -20), refresh is disabled, so a downward drag scrolls the list
        // instead.
        listview_phonebook.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With no child views yet, top is treated as 0, so an empty list still allows
                // refresh.
                final int topRowVerticalPosition = (listview_phonebook == null || listview_phonebook.getChildCount() == 0) ? 0 : listview_phonebook.getChildAt(0).getTop();
                swipeView.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        // Swaps the paging spinner's drawable before any loading can show it.
        customProgressBar();

        // Get Property Info
        processProperty();
    }

    /**
     * Clears any overlay left from before the pause. It refetches only when the delegate's
     * load_Useful_Contacts flag asks for it and a connection exists. The flag is cleared inside
     * the connected branch, so an offline resume leaves it set and a later resume tries again.
     */
    @Override
    public void onResume() {
        super.onResume();

        dismissLoading();

        // The overlay is shown here because requestPhonebook itself shows nothing, and onTaskDone
        // or onError dismisses it.
        if (mainDelegate.load_Useful_Contacts){
            // Load Again
            if (mainDelegate.function.isConnect(getActivity())){
                showLoading();
                mainDelegate.load_Useful_Contacts = false;
                requestPhonebook();
            }
        }

        // fire log event
        mainDelegate.sendFirebaseLogEvent("Useful Contacts", "");
    }

    /**
     * Chooses between the cache and the network. An empty PHONEBOOK cache, or one holding "[]",
     * triggers a fetch, or a no-connection notice when offline. Anything else is parsed by
     * ProcessTask. onTaskDone calls this again after saving a successful response, so a successful
     * fetch ends in the cached branch.
     */
    public void processData(){
        try {
            // Get Phonebook Data
            String strPhone = mainDelegate.function.getData("PHONEBOOK");
            // Any other non-empty string goes to ProcessTask, even one without a Data array. In
            // that case ProcessTask returns null and leaves the current list as it was.
            if (strPhone.equals("") || strPhone.equals("[]")){
                // Request Phonebook
                if (mainDelegate.function.isConnect(getActivity())){
                    showLoading();
                    requestPhonebook();
                } else {
                    mainDelegate.function.noConnection(getActivity(), 2);
                }
            } else {
                // Data Available
                new ProcessTask(strPhone).execute();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts the token and property id to the endpoint stored in htAppInfo under PHONEBOOK.
     * onTaskDone routes the reply by comparing its tag with this same htAppInfo value. Exceptions
     * while building the request are only printed, so a failure here leaves any overlay showing.
     */
    private void requestPhonebook(){
        try {
            JSONObject jobjPost = new JSONObject();
            jobjPost.put("api_token", mainDelegate.TOKEN);
            jobjPost.put("property_id", strFrom_ID);
            new ZRService(
                    true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("PHONEBOOK").toString(), jobjPost, this
            ).execute();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Like requestPhonebook, but against PHONEBOOK_PAGE, and it adds from_id and a page limit. The
     * parameter shadows the strLastID field. onTaskDone checks the field, not this argument, to
     * decide whether a page is the first.
     */
    private void requestPhonebook_Pagination(String strLastID){
        try {
            JSONObject jobjPost = new JSONObject();
            jobjPost.put("api_token", mainDelegate.TOKEN);
            jobjPost.put("from_id", strLastID);
            // Page size comes from the delegate's int_limit.
            jobjPost.put("limit", mainDelegate.int_limit);
            jobjPost.put("property_id", strFrom_ID);

            new ZRService(
                    true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("PHONEBOOK_PAGE").toString(), jobjPost, this
            ).execute();

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Splits a list of numbers joined by ":-:" and shows it as an action sheet. Picking an entry
     * opens the dialer with that number. Example: "12-34:-:+5 67" gives two choices, and choosing
     * the second dials "+567". Null, empty or unsplittable input shows nothing.
     */
    private void callList(String stringData) {
        try {
            if (stringData != null && stringData.length() > 0) {
                // Set Item
                String strItems[] = mainDelegate.function.Split(stringData, ":-:");
                final String arrayNumber[] = new String[strItems.length];
                if (strItems != null && strItems.length > 0) {
                    // Set Items Data
                    for (int i = 0; i < strItems.length; i++) {
                        arrayNumber[i] = strItems[i];
                    }
                    // Clears the overlay that the phone block's click handler shows before calling
                    // here, just before the sheet opens.
                    dismissLoading();
                    final ActionSheetDialog dialog = new ActionSheetDialog(getActivity(), arrayNumber, null);
                    dialog.cancelText("Cancel");
                    dialog.isTitleShow(false).show();
                    dialog.setOnOperItemClickL(new OnOperItemClickL() {
                        @Override
                        public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                            dialog.dismiss();
                            try {
                                // Keeps only digits, '+' and '|' (the '|' inside the brackets is a
                                // literal character), then uses ACTION_DIAL, which opens the
                                // dialer with the number filled in rather than placing the call.
                                String numberToCall = arrayNumber[position].toString().replaceAll("[^0-9|\\+]", "");
                                Uri call = Uri.parse("tel:" + numberToCall);
                                Intent surf = new Intent(Intent.ACTION_DIAL, call);
                                getActivity().startActivity(surf);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Handles replies for both request kinds. Loading is cleared first, so even a reply that fails
     * to parse leaves no spinner. A "noprocess" key ends handling silently, and an "error" key is
     * shown in an alert. Only a reply with Data goes on to the session check and then to the
     * branch whose htAppInfo value matches tag. A reply matching neither tag is ignored after the
     * session check.
     */
    @Override
    public void onTaskDone(String tag, String response) {

        dismissLoading();

        // On Task Successfully
        try {
            JSONObject json = new JSONObject(response.toString());
            // A reply carrying noprocess gets no alert, no cache update and no rebuild.
            if (!json.has("noprocess")) {
                if (json.has("error")) {
                    // Error Message
                    MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(getActivity());
                    dialog.setTitle("Alert");
                    dialog.setCancelable(false);
                    dialog.setMessage(json.get("error").toString());
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                } else {
                    if (json.has("Data")){
                        JSONObject jobj = new JSONObject(response);
                        if (jobj.has("AppData")){
                            JSONObject objStatus = new JSONObject(jobj.getString("AppData"));
                            // Error codes 22, 401 and 21 end the session. The stored login is
                            // cleared and handling stops here for any request tag. The alert that
                            // leads to logout appears whether or not the response carries a message
                            // field.
                            if (objStatus.has("error_code") && objStatus.get("error_code").toString().length() > 0) {
                                if (objStatus.get("error_code").toString().equals("22") ||
                                        objStatus.get("error_code").toString().equals("401") ||
                                        objStatus.get("error_code").toString().equals("21")) {
                                    // Invalid Token
                                    // Clear Old Cache First
                                    mainDelegate.function.updateData("CCP_LOGIN", "");
                                    String strMessage = "";
                                    if (objStatus.has("message")) {
                                        // message is read as a JSON array held in string form, and
                                        // only its first entry is shown. The Session_Expired
                                        // string is used when the field is absent or its first
                                        // entry is empty.
                                        JSONArray messageslist = new JSONArray(objStatus.get("message").toString());
                                        if (messageslist.length() > 0) {
                                            strMessage = messageslist.get(0).toString();
                                        }
                                    }
                                    if (strMessage.equals("")) {
                                        strMessage = getString(R.string.Session_Expired);
                                    }
                                    mainDelegate.alertDialog1(getActivity(), "Alert", strMessage, "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Logout runs only after the user confirms the alert,
                                            // not when it appears.
                                            mainDelegate.processLogout(null, getActivity());
                                        }
                                    });
                                    return;
                                }
                            }
                        }

                        // Phonebook Data
                        if (tag.equals(mainDelegate.function.htAppInfo.get("PHONEBOOK").toString())) {
                            JSONObject jsonobject = new JSONObject(response);
                            if (jsonobject.has("AppData")) {
                                JSONObject jsonObject = new JSONObject(jsonobject.get("AppData").toString());
                                if (jsonObject.has("status")) {
                                    if (jsonObject.get("status").toString().equals("success")) {
                                        // Update Data In Database
                                        mainDelegate.function.updateData("PHONEBOOK", response);
                                        // Both outcomes end in processData. The only difference is
                                        // that a non-empty Data array may first seed the read-id
                                        // list.
                                        if (jsonobject.get("Data").toString().equals("[]") || jsonobject.get("Data").toString().equals("")) {
                                            // Rebuild From Updated Cache
                                            processData();
                                        } else {
                                            //Set Readed
                                            if (mainDelegate.function.getData("Readed_PHONEBOOK").equals("")) {
                                                // Readed_PHONEBOOK holds ids each wrapped in plus
                                                // signs. Example: ids 7 and 12 give "+7++12+", so a
                                                // lookup for "+7+" cannot match inside "+17+". It is
                                                // seeded with every id of the response only while it
                                                // is still empty. Later fetches do not add ids here;
                                                // rows are added one by one when opened.
                                                String strReaded = "";
                                                JSONArray jsonarr = jsonobject.getJSONArray("Data");
                                                for (int k = 0; k < jsonarr.length(); k++) {
                                                    JSONObject objReaded = jsonarr.getJSONObject(k);
                                                    strReaded += "+" + jsonarr.getJSONObject(k).getString("id") + "+";
                                                }
                                                mainDelegate.function.updateData("Readed_PHONEBOOK", strReaded);
                                            }

                                            // Data Available
                                            // Process Data
                                            processData();
                                        }
                                    } else {
                                        // On a non-success status, the stored login is cleared
                                        // whenever message has an entry. The entry is lower-cased,
                                        // its spaces are removed, and it is compared with the
                                        // Invalid_Token string. A match leads to a logout prompt;
                                        // any other text is shown as is.
                                        if (jsonObject.has("message")){
                                            JSONArray messageslist = new JSONArray(jsonObject.get("message").toString());
                                            if (messageslist.length() > 0){
                                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                                if (messageslist.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                                    // Clear Data
                                                    mainDelegate.function.updateData("CCP_LOGIN", "");
                                                    mainDelegate.alertDialog1(getActivity(), "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Go Login Screen
                                                            mainDelegate.processLogout(null, getActivity());
                                                        }
                                                    });
                                                } else {
                                                    mainDelegate.alertDialog(getActivity(), messageslist.get(0).toString());
                                                }
                                            } else {
                                                // An empty message array still produces an alert,
                                                // with empty text.
                                                mainDelegate.alertDialog(getActivity(), "");
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (tag.equals(mainDelegate.function.htAppInfo.get("PHONEBOOK_PAGE").toString())) {
                            // Paged branch. When strLastID is "0", the page replaces the
                            // PHONEBOOK_ cache for this property; otherwise it is merged in by id.
                            // Read ids are seeded as in the full-list branch. The page is then
                            // appended to the list directly, without reading the cache back.
                            JSONObject jsonobject = new JSONObject(response);
                            if (jsonobject.has("AppData")) {
                                JSONObject jsonObject = new JSONObject(jsonobject.get("AppData").toString());
                                if (jsonObject.has("status")) {
                                    if (jsonObject.get("status").toString().equals("success")) {
                                        if (jsonobject.has("Data")) {
                                            JSONArray orderarray = new JSONArray(jsonobject.get("Data").toString());
                                            // Only a first page overwrites the stored array;
                                            // saveData_Pagination merges later pages so earlier
                                            // items are kept.
                                            if (strLastID.equals("0")) {
                                                // Only Cache First Page
                                                mainDelegate.function.updateData("PHONEBOOK_" + strFrom_ID, orderarray.toString());
                                            } else {
                                                saveData_Pagination(orderarray);
                                            }

                                            // Readed ID
                                            if (orderarray.length() > 0) {
                                                if (mainDelegate.function.getData("Readed_PHONEBOOK").equals("")) {
                                                    String strReaded = "";
                                                    JSONArray jsonarr = jsonobject.getJSONArray("Data");
                                                    for (int k = 0; k < jsonarr.length(); k++) {
                                                        JSONObject objReaded = jsonarr.getJSONObject(k);
                                                        strReaded += "+" + jsonarr.getJSONObject(k).getString("id") + "+";
                                                    }
                                                    mainDelegate.function.updateData("Readed_PHONEBOOK", strReaded);
                                                }
                                            }

                                            // Runs even for an empty page. On a first page this
                                            // clears the list and shows the no-data view.
                                            processData_Pagination(orderarray);
                                        }
                                    } else {
                                        // Same failure handling as the full-list branch: the login
                                        // is cleared, then either a logout prompt or the message
                                        // is shown.
                                        if (jsonObject.has("message")){
                                            JSONArray messageslist = new JSONArray(jsonObject.get("message").toString());
                                            if (messageslist.length() > 0){
                                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                                if (messageslist.get(0).toString().toLowerCase().replace(" ", "").equals(getString(R.string.Invalid_Token))) {
                                                    // Clear Data
                                                    mainDelegate.function.updateData("CCP_LOGIN", "");
                                                    mainDelegate.alertDialog1(getActivity(), "Alert", "Session has expired. Please Re-Log In", "OK", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Go Login Screen
                                                            mainDelegate.processLogout(null, getActivity());
                                                        }
                                                    });
                                                } else {
                                                    mainDelegate.alertDialog(getActivity(), messageslist.get(0).toString());
                                                }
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
            }

        } catch (Exception e) {
            // Also catches a reply that is not JSON, such as an empty body, and shows the
            // exception text in an alert.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(getActivity(), e.toString());
        }
    }

    /**
     * Failure callback for both request kinds. A response of exactly "500" gets the
     * CONNECTION_ERROR3 text; any other value gets CONNECTION_ERROR1.
     */
    @Override
    public void onError(String tag, String response) {

        dismissLoading();
        if (response.equals("500")){
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Returns early once the fragment is detached (getActivity() is null), so late callbacks do
     * not touch the views of a detached fragment.
     */
    private void showLoading(){

        if (getActivity() == null) return;

        // Show Loading
        if (rl_Loading.getVisibility() == View.GONE){
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Clears both loading indicators: the overlay and the pull-to-refresh spinner. Calling it when
     * neither is showing changes nothing, so several callers can invoke it in a row.
     */
    private void dismissLoading(){

        if (getActivity() == null) return;

        // Dismiss Loading
        if (rl_Loading.getVisibility() == View.VISIBLE){
            rl_Loading.setVisibility(View.GONE);
        }

        // Dimiss Swipe Loading
        if (swipeView != null){
            if (swipeView.isRefreshing()){
                swipeView.setRefreshing(false);
            }
        }
    }

    // ------------------- Start Data Process Adapter ---------------------//
    private void processData_Pagination(JSONArray jsonarr){

        // Builds rows and section headers straight from one page of server items. The lists start
        // fresh on a first page (strLastID "0") or when either list is null; otherwise rows
        // accumulate across pages. The list adapter is then created once or refreshed in place.
        if (ArrayHeader != null && Array_PhoneBook != null){
            if (strLastID.equals("0")){
                // Remove Old Array
                Array_PhoneBook = new ArrayList<>();
                ArrayHeader = new ArrayList<>();
                strHeader = "";
            }
        } else {
            // Remove Old Array
            Array_PhoneBook = new ArrayList<>();
            ArrayHeader = new ArrayList<>();
            strHeader = "";
        }

        try {
            if (jsonarr != null && jsonarr.length() > 0){
                for (int i = 0; i < jsonarr.length(); i++){
                    JSONObject jsonobj = new JSONObject(jsonarr.get(i).toString());
                   HashMap map = new HashMap();

                    // Every known field is preset to "", so the adapter and the detail screen can
                    // call toString() on these keys without null checks. Present, non-empty JSON
                    // values then overwrite them.
                    map.put("id", "");
                    map.put("user_id", "");
                    map.put("property_id", "");
                    map.put("category_id", "");
                    map.put("name", "");
                    map.put("picture", "");
                    map.put("remark", "");
                    map.put("property_name", "");
                    map.put("category_name", "");

                    if (jsonobj.has("id") && jsonobj.get("id").toString().length() > 0){
                        map.put("id", jsonobj.get("id").toString());
                    }
                    if (jsonobj.has("user_id") && jsonobj.get("user_id").toString().length() > 0){
                        map.put("user_id", jsonobj.get("user_id").toString());
                    }
                    if (jsonobj.has("property_id") && jsonobj.get("property_id").toString().length() > 0){
                        map.put("property_id", jsonobj.get("property_id").toString());
                    }
                    if (jsonobj.has("category_id") && jsonobj.get("category_id").toString().length() > 0){
                        map.put("category_id", jsonobj.get("category_id").toString());
                    }
                    if (jsonobj.has("name") && jsonobj.get("name").toString().length() > 0){
                        map.put("name", jsonobj.get("name").toString());
                    }
                    if (jsonobj.has("picture") && jsonobj.get("picture").toString().length() > 0){
                        map.put("picture", jsonobj.get("picture").toString());
                    }
                    if (jsonobj.has("remark") && jsonobj.get("remark").toString().length() > 0){
                        map.put("remark", jsonobj.get("remark").toString());
                    }
                    if (jsonobj.has("property_name") && jsonobj.get("property_name").toString().length() > 0){
                        map.put("property_name", jsonobj.get("property_name").toString());
                    }
                    // Only items with a category name can add a header; items without one are
                    // still added as rows.
                    if (jsonobj.has("category_name") && jsonobj.get("category_name").toString().length() > 0){
                        map.put("category_name", jsonobj.get("category_name").toString());

                        // The first header always starts at row 0, even if earlier rows on this
                        // page had no category.
                        if (ArrayHeader == null || ArrayHeader.size() == 0){
                            if (jsonobj.has("category_description") && jsonobj.get("category_description").toString().length() > 0){
                                ArrayHeader.add(new ZR_ListAdapter.Section(0, "<strong>"+jsonobj.get("category_name").toString()+"</strong><br></br>"+jsonobj.get("category_description").toString()));
                            } else {
                                ArrayHeader.add(new ZR_ListAdapter.Section(0, jsonobj.get("category_name").toString()));
                            }
                        } else {
                            // Check Exist
                            boolean blExist = true;
                            // intSize is the index this row gets once it is added at the end of
                            // the loop body, so a new header sits directly above it. Example: with
                            // 12 rows already listed, a new category's header is placed at 12.
                            int intSize = Array_PhoneBook.size();
                            String strCategory = "";
                            if (jsonobj.has("category_description") && jsonobj.get("category_description").toString().length() > 0){
                                strCategory = "<strong>"+jsonobj.get("category_name").toString()+"</strong><br></br>"+jsonobj.get("category_description").toString();
                            } else {
                                strCategory = jsonobj.get("category_name").toString();
                            }
                            for (int j = 0; j < ArrayHeader.size(); j++){
                                if (ArrayHeader.get(j).getTitle().equals(strCategory)){
                                    blExist = false;
                                    break;
                                }
                            }
                            if (blExist){
                                ArrayHeader.add(new ZR_ListAdapter.Section(intSize, strCategory));
                            }
                        }
                    }

                    // Contact Info
                    if (jsonobj.has("contact") && jsonobj.get("contact").toString().length() > 0){
                        // Contacts are an array of objects with c_type and c_detail. Tel and HP
                        // values accumulate, joined by ":-:", and each is also copied to a
                        // matching _Call key used for dialing. Address and Email keep only the
                        // last value seen, and other types are ignored. Example: Tel entries "1"
                        // and "2" give Tel = "1:-:2".
                        JSONArray contactarr = new JSONArray(jsonobj.get("contact").toString());
                        if (contactarr.length() > 0){
                            for (int k = 0; k < contactarr.length(); k++){
                                JSONObject contactjobj = new JSONObject(contactarr.getJSONObject(k).toString());
                                if (contactjobj.has("c_type")){
                                    if (contactjobj.get("c_type").toString().equals("Tel")){
                                        if (contactjobj.has("c_detail") && contactjobj.get("c_detail").toString().length() > 0){
                                            if (map.containsKey("Tel")){
                                                map.put("Tel", map.get("Tel")+":-:"+contactjobj.get("c_detail").toString());
                                            } else {
                                                map.put("Tel", contactjobj.get("c_detail").toString());
                                            }

                                            if (map.containsKey("Tel_Call")){
                                                map.put("Tel_Call", map.get("Tel_Call")+":-:"+contactjobj.get("c_detail").toString());
                                            } else {
                                                map.put("Tel_Call", contactjobj.get("c_detail").toString());
                                            }
                                        }
                                    } else if (contactjobj.get("c_type").toString().equals("HP")){
                                        if (contactjobj.has("c_detail") && contactjobj.get("c_detail").toString().length() > 0){
                                            if (map.containsKey("HP")){
                                                map.put("HP", map.get("HP")+":-:"+contactjobj.get("c_detail").toString());
                                            } else {
                                                map.put("HP", contactjobj.get("c_detail").toString());
                                            }

                                            if (map.containsKey("HP_Call")){
                                                map.put("HP_Call", map.get("HP_Call")+":-:"+contactjobj.get("c_detail").toString());
                                            } else {
                                                map.put("HP_Call", contactjobj.get("c_detail").toString());
                                            }
                                        }
                                    } else if (contactjobj.get("c_type").toString().equals("Address")){
                                        if (contactjobj.has("c_detail") && contactjobj.get("c_detail").toString().length() > 0){
                                            map.put("Address", contactjobj.get("c_detail").toString());
                                        }
                                    } else if (contactjobj.get("c_type").toString().equals("Email")){
                                        if (contactjobj.has("c_detail") && contactjobj.get("c_detail").toString().length() > 0){
                                            map.put("Email", contactjobj.get("c_detail").toString());
                                        }
                                    }
                                }
                            }
                        }
                    }

                    Array_PhoneBook.add(map);
                }
            }

            // The empty test looks at headers, not rows, so a page whose items all lack category
            // names shows the no-data view.
            if (ArrayHeader != null && ArrayHeader.size() == 0) {
                // Show No Data
                displayNoData();
            } else {
                hideBlockView();
            }

            // The list adapter is built on the first call and then reused; later calls only
            // replace its sections and notify it. The two branches differ only in the header
            // layout, which is chosen by the delegate's APP value.
            if (mainDelegate.APP.equals("SKYWORLD")){
                if (adapter == null){
                    adapter = new LoaderAdapter();
                    ZR_ListAdapter sectionAdapter = new ZR_ListAdapter(getActivity(), adapter, R.layout.list_item_header_phonebook_skyworld, R.id.header);
                    sectionAdapter.setSections(ArrayHeader.toArray(new ZR_ListAdapter.Section[0]));
                    listview_phonebook.setAdapter(sectionAdapter);
                } else {
                    // The cast relies on the list's adapter being the ZR_ListAdapter created
                    // together with adapter, here or in ProcessTask.
                    if (listview_phonebook != null){
                        ((ZR_ListAdapter) listview_phonebook.getAdapter()).setSections(ArrayHeader.toArray(new ZR_ListAdapter.Section[0]));
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                if (adapter == null){
                    adapter = new LoaderAdapter();
                    ZR_ListAdapter sectionAdapter = new ZR_ListAdapter(getActivity(), adapter, R.layout.list_item_header_phonebook, R.id.header);
                    sectionAdapter.setSections(ArrayHeader.toArray(new ZR_ListAdapter.Section[0]));
                    listview_phonebook.setAdapter(sectionAdapter);
                } else {
                    if (listview_phonebook != null){
                        ((ZR_ListAdapter) listview_phonebook.getAdapter()).setSections(ArrayHeader.toArray(new ZR_ListAdapter.Section[0]));
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Parses the cached full-list response off the main thread into local lists, keeping only
     * items whose property_id equals strFrom_ID. On the main thread it then swaps those lists into
     * the fragment's fields and rebuilds the adapter. The result is "DONE" when Data has items,
     * even if none match the property; "EMPTY" when Data is an empty array; and null when Data is
     * missing or parsing fails.
     */
    private class ProcessTask extends AsyncTask<String, Void, String> {

        private String strPhone = "";
        private ArrayList<ZR_ListAdapter.Section> arrayHeader = null;
        private ArrayList<HashMap> arrayData = null;

        /**
         * Fresh lists keep the background work from writing into the lists the adapter is
         * currently showing.
         */
        public ProcessTask(String strPhone) {
            this.strPhone = strPhone;
            // Process Data
            arrayHeader = new ArrayList<>();
            arrayData = new ArrayList<>();
        }

        /**
         * onPreExecute already runs on the main thread, so runOnUiThread here runs showLoading at
         * once. getActivity() must be non-null when execute() is called.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Show Loading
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
                JSONObject jsonobject = new JSONObject(strPhone);
                if (jsonobject.has("Data")) {
                    JSONArray jsonarray = new JSONArray(jsonobject.get("Data").toString());
                    if (jsonarray.length() > 0) {
                        for (int i = 0; i < jsonarray.length(); i++) {
                            HashMap map = new HashMap();
                            JSONObject jsonobj = new JSONObject(jsonarray.getJSONObject(i).toString());

                            // Check Property ID
                            if (jsonobj.has("property_id") && jsonobj.get("property_id").toString().length() > 0){
                                // Items with no property_id, or one for another property, are
                                // skipped entirely. With an empty strFrom_ID, every item is
                                // skipped, because a non-empty id never equals "".
                                if (jsonobj.get("property_id").toString().equals(strFrom_ID)){

                                    // Unlike the paged parser, picture and remark are left absent
                                    // rather than preset when missing. The adapter checks
                                    // containsKey before reading them.
                                    map.put("id", "");
                                    if (jsonobj.has("id") && jsonobj.get("id").toString().length() > 0){
                                        map.put("id", jsonobj.get("id").toString());
                                    }
                                    map.put("user_id", "");
                                    if (jsonobj.has("user_id") && jsonobj.get("user_id").toString().length() > 0){
                                        map.put("user_id", jsonobj.get("user_id").toString());
                                    }
                                    map.put("property_id", jsonobj.get("property_id").toString());
                                    map.put("category_id", "");
                                    if (jsonobj.has("category_id") && jsonobj.get("category_id").toString().length() > 0){
                                        map.put("category_id", jsonobj.get("category_id").toString());
                                    }
                                    map.put("name", "");
                                    if (jsonobj.has("name") && jsonobj.get("name").toString().length() > 0){
                                        map.put("name", jsonobj.get("name").toString());
                                    }
                                    if (jsonobj.has("picture") && jsonobj.get("picture").toString().length() > 0){
                                        map.put("picture", jsonobj.get("picture").toString());
                                    }
                                    // Contact Info
                                    if (jsonobj.has("contact") && jsonobj.get("contact").toString().length() > 0){
                                        JSONArray contactarr = new JSONArray(jsonobj.get("contact").toString());
                                        if (contactarr.length() > 0){
                                            for (int k = 0; k < contactarr.length(); k++){
                                                JSONObject contactjobj = new JSONObject(contactarr.getJSONObject(k).toString());
                                                if (contactjobj.has("c_type")){
                                                    if (contactjobj.get("c_type").toString().equals("Tel")){
                                                        if (contactjobj.has("c_detail") && contactjobj.get("c_detail").toString().length() > 0){
                                                            if (map.containsKey("Tel")){
                                                                map.put("Tel", map.get("Tel")+":-:"+contactjobj.get("c_detail").toString());
                                                            } else {
                                                                map.put("Tel", contactjobj.get("c_detail").toString());
                                                            }

                                                            if (map.containsKey("Tel_Call")){
                                                                map.put("Tel_Call", map.get("Tel_Call")+":-:"+contactjobj.get("c_detail").toString());
                                                            } else {
                                                                map.put("Tel_Call", contactjobj.get("c_detail").toString());
                                                            }
                                                        }
                                                    } else if (contactjobj.get("c_type").toString().equals("HP")){
                                                        if (contactjobj.has("c_detail") && contactjobj.get("c_detail").toString().length() > 0){
                                                            if (map.containsKey("HP")){
                                                                map.put("HP", map.get("HP")+":-:"+contactjobj.get("c_detail").toString());
                                                            } else {
                                                                map.put("HP", contactjobj.get("c_detail").toString());
                                                            }

                                                            if (map.containsKey("HP_Call")){
                                                                map.put("HP_Call", map.get("HP_Call")+":-:"+contactjobj.get("c_detail").toString());
                                                            } else {
                                                                map.put("HP_Call", contactjobj.get("c_detail").toString());
                                                            }
                                                        }
                                                    } else if (contactjobj.get("c_type").toString().equals("Address")){
                                                        if (contactjobj.has("c_detail") && contactjobj.get("c_detail").toString().length() > 0){
                                                            map.put("Address", contactjobj.get("c_detail").toString());
                                                        }
                                                    } else if (contactjobj.get("c_type").toString().equals("Email")){
                                                        if (contactjobj.has("c_detail") && contactjobj.get("c_detail").toString().length() > 0){
                                                            map.put("Email", contactjobj.get("c_detail").toString());
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (jsonobj.has("remark") && jsonobj.get("remark").toString().length() > 0){
                                        map.put("remark", jsonobj.get("remark").toString());
                                    }
                                    map.put("property_name", "");
                                    if (jsonobj.has("property_name") && jsonobj.get("property_name").toString().length() > 0){
                                        map.put("property_name", jsonobj.get("property_name").toString());
                                    }
                                    map.put("category_name", "");
                                    if (jsonobj.has("category_name") && jsonobj.get("category_name").toString().length() > 0){
                                        map.put("category_name", jsonobj.get("category_name").toString());

                                        // The first category gets a header at position 0, and
                                        // later new categories get one at the index of the row
                                        // about to be added. With a description, the header text is HTML: the
                                        // name in bold, a line break, then the description.
                                        // Otherwise it is the bare name.
                                        if (arrayHeader == null || arrayHeader.size() == 0){
                                            if (jsonobj.has("category_description") && jsonobj.get("category_description").toString().length() > 0){
                                                arrayHeader.add(new ZR_ListAdapter.Section(0, "<strong>"+jsonobj.get("category_name").toString()+"</strong><br></br>"+jsonobj.get("category_description").toString()));
                                            } else {
                                                arrayHeader.add(new ZR_ListAdapter.Section(0, jsonobj.get("category_name").toString()));
                                            }
                                            strHeader = jsonobj.get("category_name").toString();
                                        } else {
                                            // Check Exist
                                            boolean blExist = true;
                                            for (int j = 0; j < arrayHeader.size(); j++){
                                                // A header counts as existing when its title is the
                                                // bare name or begins with the bold name. A category
                                                // seen once with a description and once without
                                                // therefore still gets a single header.
                                                if (arrayHeader.get(j).getTitle().equals(jsonobj.get("category_name").toString()) || arrayHeader.get(j).getTitle().toString().startsWith("<strong>" + jsonobj.get("category_name").toString() + "</strong>")){
                                                    blExist = false;
                                                    break;
                                                }
                                            }
                                            if (blExist){
                                                if (jsonobj.has("category_description") && jsonobj.get("category_description").toString().length() > 0){
                                                    arrayHeader.add(new ZR_ListAdapter.Section(arrayData.size(), "<strong>"+jsonobj.get("category_name").toString()+"</strong><br></br>"+jsonobj.get("category_description").toString()));
                                                } else {
                                                    arrayHeader.add(new ZR_ListAdapter.Section(arrayData.size(), jsonobj.get("category_name").toString()));
                                                }
                                                strHeader = jsonobj.get("category_name").toString();
                                            }
                                        }
                                    }

                                    // Every kept item becomes a row, whether or not it has a
                                    // category.
                                    arrayData.add(map);
                                }
                            }
                        }

                        // Data Available
                        return "DONE";
                    } else {
                        // No Data
                        return "EMPTY";
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            // Null tells onPostExecute to leave the current lists and adapter untouched.
            return null;
        }

        /**
         * Runs on the main thread. For any non-null result it swaps the parsed lists into the
         * fields, shows or hides the empty state, and builds a new LoaderAdapter and
         * ZR_ListAdapter, replacing the old ones. It then handles a pending banner request.
         */
        @Override
        protected void onPostExecute(String s) {

            dismissLoading();

            if (s == null) return;

            ArrayHeader = arrayHeader;
            Array_PhoneBook = arrayData;

            // A "DONE" result with no matching rows still goes to hideBlockView, whose own
            // empty-header check then shows the no-data text.
            if (s.equals("DONE")){
                // Data Available
                hideBlockView();
            } else if (s.equals("EMPTY")){
                // Show No Data
                displayNoData();
            }

            if (mainDelegate.APP.equals("SKYWORLD")) {
                adapter = new LoaderAdapter();
                ZR_ListAdapter sectionAdapter = new ZR_ListAdapter(getActivity(), adapter, R.layout.list_item_header_phonebook_skyworld, R.id.header);
                sectionAdapter.setSections(ArrayHeader.toArray(new ZR_ListAdapter.Section[0]));
                listview_phonebook.setAdapter(sectionAdapter);

            } else {
                adapter = new LoaderAdapter();
                ZR_ListAdapter sectionAdapter = new ZR_ListAdapter(getActivity(), adapter, R.layout.list_item_header_phonebook, R.id.header);
                sectionAdapter.setSections(ArrayHeader.toArray(new ZR_ListAdapter.Section[0]));
                listview_phonebook.setAdapter(sectionAdapter);
            }


            // Banner or notification path: the delegate names a row id to open. If the id is
            // found, the detail screen opens and the request is cleared. If not, one fresh fetch
            // is made. A second miss after that fetch clears the request. Offline, nothing is
            // fetched and the request stays set.
            if (mainDelegate.bln_fromBanner){
                dismissLoading();
                // Find In Data
                boolean blExist = false;
                int int_pos = 0;

                for (int i = 0; i < Array_PhoneBook.size(); i++){
                    // Every row built by ProcessTask has an id key, preset to "" when missing, so
                    // toString() here finds a value.
                    if (Array_PhoneBook.get(i).get("id").toString().equals(mainDelegate.str_fromBanner_value)){
                        blExist = true;
                        int_pos = i;
                        break;
                    }
                }

                if (blExist){
                    // The extras match the row-click handler in LoaderAdapter, with missing keys
                    // sent as empty strings.
                    Intent intent = new Intent(getActivity(),PhonebookActivity.class);
                    if (Array_PhoneBook.get(int_pos).containsKey("picture")){
                        intent.putExtra("IMAGE", Array_PhoneBook.get(int_pos).get("picture").toString());
                    } else {
                        intent.putExtra("IMAGE", "");
                    }
                    if (Array_PhoneBook.get(int_pos).containsKey("name")){
                        intent.putExtra("NAME", Array_PhoneBook.get(int_pos).get("name").toString());
                    } else {
                        intent.putExtra("NAME", "");
                    }
                    if (Array_PhoneBook.get(int_pos).containsKey("Tel")){
                        intent.putExtra("TEL", Array_PhoneBook.get(int_pos).get("Tel").toString());
                    } else {
                        intent.putExtra("TEL", "");
                    }
                    if (Array_PhoneBook.get(int_pos).containsKey("HP")){
                        intent.putExtra("HP", Array_PhoneBook.get(int_pos).get("HP").toString());
                    } else {
                        intent.putExtra("HP", "");
                    }
                    if (Array_PhoneBook.get(int_pos).containsKey("Email")){
                        intent.putExtra("EMAIL", Array_PhoneBook.get(int_pos).get("Email").toString());
                    } else {
                        intent.putExtra("EMAIL", "");
                    }
                    if (Array_PhoneBook.get(int_pos).containsKey("Address")){
                        intent.putExtra("ADDRESS", Array_PhoneBook.get(int_pos).get("Address").toString());
                    } else {
                        intent.putExtra("ADDRESS", "");
                    }
                    if (Array_PhoneBook.get(int_pos).containsKey("category_name")){
                        intent.putExtra("CATEGORY", Array_PhoneBook.get(int_pos).get("category_name").toString());
                    } else {
                        intent.putExtra("CATEGORY", "");
                    }
                    if (Array_PhoneBook.get(int_pos).containsKey("remark")){
                        intent.putExtra("REMARKS", Array_PhoneBook.get(int_pos).get("remark").toString());
                    } else {
                        intent.putExtra("REMARKS", "");
                    }

                    // if Readed ID Not Exist Do This
                    if (!mainDelegate.function.getData("Readed_PHONEBOOK").equals("")){
                        // The id is recorded only when the read list already holds something; with
                        // an empty list, nothing is recorded here.
                        String strData_Readed = mainDelegate.function.getData("Readed_PHONEBOOK");
                        if (!strData_Readed.contains("+"+Array_PhoneBook.get(int_pos).get("id").toString()+"+")){
                            strData_Readed += "+"+Array_PhoneBook.get(int_pos).get("id").toString()+"+";
                            mainDelegate.function.updateData("Readed_PHONEBOOK", strData_Readed);
                        }
                    }

                    startActivity(intent);
                    // Slide transition applied right after starting the detail screen.
                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    // The banner request is cleared before returning, so a later rebuild does not
                    // reopen the same screen.
                    mainDelegate.bln_fromBanner = false;
                    mainDelegate.str_fromBanner_value = "";
                    mainDelegate.notification_start = "";
                    return;
                }
                // bln_afterRefresh separates the first miss, which triggers a fetch, from a miss
                // after that fetch, which gives up.
                if (!bln_afterRefresh){
                    if (mainDelegate.bln_fromBanner){
                        if (mainDelegate.function.isConnect(getActivity())){
                            if (swipeView != null){
                                if (!swipeView.isRefreshing()) {
                                    swipeView.setRefreshing(true);
                                }
                            }
                            bln_afterRefresh = true;
                            requestPhonebook();
                        }
                    }
                } else {
                    mainDelegate.bln_fromBanner = false;
                    mainDelegate.str_fromBanner_value = "";
                    mainDelegate.notification_start = "";
                }
            }

        }
    }


    /**
     * Merges a later page into the PHONEBOOK_<property> cache by id. An item whose id already
     * exists replaces the old entry in place, a new id is appended, and items without an id are
     * dropped. Example: cached ids [1, 2] and page ids [2, 3] give [1, new 2, 3]. An empty or null
     * page leaves the cache untouched.
     */
    private void saveData_Pagination(JSONArray new_getarray){
        try {
            if (new_getarray != null && new_getarray.length() > 0) {
                String data = mainDelegate.function.getData("PHONEBOOK_"+strFrom_ID);

                JSONArray old_array = null;
                // A missing cache starts from an empty array, so the first later page saved
                // becomes the whole cache.
                if (!data.equals("")){
                    old_array = new JSONArray(data);
                } else {
                    old_array = new JSONArray();
                }

                for (int i = 0; i < new_getarray.length(); i++){
                    JSONObject jsonobj = new JSONObject(new_getarray.get(i).toString());
                    if (jsonobj.has("id")){
                        boolean blFound = false;
                        if (old_array.length() > 0){
                            for (int j = 0; j < old_array.length(); j++){
                                JSONObject jobj = new JSONObject(old_array.get(j).toString());
                                if (jobj.has("id")){
                                    if (jsonobj.get("id").toString().equals(jobj.get("id").toString())){
                                        // Already Exist
                                        old_array.put(j, jsonobj);
                                        blFound = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!blFound){
                            old_array.put(jsonobj);
                        }
                    }
                }

                // Update Data In Database
                mainDelegate.function.updateData("PHONEBOOK_"+strFrom_ID, old_array.toString());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    // ------------------- End Paging Data Process Adapter ---------------------//



    private void hideBlockView(){

        // Hides the refresh button, then shows the no-data text only while there are no section
        // headers. That lets it be called after any rebuild, whether or not rows remain.
        if (btn_Refresh.getVisibility() == View.VISIBLE) btn_Refresh.setVisibility(View.GONE);

        if (ArrayHeader != null && ArrayHeader.size() == 0){
            // Show No Data && Hide Listview
            if (tv_nodata.getVisibility() == View.GONE) tv_nodata.setVisibility(View.VISIBLE);
        } else {
            // Show Listview && Hide No Data
            if (tv_nodata.getVisibility() == View.VISIBLE) tv_nodata.setVisibility(View.GONE);
        }
    }
    /**
     * Only turns the refresh button and no-data text on; hideBlockView turns them off again.
     */
    private void displayNoData(){
        // Show No Data && Hide Listview
        if (btn_Refresh.getVisibility() == View.GONE) btn_Refresh.setVisibility(View.VISIBLE);
        if (tv_nodata.getVisibility() == View.GONE) tv_nodata.setVisibility(View.VISIBLE);
    }

    /**
     * Row taps are handled by each row's own rl_Content listener in LoaderAdapter.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }


    /**
     * Row adapter over Array_PhoneBook, wrapped by ZR_ListAdapter, which adds the section headers.
     * getItem and getItemId both return the position, and getView reads the row map directly by
     * position.
     */
    public class LoaderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads the field on each call, so a swapped Array_PhoneBook shows up at the next
            // notify or adapter rebuild.
            if (Array_PhoneBook != null){
                return Array_PhoneBook.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a fresh row on every call instead of using convertView. Visibility set to GONE
         * on one row therefore never carries over to another. It fills the row from the map at
         * this position and attaches click listeners for dialing, email and the detail screen.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder viewHolder = new ViewHolder();

            LayoutInflater inflate = LayoutInflater.from(getActivity());
            convertView = inflate.inflate(R.layout.list_phonebook_item, null);

            viewHolder.img_User = convertView.findViewById(R.id.img_User);
            viewHolder.tv_Line1 = convertView.findViewById(R.id.tv_Line1);
            viewHolder.tv_Line2 = convertView.findViewById(R.id.tv_Line2);
            viewHolder.rl_Content = convertView.findViewById(R.id.rl_Content);
            // Clips the content's children to the view's outline, so they follow its background
            // shape.
            viewHolder.rl_Content.setClipToOutline(true);
            viewHolder.rl_Phone = convertView.findViewById(R.id.rl_Phone);
            viewHolder.rl_Mobile = convertView.findViewById(R.id.rl_Mobile);
            viewHolder.rl_Email = convertView.findViewById(R.id.rl_Email);
            viewHolder.tv_Type = convertView.findViewById(R.id.tv_Type);
            viewHolder.tv_Name = convertView.findViewById(R.id.tv_Name);
            viewHolder.tv_Remarks = convertView.findViewById(R.id.tv_Remarks);
            viewHolder.tv_Phone = convertView.findViewById(R.id.tv_Phone);
            viewHolder.tv_Mobile = convertView.findViewById(R.id.tv_Mobile);
            viewHolder.tv_Email = convertView.findViewById(R.id.tv_Email);

            viewHolder.tv_Type.setTypeface(mainDelegate.getSemibold());
            viewHolder.tv_Name.setTypeface(mainDelegate.getSemibold());
            viewHolder.tv_Remarks.setTypeface(mainDelegate.getRegular());
            viewHolder.tv_Phone.setTypeface(mainDelegate.getRegular());
            viewHolder.tv_Mobile.setTypeface(mainDelegate.getRegular());
            viewHolder.tv_Email.setTypeface(mainDelegate.getRegular());


            // A position beyond the current list gets the bare inflated row, with no data and no
            // listeners.
            if (position < Integer.valueOf(Array_PhoneBook.size())) {
                // IMAGE
                if (Array_PhoneBook.get(position).containsKey("picture") && Array_PhoneBook.get(position).get("picture").toString().length() > 0) {
                    Picasso.with(getActivity()).load(Array_PhoneBook.get(position).get("picture").toString())
                            .fit()
                            .centerInside()
                            .placeholder(R.drawable.intercom)
                            .into(viewHolder.img_User);
                } else {
                    mainDelegate.function.setImage(getActivity(), viewHolder.img_User, R.drawable.intercom);
                }

                // Category, name and remark are set only when present; since each row is freshly
                // inflated, absent values keep the layout's default text.
                if (Array_PhoneBook.get(position).containsKey("category_name")){
                    viewHolder.tv_Type.setText(Array_PhoneBook.get(position).get("category_name").toString());
                }
                // NAME
                if (Array_PhoneBook.get(position).containsKey("name")){
                    viewHolder.tv_Name.setText(Array_PhoneBook.get(position).get("name").toString());
                }
                // REMARKS
                if (Array_PhoneBook.get(position).containsKey("remark")){
                    viewHolder.tv_Remarks.setText(Array_PhoneBook.get(position).get("remark").toString());
                }
                // PHONE
                if (Array_PhoneBook.get(position).containsKey("Tel") && Array_PhoneBook.get(position).get("Tel").toString().length() > 0){
                    // Several numbers, stored joined by ":-:", are shown one per line in the same
                    // link colour through HTML; a single number gets that colour without breaks.
                    // Example: "1:-:2" becomes two coloured lines separated by <br>. A missing or
                    // empty value hides the whole phone block.
                    if (Array_PhoneBook.get(position).get("Tel").toString().contains(":-:")){
                        String strArrayList[] = mainDelegate.function.Split(Array_PhoneBook.get(position).get("Tel").toString(), ":-:");
                        if (strArrayList != null && strArrayList.length > 0){
                            String strItem = "";
                            for (int i = 0; i < strArrayList.length; i++){
                                if (i == (strArrayList.length-1)){
                                    strItem += "<font color=\"#039ae5\">"+strArrayList[i]+"</font>";
                                } else {
                                    strItem += "<font color=\"#039ae5\">"+strArrayList[i]+"</font>"+"<br>";
                                }

                            }
                            viewHolder.tv_Phone.setText(Html.fromHtml(strItem));
                        }
                    } else {
                        viewHolder.tv_Phone.setText(Html.fromHtml("<font color=\"#039ae5\">"+Array_PhoneBook.get(position).get("Tel").toString()+"</font>"));
                    }
                } else {
                    viewHolder.tv_Phone.setText("");
                    viewHolder.rl_Phone.setVisibility(View.GONE);
                }
                // MOBILE
                if (Array_PhoneBook.get(position).containsKey("HP") && Array_PhoneBook.get(position).get("HP").toString().length() > 0){
                    // Mobile numbers follow the same display rules as the phone block above.
                    if (Array_PhoneBook.get(position).get("HP").toString().contains(":-:")){
                        String strArrayList[] = mainDelegate.function.Split(Array_PhoneBook.get(position).get("HP").toString(), ":-:");
                        if (strArrayList != null && strArrayList.length > 0){
                            String strItem = "";
                            for (int i = 0; i < strArrayList.length; i++){
                                if (i == (strArrayList.length-1)){
                                    strItem += "<font color=\"#039ae5\">"+strArrayList[i]+"</font>";
                                } else {
                                    strItem += "<font color=\"#039ae5\">"+strArrayList[i]+"</font>"+"<br>";
                                }
                            }
                            viewHolder.tv_Mobile.setText(Html.fromHtml(strItem));
                        }
                    } else {
                        viewHolder.tv_Mobile.setText(Html.fromHtml("<font color=\"#039ae5\">"+Array_PhoneBook.get(position).get("HP").toString()+"</font>"));
                    }
                } else {
                    viewHolder.tv_Mobile.setText("");
                    viewHolder.rl_Mobile.setVisibility(View.GONE);
                }
                // EMAIL
                if (Array_PhoneBook.get(position).containsKey("Email") && Array_PhoneBook.get(position).get("Email").toString().length() > 0){
                    // Only one email is kept per contact, so no splitting is needed.
                    viewHolder.tv_Email.setText(Html.fromHtml("<font color=\"#039ae5\">"+Array_PhoneBook.get(position).get("Email").toString()+"</font>"));
                } else {
                    viewHolder.tv_Email.setText("");
                    viewHolder.rl_Email.setVisibility(View.GONE);
                }

                // With the phone, mobile and email blocks all hidden, both separator lines are
                // hidden too.
                if (viewHolder.rl_Email.getVisibility() == View.GONE && viewHolder.rl_Mobile.getVisibility() == View.GONE && viewHolder.rl_Phone.getVisibility() == View.GONE){
                    // Hide Top Line
                    viewHolder.tv_Line1.setVisibility(View.GONE);
                    viewHolder.tv_Line2.setVisibility(View.GONE);
                }

                // A tap sets the delegate's bln_dunkill flag. It then offers a choice list when
                // Tel_Call holds several numbers, or otherwise a confirm dialog that dials the
                // single number shown.
                viewHolder.rl_Phone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (viewHolder.tv_Phone.getText().toString().length() > 0){
                            mainDelegate.bln_dunkill = true;
                            // Tel_Call exists whenever Tel does, since both are written together,
                            // and the text check above passes only when Tel was non-empty.
                            if (Array_PhoneBook.get(position).get("Tel_Call").toString().contains(":-:")){
                                // The overlay shown here is cleared inside callList just before
                                // the action sheet opens.
                                showLoading();
                                callList(Array_PhoneBook.get(position).get("Tel_Call").toString());
                            } else {
                                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(getActivity());
                                dialog.setTitle("");
                                dialog.setCancelable(false);
                                dialog.setMessage(viewHolder.tv_Phone.getText().toString());
                                dialog.setPositiveButton("Call", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            dialog.dismiss();
                                            try {
                                                // The number is taken from the displayed text, not
                                                // from the row map, and is reduced to digits, '+'
                                                // and '|' before dialing.
                                                String numberToCall = viewHolder.tv_Phone.getText().toString().replaceAll("[^0-9|\\+]", "");
                                                Uri call = Uri.parse("tel:" + numberToCall);
                                                Intent surf = new Intent(Intent.ACTION_DIAL, call);
                                                getActivity().startActivity(surf);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                dialog.setNegativeButton("Cancel", null);
                                dialog.show();
                            }
                        }
                    }
                });

                // Works like the phone block, but reads HP_Call and shows no overlay before
                // callList.
                viewHolder.rl_Mobile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (viewHolder.tv_Mobile.getText().toString().length() > 0){
                            mainDelegate.bln_dunkill = true;
                            if (Array_PhoneBook.get(position).get("HP_Call").toString().contains(":-:")){
                                callList(Array_PhoneBook.get(position).get("HP_Call").toString());
                            } else {
                                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(getActivity());
                                dialog.setTitle("");
                                dialog.setCancelable(false);
                                dialog.setMessage(viewHolder.tv_Mobile.getText().toString());
                                dialog.setPositiveButton("Call", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            dialog.dismiss();
                                            try {
                                                String numberToCall = viewHolder.tv_Mobile.getText().toString().replaceAll("[^0-9|\\+]", "");
                                                Uri call = Uri.parse("tel:" + numberToCall);
                                                Intent surf = new Intent(Intent.ACTION_DIAL, call);
                                                getActivity().startActivity(surf);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                dialog.setNegativeButton("Cancel", null);
                                dialog.show();
                            }
                        }
                    }
                });

                // Opens a chooser for a plain-text ACTION_SEND intent with the shown address as
                // the recipient; any exception is only printed.
                viewHolder.rl_Email.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (viewHolder.tv_Email.getText().toString().length() > 0){
                            mainDelegate.bln_dunkill = true;
                            try {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{viewHolder.tv_Email.getText().toString()});
                                startActivity(Intent.createChooser(intent, "Send Email"));
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                });

                // A tap on the row body opens PhonebookActivity with the row's fields as string
                // extras, sending missing keys as empty strings, and marks the row as read.
                viewHolder.rl_Content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(),PhonebookActivity.class);
                        if (Array_PhoneBook.get(position).containsKey("picture")){
                            intent.putExtra("IMAGE", Array_PhoneBook.get(position).get("picture").toString());
                        } else {
                            intent.putExtra("IMAGE", "");
                        }
                        if (Array_PhoneBook.get(position).containsKey("name")){
                            intent.putExtra("NAME", Array_PhoneBook.get(position).get("name").toString());
                        } else {
                            intent.putExtra("NAME", "");
                        }
                        if (Array_PhoneBook.get(position).containsKey("Tel")){
                            intent.putExtra("TEL", Array_PhoneBook.get(position).get("Tel").toString());
                        } else {
                            intent.putExtra("TEL", "");
                        }
                        if (Array_PhoneBook.get(position).containsKey("HP")){
                            intent.putExtra("HP", Array_PhoneBook.get(position).get("HP").toString());
                        } else {
                            intent.putExtra("HP", "");
                        }
                        if (Array_PhoneBook.get(position).containsKey("Email")){
                            intent.putExtra("EMAIL", Array_PhoneBook.get(position).get("Email").toString());
                        } else {
                            intent.putExtra("EMAIL", "");
                        }
                        if (Array_PhoneBook.get(position).containsKey("Address")){
                            intent.putExtra("ADDRESS", Array_PhoneBook.get(position).get("Address").toString());
                        } else {
                            intent.putExtra("ADDRESS", "");
                        }
                        if (Array_PhoneBook.get(position).containsKey("category_name")){
                            intent.putExtra("CATEGORY", Array_PhoneBook.get(position).get("category_name").toString());
                        } else {
                            intent.putExtra("CATEGORY", "");
                        }
                        if (Array_PhoneBook.get(position).containsKey("remark")){
                            intent.putExtra("REMARKS", Array_PhoneBook.get(position).get("remark").toString());
                        } else {
                            intent.putExtra("REMARKS", "");
                        }

                        // if Readed ID Not Exist Do This
                        if (!mainDelegate.function.getData("Readed_PHONEBOOK").equals("")){
                            // The id is appended only when the read list is non-empty and does not
                            // already contain "+id+", so each id is stored once.
                            String strData_Readed = mainDelegate.function.getData("Readed_PHONEBOOK");
                            if (!strData_Readed.contains("+"+Array_PhoneBook.get(position).get("id").toString()+"+")){
                                strData_Readed += "+"+Array_PhoneBook.get(position).get("id").toString()+"+";
                                mainDelegate.function.updateData("Readed_PHONEBOOK", strData_Readed);
                            }
                        }

                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                    }
                });
            }

            return convertView;
        }

        /**
         * Holds the row's views for a single getView call; a new one is made per call and is not
         * attached to the view.
         */
        class ViewHolder {
            CircularImageView img_User;
            RelativeLayout rl_Content;
            RelativeLayout rl_Email;
            RelativeLayout rl_Mobile;
            RelativeLayout rl_Phone;
            TextView tv_Type;
            TextView tv_Name;
            TextView tv_Remarks;
            TextView tv_Line1;
            TextView tv_Line2;
            TextView tv_Phone;
            TextView tv_Mobile;
            TextView tv_Email;
        }
        // ------------------- End Data Process Adapter ---------------------//
    }


    /**
     * Keeps the old drawable's bounds when swapping in the floating-circles drawable, so the
     * spinner keeps its laid-out size.
     */
    private void customProgressBar(){
        if (pager_loading != null){
            final Rect bounds = pager_loading.getIndeterminateDrawable().getBounds();
            pager_loading.setIndeterminateDrawable(getProgressDrawable());
            pager_loading.getIndeterminateDrawable().setBounds(bounds);
        }
    }
    /**
     * Reads four colours from the default shared preferences under keys named by string resources.
     * Each one falls back to a colour resource when its key is absent.
     */
    private int[] getProgressDrawableColors() {
        int colors[] = new int[4];
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        colors[0] = prefs.getInt(getString(R.string.firstcolor_pref_key),
                getResources().getColor(R.color.darkpurple));
        colors[1] = prefs.getInt(getString(R.string.secondcolor_pref_key),
                getResources().getColor(R.color.darkblue));
        colors[2] = prefs.getInt(getString(R.string.thirdcolor_pref_key),
                getResources().getColor(R.color.darkorange));
        colors[3] = prefs.getInt(getString(R.string.fourthcolor_pref_key),
                getResources().getColor(R.color.darkgreen));
        return colors;
    }
    /**
     * Builds the floating-circles drawable from the four preference colours.
     */
    private Drawable getProgressDrawable() {
        return new ChromeFloatingCirclesDrawable.Builder(getActivity())
                .colors(getProgressDrawableColors())
                .build();
    }

    // Property Info
    private void processProperty(){
        // CURRENT_PROPERTY holds a JSON array, and only the first entry's property_id is used. If
        // the cache is empty or cannot be parsed, strFrom_ID stays empty and processData still
        // runs, which then filters out every cached row.
        String strProperty = mainDelegate.function.getData("CURRENT_PROPERTY");
        if (!strProperty.equals("")){
            try {
                JSONArray jArray = new JSONArray(strProperty);
                if (jArray != null && jArray.length() > 0){
                    JSONObject jobj = new JSONObject(jArray.getJSONObject(0).toString());
                    if (jobj.has("property_id")){
                        strFrom_ID = jobj.get("property_id").toString();
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        processData();
    }
    /**
     * Returns paging to its first-page state. With strLastID at "0", the next page reply resets
     * the lists and overwrites the per-property page cache.
     */
    private void resetLastID(){
        bln_Finished = false;
        endless_loading = true;
        strLastID = "0";
    }
}
