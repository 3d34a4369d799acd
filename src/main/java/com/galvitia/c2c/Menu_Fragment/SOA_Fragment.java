/*
 * Displays a money summary for the stored current property in four sections (total, buyer,
 * financier, solicitor), each with progress billing, miscellaneous, late interest, payment
 * received and outstanding balance shown in RM. requestMySOASummary sends the request through
 * ZRService, and onTaskDone checks the reply for errors and expired sessions. It caches a
 * successful reply under MY_SOA_SUMMARY, and processData parses that cache into four JSONObject
 * fields. Three paths draw those fields with the same text-setting steps: the et_Type TextWatcher,
 * the tab cases in onClick, and the Total branch of processData. The rl_Loading overlay and the
 * swipe-refresh spinner share loading feedback, dismissLoading clears both, and the AppDelegate
 * flag load_SOA_Summary decides whether init draws from the cache or onResume fetches again.
 */
package com.galvitia.c2c.Menu_Fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.galvitia.c2c.R;
import com.galvitia.c2c.SOA.SOAActivity;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the four tabs, the type field and the details button, and as
 * the ZRService listener that receives the summary reply.
 */
public class SOA_Fragment extends Fragment implements View.OnClickListener, ZRService.OnTaskDoneListener {
    private View view;
    private AppDelegate mainDelegate;

    /**
     * Every drawing path fills tv_BalanceLabel and value_OutstandingBalance from the same
     * outstanding_balance key, so the headline and the last row repeat one figure.
     */
    private TextView tv_BalanceLabel;
    private TextView value_ProgressBilling;
    private TextView value_Miscellaneous;
    private TextView value_LateInterest;
    private TextView value_PaymentReceived;
    private TextView value_OutstandingBalance;
    private Button btn_SOADetails;
    /**
     * Holds the soa_summary object of the cached reply. Only processData reads it, to split it
     * into the four section objects below.
     */
    private JSONObject soa_summary;
    /**
     * These four objects are null until processData runs and become an empty JSONObject when their
     * key is absent from soa_summary. Every reader treats null and empty alike and shows "RM 0.00"
     * in all six views.
     */
    private JSONObject jsonObject_total;
    private JSONObject jsonObject_buyer;
    private JSONObject jsonObject_financier;
    private JSONObject jsonObject_solicitor;
    private RelativeLayout rl_Buyer;
    private RelativeLayout rl_Financier;
    private RelativeLayout rl_Solicitor;
    private RelativeLayout rl_Total;
    private TextView tv_NavBuyer;
    private TextView tv_NavFinancier;
    private TextView tv_NavSolicitor;
    private TextView tv_NavTotal;
    /**
     * Both ids come from the first entry of the stored CURRENT_PROPERTY array, read in
     * processProperty. They stay null when nothing is stored, and each summary request sends them.
     */
    private String property_id;
    private String property_unit_id;
    private SwipeRefreshLayout swipeView;
    /**
     * Full-screen loading overlay, shown by showLoading and hidden by dismissLoading.
     */
    private RelativeLayout rl_Loading;
    private MaterialEditText et_Type;
    /**
     * Items of the et_Type chooser, added in init. The index picked in the dialog selects a label,
     * and each label in lower case must equal one branch of the TextWatcher, or choosing it
     * changes nothing.
     */
    private ArrayList<String> arrayType = new ArrayList<String>();

    public SOA_Fragment() {
        // Required empty public constructor
    }

    public static SOA_Fragment newInstance(String param1, String param2) {
        SOA_Fragment fragment = new SOA_Fragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates the layout and hands the hosting activity to the shared AppDelegate. It then wires
     * every view through init before returning the root view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.soa_fragment, container, false);

        // The cast needs the application class to be AppDelegate, or a ClassCastException is
        // thrown here.
        mainDelegate = (AppDelegate) getActivity().getApplication();
        mainDelegate.activity = getActivity();

        // init must come after the inflate, because every findViewById in it reads the view field.
        init();
        return view;
    }

    /**
     * onResume runs after onCreateView. When load_SOA_Summary is set, init skipped the cached
     * draw, so this fetches fresh data instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mainDelegate.load_SOA_Summary) {
            if (mainDelegate.function.isConnect(getActivity())) {
                showLoading();
                // The flag is cleared before the request, so later resumes do not fetch again
                // until it is set true once more. When offline the flag stays set, and the next
                // resume tries again.
                mainDelegate.load_SOA_Summary = false;
                requestMySOASummary();
            }
        }
        // Logs the screen view on every resume, whether or not a request was made.
        mainDelegate.sendFirebaseLogEvent("Statement of Account", "");
    }

    /**
     * Builds the chooser items, binds the views and listeners, then loads the property ids and,
     * when allowed, draws the cached summary.
     */
    private void init() {
        arrayType.add("Total");
        arrayType.add("Buyer");
        arrayType.add("Financier");
        arrayType.add("Solicitor");

        swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipeView);
        swipeView.setColorSchemeResources(R.color.colorPrimary1);
        // When connected, the spinner stops only through dismissLoading, called from onTaskDone,
        // onError or the catch in requestMySOASummary. When offline, nothing is sent and the
        // spinner is stopped after 1000 ms.
        swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mainDelegate.function.isConnect(getActivity())) {
                    requestMySOASummary();
                } else {
                    Snackbar.make(getView(), R.string.CONNECTION_ERROR1, Snackbar.LENGTH_LONG).show();
                    // The no-argument Handler binds to the looper of the calling thread, here the
                    // main thread that runs onRefresh, so the delayed Runnable can touch the view.
                    new Handler().postDelayed(new Runnable() {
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

        value_ProgressBilling = (TextView) view.findViewById(R.id.value_ProgressBilling);
        value_Miscellaneous = (TextView) view.findViewById(R.id.value_Miscellaneous);
        value_LateInterest = (TextView) view.findViewById(R.id.value_LateInterest);
        value_PaymentReceived = (TextView) view.findViewById(R.id.value_PaymentReceived);
        value_OutstandingBalance = (TextView) view.findViewById(R.id.value_OutstandingBalance);
        tv_BalanceLabel = (TextView) view.findViewById(R.id.tv_BalanceLabel);
        btn_SOADetails = (Button) view.findViewById(R.id.btn_SOADetails);
        et_Type = (MaterialEditText) view.findViewById(R.id.et_Type);

        rl_Total = (RelativeLayout) view.findViewById(R.id.rl_Total);
        rl_Buyer = (RelativeLayout) view.findViewById(R.id.rl_Buyer);
        rl_Financier = (RelativeLayout) view.findViewById(R.id.rl_Financier);
        rl_Solicitor = (RelativeLayout) view.findViewById(R.id.rl_Solicitor);

        tv_NavTotal = (TextView) view.findViewById(R.id.tv_NavTotal);
        // All four tab labels take the regular typeface from AppDelegate.
        tv_NavTotal.setTypeface(mainDelegate.getRegular());
        tv_NavBuyer = (TextView) view.findViewById(R.id.tv_NavBuyer);
        tv_NavBuyer.setTypeface(mainDelegate.getRegular());
        tv_NavFinancier = (TextView) view.findViewById(R.id.tv_NavFinancier);
        tv_NavFinancier.setTypeface(mainDelegate.getRegular());
        tv_NavSolicitor = (TextView) view.findViewById(R.id.tv_NavSolicitor);
        tv_NavSolicitor.setTypeface(mainDelegate.getRegular());

        // All six listeners route to the onClick switch below, which picks the action by view id.
        et_Type.setOnClickListener(this);
        btn_SOADetails.setOnClickListener(this);
        rl_Total.setOnClickListener(this);
        rl_Buyer.setOnClickListener(this);
        rl_Financier.setOnClickListener(this);
        rl_Solicitor.setOnClickListener(this);
        // Redraws the figures when et_Type's text changes, from the chooser dialog or from
        // processData. The text is lower-cased and compared exactly, so "Buyer" selects the buyer
        // branch and any other text leaves the figures unchanged. This path never changes which
        // tab is highlighted.
        et_Type.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence text, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String currentText = editable.toString().toLowerCase();
                if (currentText.equals("total")) {
                    try {
                        // A null or empty object shows zeros. For example, a reply with no "total"
                        // key makes processData store new JSONObject(), whose length is 0, so each
                        // view reads "RM 0.00".
                        if (jsonObject_total != null && jsonObject_total.length() > 0) {
                            tv_BalanceLabel.setText("RM " + jsonObject_total.getString("outstanding_balance"));
                            value_ProgressBilling.setText("RM " + jsonObject_total.getString("progress_billing"));
                            value_Miscellaneous.setText("RM " + jsonObject_total.getString("miscellaneous"));
                            value_LateInterest.setText("RM " + jsonObject_total.getString("late_interest"));
                            value_PaymentReceived.setText("RM " + jsonObject_total.getString("payment_received"));
                            value_OutstandingBalance.setText("RM " + jsonObject_total.getString("outstanding_balance"));
                        } else {
                            tv_BalanceLabel.setText("RM 0.00");
                            value_ProgressBilling.setText("RM 0.00");
                            value_Miscellaneous.setText("RM 0.00");
                            value_LateInterest.setText("RM 0.00");
                            value_PaymentReceived.setText("RM 0.00");
                            value_OutstandingBalance.setText("RM 0.00");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (currentText.equals("buyer")) {
                    try {
                        if (jsonObject_buyer != null && jsonObject_buyer.length() > 0) {
                            tv_BalanceLabel.setText("RM " + jsonObject_buyer.getString("outstanding_balance"));
                            value_ProgressBilling.setText("RM " + jsonObject_buyer.getString("progress_billing"));
                            value_Miscellaneous.setText("RM " + jsonObject_buyer.getString("miscellaneous"));
                            value_LateInterest.setText("RM " + jsonObject_buyer.getString("late_interest"));
                            value_PaymentReceived.setText("RM " + jsonObject_buyer.getString("payment_received"));
                            value_OutstandingBalance.setText("RM " + jsonObject_buyer.getString("outstanding_balance"));
                        } else {
                            tv_BalanceLabel.setText("RM 0.00");
                            value_ProgressBilling.setText("RM 0.00");
                            value_Miscellaneous.setText("RM 0.00");
                            value_LateInterest.setText("RM 0.00");
                            value_PaymentReceived.setText("RM 0.00");
                            value_OutstandingBalance.setText("RM 0.00");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (currentText.equals("financier")) {
                    try {
                        if (jsonObject_financier != null && jsonObject_financier.length() > 0) {
                            tv_BalanceLabel.setText("RM " + jsonObject_financier.getString("outstanding_balance"));
                            value_ProgressBilling.setText("RM " + jsonObject_financier.getString("progress_billing"));
                            value_Miscellaneous.setText("RM " + jsonObject_financier.getString("miscellaneous"));
                            value_LateInterest.setText("RM " + jsonObject_financier.getString("late_interest"));
                            value_PaymentReceived.setText("RM " + jsonObject_financier.getString("payment_received"));
                            value_OutstandingBalance.setText("RM " + jsonObject_financier.getString("outstanding_balance"));
                        } else {
                            tv_BalanceLabel.setText("RM 0.00");
                            value_ProgressBilling.setText("RM 0.00");
                            value_Miscellaneous.setText("RM 0.00");
                            value_LateInterest.setText("RM 0.00");
                            value_PaymentReceived.setText("RM 0.00");
                            value_OutstandingBalance.setText("RM 0.00");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (currentText.equals("solicitor")) {
                    try {
                        if (jsonObject_solicitor != null && jsonObject_solicitor.length() > 0) {
                            tv_BalanceLabel.setText("RM " + jsonObject_solicitor.getString("outstanding_balance"));
                            value_ProgressBilling.setText("RM " + jsonObject_solicitor.getString("progress_billing"));
                            value_Miscellaneous.setText("RM " + jsonObject_solicitor.getString("miscellaneous"));
                            value_LateInterest.setText("RM " + jsonObject_solicitor.getString("late_interest"));
                            value_PaymentReceived.setText("RM " + jsonObject_solicitor.getString("payment_received"));
                            value_OutstandingBalance.setText("RM " + jsonObject_solicitor.getString("outstanding_balance"));
                        } else {
                            tv_BalanceLabel.setText("RM 0.00");
                            value_ProgressBilling.setText("RM 0.00");
                            value_Miscellaneous.setText("RM 0.00");
                            value_LateInterest.setText("RM 0.00");
                            value_PaymentReceived.setText("RM 0.00");
                            value_OutstandingBalance.setText("RM 0.00");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The empty listener makes the overlay clickable, so it takes taps meant for the views
        // beneath it while loading.
        rl_Loading = view.findViewById(R.id.rl_Loading);
        rl_Loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // processProperty runs first so the ids are set before processData can send a request that
        // needs them.
        processProperty();

        // With the flag unset, the cached reply is drawn at once. With it set, onResume fetches
        // instead.
        if (!mainDelegate.load_SOA_Summary) {
            processData();
        }
    }

    /**
     * Loads the current property's ids from stored data and, when connected, starts a summary
     * request behind the loading overlay.
     */
    private void processProperty() {
        try {
            // An empty stored value means no current property. The ids then stay null and no
            // request starts here.
            if (!mainDelegate.function.getData("CURRENT_PROPERTY").equals("")) {
                JSONArray jsonArray = new JSONArray(mainDelegate.function.getData("CURRENT_PROPERTY"));
                // Only the first array entry is used. An empty array makes getJSONObject(0) throw,
                // and the catch below ends the method with nothing requested.
                JSONObject jsonObject = new JSONObject(jsonArray.getJSONObject(0).toString());

                property_id = jsonObject.getString("property_id");
                property_unit_id = jsonObject.getString("property_unit_id");

                if (mainDelegate.function.isConnect(getActivity())) {
                    showLoading();
                    requestMySOASummary();
                } else {
                    // When offline, the shared helper reports the missing connection and no
                    // request is made.
                    mainDelegate.function.noConnection(getActivity(), 2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the summary from the MY_SOA_SUMMARY cache, or fetches it when the cache is empty.
     * onTaskDone calls this again right after it stores a successful reply.
     */
    private void processData() {
        String data = mainDelegate.function.getData("MY_SOA_SUMMARY");
        // An empty cache starts a request when connected, and the reply returns here through
        // onTaskDone.
        if (data.equals("")) {
            if (mainDelegate.function.isConnect(getActivity())) {
                showLoading();
                requestMySOASummary();
            } else {
                // showLoading may already be on from processProperty, so the offline branch hides
                // it.
                dismissLoading();
                mainDelegate.function.noConnection(getActivity(), 2);
            }
        } else {
            try {
                // Expects the shape {"Data":{"soa_summary":{"total":{...},"buyer":{...},...}}}.
                // Without a "Data" key nothing is drawn and the loading views are left as they
                // are.
                JSONObject jsonObject = new JSONObject(data.toString());
                if (jsonObject.has("Data")) {
                    JSONObject jsonObjectData = new JSONObject(jsonObject.get("Data").toString());
                    // A missing soa_summary key throws JSONException, so the catch runs before any
                    // figure is drawn or the loading views are dismissed.
                    soa_summary = new JSONObject(jsonObjectData.get("soa_summary").toString());

                    // Only Total is drawn directly. The other sections are stored and drawn when
                    // their tab or label is chosen.
                    if (soa_summary.has("total")) {
                        jsonObject_total = new JSONObject(soa_summary.get("total").toString());
                        tv_BalanceLabel.setText("RM " + jsonObject_total.getString("outstanding_balance"));
                        value_ProgressBilling.setText("RM " + jsonObject_total.getString("progress_billing"));
                        value_Miscellaneous.setText("RM " + jsonObject_total.getString("miscellaneous"));
                        value_LateInterest.setText("RM " + jsonObject_total.getString("late_interest"));
                        value_PaymentReceived.setText("RM " + jsonObject_total.getString("payment_received"));
                        value_OutstandingBalance.setText("RM " + jsonObject_total.getString("outstanding_balance"));
                    } else {
                        // The empty object keeps later reads from seeing null and makes them show
                        // zeros.
                        jsonObject_total = new JSONObject();
                        tv_BalanceLabel.setText("RM 0.00");
                        value_ProgressBilling.setText("RM 0.00");
                        value_Miscellaneous.setText("RM 0.00");
                        value_LateInterest.setText("RM 0.00");
                        value_PaymentReceived.setText("RM 0.00");
                        value_OutstandingBalance.setText("RM 0.00");
                    }
                    // Each of the remaining sections is copied when present and set to an empty
                    // object otherwise.
                    if (soa_summary.has("buyer")) {
                        jsonObject_buyer = new JSONObject(soa_summary.get("buyer").toString());
                    } else {
                        jsonObject_buyer = new JSONObject();
                    }
                    if (soa_summary.has("financier")) {
                        jsonObject_financier = new JSONObject(soa_summary.get("financier").toString());
                    } else {
                        jsonObject_financier = new JSONObject();
                    }
                    if (soa_summary.has("solicitor")) {
                        jsonObject_solicitor = new JSONObject(soa_summary.get("solicitor").toString());
                    } else {
                        jsonObject_solicitor = new JSONObject();
                    }

                    // Setting this text fires the TextWatcher in init(), which redraws the Total
                    // figures. The fields set above are therefore written twice, and the watcher's
                    // labels must keep matching this string in lower case. The Total tab is
                    // highlighted to match.
                    et_Type.setText("Total");
                    // performClick runs the rl_Total case of onClick, which sets the tab
                    // backgrounds and colours and writes the Total figures once more.
                    rl_Total.performClick();
                    // The overlay and the spinner are dismissed only after every field and view is
                    // set.
                    dismissLoading();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the summary request with api_token, property_id and property_unit_id, passing this
     * fragment as the listener. The reply arrives in onTaskDone, or in onError on failure.
     */
    private void requestMySOASummary() {
        try {
            JSONObject jsonObject = new JSONObject();
            // property_id and property_unit_id are still null when processProperty() found no
            // stored property. toString() then throws, the catch prints the trace and clears the
            // loading views, and no request is sent. onTaskDone() compares taskName against this
            // same htAppInfo entry.
            new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_SOA_SUMMARY").toString(), jsonObject.put("api_token", mainDelegate.TOKEN).put("property_id", property_id.toString()).put("property_unit_id", property_unit_id.toString()), this).execute();
        } catch (Exception e) {
            e.printStackTrace();
            // The catch also dismisses the loading views so the overlay and spinner do not stay on
            // when no request was sent.
            dismissLoading();
        }
    }

    /**
     * Dispatches by view id: the details button, the type chooser, and the four tabs.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_SOADetails:
                onClick_SOADetails();
                break;
            // Opens the chooser. Its selection changes et_Type's text, and the TextWatcher then
            // redraws the figures.
            case R.id.et_Type:
                onClick_et_Type(view);
                break;
            // Each tab case takes the same steps: the selected drawable on the tapped tab and the
            // unselected one on the rest, white text on the tapped tab and #6881B1 on the others,
            // then that section's figures. et_Type's text is not updated, so after a tab tap it
            // may name another section.
            case R.id.rl_Total:
                try {
                    rl_Total.setBackground(getResources().getDrawable(R.drawable.soa_navtab_selected));
                    rl_Buyer.setBackground(getResources().getDrawable(R.drawable.soa_navtab_unselected));
                    rl_Financier.setBackground(getResources().getDrawable(R.drawable.soa_navtab_unselected));
                    rl_Solicitor.setBackground(getResources().getDrawable(R.drawable.soa_navtab_unselected));

                    tv_NavTotal.setTextColor(Color.parseColor("#FFFFFF"));
                    tv_NavBuyer.setTextColor(Color.parseColor("#6881B1"));
                    tv_NavFinancier.setTextColor(Color.parseColor("#6881B1"));
                    tv_NavSolicitor.setTextColor(Color.parseColor("#6881B1"));

                    // Same null-or-empty rule as the TextWatcher. A section absent from the reply
                    // shows zeros, and a missing key inside a present section stops the drawing at
                    // that key.
                    if (jsonObject_total != null && jsonObject_total.length() > 0) {
                        tv_BalanceLabel.setText("RM " + jsonObject_total.getString("outstanding_balance"));
                        value_ProgressBilling.setText("RM " + jsonObject_total.getString("progress_billing"));
                        value_Miscellaneous.setText("RM " + jsonObject_total.getString("miscellaneous"));
                        value_LateInterest.setText("RM " + jsonObject_total.getString("late_interest"));
                        value_PaymentReceived.setText("RM " + jsonObject_total.getString("payment_received"));
                        value_OutstandingBalance.setText("RM " + jsonObject_total.getString("outstanding_balance"));
                    } else {
                        tv_BalanceLabel.setText("RM 0.00");
                        value_ProgressBilling.setText("RM 0.00");
                        value_Miscellaneous.setText("RM 0.00");
                        value_LateInterest.setText("RM 0.00");
                        value_PaymentReceived.setText("RM 0.00");
                        value_OutstandingBalance.setText("RM 0.00");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.rl_Buyer:
                try {
                    rl_Total.setBackground(getResources().getDrawable(R.drawable.soa_navtab_unselected));
                    rl_Buyer.setBackground(getResources().getDrawable(R.drawable.soa_navtab_selected));
                    rl_Financier.setBackground(getResources().getDrawable(R.drawable.soa_navtab_unselected));
                    rl_Solicitor.setBackground(getResources().getDrawable(R.drawable.soa_navtab_unselected));

                    tv_NavTotal.setTextColor(Color.parseColor("#6881B1"));
                    tv_NavBuyer.setTextColor(Color.parseColor("#FFFFFF"));
                    tv_NavFinancier.setTextColor(Color.parseColor("#6881B1"));
                    tv_NavSolicitor.setTextColor(Color.parseColor("#6881B1"));

                    if (jsonObject_buyer != null && jsonObject_buyer.length() > 0) {
                        tv_BalanceLabel.setText("RM " + jsonObject_buyer.getString("outstanding_balance"));
                        value_ProgressBilling.setText("RM " + jsonObject_buyer.getString("progress_billing"));
                        value_Miscellaneous.setText("RM " + jsonObject_buyer.getString("miscellaneous"));
                        value_LateInterest.setText("RM " + jsonObject_buyer.getString("late_interest"));
                        value_PaymentReceived.setText("RM " + jsonObject_buyer.getString("payment_received"));
                        value_OutstandingBalance.setText("RM " + jsonObject_buyer.getString("outstanding_balance"));
                    } else {
                        tv_BalanceLabel.setText("RM 0.00");
                        value_ProgressBilling.setText("RM 0.00");
                        value_Miscellaneous.setText("RM 0.00");
                        value_LateInterest.setText("RM 0.00");
                        value_PaymentReceived.setText("RM 0.00");
                        value_OutstandingBalance.setText("RM 0.00");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.rl_Financier:
                try {
                    rl_Total.setBackground(getResources().getDrawable(R.drawable.soa_navtab_unselected));
                    rl_Buyer.setBackground(getResources().getDrawable(R.drawable.soa_navtab_unselected));
                    rl_Financier.setBackground(getResources().getDrawable(R.drawable.soa_navtab_selected));
                    rl_Solicitor.setBackground(getResources().getDrawable(R.drawable.soa_navtab_unselected));

                    tv_NavTotal.setTextColor(Color.parseColor("#6881B1"));
                    tv_NavBuyer.setTextColor(Color.parseColor("#6881B1"));
                    tv_NavFinancier.setTextColor(Color.parseColor("#FFFFFF"));
                    tv_NavSolicitor.setTextColor(Color.parseColor("#6881B1"));

                    if (jsonObject_financier != null && jsonObject_financier.length() > 0) {
                        tv_BalanceLabel.setText("RM " + jsonObject_financier.getString("outstanding_balance"));
                        value_ProgressBilling.setText("RM " + jsonObject_financier.getString("progress_billing"));
                        value_Miscellaneous.setText("RM " + jsonObject_financier.getString("miscellaneous"));
                        value_LateInterest.setText("RM " + jsonObject_financier.getString("late_interest"));
                        value_PaymentReceived.setText("RM " + jsonObject_financier.getString("payment_received"));
                        value_OutstandingBalance.setText("RM " + jsonObject_financier.getString("outstanding_balance"));
                    } else {
                        tv_BalanceLabel.setText("RM 0.00");
                        value_ProgressBilling.setText("RM 0.00");
                        value_Miscellaneous.setText("RM 0.00");
                        value_LateInterest.setText("RM 0.00");
                        value_PaymentReceived.setText("RM 0.00");
                        value_OutstandingBalance.setText("RM 0.00");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.rl_Solicitor:
                try {
                    rl_Total.setBackground(getResources().getDrawable(R.drawable.soa_navtab_unselected));
                    rl_Buyer.setBackground(getResources().getDrawable(R.drawable.soa_navtab_unselected));
                    rl_Financier.setBackground(getResources().getDrawable(R.drawable.soa_navtab_unselected));
                    rl_Solicitor.setBackground(getResources().getDrawable(R.drawable.soa_navtab_selected));

                    tv_NavTotal.setTextColor(Color.parseColor("#6881B1"));
                    tv_NavBuyer.setTextColor(Color.parseColor("#6881B1"));
                    tv_NavFinancier.setTextColor(Color.parseColor("#6881B1"));
                    tv_NavSolicitor.setTextColor(Color.parseColor("#FFFFFF"));

                    if (jsonObject_solicitor != null && jsonObject_solicitor.length() > 0) {
                        tv_BalanceLabel.setText("RM " + jsonObject_solicitor.getString("outstanding_balance"));
                        value_ProgressBilling.setText("RM " + jsonObject_solicitor.getString("progress_billing"));
                        value_Miscellaneous.setText("RM " + jsonObject_solicitor.getString("miscellaneous"));
                        value_LateInterest.setText("RM " + jsonObject_solicitor.getString("late_interest"));
                        value_PaymentReceived.setText("RM " + jsonObject_solicitor.getString("payment_received"));
                        value_OutstandingBalance.setText("RM " + jsonObject_solicitor.getString("outstanding_balance"));
                    } else {
                        tv_BalanceLabel.setText("RM 0.00");
                        value_ProgressBilling.setText("RM 0.00");
                        value_Miscellaneous.setText("RM 0.00");
                        value_LateInterest.setText("RM 0.00");
                        value_PaymentReceived.setText("RM 0.00");
                        value_OutstandingBalance.setText("RM 0.00");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Shows a list dialog of arrayType and writes the chosen label into et_Type.
     */
    private void onClick_et_Type(View view) {
        if (view.getId() == R.id.et_Type) {
            try {
                new MaterialDialog.Builder(getActivity())
                        .title("Type")
                        .items(arrayType)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                try {
                                    et_Type.setText(arrayType.get(i).toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens SOAActivity without extras.
     */
    private void onClick_SOADetails() {
        startActivity(new Intent(getActivity(), SOAActivity.class));
    }

    /**
     * Shows the overlay only when it is GONE; an INVISIBLE overlay stays as it is.
     */
    private void showLoading() {
        if (rl_Loading != null) {
            if (rl_Loading.getVisibility() == View.GONE) {
                rl_Loading.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hides the overlay and always stops the swipe spinner, which is how a connected
     * pull-to-refresh ends.
     */
    private void dismissLoading() {
        if (rl_Loading != null) {
            if (rl_Loading.getVisibility() == View.VISIBLE) {
                rl_Loading.setVisibility(View.GONE);
            }
        }
        if (swipeView != null) {
            swipeView.setRefreshing(false);
        }
    }

    /**
     * Handles a ZRService reply and checks it in order: a "noprocess" key skips everything, a
     * top-level "error" shows a dialog, and a "Data" reply is checked for session codes, then for
     * the summary task's status.
     */
    @Override
    public void onTaskDone(String taskName, String str) {
        // The loading views are dismissed first, so every path below, the catch included, leaves
        // them cleared.
        dismissLoading();
        try {
            JSONObject jsonObject = new JSONObject(str.toString());
            if (!jsonObject.has("noprocess")) {
                // The dialog cannot be cancelled by tapping outside; OK only closes it.
                if (jsonObject.has("error")) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                    builder.setTitle("Alert");
                    builder.setCancelable(false);
                    builder.setMessage(jsonObject.get("error").toString());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else if (jsonObject.has("Data")) {
                    JSONObject jsonObjectData = new JSONObject(str);
                    if (jsonObjectData.has("AppData")) {
                        JSONObject appData = new JSONObject(jsonObjectData.getString("AppData"));
                        // A non-empty error_code is checked against the session codes. Any other
                        // code falls through to the summary handling below.
                        if (appData.has("error_code") && appData.get("error_code").toString().length() > 0) {
                            // Codes 22, 401 and 21 end the session. The stored login is cleared at
                            // once, but logout only runs after the user presses OK. The method
                            // returns here even when there is no "message" key, in which case the
                            // dialog shows the Session_Expired string.
                            if (appData.get("error_code").toString().equals("22") || appData.get("error_code").toString().equals("401") || appData.get("error_code").toString().equals("21")) {
                                mainDelegate.function.updateData("CCP_LOGIN", "");
                                String message = "";
                                if (appData.has("message")) {
                                    // "message" must be JSON array text, for example ["Token
                                    // expired"] gives "Token expired". Other text makes the parse
                                    // throw, so the catch runs after the login was already cleared
                                    // and no dialog or logout follows.
                                    JSONArray array = new JSONArray(appData.get("message").toString());
                                    if (array.length() > 0) {
                                        message = array.get(0).toString();
                                    }
                                }
                                if (message.equals("")) {
                                    message = getString(R.string.Session_Expired);
                                }
                                mainDelegate.alertDialog1(getActivity(), "Alert", message, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Logout runs only from this button, with null as its
                                        // first argument and the hosting activity.
                                        mainDelegate.processLogout(null, getActivity());
                                    }
                                });
                                return;
                            }
                        }
                    }

                    // Only the reply whose task name equals the MY_SOA_SUMMARY entry is processed,
                    // which is the task requestMySOASummary sends.
                    if (taskName.equals(mainDelegate.function.htAppInfo.get("MY_SOA_SUMMARY").toString())) {
                        JSONObject jsonObject1 = new JSONObject(str);
                        if (jsonObject1.has("AppData")) {
                            JSONObject jsonObject_task = new JSONObject(jsonObject1.get("AppData").toString());
                            if (jsonObject_task.has("status")) {
                                if (jsonObject_task.get("status").toString().equals("success")) {
                                    // The raw reply is cached before processData reads it back, so
                                    // the screen and the cache hold the same reply. It also
                                    // reaches processData only if it has the "Data" key that the
                                    // branch above required.
                                    mainDelegate.function.updateData("MY_SOA_SUMMARY", str);
                                    processData();
                                } else if (jsonObject_task.has("message")) {
                                    JSONArray array = new JSONArray(jsonObject_task.get("message").toString());
                                    if (array.length() > 0)
                                        mainDelegate.alertDialog(getActivity(), array.get(0).toString());
                                    else
                                        mainDelegate.alertDialog(getActivity(), "");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any parse failure in the reply ends here, with the loading views already cleared.
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the loading views, then shows CONNECTION_ERROR3 when the error text is exactly
     * "500" and CONNECTION_ERROR1 for anything else.
     */
    @Override
    public void onError(String taskName, String error) {
        dismissLoading();
        if (error.equals("500")) {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(getActivity(), getString(R.string.CONNECTION_ERROR1));
        }
    }
}
