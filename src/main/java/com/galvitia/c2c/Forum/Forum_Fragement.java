package com.galvitia.c2c.Forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galvitia.c2c.R;
import com.galvitia.c2c.utils.AppDelegate;

/**
 * Forum page of the side menu (rl_Forum, module FORUM_MGMT), shown in MainActivity's content
 * area. The app has no forum data or service, so the page only shows its plain layout.
 */
public class Forum_Fragement extends Fragment {

    private View view;
    private AppDelegate mainDelegate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.forum_fragment, container, false);
        mainDelegate = (AppDelegate) getActivity().getApplication();
        mainDelegate.activity = getActivity();

        mainDelegate.sendAnalyticsTraker(getActivity(), "Forum");
        return view;
    }
}
