/*
 * Shows one submitted checklist from the values it was started with and lets the user fetch that
 * checklist as a PDF. init reads the intent extras and fills the labels, meter readings, joined
 * car park, access card and key fob lists, and signature images. It also fills an expandable list
 * whose groups are the elements of the DATA array and whose children are each element's "items"
 * array. The download button opens a cached PDF named from checklist_submission_id if one exists
 * in the app's external files directory. Otherwise requestMy_vp_checklist_submission builds the
 * request, and downloadPDF_Stream posts it on a worker thread, streams the reply into that same
 * file name, hides the loading overlay on the UI thread and opens the file. A one-second polling
 * runnable and processResponse handle queued network tokens and session error codes.
 */
package com.galvitia.c2c.Appointment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galvitia.c2c.R;
import com.galvitia.c2c.Webview.Webview_Activity;
import com.galvitia.c2c.utils.AppDelegate;
import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecklistDetailsActivity extends AppCompatActivity {

    /**
     * Static handle to the most recently created instance, set in onCreate before init runs and
     * cleared in onDestroy.
     */
    public static Activity self = null;
    private Intent intent = null;
    private ImageView img_Back;
    private TextView tv_Sign, tv_UnitInfo_Label, tv_Type_Label, tv_Staff_Label, tv_CarPark_Label, tv_Meter_Label,
            tv_Category_Label, tv_Reading_Label, tv_DateTime_Label, tv_Remarks_Label, tv_Tnc_Label, tv_Card_Label,
            tv_Key_Label, tv_ItemList_Label, tv_Sign1, tv_Electricity_Label, tv_UnitNo_Label;

    /**
     * Meter block, hidden for the handover checklist type and shown for every other type.
     */
    private RelativeLayout ll_meter;

    private ExpandableListView elv_listview;
    private ELV_Adapter elv_adapter;
    /**
     * Sections parsed from the DATA extra, read by the adapter for every row: each element is one
     * group and its "items" array supplies the children. Stays null if DATA fails to parse, which
     * the adapter treats as zero groups.
     */
    private JSONArray jsonArray;
    /**
     * Raw extras copied in init. CAR_PARK, access_cards, key_fobs and METER_DATA hold JSON array
     * text that init parses for display.
     */
    private String CHECKLIST_TYPE, UNIT, STAFF, TYPE, SIGN, SIGN1, TNC, REMARK, SIGN_DATE,
            SIGN_DATE1, PROPERTY_ID, UNIT_ID, Checklist_ID, CAR_PARK, STAFF_NAME, USER_NAME, METER_DATA,
            access_cards, key_fobs, CURRENT_PROPERTY;
    private TextView tv_car_park, tv_elect_reading, tv_elect_date, tv_water_reading, tv_water_date, tv_from1, tv_from,
            tv_name1, tv_sign_date1, tv_staff, tv_type, tv_unit, tv_sign_date, tv_name, et_key_fobs, et_access_cards,
            tv_tnc, tv_remark;
    /**
     * Identifies the submission in the download request and also names the cached PDF, so the
     * button's existence check and the download's output file agree on HandoverChecklist_<id>.pdf.
     */
    private String checklist_submission_id;
    private Button btn_dl;
    private ImageView img_Sign, img_Sign1;
    /**
     * Full-screen loading overlay toggled by showLoading and dismissLoading.
     */
    private RelativeLayout rl_Loading;

    /**
     * Once processResponse sets this, the polling runnable returns on its next run without
     * rescheduling itself, which ends the loop.
     */
    boolean bln_KillHandler;

    private PDFView pdfView;
    private AppDelegate mainDelegate = null;
    private Handler handler = null;
    /**
     * Tokens of pending requests. Each poll asks networkPost for the reply under every token and
     * drops a token once it yields a reply or an error.
     */
    private Vector vctNetworkToken = null;
    /**
     * Progress dialog that the response and loading paths dismiss when it is showing. Every use
     * here checks it for null first.
     */
    private ProgressDialog pDialog;

    /**
     * Polls once per second through handler. For each queued token, an ERROR reply dismisses the
     * dialog, shows a connection alert and drops the token. NODATA leaves the token queued so the
     * next run asks again. Any other reply goes to processResponse.
     */
    private Runnable NetworkUpdate = new Runnable() {
        public void run() {
            if (bln_KillHandler)
                return;
            if (vctNetworkToken != null) {
                for (int i = 0; i < vctNetworkToken.size(); i++) {
                    Vector vctResponse = mainDelegate.function.networkPost
                            .getResponse(vctNetworkToken.elementAt(i)
                                    .toString());
                    // Element 0 carries the NODATA or ERROR marker; when the marker is ERROR,
                    // element 1 holds the failure text.
                    if (vctResponse.elementAt(0).toString().equals("NODATA")
                            || vctResponse.elementAt(0).toString()
                                    .equals("ERROR")) {
                        if (vctResponse.elementAt(0).toString().equals("ERROR")) {
                            if (pDialog != null) {
                                if (pDialog.isShowing())
                                    pDialog.dismiss();
                            }
                            // Failure text containing "500" gets the CONNECTION_ERROR3 message.
                            // Any other text, for example one containing "404", gets
                            // CONNECTION_ERROR1.
                            if (vctResponse.elementAt(1).toString()
                                    .contains("500")) {
                                mainDelegate.alertDialog(
                                        ChecklistDetailsActivity.this,
                                        getString(R.string.CONNECTION_ERROR3));
                            } else {
                                mainDelegate.alertDialog(
                                        ChecklistDetailsActivity.this,
                                        getString(R.string.CONNECTION_ERROR1));
                            }
                            Log.v("NETWORKREQUEST",
                                    "FAIL:"
                                            + vctResponse.elementAt(1).toString());
                            vctNetworkToken.removeElementAt(i);
                        }
                    } else {
                        // processResponse sets bln_KillHandler, so after a real reply this run
                        // still reschedules, but the next run exits at once.
                        processResponse(vctResponse);
                        vctNetworkToken.removeElementAt(i);
                    }
                }

            }
            // Reposting after 1000 ms is what keeps the loop alive until bln_KillHandler is set.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklist_details);

        // The application object is cast to AppDelegate, which supplies the fonts, TOKEN, LINK,
        // network helpers and dialogs used throughout. It must be assigned before init, which uses
        // it on most lines.
        mainDelegate = (AppDelegate) getApplication();
        mainDelegate.activity = this;
        // A no-argument Handler binds to the looper of the thread creating it, here the main
        // thread, so the polling runnable runs on the UI thread.
        handler = new Handler();
        vctNetworkToken = new Vector();

        self = this;
        init();
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only while it still points at this instance, so destroying
        // an older instance does not wipe the handle of a newer one.
        if (self == this) {
            self = null;
        }
        super.onDestroy();
    }

    private void init() {

        rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
        // The empty listener makes the overlay clickable, so taps made while it is visible are
        // consumed instead of reaching the views beneath it.
        rl_Loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Each label is looked up and given the regular or semibold typeface from mainDelegate.
        // The label text itself comes from the layout.
        tv_UnitInfo_Label = (TextView) findViewById(R.id.tv_UnitInfo_Label);
        tv_UnitInfo_Label.setTypeface(mainDelegate.getRegular());
        tv_Type_Label = (TextView) findViewById(R.id.tv_Type_Label);
        tv_Type_Label.setTypeface(mainDelegate.getRegular());
        tv_Staff_Label = (TextView) findViewById(R.id.tv_Staff_Label);
        tv_Staff_Label.setTypeface(mainDelegate.getRegular());
        tv_CarPark_Label = (TextView) findViewById(R.id.tv_CarPark_Label);
        tv_CarPark_Label.setTypeface(mainDelegate.getSemibold());
        tv_Meter_Label = (TextView) findViewById(R.id.tv_Meter_Label);
        tv_Meter_Label.setTypeface(mainDelegate.getRegular());
        tv_Category_Label = (TextView) findViewById(R.id.tv_Category_Label);
        tv_Category_Label.setTypeface(mainDelegate.getSemibold());
        tv_Reading_Label = (TextView) findViewById(R.id.tv_Reading_Label);
        tv_Reading_Label.setTypeface(mainDelegate.getSemibold());
        tv_DateTime_Label = (TextView) findViewById(R.id.tv_DateTime_Label);
        tv_DateTime_Label.setTypeface(mainDelegate.getSemibold());
        tv_Sign = (TextView) findViewById(R.id.tv_Sign);
        tv_Sign.setTypeface(mainDelegate.getRegular());
        tv_Electricity_Label = (TextView) findViewById(R.id.tv_Electricity_Label);
        tv_Electricity_Label.setTypeface(mainDelegate.getRegular());
        tv_Remarks_Label = (TextView) findViewById(R.id.tv_Remarks_Label);
        tv_Remarks_Label.setTypeface(mainDelegate.getRegular());
        tv_Tnc_Label = (TextView) findViewById(R.id.tv_Tnc_Label);
        tv_Tnc_Label.setTypeface(mainDelegate.getRegular());
        tv_Card_Label = (TextView) findViewById(R.id.tv_Card_Label);
        tv_Card_Label.setTypeface(mainDelegate.getSemibold());
        tv_Key_Label = (TextView) findViewById(R.id.tv_Key_Label);
        tv_Key_Label.setTypeface(mainDelegate.getSemibold());
        tv_ItemList_Label = (TextView) findViewById(R.id.tv_ItemList_Label);
        tv_ItemList_Label.setTypeface(mainDelegate.getRegular());
        tv_Sign1 = (TextView) findViewById(R.id.tv_Sign1);
        tv_Sign1.setTypeface(mainDelegate.getRegular());

        ll_meter = (RelativeLayout) findViewById(R.id.ll_meter);

        // DATA is parsed first, inside the same try as the other extras. If it is not valid JSON,
        // the JSONException skips every later getStringExtra and those fields stay null.
        if ((intent = getIntent()) != null) {
            try {
                jsonArray = new JSONArray(intent.getStringExtra("DATA"));

                CHECKLIST_TYPE = intent.getStringExtra("CHECKLIST_TYPE");
                UNIT = intent.getStringExtra("UNIT");
                STAFF = intent.getStringExtra("STAFF");
                TYPE = intent.getStringExtra("TYPE");
                SIGN = intent.getStringExtra("SIGN");
                TNC = intent.getStringExtra("TNC");
                REMARK = intent.getStringExtra("REMARK");
                SIGN_DATE = intent.getStringExtra("SIGN_DATE");
                SIGN_DATE1 = intent.getStringExtra("SIGN_DATE1");
                SIGN1 = intent.getStringExtra("SIGN1");
                STAFF_NAME = intent.getStringExtra("STAFF_NAME");
                USER_NAME = intent.getStringExtra("USER_NAME");
                METER_DATA = intent.getStringExtra("METER_DATA");
                CAR_PARK = intent.getStringExtra("CAR_PARK");
                access_cards = intent.getStringExtra("access_cards");
                key_fobs = intent.getStringExtra("key_fobs");
                CURRENT_PROPERTY = intent.getStringExtra("CURRENT_PROPERTY");
                PROPERTY_ID = intent.getStringExtra("PROPERTY_ID");
                Checklist_ID = intent.getStringExtra("Checklist_ID");
                UNIT_ID = intent.getStringExtra("UNIT_ID");
                checklist_submission_id = intent.getStringExtra("checklist_submission_id");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Only the handover checklist type hides the meter block. Visibility is changed only when
        // it differs from the wanted state.
        if (CHECKLIST_TYPE.equals("HND_OVR_CHKLST")) {
            if (ll_meter.getVisibility() == View.VISIBLE) {
                ll_meter.setVisibility(View.GONE);
            }
        } else {
            if (ll_meter.getVisibility() == View.GONE) {
                ll_meter.setVisibility(View.VISIBLE);
            }
        }

        img_Back = (ImageView) findViewById(R.id.img_Back);

        // Any APP value other than the one compared here swaps in the dark back-arrow drawable.
        // The matching value keeps the layout's drawable.
        if (!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        img_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // overridePendingTransition is called right after finish so the screen leaves with
                // a slide to the right instead of the default animation.
                finish();
                overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
            }
        });


        // elv_listview must be assigned before the adapter is attached and measured, because
        // getGroupView calls elv_listview.expandGroup on every bind.
        elv_listview = (ExpandableListView) findViewById(R.id.elv_listview);
        elv_adapter = new ELV_Adapter();
        elv_listview.setAdapter(elv_adapter);
        // Measuring here binds rows through getGroupView, which expands groups as a side effect.
        setListViewHeightBasedOnItems2(elv_listview);

        tv_car_park = (TextView) findViewById(R.id.tv_car_park);
        tv_car_park.setTypeface(mainDelegate.getSemibold());
        // The raw CAR_PARK text is shown first. The try block further down replaces it with the
        // joined item values when CAR_PARK parses as a JSON array.
        tv_car_park.setText(CAR_PARK);
        tv_elect_reading = (TextView) findViewById(R.id.tv_elect_reading);
        tv_elect_reading.setTypeface(mainDelegate.getRegular());
        tv_elect_date = (TextView) findViewById(R.id.tv_elect_date);
        tv_elect_date.setTypeface(mainDelegate.getRegular());
        tv_water_reading = (TextView) findViewById(R.id.tv_water_reading);
        tv_water_reading.setTypeface(mainDelegate.getRegular());
        tv_water_date = (TextView) findViewById(R.id.tv_water_date);
        tv_water_date.setTypeface(mainDelegate.getRegular());
        // METER_DATA is read as an array whose element 0 is electricity and element 1 is water,
        // each with "reading" and "datetime". Electricity is filled before water, so a one-element
        // array still shows electricity and then throws, leaving the water fields empty.
        try {
            JSONArray jsonArray = new JSONArray(METER_DATA);
            tv_elect_reading.setText(jsonArray.getJSONObject(0).getString("reading"));
            tv_elect_date.setText(jsonArray.getJSONObject(0).getString("datetime"));
            tv_water_reading.setText(jsonArray.getJSONObject(1).getString("reading"));
            tv_water_date.setText(jsonArray.getJSONObject(1).getString("datetime"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        btn_dl = (Button) findViewById(R.id.btn_dl);
        btn_dl.setTypeface(mainDelegate.getSemibold());
        btn_dl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The cached file sits in the app-specific external files directory under the name
                // downloadPDF_Stream writes; for example, id 57 gives HandoverChecklist_57.pdf.
                String sboxPath = getExternalFilesDir(null).getAbsolutePath() + File.separator +
                        "HandoverChecklist_" + checklist_submission_id + ".pdf";

                // An existing file is opened directly with no network call. dismissLoading runs
                // first so no overlay stays over the viewer.
                if (new File(sboxPath).exists()) {

                    try {

                        dismissLoading();

                        mainDelegate.openNewPDF(ChecklistDetailsActivity.this, "HandoverChecklist_" +
                                checklist_submission_id + ".pdf");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {

                    // Without a connection nothing is requested, and the shared no-connection
                    // handler runs instead.
                    if (mainDelegate.function.isConnect(ChecklistDetailsActivity.this)) {
                        requestMy_vp_checklist_submission();
                    } else {
                        mainDelegate.function.noConnection(ChecklistDetailsActivity.this, 2);
                    }
                }

            }
        });

        tv_from1 = (TextView) findViewById(R.id.tv_from1);
        tv_from1.setTypeface(mainDelegate.getRegular());
        tv_from1.setText(CURRENT_PROPERTY);
        tv_from = (TextView) findViewById(R.id.tv_from);
        tv_from.setTypeface(mainDelegate.getRegular());
        tv_name1 = (TextView) findViewById(R.id.tv_name1);
        tv_name1.setTypeface(mainDelegate.getRegular());
        // String concatenation turns a null STAFF_NAME or USER_NAME into the text "Name: null".
        tv_name1.setText("Name: " + STAFF_NAME);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_name.setText("Name: " + USER_NAME);
        tv_name.setTypeface(mainDelegate.getRegular());
        tv_sign_date1 = (TextView) findViewById(R.id.tv_sign_date1);
        tv_sign_date1.setTypeface(mainDelegate.getRegular());
        // Signature dates arrive as yyyy-MM-dd H:mm:ss and are reformatted for display. This one
        // uses hh, which pads the hour to two digits (9 becomes 09), while SIGN_DATE below uses h
        // and shows 9.
        tv_sign_date1.setText("Date: " + mainDelegate.function.parseDate(SIGN_DATE1, "yyyy-MM-dd H:mm:ss",
                "dd MMM yyyy hh:mma"));
        tv_tnc = (TextView) findViewById(R.id.tv_tnc);
        tv_tnc.setTypeface(mainDelegate.getRegular());
        tv_remark = (TextView) findViewById(R.id.tv_remark);
        tv_remark.setTypeface(mainDelegate.getRegular());
        tv_staff = (TextView) findViewById(R.id.tv_staff);
        tv_staff.setTypeface(mainDelegate.getSemibold());
        tv_type = (TextView) findViewById(R.id.tv_type);
        tv_type.setTypeface(mainDelegate.getSemibold());
        tv_UnitNo_Label = (TextView) findViewById(R.id.tv_UnitNo_Label);
        tv_UnitNo_Label.setTypeface(mainDelegate.getRegular());
        tv_unit = (TextView) findViewById(R.id.tv_unit);
        tv_unit.setTypeface(mainDelegate.getSemibold());
        tv_sign_date = (TextView) findViewById(R.id.tv_sign_date);
        tv_sign_date.setTypeface(mainDelegate.getRegular());

        img_Sign = (ImageView) findViewById(R.id.img_Sign);
        img_Sign1 = (ImageView) findViewById(R.id.img_Sign1);

        // An empty TNC hides its label; tv_tnc still receives the rendered empty text below, which
        // shows nothing.
        if (TNC.length() == 0) {
            if (tv_Tnc_Label.getVisibility() == View.VISIBLE)
                tv_Tnc_Label.setVisibility(View.GONE);
        } else {
            if (tv_Tnc_Label.getVisibility() == View.GONE)
                tv_Tnc_Label.setVisibility(View.VISIBLE);
        }

        // Html.fromHtml turns the terms text's markup into styled text rather than showing raw
        // tags.
        tv_tnc.setText(Html.fromHtml(TNC));
        tv_unit.setText(UNIT);
        tv_type.setText(TYPE);
        tv_staff.setText(STAFF);
        tv_remark.setText(REMARK);
        tv_sign_date.setText("Date: " + mainDelegate.function.parseDate(SIGN_DATE, "yyyy-MM-dd H:mm:ss", "dd MMM yyyy h:mma"));

        try {


            // The two count views are looked up inside the try but before any parsing, so they get
            // their typeface even when an array below fails to parse.
            et_key_fobs = (TextView) findViewById(R.id.et_key_fobs);
            et_key_fobs.setTypeface(mainDelegate.getSemibold());
            et_access_cards = (TextView) findViewById(R.id.et_access_cards);
            et_access_cards.setTypeface(mainDelegate.getSemibold());

            // All three arrays are joined the same way: the item_value of every element, separated
            // by a comma and line break, with none after the last. For elements with item_value A1
            // and B2 the text is "A1,\nB2", and an empty array yields an empty string. All three
            // share this try, so a parse failure on one skips the ones after it.
            JSONArray jsonArray = new JSONArray(CAR_PARK);
            String str_car_park = "";
            for (int i = 0; i < jsonArray.length(); i++) {
                if (i == jsonArray.length() - 1) {
                    str_car_park = str_car_park + jsonArray.getJSONObject(i).getString("item_value");
                } else {
                    str_car_park = str_car_park + jsonArray.getJSONObject(i).getString("item_value") + ",\n";
                }
            }
            tv_car_park.setText(str_car_park);

            JSONArray jsonArray2 = new JSONArray(access_cards);
            String str_access_cards = "";
            for (int i = 0; i < jsonArray2.length(); i++) {
                if (i == jsonArray2.length() - 1) {
                    str_access_cards = str_access_cards + jsonArray2.getJSONObject(i).getString("item_value");
                } else {
                    str_access_cards = str_access_cards + jsonArray2.getJSONObject(i).getString("item_value") + ",\n";
                }
            }
            et_access_cards.setText(str_access_cards);

            JSONArray jsonArray3 = new JSONArray(key_fobs);
            String str_key_fobs = "";
            for (int i = 0; i < jsonArray3.length(); i++) {
                if (i == jsonArray3.length() - 1) {
                    str_key_fobs = str_key_fobs + jsonArray3.getJSONObject(i).getString("item_value");
                } else {
                    str_key_fobs = str_key_fobs + jsonArray3.getJSONObject(i).getString("item_value") + ",\n";
                }
            }
            et_key_fobs.setText(str_key_fobs);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Records a page-view event through mainDelegate under these two page names.
        mainDelegate.sendFirebaseLogEvent("Appointment Page", "Check List Details Page");

        // Both signature images are loaded from the SIGN and SIGN1 values into their image views
        // through the shared download helper.
        mainDelegate.function.download_Image(this, SIGN, img_Sign, 0);
        mainDelegate.function.download_Image(this, SIGN1, img_Sign1, 0);
    }

    /**
     * Gives the list a fixed height equal to its content so the whole list is laid out at once.
     * The row count is the groups plus all children; for example, groups with 3 and 1 items give 2
     * + 4 = 6. Positions 0 to 5 are each measured through getGroupView, and their heights, the
     * divider gaps and the padding are summed. Returns false and changes nothing when no adapter
     * is set.
     */
    public boolean setListViewHeightBasedOnItems2(ExpandableListView listView) {

        BaseExpandableListAdapter listAdapter = (BaseExpandableListAdapter) listView.getExpandableListAdapter();
        if (listAdapter != null) {

            int numberOfGroups = listAdapter.getGroupCount();
            int totalHeight = 0;
            // Converts 500 dp to pixels with the screen density, for example 1000 px at density
            // 2.0. It is used as an AT_MOST width so wide rows wrap and report their wrapped
            // height.
            int desiredWidth = View.MeasureSpec.makeMeasureSpec((int) (listView.getResources().getDisplayMetrics().density * 500.0F), View.MeasureSpec.AT_MOST);

            int numberOfChildren = 0;

            numberOfChildren = numberOfGroups;
            for (int i = 0; i < listAdapter.getGroupCount(); i++) {
                numberOfChildren = numberOfChildren + listAdapter.getChildrenCount(i);
            }

            for (int i = 0; i < numberOfChildren; i++) {

                View groupItem = listAdapter.getGroupView(i, false, null, listView);
                groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

                totalHeight += groupItem.getMeasuredHeight();
            }

            // Dividers sit between rows, so there is one fewer divider than rows: 6 rows with a 2
            // px divider add 10 px.
            int totalDividersHeight = listView.getDividerHeight() *
                    (numberOfChildren - 1);
            int totalPadding = listView.getPaddingTop() + listView.getPaddingBottom();

            // The height is written back through the existing layout params, and requestLayout
            // applies the new size on the next layout pass.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + totalDividersHeight + totalPadding;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }

    /**
     * Static variant that measures every group view and then every child view of that group,
     * scaling each height by (100 − children in that group) / 100. For a 120 px group row with 4
     * children that adds 120 / 100 × 96 = 115.2, truncated to an int as it is added to the total.
     * Dividers add dividerHeight times the row count, minus 2 px. Returns false when no adapter is
     * set.
     */
    public static boolean setListViewHeightBasedOnItems(ExpandableListView listView) {

        View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);

        BaseExpandableListAdapter listAdapter = (BaseExpandableListAdapter) listView.getExpandableListAdapter();
        if (listAdapter != null) {

            int numberOfGroups = listAdapter.getGroupCount();
            int totalHeight = 0;

            int numberOfChildren = numberOfGroups;
            for (int i = 0; i < listAdapter.getGroupCount(); i++) {
                numberOfChildren = numberOfChildren + listAdapter.getChildrenCount(i);
            }

            for (int i = 0; i < listAdapter.getGroupCount(); i++) {

                View groupItem = listAdapter.getGroupView(i, false, null, listView);
                // Rows that are ViewGroups get WRAP_CONTENT params, so measure(0, 0), an
                // unspecified spec in both directions, reports their natural size.
                if (groupItem instanceof ViewGroup) {
                    groupItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                groupItem.measure(0, 0);

                totalHeight += (groupItem.getMeasuredHeight() / 100.0F) * (100 - listAdapter.getChildrenCount(i));

                for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                    View listItem = listAdapter.getChildView(i, j, false, null, listView);
                    if (listItem instanceof ViewGroup) {
                        listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    listItem.measure(0, 0);

                    totalHeight += (listItem.getMeasuredHeight() / 100.0F) * (100 - listAdapter.getChildrenCount(i));
                }

            }

            int totalDividersHeight = (listView.getDividerHeight() * numberOfChildren) - 2;

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }

    /**
     * Opens the named file in Webview_Activity, passing the name as both TITLE and File and the
     * fixed text "pdfName" as LINK. On ActivityNotFoundException it shows a toast and starts the
     * same intent once more.
     */
    public void showPdf(String fileName, Activity activity) {
        try {

            Intent intent = new Intent(activity, Webview_Activity.class);
            intent.putExtra("TITLE", fileName);
            intent.putExtra("LINK", "pdfName");
            intent.putExtra("File", fileName);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No Application available to view PDF", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(activity, Webview_Activity.class);
            intent.putExtra("TITLE", fileName);
            intent.putExtra("LINK", "pdfName");
            intent.putExtra("File", fileName);
            activity.startActivity(intent);
        }
    }

    /**
     * Its only effect is dismissing pDialog when it is showing. Any exception is printed to
     * standard error.
     */
    private void byteArrayToFile(byte[] bytes) {
        try {

            if (pDialog != null) {
                if (pDialog.isShowing())
                    pDialog.dismiss();
            }
        } catch (Exception ex) {
            System.err.println("Error: " + ex.getMessage());
        }
    }

    /**
     * Stops the polling loop first, then checks the reply for a session error. Under AppData,
     * error_code 22, 401 or 21 clears the stored CCP_LOGIN value and shows a dialog whose OK
     * button logs the user out, and the method returns there. Any other reply is re-encoded and
     * handed to byteArrayToFile. A reply that is not JSON throws at the first parse and ends in
     * the catch.
     */
    private void processResponse(Vector vctResponse) {
        bln_KillHandler = true;
        try {
            if (pDialog != null) {
                if (pDialog.isShowing())
                    pDialog.dismiss();
            }
            JSONObject json = new JSONObject(vctResponse.elementAt(0).toString());
            if (json.has("AppData")) {
                // AppData is read with getString and parsed again, which works whether it arrives
                // as a nested object or as JSON text.
                JSONObject AppData = new JSONObject(json.getString("AppData"));

                // An empty error_code counts as no error and falls through to the normal path.
                if (AppData.has("error_code")
                        && AppData.get("error_code").toString().length() > 0) {
                    if (AppData.get("error_code").toString().equals("22")
                            || AppData.get("error_code").toString()
                            .equals("401")
                            || AppData.get("error_code").toString()
                            .equals("21")) {

                        mainDelegate.function.updateData("CCP_LOGIN", "");
                        String strMessage = "";
                        // The logout dialog is shown whether or not the reply has a "message"
                        // array. Its first entry is used, with the session-expired text as the
                        // fallback when the array is missing or empty or that entry is empty.
                        if (AppData.has("message")) {
                            JSONArray jsonArray = new JSONArray(
                                    AppData.get("message").toString());
                            if (jsonArray.length() > 0) {
                                strMessage = jsonArray.get(0).toString();
                            }
                        }
                        if (strMessage.equals("")) {
                            strMessage = getString(R.string.Session_Expired);
                        }

                        mainDelegate.alertDialog1(
                                ChecklistDetailsActivity.this,
                                "Alert", strMessage, "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                        mainDelegate
                                                .processLogout(
                                                        null,
                                                        ChecklistDetailsActivity.this);
                                    }
                                });
                        // Returning here keeps a session-error reply from reaching
                        // byteArrayToFile.
                        return;
                    }
                }
            }

            String sResponse = vctResponse.elementAt(0).toString();
            // The text is turned into platform-default bytes and decoded as UTF-8, then encoded as
            // UTF-8 again for byteArrayToFile.
            sResponse = new String(sResponse.getBytes(), "UTF-8");
            byteArrayToFile(sResponse.getBytes(StandardCharsets.UTF_8.name()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when mainDelegate.TOKEN is empty, so no overlay appears in that case. Otherwise
     * it shows the overlay and sends api_token, property_id, property_unit_id and
     * checklist_submission_id to the base LINK plus the module path stored under
     * DL_VP_CHECKLIST_SUBMISSION. The file name is passed without an extension because
     * downloadPDF_Stream appends .pdf.
     */
    private void requestMy_vp_checklist_submission() {

        if (!mainDelegate.TOKEN.equals("")) {

            try {

                showLoading();

                JSONObject json = new JSONObject();

                json.put("api_token", mainDelegate.TOKEN);
                json.put("property_id", PROPERTY_ID);
                json.put("property_unit_id", UNIT_ID);
                json.put("checklist_submission_id", checklist_submission_id);

                downloadPDF_Stream(mainDelegate.LINK, mainDelegate.function.htAppInfo.get("DL_VP_CHECKLIST_SUBMISSION").toString(),
                        json, "HandoverChecklist_" + checklist_submission_id);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The visibility check means repeated calls change nothing once the overlay is already
     * showing.
     */
    private void showLoading() {
        if (rl_Loading != null && rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the overlay and also dismisses pDialog, so callers clear both loading indicators with
     * one call.
     */
    private void dismissLoading() {

        if (rl_Loading != null && rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }

        if (pDialog != null) {
            if (pDialog.isShowing())
                pDialog.dismiss();
        }
    }

    /**
     * Runs the whole request on a new thread because Android does not allow network access on the
     * main thread, and touches views only through runOnUiThread. It posts one multipart form field
     * named data, holding device details merged with jsonObj. It streams the reply into
     * <filename>.pdf in the external files directory, then hides the overlay and opens the file.
     * Every failure path hides the overlay.
     */
    public void downloadPDF_Stream(final String p_url,
                                   final String module, final JSONObject jsonObj, final String filename) {
        new Thread(new Runnable() {
            public void run() {
                HttpsURLConnection connSSL = null;
                HttpURLConnection connHTTP = null;
                try {

                    String charset = "UTF-8";
                    // The boundary comes from the current millisecond clock, so it differs between
                    // requests.
                    String boundary = "===" + System.currentTimeMillis() + "===";
                    OutputStream outputStream;

                    // Base and module are joined with no separator, so any slash between them has
                    // to come from one of the two strings.
                    URL url = new URL(p_url + module);

                    if (p_url.contains("https://")) {
                        connSSL = (HttpsURLConnection) url.openConnection();
                        connSSL.setUseCaches(false);
                        connSSL.setDoOutput(true);
                        connSSL.setDoInput(true);
                        connSSL.setRequestProperty("Content-Type",
                                "multipart/form-data; boundary=" + boundary);
                        outputStream = connSSL.getOutputStream();
                    } else {
                        connHTTP = (HttpURLConnection) url.openConnection();
                        connHTTP.setUseCaches(false);
                        connHTTP.setDoOutput(true);
                        connHTTP.setDoInput(true);
                        connHTTP.setRequestProperty("Content-Type",
                                "multipart/form-data; boundary=" + boundary);
                        outputStream = connHTTP.getOutputStream();
                    }

                    // Auto-flushing writer over the request body in UTF-8. The header and
                    // form-field helpers below write through it.
                    PrintWriter writer = new PrintWriter(
                            new OutputStreamWriter(outputStream, charset),
                            true);

                    // Device fields are put first, so a key in jsonObj with the same name, such as
                    // width, overwrites them when merged below.
                    JSONObject json = new JSONObject();

                    json.put("imei", "AND:"
                            + new AppDelegate().function.str_IMEI);

                    json.put("width", new AppDelegate().function.intWidth);

                    json.put("height", new AppDelegate().function.intHeight);

                    json.put("app_version", new AppDelegate().function.str_AppVersion);

                    json.put("os_version", new AppDelegate().function.str_AndroidOS);

                    if (jsonObj != null) {
                        Iterator<String> iter = jsonObj.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            try {
                                Object value = jsonObj.get(key);
                                json.put(key, value);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // The User-Agent line and the data field are written into the same writer
                    // through networkPost helpers, the field framed with this boundary and
                    // charset.
                    mainDelegate.networkPost.addHeaderField("User-Agent",
                            "Android", writer);

                    mainDelegate.networkPost.addFormField("data",
                            json.toString(), writer, boundary, charset);

                    InputStream inputStream = null;
                    FileOutputStream output1 = null;

                    // getInputStream sends the body and waits for the reply. On HttpURLConnection
                    // a status of 400 or more throws here, and the catch below handles it.
                    try {
                        // Only one of the two connections is non-null, because the branch above
                        // opens exactly one.
                        if (connHTTP != null) {
                            inputStream = connHTTP.getInputStream();
                        } else if (connSSL != null) {
                            inputStream = connSSL.getInputStream();
                        }

                        String sboxPath = getExternalFilesDir(null).toString();

                        File Folder = new File(sboxPath);

                        // mkdir returns false when the folder already exists, as createNewFile
                        // does for an existing file. FileOutputStream then truncates any earlier
                        // content.
                        Folder.mkdir();
                        File file1 = new File(Folder, filename + ".pdf");
                        try {
                            file1.createNewFile();
                        } catch (Exception e) {
                            e.printStackTrace();

                        }

                        output1 = new FileOutputStream(file1);

                        // Copies in 1024-byte chunks until read returns -1 at the end of the
                        // stream.
                        byte data[] = new byte[1024];
                        int count;
                        while ((count = inputStream.read(data)) > 0)
                            output1.write(data, 0, count);

                        // Closed here so the file is complete before it is opened. The second
                        // close in finally has no effect on a stream that is already closed.
                        output1.close();

                        if (connHTTP != null) {
                            connHTTP.disconnect();
                        } else if (connSSL != null) {
                            connSSL.disconnect();
                        }

                        // View changes must run on the UI thread, so dismissLoading is posted
                        // there.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                dismissLoading();

                            }
                        });

                        // Opens the finished file under the same name the button checks, so later
                        // taps reuse it instead of downloading again.
                        mainDelegate.openNewPDF(ChecklistDetailsActivity.this, filename + ".pdf");

                    } catch (Exception e) {
                        // A download cut short leaves no file under the name btn_dl checks, so
                        // the next tap downloads it again.
                        new File(getExternalFilesDir(null), filename + ".pdf").delete();
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                dismissLoading();

                            }
                        });
                        e.printStackTrace();
                    } finally {
                        if (output1 != null) {
                            try {
                                output1.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } catch (Exception e) {
                    // Catches failures while opening the connection or writing the request, before
                    // the download starts, and hides the overlay.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            dismissLoading();

                        }
                    });
                    e.printStackTrace();
                } finally {
                    // Both connection variables are released here whatever happened in the body.
                    if (connHTTP != null) {
                        connHTTP.disconnect();
                    }
                    if (connSSL != null) {
                        connSSL.disconnect();
                    }
                }
            }
        }).start();

    }

    /**
     * Holder for the group row's views. A new one is built on each bind and not stored on the row
     * view, so it only groups that call's lookups.
     */
    private class ViewHolder {
        LinearLayout ll_Header;
        TextView tv_Check, tv_no_of_chil;
        LinearLayout ll_qty;
    }

    /**
     * Same pattern for a child row: check icon, item text, quantity and item number.
     */
    private class ViewHolder_child {
        ImageView iv_Check;
        TextView tv_Check, tv_qty, tv_Number;
        LinearLayout rl_Content;
    }


    /**
     * Adapter that reads straight from jsonArray: groups are its elements, and children are each
     * element's "items" array. getGroup and getChild return null, so rows are filled by index
     * rather than through item objects.
     */
    private class ELV_Adapter extends BaseExpandableListAdapter {

        private LayoutInflater mInflater;

        private int checkbox_dra_pos = 0, check = 0, all_checked = 0;

        public ELV_Adapter() {
            mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getGroupCount() {
            // A null jsonArray, left when DATA did not parse, yields zero groups instead of an
            // exception.
            return jsonArray != null ? jsonArray.length() : 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Returns 0 when jsonArray is null, the position is past the end, or the group has no
            // "items" array, in which case the JSONException is caught.
            int jsonCount = 0;
            try {
                if (jsonArray != null && groupPosition < jsonArray.length()) {
                    jsonCount = jsonArray.getJSONObject(groupPosition).getJSONArray("items")
                            .length();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonCount;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        /**
         * Ids are plain positions and hasStableIds is false, so the list does not try to track
         * rows across data changes.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;

        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }


        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            // A recycled row is reused when one is passed in; otherwise list_vp_checklist is
            // inflated without a parent.
            if (convertView == null) {
                convertView = ((LayoutInflater) ChecklistDetailsActivity.this
                        .getSystemService(LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.list_vp_checklist, null);
            }

            // Every bind expands this group, so all sections stay open, and a collapsed group
            // opens again whenever its row is bound.
            elv_listview.expandGroup(groupPosition);

            try {

                final ViewHolder holder = new ViewHolder();

                holder.ll_Header = (LinearLayout) convertView.findViewById(R.id.ll_Header);
                mainDelegate.function.setLinearBackgroud(ChecklistDetailsActivity.this, holder.ll_Header, R.color.list_header);

                holder.tv_Check = (TextView) convertView.findViewById(R.id.tv_Check);
                holder.tv_Check.setTypeface(mainDelegate.getSemibold());
                // The section title comes from section_content. A missing key throws and leaves
                // the rest of this row unset.
                holder.tv_Check.setText(jsonArray.getJSONObject(groupPosition).getString("section_content"));
                // Two specific application package names get white title text; all others keep the
                // layout's color.
                if (getApplicationContext().getPackageName().equals("com.galvitia.skyworld")
                        || getApplicationContext().getPackageName().equals("com.galvitia.skyworldconnectstest")) {
                    holder.tv_Check.setTextColor(ContextCompat.getColor(ChecklistDetailsActivity.this, R.color.white));
                }

                holder.ll_qty = (LinearLayout) convertView.findViewById(R.id.ll_qty);
                // The quantity area is hidden on every group row.
                holder.ll_qty.setVisibility(View.GONE);

                holder.tv_no_of_chil = (TextView) convertView.findViewById(R.id.tv_no_of_chil);
                holder.tv_no_of_chil.setTypeface(mainDelegate.getRegular());
                // Shows the item count over itself; for example, a section with 4 items reads
                // "4/4".
                holder.tv_no_of_chil.setText(getChildrenCount(groupPosition) + "/" + getChildrenCount(groupPosition));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition,
                                 final int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {

            if (convertView == null) {
                convertView = ((LayoutInflater) ChecklistDetailsActivity.this
                        .getSystemService(LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.list_vp_checklist_child, null);
            }

            final ViewHolder_child holder = new ViewHolder_child();

            holder.iv_Check = (ImageView) convertView.findViewById(R.id.iv_Check);
            holder.rl_Content = (LinearLayout) convertView.findViewById(R.id.rl_Content);
            holder.tv_Check = (TextView) convertView.findViewById(R.id.tv_Check);
            holder.tv_Check.setTypeface(mainDelegate.getRegular());
            holder.tv_qty = (TextView) convertView.findViewById(R.id.tv_qty);
            holder.tv_Number = (TextView) convertView.findViewById(R.id.tv_Number);
            holder.tv_Number.setTypeface(mainDelegate.getRegular());
            holder.tv_qty.setTypeface(mainDelegate.getRegular());

            try {
                // An item_checkbox value of "yes" gets the checked icon; any other value gets the
                // cancel icon.
                if (jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).getString("item_checkbox").equals("yes")) {
                    holder.iv_Check.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_box_black_24dp));
                } else {
                    holder.iv_Check.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_box_black_cancel));
                }
                // Fields are set in order, so a missing key stops the rest. A recycled view then
                // keeps its earlier values for the fields not reached.
                holder.tv_qty.setText(jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).getString("item_quantity"));
                // childPosition + 1 is added as integers before the dot is appended, so position 0
                // shows "1.".
                holder.tv_Number.setText(String.valueOf(childPosition + 1 + "."));
                holder.tv_Check.setText(jsonArray.getJSONObject(groupPosition).getJSONArray("items").getJSONObject(childPosition).getString("item_content"));
            } catch (JSONException e) {
                e.printStackTrace();
            }


            return convertView;
        }

        /**
         * Children report as selectable, though this adapter attaches no click handling to them.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

}
