/*
 * Shows the details of one submitted referral, read from a JSON string held on the shared
 * AppDelegate: name, contact, referred project, submission date and a signature image.
 * onCreateView inflates the layout and registers the host activity on the delegate before init
 * runs, because init takes its fonts and the referral JSON from that delegate. Tapping the
 * signature opens a separate image activity with the stored link. The value text views and the
 * details layout are public static, so other classes can reach the views bound by the latest init;
 * onError hides the loading overlay and shows a connection alert.
 */
package com.galvitia.c2c.SkyRewards;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvitia.c2c.MainActivity;
import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ViewImage_Activity;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;

import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_SubmittedReferralsDetails extends Fragment implements View.OnClickListener, ZRService.OnTaskDoneListener {

    private View view;
    private AppDelegate mainDelegate;

    private RelativeLayout rl_Loading, rl_NoContent;

    private TextView tv_SRReferralNameLabel, tv_SRContactNoLabel, tv_SRReferredProjectLabel, tv_SRDateSubmittedLabel, tv_Signature_Label, tv_NoSignature_Label;

    /**
     * Reassigned on every init call, so these always point at the most recently created view of
     * this fragment.
     */
    public static TextView tv_SRReferralName, tv_SRContactNo, tv_SRReferredProject, tv_SRDateSubmitted;

    /**
     * Taps here use strImageLink, which stays empty unless the referral JSON held a signature, so
     * without one a tap opens nothing.
     */
    private ImageView img_Sign;

    // Not Final Declaration
    public static RelativeLayout rl_SubmittedReferralsDetails;

    // Global Variable
    private String strImageLink = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_submittedreferralsdetails, container, false);

        // The application object must be an AppDelegate, otherwise this cast throws
        // ClassCastException.
        mainDelegate = (AppDelegate) getActivity().getApplication();
        mainDelegate.activity = getActivity();

        // Must follow the delegate assignment, since init reads typefaces and the referral JSON
        // from mainDelegate.
        init();

        return view;
    }

    private void init()
    {
        tv_Signature_Label = (TextView) view.findViewById(R.id.tv_Signature_Label);
        tv_Signature_Label.setTypeface(mainDelegate.getRegular());

        tv_NoSignature_Label = (TextView) view.findViewById(R.id.tv_NoSignature_Label);
        tv_NoSignature_Label.setTypeface(mainDelegate.getRegular());

        img_Sign = (ImageView) view.findViewById(R.id.img_Sign);
        img_Sign.setOnClickListener(this);

        rl_Loading = (RelativeLayout) view.findViewById(R.id.rl_Loading);
        rl_NoContent = (RelativeLayout) view.findViewById(R.id.rl_NoContent);

        rl_SubmittedReferralsDetails = (RelativeLayout) view.findViewById(R.id.rl_SubmittedReferralsDetails);
        // onClick acts only on img_Sign, so a tap on this layout is taken by the fragment and does
        // nothing else.
        rl_SubmittedReferralsDetails.setOnClickListener(this);

        tv_SRReferralNameLabel = (TextView) view.findViewById(R.id.tv_SRReferralNameLabel);
        tv_SRReferralNameLabel.setTypeface(mainDelegate.getSemibold());
        tv_SRReferralName = (TextView) view.findViewById(R.id.tv_SRReferralName);
        tv_SRReferralName.setTypeface(mainDelegate.getRegular());

        tv_SRContactNoLabel = (TextView) view.findViewById(R.id.tv_SRContactNoLabel);
        tv_SRContactNoLabel.setTypeface(mainDelegate.getSemibold());
        tv_SRContactNo = (TextView) view.findViewById(R.id.tv_SRContactNo);
        tv_SRContactNo.setTypeface(mainDelegate.getRegular());

        tv_SRReferredProjectLabel = (TextView) view.findViewById(R.id.tv_SRReferredProjectLabel);
        tv_SRReferredProjectLabel.setTypeface(mainDelegate.getSemibold());
        tv_SRReferredProject = (TextView) view.findViewById(R.id.tv_SRReferredProject);
        tv_SRReferredProject.setTypeface(mainDelegate.getRegular());

        tv_SRDateSubmittedLabel = (TextView) view.findViewById(R.id.tv_SRDateSubmittedLabel);
        tv_SRDateSubmittedLabel.setTypeface(mainDelegate.getSemibold());
        tv_SRDateSubmitted = (TextView) view.findViewById(R.id.tv_SRDateSubmitted);
        tv_SRDateSubmitted.setTypeface(mainDelegate.getRegular());

        // Sets the title on the static text view exposed by MainActivity, which assumes that view
        // exists.
        MainActivity.tv_Title.setText("Submitted Referral Details");

        // A null or empty string skips parsing entirely, leaving every field as the layout defines
        // it and the no-content panel untouched.
        if ( mainDelegate.str_SubmittedReferralsObj != null && !mainDelegate.str_SubmittedReferralsObj.equals("") )
        {
            JSONObject adsObj = null;
            try
            {
                // Each key is optional, and a missing one leaves its field as laid out.
                // get().toString() turns any value into text, e.g. a numeric contact 9171234567
                // shows as "9171234567", and a JSON null shows as "null".
                adsObj = new JSONObject(mainDelegate.str_SubmittedReferralsObj);

                if ( adsObj.has("name") )
                {
                    tv_SRReferralName.setText(adsObj.get("name").toString());
                }

                if ( adsObj.has("contact") )
                {
                    tv_SRContactNo.setText(adsObj.get("contact").toString());
                }

                if ( adsObj.has("property_name") )
                {
                    tv_SRReferredProject.setText(adsObj.get("property_name").toString());
                }

                if ( adsObj.has("created_at") )
                {
                    tv_SRDateSubmitted.setText(adsObj.get("created_at").toString());
                }

                // A signature with any non-null, non-empty value is downloaded into img_Sign and the "no
                // signature" label is hidden; otherwise the label is shown instead.
                if ( adsObj.has("signature") && !adsObj.isNull("signature") && !adsObj.get("signature").toString().equals("") && adsObj.get("signature").toString().length() > 0 )
                {
                    if ( tv_NoSignature_Label.getVisibility() == View.VISIBLE )
                    {
                        tv_NoSignature_Label.setVisibility(View.GONE);
                    }

                    // The raw link is kept so onClick can pass the same value to the image viewer.
                    strImageLink = adsObj.get("signature").toString();
                    mainDelegate.function.download_Image(getActivity(), strImageLink, img_Sign, 0);
                }
                else
                {
                    if ( tv_NoSignature_Label.getVisibility() == View.GONE )
                    {
                        tv_NoSignature_Label.setVisibility(View.VISIBLE);
                    }
                }
            }
            catch (JSONException e)
            {
                // Since each get follows a has check, in practice only a malformed string reaches
                // here, and the no-content panel is shown instead.
                if ( rl_NoContent.getVisibility() == View.GONE )
                {
                    rl_NoContent.setVisibility(View.VISIBLE);
                }
                e.printStackTrace();
            }
        }
    }

    /**
     * No request is started by this class, so completed results are ignored.
     */
    @Override
    public void onTaskDone(String classname, String result)
    {

    }

    @Override
    public void onError(String classname, String result)
    {
        dismissLoading();

        // The result is compared as text: exactly "500" picks CONNECTION_ERROR3, and any other
        // value picks CONNECTION_ERROR1.
        if ( result.equals("500") )
        {
            mainDelegate.alertDialog(getActivity(), getResources().getString(R.string.CONNECTION_ERROR3));
        }
        else
        {
            mainDelegate.alertDialog(getActivity(), getResources().getString(R.string.CONNECTION_ERROR1));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, including a return from the image viewer, so one visit can log
        // this event more than once.
        mainDelegate.sendFirebaseLogEvent("SkyRewards Page", "View Submitted Referrals Details");
    }

    @Override
    public void onClick(View view)
    {
        if ( view.getId() == R.id.img_Sign )
        {
            try
            {
                // The guard stops the viewer from opening with an empty link when no signature was
                // loaded.
                if ( strImageLink != null && !strImageLink.equals("") )
                {
                    Intent nextIntent = new Intent(getActivity(), ViewImage_Activity.class);
                    nextIntent.putExtra("IMAGE", strImageLink);
                    startActivity(nextIntent);
                    // Applies the slide-in animation to the transition just started; it must come
                    // after startActivity to take effect.
                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private void showLoading()
    {
        // Only GONE is switched to VISIBLE; an INVISIBLE overlay is left as it is.
        if ( rl_Loading.getVisibility() == View.GONE )
        {
            rl_Loading.setVisibility(View.VISIBLE);
        }
    }

    private void dismissLoading()
    {
        // Only VISIBLE is switched to GONE, so calling this when nothing is shown does nothing.
        if ( rl_Loading.getVisibility() == View.VISIBLE )
        {
            rl_Loading.setVisibility(View.GONE);
        }
    }
}
