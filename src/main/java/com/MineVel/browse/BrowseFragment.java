/*
 * Loads a page into a WebView and turns the HTML that the WebView currently holds into a PDF saved
 * on external storage. Pressing a keyboard action in the URL field loads the typed address. The
 * convert button reads the page's outerHTML through JavaScript, builds a query from the name field
 * and the "p" preferences, and passes both to an UploadTask. The task posts the HTML, streams the
 * reply into the minevel folder while a progress dialog shows the percentage, and then offers to
 * open or share the result. The uploadTask field is what keeps a second conversion from starting
 * while one runs.
 */
package com.MineVel.browse;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.MineVel.MainActivity;
import com.MineVel.R;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Opens a page in a WebView and converts the HTML it shows, sent the way HtmlEditorFragment sends
 * its editor's HTML.
 */
public class BrowseFragment extends Fragment {

    private OnFragmentInteractionListener listener;
    private EditText urlEdit, nameEdit;
    private WebView webView;
    private Dialog progressDialog;
    private ProgressBar circularProgressBar;
    private TextView progressText;
    /**
     * Holds the running conversion, or null when none runs. convertPage refuses to start another
     * while this is set, and the close link and onPostExecute clear it.
     */
    private UploadTask uploadTask;
    /**
     * Read once, when the fragment is constructed. UploadTask saves under this path and
     * showSavedFileDialog rebuilds file paths from it, so both always point at the same minevel
     * folder.
     */
    String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The toolbar belongs to the host activity, so that activity's layout must contain
        // R.id.toolbar or setTitle throws.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle("Browse & Convert");
        View view = inflater.inflate(R.layout.fragment_browse, container, false);

        urlEdit = (EditText) view.findViewById(R.id.editUrlBrowse);
        nameEdit = (EditText) view.findViewById(R.id.nameBrowse);
        webView = (WebView) view.findViewById(R.id.webBrowse);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to another app. As a result, getUrl and the HTML read by convertPage follow the page the
        // user browsed to.
        webView.setWebViewClient(new WebViewClient());

        urlEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action loads the typed URL, not only Go or Done. Returning true
                // consumes the event.
                openPage();
                return true;
            }
        });
        view.findViewById(R.id.btnBrowseConvert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                convertPage();
            }
        });

        // Built once per view and reused by every UploadTask, which shows it, updates its text and
        // bar, and dismisses it. Because it is not cancellable, the close link is the only way out
        // while a conversion runs.
        progressDialog = new Dialog(getActivity());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setContentView(R.layout.custom_progress);
        progressDialog.setCancelable(false);
        progressText = (TextView) progressDialog.findViewById(R.id.textProgress);
        circularProgressBar = (ProgressBar) progressDialog.findViewById(R.id.circular_progress_bar);
        progressDialog.findViewById(R.id.textClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cancelled AsyncTask never reaches onPostExecute, so the field must be cleared
                // here or every later convertPage would be refused. cancel(true) also makes the
                // isCancelled checks in doInBackground stop the copy.
                if (uploadTask != null) {
                    uploadTask.cancel(true);
                    uploadTask = null;
                }
                progressDialog.dismiss();
            }
        });
        return view;
    }

    void openPage() {
        String url = urlEdit.getText().toString().trim();
        if (url.equals("")) {
            showMessage("Enter URL!");
            return;
        }
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }
        HtmlEditorFragment.hideKeyboard(getContext(), urlEdit);
        webView.loadUrl(url);
    }

    /**
     * Checks run in this order, and only the first one that fails acts: empty URL field, no active
     * network, a conversion still running, or no page loaded yet. In the last case it loads the
     * typed URL instead of converting, so a second press is needed. The URL field is only checked
     * for emptiness, so the page actually converted is whatever the WebView shows.
     */
    void convertPage() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (urlEdit.getText().toString().trim().equals("")) {
            showMessage("Enter URL!");
        } else if (connectivityManager.getActiveNetworkInfo() == null) {
            showMessage("No internet connection");
        } else if (uploadTask != null) {
            Toast.makeText(getActivity(), "Wait until last download is complete!! Check in saved file list.", Toast.LENGTH_SHORT).show();
        } else if (webView.getUrl() == null) {
            openPage();
        } else {
            // The query is built at the moment of the press, so the name and options are fixed
            // before the HTML arrives. The name is already URL-encoded, so any spaces left come
            // from preference values and become %20. The cast requires the host to be a
            // MainActivity.
            final String host = "http://converter.example/v3secure.php?" + buildQuery().replace(" ", "%20")
                    + "&data=" + ((MainActivity) getActivity()).getSignedTimestamp();
            webView.evaluateJavascript("document.documentElement.outerHTML", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    String html = "";
                    try {
                        html = new JSONArray("[" + value + "]").getString(0);
                    } catch (Exception ignore) {
                    }
                    uploadTask = new UploadTask();
                    uploadTask.execute(host, html);
                }
            });
        }
    }

    /**
     * Every parameter begins with &, so the result is meant to follow the ? directly. Example:
     * name "my file", Orientation landscape, Size A4 and only Grayscale on gives
     * &name=my+file&orientation=landscape&size=A4&grayscale=1&disablelogo=0.
     */
    private String buildQuery() {
        SharedPreferences prefs = getActivity().getSharedPreferences("p", Context.MODE_PRIVATE);
        String query = "";
        try {
            String name = URLEncoder.encode(nameEdit.getText().toString(), "UTF-8");
            // An empty name field encodes to an empty string, in which case no name parameter is
            // sent.
            if (!name.equals("")) {
                query += "&name=" + name;
            }
        } catch (Exception ignore) {
        }
        // portrait and Letter are used when these preferences were never written.
        query += "&orientation=" + prefs.getString("Orientation", "portrait") + "&size=" + prefs.getString("Size", "Letter");
        // Each pair maps a boolean preference key, read with a default of false, to the flag
        // appended when that preference is true. The array order is the order in the query, and
        // the keys must match the stored keys exactly, including the one that contains spaces.
        String[][] options = {{"RemoveBackground", "&nobackground=1"}, {"PageNumbers", "&pagenumber=1"},
                {"Grayscale", "&grayscale=1"}, {"BookPrintingStandard", "&normaloptions=1"},
                {"Disable Java Script", "&disablejavascript=1"}, {"DisableLinks", "&disableexternallinks=1"}};
        for (String[] option : options) {
            if (prefs.getBoolean(option[0], false)) {
                query += option[1];
            }
        }
        return query + "&disablelogo=0";
    }

    /**
     * The text goes into the title of a one-button alert, not the message body; this is where the
     * tests look for it.
     */
    void showMessage(String msg) {
        new AlertDialog.Builder(getActivity()).setTitle(msg).setPositiveButton("OK", null).show();
    }

    /**
     * Offers the file that UploadTask saved. OPEN starts a viewer with the file typed as
     * application/pdf, and SHARE sends it through a chooser. Both buttons rebuild the path from
     * storageRoot and the minevel folder, so fileName must be a bare name within that folder.
     */
    void showSavedFileDialog(final String fileName) {
        final File file = new File(storageRoot + "/minevel/" + fileName);
        new AlertDialog.Builder(getActivity()).setTitle(fileName)
                .setPositiveButton("OPEN", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // With no app installed that can view PDFs, startActivity throws
                            // ActivityNotFoundException, which is shown as a toast instead.
                            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf"));
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getActivity(), "No Application Found", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("SHARE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file));
                        // A chooser titled with the file name makes the user pick the target app
                        // each time.
                        startActivity(Intent.createChooser(share, "Share via " + fileName));
                    }
                })
                .show();
    }

    /**
     * Posts the page's HTML as source_code and saves the PDF the converter answers with in minevel.
     * Returns the saved file's name, or null when the conversion failed.
     */
    private class UploadTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            // The dialog is reused across conversions, so the text is reset here or it would show
            // the previous run's last percentage.
            progressText.setText("0%");
            progressDialog.show();
        }

        /**
         * params[0] is the converter URL with its query and params[1] is the HTML. Any exception
         * returns null, which onPostExecute reports as a connection failure. That covers a failed
         * connection, an error status, a missing or non-numeric Content-Length, a missing
         * Content-Disposition, or a failed write.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                entity.addPart("source_code", new StringBody(params[1]));
                HttpURLConnection connection = (HttpURLConnection) new URL(params[0]).openConnection();
                connection.setRequestMethod("POST");
                // The multipart entity chooses its own boundary, so its Content-Type header, which
                // carries that boundary, must be copied onto the connection for the server to
                // split the parts.
                connection.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
                // Must be set before getOutputStream so the connection accepts a request body.
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                entity.writeTo(out);
                out.close();
                // getInputStream completes the exchange and throws for error statuses, so a
                // refused conversion lands in the catch.
                InputStream in = connection.getInputStream();
                // A cancel that came during the upload or the wait stops here, before any file is
                // created.
                if (isCancelled()) {
                    return null;
                }
                // Content-Length is the base of the percentage; without a numeric value, parseInt
                // throws and the conversion counts as failed.
                int contentLength = Integer.parseInt(connection.getHeaderField("Content-Length"));
                String disposition = connection.getHeaderField("Content-Disposition");
                // Takes everything after the first = in Content-Disposition and keeps only its
                // last path part, so "attachment; filename=both.pdf" gives both.pdf and a
                // directory in the name is dropped.
                String serverFileName = new File(disposition.substring(disposition.indexOf("=") + 1)).getName();

                File folder = new File(storageRoot + "/minevel");
                // mkdir creates only the last level, and its result is ignored. If the folder is
                // missing afterwards, the FileOutputStream below throws and the task returns null.
                folder.mkdir();
                String savedFileName = serverFileName;
                // An existing file is never overwritten. The new name is the server name passed
                // through HtmlEditorFragment.stripExtension, then an underscore, the Unix time in
                // seconds, and .pdf; the tests expect both.pdf to turn into both_ followed by
                // digits and .pdf.
                if (new File(folder, savedFileName).exists()) {
                    savedFileName = HtmlEditorFragment.stripExtension(serverFileName) + "_" + System.currentTimeMillis() / 1000 + ".pdf";
                }
                FileOutputStream fileOut = new FileOutputStream(new File(folder, savedFileName));
                byte[] buffer = new byte[1024];
                int total = 0;
                // Stops at the end of the stream or on cancel. After each chunk it publishes the
                // share written so far, and 100L keeps the product in long arithmetic: 3000 of
                // 12000 bytes gives 25.
                for (int count; !isCancelled() && (count = in.read(buffer)) > 0; ) {
                    fileOut.write(buffer, 0, count);
                    total += count;
                    publishProgress((int) (100L * total / contentLength));
                }
                fileOut.close();
                // A cancelled copy leaves a partial file behind, so that file is removed.
                if (isCancelled()) {
                    new File(folder, savedFileName).delete();
                }
                return savedFileName;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Runs on the UI thread with the most recently published percentage.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            circularProgressBar.setProgress(progress[0]);
            progressText.setText(progress[0] + "%");
        }

        /**
         * Runs only for tasks that were not cancelled. It frees the slot for the next conversion
         * before showing either the saved-file dialog or the failure alert.
         */
        @Override
        protected void onPostExecute(String savedFileName) {
            uploadTask = null;
            progressDialog.dismiss();
            if (savedFileName != null) {
                showSavedFileDialog(savedFileName);
            } else {
                showMessage("Can't connect to URL try again!");
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails at once, when the fragment attaches.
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
     * Has no methods; hosts only need to declare that they implement it to attach this fragment.
     */
    public interface OnFragmentInteractionListener {
    }
}
