package com.galvitia.c2c.SkyRewards;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvitia.c2c.MainActivity;
import com.galvitia.c2c.R;
import com.galvitia.c2c.api.ZRService;
import com.galvitia.c2c.utils.AppDelegate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Referral form of the SkyRewards buyer programme, opened by "Submit Referral" on a project
 * (MainActivity.startReferralFragment keeps the project). The referral's name and contact are
 * sent with the project to skyrewards_submit_referral; on success the submitted referrals are
 * shown.
 */
public class ReferralFragment extends Fragment implements View.OnClickListener, ZRService.OnTaskDoneListener {

    private AppDelegate mainDelegate;
    private EditText et_ReferralName, et_ReferralContact;
    private RelativeLayout rl_Loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_referral, container, false);
        mainDelegate = (AppDelegate) getActivity().getApplication();

        ((TextView) view.findViewById(R.id.tv_ReferralProject)).setText(MainActivity.str_Referral_ProjectName);
        et_ReferralName = (EditText) view.findViewById(R.id.et_ReferralName);
        et_ReferralContact = (EditText) view.findViewById(R.id.et_ReferralContact);
        rl_Loading = (RelativeLayout) view.findViewById(R.id.rl_Loading);
        rl_Loading.setOnClickListener(this);
        Button btn_SubmitReferral = (Button) view.findViewById(R.id.btn_SubmitReferral);
        btn_SubmitReferral.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() != R.id.btn_SubmitReferral) {
            return;
        }
        String name = et_ReferralName.getText().toString().trim();
        String contact = et_ReferralContact.getText().toString().trim();
        if (name.length() == 0) {
            mainDelegate.alertDialog(getActivity(), "Please fill in the name.");
        } else if (contact.length() == 0) {
            mainDelegate.alertDialog(getActivity(), "Please fill in the contact number.");
        } else if (!mainDelegate.function.isConnect(getActivity())) {
            mainDelegate.function.noConnection(getActivity(), 2);
        } else {
            try {
                JSONObject parameter = new JSONObject();
                parameter.put("api_token", mainDelegate.TOKEN);
                parameter.put("property_id", MainActivity.str_Referral_ProjectID);
                parameter.put("name", name);
                parameter.put("contact", contact);
                rl_Loading.setVisibility(View.VISIBLE);
                new ZRService(true, mainDelegate.LINK, "skyrewards_submit_referral", parameter, this).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTaskDone(String requestName, String output) {
        if (getActivity() == null) {
            return;
        }
        rl_Loading.setVisibility(View.GONE);
        try {
            JSONObject appData = new JSONObject(output).getJSONObject("AppData");
            if (appData.optString("status").equals("success")) {
                mainDelegate.load_Submitted_Referrals = true;
                mainDelegate.alertDialog1(getActivity(), "Alert", "Thank you for your referral.", "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.tv_Title.setText("View Submitted Referrals");
                        mainDelegate.startFragment(MainActivity.self, Fragment_SubmittedReferralsList.class);
                    }
                });
            } else {
                JSONArray message = appData.optJSONArray("message");
                String error_code = appData.optString("error_code");
                // An expired session (21/22/401) clears CCP_LOGIN and, with a message, logs out after OK, as SkyRewardsActivity does.
                if (error_code.equals("22") || error_code.equals("401") || error_code.equals("21")) {
                    mainDelegate.function.updateData("CCP_LOGIN", "");
                    if (message != null) mainDelegate.alertDialog1(getActivity(), "Alert", message.length() > 0 && message.getString(0).length() > 0 ? message.getString(0) : getString(R.string.Session_Expired), "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            mainDelegate.processLogout(null, getActivity());
                        }
                    });
                    return;
                }
                mainDelegate.alertDialog(getActivity(), message != null && message.length() > 0 ? message.getString(0) : "");
            }
        } catch (Exception e) {
            mainDelegate.alertDialog(getActivity(), e.toString());
        }
    }

    @Override
    public void onError(String requestName, String code) {
        if (getActivity() == null) {
            return;
        }
        rl_Loading.setVisibility(View.GONE);
        mainDelegate.alertDialog(getActivity(), getString(code.equals("500") ? R.string.CONNECTION_ERROR3 : R.string.CONNECTION_ERROR1));
    }
}
