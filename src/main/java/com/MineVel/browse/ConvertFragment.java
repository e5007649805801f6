/*
 * Collects one or more page URLs, builds a query from saved conversion settings, and downloads the
 * resulting PDF into a "minevel" folder under external storage. onCreateView wires the views and
 * restores saved values. The convert button starts loading an interstitial ad and calls
 * startConversion, which joins the URLs, appends option parameters and runs a DownloadTask. The
 * task shows a reusable progress dialog and streams the response to disk with percent updates.
 * onPostExecute then picks a result dialog from the shared fields apiSuccess, failToConnect and
 * contentLength, and the isRunning flag allows only one conversion at a time.
 */
package com.MineVel.browse;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.MineVel.MainActivity;
import com.MineVel.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ConvertFragment extends Fragment {
    private String param1;
    private String param2;

    FileOutputStream outputStream;
    URL pdfUrl;
    File pdfDir;
    String pdfFileName;
    String savedFileName;
    private Button buttonConvertPdf;
    ProgressBar circularProgressBar;
    private TextView progressNumber;
    private DownloadTask downloadTask;
    Integer contentLength;
    /**
     * Bytes available on external storage, computed once in onCreateView and compared with the
     * response Content-Length before anything is written.
     */
    Long free = null;
    Dialog circularProgressDialog;

    private com.google.android.gms.ads.InterstitialAd ad;
    private SharedPreferences usageCountPrefs;
    private SharedPreferences settingsPrefs;
    SharedPreferences pref;
    String convert_name;
    private SwitchCompat mySwitch2;
    private ImageView imageview;
    private ImageView closeButton;
    String orientation;
    String size;
    Boolean backgroundRemover;
    Boolean pageNumbers;
    Boolean bookPrinting;
    Boolean disableLinks;
    Boolean disableJavaScript;
    Boolean grayScale;

    private LinearLayout dynamic;
    private EditText editUrlHidden;

    private boolean shouldCancel = false;

    private OnFragmentInteractionListener listener;
    private EditText editUrlConvert, ed1;

    /**
     * Root of external storage; every saved PDF lives in storageDir + "/minevel", and
     * showOpenDialog rebuilds the same path from the file name.
     */
    String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    boolean storagecheck = true;

    private Boolean adShowed = false;
    private Boolean adLoaded = false;
    private Boolean adAllow = true;
    Dialog dialog = null;

    /**
     * Set false by DownloadTask when the response is larger than free; onPostExecute then shows
     * the low-space message and sets it back to true.
     */
    Boolean apiSuccess = true;
    /**
     * Gates every result dialog in onPostExecute; when false, a finished task only resets the
     * progress dialog.
     */
    boolean showMsg = true;
    /**
     * Cleared at the start of each download and set by any exception in doInBackground, so a
     * previous failure never carries over to the next run.
     */
    boolean failToConnect = false;
    // true while no download is in progress
    boolean isRunning = true;
    /**
     * Follows onResume/onPause so the interstitial is shown only while the fragment is in the
     * foreground.
     */
    private boolean resumed;
    private boolean isPaused = false;

    int LIMIT = 1;
    int count = 0;

    private RelativeLayout gotoBrowse;

    /**
     * Space-separated list of all URLs (main field first, then added rows), rebuilt on every
     * startConversion and sent as one encoded url parameter.
     */
    private String listOfUrl = "";
    String preKey = "DOWNLOAD_ID";
    private Handler clickHandler = new Handler();
    private boolean clickLock;

    private String queryPrefs = "BuyIAP";
    /**
     * When true, the request asks for disablelogo=1 and onPostExecute skips the interstitial; when
     * false, disablelogo=0 is sent.
     */
    private boolean removeLogo = false;

    /**
     * Clears clickLock when posted through clickHandler.
     */
    private final Runnable resetClickLock = new Runnable() {
        @Override
        public void run() {
            clickLock = false;
        }
    };

    public ConvertFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Arguments are optional; param1 and param2 stay null when none were supplied.
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
    }

    /**
     * Passed as AdMob network extras only when consent status is NON_PERSONALIZED; "npa"="1" asks
     * the ad network for non-personalized ads.
     */
    public Bundle buildAdExtras() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The toolbar belongs to the host activity, so its layout must contain R.id.toolbar or
        // this line throws before the fragment view exists.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle("URL(S) to PDF");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_convert_frament, container, false);

        com.jalnevex.RatingPrompt.appLaunched(getActivity());

        // Three preference stores are used: "pdf" holds the success count and remembered URLs, and
        // "p" holds the conversion settings that startConversion reads back.
        pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        usageCountPrefs = getActivity().getSharedPreferences("pdf", Context.MODE_PRIVATE);
        settingsPrefs = getActivity().getSharedPreferences("p", Context.MODE_PRIVATE);

        mySwitch2 = (SwitchCompat) view.findViewById(R.id.switchRemoveBg);
        //restore the saved desktop view state
        mySwitch2.setChecked(settingsPrefs.getBoolean("desktopview", true));

        //attach a listener to check for changes in state
        mySwitch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    // commit() writes synchronously, so the next startConversion always sees the
                    // current switch state.
                    settingsPrefs.edit().putBoolean("desktopview", true).commit();

                } else {
                    settingsPrefs.edit().putBoolean("desktopview", false).commit();
                }

            }

        });

        // Built once per view and reused by every DownloadTask; the transparent background and
        // missing title leave only the custom_progress layout visible.
        circularProgressDialog = new Dialog(getActivity());
        circularProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        circularProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        circularProgressDialog.setContentView(R.layout.custom_progress);

        imageview = (ImageView) circularProgressDialog.findViewById(R.id.imageUpload);
        closeButton = (ImageView) circularProgressDialog.findViewById(R.id.textClose);
        progressNumber = (TextView) circularProgressDialog.findViewById(R.id.textProgress);
        circularProgressBar = (ProgressBar) circularProgressDialog.findViewById(R.id.circular_progress_bar);

        // Back presses are consumed, so the dialog can only be closed by the close button, which
        // also cancels the running task.
        circularProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });

        ed1 = (EditText) view.findViewById(R.id.nameConvert);
        // An empty stored name leaves the field untouched, and startConversion then sends no name
        // parameter.
        convert_name = settingsPrefs.getString("nameConvert", "");
        if (!convert_name.equals("")) {
            ed1.setText(convert_name.toString());
        }

        ed1.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                String text = arg0.toString();
                // Saved on every edit, so the name in preferences always matches the field when a
                // conversion starts.
                settingsPrefs.edit().putString("nameConvert", text).commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });


        editUrlConvert = (EditText) view.findViewById(R.id.editUrlConvert);
        buttonConvertPdf = (Button) view.findViewById(R.id.btnConvert);
        ImageButton btnAddmore = (ImageButton) view.findViewById(R.id.btnAddMore);
        dynamic = (LinearLayout) view.findViewById(R.id.layoutDynamic);

        editUrlConvert.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                String editUrlConvertText = arg0.toString();
                // Spaces are removed as the user types, e.g. "a b.com" becomes "ab.com". setText
                // fires this watcher again, but the second pass finds no spaces and stops; the
                // cursor is then moved to the end.
                String withoutSpaceText = editUrlConvertText.replaceAll(" ", "");
                if (arg0.toString().equals(withoutSpaceText)) {

                } else {
                    editUrlConvert.setText(withoutSpaceText);
                    editUrlConvert.setSelection(withoutSpaceText.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        final android.widget.ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollConvert);


        btnAddmore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = getActivity().getLayoutInflater();

                // Each press inflates one more hidden row into dynamic. editUrlHidden only keeps
                // the newest row, so startConversion reads every row through dynamic's children
                // instead.
                final View newRow = inflater.inflate(R.layout.hidden, dynamic, false);

                ImageView imageRemove = (ImageView) newRow.findViewById(R.id.imageRemove);
                editUrlHidden = (EditText) newRow.findViewById(R.id.editUrlHidden);

                imageRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ViewGroup) newRow.getParent()).removeView(newRow);
                    }
                });

                dynamic.addView(newRow);
            }


        });


        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());

        // Available space is free blocks times block size. The pre-18 branch casts to long before
        // multiplying to avoid int overflow, e.g. 100000 blocks × 4096 bytes = 409600000.
        if (Build.VERSION.SDK_INT >= 18)
            free = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        else
            free = (long) stat.getAvailableBlocks() * stat.getBlockSize();

        //Action on convert button click
        buttonConvertPdf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String shared = editUrlConvert.getText().toString();
                // The main URL is remembered as "first_url" before converting, so the field is
                // refilled the next time the view is created.
                usageCountPrefs.edit().putString("first_url", shared).commit();

                // A new interstitial is created and loaded on every click. Loading runs
                // asynchronously, and onPostExecute shows the ad only if it has finished loading
                // by then.
                ad = new com.google.android.gms.ads.InterstitialAd(getActivity());
                ad.setAdUnitId(getString(R.string.inters_ad_unit_id));

                ConsentInformation consentInformation = ConsentInformation.getInstance(getActivity());
                if (consentInformation.getConsentStatus() ==
                        ConsentStatus.NON_PERSONALIZED) {
                    ad.loadAd(new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, buildAdExtras())
                            .build());
                } else {
                    ad.loadAd(new AdRequest.Builder().build());
                }

                // The conversion starts at once and does not wait for the ad to load.
                startConversion();
            }

        });

        //for cancelling downloading on  (x) button
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // cancel(true) interrupts the task, and the read loop then deletes the partial
                // file. Because a cancelled AsyncTask never reaches onPostExecute, isRunning must
                // be restored here, or every later conversion would be refused.
                if (downloadTask != null) {
                    if (!downloadTask.isCancelled()) {
                        downloadTask.cancel(true);
                        circularProgressBar.setProgress(0);
                        if (!getActivity().isFinishing()) {
                            circularProgressDialog.dismiss();
                        }
                        isRunning = true;
                    }
                    downloadTask = null;
                }
            }
        });


        // A non-empty "share_url" takes priority over the remembered "first_url"; if both are
        // empty, the field stays blank.
        if (!usageCountPrefs.getString("share_url", "").equals(""))
            editUrlConvert.setText(usageCountPrefs.getString("share_url", ""));
        else if (!usageCountPrefs.getString("first_url", "").equals(""))
            editUrlConvert.setText(usageCountPrefs.getString("first_url", ""));

        gotoBrowse = (RelativeLayout) view.findViewById(R.id.gotobrowseLayout);
        // Switches to the browse screen through MainActivity.selectItem, the same path the options
        // menu and the retry dialog use.
        gotoBrowse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).selectItem(R.id.browse_convert, null);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; otherwise attaching
        // fails with a RuntimeException.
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
        listener = null;
    }

    /**
     * An empty interface whose only use is the type check in onAttach.
     */
    public interface OnFragmentInteractionListener {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.convert_filter, menu);
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate() gives this menu its own drawable state, so the tint does not change
                // other places that share the same icon resource.
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.colorIcon), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item id is passed to MainActivity.selectItem; unhandled ids fall through to
        // the default handling.
        int id = item.getItemId();

        if (id == R.id.setting_convert) {
            new SettingsFragment();
            ((MainActivity) getActivity()).selectItem(R.id.setting_convert, null);
        } else if (id == R.id.download_convert) {
            new DownloadsFragment();
            ((MainActivity) getActivity()).selectItem(R.id.download_convert, null);
        } else if (id == R.id.browse_convert) {
            new BrowseFragment();
            ((MainActivity) getActivity()).selectItem(R.id.browse_convert, null);
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Cuts at the last dot only when it is past the first character. For example, "page.pdf" gives
     * "page", "a.b.pdf" gives "a.b", and ".pdf" or "page" come back unchanged. DownloadTask uses
     * it to build timestamped names.
     */
    public static String stripExtension(String str) {
        // Handle null case specially.

        if (str == null)
            return null;

        // Get position of last '.'.

        int pos = str.lastIndexOf(".");

        // If there is a '.' after the first character, return the string up to it.

        if (pos > 0)
            return str.substring(0, pos);


        // Otherwise return the string as is.

        return str;

    }

    /**
     * Treats any non-null active network info as available; its connection state is not checked.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    //For api response message displaying
    void showMessage(String msg) {

        // A title-only alert with an OK button. Showing and dismissing are skipped while the
        // activity is finishing, so no dialog is attached to a closing window.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(msg);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (!getActivity().isFinishing()) {
                    dialog.dismiss();
                }
            }
        });

        if (!getActivity().isFinishing()) {
            builder.show();
        }
    }

    /**
     * OK dismisses the dialog and moves to the browse screen; Cancel only dismisses it.
     */
    void showRetryDialog(String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(msg);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (!getActivity().isFinishing()) {
                    dialog.dismiss();
                }

                ((MainActivity) getActivity()).selectItem(R.id.browse_convert, null);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (!getActivity().isFinishing()) {
                    dialog.dismiss();
                }
            }
        });

        if (!getActivity().isFinishing()) {
            builder.show();
        }
    }

    /**
     * msg is both the dialog title and the saved file name, which is resolved under
     * storageDir/minevel. OPEN sends ACTION_VIEW with the PDF MIME type. If no app can handle it,
     * a second dialog offers a store page for a PDF viewer. SHARE sends the file through an
     * ACTION_SEND chooser.
     */
    void showOpenDialog(final String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(msg);

        builder.setPositiveButton("OPEN", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                File pdfFile = new File(storageDir + "/minevel/" + msg);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.fromFile(pdfFile);
                intent.setDataAndType(uri, "application/pdf");

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("No Application Found");
                    builder.setMessage("Download one from Android Market?");
                    builder.setPositiveButton("Yes, Please",
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                    marketIntent.setData(Uri.parse("market://details?id=com.adobe.reader"));
                                    startActivity(marketIntent);
                                }
                            });
                    builder.setNegativeButton("No, Thanks", null);

                    if (!getActivity().isFinishing()) {
                        builder.create().show();
                    }
                }

                if (!getActivity().isFinishing()) {
                    dialog.dismiss();
                }
            }
        });

        builder.setNegativeButton("SHARE", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                try {
                    File pdfFile = new File(storageDir + "/minevel/" + msg);
                    Uri path = Uri.parse("file://" + pdfFile);
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("application/pdf");
                    emailIntent.putExtra(Intent.EXTRA_STREAM, path);
                    startActivity(Intent.createChooser(emailIntent, "Share via " + msg));
                } catch (Exception e) {

                }

                if (!getActivity().isFinishing()) {
                    dialog.dismiss();
                }
            }
        });

        if (!getActivity().isFinishing()) {
            builder.show();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A task that has not finished is cancelled so it does not keep writing after the fragment
        // is gone, and the dialog is dismissed so it does not outlive the fragment.
        if (downloadTask != null) {
            if (downloadTask.getStatus() != AsyncTask.Status.FINISHED)
                downloadTask.cancel(true);
        }

        if (circularProgressDialog != null) {
            circularProgressDialog.dismiss();
        }
    }


    /**
     * Takes the request URL, publishes percent progress as Integer values, and always returns
     * null. Its outcome reaches onPostExecute only through the fragment fields apiSuccess,
     * failToConnect, contentLength, pdfDir and savedFileName.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... sUrl) {
            failToConnect = false;

            try {
                pdfUrl = new URL(sUrl[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) pdfUrl.openConnection();
                InputStream inputStream = urlConnection.getInputStream();
                // Cancellation is checked after the connection opens, so a cancel during connect
                // writes nothing.
                if (isCancelled()) return null;
                // A missing or non-numeric Content-Length makes parseInt throw, which the catch
                // below records as failToConnect.
                contentLength = Integer.parseInt(urlConnection.getHeaderField("Content-Length"));

                if (contentLength < free) {
                    // The file name is the text after the first '=' in Content-Disposition, e.g.
                    // "attachment; filename=page.pdf" gives "page.pdf".
                    pdfFileName = urlConnection.getHeaderField("Content-Disposition");
                    int i = pdfFileName.indexOf("=");
                    pdfFileName = pdfFileName.substring(i + 1, pdfFileName.length());

                    String filename = storageDir + "/minevel";

                    pdfDir = new File(filename);
                    // mkdir creates only the last folder level; storageDir itself must already
                    // exist.
                    if (!pdfDir.isDirectory()) {
                        pdfDir.mkdir();
                    }

                    savedFileName = pdfFileName;
                    File file = new File(filename, savedFileName);
                    // An existing file is never overwritten. The new name gets the current time in
                    // seconds, e.g. "page.pdf" at 1000 s becomes "page_1000.pdf".
                    if (file.exists()) {
                        long timestamp = System.currentTimeMillis() / 1000;
                        savedFileName = stripExtension(pdfFileName) + "_" + Long.toString(timestamp) + ".pdf";
                        file = new File(filename, savedFileName);
                    }
                    // Names from the header that resolve outside pdfDir, e.g. "../x.pdf", are
                    // refused. The IOException is then handled like any connection failure.
                    if (!file.getCanonicalPath().startsWith(pdfDir.getCanonicalPath() + File.separator)) {
                        throw new IOException("Invalid file name");
                    }
                    outputStream = new FileOutputStream(file);
                    int read;
                    int totalBytes = 0;
                    byte[] bytes = new byte[1024];
                    // The file is copied in 1 KB chunks until a cancel or a read of zero or fewer
                    // bytes. Progress is computed in long to avoid overflow: 512000 of 2048000
                    // bytes gives 25.
                    while (!isCancelled() && (read = inputStream.read(bytes)) > 0) {
                        outputStream.write(bytes, 0, read);
                        totalBytes += read;
                        publishProgress((int) (totalBytes * 100L / contentLength));
                    }
                    outputStream.close();
                    // A cancelled download leaves no partial file behind.
                    if (isCancelled()) file.delete();
                } else {
                    apiSuccess = false;
                }
            } catch (Exception e) {
                // The dialog is dismissed here on failure, so onPostExecute sees it is not showing
                // and takes the retry branch instead of the success branch.
                failToConnect = true;
                if (!getActivity().isFinishing()) {
                    circularProgressDialog.dismiss();
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!getActivity().isFinishing()) {
                circularProgressDialog.show();
            }
            isRunning = false;
            circularProgressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The label shows the value the bar actually holds after setProgress, rather than the
            // raw published number.
            circularProgressBar.setProgress(progress[0]);
            int i = circularProgressBar.getProgress();
            progressNumber.setText(i + "%");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                isRunning = true;
                if (apiSuccess) {
                    if (circularProgressDialog.isShowing()) {
                        circularProgressBar.setProgress(0);
                        if (!getActivity().isFinishing()) {
                            circularProgressDialog.dismiss();
                        }
                        if (contentLength == -1) {
                            if (showMsg) {
                                new Bundle().putString("msg", "Server Down!!");
                                showMessage("Server Down!!");
                            }
                        } else {
                            if (showMsg) {
                                // The ad appears only when the logo is not removed, the fragment
                                // is resumed, and the interstitial finished loading in time.
                                if (!removeLogo && resumed && ad.isLoaded())
                                    ad.show();
                                Bundle params = new Bundle();
                                params.putString("msg1", pdfDir.toString());
                                params.putString("msg2", Integer.toString(contentLength));
                                params.putString("msg3", savedFileName);
                                // Counts successful conversions in the "pdf" preferences.
                                int count = usageCountPrefs.getInt("count", 0);
                                usageCountPrefs.edit().putInt("count", count + 1).commit();
                                showOpenDialog(savedFileName);

                                // "first_url" is written only if it is still empty, so an earlier
                                // remembered URL is kept.
                                if (usageCountPrefs.getString("first_url", "").equals(""))
                                    usageCountPrefs.edit().putString("first_url", editUrlConvert.getText().toString()).commit();
                            }
                        }

                    } else if (showMsg && failToConnect) {
                        new Bundle().putString("msg", "Can't connect to URL try again!");
                        showRetryDialog("Can't generate PDF using this method ! Try Browse & Convert method.");
                    } else {
                        circularProgressBar.setProgress(0);
                        circularProgressBar.setProgress(0);
                        if (!getActivity().isFinishing()) {
                            circularProgressDialog.dismiss();
                        }
                    }
                } else {
                    if (circularProgressDialog.isShowing()) {
                        circularProgressBar.setProgress(0);
                        if (!getActivity().isFinishing()) {
                            circularProgressDialog.dismiss();
                        }
                    }
                    if (showMsg) {
                        new Bundle().putString("msg", "Less space in Device !!");
                        showMessage("Less space in Device !!");
                        // apiSuccess is restored only after the low-space message is shown, so the
                        // next run starts from success.
                        apiSuccess = true;
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rebuilt from empty on every conversion, so options from an earlier run never leak into the
     * next request.
     */
    String queryParams;

    /**
     * Joins the URLs, checks the preconditions and starts one DownloadTask. The main field is
     * trimmed and spaces are removed. Each added row is appended after one space, exactly as
     * typed, so an empty row still adds a space. For example, "a.com" plus a row "b.com" gives
     * "a.com b.com".
     */
    void startConversion() {
        progressNumber.setText("0%");
        int urlCount = dynamic.getChildCount();
        listOfUrl = editUrlConvert.getText().toString();
        listOfUrl = listOfUrl.trim();
        listOfUrl = listOfUrl.toString().replaceAll(" ", "");
        for (int k = 0; k < urlCount; k++) {
            EditText txt = (EditText) dynamic.getChildAt(k).findViewById(R.id.editUrlHidden);
            String newUrl = txt.getText().toString();
            listOfUrl = listOfUrl + " " + newUrl;
        }
        // Hiding the keyboard is best effort; with no focused view, the failure is ignored.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
        // While a task runs, a toast is shown and nothing new starts.
        if (isRunning) {

            if (isNetworkAvailable()) {

                // Only the main field is checked, so URLs in added rows alone are not enough to
                // start.
                if (!editUrlConvert.getText().toString().equals("")) {

                    queryParams = "";

                    //For settings
                    if (settingsPrefs.getBoolean("desktopview", true)) {
                        queryParams += "&desktopview=1";

                    } else {
                        queryParams += "&desktopview=0";

                    }

                    //To get Convert name
                    convert_name = settingsPrefs.getString("nameConvert", "");

                    try {
                        // The name is sent UTF-8 URL-encoded, e.g. "My Page" becomes "My+Page". If
                        // encoding fails, the raw name is kept.
                        convert_name = URLEncoder.encode(convert_name, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }

                    if (convert_name != null && !convert_name.equals("")) {
                        queryParams += "&name=" + convert_name;
                    }

                    //To get orientation of pdf
                    orientation = settingsPrefs.getString("Orientation", "portrait");
                    if (orientation != null) {
                        queryParams += "&orientation=" + orientation;
                    }

                    //To get size of pdf
                    size = settingsPrefs.getString("Size", "Letter");
                    if (size != null) {
                        queryParams += "&size=" + size;
                    }

                    //To get background removal option from user
                    backgroundRemover = settingsPrefs.getBoolean("RemoveBackground", false);
                    if (backgroundRemover == true) {
                        queryParams += "&nobackground=1";
                    }

                    //To get page numbers option
                    pageNumbers = settingsPrefs.getBoolean("PageNumbers", false);
                    if (pageNumbers == true) {
                        queryParams += "&pagenumber=1";
                    }

                    //To get GrayScale option
                    grayScale = settingsPrefs.getBoolean("Grayscale", false);
                    if (grayScale == true) {
                        queryParams += "&grayscale=1";
                    }

                    //to get book printing standards
                    bookPrinting = settingsPrefs.getBoolean("BookPrintingStandard", false);
                    if (bookPrinting == true) {
                        queryParams += "&normaloptions=1";
                    }

                    //To get JavaScript option from user
                    disableJavaScript = settingsPrefs.getBoolean("Disable Java Script", false);
                    if (disableJavaScript == true) {
                        queryParams += "&disablejavascript=1";
                    }

                    //To get Links option from user
                    disableLinks = settingsPrefs.getBoolean("DisableLinks", false);
                    if (disableLinks == true) {
                        queryParams += "&disableexternallinks=1";
                    }

                    if (removeLogo) {
                        queryParams += "&disablelogo=1";
                    } else {
                        queryParams += "&disablelogo=0";
                    }

                    // A fresh task is created on every start because an AsyncTask instance can
                    // only be executed once.
                    downloadTask = new DownloadTask();

                    // The value from MainActivity.getSignedTimestamp is sent unchanged as the data
                    // parameter.
                    String data = ((MainActivity) getActivity()).getSignedTimestamp();
                    try {
                        // URLEncoder turns the separating spaces into "+", e.g. "a.com b.com"
                        // becomes "a.com+b.com". Spaces left in settings values become "%20". The
                        // result looks like
                        // "?url=…&desktopview=1&orientation=portrait&size=Letter&disablelogo=0&data=…".
                        String URL = "http://converter.example/v3url.php?url=" + URLEncoder.encode(listOfUrl, "UTF-8") + queryParams.replace(" ", "%20") + "&data=" + data;
                        downloadTask.execute(URL);
                    } catch (Exception e) {

                    }

                } else {

                    Bundle params = new Bundle();
                    params.putString("msg", "Enter URL!");
                    showMessage("Enter URL!");
                }

            } else {

                Bundle params = new Bundle();
                params.putString("msg", "No internet connection");
                showMessage("No internet connection");

            }
        } else {
            Toast.makeText(getActivity(), "Wait until last download is complete!! Check in saved file list.", Toast.LENGTH_SHORT).show();
        }
    }
}
