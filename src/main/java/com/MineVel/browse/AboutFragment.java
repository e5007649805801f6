/*
 * Shows the about screen. On view creation it retitles the host activity's toolbar, inflates the
 * about layout and wires the Facebook icon. A click on the icon builds an app link to the page and
 * asks the package manager whether any activity can open it. If none can, it swaps in the web
 * address before starting the activity. The arguments "param1" and "param2" are read into fields
 * in onCreate.
 */
package com.MineVel.browse;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.MineVel.R;

import java.util.List;

public class AboutFragment extends Fragment {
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

        // The toolbar belongs to the host activity's layout, not this fragment's view, so it is
        // looked up through getActivity().
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle("About");
        View v=inflater.inflate(R.layout.about, container, false);


        ImageView iconFb = (ImageView) v.findViewById(R.id.facebook);
        iconFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                String facebookUrl = "fb://page/000000000000000";
                facebookIntent.setData(Uri.parse(facebookUrl));
                final PackageManager packageManager = getActivity().getPackageManager();
                // MATCH_DEFAULT_ONLY counts only activities that accept the default category,
                // which are the ones a plain startActivity call could resolve to.
                List list = packageManager.queryIntentActivities(facebookIntent, PackageManager.MATCH_DEFAULT_ONLY);
                // Fall back to the web page when no app can open the page link
                if (list.size() == 0) {
                    facebookUrl = "https://www.facebook.com/examplepage/";
                    facebookIntent.setData(Uri.parse(facebookUrl));
                }
                // The intent holds either the app link or, if nothing matched, the https address.
                startActivity(facebookIntent);
            }
        });

        return v;
    }
}
