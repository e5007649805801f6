/*
 * Runs a rich-text HTML editor screen that turns the user's document into a PDF through a remote
 * conversion service. The editor's HTML and the document name are persisted in the "p"
 * preferences, restored when the view is built and mirrored in htmlContent by a text-change
 * listener. startConversion builds a query from the same preferences and runs PdfDownloadTask,
 * which posts the HTML, streams the returned file into the "minevel" folder and reports progress
 * to a dialog. The idle flag allows only one conversion at a time. ImageEncodeTask turns a picked
 * image into an inline base64 img tag and pastes it into the editor.
 */
package com.MineVel.browse;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.MineVel.MainActivity;
import com.MineVel.R;
import com.MineVel.utils.EditorExtend;
import com.MineVel.utils.InsertLinkDialog;
import com.MineVel.utils.InsertTableDialog;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.jkcarino.rtexteditorview.RTextEditorButton;
import com.jkcarino.rtexteditorview.RTextEditorToolbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

/**
 * Also receives color picker results; onColorSelected routes them by the dialog id set when each
 * picker is built.
 */
public class HtmlEditorFragment extends Fragment implements com.jaredrummler.android.colorpicker.ColorPickerDialogListener {

    /**
     * Request code for the image chooser started by the insert-image button; onActivityResult acts
     * only on results carrying it.
     */
    private static final int RESULT_LOAD_IMAGE = 1;
    /**
     * Query string rebuilt from scratch by each startConversion call; every parameter is appended
     * with a leading "&".
     */
    String query;

    private TextView progressText;

    Dialog progressDialog;
    /**
     * Base path for downloads; uploadHtml saves into its "minevel" subfolder and
     * showSavedFileDialog reopens files from the same place.
     */
    String storageRoot = Environment.getExternalStorageDirectory()
            .getAbsolutePath();
    File saveFolder;
    String serverFileName, savedFileName;

    /**
     * Stream of the file being written by the current download; uploadHtml opens and closes it on
     * the background thread.
     */
    FileOutputStream outputStream;

    /**
     * Bytes available on external storage, measured once in onCreateView and compared against the
     * server's Content-Length before writing.
     */
    long freeSpace;
    String freeSpaceText;
    /**
     * Size the server declares for the PDF; it is also the divisor for the progress percentage,
     * and handleResult treats -1 as the server being down.
     */
    Integer contentLength;
    /**
     * Set false when the PDF would not fit in freeSpace; handleResult shows the low-space message
     * and sets it back to true so the next conversion starts clean.
     */
    Boolean serverOk = true;
    /**
     * Gates every message handleResult shows after a conversion.
     */
    boolean notify = true;
    /**
     * Set by uploadHtml when any exception aborts the transfer; handleResult uses it to choose the
     * connection error message.
     */
    boolean connectionFailed = false;
    /**
     * True when no conversion is running; onPreExecute clears it, and handleResult or the dialog's
     * close button restore it, so startConversion refuses to start a second task meanwhile.
     */
    boolean idle = true;

    ProgressBar circularProgressBar;

    ImageView undoButton, redoButton, saveButton;
    private ImageView uploadImage, closeButton, browseImageButton;
    String encodedName;
    /**
     * Latest editor HTML as reported by the text-change listener; saveDocument persists it and the
     * copy and share actions read it.
     */
    String htmlContent = "";
    String docName = "";

    SharedPreferences.Editor prefsEditor;
    EditText nameEdit;
    Snackbar snackbar = null;
    /**
     * Filled from preferences in startConversion; each true flag adds one parameter to the query.
     */
    Boolean removeBackground, pageNumbers, bookStandard, disableLinks, grayscale, disableJavaScript;
    String orientation, paperSize;
    private String param1;
    private String param2;

    /**
     * Running conversion, kept so the close button and onDestroy can cancel it.
     */
    private PdfDownloadTask pdfTask;
    private ImageEncodeTask imageTask;

    private ProgressBar browseProgress;

    private EditorExtend editorView;
    private RelativeLayout rootLayout;
    private InterstitialAd interstitialAd;
    /**
     * True between onResume and onPause; an interstitial is shown after a conversion only while
     * the screen is visible.
     */
    private boolean visible;
    /**
     * Sent as disablelogo=1 or 0 in every query and, when false, allows the interstitial after a
     * finished conversion.
     */
    private boolean logoDisabled = false;
    /**
     * Tracks whether the editor is in source view, so the code button can switch its background
     * between the two states.
     */
    private Boolean codeViewOn = false;
    /**
     * Passed to each InsertTableDialog; the chosen column and row counts go straight to the
     * editor.
     */
    private final InsertTableDialog.OnTableInsertListener tableListener = new InsertTableDialog.OnTableInsertListener() {
        @Override
        public void onTableInserted(int columnCount, int rowCount) {
            editorView.insertTable(columnCount, rowCount);
        }
    };
    /**
     * Passed to each InsertLinkDialog; the chosen title and URL are inserted into the editor.
     */
    private final InsertLinkDialog.OnLinkInsertListener linkListener = new InsertLinkDialog.OnLinkInsertListener() {
        @Override
        public void onLinkInserted(String title, String url) {
            editorView.insertLink(title, url);
        }
    };

    public HtmlEditorFragment() {
        // Required empty public constructor
    }

    /**
     * Returns the name without its last extension: "report.pdf" gives "report" and "a.b.pdf" gives
     * "a.b", while ".hidden" is returned unchanged because a dot at index 0 is not treated as an
     * extension.
     */
    public static String stripExtension(String str) {
        // Handle null case specially.
        if (str == null)
            return null;

        // Get position of last '.'.
        int pos = str.lastIndexOf(".");

        // If there wasn't any '.' just return the string as is.
        if (pos <= 0)
            return str;

        // Otherwise return the string, up to the dot.
        return str.substring(0, pos);
    }

    /**
     * Formats a byte count with SI (1000) or binary (1024) units. For 1500000 with SI units, exp
     * is 2, the prefix is "M" and the result is "1.5 MB"; for 2048 in binary units, exp is 1 and
     * the result is "2.0 KiB". Values below one unit are returned as plain bytes.
     */
    public static String formatFileSize(long size, boolean useSiUnits) {
        int unit = useSiUnits ? 1000 : 1024;
        if (size < unit) return size + " B";
        // Number of whole units the size spans, found as the logarithm in base unit and truncated;
        // it indexes the prefix string starting from 1.
        int exp = (int) (Math.log(size) / Math.log(unit));
        // The binary variant uses "K" instead of "k" and appends "i", giving KiB, MiB and so on.
        String pre = (useSiUnits ? "kMGTPE" : "KMGTPE").charAt(exp - 1)
                + (useSiUnits ? "" : "i");
        return String.format("%.1f %sB", size / Math.pow(unit, exp), pre);

    }

    /**
     * Helper method to force the keyboard to be hidden.
     *
     * @param context The context that the view is bound to.
     * @param view    A view currently bound to the input method.
     */
    public static void hideKeyboard(Context context, View view) {
        // Without a context there is no input method service to ask.
        if (context == null) return;

        try {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // A view that is not attached to a window has no token, and hiding is skipped in that
            // case.
            if (imm != null && view.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // this fragment contributes an options menu
        setHasOptionsMenu(true);
        // Optional arguments; both stay null when the fragment is created without a bundle.
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
    }

    /**
     * Network extras attached to every ad request made while the consent status is
     * NON_PERSONALIZED.
     */
    public Bundle createAdExtras() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");

        return extras;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view;

        // The toolbar belongs to the hosting activity, so this relies on the activity's layout
        // being inflated before this view.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle("HTML To PDF");

        view = inflater.inflate(R.layout.fragment_html_frament, container, false);
        rootLayout = view.findViewById(R.id.rootlayout);

        browseProgress = view.findViewById(R.id.progressBarBrowser);

        editorView = view.findViewById(R.id.editor_view);

        RTextEditorToolbar rTextEditorToolbar = view.findViewById(R.id.editor_toolbar);
        // Binds the formatting toolbar's buttons to this editor instance.
        rTextEditorToolbar.setEditorView(editorView);

        // Same preferences file startConversion reads conversion settings from; the editor is kept
        // for saveDocument.
        SharedPreferences prefs = getContext().getSharedPreferences("p", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        undoButton = view.findViewById(R.id.undo);
        redoButton = view.findViewById(R.id.redo);
        saveButton = view.findViewById(R.id.save);
        undoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editorView.undo();
            }
        });
        redoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editorView.redo();
            }
        });
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDocument();
            }
        });

        File path = Environment.getExternalStorageDirectory();
        StatFs fsi = new StatFs(path.getAbsolutePath());
        // Casting the block count to long before multiplying keeps the product of two ints from
        // overflowing on large volumes.
        freeSpace = (long) fsi.getAvailableBlocks() * fsi.getBlockSize();
        freeSpaceText = formatFileSize(freeSpace, true);

        nameEdit = view.findViewById(R.id.nameConvert);

        // Borderless dialog with a circular bar and a percentage text; PdfDownloadTask shows it,
        // updates it and dismisses it.
        progressDialog = new Dialog(getActivity());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        progressDialog.setContentView(R.layout.custom_progress);
        uploadImage = progressDialog.findViewById(R.id.imageUpload);
        progressText = progressDialog.findViewById(R.id.textProgress);
        closeButton = progressDialog.findViewById(R.id.textClose);
        circularProgressBar = progressDialog.findViewById(R.id.circular_progress_bar);
        browseImageButton = view.findViewById(R.id.imageBrowseConvert);

        // Restores the name last stored by saveDocument.
        docName = prefs.getString("nameConvert", "");

        if (docName == null) docName = "";
        nameEdit.setText(docName);

        htmlContent = prefs.getString("maindata", "");

        if (htmlContent == null) htmlContent = "";

        // Converts line breaks in the stored content to br tags so text saved with plain newlines
        // keeps its line structure in the editor.
        htmlContent = htmlContent.replaceAll("(\r\n|\n)", "<br />");

        // The JavaScript bridge and the editor page are set up before setHtml, so the restored
        // content goes into a loaded editor.
        editorView.enableJavaScriptBridge();
        editorView.loadEditor();
        editorView.setHtml(htmlContent);

        editorView.setOnTextChangeListener(new com.jkcarino.rtexteditorview.RTextEditorView.OnTextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                // The editor reports an empty paragraph with a single br when it has no content;
                // that value is stored as an empty string so the copy and share actions see an
                // empty document. Null leaves htmlContent unchanged.
                if (text != null && !text.equals("<p><br></p>")) {
                    htmlContent = text;
                } else if (text != null) {
                    htmlContent = "";
                }
            }
        });


        // Consumes the back key so the progress dialog can only be closed through its close button
        // or by the task.
        progressDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Disable Back key button press
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        // Cancels a running download from the progress dialog.
        closeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (pdfTask != null) {
                    if (!pdfTask.isCancelled()) {
                        // cancel(true) interrupts the background thread; the copy loop in
                        // uploadHtml also checks isCancelled, stops and deletes the partial file.
                        // A cancelled AsyncTask does not run onPostExecute, so the progress reset
                        // and idle flag are handled here instead of in handleResult.
                        pdfTask.cancel(true);
                        circularProgressBar.setProgress(0);
                        if (!getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }
                        idle = true;
                    }
                    pdfTask = null;
                }
            }
        });

        final RTextEditorButton codeBtn = view.findViewById(R.id.editor_code);
        codeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the editor between formatted and source view, and hides the keyboard so
                // the new view is not covered.
                editorView.toggleCodeView();
                editorView.clearFocus();
                hideKeyboard(getContext(), rootLayout);

                // Darker background marks source view as active; white marks the formatted view.
                if (!codeViewOn) {
                    codeViewOn = true;
                    codeBtn.setBackgroundColor(Color.parseColor("#E2E2E2"));
                } else {
                    codeViewOn = false;
                    codeBtn.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }

            }
        });

        final RTextEditorButton txtFrColor = view.findViewById(R.id.text_fore_color);
        txtFrColor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog id 0 tells onColorSelected to apply the color as the text color.
                com.jaredrummler.android.colorpicker.ColorPickerDialog.newBuilder()
                        .setDialogId(0)
                        .setDialogTitle(R.string.dialog_title_text_color)
                        .setShowAlphaSlider(false)
                        .setShowColorShades(true)
                        .show(getActivity());

                hideKeyboard(getContext(), rootLayout);
            }
        });
        final RTextEditorButton txtBkColor = view.findViewById(R.id.text_back_color);
        txtBkColor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog id 1 tells onColorSelected to apply the color as the text background.
                com.jaredrummler.android.colorpicker.ColorPickerDialog.newBuilder()
                        .setDialogId(1)
                        .setDialogTitle(R.string.dialog_title_text_back_color)
                        .setShowAlphaSlider(false)
                        .setShowColorShades(true)
                        .show(getActivity());

                hideKeyboard(getContext(), rootLayout);
            }
        });
        final RTextEditorButton insertTableBtn = view.findViewById(R.id.insert_table);
        insertTableBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog reports the chosen size through tableListener.
                InsertTableDialog dialog = InsertTableDialog.newInstance();
                dialog.setListener(tableListener);
                dialog.show(getFragmentManager(), "insert-table-dialog");
            }
        });

        final RTextEditorButton insertLinkBtn = view.findViewById(R.id.insert_link);
        insertLinkBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prepare initial input from selected text/WebView
                // Check if WebView has the currently selected text
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // On KitKat and later the current WebView selection is read first so the link
                    // dialog can open with it as initial text; older versions open the dialog
                    // empty.
                    editorView.evaluateJavascript(
                            "(function(){" +
                                    "return window.getSelection().toString()" +
                                    "})()",
                            new ValueCallback() {
                                public void onReceiveValue(Object s) {
                                    // Strip the quotes around the returned JavaScript string
                                    String input = (String) s;
                                    // evaluateJavascript returns the value as a quoted JSON
                                    // string, so "\"abc\"" becomes "abc"; strings shorter than two
                                    // characters are used as they are.
                                    if (input.length() >= 2 && input.charAt(0) == '"' && input.charAt(input.length() - 1) == '"') {
                                        input = input.substring(1, input.length() - 1);
                                    }
                                    // Create and show the dialog to insert a link
                                    InsertLinkDialog dialog = InsertLinkDialog.newInstance(input);
                                    dialog.setListener(linkListener);
                                    dialog.show(getFragmentManager(), "insert-link-dialog");
                                }
                            });
                } else {
                    // Create and show the dialog to insert a link
                    InsertLinkDialog dialog = InsertLinkDialog.newInstance("");
                    dialog.setListener(linkListener);
                    dialog.show(getFragmentManager(), "insert-link-dialog");
                }
            }
        });

        final RTextEditorButton insertImageBtn = view.findViewById(R.id.insert_image);
        insertImageBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setType("image/*");
                i.setAction(Intent.ACTION_GET_CONTENT);
                // The chooser is started through the activity with RESULT_LOAD_IMAGE;
                // onActivityResult below handles a result that carries this request code.
                getActivity().startActivityForResult(Intent.createChooser(i, "Select an image"), RESULT_LOAD_IMAGE);

                hideKeyboard(getContext(), rootLayout);
            }
        });


        // One interstitial instance is reused for the fragment's whole view lifetime; the consent
        // status read here also decides the extras for every later reload.
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getString(R.string.inters_ad_unit_id));
        final ConsentStatus status = ConsentInformation.getInstance(getActivity()).getConsentStatus();
        // With NON_PERSONALIZED consent the request carries the extras from createAdExtras; any
        // other status sends a plain request.
        if (status == ConsentStatus.NON_PERSONALIZED) {
            interstitialAd.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, createAdExtras()).build());
        } else {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdClosed() {
                // After an ad is closed the next one is requested at once, with the same consent
                // rule, so one can be ready for the next finished conversion.
                if (status == ConsentStatus.NON_PERSONALIZED) {
                    interstitialAd.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, createAdExtras()).build());
                } else {
                    interstitialAd.loadAd(new AdRequest.Builder().build());
                }
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }
        });

        browseImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests a new ad if none is ready; the conversion starts right away either way
                // and does not wait for the ad.
                if (!interstitialAd.isLoaded()) {
                    if (status == ConsentStatus.NON_PERSONALIZED) {
                        interstitialAd.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, createAdExtras()).build());
                    } else {
                        interstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                }

                startConversion();
            }
        });

        return view;
    }

    /**
     * Stores the current HTML and the name field under the keys onCreateView reads back, then
     * shows a confirmation.
     */
    public void saveDocument() {

        if (htmlContent == null) htmlContent = "";

        // commit writes synchronously, so the stored values are in place before the snackbar
        // appears; a null htmlContent is stored as an empty string.
        prefsEditor.putString("maindata", htmlContent).commit();

        docName = nameEdit.getText().toString();

        if (docName == null) docName = "";

        prefsEditor.putString("nameConvert", docName).commit();


        try {
            snackbar = Snackbar.make(rootLayout, "Save Successfull", Snackbar.LENGTH_SHORT);

        } catch (Exception ignore) {
        }
        try {
            if (snackbar != null)
                snackbar.show();
        } catch (Exception ignore) {
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on a successful pick from the chooser with a non-null content Uri; cancelled
        // picks and other request codes are ignored.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri imagePath = data.getData();
            if (imagePath != null) {
                imageTask = new ImageEncodeTask();
                // Decoding and encoding run off the main thread; the finished tag is pasted into
                // the editor in onPostExecute.
                imageTask.execute(new Uri[]{imagePath});
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;
    }


    @Override
    public void onDialogDismissed(int dialogId) {

    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        // Ids match the ones set on the two color picker builders in onCreateView; any other id is
        // ignored.
        switch (dialogId) {
            case 0: // Text Forecolor
                editorView.setTextColor(color);
                break;
            case 1: // Text Background color
                editorView.setTextBackgroundColor(color);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.html_filter, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden before any menu action so it does not cover dialogs or the next
        // screen.
        hideKeyboard(getContext(), rootLayout);
        int id = item.getItemId();
        // Settings and downloads are opened by the hosting MainActivity, which this fragment
        // assumes it is attached to.
        if (id == R.id.settings) {
            ((MainActivity) getActivity()).selectItem(R.id.setting_convert, null);
        } else if (id == R.id.downloads) {
            ((MainActivity) getActivity()).selectItem(R.id.download_convert, null);
        } else if (id == R.id.save) {
            saveDocument();
        } else if (id == R.id.copytext) {

            // Set when the HTML clip fails, which triggers a second attempt with a plain-text
            // clip.
            Boolean htmlCopied = false;
            // Nothing is copied when the editor is empty.
            if (this.htmlContent == null || this.htmlContent.equals(""))
                return super.onOptionsItemSelected(item);

            String htmlString = this.htmlContent;

            // Removes the style block ImageEncodeTask puts before every inserted image, first with
            // its tags and then any bare rule left over, so it does not appear in copied text.
            htmlString = htmlString.replaceAll("<style>.note-popover.popover.in.note-image-popover.bottom \\{position: fixed !important;top: 0px !important;\\}</style>", "");
            htmlString = htmlString.replaceAll(".note-popover.popover.in.note-image-popover.bottom \\{position: fixed !important;top: 0px !important;\\}", "");

            Spanned spanned = null;

            // The raw HTML is tried first; if converting it throws, the Jsoup-cleaned version is
            // used instead.
            try {
                spanned = fromHtmlCompat(htmlString);
            } catch (Exception ignore) {
                spanned = fromHtmlCompat(cleanHtmlText(htmlString));
            }

            try {
                ClipboardManager cm = (ClipboardManager) getContext().getSystemService(
                        Context.CLIPBOARD_SERVICE);

                // From Jelly Bean on the clip carries both the styled text and the original HTML,
                // so targets can paste either; older versions get the styled text only.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    cm.setPrimaryClip(ClipData.newHtmlText("label", spanned, this.htmlContent));
                } else {
                    cm.setPrimaryClip(ClipData.newPlainText("label", spanned));
                }
                snackbar = Snackbar.make(rootLayout,
                        "Note Text Copied", Snackbar.LENGTH_SHORT);
                snackbar.show();
            } catch (Exception ignore) {
                htmlCopied = true;
                snackbar = Snackbar.make(rootLayout, "Failed to copy to the formatted text to clipboard", Snackbar.LENGTH_SHORT);
                snackbar.show();
            }
            // Second attempt after the HTML clip failed, this time with a plain-text clip of the
            // same text.
            if (htmlCopied)
                try {
                    ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(ClipData.newPlainText("label", spanned));

                    snackbar = Snackbar.make(rootLayout, "Note Plain Text Copied", Snackbar.LENGTH_SHORT);
                    snackbar.show();
                } catch (Exception ignore) {
                    snackbar = Snackbar.make(rootLayout, "Failed to copy to the plain text to clipboard", Snackbar.LENGTH_SHORT);
                    snackbar.show();
                }
        } else if (id == R.id.action_share) {
            // Assigned but not read afterwards in this method.
            Boolean htmlShared = false;
            if (this.htmlContent == null || this.htmlContent.equals(""))
                return super.onOptionsItemSelected(item);

            String htmlString = this.htmlContent;

            htmlString = htmlString.replaceAll("<style>.note-popover.popover.in.note-image-popover.bottom \\{position: fixed !important;top: 0px !important;\\}</style>", "");
            htmlString = htmlString.replaceAll(".note-popover.popover.in.note-image-popover.bottom \\{position: fixed !important;top: 0px !important;\\}", "");

            Spanned spanned = null;

            try {
                // Sharing sends text only, so the HTML is cleaned first with images allowed and,
                // if that throws, with the basic tag set.
                spanned = fromHtmlCompat(cleanHtmlText(htmlString));
            } catch (Exception noRibbonExcpetion) {
                spanned = fromHtmlCompat(cleanHtmlBasic(htmlString));
            }

            if (this.docName == null) this.docName = "";

            String shareSubject = this.docName;
            // An empty document name falls back to a fixed subject line.
            if (shareSubject.equals("")) shareSubject = "Shared from Web to PDF";

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
            // The styled text is flattened with toString, so the share target receives plain text
            // without markup.
            sendIntent.putExtra(Intent.EXTRA_TEXT, spanned.toString());
            sendIntent.setType("text/*");
            startActivity(sendIntent);

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows msg as the title of an OK dialog; both showing and dismissing are skipped while the
     * activity is finishing.
     */
    void showMessage(String msg) {

        android.support.v7.app.AlertDialog.Builder msgDialog = new android.support.v7.app.AlertDialog.Builder(getActivity());
        msgDialog.setTitle(msg);
        msgDialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (!getActivity().isFinishing()) {
                            dialog.dismiss();
                        }
                    }
                });
        if (!getActivity().isFinishing()) {
            msgDialog.show();
        }
    }

    /**
     * Offers to open or share a PDF saved by uploadHtml; fileName is the name under the "minevel"
     * folder.
     */
    void showSavedFileDialog(final String fileName) {
        android.support.v7.app.AlertDialog.Builder openDialog = new android.support.v7.app.AlertDialog.Builder(
                getActivity());
        openDialog.setTitle(fileName);
        openDialog.setPositiveButton("OPEN",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Rebuilds the path the download was written to from storageRoot and the
                        // saved name.
                        File file = new File(storageRoot + "/minevel"
                                + "/" + fileName);
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_VIEW);
                        i.setDataAndType(Uri.fromFile(file), "application/pdf");
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            // When no app handles PDFs, the user is offered a store page for a PDF
                            // viewer instead.
                            android.support.v7.app.AlertDialog.Builder noAcrobat = new android.support.v7.app.AlertDialog.Builder(
                                    getActivity());
                            noAcrobat.setTitle("No Application Found");
                            noAcrobat
                                    .setMessage("Download one from Android Market?");
                            noAcrobat.setPositiveButton("Yes, Please",
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            Intent marketIntent = new Intent(
                                                    Intent.ACTION_VIEW);
                                            marketIntent
                                                    .setData(Uri
                                                            .parse("market://details?id=com.adobe.reader"));
                                            startActivity(marketIntent);
                                        }

                                    });
                            noAcrobat.setNegativeButton("No, Thanks", null);
                            if (!getActivity().isFinishing()) {
                                noAcrobat.create().show();
                            }
                        }
                        if (!getActivity().isFinishing()) {
                            dialog.dismiss();
                        }
                    }
                });

        // SHARE sits on the negative button; any failure while sharing is ignored and the dialog
        // is still dismissed.
        openDialog.setNegativeButton("SHARE",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Uri myUri = Uri.parse("file://"
                                    + new File(storageRoot + "/minevel" + "/"
                                    + fileName));

                            Intent shareMail = new Intent(Intent.ACTION_SEND);
                            shareMail.setType("application/pdf");
                            shareMail.putExtra(Intent.EXTRA_STREAM, myUri);
                            startActivity(Intent.createChooser(shareMail, "Share via "
                                    + fileName));
                        } catch (Exception e) {
                        }
                        if (!getActivity().isFinishing()) {
                            dialog.dismiss();
                        }
                    }
                });

        if (!getActivity().isFinishing()) {
            openDialog.show();
        }
    }

    /**
     * Reports only that some network is active, not that the conversion server can be reached;
     * failures to connect surface later through connectionFailed.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Cancels both background tasks so they stop when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (imageTask != null) {
            imageTask.cancel(true);
        }
        if (pdfTask != null) {
            pdfTask.cancel(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * initialise all the string to send
     */
    private void startConversion() {
        // A conversion starts only when idle, a network is active and the editor has content; each
        // failed check shows its own message instead.
        if (idle) {
            boolean isConnected = isNetworkAvailable();
            if (isConnected) {
                progressText.setText("0%");
                String dataHtml = "";
                try {
                    // The cleaned copy only serves to test that the document has content; any
                    // exception leaves it empty and leads to the "Enter data!" message. The raw
                    // editor HTML is what gets posted.
                    dataHtml = cleanHtmlKeepImages(editorView.getHtml().toString());
                } catch (Exception ignore) {
                }
                if (!dataHtml.equals("")) {
                    SharedPreferences prefs = getActivity().getSharedPreferences(
                            "p", Context.MODE_PRIVATE);
                    // Example: name "My Doc" with default settings gives
                    // "&name=My+Doc&orientation=portrait&size=Letter&disablelogo=0".
                    query = "";
                    encodedName = nameEdit.getText().toString();
                    try {
                        // The name is URL-encoded so spaces and symbols survive in the query; an
                        // empty name adds no name parameter.
                        encodedName = URLEncoder.encode(encodedName, "Utf-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    if (encodedName != null) {
                        if (!encodedName.equals("")) {
                            query = query + "&name=" + encodedName;
                        }
                    }
                    orientation = prefs.getString("Orientation", "portrait");
                    // Orientation and size fall back to "portrait" and "Letter" when the settings
                    // screen has not stored them.
                    if (orientation != null)
                        query = query + "&orientation=" + orientation;
                    paperSize = prefs.getString("Size", "Letter");
                    if (paperSize != null)
                        query = query + "&size=" + paperSize;
                    removeBackground = prefs.getBoolean("RemoveBackground",
                            false);
                    if (removeBackground)
                        query = query + "&nobackground=1";
                    pageNumbers = prefs.getBoolean("PageNumbers", false);
                    if (pageNumbers)
                        query = query + "&pagenumber=1";
                    grayscale = prefs.getBoolean("Grayscale", false);
                    if (grayscale)
                        query = query + "&grayscale=1";
                    bookStandard = prefs.getBoolean("BookPrintingStandard", false);
                    if (bookStandard)
                        query = query + "&normaloptions=1";
                    disableJavaScript = prefs.getBoolean("Disable Java Script", false);
                    if (disableJavaScript)
                        query = query + "&disablejavascript=1";
                    disableLinks = prefs.getBoolean("DisableLinks", false);
                    if (disableLinks)
                        query = query + "&disableexternallinks=1";
                    // The logo parameter is always sent, with 1 or 0, unlike the other flags,
                    // which are only added when true.
                    if (logoDisabled) {
                        query = query + "&disablelogo=1";
                    } else {
                        query = query + "&disablelogo=0";
                    }

                    pdfTask = new PdfDownloadTask();

                    String html = editorView.getHtml().toString();
                    // The timestamp from MainActivity is appended as the data parameter of the
                    // request URL.
                    String signedTimeStamp = ((MainActivity) getActivity()).getSignedTimestamp();
                    // Spaces left in preference values are escaped here; the name was already
                    // encoded above.
                    String host = "http://converter.example/v3secure.php?" + query.replace(" ", "%20") + "&data=" + signedTimeStamp;

                    // Parameter 0 is the request URL and parameter 1 the HTML, the order
                    // uploadHtml reads them in.
                    pdfTask.execute(new String[]{host, html});
                } else {
                    Bundle params = new Bundle();
                    params.putString("msg", "Enter data!");
                    showMessage("Enter data!");
                }
            } else {

                Bundle params = new Bundle();
                params.putString("msg", "No internet connection");
                showMessage("No internet connection");
            }
        } else {
            // A second press while a download runs only shows this notice.
            Toast.makeText(getActivity(),
                    "Wait until last download is complete!! Check in saved file list.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Jsoup basic tag set plus img, so text formatting and images are kept while other tags are
     * dropped.
     */
    public String cleanHtmlKeepImages(String html) {

        Whitelist whiteList = Whitelist.basic();
        whiteList.addTags(new String[]{"img"});
        return Jsoup.clean(html, whiteList);
    }

    /**
     * Jsoup's basic set with images, used before sharing and as the fallback when copying.
     */
    public String cleanHtmlText(String html) {

        return Jsoup.clean(html, Whitelist.basicWithImages());
    }

    /**
     * Jsoup's basic set without images, the last fallback when sharing.
     */
    public String cleanHtmlBasic(String html) {

        return Jsoup.clean(html, Whitelist.basic());
    }

    /**
     * Nougat and later need an explicit mode; the legacy mode keeps the older separation between
     * blocks. Earlier versions use the single-argument call.
     */
    public static Spanned fromHtmlCompat(String htmlText) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(htmlText);
        }
    }

    /**
     * send string to server and download file in background and show progress
     */
    private class PdfDownloadTask extends AsyncTask {
        /**
         * Thread flow: onPreExecute shows the dialog on the main thread, uploadHtml runs in the
         * background and publishes percentages, and handleResult picks the outcome message from
         * the shared fields.
         */
        @Override
        protected String doInBackground(Object... urls) {
            // The task is always executed with a String array holding the URL and the HTML, so the
            // cast holds.
            return uploadHtml((String[]) urls);
        }

        @Override
        protected void onProgressUpdate(Object... progress) {
            updateProgress((Integer[]) progress);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result);
        }

        /**
         * Posts the HTML as a multipart form field named source_code, then streams the response
         * into a file in the save folder. Results pass through fields, not the return value:
         * serverOk, connectionFailed, contentLength and savedFileName. Any exception sets
         * connectionFailed and dismisses the dialog, which handleResult reads as a failed
         * connection.
         */
        protected String uploadHtml(String... string) {
            connectionFailed = false;
            try {

                String urlText = string[1];

                // Browser-compatible multipart mode; the entity's own length and content type are
                // copied into the request headers below.
                MultipartEntity localMultipartEntity = new MultipartEntity(
                        HttpMultipartMode.BROWSER_COMPATIBLE);
                localMultipartEntity.addPart("source_code", new StringBody(
                        urlText));
                URL url = new URL(string[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                urlConnection.addRequestProperty("Content-length",
                        localMultipartEntity.getContentLength() + "");
                urlConnection.addRequestProperty(localMultipartEntity
                        .getContentType().getName(), localMultipartEntity
                        .getContentType().getValue());
                urlConnection.setDoOutput(true);
                OutputStream outputStream = urlConnection.getOutputStream();
                localMultipartEntity.writeTo(outputStream);
                outputStream.close();
                // The body is written before connect; connect has no further effect once the
                // output stream has been opened.
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                // The declared size is used both for the space check and as the divisor for
                // progress; a missing header throws and ends up in the connection failure path.
                contentLength = Integer.parseInt(urlConnection
                        .getHeaderField("Content-Length"));

                // The file is only written when it fits in the free space measured when the view
                // was created.
                if (contentLength < freeSpace) {
                    serverFileName = urlConnection
                            .getHeaderField("Content-Disposition");
                    // Takes everything after the first "=" of Content-Disposition, so "attachment;
                    // filename=doc.pdf" gives "doc.pdf".
                    int startIndex = serverFileName.indexOf("=");
                    serverFileName = serverFileName.substring(startIndex + 1,
                            serverFileName.length());
                    // getName keeps only the last path component, so "dir/doc.pdf" becomes
                    // "doc.pdf".
                    serverFileName = new File(serverFileName).getName();

                    String sdPath = storageRoot + "/minevel";
                    saveFolder = new File(sdPath);
                    if (!saveFolder.isDirectory()) {
                        saveFolder.mkdir();
                    }
                    Random r = new Random();
                    savedFileName = serverFileName;
                    File file = new File(sdPath, savedFileName);
                    // An existing file is kept: the new one gets the current Unix seconds
                    // appended, as "doc_<seconds>.pdf", always with a .pdf extension.
                    if (file.exists()) {
                        long currentTime = System.currentTimeMillis() / 1000;
                        savedFileName = stripExtension(serverFileName) + "_"
                                + Long.toString(currentTime) + ".pdf";
                        file = new File(sdPath, savedFileName);
                    }
                    // The canonical parent of the target must be the save folder itself; any name
                    // that resolves elsewhere aborts the download through the exception path.
                    if (!saveFolder.getCanonicalPath().equals(file.getCanonicalFile().getParent())) {
                        throw new IOException("Invalid file name: " + savedFileName);
                    }
                    HtmlEditorFragment.this.outputStream = new FileOutputStream(file);
                    byte[] arrayOfByte = new byte[1024];
                    int byteSum = 0;
                    // Copies in 1 KB chunks until the stream ends or the task is cancelled.
                    for (; ; ) {
                        int byteCount = inputStream.read(arrayOfByte);
                        if (byteCount <= 0 || isCancelled()) {
                            break;
                        }
                        HtmlEditorFragment.this.outputStream.write(arrayOfByte, 0, byteCount);
                        byteSum += byteCount;
                        // Percentage of the declared size written so far, in long arithmetic: 2048
                        // bytes of 8192 gives 25.
                        publishProgress(new Integer[]{(int) (100L * byteSum / contentLength)});
                    }
                    HtmlEditorFragment.this.outputStream.close();
                    // A cancelled download leaves no partial file behind.
                    if (isCancelled()) file.delete();
                } else {

                    serverOk = false;
                    serverOk = false;
                }
            } catch (Exception localException) {
                // Dismissing the dialog here is what tells handleResult the transfer failed, since
                // it checks whether the dialog is still showing.
                connectionFailed = true;

                if (!getActivity().isFinishing()) {
                    progressDialog.dismiss();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is only shown while the activity is not finishing; idle is cleared either
            // way, which blocks further conversions until the result is handled.
            if (!getActivity().isFinishing()) {
                progressDialog.show();
            }
            idle = false;
            progressDialog.setCanceledOnTouchOutside(false);
        }

        protected void updateProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            // The shown text is read back from the bar after setting it, so it matches what the
            // bar displays.
            circularProgressBar.setProgress((int) progress[0]);
            int value = circularProgressBar.getProgress();
            progressText.setText(value + "%");

        }

        /**
         * Chooses the outcome: success or server down while the dialog is still showing,
         * connection failure when uploadHtml dismissed it, and low space when serverOk is false.
         * Exceptions while showing messages are ignored.
         */
        protected void handleResult(String result) {
            super.onPostExecute(result);
            try {
                idle = true;
                // A dialog still showing means uploadHtml finished without an exception.
                if (serverOk) {
                    if (progressDialog.isShowing()) {
                        circularProgressBar.setProgress(0);
                        if (!getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }
                        // A declared size of -1 is reported as the server being down; any other
                        // size means the file was saved.
                        if (contentLength == -1) {
                            if (notify) {
                                Bundle params = new Bundle();
                                params.putString("msg", "Server Down!!");
                                showMessage("Server Down!!");
                            }
                        } else {
                            if (notify) {
                                // The interstitial is shown only while the logo is enabled and the
                                // screen is in front, and only if an ad has finished loading.
                                if (!logoDisabled && visible) {
                                    if (interstitialAd.isLoaded()) {
                                        interstitialAd.show();
                                    }
                                }
                                Bundle params = new Bundle();
                                params.putString("msg1", saveFolder.toString());
                                params.putString("msg2", Integer.toString(contentLength));
                                params.putString("msg3", savedFileName);
                                showSavedFileDialog(savedFileName);
                            }
                        }
                    } else {
                        // The connection message needs both notify and connectionFailed; otherwise
                        // the dialog is just reset and closed.
                        if (notify && connectionFailed) {
                            Bundle params = new Bundle();
                            params.putString("msg", "Can't connect to URL try again!");
                            showMessage("Can't connect to URL try again!");
                        } else {
                            circularProgressBar.setProgress(0);
                            if (!getActivity().isFinishing()) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                } else {
                    // The dialog may already have been dismissed, so it is checked before
                    // resetting and closing.
                    if (progressDialog.isShowing()) {
                        circularProgressBar.setProgress(0);
                        if (!getActivity().isFinishing()) {
                            progressDialog.dismiss();
                        }
                    }
                    if (notify) {
                        Bundle params = new Bundle();
                        params.putString("msg", "Less space in Device !!");
                        showMessage("Less space in Device !!");
                        // Reset so the next conversion is not reported as low space again.
                        serverOk = true;
                    }
                }
            } catch (Exception e) {
            }
        }

    }

    private class ImageEncodeTask extends AsyncTask {
        /**
         * Decodes the picked image in the background and returns an HTML fragment; onPreExecute
         * shows the browse progress bar and insertImage hides it after pasting.
         */
        @Override
        protected String doInBackground(Object... imagePaths) {
            // The task is always executed with a Uri array holding the picked image.
            return encodeImage((Uri[]) imagePaths);
        }

        @Override
        protected void onPostExecute(Object result) {
            insertImage((String) result);
        }

        @Override
        protected void onPreExecute() {
            browseProgress.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }


        /**
         * Returns an empty string for a null Uri, an undecodable image or any exception, so the
         * caller always receives a string.
         */
        protected String encodeImage(Uri... imagePaths) {
            if (imagePaths[0] != null) {
                try {
                    Bitmap bitmap = null;

                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imagePaths[0]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (bitmap != null) {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // Recompressed as JPEG at quality 50 to keep the base64 text that ends up
                        // in the editor and preferences smaller.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                        // Base64.DEFAULT inserts line breaks, which are removed so the data URI
                        // stays on one line.
                        String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT).replaceAll("\n", "");
                        bitmap.recycle();
                        // max-width 100% keeps large images within the page width, and two br tags
                        // leave room for typing after the image.
                        String _tag = "<img src=\"data:image/png;base64," + encodedImage + "\" style=\"max-width:100%\"><br/><br/>";

                        // The style rule is prefixed to every image; the copy and share actions
                        // strip exactly this block again.
                        return "<style>.note-popover.popover.in.note-image-popover.bottom {position: fixed !important;top: 0px !important;}</style>" + _tag;
                    } else {
                        return "";
                    }
                } catch (Exception decodeException) {
                    return "";
                }
            } else {
                return "";
            }
        }

        /**
         * Pastes the fragment at the editor's cursor, then hides the progress bar shown in
         * onPreExecute.
         */
        protected void insertImage(String encodedImage) {
            editorView.pasteText(encodedImage);
            browseProgress.setVisibility(View.GONE);
            super.onPostExecute(encodedImage);
        }
    }

}
