/*
 * Drives the home screen: it inflates one of two layouts, chosen by mainDelegate.APP (the timeline
 * layout or the carousel layout), wires their tiles to a single onClick, and refreshes the header
 * and banners on every resume. The path runs onResume, then processHeader, then processHomeIcons
 * and processLogo_Clone, which reads the cached current-property and login JSON. It then either
 * requests banners through ZRService after a short delay or falls back to the cached BANNER
 * string. Replies come back through onTaskDone and onError, keyed by the request path. Banner data
 * is filtered in procesImage_Clone into two index-aligned lists, arrayImage and list, which the
 * carousel click handler depends on. State is shared through AppDelegate fields such as
 * load_Banner, and through the static MainActivity title and fragment manager.
 */
package com.galvitia.c2c.Fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.galvitia.c2c.AboutActivity;
import com.galvitia.c2c.Appointment.AppointmentMainActivity;
import com.galvitia.c2c.Appointment.ChecklistMainActivity;
import com.galvitia.c2c.Content.Eform_Activity;
import com.galvitia.c2c.EventAlbum.eventlbumActivity;
import com.galvitia.c2c.Favourite_visitor.FavouriteActivity;
import com.galvitia.c2c.Favourite_visitor.FromFavouriteActivity;
import com.galvitia.c2c.Gallery.GalleryActivity;
import com.galvitia.c2c.Inbox.New_inbox_activity;
import com.galvitia.c2c.Intercom.IntercomActivity;
import com.galvitia.c2c.MainActivity;
import com.galvitia.c2c.Menu_Fragment.Document_Fragement;
import com.galvitia.c2c.Menu_Fragment.PhoneBook_Fragment;
import com.galvitia.c2c.MyBooking.Add_MyBooking_Activity2;
import com.galvitia.c2c.R;
import com.galvitia.c2c.Visitor_Registration.Add_Visitor_Activity;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.eResident.eResidentActivity;
import com.galvitia.c2c.utils.AppDelegate;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.imaginativeworld.whynotimagecarousel.CarouselItem;
import org.imaginativeworld.whynotimagecarousel.ImageCarousel;
import org.imaginativeworld.whynotimagecarousel.OnItemClickListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves every view that registers this fragment, telling them apart by view id.
 * ZRService reports each reply to onTaskDone or onError together with the endpoint path it was
 * built with, and that path is how banner replies are told apart from notification replies.
 */
public class Timeline_Fragment extends Fragment  implements View.OnClickListener, ZRService.OnTaskDoneListener{
    private View view;
    /**
     * rl_Loading is bound in onCreateView after either init method runs, so both layouts must
     * contain it. showLoading and dismissLoading change it only in the carousel layout.
     */
    private RelativeLayout rl_Image,rl_Facility,rl_Register,rl_send,rl_Loading;
    private AppDelegate mainDelegate;
    /**
     * The field is only passed into startFragment, which replaces its parameter with a new
     * instance, so the field itself stays null.
     */
    private Fragment fragment = null;
    private TextView tv_Info1,tv_Info2,tv_1,tv_2,tv_3;
    private LinearLayout ll_ClearanceYes,ll_ClearanceNo;
    /**
     * processEvent_album fills this from the cached EVENT_ALBUM JSON, taking its event_albums
     * array.
     */
    private JSONArray jsonArray_Event;
    /**
     * Each entry holds the keys IMAGE, type and value for one banner. It is built in the same loop
     * and the same order as list, so a carousel position indexes both lists alike.
     */
    private ArrayList<HashMap> arrayImage;
    private ImageCarousel img_carousel;
    private RelativeLayout ll_SkyChat,ll_SkyProperties,ll_SkyRewards;
    /**
     * Set once per view creation. The greeting reads this frozen time.
     */
    Calendar c;

    /**
     * These six tiles exist only in the carousel layout. Banner taps also trigger some of them
     * through callOnClick, so the tiles' own permission checks apply to banner navigation as well.
     */
    private RelativeLayout
            ll_my_property,
            ll_announcements,
            ll_inbox,
            ll_visitors,
            ll_facility,
            ll_usefulcontacts;


    /**
     * This is static and is reassigned on each carousel-layout inflation. A tap on it re-renders
     * the cached banners without any network call.
     */
    public static TextView refresh_banner;
    private boolean bln_banner = false;
    private ImageView img_Galvitia,img_Galvitia2;
    /**
     * These start empty and are overwritten from the first element of the CURRENT_PROPERTY array
     * by processLogo_Clone. Until that runs, client-targeted banners compare by_type_id against ""
     * and appointment intents carry empty ids.
     */
    private String current_property_id = "", current_property_unit_id = "",current_unit_number = "",client_id = "";

    private final int SLIDER_DURATION = 8000;
    /**
     * This holds the carousel's items. procesImage_Clone rebuilds it from scratch on every banner
     * pass.
     */
    private List<CarouselItem> list = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The cast assumes the application class is AppDelegate. The hosting activity is stored on
        // the delegate before any of its helpers are called below.
        mainDelegate = (AppDelegate)getActivity().getApplication();
        mainDelegate.activity = getActivity();
        c = Calendar.getInstance();
        // Each init method binds only the views of its own layout, so fields set by the other init
        // stay null. That is why later code checks mainDelegate.APP or null before touching, for
        // example, tv_Info1 or ll_ClearanceNo.
        if(mainDelegate.APP.equals("COMMUDESK")){
            view = inflater.inflate(R.layout.timeline_fragment, container,false);
            init();
        }else {
            view = inflater.inflate(R.layout.skyworldnew, container,false);
            init_skyworld();
        }

        // Setting a click listener makes the overlay clickable. onClick has no case for its id, so
        // while it is visible it takes taps and does nothing with them, keeping them from the
        // views underneath.
        rl_Loading = view.findViewById(R.id.rl_Loading);
        rl_Loading.setOnClickListener(this);

        mainDelegate.sendAnalyticsTraker(getActivity(), "Home");

        return view;
    }

    /**
     * The method reads the cached EVENT_ALBUM string and keeps its event_albums array. An empty
     * cache skips parsing. Bad JSON or a missing key raises JSONException, which is printed and
     * leaves jsonArray_Event as it was.
     */
    private void processEvent_album(){
        if(!mainDelegate.function.getData("EVENT_ALBUM").equals("")){
            try{
                JSONObject jsonObject = new JSONObject(mainDelegate.function.getData("EVENT_ALBUM"));
                jsonObject.getJSONArray("event_albums");
                jsonArray_Event = jsonObject.getJSONArray("event_albums");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This sets up the timeline layout. It binds the register, facility and send tiles plus the
     * header texts and the two header images. The carousel, the ll_ tiles and the clearance panels
     * stay null in this variant.
     */
    private void init(){
        arrayImage = new ArrayList<>();
        rl_Register = view.findViewById(R.id.rl_Register);
        rl_Register.setOnClickListener(this);
        rl_Facility = view.findViewById(R.id.rl_Facility);
        rl_Facility.setOnClickListener(this);
        rl_send = view.findViewById(R.id.rl_send);
        rl_send.setOnClickListener(this);
        rl_Image = view.findViewById(R.id.rl_Image);
        tv_Info1 = view.findViewById(R.id.tv_Info1);
        tv_Info2 = view.findViewById(R.id.tv_Info2);
        tv_1 = view.findViewById(R.id.tv_1);
        tv_2 = view.findViewById(R.id.tv_2);
        tv_3 = view.findViewById(R.id.tv_3);
        tv_1.setTypeface(mainDelegate.getRegular());
        tv_2.setTypeface(mainDelegate.getRegular());
        tv_3.setTypeface(mainDelegate.getRegular());
        tv_Info1.setTypeface(mainDelegate.getSemibold());
        tv_Info2.setTypeface(mainDelegate.getRegular());
        img_Galvitia = view.findViewById(R.id.img_Galvitia);
        img_Galvitia2 = view.findViewById(R.id.img_Galvitia2);
    }

    private void init_skyworld(){
        img_carousel = view.findViewById(R.id.img_carousel);
        // The listener is installed before arrayImage is reset below. Clicks can only arrive after
        // the view is shown, and by then arrayImage exists.
        img_carousel.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onClick(int position, CarouselItem carouselItem) {
                try{
                    // Positions come from the carousel, which is fed from list. arrayImage is
                    // built alongside list, so the same position picks the matching banner. Both
                    // stay empty until banners are processed.
                    if(arrayImage == null){
                        return;
                    }
                    if(arrayImage.size() > 0){
                        // The banner's "type" decides the action, and only some types read
                        // "value". An unknown type reaches default and does nothing. A missing key
                        // or an out-of-range position throws and is caught by the outer handler,
                        // so a bad banner never crashes the click.
                        switch (arrayImage.get(position).get("type").toString()){
                            case "none":
                                try{
                                    JSONArray jsonArray_Galary = new JSONArray();
                                    // A one-element JSON array holding the banner image opens the
                                    // gallery on its first item. POSITION "1" and HIDE "YES" are
                                    // passed as strings, as the gallery intent expects here.
                                    jsonArray_Galary.put(arrayImage.get(position).get("IMAGE").toString());
                                    Intent int_Gallery = new Intent(getActivity(), GalleryActivity.class);
                                    int_Gallery.putExtra("DATA", jsonArray_Galary.toString());
                                    int_Gallery.putExtra("POSITION", "1");
                                    int_Gallery.putExtra("HIDE", "YES");
                                    startActivity(int_Gallery);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case "url":
                                Intent int_Link = new Intent(getActivity(), AboutActivity.class);
                                int_Link.putExtra("url", arrayImage.get(position).get("value").toString());
                                startActivity(int_Link);
                                break;
                            case "APPT_MGMT":
                                Intent int_Appintment = new Intent(getActivity(), AppointmentMainActivity.class);
                                // The ids are the fields filled in processLogo_Clone. If no
                                // current property was cached, all three extras are empty strings.
                                int_Appintment.putExtra("ID", current_property_id);
                                int_Appintment.putExtra("UNIT_ID", current_property_unit_id);
                                int_Appintment.putExtra("name", current_unit_number);
                                startActivity(int_Appintment);
                                break;
                            case "VP_CHKLST_SUB_MGMT":
                                Intent int_VP_Checklist = new Intent(getActivity(), ChecklistMainActivity.class);
                                int_VP_Checklist.putExtra("ID", current_property_id);
                                int_VP_Checklist.putExtra("UNIT_ID", current_property_unit_id);
                                int_VP_Checklist.putExtra("name", current_unit_number);
                                startActivity(int_VP_Checklist);
                                break;
                            case "ANNC_MGMT":
                                // The banner value is placed on the delegate before the tile
                                // click, so the announcement screen opened by onClick can read it.
                                // The flags are set even when the ACL check in onClick then shows
                                // the block dialog instead.
                                mainDelegate.bln_fromBanner = true;
                                mainDelegate.str_fromBanner_value = arrayImage.get(position).get("value").toString();
                                // callOnClick routes through onClick, so the announcement
                                // permission check runs exactly as for a direct tap. The same
                                // holds for the facility, visitor and intercom tiles below.
                                ll_announcements.callOnClick();
                                break;
                            case "EVT_ALB_MGMT":
                                Intent int_EVENT_ALBUM = new Intent(getActivity(), eventlbumActivity.class);
                                int_EVENT_ALBUM.putExtra("fromBanner", true);
                                int_EVENT_ALBUM.putExtra("fromBanner_value", arrayImage.get(position).get("value").toString());
                                startActivity(int_EVENT_ALBUM);
                                break;
                            case "FACT_MGMT":
                                ll_facility.callOnClick();
                                break;
                            case "VISIT_MGMT":
                                ll_visitors.callOnClick();
                                break;
                            case "EFORM_MGMT": {
                                if(arrayImage != null){
                                    try{
                                        // An empty value means no form is targeted, so nothing
                                        // opens. The size check also stops Eform_Activity from
                                        // getting a blank ID.
                                        if(arrayImage.get(position).get("value").toString().length() > 0){
                                            Intent int_eForm = new Intent(getActivity(), Eform_Activity.class);
                                            int_eForm.putExtra("ID", arrayImage.get(position).get("value").toString());
                                            startActivity(int_eForm);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            break;
                            case "DOC_MGMT":
                                // These two banner types go through the delegate's fragment
                                // helper. CASE_MGMT below uses this class's own startFragment,
                                // which replaces R.id.fragmentNew through
                                // MainActivity.fragmentManager.
                                MainActivity.tv_Title.setText("Document");
                                mainDelegate.startFragment(getActivity(), Document_Fragement.class);
                                break;
                            case "PHONEBK_MGMT":
                                MainActivity.tv_Title.setText("Useful Contacts");
                                mainDelegate.startFragment(getActivity(), PhoneBook_Fragment.class);
                                break;
                            case "ICOM_USG_MGMT":
                                ll_usefulcontacts.callOnClick();
                                break;
                            case "OCCP_MGMT":
                                Intent int_eResident = new Intent(getActivity(),eResidentActivity.class);
                                startActivity(int_eResident);
                                break;
                            case "CASE_MGMT":
                                MainActivity.tv_Title.setText("Case");
                                startFragment(fragment,CasaFragment.class);
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLongClick(int position, CarouselItem carouselItem) {

            }
        });
        // Both lists start empty, so a carousel tap before any banner pass fails the size check
        // instead of indexing a missing entry.
        arrayImage = new ArrayList<HashMap>();
        list = new ArrayList<>();

        refresh_banner = view.findViewById(R.id.refresh_banner);
        refresh_banner.setOnClickListener(this);
        rl_Image = view.findViewById(R.id.rl_Image);
        img_Galvitia = view.findViewById(R.id.img_Galvitia);
        img_Galvitia2 = view.findViewById(R.id.img_Galvitia2);

        ll_my_property = view.findViewById(R.id.ll_my_property);
        ll_my_property.setOnClickListener(this);
        ll_announcements = view.findViewById(R.id.ll_announcements);
        ll_announcements.setOnClickListener(this);
        ll_inbox = view.findViewById(R.id.ll_inbox);
        ll_inbox.setOnClickListener(this);
        ll_visitors = view.findViewById(R.id.ll_visitors);
        ll_visitors.setOnClickListener(this);
        ll_facility = view.findViewById(R.id.ll_facility);
        ll_facility.setOnClickListener(this);
        ll_usefulcontacts = view.findViewById(R.id.ll_usefulcontacts);
        ll_usefulcontacts.setOnClickListener(this);
        // The clearance panels are toggled by processHomeIcons. They exist only in this layout,
        // which is why that method checks them for null.
        ll_ClearanceYes = view.findViewById(R.id.ll_ClearanceYes);
        ll_ClearanceNo = view.findViewById(R.id.ll_ClearanceNo);

        ll_SkyProperties = view.findViewById(R.id.ll_SkyProperties);
        ll_SkyProperties.setOnClickListener(this);
        ll_SkyRewards = view.findViewById(R.id.ll_SkyRewards);
        ll_SkyRewards.setOnClickListener(this);
        ll_SkyChat = view.findViewById(R.id.ll_SkyChat);
        ll_SkyChat.setOnClickListener(this);
    }

    /**
     * The method reads the first property in the CURRENT_PROPERTY array. When
     * clearance_letter_bool is "0", the No panel is shown and the Yes panel hidden; any other
     * value does the reverse. If the key is missing, both panels keep their visibility. An empty
     * array throws on index 0 and is caught.
     */
    private void processHomeIcons(){

        Log.d("TIME_ZR", "processHomeIcons STARTED");
        if (!mainDelegate.getData("CURRENT_PROPERTY").isEmpty()) {
            try {
                JSONArray jsonArraycurrent = new JSONArray(mainDelegate.function.getData("CURRENT_PROPERTY"));
                JSONObject jsonObjectProp = new JSONObject(jsonArraycurrent.getJSONObject(0).toString());
                if(jsonObjectProp.has("clearance_letter_bool")){
                    if(jsonObjectProp.getString("clearance_letter_bool").equals("0")){
                        if(ll_ClearanceNo != null){
                            // Only GONE is switched to VISIBLE, and VISIBLE to GONE. A panel that
                            // the layout left INVISIBLE is never changed here.
                            if(ll_ClearanceNo.getVisibility() == View.GONE){
                                ll_ClearanceNo.setVisibility(View.VISIBLE);
                            }
                        }
                        if(ll_ClearanceYes != null){
                            if(ll_ClearanceYes.getVisibility() == View.VISIBLE){
                                ll_ClearanceYes.setVisibility(View.GONE);
                            }
                        }
                    }else{
                        if(ll_ClearanceNo != null){
                            if(ll_ClearanceNo.getVisibility() == View.VISIBLE){
                                ll_ClearanceNo.setVisibility(View.GONE);
                            }
                        }
                        if(ll_ClearanceYes != null){
                            if(ll_ClearanceYes.getVisibility() == View.GONE){
                                ll_ClearanceYes.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("TIME_ZR", "processHomeIcons END");
    }

    /**
     * This is the fallback when fresh banners are not used: it renders the cached BANNER JSON.
     * When the cache is empty, "[]" or "{}", nothing is rendered and only this path hides the
     * loading overlay. The cached object must carry a "banners" key holding the array.
     */
    private void processBannerFailed(){
        Log.d("TIME_ZR", "processBannerFailed STARTED");
        String str_Banner = mainDelegate.function.getData("BANNER");
        if(!str_Banner.equals("") && !str_Banner.equals("[]") && !str_Banner.equals("{}")){
            try {
                JSONObject jsonObject = new JSONObject(str_Banner);
                if(jsonObject.has("banners")){
                    JSONArray ja_data = new JSONArray(jsonObject.getString("banners"));
                    processImage(ja_data);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            dismissLoading();
        }
        Log.d("TIME_ZR", "processBannerFailed ENDED");
    }

    /**
     * An empty argument means the banners are read from the BANNER cache. Otherwise the argument
     * is the fresh Data string from the banner reply. The fresh path also requires an attached
     * activity, and processImage checks that again for the cache path.
     */
    private void processBanner(String str){
        if(str.equals("")){
            String str_Banner = mainDelegate.function.getData("BANNER");
            if(!str_Banner.equals("") && !str_Banner.equals("[]") && !str_Banner.equals("{}")){
                try {
                    JSONObject jsonObject = new JSONObject(str_Banner);
                    if(jsonObject.has("banners")){
                        JSONArray ja_data = new JSONArray(jsonObject.getString("banners"));
                        processImage(ja_data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }else if(getActivity() != null){
                // The argument is known to be non-empty here. The "[]" and "{}" tests skip replies
                // whose Data holds no banners, leaving the current carousel untouched.
                if(!str.equals("") && !str.equals("[]") && !str.equals("{}")){
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        if(jsonObject.has("banners")){
                            JSONArray ja_data = new JSONArray(jsonObject.getString("banners"));
                            processImage(ja_data);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    @Override
    public void onResume() {
        // processHeader runs on every resume, so the header, clearance panels and banners reflect
        // any property switch made while another screen was in front.
        super.onResume();

        mainDelegate.bln_dunkill = false;

        processHeader();

        mainDelegate.sendFirebaseLogEvent("Home","");
    }

    /**
     * The property id is taken from the delegate first. With a cached property, processLogo_Clone
     * builds the header and schedules the banner step. Without one, the header image row is hidden
     * and banners are requested at once or read from cache. Either way, processHomeIcons runs
     * first.
     */
    public void processHeader(){

        processHomeIcons();

        Log.d("TIME_ZR", "processHeader STARTED");

        String str_CURRENT_PROPERTY = mainDelegate.function.getData("CURRENT_PROPERTY");
        current_property_id = mainDelegate.getCurrentProperty("property_id");
        if(!str_CURRENT_PROPERTY.equals("")){
            String str_LOGIN = mainDelegate.function.getData("LOGIN");
            Log.d("TIME_ZR", "ProcessTask(Header) STARTED");

            processLogo_Clone(str_CURRENT_PROPERTY,str_LOGIN);
        }else{
            rl_Image.setVisibility(View.GONE);

            // load_Banner gates the network request. A successful banner reply sets it to false in
            // onTaskDone, so later resumes render from the cache until the flag is set true again
            // elsewhere.
            if(mainDelegate.load_Banner && mainDelegate.function.isConnect(getActivity())){
                Log.d("TIME_ZR", "CALL 382");
                showLoading();
                requestBanner();
            }else{
                processBanner("");
            }
        }
        Log.d("TIME_ZR", "processHeader END");
    }

    /**
     * newInstance needs a public no-argument constructor. If reflection fails, the exception is
     * printed and the passed-in fragment is used as-is. commit runs the replacement asynchronously
     * on the activity's fragment manager.
     */
    private void startFragment(Fragment fragmenttemp, Class newfragment) {
        try {
            fragmenttemp = (Fragment) newfragment.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        FragmentTransaction trans2 = MainActivity.fragmentManager.beginTransaction();
        trans2.replace(R.id.fragmentNew, fragmenttemp);
        trans2.commit();
    }

    @Override
    public void onClick(View v) {
        // Cases are matched on generated R.id constants. A view id with no case, such as
        // rl_Loading, falls through the switch silently.
        switch(v.getId()){

            // The three ll_Sky tiles only set the toolbar title and ask MainActivity to swap
            // fragments by key. They run no permission check.
            case R.id.ll_SkyChat:
                MainActivity.tv_Title.setText("SkyChat");
                MainActivity.startFragmentNew("skychat");
                break;

            case R.id.ll_SkyProperties:
                MainActivity.tv_Title.setText("SkyProperties");
                MainActivity.startFragmentNew("skyproperties");
                break;
            case R.id.ll_SkyRewards:
                MainActivity.tv_Title.setText("SkyRewards");
                MainActivity.startFragmentNew("skyrewards");
                break;
            case R.id.ll_my_property:
                MainActivity.tv_Title.setText("My Property");
                MainActivity.startFragmentNew("myproperty");
                break;
            case R.id.ll_announcements:
                Log.d("PAGE_ZR","Click: ll_announcements");
                // The delegate checks the module code and action against the resident's ACLs. A
                // denial shows the R.string.block text in a dialog, and the OK button only
                // dismisses it.
                if(mainDelegate.ResidentACLsChecking(getActivity(),"ANNC_MGMT","read")){
                    MainActivity.tv_Title.setText("Announcement");
                    MainActivity.startFragmentNew("announcement");
                }else{
                    mainDelegate.alertDialog1(getActivity(),"Alert", getString(R.string.block),"OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                }


                break;
            case R.id.ll_inbox:
                if(mainDelegate.ResidentACLsChecking(getActivity(),"MSGS_MGMT","read")){
                    MainActivity.tv_Title.setText("Inbox");
                    MainActivity.startFragmentNew("inbox");
                }else{
                    mainDelegate.alertDialog1(getActivity(),"Alert", getString(R.string.block),"OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                }

                break;
            case R.id.ll_visitors:
                // Visitor, facility and intercom tiles first require bln_isResidence. Commercial
                // units get a fixed message and never reach the ACL check.
                if(mainDelegate.bln_isResidence){
                    if(mainDelegate.ResidentACLsChecking(getActivity(),"VISIT_MGMT","read")){
                        MainActivity.tv_Title.setText("Visitor Registration");
                        MainActivity.startFragmentNew("visitor");

                    }else{
                        mainDelegate.alertDialog1(getActivity(),"Alert", getString(R.string.block),"OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                    }
                }else{
                    mainDelegate.alertDialog(getActivity(),"This feature is not available for commercial units.");
                }

                break;
            case R.id.ll_facility:
                if(mainDelegate.bln_isResidence){
                    if(mainDelegate.ResidentACLsChecking(getActivity(),"FACT_MGMT","read")){
                        MainActivity.tv_Title.setText("Facility Booking");
                        MainActivity.startFragmentNew("facility");
                    }else{
                        mainDelegate.alertDialog1(getActivity(),"Alert", getString(R.string.block),"OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                    }
                }else{
                    mainDelegate.alertDialog(getActivity(),"This feature is not available for commercial units.");
                }
                break;
            case R.id.ll_usefulcontacts:
                if(mainDelegate.bln_isResidence){
                    if(mainDelegate.ResidentACLsChecking(getActivity(),"ICOM_MGMT","read")){
                        Intent int_Intercom = new Intent(getActivity(),IntercomActivity.class);
                        startActivity(int_Intercom);
                    }else{
                        mainDelegate.alertDialog1(getActivity(),"Alert", getString(R.string.block),"OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                    }
                }else{
                    mainDelegate.alertDialog(getActivity(),"This feature is not available for commercial units.");
                }
                break;
            case R.id.refresh_banner:
                // Passing "" makes processBanner re-render from the BANNER cache, with no network
                // call.
                processBanner("");
                break;
            case R.id.rl_Register:
                ActionSheetDialogNoTitle();
                break;
            case R.id.rl_Facility:
                // A hasHandover value of "0" blocks booking with a message. Any other value
                // continues, and non-residence units skip the ACL check. After whichever branch
                // runs, the title is set and MyBooking_Fragment replaces the container, so the
                // home fragment is swapped even when a dialog was shown.
                if (!mainDelegate.getCurrentProperty("hasHandover").equals("0")){
                    if(mainDelegate.bln_isResidence){
                        if(mainDelegate.ResidentACLsChecking(getActivity(),"FACT_MGMT","read")){
                            startActivity(new Intent(getActivity(), Add_MyBooking_Activity2.class));
                            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        }else{
                            mainDelegate.alertDialog1(getActivity(),"Alert", getString(R.string.block),"OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }else{
                        startActivity(new Intent(getActivity(), Add_MyBooking_Activity2.class));
                        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                }else{
                    mainDelegate.alertDialog(getActivity(),"Unable to perform this function as Unit has not been handed over yet.");
                }
                MainActivity.tv_Title.setText("Facility Booking");
                startFragment(fragment,MyBooking_Fragment.class);
                break;
            case R.id.rl_send:
                // With create permission, the compose screen opens. Without it, nothing is shown.
                // In both cases the container is then switched to Inbox_Fragment.
                if(mainDelegate.ResidentACLsChecking(getActivity(),"MSGS_MGMT","create")){
                    startActivity(new Intent(getActivity(), New_inbox_activity.class));
                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
                MainActivity.tv_Title.setText("Inbox");
                startFragment(fragment,Inbox_Fragment.class);
                break;
        }
    }

    /**
     * The dialog offers three rows, at positions 0, 1 and 2. bln_Func becomes true only when an
     * activity was actually started. In that case Visitor_Fragment replaces the container beneath
     * the opened screen.
     */
    private void ActionSheetDialogNoTitle() {
        final String[] stringItems = {"Register new visitor", "Register from favourite", "Manage favourite"};
        final ActionSheetDialog dialog = new ActionSheetDialog(getActivity(), stringItems, null);
        dialog.cancelText("Cancel");
        dialog.isTitleShow(false).show();

        // The listener is attached after show(). Taps can only arrive later on the main thread, so
        // the order does not lose clicks.
        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                boolean bln_Func = false;
                switch (position) {
                    case 0:
                        // Registering a new visitor needs a handed-over unit (hasHandover not "0")
                        // and VISIT_MGMT create rights. Failing either shows a dialog and leaves
                        // bln_Func false, so the container is not switched.
                        if (!mainDelegate.getCurrentProperty("hasHandover").equals("0")) {
                            if(mainDelegate.ResidentACLsChecking(getActivity(),"VISIT_MGMT","Create")){
                                Intent int_Register_Form = new Intent(getActivity(), Add_Visitor_Activity.class);
                                startActivity(int_Register_Form);
                                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                bln_Func = true;
                            }else{
                                mainDelegate.alertDialog1(getActivity(),"Alert", getString(R.string.block),"OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                            }
                        }else{
                            mainDelegate.alertDialog(getActivity(),"Unable to perform this function as Unit has not been handed over yet.");
                        }

                        break;
                    case 1:
                        if(!mainDelegate.getCurrentProperty("hasHandover").equals("0")){
                            if(mainDelegate.ResidentACLsChecking(getActivity(),"VISIT_MGMT","Create")){
                                Intent int_Register_Form = new Intent(getActivity(), FromFavouriteActivity.class);
                                startActivity(int_Register_Form);
                                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                bln_Func = true;
                            }else{
                                mainDelegate.alertDialog1(getActivity(),"Alert", getString(R.string.block),"OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                            }
                        }else{
                            mainDelegate.alertDialog(getActivity(),"Unable to perform this function as Unit has not been handed over yet.");
                        }
                        break;
                    case 2:
                        // Managing favourites runs no handover or ACL check, and always sets
                        // bln_Func.
                        Intent int_Register_Form = new Intent(getActivity(), FavouriteActivity.class);
                        startActivity(int_Register_Form);
                        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        bln_Func = true;
                        break;
                }
                if(bln_Func){
                    MainActivity.tv_Title.setText("Visitor Registration");
                    startFragment(fragment,Visitor_Fragment.class);
                }

            }
        });
    }

    /**
     * The guard drops banner rendering when the fragment has been detached, since
     * procesImage_Clone needs the activity for its date and view calls. Any exception from
     * rendering is printed, not thrown.
     */
    private void processImage(JSONArray jsonArray){
        try {
            if(getActivity() == null){
                return;
            }

            Log.d("TIME_ZR", "ProcessBannerTask STARTED");
            procesImage_Clone(jsonArray);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestBanner(){
        try {
            // bln_BANNER_API is set before the call. The body sends the session token and the
            // device id prefixed with "AND:". The path comes from htAppInfo under BANNER, and
            // onTaskDone compares against that same path.
            mainDelegate.bln_BANNER_API = true;
            JSONObject obj = new JSONObject();
            obj.put("api_token", mainDelegate.TOKEN);
            obj.put("imei", "AND:" + mainDelegate.function.getIMEI());
            ZRService api = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("BANNER").toString(), obj, this);
            api.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is the same request shape as requestBanner, but it uses the NOTIFI path from htAppInfo.
     * onTaskDone caches the reply's Data and its counts.
     */
    public void requestNotification(){
        try {
            JSONObject obj = new JSONObject();
            obj.put("api_token", mainDelegate.TOKEN);
            obj.put("imei", "AND:" + mainDelegate.function.getIMEI());
            ZRService api = new ZRService(true, mainDelegate.LINK, mainDelegate.function.htAppInfo.get("NOTIFI").toString(), obj, this);
            api.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTaskDone(String url, String response) {
        // The overlay is hidden before parsing, so any reply, including a malformed one, ends the
        // loading state.
        dismissLoading();
        try {
            JSONObject jsonObject1 = new JSONObject(response.toString());
            // Replies marked noprocess or error stop here with no dialog. Only replies that carry
            // a top-level Data key go on to the session check and the per-endpoint handling.
            if(jsonObject1.has("noprocess") || jsonObject1.has("error")){
                return;
            }
            if(jsonObject1.has("Data")){
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("AppData")) {
                    jsonObject = new JSONObject(jsonObject.getString("AppData"));
                    // Error codes 22, 401 and 21 end the session. CCP_LOGIN is cleared and the
                    // method returns; without a "message" key the dialog shows the
                    // Session_Expired text, and logout still follows.
                    if (jsonObject.has("error_code") && jsonObject.get("error_code").toString().length() > 0) {
                        if (jsonObject.get("error_code").toString().equals("22") || jsonObject.get("error_code").toString().equals("401") || jsonObject.get("error_code").toString().equals("21")) {
                            mainDelegate.function.updateData("CCP_LOGIN","");
                            String str_Message = "";
                            if (jsonObject.has("message")) {
                                // message holds a JSON array, and only its first element is shown.
                                // An empty array leaves str_Message empty, and the Session_Expired
                                // text below then takes its place.
                                JSONArray ja_mess = new JSONArray(jsonObject.get("message").toString());
                                if (ja_mess.length() > 0) {
                                    str_Message = ja_mess.get(0).toString();
                                }
                            }
                            if (str_Message.equals("")) {
                                str_Message = getString(R.string.Session_Expired);
                            }
                            mainDelegate.alertDialog1(getActivity(), "Alert", str_Message.toString(), "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    mainDelegate.processLogout(null, getActivity());
                                }
                            });
                            return;
                        }
                    }
                }
                // On a successful banner reply, load_Banner is cleared, the Data object is cached
                // under BANNER and rendered from the fresh string, and the method returns without
                // requesting notifications. Any other outcome, including a missing AppData or
                // status, falls through to the cached banners and the notification request.
                if (url.equals(mainDelegate.function.htAppInfo.get("BANNER").toString())) {
                    jsonObject = new JSONObject(response);
                    if (jsonObject.has("AppData")) {
                        jsonObject = new JSONObject(jsonObject.get("AppData").toString());
                        if (jsonObject.has("status")) {
                            if (jsonObject.get("status").toString().equals("success") ) {
                                mainDelegate.load_Banner = false;
                                mainDelegate.function.updateData("BANNER", new JSONObject(response).get("Data").toString());
                                mainDelegate.bln_BANNER_API = true;
                                processBanner(new JSONObject(response).get("Data").toString());
                                return;
                            } else {
                                if (jsonObject.has("message")) {
                                    JSONArray ja_mess = new JSONArray(jsonObject.get("message").toString());
                                    if (ja_mess.length() > 0) {
                                        mainDelegate.alertDialog(getActivity(), ja_mess.get(0).toString());
                                    } else {
                                        // A failed status whose message array is empty still opens
                                        // a dialog, with empty text. Without a message key, no
                                        // dialog appears.
                                        mainDelegate.alertDialog(getActivity(), "");
                                    }
                                }
                            }
                        }
                    }
                    // Rendering from the cache shows the last stored banners, if any, after a
                    // failed reply. If the cache is empty, the overlay is dismissed.
                    processBannerFailed();

                    if(mainDelegate.function.isConnect(getActivity())){
                        requestNotification();
                    }

                }else if(url.equals(mainDelegate.function.htAppInfo.get("NOTIFI").toString())){
                    try {
                        jsonObject = new JSONObject(response);
                        if (jsonObject.has("AppData")) {
                            jsonObject = new JSONObject(jsonObject.get("AppData").toString());

                            if (jsonObject.has("status")) {
                                if (jsonObject.get("status").toString().toLowerCase().equals("success") ) {
                                    mainDelegate.function.updateData("NOTIFI", new JSONObject(response).get("Data").toString());
                                    mainDelegate.function.updateData("bell_badgeCount", new JSONObject(response).getJSONObject("Data").getString("badgeCount"));
                                    mainDelegate.function.updateData("NOTIFI_totalCount", new JSONObject(response).getJSONObject("Data").get("totalCount").toString());
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }



                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoading();
            mainDelegate.alertDialog(getActivity(), e.toString());
        }
    }

    /**
     * A failed banner request still chains the notification request when online, but it does not
     * render cached banners. A failed notification request only hides the overlay.
     */
    @Override
    public void onError(String url, String response) {
        try {
            dismissLoading();
            if (url.equals(mainDelegate.function.htAppInfo.get("BANNER").toString())) {
                if(mainDelegate.function.isConnect(getActivity())){
                    requestNotification();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoading(){
        Log.d("TIME_ZR", "showLoading");
        // Both loading helpers return early when detached. Only the carousel layout shows the
        // overlay, so in the timeline layout these calls change nothing.
        if(getActivity() == null){
            return;
        }
        try {
            if(!mainDelegate.APP.equals("COMMUDESK")){
                if (rl_Loading != null) {
                    if (rl_Loading.getVisibility() == View.GONE) {
                        rl_Loading.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissLoading(){
        Log.d("TIME_ZR", "dismissLoading");
        if(getActivity() == null){
            return;
        }
        try {

            // Hiding is posted through runOnUiThread, so it can run from whatever thread delivers
            // a ZRService reply. runOnUiThread runs the runnable at once when already on the UI
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    if(!mainDelegate.APP.equals("COMMUDESK")){
                        if (rl_Loading != null) {
                            if (rl_Loading.getVisibility() == View.VISIBLE) {
                                rl_Loading.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The task maps a slider view's bundle TYPE to a result code in doInBackground, then acts on
     * that code on the UI thread in onPostExecute. jsonArray_Galary and strValue carry data
     * between the two steps, and AsyncTask makes writes in the background step visible in
     * onPostExecute.
     */
    private class BannerClickTask extends AsyncTask<Void, Integer, String> {

        private BaseSliderView sliderView = null;
        private JSONArray jsonArray_Galary = null;
        private String strValue = "";

        public BannerClickTask(BaseSliderView sliderView) {
            this.sliderView = sliderView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute already runs on the UI thread, so this runnable runs immediately.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoading();
                }
            });
        }

        @Override
        protected String doInBackground(Void... voids) {

            // The result stays null for an unknown TYPE, for an EFORM_MGMT value of length zero,
            // or when reading the bundle throws. onPostExecute then only hides the overlay.
            String bln_Result = null;
            try {
                switch(sliderView.getBundle().getString("TYPE")){
                    case "none":
                        try{
                            jsonArray_Galary = new JSONArray();
                            jsonArray_Galary.put(sliderView.getBundle().getString("SLIDE_IMAGE"));
                            bln_Result = "IMAGE";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case "url":
                        try{
                            strValue = sliderView.getBundle().getString("VALUE");
                            bln_Result = "URL";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "APPT_MGMT":
                        bln_Result = "APPOINTMENT";
                        break;
                    case "VP_CHKLST_SUB_MGMT":
                        bln_Result = "VP_CHECKLIST";
                        break;
                    case "ANNC_MGMT":
                        try{
                            strValue = sliderView.getBundle().getString("VALUE");
                            // Permission-gated types yield a _YES or _NO code. For _NO the slide
                            // image is prepared, so the user sees the banner picture in the
                            // gallery instead of the blocked screen. For example, ANNC_MGMT
                            // without read rights gives ANNOUNCEMENT_NO.
                            if(mainDelegate.ResidentACLsChecking(getActivity(),"ANNC_MGMT","read")){
                                bln_Result = "ANNOUNCEMENT_YES";
                            }else{
                                jsonArray_Galary = new JSONArray();
                                jsonArray_Galary.put(sliderView.getBundle().getString("SLIDE_IMAGE"));
                                bln_Result = "ANNOUNCEMENT_NO";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case "EVT_ALB_MGMT":
                        try{
                            strValue = sliderView.getBundle().getString("VALUE");
                            bln_Result = "EVENTALBUM";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case "FACT_MGMT":
                        try{
                            if(mainDelegate.ResidentACLsChecking(getActivity(),"FACT_MGMT","read")){
                                bln_Result = "FACILITY_YES";
                            }else{
                                jsonArray_Galary = new JSONArray();
                                jsonArray_Galary.put(sliderView.getBundle().getString("SLIDE_IMAGE"));
                                bln_Result = "FACILITY_NO";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case "VISIT_MGMT":
                        try{
                            if(mainDelegate.ResidentACLsChecking(getActivity(),"VISIT_MGMT","read")){
                                bln_Result = "VISITOR_YES";
                            }else{
                                jsonArray_Galary = new JSONArray();
                                jsonArray_Galary.put(sliderView.getBundle().getString("SLIDE_IMAGE"));
                                bln_Result = "VISITOR_NO";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case "EFORM_MGMT":
                        try{
                            strValue = sliderView.getBundle().getString("VALUE");
                            if(strValue.length() > 0){
                                bln_Result = "EFORM";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "DOC_MGMT":
                        bln_Result = "DOCUMENT";
                        break;
                    case "PHONEBK_MGMT":
                        bln_Result = "PHONEBOOK";
                        break;
                    case "ICOM_USG_MGMT":
                        try{
                            if(mainDelegate.ResidentACLsChecking(getActivity(),"ICOM_MGMT","read")){
                                bln_Result = "INTERCOM_YES";
                            }else{
                                jsonArray_Galary = new JSONArray();
                                jsonArray_Galary.put(sliderView.getBundle().getString("SLIDE_IMAGE"));
                                bln_Result = "INTERCOM_NO";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case "OCCP_MGMT":

                        bln_Result = "OCCP";

                        break;
                    case "CASE_MGMT":
                        bln_Result = "CASE";
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bln_Result;
        }

        @Override
        protected void onPostExecute(String str) {
            try{

                dismissLoading();

                // A null code means nothing to open, so returning after dismissLoading is the
                // whole handling.
                if(str == null){
                    return;
                }else{
                    if(str.equals("IMAGE")){
                        Intent int_Gallery = new Intent(getActivity(), GalleryActivity.class);
                        int_Gallery.putExtra("DATA", jsonArray_Galary.toString());
                        int_Gallery.putExtra("POSITION", "1");
                        int_Gallery.putExtra("HIDE", "YES");
                        startActivity(int_Gallery);
                    }else if(str.equals("URL")){
                        Intent int_Link = new Intent(getActivity(), AboutActivity.class);
                        int_Link.putExtra("url", strValue);
                        startActivity(int_Link);
                    }else if(str.equals("APPOINTMENT")){
                        Intent int_Appintment = new Intent(getActivity(), AppointmentMainActivity.class);
                        int_Appintment.putExtra("ID", current_property_id);
                        int_Appintment.putExtra("UNIT_ID", current_property_unit_id);
                        int_Appintment.putExtra("name", current_unit_number);
                        startActivity(int_Appintment);
                    }else if(str.equals("VP_CHECKLIST")){
                        Intent int_VP_Checklist = new Intent(getActivity(), ChecklistMainActivity.class);
                        int_VP_Checklist.putExtra("ID", current_property_id);
                        int_VP_Checklist.putExtra("UNIT_ID", current_property_unit_id);
                        int_VP_Checklist.putExtra("name", current_unit_number);
                        startActivity(int_VP_Checklist);
                    }else if(str.equals("ANNOUNCEMENT_YES")){
                        MainActivity.tv_Title.setText("Announcement");
                        MainActivity.startFragmentNew("announcement");
                        mainDelegate.bln_fromBanner = true;
                        mainDelegate.str_fromBanner_value = strValue;
                    }else if(str.equals("EVENTALBUM")){
                        Intent int_EVENT_ALBUM = new Intent(getActivity(), eventlbumActivity.class);
                        int_EVENT_ALBUM.putExtra("fromBanner", true);
                        int_EVENT_ALBUM.putExtra("fromBanner_value", strValue);
                        startActivity(int_EVENT_ALBUM);
                    }else if(str.equals("FACILITY_YES")){
                        // The residence check runs only now, after the ACL check in the
                        // background. Commercial units with FACT_MGMT rights still get the
                        // unavailability message.
                        if(mainDelegate.bln_isResidence){
                            MainActivity.tv_Title.setText("Facility Booking");
                            MainActivity.startFragmentNew("facility");
                        }else{
                            mainDelegate.alertDialog(getActivity(),"This feature is not available for commercial units.");
                        }
                    }else if(str.equals("VISITOR_YES")){
                        if(mainDelegate.bln_isResidence){
                            MainActivity.tv_Title.setText("Visitor Registration");
                            MainActivity.startFragmentNew("visitor");
                        }else{
                            mainDelegate.alertDialog(getActivity(),"This feature is not available for commercial units.");
                        }
                    }else if(str.equals("EFORM")){
                        try{
                            Intent int_eForm = new Intent(getActivity(), Eform_Activity.class);
                            int_eForm.putExtra("ID", strValue);
                            startActivity(int_eForm);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }else if(str.equals("DOCUMENT")){
                        MainActivity.tv_Title.setText("Document");
                        mainDelegate.startFragment(getActivity(), Document_Fragement.class);

                    }else if(str.equals("PHONEBOOK")){

                        MainActivity.tv_Title.setText("Useful Contacts");
                        mainDelegate.startFragment(getActivity(), PhoneBook_Fragment.class);

                    }else if(str.equals("INTERCOM_YES")){
                        if(mainDelegate.bln_isResidence){
                            Intent int_Intercom = new Intent(getActivity(),IntercomActivity.class);
                            startActivity(int_Intercom);
                        }else{
                            mainDelegate.alertDialog(getActivity(),"This feature is not available for commercial units.");
                        }
                    }else if(str.equals("OCCP")){

                        Intent int_eResident = new Intent(getActivity(),eResidentActivity.class);
                        startActivity(int_eResident);

                    }else if (str.equals("CASE")){
                        MainActivity.tv_Title.setText("Case");
                        startFragment(fragment,CasaFragment.class);
                    }else if(str.equals("INTERCOM_NO") || str.equals("ANNOUNCEMENT_NO") || str.equals("FACILITY_NO") || str.equals("VISITOR_NO")){

                        Intent int_Gallery = new Intent(getActivity(), GalleryActivity.class);
                        int_Gallery.putExtra("DATA", jsonArray_Galary.toString());
                        int_Gallery.putExtra("POSITION", "1");
                        int_Gallery.putExtra("HIDE", "YES");
                        startActivity(int_Gallery);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The task does the work of processLogo_Clone in two steps: it parses the property and login
     * JSON into a map in the background, then applies the logos, greeting and banner step on the
     * UI thread. It also writes the property, client, unit id and unit number fields as it parses.
     */
    private class ProcessTask extends AsyncTask<Void, Integer, HashMap> {

        private String strProperty = "";
        private String strData = "";
        public ProcessTask(String strProperty, String strData) {
            this.strProperty = strProperty;
            this.strData = strData;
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
        protected HashMap doInBackground(Void... voids) {
            try {

                // The map keys are APP and property_logo (carousel layout only), property_image,
                // and time. A key is absent when its source data was missing, and the UI step
                // tests each key before use.
                HashMap map = new HashMap();

                JSONArray jsonArray = new JSONArray(strProperty);
                if(jsonArray.length() > 0){
                    JSONObject jsonObjectProp = new JSONObject(jsonArray.getJSONObject(0).toString());
                    if(!mainDelegate.APP.equals("COMMUDESK")){
                        map.put("APP", getActivity().getApplicationContext().getPackageName());
                        if(jsonObjectProp.has("property_logo") && jsonObjectProp.get("property_logo").toString().length() > 0){
                            map.put("property_logo", jsonObjectProp.get("property_logo").toString());
                        }else{
                            map.put("property_logo", "");
                        }
                    }
                    if(jsonObjectProp.has("property_id")){
                        current_property_id = jsonObjectProp.get("property_id").toString();
                    }
                    if(jsonObjectProp.has("client_id")){
                        client_id = jsonObjectProp.get("client_id").toString();
                    }
                    if(jsonObjectProp.has("property_unit_id")){
                        current_property_unit_id = jsonObjectProp.get("property_unit_id").toString();
                    }
                    if(jsonObjectProp.has("unit_number")){
                        current_unit_number = jsonObjectProp.get("unit_number").toString();
                    }
                    if(jsonObjectProp.has("property_image") && jsonObjectProp.get("property_image").toString().length() > 0){
                        map.put("property_image", jsonObjectProp.get("property_image").toString());
                    }else{
                        map.put("property_image", "");
                    }
                }

                String str_Time = "";
                // strData is the cached LOGIN JSON. Its Data object must contain name for a
                // greeting to be built, and a login object with no Data key throws, so the task
                // returns null.
                if(strData != null && !strData.equals("")){
                    JSONObject jsonObject = new JSONObject(strData);
                    if(jsonObject.length() > 0){
                        JSONObject jsonObjectLogin = new JSONObject(jsonObject.get("Data").toString());
                        if(jsonObjectLogin.has("name")){
                            // HOUR_OF_DAY alone decides the greeting, because every minute value 0
                            // to 59 passes the minute tests. For example, 11:59 gives Good
                            // Morning, 17:45 gives Good Afternoon, and 18:00 gives Good Evening.
                            // The time comes from the Calendar frozen at view creation.
                            int hours = c.get(Calendar.HOUR_OF_DAY);
                            int minutes = c.get(Calendar.MINUTE);

                            if (hours >= 0 && minutes >= 0 && hours <= 11 && minutes <= 59) {
                                str_Time = "Good Morning ";
                            } else if (hours >= 12 && minutes >= 0 && hours <= 17 && minutes <= 59) {
                                str_Time = "Good Afternoon ";
                            } else if (hours >= 18 && minutes >= 0 && hours <= 23 && minutes <= 59) {
                                str_Time = "Good Evening ";
                            }
                            map.put("time", str_Time + jsonObjectLogin.get("name").toString());
                        }
                    }
                }

                return map;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(HashMap map) {
            try{

                dismissLoading();

                if(map == null){
                    return;
                }else {

                    //Img_Left
                    if(map.containsKey("APP") && map.get("property_logo").toString().length() > 0){
                        // The package name picks a placeholder resource. Packages outside the four
                        // listed ones leave iconResourceID at 0, and the logo then loads with no
                        // placeholder.
                        String str_Package = map.get("APP").toString();
                        String urls = map.get("property_logo").toString();
                        int iconResourceID = 0;
                        if(str_Package.equals("com.galvitia.commudesk")){
                            iconResourceID = R.mipmap.icon;
                        }else if(str_Package.equals("com.galvitia.putericove")){
                            iconResourceID = R.mipmap.putri_live;
                        }else if(str_Package.equals("com.galvitia.putericovetest")){
                            iconResourceID = R.mipmap.putri_test;
                        }else if(str_Package.equals("com.galvitia.skyworld") || str_Package.equals("com.galvitia.skyworldconnectstest")){
                            iconResourceID = R.drawable.horizontal_bg;
                        }
                        if(iconResourceID == 0){
                            // The resize bound is twice the screen width by 600 px. centerInside
                            // keeps the aspect ratio, and onlyScaleDown leaves smaller images
                            // unscaled. On a 1080 px wide screen the bound is 2160x600, so a
                            // 3000x1000 logo scales by min(0.72, 0.6) to 1800x600.
                            Picasso.with(getActivity())
                                    .load(urls)
                                    .centerInside()
                                    .resize(mainDelegate.function.getPhoneWidth(getActivity()) * 2, 600)
                                    .onlyScaleDown()
                                    .into(img_Galvitia2);
                        }else{
                            Picasso.with(getActivity())
                                    .load(urls)
                                    .placeholder(iconResourceID)
                                    .centerInside()
                                    .resize(mainDelegate.function.getPhoneWidth(getActivity()) * 2, 600)
                                    .onlyScaleDown()
                                    .into(img_Galvitia2);
                        }
                    }else{
                        // This placeholder is used in the timeline layout, where APP is never put
                        // in the map, and whenever the logo URL is empty.
                        mainDelegate.function.setImage(getActivity(), img_Galvitia2, R.drawable.img_placeholder);
                    }

                    //Img_Right
                    if(map.containsKey("property_image")){
                        // An empty property_image hides img_Galvitia. procesImage_Clone later
                        // toggles the same view when banners exist or not, so the final visibility
                        // depends on that pass.
                        String url = map.get("property_image").toString();
                        if(url.length() > 0){
                            if(getActivity().getApplicationContext().getPackageName().equals("com.galvitia.commudesk")){
                                mainDelegate.function.download_Image(getActivity(),url,img_Galvitia,R.drawable.img_placeholder);

                            }else{
                                mainDelegate.function.download_Image(getActivity(),url,img_Galvitia,R.drawable.placeholder);
                            }
                        }else{
                            img_Galvitia.setVisibility(View.GONE);
                        }

                    }

                    //Greeting Right
                    if(map.containsKey("time") && mainDelegate.APP.equals("COMMUDESK")){
                        // The greeting is set only in the timeline layout, because tv_Info1 is
                        // bound only by init.
                        tv_Info1.setText(map.get("time").toString());
                    }
                }

                Log.d("TIME_ZR", "ProcessTask(Header) END");
                // After the header, the banner step runs: a request when load_Banner is set and
                // the device is online, otherwise the cached fallback.
                if(mainDelegate.load_Banner && mainDelegate.function.isConnect(getActivity())){
                    showLoading();
                    Log.d("TIME_ZR", "CALL 1584");
                    requestBanner();
                }else{
                    processBannerFailed();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both output lists are replaced up front, so a failed or empty pass clears the carousel's
     * data. Banners are sorted on their integer seq field, then each one must pass a time window
     * and a targeting rule. A getString on a missing key throws, which ends the loop and skips the
     * carousel update below, leaving only the items collected so far.
     */
    private void procesImage_Clone(JSONArray jsonArray){

        list = new ArrayList<>();

        arrayImage = new ArrayList<HashMap>();
        try{
            if(jsonArray != null){
                if(jsonArray.length() > 0){
                    jsonArray = mainDelegate.function.sortJsonArray_Integer(jsonArray,"seq",true);
                    for (int i = 0; i < jsonArray.length(); i++) {


                        boolean bln_isShow = false;
                        HashMap map = new HashMap();
                        // isForever "1" skips the window entirely. Any other value requires
                        // period_start and period_end in yyyy-MM-dd HH:mm:ss format, and the
                        // window includes both ends.
                        if(jsonArray.getJSONObject(i).getString("isForever").equals("1")){
                            bln_isShow = true;
                        }else{
                            long date_Start = mainDelegate.convert_DatetoMillis("yyyy-MM-dd HH:mm:ss", jsonArray.getJSONObject(i).getString("period_start"));
                            // The display window is tested against the current time.
                            long date_Now = System.currentTimeMillis();
                            // the end date is only read once the start date has passed
                            if(date_Now >= date_Start && date_Now <= mainDelegate.convert_DatetoMillis("yyyy-MM-dd HH:mm:ss",  jsonArray.getJSONObject(i).getString("period_end"))){
                                bln_isShow = true;
                            }
                        }
                        if(!bln_isShow){
                            continue;
                        }

                        // For a client banner, by_type_id must equal client_id. For a selected
                        // banner, the current property id must then appear quoted in
                        // for_property_ids. For example, with for_property_ids of ["12","34"],
                        // property 12 matches "\"12\"", while property 1 does not match, because
                        // of the quotes. An excepted banner is the inverse, and any other for_type
                        // targets all properties. An unknown by_type is dropped.
                        if(jsonArray.getJSONObject(i).getString("by_type").equals("client")){

                            if(client_id.equals(jsonArray.getJSONObject(i).getString("by_type_id"))){
                                if(jsonArray.getJSONObject(i).getString("for_type").equals("selected")){
                                    if(jsonArray.getJSONObject(i).getString("for_property_ids").contains("\"" + current_property_id + "\"")){
                                        map.put("IMAGE", jsonArray.getJSONObject(i).getString("palm_img"));
                                        map.put("type", jsonArray.getJSONObject(i).getString("type"));
                                        map.put("value", jsonArray.getJSONObject(i).getString("value"));
                                        arrayImage.add(map);
                                        list.add(new CarouselItem(jsonArray.getJSONObject(i).getString("palm_img")));
                                    }
                                }else if(jsonArray.getJSONObject(i).getString("for_type").equals("excepted")){
                                    if(!jsonArray.getJSONObject(i).getString("for_property_ids").contains("\"" + current_property_id + "\"")){
                                        map.put("IMAGE", jsonArray.getJSONObject(i).getString("palm_img"));
                                        map.put("type", jsonArray.getJSONObject(i).getString("type"));
                                        map.put("value", jsonArray.getJSONObject(i).getString("value"));
                                        arrayImage.add(map);
                                        list.add(new CarouselItem(jsonArray.getJSONObject(i).getString("palm_img")));
                                    }
                                }
                                else{
                                    map.put("IMAGE", jsonArray.getJSONObject(i).getString("palm_img"));
                                    map.put("type", jsonArray.getJSONObject(i).getString("type"));
                                    map.put("value", jsonArray.getJSONObject(i).getString("value"));
                                    arrayImage.add(map);
                                    list.add(new CarouselItem(jsonArray.getJSONObject(i).getString("palm_img")));
                                }
                            }
                        }else if(jsonArray.getJSONObject(i).getString("by_type").equals("property")){
                                // The property id field is refreshed from the delegate before the
                                // comparison. This can overwrite the value parsed from
                                // CURRENT_PROPERTY for every later banner and click.
                                current_property_id = mainDelegate.getCurrentProperty("property_id");
                                if(current_property_id.equals(jsonArray.getJSONObject(i).getString("by_type_id"))){
                                    map.put("IMAGE", jsonArray.getJSONObject(i).getString("palm_img"));
                                    map.put("type", jsonArray.getJSONObject(i).getString("type"));
                                    map.put("value", jsonArray.getJSONObject(i).getString("value"));
                                    arrayImage.add(map);
                                    list.add(new CarouselItem(jsonArray.getJSONObject(i).getString("palm_img")));
                                }
                        }
                    }

                }
            }

            if(img_carousel != null){
                if(list != null){
                    // The carousel replaces img_Galvitia only when at least one banner survives
                    // filtering. With none, the static property image is shown again.
                    if(list.size() > 0){
                        if(img_Galvitia.getVisibility() == View.VISIBLE){
                            img_Galvitia.setVisibility(View.GONE);
                        }
                        if(img_carousel.getVisibility() == View.GONE){
                            img_carousel.setVisibility(View.VISIBLE);
                        }
                        // The carousel advances every 6000 ms once started. setData receives the
                        // same list whose order matches arrayImage, which the click handler relies
                        // on.
                        img_carousel.setData(list);
                        img_carousel.setAutoPlayDelay(6000);
                        img_carousel.start();
                    }else{
                        if(img_carousel.getVisibility() == View.VISIBLE){
                            img_carousel.setVisibility(View.GONE);
                        }
                        if(img_Galvitia.getVisibility() == View.GONE){
                            img_Galvitia.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This runs on the main thread and does what ProcessTask does, in one step. It reads the first
     * property for ids, the logo and the image, builds the greeting from the login name, and
     * applies all three to the header. It ends by scheduling the banner step. JSON errors are
     * printed and stop everything after the failure point, including the banner step.
     */
    private void processLogo_Clone(String strProperty, String strData){
        try {

            HashMap map = new HashMap();
            JSONArray jsonArray = new JSONArray(strProperty);
            if(jsonArray.length() > 0){
                JSONObject jsonObjectProp = new JSONObject(jsonArray.getJSONObject(0).toString());
                if(!mainDelegate.APP.equals("COMMUDESK")){
                    // APP and property_logo are stored only in the carousel layout. In the
                    // timeline layout the left logo therefore always gets the static placeholder.
                    map.put("APP", getActivity().getApplicationContext().getPackageName());
                    if(jsonObjectProp.has("property_logo") && jsonObjectProp.get("property_logo").toString().length() > 0){
                        map.put("property_logo", jsonObjectProp.get("property_logo").toString());
                    }else{
                        map.put("property_logo", "");
                    }
                }
                if(jsonObjectProp.has("property_id")){
                    current_property_id = jsonObjectProp.get("property_id").toString();
                }
                if(jsonObjectProp.has("client_id")){
                    client_id = jsonObjectProp.get("client_id").toString();
                }
                if(jsonObjectProp.has("property_unit_id")){
                    current_property_unit_id = jsonObjectProp.get("property_unit_id").toString();
                }
                if(jsonObjectProp.has("unit_number")){
                    current_unit_number = jsonObjectProp.get("unit_number").toString();
                }
                if(jsonObjectProp.has("property_image") && jsonObjectProp.get("property_image").toString().length() > 0){
                    map.put("property_image", jsonObjectProp.get("property_image").toString());
                }else{
                    map.put("property_image", "");
                }
            }

            String str_Time = "";

            // An empty or absent login cache leaves the map without time, so tv_Info1 keeps its
            // layout text.
            if(strData != null && !strData.equals("")){
                JSONObject jsonObject = new JSONObject(strData);
                if(jsonObject.length() > 0){
                    JSONObject jsonObjectLogin = new JSONObject(jsonObject.get("Data").toString());
                    if(jsonObjectLogin.has("name")){
                        // The same hour bands as in ProcessTask apply. For example, 14:05 gives
                        // "Good Afternoon " followed by the login name. Because c is read, not
                        // refreshed, the greeting reflects the time the view was created.
                        int hours = c.get(Calendar.HOUR_OF_DAY);
                        int minutes = c.get(Calendar.MINUTE);

                        if (hours >= 0 && minutes >= 0 && hours <= 11 && minutes <= 59) {
                            str_Time = "Good Morning ";
                        } else if (hours >= 12 && minutes >= 0 && hours <= 17 && minutes <= 59) {
                            str_Time = "Good Afternoon ";
                        } else if (hours >= 18 && minutes >= 0 && hours <= 23 && minutes <= 59) {
                            str_Time = "Good Evening ";
                        }
                        map.put("time", str_Time + jsonObjectLogin.get("name").toString());
                    }
                }
            }

            //Img_Left
            if(map.containsKey("APP") && map.get("property_logo").toString().length() > 0){
                String str_Package = map.get("APP").toString();
                String urls = map.get("property_logo").toString();
                int iconResourceID = 0;
                if(str_Package.equals("com.galvitia.commudesk")){
                    iconResourceID = R.mipmap.icon;
                }else if(str_Package.equals("com.galvitia.putericove")){
                    iconResourceID = R.mipmap.putri_live;
                }else if(str_Package.equals("com.galvitia.putericovetest")){
                    iconResourceID = R.mipmap.putri_test;
                }else if(str_Package.equals("com.galvitia.skyworld") || str_Package.equals("com.galvitia.skyworldconnectstest")){
                    iconResourceID = R.drawable.horizontal_bg;
                }
                if(iconResourceID == 0){
                    Picasso.with(getActivity())
                            .load(urls)
                            .centerInside()
                            .resize(mainDelegate.function.getPhoneWidth(getActivity()) * 2, 600)
                            .onlyScaleDown()
                            .into(img_Galvitia2);
                }else{
                    Picasso.with(getActivity())
                            .load(urls)
                            .placeholder(iconResourceID)
                            .centerInside()
                            .resize(mainDelegate.function.getPhoneWidth(getActivity()) * 2, 600)
                            .onlyScaleDown()
                            .into(img_Galvitia2);
                }
            }else{
                mainDelegate.function.setImage(getActivity(), img_Galvitia2, R.drawable.img_placeholder);
            }

            //Img_Right
            if(map.containsKey("property_image")){
                String url = map.get("property_image").toString();
                if(url.length() > 0){
                    if(getActivity().getApplicationContext().getPackageName().equals("com.galvitia.commudesk")){
                        mainDelegate.function.download_Image(getActivity(),url,img_Galvitia,R.drawable.img_placeholder);

                    }else{
                        mainDelegate.function.download_Image(getActivity(),url,img_Galvitia,R.drawable.placeholder);
                    }
                }else{
                    img_Galvitia.setVisibility(View.GONE);
                }

            }

            //Greeting Right
            if(map.containsKey("time") && mainDelegate.APP.equals("COMMUDESK")){
                tv_Info1.setText(map.get("time").toString());
            }
            Log.d("TIME_ZR", "ProcessTask(Header) END");
            // The overlay is shown now, and the request waits 600 ms on a Handler bound to the
            // main looper, since this runs from onResume. The runnable checks the flag and
            // connectivity again, because either can change during the delay. If either fails, it
            // hides the overlay and renders the cached banners.
            if(mainDelegate.load_Banner && mainDelegate.function.isConnect(getActivity())){
                showLoading();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(mainDelegate.load_Banner){
                            if (mainDelegate.function.isConnect(getActivity())) {
                                Log.d("TIME_ZR", "CALL 1433");
                                requestBanner();
                                return;
                            }
                        }
                        dismissLoading();
                        processBannerFailed();
                    }
                }, 600);
            }else{
                // This path is taken when offline or when banners were already fetched. It renders
                // the cache, and hides the overlay if the cache is empty.
                processBannerFailed();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
