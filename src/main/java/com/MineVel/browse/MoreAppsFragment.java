package com.MineVel.browse;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.MineVel.R;

public class MoreAppsFragment extends Fragment {

    private String firstParam;
    private String secondParam;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The toolbar is part of the host activity's layout, so it is looked up through
        // getActivity().
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle("More Apps");
        View view = inflater.inflate(R.layout.fragment_moreapps, container, false);
        LinearLayout one = (LinearLayout) view.findViewById(R.id.notas);
        one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                try {
                    // Resolved by an installed store app if one handles the market scheme.
                    intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.example.otherapp"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.example.otherapp"));
                    startActivity(intent);
                }

            }
        });


        return view;
    }
}
