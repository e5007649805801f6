/*
 * Acts as the main screen: it hosts fragments in the R.id.main container, swapping them from
 * navigation drawer selections, and starts on ConvertFragment. It loads a banner ad whose
 * personalization follows the status the consent SDK reports. A global layout listener hides the
 * ad container while the soft keyboard is up; onCreate registers it and onDestroy removes it.
 * Storage permissions are requested in a chain, read first and then write, and the activity
 * finishes if either is denied. Activity results and color picker callbacks are forwarded to the
 * HtmlEditorFragment in the container.
 */
package com.MineVel;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.MineVel.browse.AboutFragment;
import com.MineVel.browse.BrowseFragment;
import com.MineVel.browse.ConvertFragment;
import com.MineVel.browse.DownloadsFragment;
import com.MineVel.browse.HtmlEditorFragment;
import com.MineVel.browse.MoreAppsFragment;
import com.MineVel.browse.SettingsFragment;
import com.MineVel.utils.AesCipher;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MainActivity extends AppCompatActivity
        implements BrowseFragment.OnFragmentInteractionListener,
        DownloadsFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener,
        ConvertFragment.OnFragmentInteractionListener,
        ColorPickerDialogListener {

    /**
     * Set by the first Back press and cleared 2000 ms later by a posted Runnable; a second press
     * inside that window exits.
     */
    private boolean backPressedOnce;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    /**
     * Request codes that onRequestPermissionsResult uses to tell the read request from the write
     * request.
     */
    private int storagePermissionRequestCode = 23;
    NavigationView navigationView;
    private int writePermissionRequestCode = 24;
    private SharedPreferences prefs;
    /**
     * When true, selectItem leaves the banner's visibility unchanged.
     */
    private boolean adsDisabled = false;
    AdView adView;
    LinearLayout rootLayout;
    RelativeLayout adLayout;
    /**
     * Remembers the last detected keyboard state so the ad layout changes visibility only when
     * that state flips, not on every layout pass.
     */
    Boolean keyboardVisible = false;
    /**
     * Kept in a field so onDestroy can unregister the same listener instance.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(layoutListener!=null) {
            // The older removeGlobalOnLayoutListener name is used below API 16, where the newer
            // method does not exist.
            if (Build.VERSION.SDK_INT >= 16) {
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        rootLayout = (LinearLayout) findViewById(R.id.rootlayout);
        adLayout = (RelativeLayout) findViewById(R.id.layoutAds);
        toolbar.setTitle("Convert to PDF");
        setSupportActionBar(toolbar);

        prefs = getSharedPreferences("pdf", Context.MODE_PRIVATE);

        // The request is repeated on each onCreate while read access is missing;
        // onRequestPermissionsResult continues the chain.
        if (!hasReadStoragePermission()) {
            requestReadStoragePermission();
        }

        if(getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        setupNavigation();

        Fragment fragment = null;

        String fragClass = prefs.getString("fragment", "");

        try {
            // The first screen is always ConvertFragment, and drawer item 0 is checked to match
            // it.
            fragment = ConvertFragment.class.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.main, fragment).commit();
        navigationView.getMenu().getItem(0).setChecked(true);

        adView = (AdView)findViewById(R.id.adView);

        AdRequest adReq = null;

        // NON_PERSONALIZED consent adds the "npa" extras to the AdMob request; every other status
        // uses a plain request.
        if(ConsentInformation.getInstance(getApplicationContext()).getConsentStatus() == ConsentStatus.NON_PERSONALIZED) {
            Bundle extras = createAdExtras();

            adReq = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            adReq = new AdRequest.Builder().build();
        }



        adView.loadAd(adReq);


        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                try {
                    if (rootLayout != null) {
                        Rect r = new Rect();
                        rootLayout.getWindowVisibleDisplayFrame(r);
                        int screenHeight = rootLayout.getRootView().getHeight();

                        // The gap between the root view's height and the visible frame's bottom
                        // edge approximates the height of whatever covers the screen.
                        int keypadHeight = screenHeight - r.bottom;


                        // The 15% threshold separates the keyboard from smaller insets: with a
                        // 2000 px root and r.bottom 1200 the gap is 800 > 300, so the ad hides;
                        // with r.bottom 1900 the gap is 100, so it shows again.
                        if (keypadHeight > screenHeight * 0.15) {
                            if (!keyboardVisible) {
                                keyboardVisible = true;
                                if(adLayout!=null) {
                                    adLayout.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            if (keyboardVisible) {
                                keyboardVisible = false;
                                if(adLayout!=null) {
                                    adLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        };

        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Builds the AdMob network extras with "npa" set to "1", which asks for non-personalized ads.
     */
    public Bundle createAdExtras() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        return extras;
    }

    public void setupNavigation() {
        navigationView = (NavigationView) findViewById(R.id.navigation_view);

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {


                        // Closes the drawer without animation before the fragment swap, so the new
                        // screen appears immediately.
                        drawerLayout.closeDrawer(Gravity.START, false);

                        selectItem(menuItem.getItemId(), menuItem);

                return true;
            }
        });

        navigationView.getHeaderView(0);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        // Ties the drawer to the toolbar's hamburger icon; syncState aligns the icon with the
        // drawer's current open state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }


    /**
     * Maps a drawer item id to a fragment class, shows the banner unless ads are disabled, and
     * replaces the content of R.id.main. Share and rate start other activities and set
     * selectedItem, so no transaction runs and the current screen stays. The method always returns
     * true.
     */
    public Boolean selectItem(int itemId, MenuItem menuItem) {
        boolean selectedItem = false;
        Fragment fragment = null;
        Class fragmentClass = null;

        switch (itemId) {
            case R.id.browse_convert:
                if(!adsDisabled){
                    adView.setVisibility(View.VISIBLE);
                }
                fragmentClass = BrowseFragment.class;
                break;
            case R.id.convert_convert:
                if(!adsDisabled){
                    adView.setVisibility(View.VISIBLE);
                }
                fragmentClass = ConvertFragment.class;
                break;
            case R.id.download_convert:
                if(!adsDisabled){
                    adView.setVisibility(View.VISIBLE);
                }
                fragmentClass = DownloadsFragment.class;
                break;
            case R.id.setting_convert:
                if(!adsDisabled){
                    adView.setVisibility(View.VISIBLE);
                }
                fragmentClass = SettingsFragment.class;
                break;
            case R.id.about:
                if(!adsDisabled){
                    adView.setVisibility(View.VISIBLE);
                }
                fragmentClass = AboutFragment.class;
                break;
            case R.id.convert:
                if(!adsDisabled){
                    adView.setVisibility(View.VISIBLE);
                }
                fragmentClass = ConvertFragment.class;
                break;
           case R.id.browser:
                if(!adsDisabled){
                    adView.setVisibility(View.VISIBLE);
                }
                fragmentClass = BrowseFragment.class;
                break;
            case R.id.html:
                if(!adsDisabled){
                    adView.setVisibility(View.VISIBLE);
                }
                fragmentClass = HtmlEditorFragment.class;
                break;
            case R.id.settings_convert:
                if(!adsDisabled){
                    adView.setVisibility(View.VISIBLE);
                }
                fragmentClass = ConvertFragment.class;
                break;
            case R.id.settings_browser:
                if(!adsDisabled){
                    adView.setVisibility(View.VISIBLE);
                }
                fragmentClass = BrowseFragment.class;
                break;
            case R.id.settings_download:
                if(!adsDisabled){
                    adView.setVisibility(View.VISIBLE);
                }
                fragmentClass = DownloadsFragment.class;
                break;
            case R.id.downloads:
                if(!adsDisabled){
                    adView.setVisibility(View.VISIBLE);
                }
                fragmentClass = DownloadsFragment.class;
                break;
            case R.id.settings:
                if(!adsDisabled){
                    adView.setVisibility(View.VISIBLE);
                }
                fragmentClass = SettingsFragment.class;
                break;
            // Shares a plain-text store link built from this app's package name through the system
            // chooser.
            case R.id.share:
                Intent myIntent = new Intent(Intent.ACTION_SEND);
                myIntent.setType("text/plain");
                myIntent.putExtra(Intent.EXTRA_SUBJECT, "Web to PDF Converter");
                myIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                startActivity(Intent.createChooser(myIntent, "Share link!"));

                selectedItem = true;
                break;
            case R.id.rate:
                openPlayStore();
                selectedItem = true;
                break;

            // INVISIBLE hides the banner but keeps its space in the layout; no other case hides
            // the banner.
            case R.id.moreapps:
                if(!adsDisabled){
                    adView.setVisibility(View.INVISIBLE);
                }
                fragmentClass = MoreAppsFragment.class;
                break;
            // Unknown ids fall back to the saved "fragment" preference: "browse" opens
            // BrowseFragment, and any other value opens ConvertFragment.
            default:
                String fragClass = prefs.getString("fragment", "");
                if(!adsDisabled){
                    adView.setVisibility(View.VISIBLE);
                }
                if (fragClass.equals("Convert URLS to PDF")) {
                    if(!adsDisabled){
                        adView.setVisibility(View.VISIBLE);
                    }
                    fragmentClass = ConvertFragment.class;
                } else if (fragClass.equals("browse")) {
                    fragmentClass = BrowseFragment.class;
                } else {
                    if(!adsDisabled){
                        adView.setVisibility(View.VISIBLE);
                    }
                    fragmentClass = ConvertFragment.class;
                }
        }

        try {
            // For share and rate, fragmentClass is still null here; the exception is caught and
            // printed, and selectedItem keeps fragment out of the transaction below.
            fragment = (Fragment) fragmentClass.newInstance();

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!selectedItem) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

            // These custom animations replace the fade transition set just above for this replace.
            fragmentTransaction.setCustomAnimations(android.R.animator.fade_in,
                    android.R.animator.fade_out);

            fragmentTransaction.replace(R.id.main, fragment).commit();


            // A null menuItem swaps the fragment but leaves the drawer check state and the title
            // unchanged.
            if (menuItem != null) {
                menuItem.setChecked(true);
                setTitle(menuItem.getTitle());
            }
        }

        return true;
    }



    /**
     * Encrypts the current time, formatted "yyyy-MM-dd HH:mm:ss" in a fixed zone, with AesCipher
     * and returns it as hex. The key is the Base64 SHA digest of the package's signing
     * certificate. If encryption throws, the exception is swallowed and an empty string is
     * returned.
     */
    public String getSignedTimestamp(){
        String key = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.MineVel",
                    PackageManager.GET_SIGNATURES);
            // When the package has several signatures, each iteration overwrites key, so the last
            // one is used.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                key = Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }

        // The same derived string is passed as both constructor arguments.
        AesCipher ac = new AesCipher(key, key);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        // A fixed zone makes the timestamp independent of the device's time zone setting.
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
        String timestamp = sdf.format(date);

        String encrypted = "";

        try {
            encrypted = AesCipher.toHex(ac.encrypt(timestamp));
        } catch (Exception e) {
        }


        return encrypted;
    }

    private boolean hasReadStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestReadStoragePermission() {
        // The rationale result is discarded; the permission dialog is requested every time
        // regardless.
        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, storagePermissionRequestCode);
    }


    private boolean hasWritePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestWritePermission() {
        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, writePermissionRequestCode);
    }

    /**
     * Read is asked first and write only after read is granted; denial, or an empty result array
     * from an interrupted request, finishes the activity at either step.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == storagePermissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!hasWritePermission()) {
                    requestWritePermission();
                }
            } else {
                finish();
            }
        } else if (requestCode == writePermissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer consumes the first Back press without starting the exit countdown.
        if(drawerLayout.isDrawerOpen(GravityCompat.START)){
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        else {
            if (backPressedOnce) {
                super.onBackPressed();
                return;
            }
            backPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Tries the Play Store app link first and falls back to the web page when no app can handle
     * the market scheme.
     */
    private void openPlayStore() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException ignore) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + getPackageName())));
        }
    }

    /**
     * Passes every result to the fragment in R.id.main as an HtmlEditorFragment; if another
     * fragment or none is there, the cast or call throws, and the exception is caught and printed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            HtmlEditorFragment frag = (HtmlEditorFragment) getSupportFragmentManager().findFragmentById(R.id.main);
            frag.onActivityResult(requestCode, resultCode, data);
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }

    /**
     * Only dialog ids 0, 1 and 2 are forwarded, and the fragment in R.id.main is expected to be
     * HtmlEditorFragment when they fire.
     */
    @Override
    public void onColorSelected(int dialogId, int color) {
        if(dialogId==0 || dialogId==1 || dialogId == 2) {
            HtmlEditorFragment frag = (HtmlEditorFragment) getSupportFragmentManager().findFragmentById(R.id.main);
            frag.onColorSelected(dialogId, color);
        }
    }

}
