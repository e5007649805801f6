/*
 * Shows print and page settings as six switches and two spinners, each bound to a key in the
 * private shared preferences file "p", plus a consent entry shown only where the consent library
 * reports the location as in the EEA or unknown. onCreateView reads every stored value, pushes it
 * into the matching widget, and attaches listeners that write each later change straight back with
 * commit, so the preferences file is the state these widgets share with the rest of the app. The
 * fragment also adds its own options menu whose items ask the hosting MainActivity to switch
 * screens. The consent flow builds a form, loads it, shows it once loaded and records the ad
 * consent status the user picks.
 */
package com.MineVel.browse;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.MineVel.MainActivity;
import com.MineVel.R;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SettingsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class SettingsFragment extends Fragment {
    /**
     * Copied from the fragment arguments under the keys "param1" and "param2" in onCreate; both
     * stay null when no arguments bundle was supplied.
     */
    private String param1;
    private String param2;

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private OnFragmentInteractionListener listener;
    /**
     * These images act as larger tap targets; clicking one opens the dropdown of the matching
     * spinner.
     */
    private ImageView imageOrientation, imageSizeDrop;
    private SwitchCompat removeBgSwitch, grayScaleSwitch, bookPrintingSwitch, pageNumberSwitch, disableJavascriptSwitch, disableLinksSwitch;
    private SharedPreferences prefs;
    /**
     * Snapshot of the stored flags, read once per onCreateView and used only to set the initial
     * switch states; later toggles go to prefs, not to these fields.
     */
    private boolean removeBackground,pageNumbers,bookPrintingStandard,disableLinks,grayscale,disableJavascript;
    /**
     * Stored orientation and page size text, mapped back to spinner positions when the view is
     * built.
     */
    private String orientation, size;
    /**
     * Doubles as the consent entry: tapping it loads the consent form, and it is hidden when the
     * location is known to be outside the EEA.
     */
    TextView versionText;
    /**
     * Kept in a field so the loaded callback can reach the same form through showConsentForm.
     */
    ConsentForm consentForm;

    public SettingsFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Looks the toolbar up in the activity layout, not in this fragment's view, so the host
        // layout must contain R.id.toolbar.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle("Settings");
        View theView = inflater.inflate(R.layout.fragment_settings, container, false);
        prefs = getActivity().getSharedPreferences("p", Context.MODE_PRIVATE);
        removeBgSwitch = (SwitchCompat) theView.findViewById(R.id.switchRemoveBg);
        pageNumberSwitch = (SwitchCompat) theView.findViewById(R.id.switchPageNumber);
        grayScaleSwitch = (SwitchCompat) theView.findViewById(R.id.switchGrayScale);
        bookPrintingSwitch = (SwitchCompat) theView.findViewById(R.id.switchBookPrinting);
        disableJavascriptSwitch = (SwitchCompat) theView.findViewById(R.id.switchDisableJavascript);
        disableLinksSwitch = (SwitchCompat) theView.findViewById(R.id.switchDisableLinks);
        prefs = getActivity().getSharedPreferences("p", Context.MODE_PRIVATE);
        // Defaults apply when a key was never written: "portrait", "Letter" and false for every
        // flag. The key strings, including the spaced "Disable Java Script", must match exactly
        // wherever these settings are read.
        orientation = prefs.getString("Orientation", "portrait");
        size = prefs.getString("Size", "Letter");
        removeBackground = prefs.getBoolean("RemoveBackground", false);
        pageNumbers = prefs.getBoolean("PageNumbers", false);
        grayscale = prefs.getBoolean("Grayscale", false);
        disableJavascript = prefs.getBoolean("Disable Java Script", false);
        bookPrintingStandard = prefs.getBoolean("BookPrintingStandard", false);
        disableLinks = prefs.getBoolean("DisableLinks", false);
        // The stored states are applied before any change listener is attached, so restoring them
        // writes nothing back to prefs.
        removeBgSwitch.setChecked(removeBackground);
        pageNumberSwitch.setChecked(pageNumbers);
        grayScaleSwitch.setChecked(grayscale);
        bookPrintingSwitch.setChecked(bookPrintingStandard);
        disableJavascriptSwitch.setChecked(disableJavascript);
        disableLinksSwitch.setChecked(disableLinks);
        versionText = (TextView) theView.findViewById(R.id.text_version);
        // Hiding the text also removes the only way in this fragment to open the consent form.
        if(!ConsentInformation.getInstance(getActivity()).isRequestLocationInEeaOrUnknown()){
            versionText.setVisibility(View.GONE);
        }
        versionText.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               loadConsentForm();
           }
        });
        // Each switch listener stores isChecked under its key. commit writes synchronously, so the
        // value is saved before the callback returns.
        removeBgSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.edit().putBoolean("RemoveBackground", true).commit();
                } else {
                    prefs.edit().putBoolean("RemoveBackground", false).commit();
                }
            }
        });
        pageNumberSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.edit().putBoolean("PageNumbers", true).commit();
                } else {
                    prefs.edit().putBoolean("PageNumbers", false).commit();
                }
            }
        });
        grayScaleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.edit().putBoolean("Grayscale", true).commit();
                } else {
                    prefs.edit().putBoolean("Grayscale", false).commit();
                }
            }
        });
        bookPrintingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.edit().putBoolean("BookPrintingStandard", true).commit();
                } else {
                    prefs.edit().putBoolean("BookPrintingStandard", false).commit();
                }
            }
        });
        disableJavascriptSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.edit().putBoolean("Disable Java Script", true).commit();
                } else {
                    prefs.edit().putBoolean("Disable Java Script", false).commit();
                }
            }
        });

        disableLinksSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs.edit().putBoolean("DisableLinks", true).commit();
                } else {
                    prefs.edit().putBoolean("DisableLinks", false).commit();
                }
            }
        });
        final Spinner sizeSpinner = (Spinner) theView.findViewById(R.id.spinnerSize);
        final Spinner orientationSpinner = (Spinner) theView.findViewById(R.id.spinnerOrientation);
        imageOrientation = (ImageView) theView.findViewById(R.id.imageOrientation);
        imageSizeDrop = (ImageView) theView.findViewById(R.id.imageSizeDrop);
        // Both spinners take their entries from string array resources, with one layout for the
        // closed spinner and another for dropdown rows.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.size_array, R.layout.custom_spinner);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_tem);
        sizeSpinner.setAdapter(adapter);
        ArrayAdapter<CharSequence> orientAdapt = ArrayAdapter.createFromResource(getActivity(),
                R.array.orientation_array, R.layout.custom_spinner);
        orientAdapt.setDropDownViewResource(R.layout.spinner_dropdown_tem);
        orientationSpinner.setAdapter(orientAdapt);
        // The listener saves the selected item's text, not its index, so the restore chain below
        // only finds the right position while the array text matches its strings exactly.
        sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                prefs.edit().putString("Size", adapterView.getItemAtPosition(i).toString()).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        orientationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                prefs.edit().putString("Orientation", adapterView.getItemAtPosition(i).toString()).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Only the exact, case-sensitive text "landscape" selects position 1; anything else,
        // including the default "portrait", selects position 0.
        if (orientation.equals("landscape")) {
            orientationSpinner.setSelection(1);
        } else {
            orientationSpinner.setSelection(0);
        }

        //0 is a0
        if (size.equals("A0")) {
            // The chain turns stored size text into a fixed array position, so the array order
            // must match these indices: for example a stored "Legal" selects 26 and "Tabloid"
            // selects 28.
            sizeSpinner.setSelection(0);
            //1 is a1
        } else if (size.equals("A1")) {
            sizeSpinner.setSelection(1);
            //2 is a2
        } else if (size.equals("A2")) {
            sizeSpinner.setSelection(2);
            //3 is a3
        } else if (size.equals("A3")) {
            sizeSpinner.setSelection(3);
            //4 is a4
        } else if (size.equals("A4")) {
            sizeSpinner.setSelection(4);
            //5 is a5
        } else if (size.equals("A5")) {
            sizeSpinner.setSelection(5);
            //6 is a6
        } else if (size.equals("A6")) {
            sizeSpinner.setSelection(6);
            //7 is a7
        } else if (size.equals("A7")) {
            sizeSpinner.setSelection(7);
            //8 is a8
        } else if (size.equals("A8")) {
            sizeSpinner.setSelection(8);
            //9 is a9
        } else if (size.equals("A9")) {
            sizeSpinner.setSelection(9);
            //10 is b0
        } else if (size.equals("B0")) {
            sizeSpinner.setSelection(10);
            //11 is b1
        } else if (size.equals("B1")) {
            sizeSpinner.setSelection(11);
            //12 is b2
        } else if (size.equals("B2")) {
            sizeSpinner.setSelection(12);
            //13 is b3
        } else if (size.equals("B3")) {
            sizeSpinner.setSelection(13);
            //14 is b4
        } else if (size.equals("B4")) {
            sizeSpinner.setSelection(14);
            //15 is b5
        } else if (size.equals("B5")) {
            sizeSpinner.setSelection(15);
            //16 is b6
        } else if (size.equals("B6")) {
            sizeSpinner.setSelection(16);
            //17 is b7
        } else if (size.equals("B7")) {
            sizeSpinner.setSelection(17);
            //18 is b8
        } else if (size.equals("B8")) {
            sizeSpinner.setSelection(18);
            //19 is b9
        } else if (size.equals("B9")) {
            sizeSpinner.setSelection(19);
            //20 is b10
        } else if (size.equals("B10")) {
            sizeSpinner.setSelection(20);
        } else if (size.equals("Comm10E")) {
            sizeSpinner.setSelection(21);
        } else if (size.equals("DLE")) {
            sizeSpinner.setSelection(22);
        } else if (size.equals("Executive")) {
            sizeSpinner.setSelection(23);
        } else if (size.equals("Folio")) {
            sizeSpinner.setSelection(24);
        } else if (size.equals("Ledger")) {
            sizeSpinner.setSelection(25);
        } else if (size.equals("Legal")) {
            sizeSpinner.setSelection(26);
        } else if (size.equals("Letter")) {
            sizeSpinner.setSelection(27);
        } else if (size.equals("Tabloid")) {
            sizeSpinner.setSelection(28);
        } else {
            // Any stored size that matches none of the strings above selects 27, the same position
            // as "Letter". When the spinner then reports that selection, its text is written to
            // "Size" and replaces the unmatched value.
            sizeSpinner.setSelection(27);
        }

        // performClick opens the spinner's dropdown just as tapping the spinner itself would.
        imageSizeDrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sizeSpinner.performClick();
            }
        });
        imageOrientation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orientationSpinner.performClick();
            }
        });
        return theView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the interface fails at once with a
        // RuntimeException, rather than later when the listener is used.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means the fragment keeps no hold on the activity once it is
        // detached.
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Adds this fragment's menu; setHasOptionsMenu(true) in onCreate is what makes the system
        // call this method.
        inflater.inflate(R.menu.settings_filter,menu);
        for(int i=0;i<menu.size();i++){
            Drawable drawable = menu.getItem(i).getIcon();
            if(drawable!=null) {
                // Drawables loaded from the same resource share state; mutate gives this icon its
                // own copy so the tint does not spread to other users of that icon.
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.colorIcon), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Each of the three ids is checked independently, and MainActivity.selectItem receives the
     * menu item id itself. Every path still returns super.onOptionsItemSelected(item).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id=item.getItemId();
        // Casting getActivity() to MainActivity throws a ClassCastException under any other host;
        // selectItem always gets null as its second argument.
        if(id==R.id.settings_browser){
            Fragment fragment=new BrowseFragment();
            ((MainActivity)getActivity()).selectItem(id,null);
        }
        if(id==R.id.settings_convert){
            Fragment fragment=new ConvertFragment();
            ((MainActivity)getActivity()).selectItem(id,null);
        }
        if(id==R.id.settings_download){
            Fragment fragment=new DownloadsFragment();
            ((MainActivity)getActivity()).selectItem(id,null);
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadConsentForm() {
        // If the URL constructor throws, privacyUrl stays null and that null is what the builder
        // receives.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://policy.example/privacy_policy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // The form offers both personalized and non-personalized ads. Loading is asynchronous:
        // load() returns at once, and the listener decides later whether to show the form or
        // report an error.
        consentForm = new ConsentForm.Builder(getActivity(), privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        // Consent form loaded successfully.
                        if (!showConsentForm()) {
                            // showConsentForm returns false only when the consentForm field is
                            // null, and the same message is used for a load error.
                            Toast.makeText(getActivity(), "Something went wrong! Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        // Consent form error.
                        Toast.makeText(getActivity(), "Something went wrong! Please try again.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onConsentFormOpened() {
                        // Consent form opened.
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Consent form closed.
                        if(!userPrefersAdFree) {
                            // Runs only when the user did not choose ad-free, so an ad-free choice
                            // leaves the stored consent status unchanged.
                            switch (consentStatus) {
                                case PERSONALIZED:
                                    setPersonalizedConsent();
                                    break;
                                case NON_PERSONALIZED:
                                    setNonPersonalizedConsent();
                                    break;
                                // An unknown status is recorded as non-personalized, the same as
                                // an explicit non-personalized choice.
                                case UNKNOWN:
                                    setNonPersonalizedConsent();
                                    break;
                            }
                        }
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        consentForm.load();
    }

    /**
     * Each call looks up ConsentInformation again from getActivity() instead of keeping a field.
     */
    private void setPersonalizedConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(getActivity());
        consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
    }
    /**
     * Like setPersonalizedConsent, but records the non-personalized status; it serves both the
     * NON_PERSONALIZED and UNKNOWN cases.
     */
    private void setNonPersonalizedConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(getActivity());
        consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
    }
    /**
     * Shows the form only if one has been built, and returns whether it did, so the loaded
     * callback can fall back to a toast.
     */
    private boolean showConsentForm() {
        if (consentForm != null) {
            consentForm.show();
            return true;
        } else {
            return false;
        }
    }
}
