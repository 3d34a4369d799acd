/*
 * Lets a resident register expected visitors for the current property unit, picking visitors from
 * a stored favourites list and adding others through a pop-up form. processListview builds one
 * ListView from HashMap rows keyed by "typeL": "1" is the unit header, "2" the select-all row, "3"
 * a favourite, "v3" a visitor entered here, and "4" the footer with remarks, arrival date and
 * arrival time. The adapter inflates a layout per row type and writes checkbox changes back into
 * the shared ArrayListView. Each entered visitor is kept twice, as a display row in ArrayListView
 * and as a submission map in ArrayVisitors, and intDefaultSize links the two. Send joins the
 * selected favourites and all entered visitors into one JSON array and posts it through ZRService.
 * onTaskDone handles that reply and also the favourites fetch, which runs only when no favourites
 * are stored and ends by rebuilding the list.
 */
package com.galvitia.c2c.Favourite_visitor;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FromFavouriteActivity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {
    /**
     * Application object shared across screens; onCreate makes this activity its current activity,
     * and it supplies fonts, stored data, the token, the base link and the dialogs.
     */
    private AppDelegate mainDelegate;

    /**
     * rl_Loading covers the screen while a request runs; rl_main2 is the backdrop shown behind the
     * rl_Details form whenever the form is open.
     */
    private RelativeLayout rl_Loading, rl_main2;
    /**
     * The first seven fields belong to the pop-up form. et_remarks lives in the footer row and is
     * null until the adapter first draws that row.
     */
    private EditText et_Name, et_IC, et_Phone, et_Type, et_Plate, et_Email, et_Tremarks, et_remarks;
    private RelativeLayout rl_Details;
    private Button btn_Save, btn_Send, btn_add_visitor;
    /**
     * Single list that shows every row type; its adapter is replaced on each processListview call.
     */
    private ListView list_level_data;
    private Add_Visitor_Level mAdapter;

    private ImageView img_Back, img_Favourite;
    /**
     * tv_UNIT, et_timeArrival and et_timeArrival_time are assigned only inside getView, so they
     * are null until the header and footer rows have been drawn, and they always point at the most
     * recently inflated copies.
     */
    private TextView tv_Title, et_timeArrival, et_timeArrival_time, tv_UNIT, tv_Cancel, v_plate, tv_Tremarks;

    /**
     * Holds the arrival date picked in the date dialog; it also seeds the dialog, so reopening the
     * dialog shows the last chosen day.
     */
    private Calendar myCalendar_A;
    private DatePickerDialog.OnDateSetListener date_A;
    private LinearLayout ll_noInternet;

    /**
     * Car type names from the stored LOOKUP data, used as the items of the type dialog; stays null
     * when the lookup holds no car types.
     */
    private String[] strType = null;

    /**
     * Backing rows of the list in display order: the two headers, then favourites, then entered
     * visitors, then the footer as the last row.
     */
    private ArrayList<HashMap> ArrayListView = null;

    /**
     * Footer values kept as strings because getView inflates a new footer on every redraw and
     * restores its text from these fields.
     */
    private String strArrival = "";
    private String strArrival_time = "";
    private String strRemarks = "";
    /**
     * property_unit_id of the current unit, set by processData when the header row is drawn and
     * sent with the visitor request.
     */
    private String strID = "";

    /**
     * bln_All mirrors the select-all checkbox across redraws. bln_Fav is the state of the
     * favourite star in the form, read when Save builds a visitor.
     */
    private boolean bln_All = false;
    private boolean bln_Fav = false;

    /**
     * Submission maps for visitors entered on this screen, with upper-case keys NAME, IC, PHONE,
     * TYPE, PLATE, EMAIL and FAV plus transport_remark, kept in the same order as the "v3" rows.
     */
    private ArrayList<HashMap> ArrayVisitors = null;

    /**
     * Empty while the form adds a new visitor. Otherwise it holds, as text, the list position of
     * the "v3" row being edited. A row tap sets it and the end of the close animation clears it.
     */
    private String strEdit = "";
    /**
     * True while no close animation is running; tv_Cancel starts a close only when it is true, so
     * repeated taps during the animation are ignored.
     */
    private boolean POP_VISITOR = true;
    /**
     * Comma-joined visitor names built during Send and used in the success message.
     */
    private String strvisitor_name = "";

    /**
     * Receives the size of ArrayVisitors just before an entered visitor is removed.
     */
    public int Vcount = 0;

    /**
     * Index of the first entered visitor row, or of the footer when there is none, right after
     * processListview builds the list. This equals the number
     * of header and favourite rows. A visitor entered on this screen at list position p maps to
     * ArrayVisitors index p - intDefaultSize. Example: two headers, three favourites and the
     * footer make 6 rows, so this is 5, and the first entered visitor lands at position 5, which
     * is index 0. The mapping holds only while the number of rows above the entered ones stays as
     * it was when this was set.
     */
    private int intDefaultSize = 0;

    /**
     * Registers this activity with the application object before init, then builds the views and
     * the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_favourite_activity);

        mainDelegate = (AppDelegate) this.getApplication();
        mainDelegate.activity = this;

        init();
    }

    /**
     * Binds the views, fonts and listeners, loads the car types into strType, and ends with
     * processListview, which either shows stored favourites or starts a fetch.
     */
    private void init() {
        mainDelegate.sendFirebaseLogEvent("Favourite Visitor", "From Favourite Visitor");
        // Created before any Save so the form can always append to it.
        ArrayVisitors = new ArrayList<>();
        rl_Loading = (RelativeLayout) findViewById(R.id.rl_Loading);
        // Setting a listener makes the overlay clickable, so touches land on it while it is shown.
        // onClick has no case for its id, so those taps do nothing.
        rl_Loading.setOnClickListener(this);

        // Add Visitor
        et_Name = (EditText) findViewById(R.id.et_Name);
        et_IC = (EditText) findViewById(R.id.et_IC);
        et_Phone = (EditText) findViewById(R.id.et_Phone);
        et_Type = (EditText) findViewById(R.id.et_Type);
        et_Plate = (EditText) findViewById(R.id.et_Plate);
        et_Email = (EditText) findViewById(R.id.et_Email);
        et_Name.setTypeface(mainDelegate.getRegular());
        et_IC.setTypeface(mainDelegate.getRegular());
        et_Phone.setTypeface(mainDelegate.getRegular());
        et_Type.setTypeface(mainDelegate.getRegular());
        // The type field opens a chooser dialog in onClick instead of taking typed text.
        et_Type.setOnClickListener(this);
        et_Plate.setTypeface(mainDelegate.getRegular());
        et_Email.setTypeface(mainDelegate.getRegular());

        // Label of the plate field, hidden together with et_Plate when the chosen type is "nil".
        v_plate = (TextView) findViewById(R.id.v_plate);

        tv_Cancel = (TextView) findViewById(R.id.tv_Cancel);
        tv_Cancel.setOnClickListener(this);
        tv_Cancel.setTypeface(mainDelegate.getSemibold());


        rl_Details = (RelativeLayout) findViewById(R.id.rl_Details);

        btn_Save = (Button) findViewById(R.id.btn_Save);
        btn_Save.setTypeface(mainDelegate.getSemibold());
        btn_Save.setOnClickListener(this);

        img_Favourite = (ImageView) findViewById(R.id.img_Favourite);
        img_Favourite.setOnClickListener(this);

        et_Tremarks = (EditText) findViewById(R.id.et_Tremarks);
        tv_Tremarks = (TextView) findViewById(R.id.tv_Tremarks);


        btn_add_visitor = (Button) findViewById(R.id.btn_add);
        btn_add_visitor.setTypeface(mainDelegate.getSemibold());
        // Opens the empty form with a zoom-in. strEdit is left empty by the last close, so the
        // next Save adds a new visitor rather than editing one.
        btn_add_visitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation anim2 = AnimationUtils.loadAnimation(FromFavouriteActivity.this, R.anim.zoom_to_full_fast);
                rl_main2.setVisibility(View.VISIBLE);
                rl_Details.startAnimation(anim2);
                rl_Details.setVisibility(View.VISIBLE);
            }
        });

        tv_Title = (TextView) findViewById(R.id.tv_Title);
        tv_Title.setTypeface(mainDelegate.getSemibold());

        img_Back = (ImageView) findViewById(R.id.img_Back);
        // For any APP value other than "COMMUDESK" the back button gets the dark arrow drawable.
        if (!mainDelegate.APP.equals("COMMUDESK")) {
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        img_Back.setOnClickListener(this);

        rl_main2 = (RelativeLayout) findViewById(R.id.rl_main2);

        btn_Send = (Button) findViewById(R.id.btn_Send);
        btn_Send.setTypeface(mainDelegate.getSemibold());
        btn_Send.setOnClickListener(this);

        ArrayListView = new ArrayList<>();

        myCalendar_A = Calendar.getInstance();

        // Copies the picked year, month and day into myCalendar_A, keeping its time fields, then
        // updateArrival_Date shows the date and clears any chosen time.
        date_A = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar_A.set(Calendar.YEAR, year);
                myCalendar_A.set(Calendar.MONTH, monthOfYear);
                myCalendar_A.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateArrival_Date();
            }
        };

        list_level_data = (ListView) findViewById(R.id.list_level_data);

        // Runs before the list is built so strType is filled before the type dialog can be opened.
        LOOKUP();

        processListview();
    }

    /**
     * Rebuilds the rows: unit header, select-all header, stored favourites, any visitors already
     * entered on this screen, then the footer. A new adapter is then attached.
     */
    private void processListview() {
        // Entered visitors ("v3" rows) are set aside before the list is cleared, so a rebuild
        // after the favourites fetch keeps visitors already added.
        ArrayList<HashMap> enteredRows = new ArrayList<>();
        if (ArrayListView == null) {
            ArrayListView = new ArrayList<>();
        } else {
            for (HashMap row : ArrayListView) {
                if ("v3".equals(row.get("typeL"))) {
                    enteredRows.add(row);
                }
            }
            ArrayListView.clear();
        }

        HashMap<String, String> hashType1 = new HashMap<>();
        hashType1.put("typeL", "1");
        ArrayListView.add(hashType1);

        HashMap<String, String> hashType2 = new HashMap<>();
        hashType2.put("typeL", "2");
        ArrayListView.add(hashType2);

        // Favourites come from the stored reply of an earlier fetch. An empty value means none is
        // stored, so a fetch starts, this build shows no favourite rows, and onTaskDone stores the
        // reply and calls this method again.
        String strData = mainDelegate.function.getData("MY_FAVOURITE_VISITOR");

        if (!strData.equals("")) {
            try {
                JSONObject object = new JSONObject(strData);
                if (object.has("Data")) {
                    JSONArray arr = new JSONArray(object.get("Data").toString());
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); i++) {
                            // Each field falls back to "" when missing, because Send, the checkbox
                            // handlers and getView call toString on these keys without a null
                            // check.
                            final JSONObject zObj = new JSONObject(arr.getJSONObject(i).toString());
                            HashMap<String, String> hash = new HashMap<>();
                            hash.put("typeL", "3");

                            if (zObj.has("id")) {
                                hash.put("id", zObj.get("id").toString());
                            } else {
                                hash.put("id", "");
                            }
                            if (zObj.has("user_id")) {
                                hash.put("user_id", zObj.get("user_id").toString());
                            } else {
                                hash.put("user_id", "");
                            }
                            if (zObj.has("nickname")) {
                                hash.put("nickname", zObj.get("nickname").toString());
                            } else {
                                hash.put("nickname", "");
                            }
                            if (zObj.has("name")) {
                                hash.put("name", zObj.get("name").toString());
                            } else {
                                hash.put("name", "");
                            }
                            if (zObj.has("id_number")) {
                                hash.put("id_number", zObj.get("id_number").toString());
                            } else {
                                hash.put("id_number", "");
                            }
                            if (zObj.has("phone")) {
                                hash.put("phone", zObj.get("phone").toString());
                            } else {
                                hash.put("phone", "");
                            }
                            if (zObj.has("email")) {
                                hash.put("email", zObj.get("email").toString());
                            } else {
                                hash.put("email", "");
                            }
                            if (zObj.has("transport_remark")) {
                                hash.put("transport_remark", zObj.get("transport_remark").toString());
                            } else {
                                hash.put("transport_remark", "");
                            }
                            if (zObj.has("transport_method")) {
                                hash.put("transport_method", zObj.get("transport_method").toString());
                            } else {
                                hash.put("transport_method", "");
                            }
                            if (zObj.has("plate_number")) {
                                hash.put("plate_number", zObj.get("plate_number").toString());
                            } else {
                                hash.put("plate_number", "");
                            }

                            // Every favourite starts unselected on each rebuild.
                            hash.put("select", "0");

                            ArrayListView.add(hash);
                        }
                    }
                }
            } catch (Exception e) {
                // If parsing fails, the favourites added before the failure stay and the footer is
                // still appended below.
                e.printStackTrace();
            }
        } else {
            if (mainDelegate.function.isConnect(this)) {
                requestFavourite();
            } else {
                // Offline with nothing stored, the list shows only the headers, any entered
                // visitors and the footer.
                mainDelegate.function.noConnection(this, 2);
            }
        }

        // Entered visitors go back after the favourites and before the footer, in their previous
        // order.
        ArrayListView.addAll(enteredRows);

        HashMap<String, String> hashType4 = new HashMap<>();
        hashType4.put("typeL", "4");
        ArrayListView.add(hashType4);

        if (ArrayListView != null) {
            // Set once per build, after the footer is added, so it equals the index of the first
            // entered row, or the footer's index when there is none.
            intDefaultSize = ArrayListView.size() - 1 - enteredRows.size();
        }
        // A new adapter is attached each time, so the list redraws from the rebuilt rows.
        mAdapter = new Add_Visitor_Level();
        list_level_data.setAdapter(mAdapter);
    }

    /**
     * Reads the stored lookup data and copies the "car-types" array under "Data" into strType. An
     * empty store or a missing key leaves strType unchanged, and a parse error is printed and
     * leaves whatever entries were filled so far.
     */
    private void LOOKUP() {
        String str_Data = mainDelegate.function.getData("LOOKUP");
        if (!str_Data.equals("")) {
            try {
                JSONObject obj = new JSONObject(str_Data);
                if (obj.has("Data")) {
                    JSONObject object = new JSONObject(obj.get("Data").toString());
                    if (object.has("car-types")) {
                        JSONArray Array = new JSONArray(object.get("car-types").toString());
                        if (Array.length() > 0) {
                            strType = new String[Array.length()];
                            for (int i = 0; i < Array.length(); i++) {
                                strType[i] = Array.getString(i).toString();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // One handler for the save, send, type, back, favourite and cancel views; views with any
        // other id fall through and do nothing.
        switch (v.getId()) {
            case R.id.btn_Save:

                // Validation
                if (strEdit.equals("")) {

                    // Only name and ID number are required; phone, type, plate, email and remarks
                    // may be empty.
                    if (et_Name.getText().toString().length() == 0) {
                        mainDelegate.alertDialog(this, "Name cannot be empty.");
                        return;
                    }
                    if (et_IC.getText().toString().length() == 0) {
                        mainDelegate.alertDialog(this, "ID number cannot be empty.");
                        return;
                    }

                    // Submission map in the key layout that Send reads from ArrayVisitors.
                    HashMap<String, String> hashMap = new HashMap<>();

                    hashMap.put("NAME", et_Name.getText().toString());
                    hashMap.put("IC", et_IC.getText().toString());
                    hashMap.put("PHONE", et_Phone.getText().toString());
                    hashMap.put("TYPE", et_Type.getText().toString());
                    hashMap.put("PLATE", et_Plate.getText().toString());
                    hashMap.put("EMAIL", et_Email.getText().toString());
                    // The star state is read into FAV first, then closeFav resets it so the next
                    // visitor starts unstarred.
                    if (bln_Fav) {
                        hashMap.put("FAV", "1");
                        closeFav();
                    } else {
                        hashMap.put("FAV", "0");
                    }
                    hashMap.put("transport_remark", et_Tremarks.getText().toString());

                    ArrayVisitors.add(hashMap);

                    // Captures the footer remarks before the redraw so the new footer shows the
                    // same text.
                    if (et_remarks != null) {
                        strRemarks = et_remarks.getText().toString();
                    }

                    // Display row with lower-case keys, read by the "v3" branch of getView and by
                    // the row tap that loads it back into the form.
                    HashMap<String, String> hash = new HashMap<>();
                    hash.put("typeL", "v3");
                    hash.put("name", et_Name.getText().toString());
                    hash.put("ic", et_IC.getText().toString());
                    hash.put("phone", et_Phone.getText().toString());
                    hash.put("type", et_Type.getText().toString());
                    hash.put("plate", et_Plate.getText().toString());
                    hash.put("email", et_Email.getText().toString());
                    if ("1".equals(hashMap.get("FAV"))) {
                        hash.put("fav", "1");
                    } else {
                        hash.put("fav", "0");
                    }
                    hash.put("transport_remark", et_Tremarks.getText().toString());

                    // Inserted just before the last row, the footer, so entered visitors stay
                    // above it. With 6 rows and the footer at index 5, the new row takes index 5
                    // and the footer moves to 6.
                    ArrayListView.add(ArrayListView.size() - 1, hash);

                    // Closing through the cancel handler plays the zoom-out; its end handler also
                    // clears the remarks field, the star and strEdit.
                    tv_Cancel.callOnClick();

                    // The fields are also cleared at once, before the animation ends.
                    et_Name.setText("");
                    et_IC.setText("");
                    et_Phone.setText("");
                    et_Type.setText("");
                    et_Plate.setText("");
                    et_Email.setText("");

                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }

                } else {
                    if (et_Name.getText().toString().length() == 0) {
                        mainDelegate.alertDialog(this, "Name cannot be empty.");
                        return;
                    }
                    if (et_IC.getText().toString().length() == 0) {
                        mainDelegate.alertDialog(this, "ID number cannot be empty.");
                        return;
                    }
                    HashMap<String, String> hashMap = new HashMap<>();

                    hashMap.put("NAME", et_Name.getText().toString());
                    hashMap.put("IC", et_IC.getText().toString());
                    hashMap.put("PHONE", et_Phone.getText().toString());
                    hashMap.put("TYPE", et_Type.getText().toString());
                    hashMap.put("PLATE", et_Plate.getText().toString());
                    hashMap.put("EMAIL", et_Email.getText().toString());
                    if (bln_Fav) {
                        hashMap.put("FAV", "1");
                        closeFav();
                    } else {
                        hashMap.put("FAV", "0");
                    }
                    hashMap.put("transport_remark", et_Tremarks.getText().toString());

                    // The submission index is the list position minus intDefaultSize. With strEdit
                    // "6" and intDefaultSize 5 the map at index 1 is replaced, and only when
                    // ArrayVisitors holds more than one entry.
                    if (ArrayVisitors.size() > Integer.parseInt(strEdit) - intDefaultSize) {
                        ArrayVisitors.set(Integer.parseInt(strEdit) - intDefaultSize, hashMap);
                    }

                    HashMap<String, String> hash = new HashMap<>();
                    hash.put("typeL", "v3");
                    hash.put("name", et_Name.getText().toString());
                    hash.put("ic", et_IC.getText().toString());
                    hash.put("phone", et_Phone.getText().toString());
                    hash.put("type", et_Type.getText().toString());
                    hash.put("plate", et_Plate.getText().toString());
                    hash.put("email", et_Email.getText().toString());
                    if ("1".equals(hashMap.get("FAV"))) {
                        hash.put("fav", "1");
                    } else {
                        hash.put("fav", "0");
                    }
                    hash.put("transport_remark", et_Tremarks.getText().toString());

                    // The display row at the same position is replaced, so the edited visitor
                    // keeps its place in the list.
                    ArrayListView.set(Integer.parseInt(strEdit), hash);

                    if (et_remarks != null) {
                        strRemarks = et_remarks.getText().toString();
                    }

                    tv_Cancel.callOnClick();

                    et_Name.setText("");
                    et_IC.setText("");
                    et_Phone.setText("");
                    et_Type.setText("");
                    et_Plate.setText("");
                    et_Email.setText("");

                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;

            case R.id.btn_Send:

                // Builds one JSON array of visitors, each an array of eight strings in the order
                // name, ID number, phone, type, plate, email, favourite flag and transport remark.
                if (ArrayListView != null && ArrayListView.size() > 0) {
                    JSONArray array = new JSONArray();
                    strvisitor_name = "";

                    for (int i = 0; i < ArrayListView.size(); i++) {

                        // Only favourite rows ticked with select "1" are sent; their favourite
                        // flag is always "0".
                        if (ArrayListView.get(i).get("typeL").toString().equals("3")) {
                            if (ArrayListView.get(i).get("select").toString().equals("1")) {

                                JSONArray zArr1 = new JSONArray();
                                zArr1.put(ArrayListView.get(i).get("name").toString());
                                zArr1.put(ArrayListView.get(i).get("id_number").toString());
                                zArr1.put(ArrayListView.get(i).get("phone").toString());
                                zArr1.put(ArrayListView.get(i).get("transport_method").toString());
                                zArr1.put(ArrayListView.get(i).get("plate_number").toString());
                                zArr1.put(ArrayListView.get(i).get("email").toString());
                                zArr1.put("0");
                                zArr1.put(ArrayListView.get(i).get("transport_remark").toString());
                                array.put(zArr1);

                                // Names are joined with commas: the first name alone, each later
                                // one appended after a comma, so two visitors give "A,B".
                                if (strvisitor_name.equals("")) {
                                    if (ArrayListView.size() > 0) {
                                        if (ArrayListView.get(i).get("name") != null) {
                                            strvisitor_name = ArrayListView.get(i).get("name").toString();
                                        }
                                    }
                                } else {
                                    if (ArrayListView.size() > 0) {
                                        if (ArrayListView.get(i).get("name") != null) {
                                            strvisitor_name = strvisitor_name + "," + ArrayListView.get(i).get("name").toString();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // All entered visitors follow the selected favourites, each sent with the FAV
                    // flag chosen in the form.
                    if (ArrayVisitors != null && ArrayVisitors.size() > 0) {

                        for (int i = 0; i < ArrayVisitors.size(); i++) {
                            JSONArray zArr1 = new JSONArray();
                            zArr1.put(ArrayVisitors.get(i).get("NAME").toString());
                            zArr1.put(ArrayVisitors.get(i).get("IC").toString());
                            zArr1.put(ArrayVisitors.get(i).get("PHONE").toString());
                            zArr1.put(ArrayVisitors.get(i).get("TYPE").toString());
                            zArr1.put(ArrayVisitors.get(i).get("PLATE").toString());
                            zArr1.put(ArrayVisitors.get(i).get("EMAIL").toString());
                            zArr1.put(ArrayVisitors.get(i).get("FAV").toString());
                            zArr1.put(ArrayVisitors.get(i).get("transport_remark").toString());

                            array.put(zArr1);

                            if (strvisitor_name.equals("")) {
                                if (ArrayVisitors.size() > 0) {
                                    if (ArrayVisitors.get(i).get("NAME") != null) {
                                        strvisitor_name = ArrayVisitors.get(i).get("NAME").toString();
                                    }
                                }
                            } else {
                                if (ArrayVisitors.size() > 0) {
                                    if (ArrayVisitors.get(i).get("NAME") != null) {
                                        strvisitor_name = strvisitor_name + "," + ArrayVisitors.get(i).get("NAME").toString();
                                    }
                                }
                            }

                        }
                    }

                    // Unit and arrival checks apply only once there is at least one visitor; with
                    // none, only the "Visitor cannot be empty." alert is shown.
                    if (array.length() > 0) {
                        if (tv_UNIT.getText().toString().length() == 0) {
                            mainDelegate.alertDialog(this, "Unit cannot be empty.");
                            return;
                        }


                        // et_timeArrival stays null until the footer row has been drawn, so this
                        // catches a send before that point.
                        if (et_timeArrival == null) {
                            mainDelegate.alertDialog(this, "Expected Arrival cannot be empty.");
                            return;
                        }
                        if (et_timeArrival.getText().toString().length() == 0) {
                            mainDelegate.alertDialog(this, "Expected Arrival cannot be empty.");
                            return;
                        }

                        if (mainDelegate.function.isConnect(this)) {
                            showLoading();

                            // The time is optional; an empty field is sent as midnight.
                            String stringTime = "";
                            if (et_timeArrival_time.getText().toString().equals("")) {
                                stringTime = "00:00:00";
                            } else {
                                stringTime = et_timeArrival_time.getText().toString();
                            }

                            String strParsingAll = et_timeArrival.getText().toString() + " " + stringTime;

                            String strFormatAll = "";
                            if (stringTime == "00:00:00") {
                                strFormatAll = "dd/MM/yyyy hh:mm:ss";
                            } else {
                                strFormatAll = "dd/MM/yyyy hh:mm:ssa";
                            }

                            // parseDate is given the joined date and time text, the pattern it was
                            // written in, and the output pattern expected by the request.
                            String strParseFormat = "yyyy-MM-dd HH:mm:ss";

                            String strMyDate = mainDelegate.function.parseDate(strParsingAll, strFormatAll, strParseFormat);

                            // et_remarks is set in the same getView branch as et_timeArrival, so
                            // it is non-null once the arrival check above has passed.
                            requestAddVisitor(strMyDate, strID, et_remarks.getText().toString(), array);
                        } else {
                            mainDelegate.function.noConnection(this, 2);
                        }
                    } else {
                        mainDelegate.alertDialog(this, "Visitor cannot be empty.");
                    }
                }
                break;

            case R.id.et_Type:
                // The keyboard is hidden first so it doesn't cover the type dialog.
                mainDelegate.function.hideKeyboard(this);

                new MaterialAlertDialogBuilder(this)
                        .setTitle("Please select Type")
                        .setItems(strType, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                et_Type.setText(strType[which].toString());
                                // A "nil" type, matched in any case, hides the plate field and
                                // fills it with "-"; any other type shows it again and clears a
                                // leftover "-".
                                if (strType[which].toString().toLowerCase().equals("nil")) {
                                    v_plate.setVisibility(View.GONE);
                                    et_Plate.setVisibility(View.GONE);
                                    et_Plate.setEnabled(false);
                                    et_Plate.setText("-");
                                } else {
                                    v_plate.setVisibility(View.VISIBLE);
                                    et_Plate.setVisibility(View.VISIBLE);
                                    et_Plate.setEnabled(true);
                                    if (et_Plate.getText().toString().equals("-")) {
                                        et_Plate.setText("");
                                    }
                                }
                            }
                        }).create().show();
                break;

            case R.id.img_Back:
                Exit_Activity();
                break;

            // Toggles the star in the form; the stored flag bln_Fav is read later by Save.
            case R.id.img_Favourite:

                if (!bln_Fav) {
                    mainDelegate.function.setImage(this, img_Favourite, R.drawable.fav_btnselect);
                    bln_Fav = true;
                } else {
                    closeFav();
                }
                break;

            case R.id.tv_Cancel:

                // POP_VISITOR turns false when the zoom-out starts and true when it ends, so taps
                // during the animation start no second close.
                if (POP_VISITOR) {
                    //--- Animation Leave
                    final Animation anim = AnimationUtils.loadAnimation(this, R.anim.zoom_to_no_fast);

                    rl_Details.startAnimation(anim);

                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            POP_VISITOR = false;
                            mainDelegate.function.hideKeyboard(FromFavouriteActivity.this);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The form and backdrop are hidden only after the zoom-out finishes,
                            // so the animation stays visible.
                            rl_main2.setVisibility(View.GONE);
                            rl_Details.setVisibility(View.GONE);
                            POP_VISITOR = true;

                            // Reset
                            et_Name.setText("");
                            et_IC.setText("");
                            et_Phone.setText("");
                            et_Type.setText("");
                            et_Plate.setText("");
                            et_Email.setText("");
                            et_Tremarks.setText("");
                            closeFav();
                            // Cleared here so the next Save after any close adds a new visitor.
                            strEdit = "";
                        }
                    });

                }
                break;
        }
    }

    /**
     * Closes the screen with a slide-right transition; used by the back button and after a
     * successful submission.
     */
    private void Exit_Activity() {
        finish();
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }

    /*---- DATE ---*/
    private void updateArrival_Date() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        strArrival = sdf.format(myCalendar_A.getTime());
        et_timeArrival.setText(strArrival);

        et_timeArrival_time.setText("");
        strArrival_time = "";
    }


    /**
     * Reads the first entry of the stored CURRENT_PROPERTY array, sets strID from it, and writes
     * "property_name , unit_number" into the given view. Runs each time the header row is drawn;
     * if property_name is absent the text starts with " , ".
     */
    private void processData(TextView text) {
        String strUnit = mainDelegate.function.getData("CURRENT_PROPERTY");
        if (!strUnit.equals("")) {
            try {
                JSONArray arr = new JSONArray(strUnit);
                if (arr.length() > 0) {
                    JSONObject object = new JSONObject(arr.getJSONObject(0).toString());

                    if (object.has("property_unit_id")) {
                        strID = object.get("property_unit_id").toString();
                    }
                    String str_Unit = "";
                    if (object.has("property_name")) {
                        str_Unit = object.get("property_name").toString();
                    }
                    if (object.has("unit_number")) {
                        str_Unit = str_Unit + " , " + object.get("unit_number").toString();
                    }
                    text.setText(str_Unit);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Posts the arrival time, unit id, remarks and visitor array with the session token to the
     * path stored under "ADD_MY_VISITOR". onTaskDone recognises the reply by comparing its service
     * with that same entry.
     */
    private void requestAddVisitor(String expected_time_arrival, String property_unit_id, String remarks, JSONArray vehicles) {
        try {
            JSONObject object = new JSONObject();
            object.put("api_token", mainDelegate.TOKEN);
            object.put("expected_time_arrival", expected_time_arrival);
            object.put("property_unit_id", property_unit_id);
            object.put("remarks", remarks);
            object.put("vehicles", vehicles);

            ZRService service = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("ADD_MY_VISITOR").toString(), object, this);
            service.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fetches the favourites with the session token. The loading overlay isn't shown for this
     * call, and the reply is stored and turned into rows in onTaskDone.
     */
    private void requestFavourite() {
        try {
            JSONObject object = new JSONObject();
            object.put("api_token", mainDelegate.TOKEN);

            ZRService service = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("MY_FAVOURITE_VISITOR").toString(), object, FromFavouriteActivity.this);
            service.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the star back to its unselected image and clears bln_Fav; called after Save reads the
     * flag, on a second star tap, and on form close.
     */
    private void closeFav() {
        mainDelegate.function.setImage(this, img_Favourite, R.drawable.fav_btn);
        bln_Fav = false;
    }


    /* ----
     * list adapter
     * --- */
    public class Add_Visitor_Level extends BaseAdapter {
        private LayoutInflater vi;

        public Add_Visitor_Level() {
            vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            if (ArrayListView != null) {
                return ArrayListView.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the row map; rows are read from ArrayListView by
            // position.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View v;
            // Header row: the unit text is reloaded from stored data on every draw, which also
            // refreshes strID.
            if (ArrayListView.get(position).get("typeL").equals("1")) {
                v = vi.inflate(R.layout.item_add_visitor_1, null);

                TextView tv_unit = (TextView) v.findViewById(R.id.unitNo);
                tv_UNIT = (TextView) v.findViewById(R.id.tv_UNIT);
                tv_unit.setTypeface(mainDelegate.getSemibold());
                tv_UNIT.setTypeface(mainDelegate.getRegular());

                processData(tv_UNIT);

            } else if (ArrayListView.get(position).get("typeL").equals("2")) {
                v = vi.inflate(R.layout.item_add_favourite_2, null);

                TextView tv_1 = (TextView) v.findViewById(R.id.tv_1);
                tv_1.setTypeface(mainDelegate.getRegular());
                TextView tv_2 = (TextView) v.findViewById(R.id.tv_2);
                tv_2.setTypeface(mainDelegate.getSemibold());
                TextView tv_3 = (TextView) v.findViewById(R.id.tv_3);
                tv_3.setTypeface(mainDelegate.getSemibold());

                CheckBox cb_All = (CheckBox) v.findViewById(R.id.cb_All);

                // Captures the footer remarks whenever this row is redrawn, so the next footer
                // inflate restores them.
                if (et_remarks != null) {
                    strRemarks = et_remarks.getText().toString();
                }

                // The box is set before its listener is attached, so drawing the row doesn't
                // trigger a select-all.
                if (bln_All) {
                    cb_All.setChecked(true);
                } else {
                    cb_All.setChecked(false);
                }
                cb_All.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {

                            // Replaces every favourite row with a copy whose select flag is "1"
                            // when checked or "0" when cleared, then redraws so each row's box
                            // follows.
                            if (ArrayListView != null && ArrayListView.size() > 0) {
                                for (int k = 0; k < ArrayListView.size(); k++) {
                                    if (ArrayListView.get(k).get("typeL").toString().equals("3")) {

                                        HashMap<String, String> hash = new HashMap<>();
                                        hash.put("typeL", "3");
                                        hash.put("id", ArrayListView.get(k).get("id").toString());
                                        hash.put("user_id", ArrayListView.get(k).get("user_id").toString());
                                        hash.put("nickname", ArrayListView.get(k).get("nickname").toString());
                                        hash.put("name", ArrayListView.get(k).get("name").toString());
                                        hash.put("id_number", ArrayListView.get(k).get("id_number").toString());
                                        hash.put("phone", ArrayListView.get(k).get("phone").toString());
                                        hash.put("email", ArrayListView.get(k).get("email").toString());
                                        hash.put("transport_method", ArrayListView.get(k).get("transport_method").toString());
                                        hash.put("plate_number", ArrayListView.get(k).get("plate_number").toString());
                                        hash.put("select", "1");
                                        hash.put("transport_remark", ArrayListView.get(k).get("transport_remark").toString());

                                        ArrayListView.set(k, hash);
                                    }
                                }
                                bln_All = true;
                                mAdapter.notifyDataSetChanged();
                            }
                        } else {

                            if (ArrayListView != null && ArrayListView.size() > 0) {
                                for (int k = 0; k < ArrayListView.size(); k++) {
                                    if (ArrayListView.get(k).get("typeL").toString().equals("3")) {

                                        HashMap<String, String> hash = new HashMap<>();
                                        hash.put("typeL", "3");
                                        hash.put("id", ArrayListView.get(k).get("id").toString());
                                        hash.put("user_id", ArrayListView.get(k).get("user_id").toString());
                                        hash.put("nickname", ArrayListView.get(k).get("nickname").toString());
                                        hash.put("name", ArrayListView.get(k).get("name").toString());
                                        hash.put("id_number", ArrayListView.get(k).get("id_number").toString());
                                        hash.put("phone", ArrayListView.get(k).get("phone").toString());
                                        hash.put("email", ArrayListView.get(k).get("email").toString());
                                        hash.put("transport_method", ArrayListView.get(k).get("transport_method").toString());
                                        hash.put("plate_number", ArrayListView.get(k).get("plate_number").toString());
                                        hash.put("select", "0");
                                        hash.put("transport_remark", ArrayListView.get(k).get("transport_remark").toString());

                                        ArrayListView.set(k, hash);
                                    }
                                }
                                bln_All = false;
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            } else if (ArrayListView.get(position).get("typeL").equals("3")) {
                // Favourite row: nickname, with transport method and plate on two lines below it.
                v = vi.inflate(R.layout.item_add_favourite_3, null);

                CheckBox cb_Thick = (CheckBox) v.findViewById(R.id.cb_Thick);

                final TextView tv_1 = (TextView) v.findViewById(R.id.tv_Nickname);
                tv_1.setTypeface(mainDelegate.getRegular());

                final TextView tv_Transport = (TextView) v.findViewById(R.id.tv_Transport);
                tv_Transport.setTypeface(mainDelegate.getRegular());

                tv_1.setText(ArrayListView.get(position).get("nickname").toString());
                tv_Transport.setText(ArrayListView.get(position).get("transport_method").toString() + "\n" + ArrayListView.get(position).get("plate_number").toString());

                // The box follows the row's select flag; it is set before the listener is
                // attached, so a redraw doesn't fire it.
                if (ArrayListView.get(position).get("select").toString().equals("1")) {
                    cb_Thick.setChecked(true);
                } else {
                    cb_Thick.setChecked(false);
                }

                if (et_remarks != null) {
                    strRemarks = et_remarks.getText().toString();
                }

                // Replaces the row at the captured position with a copy whose select flag matches
                // the box, then redraws. Send reads the flag from ArrayListView.
                cb_Thick.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {

                            HashMap<String, String> hash = new HashMap<>();
                            hash.put("typeL", "3");
                            hash.put("id", ArrayListView.get(position).get("id").toString());
                            hash.put("user_id", ArrayListView.get(position).get("user_id").toString());
                            hash.put("nickname", ArrayListView.get(position).get("nickname").toString());
                            hash.put("name", ArrayListView.get(position).get("name").toString());
                            hash.put("id_number", ArrayListView.get(position).get("id_number").toString());
                            hash.put("phone", ArrayListView.get(position).get("phone").toString());
                            hash.put("email", ArrayListView.get(position).get("email").toString());
                            hash.put("transport_method", ArrayListView.get(position).get("transport_method").toString());
                            hash.put("plate_number", ArrayListView.get(position).get("plate_number").toString());
                            hash.put("select", "1");
                            hash.put("transport_remark", ArrayListView.get(position).get("transport_remark").toString());

                            ArrayListView.set(position, hash);

                            mAdapter.notifyDataSetChanged();

                        } else {
                            HashMap<String, String> hash = new HashMap<>();
                            hash.put("typeL", "3");
                            hash.put("id", ArrayListView.get(position).get("id").toString());
                            hash.put("user_id", ArrayListView.get(position).get("user_id").toString());
                            hash.put("nickname", ArrayListView.get(position).get("nickname").toString());
                            hash.put("name", ArrayListView.get(position).get("name").toString());
                            hash.put("id_number", ArrayListView.get(position).get("id_number").toString());
                            hash.put("phone", ArrayListView.get(position).get("phone").toString());
                            hash.put("email", ArrayListView.get(position).get("email").toString());
                            hash.put("transport_method", ArrayListView.get(position).get("transport_method").toString());
                            hash.put("plate_number", ArrayListView.get(position).get("plate_number").toString());
                            hash.put("select", "0");
                            hash.put("transport_remark", ArrayListView.get(position).get("transport_remark").toString());

                            ArrayListView.set(position, hash);

                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });

            } else if (ArrayListView.get(position).get("typeL").equals("v3")) {
                // Entered-visitor row: shows the form values, with a remove button and a tap area
                // that reopens the form for editing.
                v = vi.inflate(R.layout.item_add_visitor_3, null);

                LinearLayout ll_Data = (LinearLayout) v.findViewById(R.id.ll_Data);
                Button btn_Cancel = (Button) v.findViewById(R.id.btn_Cancel);
                btn_Cancel.setTypeface(mainDelegate.getSemibold());
                // Removes the visitor from both lists: the submission map at position minus
                // intDefaultSize, then the display row at position. With intDefaultSize 5 the row
                // at position 6 removes map index 1.
                btn_Cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.d("VISITOR_ZR", "Default Size: " + intDefaultSize);
                        Log.d("VISITOR_ZR", "Cancel: " + position);
                        Log.d("VISITOR_ZR", "List Size: " + ArrayListView.size());
                        Log.d("VISITOR_ZR", "Remove Position: " + (position - intDefaultSize));
                        if (ArrayVisitors != null) {

                            Vcount = ArrayVisitors.size();

                            // Remove
                            ArrayVisitors.remove(position - intDefaultSize);
                        }

                        ArrayListView.remove(position);

                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });

                // Loads the row's values and star state into the form, opens it, and records the
                // position in strEdit so the next Save replaces this row.
                ll_Data.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final Animation anim2 = AnimationUtils.loadAnimation(FromFavouriteActivity.this, R.anim.zoom_to_full_fast);

                        et_Name.setText(ArrayListView.get(position).get("name").toString());
                        et_IC.setText(ArrayListView.get(position).get("ic").toString());
                        et_Phone.setText(ArrayListView.get(position).get("phone").toString());
                        et_Type.setText(ArrayListView.get(position).get("type").toString());
                        et_Plate.setText(ArrayListView.get(position).get("plate").toString());
                        et_Email.setText(ArrayListView.get(position).get("email").toString());
                        // The star in the form and bln_Fav follow the row's "fav" flag, so a save
                        // without touching the star keeps it.
                        if(ArrayListView.get(position).get("fav").toString().equals("1")) {
                            mainDelegate.function.setImage(FromFavouriteActivity.this, img_Favourite, R.drawable.fav_btnselect);
                            bln_Fav = true;
                        } else {
                            mainDelegate.function.setImage(FromFavouriteActivity.this, img_Favourite, R.drawable.fav_btn);
                            bln_Fav = false;
                        }
                        et_Tremarks.setText(ArrayListView.get(position).get("transport_remark").toString());

                        rl_main2.setVisibility(View.VISIBLE);
                        rl_Details.startAnimation(anim2);
                        rl_Details.setVisibility(View.VISIBLE);

                        strEdit = position + "";
                    }
                });

                TextView tv_Name = (TextView) v.findViewById(R.id.tv_Name);
                TextView tv_IC = (TextView) v.findViewById(R.id.tv_IC);
                TextView tv_phone = (TextView) v.findViewById(R.id.tv_phone);
                TextView tv_type = (TextView) v.findViewById(R.id.tv_type);
                TextView tv_plate = (TextView) v.findViewById(R.id.tv_plate);
                TextView tv_Email = (TextView) v.findViewById(R.id.tv_Email);
                TextView tv_transport_remark = (TextView) v.findViewById(R.id.tv_transport_remark);

                ImageView img_Fav = (ImageView) v.findViewById(R.id.img_Fav);

                TextView name = (TextView) v.findViewById(R.id.name);
                TextView ic = (TextView) v.findViewById(R.id.ic);
                TextView phone = (TextView) v.findViewById(R.id.phone);
                TextView type = (TextView) v.findViewById(R.id.type);
                TextView plate = (TextView) v.findViewById(R.id.plate);
                TextView email = (TextView) v.findViewById(R.id.email);
                TextView Fav = (TextView) v.findViewById(R.id.Fav);

                tv_Name.setTypeface(mainDelegate.getRegular());
                tv_IC.setTypeface(mainDelegate.getRegular());
                tv_phone.setTypeface(mainDelegate.getRegular());
                tv_type.setTypeface(mainDelegate.getRegular());
                tv_plate.setTypeface(mainDelegate.getRegular());
                tv_Email.setTypeface(mainDelegate.getRegular());

                name.setTypeface(mainDelegate.getRegular());
                ic.setTypeface(mainDelegate.getRegular());
                phone.setTypeface(mainDelegate.getRegular());
                type.setTypeface(mainDelegate.getRegular());
                plate.setTypeface(mainDelegate.getRegular());
                email.setTypeface(mainDelegate.getRegular());
                Fav.setTypeface(mainDelegate.getRegular());

                tv_Name.setText(ArrayListView.get(position).get("name").toString());
                tv_IC.setText(ArrayListView.get(position).get("ic").toString());
                tv_phone.setText(ArrayListView.get(position).get("phone").toString());
                tv_type.setText(ArrayListView.get(position).get("type").toString());
                tv_plate.setText(ArrayListView.get(position).get("plate").toString());
                tv_Email.setText(ArrayListView.get(position).get("email").toString());
                tv_transport_remark.setText(ArrayListView.get(position).get("transport_remark").toString());

                // The row shows a selected star when the visitor is to be saved as a favourite.
                if(ArrayListView.get(position).get("fav").toString().equals("1")) {
                    mainDelegate.function.setImage(FromFavouriteActivity.this, img_Fav, R.drawable.fav_btnselect);
                } else {
                    mainDelegate.function.setImage(FromFavouriteActivity.this, img_Fav, R.drawable.fav_btn);
                }

            } else if (ArrayListView.get(position).get("typeL").equals("4")) {
                // Footer row: a new view each draw, so the remarks, date and time are restored
                // from the kept strings and the activity fields are pointed at the new views.
                v = vi.inflate(R.layout.item_add_visitor_4, null);

                et_remarks = (EditText) v.findViewById(R.id.et_remarks);
                et_remarks.setTypeface(mainDelegate.getRegular());

                et_remarks.setText(strRemarks);

                et_timeArrival = (TextView) v.findViewById(R.id.et_timeArrival);
                et_timeArrival.setTypeface(mainDelegate.getRegular());
                et_timeArrival.setText(strArrival);

                et_timeArrival_time = (TextView) v.findViewById(R.id.et_timeArrival_time);
                et_timeArrival_time.setText(strArrival_time);

                // TIME & DATE
                et_timeArrival.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {

                            DatePickerDialog datePicker = new DatePickerDialog(FromFavouriteActivity.this, R.style.my_dialog_theme, date_A, myCalendar_A.get(Calendar.YEAR), myCalendar_A.get(Calendar.MONTH), myCalendar_A.get(Calendar.DAY_OF_MONTH));
                            // The minimum is one second before now, so today can still be picked
                            // and earlier days cannot.
                            datePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                            datePicker.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                et_timeArrival_time.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {

                            // Compares today's date, formatted the same way as the arrival field,
                            // with the chosen date; this is worked out when the picker opens.
                            boolean check_isToday = mainDelegate.function.getCurrentDate("dd/MM/yyyy").equals(et_timeArrival.getText().toString());

                            // The picker opens at the current time in 12-hour mode.
                            Calendar mcurrentTime = Calendar.getInstance();
                            int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                            int minute = mcurrentTime.get(Calendar.MINUTE);
                            TimePickerDialog mTimePicker = new TimePickerDialog(FromFavouriteActivity.this, R.style.my_dialog_theme, new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                                    // Today's date with the picked hour and minute; seconds and
                                    // milliseconds stay at their current values.
                                    Calendar user_hour = Calendar.getInstance();
                                    Calendar now = Calendar.getInstance();
                                    user_hour.set(Calendar.HOUR_OF_DAY, selectedHour);
                                    user_hour.set(Calendar.MINUTE, selectedMinute);

                                    if (check_isToday) {

                                        // For today only times at or after now are kept; an
                                        // earlier time shows a toast and leaves the field as it
                                        // was.
                                        if (user_hour.getTimeInMillis() >= now.getTimeInMillis()) {
                                            // Converts to 12-hour form: 13 to 23 lose 12 and
                                            // become pm, 0 becomes 12 am, 12 stays and becomes pm,
                                            // 1 to 11 stay am.
                                            String AMPM = "am";
                                            if (selectedHour > 12) {
                                                selectedHour = selectedHour - 12;
                                                AMPM = "pm";
                                            } else if (selectedHour == 0) {
                                                selectedHour = selectedHour + 12;
                                            } else if (selectedHour == 12) {
                                                AMPM = "pm";
                                            }

                                            // Hour and minute are padded to two digits and seconds
                                            // are fixed at 00, so 14:05 becomes "02:05:00pm" and
                                            // 0:30 becomes "12:30:00am".
                                            String times = "";
                                            if (selectedHour >= 10) {
                                                times = times + "";
                                            } else {
                                                times = times + "0";
                                            }
                                            times = times + selectedHour + ":";

                                            if (selectedMinute < 10) {
                                                times = times + "0";
                                            }

                                            times = times + selectedMinute + ":";
                                            times = times + "00" + AMPM;

                                            et_timeArrival_time.setText(times);

                                            // Kept for footer redraws.
                                            strArrival_time = et_timeArrival_time.getText().toString();
                                        } else {
                                            Toast.makeText(getApplicationContext(), "Please select upcoming time.", Toast.LENGTH_LONG).show();
                                        }

                                    } else {

                                        // Any other day accepts every time, formatted the same way
                                        // as above.
                                        String AMPM = "am";
                                        if (selectedHour > 12) {
                                            selectedHour = selectedHour - 12;
                                            AMPM = "pm";
                                        } else if (selectedHour == 0) {
                                            selectedHour = selectedHour + 12;
                                        } else if (selectedHour == 12) {
                                            AMPM = "pm";
                                        }

                                        String times = "";
                                        if (selectedHour >= 10) {
                                            times = times + "";
                                        } else {
                                            times = times + "0";
                                        }
                                        times = times + selectedHour + ":";

                                        if (selectedMinute < 10) {
                                            times = times + "0";
                                        }

                                        times = times + selectedMinute + ":";
                                        times = times + "00" + AMPM;

                                        et_timeArrival_time.setText(times);

                                        strArrival_time = et_timeArrival_time.getText().toString();
                                    }

                                }
                            }, hour, minute, false);
                            mTimePicker.setTitle("Select Time");
                            mTimePicker.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else {
                // Rows of any other typeL reuse the recycled view as given.
                v = convertView;
            }

            return v;
        }
    }

    @Override
    public void onTaskDone(String service, String response) {
        // The overlay is hidden first, whatever the reply holds.
        dismissLoading();
        try {
            JSONObject object = new JSONObject(response.toString());
            // Replies carrying "noprocess" are ignored. An "error" key shows its text; the session
            // check and per-service handling run only when the reply has "Data".
            if (!object.has("noprocess")) {
                if (object.has("error")) {
                    MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
                    alertDialogBuilder.setTitle("Alert");
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setMessage(object.get("error").toString());
                    alertDialogBuilder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    if (object.has("Data")) {
                        // CHECK SESSION
                        JSONObject AppData1 = new JSONObject(response);
                        if (AppData1.has("AppData")) {
                            JSONObject AppData = new JSONObject(AppData1.getString("AppData"));
                            if (AppData.has("error_code")) {
                                if(AppData.get("error_code").toString().length() > 0) {
                                    // Error codes "22", "401" and "21" end the session: the stored
                                    // login is cleared. The first "message" entry, or the
                                    // session-expired text, is shown before logout.
                                    // The return skips the rest of the handling for these codes.
                                    if (AppData.get("error_code").toString().equals("22") || AppData.get("error_code").toString().equals("401") || AppData.get("error_code").toString().equals("21")) {
                                        mainDelegate.function.updateData("CCP_LOGIN", "");

                                        String MESSAGE = "";
                                        if (AppData.has("message")) {
                                            JSONArray message = new JSONArray(AppData.get("message").toString());
                                            if (message.length() > 0) {
                                                MESSAGE = message.get(0).toString();
                                            }
                                        }

                                        if (MESSAGE.equals("")) {
                                            MESSAGE = getString(R.string.Session_Expired);
                                        }

                                        // Alert
                                        mainDelegate.alertDialog1(this, "Alert", MESSAGE, "OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                mainDelegate.processLogout(null, FromFavouriteActivity.this);
                                            }
                                        });
                                        return;
                                    }
                                }
                            }
                        }

                        // Submission reply: a "success" status sets bln_Visitor on the application
                        // object and shows a confirmation naming the visitors, and OK closes the
                        // screen.
                        if (service.equals(mainDelegate.function.htAppInfo.get("ADD_MY_VISITOR").toString())) {
                            JSONObject obj = new JSONObject(response);
                            if (obj.has("AppData")) {
                                JSONObject data = new JSONObject(obj.get("AppData").toString());
                                if (data.has("status")) {
                                    if (data.get("status").toString().equals("success")) {

                                        mainDelegate.bln_Visitor = true;

                                        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(this);
                                        alertDialogBuilder.setTitle("Alert");
                                        alertDialogBuilder.setCancelable(false);
                                        if (!strvisitor_name.equals("")) {
                                            alertDialogBuilder.setMessage("Your visitor record for " + strvisitor_name + " has been submitted successfully.");
                                        } else {
                                            alertDialogBuilder.setMessage("Your visitor record for visitor has been submitted successfully.");
                                        }
                                        alertDialogBuilder.setPositiveButton("OK",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        Exit_Activity();
                                                        dialog.dismiss();
                                                    }
                                                }).show();
                                    } else {
                                        // A failed status shows the first message entry, or an
                                        // empty alert when the list is empty; without "message"
                                        // nothing is shown.
                                        if (data.has("message")) {

                                            JSONArray msg = new JSONArray(data.get("message").toString());
                                            if (msg.length() > 0) {
                                                mainDelegate.alertDialog(this, msg.get(0).toString());
                                            } else {
                                                mainDelegate.alertDialog(this, "");
                                            }
                                        }
                                    }
                                }
                            }

                        } else if (service.equals(mainDelegate.function.htAppInfo.get("MY_FAVOURITE_VISITOR").toString())) {

                            // Favourites reply: on success it is stored and the list is rebuilt
                            // from it; on failure the first message entry is shown.
                            JSONObject obj = new JSONObject(response);
                            if (obj.has("AppData")) {
                                JSONObject data = new JSONObject(obj.get("AppData").toString());
                                if (data.has("status")) {
                                    if (data.get("status").toString().equals("success")) {
                                        // The rows shown are built from this stored copy by
                                        // processListview.
                                        mainDelegate.function.updateData("MY_FAVOURITE_VISITOR", response);
                                        processListview();
                                    } else {
                                        if (data.has("message")) {

                                            JSONArray msg = new JSONArray(data.get("message").toString());
                                            if (msg.length() > 0) {
                                                mainDelegate.alertDialog(this, msg.get(0).toString());
                                            } else {
                                                mainDelegate.alertDialog(this, "");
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
            // Any parse failure in the reply shows the exception text in an alert.
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(this, e.toString());
        }
    }

    @Override
    public void onError(String service, String code) {
        dismissLoading();
        if (code.equals("500")) {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR3));
        } else {
            mainDelegate.alertDialog(this, getString(R.string.CONNECTION_ERROR1));
        }
    }

    /**
     * Shows the overlay only when it is GONE, so a second call makes no change.
     */
    private void showLoading() {
        if (rl_Loading.getVisibility() == View.GONE) {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the overlay only when it is VISIBLE; called on every reply and every error.
     */
    private void dismissLoading() {
        if (rl_Loading.getVisibility() == View.VISIBLE) {
            rl_Loading.setVisibility(View.GONE);
        }
    }

}
