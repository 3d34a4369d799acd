/*
 * Shows one acceptance record, which arrives as a JSON string in the launching intent, with its
 * header fields, two signature blocks and a list of defects. onCreate registers the activity on
 * the application delegate and then calls init. init reads the intent extras, binds the views,
 * fills them from the JSON and finally calls processData. processData wraps the "contents" array
 * in the inner adapter, then stretches the ListView to the summed height of its rows.
 */
package com.galvitia.c2c.Case;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.galvitia.c2c.R;
import com.galvitia.c2c.utils.AppDelegate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcceptanceDetaillActivity extends AppCompatActivity {

    private AppDelegate mainDelegate = null;
    private Adapter adapter;
    private Intent intent;
    private JSONObject jsonObject;

    private ImageView img_Sign,img_Sign1, img_Back;
    private TextView tv_name, tv_name1, tv_sign_date,tv_sign_date1,tv_unit, tv_owner, tv_case_no, tv_subject, tv_date_time, tv_reference, tv_acceptance_status;
    private TextView tv_from1;
    private ListView list_defect;
    private LinearLayout ll_noInternet;
    private String CASE_NO, SUBJECT, Property_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acceptance_detaill);
        mainDelegate = (AppDelegate)getApplication();
        // Stores this activity on the application-wide delegate, replacing whatever activity was
        // stored there before.
        mainDelegate.activity = this;
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("debug_kkh", "AcceptanceDetailActivity");
    }

    private void init() {
        intent = getIntent();
        if (intent != null) {
            try {
                // The three plain extras are read after the JSON parse inside the same try. If
                // parsing throws, CASE_NO, Property_name and SUBJECT all stay null.
                jsonObject = new JSONObject(intent.getStringExtra("DATA"));
                CASE_NO = intent.getStringExtra("CASE_NO");
                Property_name = intent.getStringExtra("P_name");
                SUBJECT = intent.getStringExtra("Subject");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ll_noInternet = findViewById(R.id.ll_noInternet);

        tv_name = findViewById(R.id.tv_name);
        tv_name1 = findViewById(R.id.tv_name1);
        tv_sign_date = findViewById(R.id.tv_sign_date);
        tv_sign_date1 = findViewById(R.id.tv_sign_date1);

        tv_from1 = findViewById(R.id.tv_from1); tv_from1.setText(Property_name);
        img_Sign = findViewById(R.id.img_Sign);
        img_Sign1 = findViewById(R.id.img_Sign1);

        img_Back = findViewById(R.id.img_Back);
        // The default back icon is kept only when the delegate's APP value is exactly "COMMUDESK";
        // any other value switches to the dark variant.
        if(!mainDelegate.APP.equals("COMMUDESK")){
            img_Back.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.dark_back_btn2x));
        }
        img_Back.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Plays a slide-right transition as the screen closes.
                overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
            }
        });

        tv_unit = findViewById(R.id.tv_unit);
        tv_owner = findViewById(R.id.tv_owner);
        tv_case_no = findViewById(R.id.tv_case_no);
        tv_subject = findViewById(R.id.tv_subject);
        tv_date_time = findViewById(R.id.tv_date_time);
        tv_reference = findViewById(R.id.tv_reference);
        tv_acceptance_status = findViewById(R.id.tv_acceptance_status);
        list_defect = findViewById(R.id.list_defect);

        // Every field is read in one try block, so the first missing key stops all later
        // assignments. Those views keep their layout text, and the signature images after that
        // point are never requested.
        try {
            tv_unit.setText(jsonObject.getString("property_unit_number"));
            tv_owner.setText(jsonObject.getString("owner_full_name"));
            tv_case_no.setText(CASE_NO);
            tv_subject.setText(SUBJECT);
            tv_date_time.setText(jsonObject.getString("created_at"));
            tv_reference.setText(jsonObject.getString("code"));
            tv_acceptance_status.setText(jsonObject.getString("acceptance_status"));

            tv_name.setText(jsonObject.getString("signature_user_name"));
            tv_sign_date.setText(jsonObject.getString("signature_user_datetime"));
            // Passes the signature image value and its target ImageView to the delegate's helper,
            // which fills img_Sign.
            mainDelegate.function.download_Image(this,jsonObject.getString("signature_user_image"), img_Sign,0);

            tv_name1.setText(jsonObject.getString("signature_staff_name"));
            tv_sign_date1.setText(jsonObject.getString("signature_staff_datetime"));
            mainDelegate.function.download_Image(this,jsonObject.getString("signature_staff_image"), img_Sign1,0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even when the header fields above failed, because their exception was already
        // caught.
        processData();
    }

    private void processData() {
        try {
            JSONArray contents = jsonObject.getJSONArray("contents");
            adapter = new Adapter(contents);
            list_defect.setAdapter(adapter);
            AcceptanceDetaillActivity.setListViewHeightBasedOnItems(list_defect);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sums the natural height of every row plus one divider per row, and sets that sum as the
     * list's fixed height. The adapter must be a BaseAdapter. Returns false, and changes nothing,
     * when no adapter is set.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {

        BaseAdapter listAdapter = (BaseAdapter) listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // Passing null as the recycled view makes the adapter inflate a new row for each
                // measurement.
                View item = listAdapter.getView(itemPos, null, listView);
                // A MeasureSpec of 1 has mode bits of zero, which is UNSPECIFIED, so each row
                // reports its unconstrained height.
                item.measure(1, 1);
                totalItemsHeight = totalItemsHeight + item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() * (numberOfItems);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // For example, three rows of 80px with a 2px divider give 240 + 6 = 246px.
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }

    class Adapter extends BaseAdapter{

        JSONArray jsonA;

        Adapter(JSONArray jsonA){
            this.jsonA = jsonA;
        }

        @Override
        public int getCount() {
            return jsonA.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the JSON element. Callers that need the data read
            // jsonA directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {

            // A row is inflated without a parent only when there is no recycled view to reuse.
            if (row == null)
                row = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_acceptance_defects, null);

            try {
                JSONObject object = jsonA.getJSONObject(position);
                // The holder is built fresh on every call and never attached to the row, so the
                // view lookups repeat each time.
                ViewHolder vh = new ViewHolder();
                vh.tv_1= row.findViewById(R.id.tv_1);
                vh.tv_2 = row.findViewById(R.id.tv_2);
                vh.tv_3 = row.findViewById(R.id.tv_3);
                vh.tv_4 = row.findViewById(R.id.tv_4);

                // Rows are numbered from 1.
                vh.tv_1.setText(""+(position+1));
                // Reads exactly the first three entries of "defect_type" and joins them as
                // "code_name-name" on separate lines with trailing commas. For example, entries
                // A/Wall, B/Crack and C/Minor give "A-Wall,\nB-Crack,\nC-Minor". With fewer than
                // three entries a JSONException is thrown and caught. A reused row then keeps its
                // old text in this and the later views.
                vh.tv_2.setText(object.getJSONArray("defect_type").getJSONObject(0).getString("code_name")+"-"+object.getJSONArray("defect_type").getJSONObject(0).getString("name")+",\n"+
                                object.getJSONArray("defect_type").getJSONObject(1).getString("code_name")+"-"+object.getJSONArray("defect_type").getJSONObject(1).getString("name")+",\n"+
                                object.getJSONArray("defect_type").getJSONObject(2).getString("code_name")+"-"+object.getJSONArray("defect_type").getJSONObject(2).getString("name"));
                vh.tv_3.setText(object.getString("defect_acceptance_status"));
                vh.tv_4.setText(object.getString("defect_remark"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return row;
        }
    }

    /**
     * Groups the four text views of one defect row: number, defect types, acceptance status and
     * remark.
     */
    class ViewHolder {
        private TextView tv_1, tv_2, tv_3,tv_4;
    }
}
