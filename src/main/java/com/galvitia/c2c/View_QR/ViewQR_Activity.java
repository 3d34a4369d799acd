/*
 * Shows a visitor pass: one QR code page for each entry of the "vehicles" JSON array passed in the
 * launching intent, plus that entry's details in text fields. onCreate reads the stored current
 * property, which later feeds the share subject. init then binds the views, reads the intent
 * extras, and calls processData, which fills the fields from entry 0 and attaches the pager
 * adapter. After that, each page change refills the fields from the selected entry. strLink, the
 * hidden img_temp image and the text views are shared by the page callback, the tap handler and
 * the share flow. Cancelling a visit sends a ZRService request whose reply comes back through
 * onTaskDone or onError.
 */
package com.galvitia.c2c.View_QR;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.jpardogo.android.googleprogressbar.library.FoldingCirclesDrawable;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the back, delete, share, phone and loading views, and as the
 * listener that ZRService reports results and errors to.
 */
public class ViewQR_Activity extends AppCompatActivity implements View.OnClickListener, ZRService.OnTaskDoneListener {

    /**
     * Full-screen loading overlay. Its click listener makes it clickable, so while it is visible
     * it takes taps meant for the views beneath it.
     */
    private RelativeLayout rl_Loading;
    private TextView tv_Title, tv_Phone, tv_Email,tv_1,tv_2,tv_3,tv_4,tv_5,tv_Plate,tv_arrival_time,tv_depature_time,tv_Transport,tv_Name,tv_IDNumber,tv_Status;
    /**
     * img_temp holds the QR bitmap of the most recent load, and getLocalBitmapUri(ImageView) reads
     * from it.
     */
    private ImageView img_Back, img_Delete,img_sendQR,img_temp;
    private LinearLayout ll_noInternet;
    /**
     * strID is the visitor id from the "id" extra and is sent by requestDelete. strLink is the QR
     * image link of the shown page, used for tapping and sharing; an empty value disables both.
     */
    private String strID="",strLink="";
    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, so an unreferenced
     * anonymous Target could be collected before the bitmap arrives.
     */
    private Target shareTarget;

    private AppDelegate mainDelegate;
    private ViewPager viewPager_QR;
    /**
     * Parsed from the "vehicles" extra; stays null when the intent has no extras or the extra
     * fails to parse. In that case the pager stays empty and no fields are filled.
     */
    private JSONArray jsonArray_Vehicles=null;
    private QR_Adapter mAdapter=null;
    /**
     * Fed every touch on the pager so that single taps can be told apart from swipes.
     */
    private GestureDetector tapGestureDetector;
    private ProgressBar pager_loading;
    /**
     * strUnit is "property_name , unit_number" built by processProperty and used as the share
     * subject prefix; the other three hold the raw property fields.
     */
    private String strUnit="",id="",name="",number="";
    /**
     * Content URI of the last PNG written from img_temp; null when img_temp held no BitmapDrawable
     * at that moment.
     */
    Uri bmpUri=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewqr_activity);

        // The delegate must be assigned before processProperty and init, because both go through
        // mainDelegate.function.
        mainDelegate= (AppDelegate) getApplication();
        mainDelegate.activity = this;
        // Runs before init so that strUnit is ready before any share can be started.
        processProperty();
        init();
    }

    private void init() {

        rl_Loading=(RelativeLayout)findViewById(R.id.rl_Loading);
        // The overlay has no case in onClick. Registering the listener only makes it consume
        // touches.
        rl_Loading.setOnClickListener(this);

        tv_Title=(TextView)findViewById(R.id.tv_Title);

        img_Back=(ImageView)findViewById(R.id.img_Back);
        // Apps other than "COMMUDESK" get the dark back arrow; for "COMMUDESK" the layout's own
        // drawable stays.
        if(!mainDelegate.APP.equals("COMMUDESK"))
            img_Back.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.dark_back_btn2x));

        img_Back.setOnClickListener(this);
        img_Delete=(ImageView)findViewById(R.id.img_Delete);
        img_Delete.setOnClickListener(this);

        viewPager_QR=(ViewPager)findViewById(R.id.viewPager_QR);
        img_temp=(ImageView)findViewById(R.id.img_temp);
        img_sendQR=(ImageView)findViewById(R.id.img_sendQR);
        img_sendQR.setOnClickListener(this);

        tv_arrival_time=(TextView)findViewById(R.id.tv_arrival_time);
        tv_depature_time=(TextView)findViewById(R.id.tv_depature_time);
        tv_Name=(TextView)findViewById(R.id.tv_Name);
        tv_Status=(TextView)findViewById(R.id.tv_Status);
        tv_IDNumber=(TextView)findViewById(R.id.tv_IDNumber);
        tv_Phone=(TextView)findViewById(R.id.tv_Phone);
        tv_Transport=(TextView)findViewById(R.id.tv_Transport);
        tv_Plate=(TextView)findViewById(R.id.tv_Plate);
        tv_Email=(TextView)findViewById(R.id.tv_Email);

        tv_arrival_time.setTypeface(mainDelegate.getSemibold());
        tv_depature_time.setTypeface(mainDelegate.getSemibold());
        tv_Title.setTypeface(mainDelegate.getSemibold());
        tv_Name.setTypeface(mainDelegate.getSemibold());
        tv_Status.setTypeface(mainDelegate.getSemibold());
        tv_IDNumber.setTypeface(mainDelegate.getSemibold());
        tv_Phone.setTypeface(mainDelegate.getSemibold());
        tv_Transport.setTypeface(mainDelegate.getSemibold());
        tv_Plate.setTypeface(mainDelegate.getSemibold());
        tv_Email.setTypeface(mainDelegate.getSemibold());

        tv_1=(TextView)findViewById(R.id.tv_1);
        tv_2=(TextView)findViewById(R.id.tv_2);
        tv_3=(TextView)findViewById(R.id.tv_3);
        tv_4=(TextView)findViewById(R.id.tv_4);
        tv_5=(TextView)findViewById(R.id.tv_5);

        tv_1.setTypeface(mainDelegate.getRegular());
        tv_2.setTypeface(mainDelegate.getRegular());
        tv_3.setTypeface(mainDelegate.getRegular());
        tv_4.setTypeface(mainDelegate.getRegular());
        tv_5.setTypeface(mainDelegate.getRegular());

        tv_Phone.setOnClickListener(this);

        pager_loading=(ProgressBar)findViewById(R.id.pager_loading);


        // Opens the full-screen QR view on a confirmed single tap; see TapGestureListener.
        tapGestureDetector = new GestureDetector(this, new TapGestureListener() );

        viewPager_QR.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                tapGestureDetector.onTouchEvent(event);
                // Returning false lets the pager's own touch handling run after the detector has
                // seen the event, so swiping still works.
                return false;
            }
        });


        // Up to three pages on each side of the current one stay instantiated. Each
        // instantiateItem call also writes img_temp, so onPageSelected loads it again for the
        // page actually shown.
        viewPager_QR.setOffscreenPageLimit(3);
        // Adds spacing between adjacent QR pages, read in pixels from the page_margin dimension.
        int pageMargin = getResources().getDimensionPixelSize(R.dimen.page_margin);
        viewPager_QR.setPageMargin(pageMargin);

        viewPager_QR.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {

                // ViewPager delivers this callback on the main thread, where runOnUiThread runs
                // the block at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {

                            if(jsonArray_Vehicles!=null && jsonArray_Vehicles.length()>0) {
                                // getJSONObject throws if the position is out of range or the
                                // entry is not an object; the catch below logs it and leaves the
                                // fields unchanged.
                                JSONObject jsonObject = new JSONObject(jsonArray_Vehicles.getJSONObject(position).toString());

                                if(jsonObject.has("qrcode"))
                                {
                                    // The download is started even when "qrcode" is empty. strLink
                                    // always takes this page's value, so an empty code clears the
                                    // previous page's link.
                                    mainDelegate.function.download_Image(ViewQR_Activity.this, jsonObject.get("qrcode").toString(), img_temp, 0);
                                    strLink=jsonObject.get("qrcode").toString();
                                }

                                if(jsonObject.has("name"))
                                {
                                    tv_Title.setText(jsonObject.get("name").toString());
                                    tv_Name.setText(jsonObject.get("name").toString());
                                }

                                if(jsonObject.has("nric"))
                                    tv_IDNumber.setText(jsonObject.get("nric").toString());

                                if(jsonObject.has("type"))
                                    tv_Transport.setText(jsonObject.get("type").toString());

                                if(jsonObject.has("phone"))
                                    tv_Phone.setText(jsonObject.get("phone").toString());

                                if(jsonObject.has("email"))
                                    tv_Email.setText(jsonObject.get("email").toString());

                                if(jsonObject.has("plate"))
                                    tv_Plate.setText(jsonObject.get("plate").toString());

                                if(jsonObject.has("status"))
                                    tv_Status.setText(jsonObject.get("status").toString());

                                if(jsonObject.has("arrival_datetime")) {
                                    String arrival_date = "";
                                    // An empty date string leaves the field blank. Otherwise a
                                    // 24-hour "yyyy-MM-dd HH:mm:ss" value is shown as 12-hour time
                                    // with AM/PM, then day, short month name and two-digit year.
                                    if (!jsonObject.get("arrival_datetime").toString().equals(""))
                                        arrival_date = mainDelegate.function.parseDate(jsonObject.get("arrival_datetime").toString(), "yyyy-MM-dd HH:mm:ss", "hh:mm a, dd MMM yy");

                                    tv_arrival_time.setText(arrival_date);
                                }

                                if(jsonObject.has("departure_datetime")) {
                                    String depart_date = "";
                                    if (!jsonObject.get("departure_datetime").toString().equals(""))
                                        depart_date = mainDelegate.function.parseDate(jsonObject.get("departure_datetime").toString(), "yyyy-MM-dd HH:mm:ss", "hh:mm a, dd MMM yy");

                                    tv_depature_time.setText(depart_date);
                                }


                                // Writes whatever bitmap img_temp holds right now to a new PNG.
                                // The result is null if it holds no BitmapDrawable.
                                bmpUri=getLocalBitmapUri(img_temp);
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Extras read here: "id" (visitor id), "vehicles" (JSON array text), "status" and
        // "is_creator". "date" is read later, when sharing.
        Intent intent=getIntent();
        if(intent!=null) {
            try {
                if (intent.getExtras() != null) {
                    strID = intent.getStringExtra("id");
                    // A missing or malformed "vehicles" extra throws here. The catch skips the
                    // status and creator checks, and jsonArray_Vehicles stays null.
                    jsonArray_Vehicles = new JSONArray(intent.getStringExtra("vehicles"));

                    // The status check runs first, so is_creator can override it. For example,
                    // status "Cancelled" with is_creator true ends with the delete button visible.
                    if(intent.hasExtra("status")) {
                        String status = intent.getStringExtra("status").toLowerCase();
                        if(status.equals("cancelled"))
                            img_Delete.setVisibility(View.GONE);


                    }

                    // When present, is_creator alone decides the delete button's visibility.
                    // processData may still hide it afterwards for arrived or departed entries.
                    if(intent.hasExtra("is_creator")) {

                        boolean is_creator=intent.getBooleanExtra("is_creator",false);

                        if(is_creator)
                            img_Delete.setVisibility(View.VISIBLE);
                        else
                            img_Delete.setVisibility(View.GONE);
                    }


                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        mainDelegate.sendFirebaseLogEvent("QR","View QR");

        // Must run after the extras are read, because it needs jsonArray_Vehicles.
        processData();
    }

    /**
     * Fills the detail fields from entry 0 and attaches the adapter. Unlike onPageSelected, it
     * keeps strLink unchanged when the code is empty, and it also hides the delete button by
     * status.
     */
    private void processData() {
        try {

            if(jsonArray_Vehicles!=null && jsonArray_Vehicles.length()>0) {
                // The adapter is created only inside this branch, so a null or empty array leaves
                // the pager without an adapter.
                JSONObject jsonObject = new JSONObject(jsonArray_Vehicles.getJSONObject(0).toString());

                if(jsonObject.has("qrcode"))
                {
                    mainDelegate.function.download_Image(ViewQR_Activity.this, jsonObject.get("qrcode").toString(), img_temp, 0);
                    // An empty "qrcode" leaves strLink at its initial empty value, which disables
                    // tapping and sharing.
                    if(jsonObject.get("qrcode").toString().length()>0)
                        strLink=jsonObject.get("qrcode").toString();
                }

                if(jsonObject.has("email"))
                    tv_Email.setText(jsonObject.get("email").toString());

                if(jsonObject.has("name"))
                {
                    tv_Title.setText(jsonObject.get("name").toString());
                    tv_Name.setText(jsonObject.get("name").toString());
                }

                if(jsonObject.has("nric"))
                    tv_IDNumber.setText(jsonObject.get("nric").toString());

                if(jsonObject.has("type"))
                    tv_Transport.setText(jsonObject.get("type").toString());

                if(jsonObject.has("phone"))
                    tv_Phone.setText(jsonObject.get("phone").toString());

                if(jsonObject.has("plate"))
                    tv_Plate.setText(jsonObject.get("plate").toString());

                if(jsonObject.has("status")) {
                    tv_Status.setText(jsonObject.get("status").toString());

                    // Status is compared case-insensitively. "arrived" or "departed" makes the
                    // delete button INVISIBLE, so it keeps its layout space, overriding the choice
                    // made from the intent extras.
                    if(jsonObject.get("status").toString().toLowerCase().equals("arrived"))
                        img_Delete.setVisibility(View.INVISIBLE);

                    if(jsonObject.get("status").toString().toLowerCase().equals("departed"))
                        img_Delete.setVisibility(View.INVISIBLE);
                }

                if(jsonObject.has("arrival_datetime")) {
                    String arrival_date = "";
                    if (!jsonObject.get("arrival_datetime").toString().equals(""))
                        arrival_date = mainDelegate.function.parseDate(jsonObject.get("arrival_datetime").toString(), "yyyy-MM-dd HH:mm:ss", "hh:mm a, dd MMM yy");

                    tv_arrival_time.setText(arrival_date);
                }

                if(jsonObject.has("departure_datetime")) {
                    String depart_date = "";
                    if (!jsonObject.get("departure_datetime").toString().equals(""))
                        depart_date = mainDelegate.function.parseDate(jsonObject.get("departure_datetime").toString(), "yyyy-MM-dd HH:mm:ss", "hh:mm a, dd MMM yy");
                    tv_depature_time.setText(depart_date);
                }

                // Setting the adapter makes the pager create pages through instantiateItem, and
                // each of those loads its code into img_temp as well.
                mAdapter = new QR_Adapter();
                viewPager_QR.setAdapter(mAdapter);

                // Built from img_temp right away, so it reflects whatever drawable img_temp holds
                // at this point.
                bmpUri=getLocalBitmapUri(img_temp);
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes the given bitmap to a PNG in the app's external Pictures directory and returns a
     * content URI for it via the app's FileProvider authority. Returns null if writing fails with
     * an IOException.
     */
    public Uri getLocalBitmapUri(Bitmap bmp) {
        Uri bmpUri = null;
        try {

            String root = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            // The name is app name, displayed visitor name and current milliseconds, so each call
            // makes a new file. Path separators in the name become '_', for example "A/B" becomes
            // "A_B".
            File file = new File(root, getString(R.string.app_name) +"_"+tv_Name.getText().toString().replace(File.separatorChar,'_')+"_"+System.currentTimeMillis()+ ".png");

            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so Android ignores the quality value of 90 for this format.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            // A content URI, not a file path, is what receiving apps can open once
            // FLAG_GRANT_READ_URI_PERMISSION is set on the intent.
            bmpUri = FileProvider.getUriForFile(this,"com.galvitia.skyworld.provider" , file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmpUri;
    }



    /**
     * Same file-writing steps as the Bitmap overload, but the bitmap is taken from the ImageView's
     * current drawable.
     */
    public Uri getLocalBitmapUri(ImageView imageView) {
        Uri bmpUri = null;
        // Any drawable that is not a BitmapDrawable, such as a placeholder or no drawable at all,
        // gives null without writing a file.
        if (imageView.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bmpDrawable = (BitmapDrawable) imageView.getDrawable();
            Bitmap bmp = bmpDrawable.getBitmap();
            try {
                String root = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
                File file = new File(root, getString(R.string.app_name) +"_"+tv_Name.getText().toString().replace(File.separatorChar,'_')+"_"+System.currentTimeMillis()+ ".png");
                // Creates the Pictures directory if needed before opening the output stream.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
                bmpUri = FileProvider.getUriForFile(this,"com.galvitia.skyworld.provider" , file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bmpUri;
    }


    @Override
    public void onClick(View v) {
        // No case matches rl_Loading, so taps on the overlay do nothing.
        switch(v.getId())
        {
            case R.id.img_Back:
                Exit_Activity();
                break;
            case R.id.img_Delete:
                // Cancelling needs the "delete" right on "VISIT_MGMT". Without it, a block message
                // is shown instead.
                if(mainDelegate.ResidentACLsChecking(ViewQR_Activity.this,"VISIT_MGMT","delete")) {
                    // With an empty visitor id, the tap does nothing and no dialog opens.
                    if (!strID.equals("")) {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                        builder.setTitle("Alert");
                        builder.setCancelable(false);
                        builder.setMessage("Confirm to  cancel?");
                        builder.setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The loading overlay is shown before the request and
                                        // hidden again in onTaskDone or onError.
                                        if (mainDelegate.function.isConnect(ViewQR_Activity.this)) {
                                            showLoading();
                                            requestDelete(strID);
                                        } else {
                                            mainDelegate.function.noConnection(ViewQR_Activity.this, 2);
                                        }
                                    }
                                });
                        // A null listener makes "No" simply close the dialog.
                        builder.setNegativeButton("No", null);
                        builder.show();
                    }
                }
                else
                {
                    mainDelegate.alertDialog1(this, "Alert", getString(R.string.block), "OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
                break;
            case R.id.img_sendQR:
                // Without storage permission, the user is told why and then asked. Request code 2
                // brings the answer back to onRequestPermissionsResult, which starts the share
                // once access is granted.
                if(!mainDelegate.function.getStoragePermission(ViewQR_Activity.this))
                {
                    mainDelegate.alertDialog1(this, "Alert", "Storage permission is needed to share QR code.", "OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    mainDelegate.function.request_StoragePermission(ViewQR_Activity.this,2);
                                }
                    });


                    // Returns instead of breaking, so no share starts until permission is granted.
                    return;
                }

                shareQRCode();
                break;

            case R.id.tv_Phone:
                try {
                    // Dials only when the field has text; the dialer opens with the number filled
                    // in, and no call is placed.
                    if (tv_Phone.length() > 0) {
                        Intent intent = new Intent(android.content.Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + tv_Phone.getText().toString()));
                        startActivity(intent);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;

        }

    }

    /**
     * Fetches the QR image again from strLink rather than reusing img_temp, writes it to a PNG,
     * and opens a share chooser with the image, the visitor's email, a greeting and a subject. The
     * page spinner shows until the load succeeds or fails.
     */
    private void shareQRCode()
    {
        try
        {
            // The flag stays true from the start of a share until the next onResume clears it.
            mainDelegate.bln_dunkill = true;

            if(pager_loading!=null && pager_loading.getVisibility()==View.GONE)
                pager_loading.setVisibility(View.VISIBLE);

            // If load or into throws, for example on an unusable link, the outer catch hides the
            // spinner and logs the error.
            Picasso.with(getApplicationContext()).load(strLink).into(shareTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {


                    try
                    {
                        if(pager_loading!=null && pager_loading.getVisibility()==View.VISIBLE)
                            pager_loading.setVisibility(View.GONE);

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("image/*");
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Each share writes a new PNG file, and its content URI is attached as the
                        // stream.
                        sendIntent.putExtra(Intent.EXTRA_STREAM, getLocalBitmapUri(bitmap));
                        // EXTRA_EMAIL takes a String array. Here it holds the single address shown
                        // in the email field, possibly empty.
                        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{tv_Email.getText().toString()});
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi "+tv_Name.getText().toString()+", Here is your visitor pass. Kindly present this to security upon your arrival .");
                        // For example, property "Tower A" with unit "12-3" gives "Tower A , 12-3
                        // Visitor Pass for " followed by the "date" extra reformatted to day,
                        // month name, year and 12-hour time.
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, strUnit+" Visitor Pass for "+mainDelegate.function.parseDate(getIntent().getStringExtra("date"),"yyyy-MM-dd HH:mm:ss","dd MMM yyyy, hh:mm a"));

                        startActivity(Intent.createChooser(sendIntent, "Share image via:"));

                    }
                    catch(Exception e)
                    {
                        // Any failure while building or starting the share intent only hides the
                        // spinner and logs the error; the user sees no message.
                        if(pager_loading!=null && pager_loading.getVisibility()==View.VISIBLE)
                            pager_loading.setVisibility(View.GONE);

                        e.printStackTrace();
                    }
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                    // A failed download only hides the spinner; no message is shown.
                    if(pager_loading!=null && pager_loading.getVisibility()==View.VISIBLE)
                        pager_loading.setVisibility(View.GONE);

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });

        }
        catch(Exception e)
        {
            if(pager_loading!=null && pager_loading.getVisibility()==View.VISIBLE)
                pager_loading.setVisibility(View.GONE);

            e.printStackTrace();
        }
    }

    /**
     * Sends the session token and visitor id to the endpoint named by the "DELETE_MY_VISITOR"
     * entry of htAppInfo. onTaskDone recognises the reply by comparing its task with that same
     * entry.
     */
    private void requestDelete(String v) {

        try {

            JSONObject json = new JSONObject();
            json.put("api_token", mainDelegate.TOKEN);
            json.put("visitor_id", v);

            // The first argument and the request's threading are defined by ZRService; results
            // return to this activity through OnTaskDoneListener.
            ZRService request = new ZRService(true,
                    mainDelegate.LINK,
                    mainDelegate.function.htAppInfo.get("DELETE_MY_VISITOR").toString(),
                    json, ViewQR_Activity.this);
            request.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the flag set by shareQRCode when the user comes back from the chooser.
        if (mainDelegate.bln_dunkill) {
            mainDelegate.bln_dunkill = false;
        }

        mainDelegate.sendFirebaseLogEvent("Visitor","View Visitor Detail/QR");
    }

    /**
     * Reads four colours from default shared preferences. Each falls back to a colour resource
     * (dark purple, blue, orange, green) when its key was never stored.
     */
    private int[] getProgressDrawableColors() {
        int[] colors = new int[4];
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The preference keys are string resources, so the lookups depend on those resource
        // values.
        colors[0] = prefs.getInt(getString(R.string.firstcolor_pref_key), getResources()
                .getColor(R.color.darkpurple));
        colors[1] = prefs.getInt(getString(R.string.secondcolor_pref_key), getResources()
                .getColor(R.color.darkblue));
        colors[2] = prefs.getInt(getString(R.string.thirdcolor_pref_key), getResources()
                .getColor(R.color.darkorange));
        colors[3] = prefs.getInt(getString(R.string.fourthcolor_pref_key), getResources()
                .getColor(R.color.darkgreen));

        return colors;
    }

    /**
     * Builds the four-colour folding-circles spinner drawable. Each call returns a new instance,
     * so each page gets its own drawable.
     */
    private Drawable getProgressDrawable() {

        return new FoldingCirclesDrawable.Builder(this)
                .colors(getProgressDrawableColors())
                .build();
    }

    /**
     * Pager adapter over jsonArray_Vehicles: one page per entry, each showing that entry's QR
     * image with its own spinner.
     */
    public class QR_Adapter extends PagerAdapter {

        LayoutInflater mLayoutInflater;


        public QR_Adapter() {
            mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null array yields no pages.
            if(jsonArray_Vehicles==null )
                return 0;
            else
                return jsonArray_Vehicles.length();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object is the inflated root view itself. This cast, and the one in
            // destroyItem, need pager_item's root to be a RelativeLayout.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);

            ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView_pager);
            final ProgressBar progressbar = (ProgressBar) itemView.findViewById(R.id.pager_loading);

            // The layout's spinner bounds are saved and put on the new drawable, so the
            // replacement draws in the same area.
            Rect bounds = progressbar.getIndeterminateDrawable().getBounds();
            progressbar.setIndeterminateDrawable(getProgressDrawable());
            progressbar.getIndeterminateDrawable().setBounds(bounds);

            try
            {
                // A bad entry is caught below; the page is still added, but with no image loaded.
                JSONObject jsonObject = new JSONObject(jsonArray_Vehicles.getJSONObject(position).toString());

                if(jsonObject.has("qrcode"))
                {
                    if(jsonObject.get("qrcode").toString().length()>0) {
                        // img_temp is shared across pages; strLink is left to processData and
                        // onPageSelected, so it stays the shown page's code.
                        // The same code is loaded twice: once into this page's image and once into
                        // the hidden img_temp, which is used to build the share file.
                        mainDelegate.function.download_Image(ViewQR_Activity.this, jsonObject.get("qrcode").toString(), imageView, 0,progressbar);
                        mainDelegate.function.download_Image(ViewQR_Activity.this, jsonObject.get("qrcode").toString(), img_temp, 0,progressbar);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Made visible even when no code was loaded, so the page shows whatever the layout
            // gives it by default.
            imageView.setVisibility(View.VISIBLE);

            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same root view that instantiateItem added for this position.
            container.removeView((RelativeLayout) object);
        }
    }

    /**
     * Turns a confirmed single tap on the pager into opening QR_Activity with the current page's
     * link and name.
     */
    public class TapGestureListener extends GestureDetector.SimpleOnGestureListener {



        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // An empty strLink means there is no code to enlarge, so the tap is ignored.
            if (!strLink.equals("")) {
                Intent intent = new Intent(ViewQR_Activity.this, QR_Activity.class);
                intent.putExtra("IMAGE", strLink);
                intent.putExtra("NAME", tv_Name.getText().toString());
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }

            // The tap counts as handled even when nothing is opened.
            return true;
        }
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is handled on key down and runs the same slide-out exit as the back button.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            Exit_Activity();
            return true;
        }
        // Keys other than back are reported as not handled here.
        return false;
    }

    /**
     * Closes the screen with a slide-right animation. overridePendingTransition must follow finish
     * to apply to this exit.
     */
    private void Exit_Activity()
    {
        finish();
        overridePendingTransition(R.anim.slideright_in, R.anim.slideright_out);
    }

    /**
     * Takes the first entry of the stored "CURRENT_PROPERTY" JSON array text and fills the
     * property id, name, unit number and strUnit from it.
     */
    private void processProperty() {
        String pro = mainDelegate.function.getData("CURRENT_PROPERTY");
        // An empty stored value skips parsing, and all four fields stay empty.
        if (!pro.equals("")) {
            try {
                JSONArray jsonArray = new JSONArray(pro);
                if (jsonArray.length() > 0) {
                    JSONObject jsonObject = new JSONObject(jsonArray.getJSONObject(0).toString());

                    if (jsonObject.has("property_id"))
                        id = jsonObject.get("property_id").toString();

                    if (jsonObject.has("property_name")) {
                        name = jsonObject.get("property_name").toString();
                        strUnit = jsonObject.get("property_name").toString();
                    }

                    if (jsonObject.has("unit_number")) {
                        number = jsonObject.get("unit_number").toString();
                        // strUnit joins the parts with " , ". With only a unit number present it
                        // starts with the separator, for example " , 12-3".
                        strUnit += " , " + jsonObject.get("unit_number").toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Plays the zoom_to_full animation on the given view.
     */
    private void setAnimation(View viewToAnimate) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.zoom_to_full);
        viewToAnimate.startAnimation(animation);
    }

    /**
     * Handles the delete reply. The overlay is hidden first, then the JSON is checked in order:
     * "noprocess", "error", then "Data" with session and delete handling. Any other shape does
     * nothing.
     */
    @Override
    public void onTaskDone(String task, String result) {

        dismissLoading();

        try
        {
            JSONObject js=new JSONObject(result.toString());

            // A "noprocess" reply is ignored apart from hiding the overlay.
            if (js.has("noprocess")) {

            }
            else if(js.has("error"))
            {
                // A top-level "error" is shown as-is in a dialog that can only be closed with OK.
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                builder.setTitle("Alert");
                builder.setCancelable(false);
                builder.setMessage(js.get("error").toString());
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();

            }
            else if(js.has("Data")) {


                // Only replies with "Data" reach the session check and the delete result below.
                JSONObject object = new JSONObject(result);
                if (object.has("AppData")) {
                    JSONObject object1 = new JSONObject(object.getString("AppData"));
                    if (object1.has("error_code")) {
                        if (!object1.get("error_code").toString().equals("")) {
                            // Error codes "22", "401" and "21" clear the stored login and stop all
                            // further handling of the response. The logout dialog appears
                            // whether or not a "message" key is present.
                            if (object1.get("error_code").toString().equals("22") || object1.get("error_code").toString().equals("401") || object1.get("error_code").toString().equals("21")) {
                                mainDelegate.function.updateData("CCP_LOGIN", "");

                                String message = "";
                                if (object1.has("message")) {
                                    JSONArray array = new JSONArray(object1.get("message").toString());
                                    if (array.length() > 0) {
                                        message = array.get(0).toString();
                                    }
                                }

                                if (message.equals(""))
                                    message = getString(R.string.Session_Expired);

                                mainDelegate.alertDialog1(this, "Alert", message, "OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                mainDelegate.processLogout(null, ViewQR_Activity.this);
                                            }
                                        });

                                return;
                            }
                        }
                    }
                }

                // Only the delete request is handled here; any other task passes through without
                // effect.
                if (task.equals(mainDelegate.function.htAppInfo.get("DELETE_MY_VISITOR").toString())) {

                    JSONObject object2 = new JSONObject(result);
                    if (object2.has("AppData")) {
                        JSONObject jsonObject = new JSONObject(object2.get("AppData").toString());
                        if (jsonObject.has("status")) {
                            // Only the exact string "success" counts as success; any other status
                            // goes to the message branch.
                            if (jsonObject.get("status").toString().equals("success")) {

                                // Set on the shared delegate before the dialog opens; the activity
                                // closes when OK is pressed.
                                mainDelegate.bln_Visitor=true;

                                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
                                builder.setTitle("Alert");
                                builder.setMessage("Request cancelled.");
                                builder.setCancelable(false);

                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Exit_Activity();
                                    }
                                }).show();

                            } else {

                                // Shows the first entry of the "message" array, or an empty alert
                                // if the array is empty. A status other than success with no
                                // "message" key shows nothing.
                                if (jsonObject.has("message")) {

                                    JSONArray array = new JSONArray(jsonObject.get("message").toString());

                                    if (array.length() > 0)
                                        mainDelegate.alertDialog(ViewQR_Activity.this, array.get(0).toString());
                                    else
                                        mainDelegate.alertDialog(ViewQR_Activity.this, "");


                                }

                            }


                        }
                    }

                }
            }
        }
        catch(Exception e)
        {
            // Parse or access failures are shown to the user as the exception's text.
            e.printStackTrace();
            dismissLoading();

            mainDelegate.alertDialog(ViewQR_Activity.this,e.toString());

        }
    }
    @Override
    public void onError(String task, String errMessage) {

        dismissLoading();

        // Exactly "500" picks the server-error text; every other error string gets the general
        // connection message.
        if(errMessage.equals("500"))
            mainDelegate.alertDialog(ViewQR_Activity.this,getString(R.string.CONNECTION_ERROR3));
        else
            mainDelegate.alertDialog(ViewQR_Activity.this,getString(R.string.CONNECTION_ERROR1));
    }

    /**
     * Only switches from GONE; an INVISIBLE overlay is left unchanged.
     */
    private void showLoading()
    {
        if (rl_Loading.getVisibility() == View.GONE)
            rl_Loading.setVisibility(View.VISIBLE);
    }

    /**
     * Only switches from VISIBLE, so calling it twice, as the error path in onTaskDone does, has
     * no further effect.
     */
    private void dismissLoading()
    {
        if (rl_Loading.getVisibility() == View.VISIBLE)
            rl_Loading.setVisibility(View.GONE);
    }

    /**
     * Completes the share flow after the permission prompt from the share button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 2 matches the request made from the share button. A denial, or an empty result
        // array from a cancelled prompt, does nothing.
        if(requestCode==2)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareQRCode();
            }

        }
    }
}
