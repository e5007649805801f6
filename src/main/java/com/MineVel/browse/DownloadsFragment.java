/*
 * Lists the files in a folder under external storage in a RecyclerView and opens a dialog for a
 * tapped file with open, share, rename and delete actions. sortFiles is the central path: it
 * clears three index-aligned lists (names, dates, sizes), reads and sorts the folder by one of
 * four modes, and refills the lists. It then hands them to a new FileListAdapter and saves the
 * mode under "sort" in SharedPreferences, so the next view creation and the header toggles start
 * from it. An interstitial ad is loaded with the view, reloaded after each close, and shown when
 * the file dialog opens while the fragment is resumed.
 */
package com.MineVel.browse;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.MineVel.MainActivity;
import com.MineVel.FileListAdapter;
import com.MineVel.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

public class DownloadsFragment extends Fragment implements FileListAdapter.OnItemClickListener{

    private String firstParam;
    private String secondParam;
    private RecyclerView recyclerView;
    private LinearLayout sortNameLayout, sortDateLayout;
    private ImageView nameArrowImage, dateArrowImage;
    /**
     * Joined directly after storageRoot, so it needs both slashes. Every file path here is built
     * as storageRoot + folderName + name.
     */
    private String folderName = "/minevel/";
    /**
     * Resolved once, when the fragment object is constructed.
     */
    String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    File downloadDir;
    /**
     * fileNames, fileDates and fileSizes are parallel: index i in each describes the same file.
     * sortFiles and delete must change all three together; rename changes only the name.
     */
    ArrayList<String> fileNames;
    ArrayList<String> fileDates;
    ArrayList<String> fileSizes;
    private OnFragmentInteractionListener listener;
    private Boolean adDisplayed = false;
    private InterstitialAd interstitialAd;
    /**
     * True between onResume and onPause; showFileDialog shows an interstitial only while it is
     * true.
     */
    private boolean inForeground;
    private SharedPreferences prefs;
    /**
     * Replaced by each sortFiles call; delete and rename notify this instance.
     */
    private FileListAdapter adapter;
    /**
     * When false, no InterstitialAd is created. showFileDialog checks this first, so
     * interstitialAd is never touched in that case.
     */
    private Boolean adsEnabled = true;
    private boolean bannerEnabled = true;
    private boolean interstitialEnabled = true;

    /**
     * Human-readable size. With si, units are 1000 and decimal prefixes are used; otherwise units
     * are 1024 with "i" prefixes. Example: 1500000 with si gives exp = floor(log 1500000 / log
     * 1000) = 2, prefix 'M', 1.5, so "1.5 MB". 2048 without si gives exp 1, prefix "Ki", so "2.0
     * KiB". 999 with si returns "999 B". String.format uses the default locale, so the decimal
     * mark may be a comma.
     */
    public static String formatFileSize(long size, boolean si) {
        int unit = si ? 1000 : 1024;
        if (size < unit) return size + " B";
        int exp = (int) (Math.log(size) / Math.log(unit));
        // A char plus a String concatenates to a String such as "M" or "Ki".
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", size / Math.pow(unit, exp), pre);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }

        // Private preferences file; in this fragment it stores only the "sort" key, read with
        // "dateDesc" as the default everywhere.
        prefs = getActivity().getSharedPreferences("p", Context.MODE_PRIVATE);


    }
    /**
     * Requests a fresh interstitial. It is called once at view creation and again from onAdClosed,
     * because a shown interstitial cannot be shown a second time.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setTitle("Downloads");
        View view = inflater.inflate(R.layout.fragment_download_fragments, container, false);
        if (adsEnabled) {

            interstitialAd = new InterstitialAd(getActivity());
            interstitialAd.setAdUnitId(getString(R.string.inters_ad_unit_id));

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadAd();
                }
            });
            loadAd();



        }
        recyclerView = (RecyclerView) view.findViewById(R.id.listDwnld);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        sortNameLayout = (LinearLayout) view.findViewById(R.id.layoutSortName);
        sortDateLayout = (LinearLayout) view.findViewById(R.id.layoutSortDate);
        nameArrowImage = (ImageView) view.findViewById(R.id.imageArraowName);
        dateArrowImage = (ImageView) view.findViewById(R.id.imageArrowDate);

        // Initial highlight only; the sortFiles call at the end of onCreateView resets it from the
        // saved mode.
        sortNameLayout.setBackgroundColor(Color.WHITE);
        sortDateLayout.setBackgroundColor(Color.LTGRAY);

        sortNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortNameLayout.setBackgroundColor(Color.LTGRAY);
                sortDateLayout.setBackgroundColor(Color.WHITE);
                Collections.sort(fileNames, String.CASE_INSENSITIVE_ORDER);
                downloadDir = new File(storageRoot + folderName);
                // Toggle on the saved mode: only "nameAsc" flips to "nameDesc", and any other mode
                // goes to "nameAsc". Example: saved "dateDesc", tap gives "nameAsc", a second tap
                // gives "nameDesc".
                if (prefs.getString("sort", "dateDesc").equals("nameAsc")) {
                    sortFiles("nameDesc");
                } else {
                    sortFiles("nameAsc");
                }
            }
        });

        sortDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle for dates: only "dateAsc" flips to "dateDesc", so switching over
                // from a name mode always starts oldest-first.
                if (prefs.getString("sort", "dateDesc").equals("dateAsc")) {
                    sortFiles("dateDesc");
                } else {
                    sortFiles("dateAsc");
                }
            }
        });


        // The lists must exist before sortFiles runs, since it clears them first. The first load
        // uses the saved mode.
        downloadDir = new File(storageRoot + folderName);
        fileNames = new ArrayList<>();
        fileDates = new ArrayList<>();
        fileSizes = new ArrayList<>();
        sortFiles(prefs.getString("sort", "dateDesc"));
        return view;
    }

    @Override
    public void onItemClick(int pos) {
        // The position is passed along with the name so delete and rename can update the parallel
        // lists at the same index.
        showFileDialog(fileNames.get(pos).toString(), pos);
    }

    /**
     * Accepts "dateAsc", "nameDesc" and "nameAsc"; any other string, including "dateDesc", takes
     * the newest-first branch. Each branch sorts the array, sets the header highlight and arrow,
     * and commits the mode. The lists are then rebuilt in sorted order.
     */
    public void sortFiles(String s) {
        fileNames.clear();
        fileDates.clear();
        fileSizes.clear();
        // list() returns null when the path is not a directory or cannot be read. The lists are
        // then left empty and the shown adapter is told so; highlight and stored mode are not touched.
        if(downloadDir.list()==null)
        {
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            return;
        }
        // Every entry in the folder, including any subdirectory, is listed.
        File[] files = downloadDir.listFiles();
        if (s.equals("dateAsc")) {
            Arrays.sort(files, new java.util.Comparator() {
                @Override
                public int compare(Object file, Object file2) {

                    // Three-way comparison on the long timestamps avoids casting a difference to
                    // int, which could overflow. Oldest comes first.
                    return (((File) file).lastModified() < ((File) file2).lastModified() ? -1 : (((File) file).lastModified() > ((File) file2).lastModified() ? 1 : 0));
                }
            });
            sortNameLayout.setBackgroundColor(Color.WHITE);
            sortDateLayout.setBackgroundColor(Color.LTGRAY);
            dateArrowImage.setBackgroundResource(R.drawable.ic_arrow_upward_black_24dp);
            // commit() writes synchronously, so the header toggles read the new mode right away.
            prefs.edit().putString("sort", "dateAsc").commit();

        } else if (s.equals("nameDesc")) {
            Arrays.sort(files, new java.util.Comparator() {
                @Override
                public int compare(Object file, Object file2) {
                    return compareFiles((File) file, (File) file2);
                }

                public int compareFiles(File file1, File file2) {
                    // String.compareTo is case-sensitive by UTF-16 value, so "Zeta" sorts before
                    // "alpha" when ascending. This branch reverses it.
                    return file2.getName().compareTo(file1.getName());
                }
            });
            sortNameLayout.setBackgroundColor(Color.LTGRAY);
            sortDateLayout.setBackgroundColor(Color.WHITE);
            nameArrowImage.setBackgroundResource(R.drawable.ic_arrow_downward_black_24dp);
            prefs.edit().putString("sort", "nameDesc").commit();

        } else if (s.equals("nameAsc")) {
            Arrays.sort(files, new java.util.Comparator() {
                @Override
                public int compare(Object file, Object file2) {
                    return compareFiles((File) file, (File) file2);
                }

                public int compareFiles(File file1, File file2) {
                    return file1.getName().compareTo(file2.getName());
                }
            });

            sortNameLayout.setBackgroundColor(Color.LTGRAY);
            sortDateLayout.setBackgroundColor(Color.WHITE);
            nameArrowImage.setBackgroundResource(R.drawable.ic_arrow_upward_black_24dp);
            prefs.edit().putString("sort", "nameAsc").commit();
        } else {
            Arrays.sort(files, new java.util.Comparator() {
                @Override
                public int compare(Object file, Object file2) {

                    // Newest first. Arrays.sort on objects is stable, so files with equal
                    // timestamps keep their listFiles order.
                    return (((File) file).lastModified() > ((File) file2).lastModified() ? -1 : (((File) file).lastModified() < ((File) file2).lastModified() ? 1 : 0));
                }
            });

            sortNameLayout.setBackgroundColor(Color.WHITE);
            sortDateLayout.setBackgroundColor(Color.LTGRAY);
            dateArrowImage.setBackgroundResource(R.drawable.ic_arrow_downward_black_24dp);
            prefs.edit().putString("sort", "dateDesc").commit();
        }
        for (int i = 0; i < files.length; i++) {
            // File.toString() is the full path; stripping storageRoot + folderName leaves the bare
            // name, for example root + "/minevel/a.pdf" becomes "a.pdf".
            String f = files[i].toString().replace(storageRoot + folderName, "");
            // a and b point to the same file; a supplies the date and b the size.
            File a = new File(storageRoot + folderName + f);
            File b = new File(storageRoot + folderName + f);

            fileNames.add(f.replace(storageRoot + folderName, ""));
            Date the_date = new Date(a.lastModified());
            // 12-hour clock with an AM/PM marker. Day and month names follow the default locale.
            SimpleDateFormat desiredDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss a");
            String date_string = desiredDateFormat.format(the_date);
            fileDates.add(date_string);

            // Sizes are shown in decimal units, for example 1500000 bytes shows as "1.5 MB".
            fileSizes.add(formatFileSize(b.length(), true));
        }


        // A new adapter is attached only when there are entries. With an empty folder, the adapter
        // already attached, if any, is just notified.
        adapter = new FileListAdapter(getActivity(), fileNames, fileDates, fileSizes, this);
        if (!fileNames.isEmpty()) {
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        // Attaching to a host that does not implement OnFragmentInteractionListener throws a
        // RuntimeException at once.
        super.onAttach(context);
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
     * Builds and shows a dialog with a custom view for one file. The buttons live in popupView, so
     * they are looked up and wired after show(). Each action dismisses the dialog only if the
     * activity is not finishing.
     */
    void showFileDialog(String fName, final int position) {
        final String fileName = fName;
        LayoutInflater layoutInflater =
                (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.custom, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(fName);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (!(getActivity().isFinishing())) {
                    dialog.dismiss();
                }
            }
        });
        builder.setView(popupView);
        // show() returns the created dialog; the button handlers below capture it to dismiss it.
        final android.support.v7.app.AlertDialog dialog = builder.show();

        Button ok = (Button) popupView.findViewById(R.id.okdialog);
        Button open = (Button) popupView.findViewById(R.id.opendialog);
        Button share = (Button) popupView.findViewById(R.id.sharedialog);
        Button delete = (Button) popupView.findViewById(R.id.deletedialog);
        Button rename = (Button) popupView.findViewById(R.id.renamedialog);
        // The custom layout's OK button is hidden and rename is shown.
        ok.setVisibility(View.GONE);
        rename.setVisibility(View.VISIBLE);


        // An interstitial is shown only when ads are enabled, inForeground (set in onResume(),
        // cleared in onPause()) is true, and interstitialAd.isLoaded() returns true.
        if (adsEnabled && inForeground) {
            if (interstitialAd.isLoaded()) {
                adDisplayed = true;
                interstitialAd.show();

            }
        } else {
            // Reached only when ads are disabled or the fragment is not resumed; a
            // loaded-but-missing ad is not logged.
            Log.d("mIsInForegroundMode", "" + inForeground);
        }


        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                File file = new File(storageRoot + folderName + fileName);
                Intent target = new Intent();
                target.setAction(Intent.ACTION_VIEW);
                target.setDataAndType(Uri.fromFile(file), "application/pdf");
                try {
                    startActivity(target);
                } catch (ActivityNotFoundException e) {
                    // With no PDF viewer installed, this offers the store page of a reader app
                    // instead.
                    android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(getActivity());
                    adb.setTitle("No Application Found");
                    adb.setMessage("Download one from Android Market?");
                    adb.setPositiveButton("Yes, Please",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    Intent marketIntent = new Intent(
                                            "android.intent.action.VIEW");
                                    marketIntent.setData(Uri
                                            .parse("market://details?id=com.adobe.reader"));
                                    startActivity(marketIntent);
                                }
                            });
                    adb.setNegativeButton("No, Thanks", null);
                    adb.create().show();
                }
                // Runs after either outcome, so the file dialog closes even when the store prompt
                // appears.
                if (!(getActivity().isFinishing())) {
                    dialog.dismiss();
                }
            }
        });

        share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                File file = new File(storageRoot + folderName + fileName);
                Uri myUri = Uri.parse("file://" + file);

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("application/pdf");
                share.putExtra(Intent.EXTRA_STREAM, myUri);
                // A chooser makes the user pick the target app each time.
                startActivity(Intent.createChooser(share, "Share via"));
                if (!(getActivity().isFinishing())) {
                    dialog.dismiss();
                }

            }
        });

        rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the rename dialog, and the file dialog is then dismissed, leaving the
                // rename dialog on screen.
                renameFile(fileName, position);
                if (!(getActivity().isFinishing())) {
                    dialog.dismiss();
                }
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                File file = new File(storageRoot + folderName + fileName);

                boolean deleted = file.delete();
                //Only removes the entries while the position is still inside the list
                if (!deleted) {
                    Toast.makeText(getActivity(), "Couldn't delete file!", Toast.LENGTH_SHORT).show();
                }
                if (deleted && position < fileNames.size()) {
                    fileNames.remove(position);
                    fileDates.remove(position);
                    fileSizes.remove(position);
                }
                // Notified even when deletion failed.
                adapter.notifyDataSetChanged();
                if (!(getActivity().isFinishing())) {
                    dialog.dismiss();
                }

            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });
    }

    /**
     * Pre-fills the field with the name minus its last extension. On RENAME, ".pdf" is always
     * appended to the typed text. Example: "notes.txt" shows "notes", and leaving it unchanged
     * renames the file to "notes.pdf". An empty field gives the name ".pdf".
     */
    private void renameFile(String fileName, int position) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_view, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle("Rename File");
        final EditText renameFileText = (EditText) popupView.findViewById(R.id.renametext);
        // A name without '.' is shown whole. For "report.v2.pdf" the field shows "report.v2".
        renameFileText.setText(fileName.lastIndexOf(".") < 0 ? fileName : fileName.substring(0, fileName.lastIndexOf(".")));
        //Setting the cursor to the end of the file name
        renameFileText.setSelection(renameFileText.getText().length());
        builder.setPositiveButton("RENAME", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File fileRename = new File(storageRoot + folderName + fileName);

                //Creating a new file with the new name
                String s = renameFileText.getText().toString();
                File newFile = new File(storageRoot + folderName + s + ".pdf");

                //Warns when a file with the new name already exists
                if (newFile.exists()) {
                    try {
                        Toast.makeText(getActivity(), "File already exists.", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {

                    }
                    return;
                }
                // renameTo returns false on failure instead of throwing.
                boolean didRename = fileRename.renameTo(newFile);
                if (!didRename) {
                    Toast.makeText(getActivity(), "Couldn't rename file!", Toast.LENGTH_SHORT).show();
                } else {

                    // Only the name entry changes; the date and size keep their values and the
                    // list is not re-sorted, so the row stays at its index.
                    fileNames.set(position, s + ".pdf");

                    adapter.notifyDataSetChanged();
                    // Keeps the renamed row in view.
                    recyclerView.scrollToPosition(position);
                    Toast.makeText(getActivity(), "File renamed successfully!", Toast.LENGTH_SHORT).show();
                }

                if (!(getActivity().isFinishing())) {
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!(getActivity().isFinishing())) {
                    dialog.dismiss();
                }
            }
        });
        builder.setView(popupView);
        builder.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.download_filter, menu);

        // mutate() gives each icon its own state, so the tint does not spread to other uses of the
        // same drawable resource.
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.colorIcon), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int  id = item.getItemId();
        // Both items switch screens through MainActivity.selectItem, so the host must be a
        // MainActivity. The method returns super's result even when an item was handled.
        if (id == R.id.down_browser) {
            ((MainActivity)getActivity()).selectItem(R.id.settings_browser,null);
        }
        if (id == R.id.down_convert) {
            ((MainActivity)getActivity()).selectItem(R.id.convert_convert,null);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Enables showing the interstitial from showFileDialog.
        inForeground = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Blocks interstitials while paused.
        inForeground = false;
    }


    /**
     * Declares no methods; it serves only as the type onAttach requires of the host.
     */
    public interface OnFragmentInteractionListener {
    }

}
