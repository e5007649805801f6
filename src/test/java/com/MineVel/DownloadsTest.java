/*
 * Robolectric tests of the downloads list, which shows the files in the minevel folder on external
 * storage. Each test writes zero-filled files with chosen sizes and modification times, then
 * launches the activity and opens the downloads screen. Rows are read after forcing a 480 by 800
 * layout so view holders exist. The checks cover sort headers, the row dialog's open, share,
 * rename and delete actions, and the sort order remembered in preferences, all through the names
 * the rows display.
 */
package com.MineVel;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * DAY is one day in milliseconds. T0 is a fixed time, so file dates differ by whole days and
     * date order does not depend on when the test runs.
     */
    private static final long DAY = 86_400_000L, T0 = 1_600_000_000_000L;
    private File dir;
    private MainActivity activity;

    @Before
    public void setUp() {
        dir = new File(Environment.getExternalStorageDirectory(), "minevel");
        // The folder must exist, with its files written, before launch because the list reads it
        // when the screen opens.
        dir.mkdirs();
    }

    /**
     * The content is zeros, because only name, size and modification time matter to the list.
     * Names without .pdf can be made as well.
     */
    private File pdf(String name, int bytes, long modified) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[bytes]);
        f.setLastModified(modified);
        return f;
    }

    /**
     * Measures and lays out the list at a fixed size on every call so the holder for position is
     * bound. That position must fit within 800 pixels, which the few rows in these tests do.
     */
    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.listDwnld);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The rows the list shows after its next layout. */
    private int rows() {
        RecyclerView list = activity.findViewById(R.id.listDwnld);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Counts laid-out children rather than adapter items, so it reflects what the list
        // actually shows after a refresh.
        return list.getChildCount();
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Takes the count from the adapter but reads each name from its bound row, so the result is
     * the displayed order.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        int count = ((RecyclerView) activity.findViewById(R.id.listDwnld)).getAdapter().getItemCount();
        for (int i = 0; i < count; i++) names.add(text(row(i), R.id.filename));
        return names;
    }

    /**
     * Clicks a sort header and compares the whole displayed order. Passing no names asserts that
     * the list is empty.
     */
    private void sortBy(int id, String... expected) {
        activity.findViewById(id).performClick();
        AppHost.idle();
        assertEquals(Arrays.asList(expected), names());
    }

    /**
     * The title check confirms that the dialog belongs to the row that was clicked.
     */
    private Dialog rowDialog(String name) {
        row(names().indexOf(name)).findViewById(R.id.layout1).performClick();
        AppHost.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(name, ConversionTest.title(d));
        return d;
    }

    @Test
    public void listsFilesAndTogglesRememberedSorting() throws IOException {
        pdf("b.pdf", 1500, T0);
        File a = pdf("a.pdf", 20, T0 + DAY);
        pdf("c.pdf", 3, T0 + 2 * DAY);
        activity = AppHost.launchMain();
        AppHost.open(activity, R.id.downloads);
        // The first order is newest first: c.pdf at T0 plus two days, then a.pdf, then b.pdf.
        assertEquals(Arrays.asList("c.pdf", "a.pdf", "b.pdf"), names());
        View rowA = row(1);
        assertEquals(new SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss a").format(new Date(a.lastModified())), text(rowA, R.id.date));
        // 20 bytes show as "20 B" and 1500 bytes as "1.5 kB", so units step by 1000 rather than
        // 1024.
        assertEquals("20 B", text(rowA, R.id.size));
        assertEquals("1.5 kB", text(row(2), R.id.size));

        // Each header toggles. Name goes ascending, then descending. Date starts ascending, b then
        // a then c, and flips on every click after that.
        sortBy(R.id.layoutSortName, "a.pdf", "b.pdf", "c.pdf");
        sortBy(R.id.layoutSortName, "c.pdf", "b.pdf", "a.pdf");
        sortBy(R.id.layoutSortDate, "b.pdf", "a.pdf", "c.pdf");
        sortBy(R.id.layoutSortDate, "c.pdf", "a.pdf", "b.pdf");
        sortBy(R.id.layoutSortDate, "b.pdf", "a.pdf", "c.pdf");
        // The last state, date ascending, is stored as "dateAsc" under "sort" in the "p"
        // preferences and is applied again when the screen is reopened.
        assertEquals("dateAsc", activity.getSharedPreferences("p", Context.MODE_PRIVATE).getString("sort", null));
        AppHost.open(activity, R.id.convert);
        AppHost.open(activity, R.id.downloads);
        assertEquals(Arrays.asList("b.pdf", "a.pdf", "c.pdf"), names());
    }

    @Test
    public void rowDialogOpensSharesRenamesAndDeletes() throws IOException {
        pdf("keep.pdf", 7, T0);
        File report = pdf("report.pdf", 9, T0 + DAY);
        activity = AppHost.launchMain();
        AppHost.open(activity, R.id.downloads);

        rowDialog("report.pdf").findViewById(R.id.opendialog).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Arrays.asList(Intent.ACTION_VIEW, Uri.fromFile(report), "application/pdf"),
                Arrays.asList(view.getAction(), view.getData(), view.getType()));
        rowDialog("report.pdf").findViewById(R.id.sharedialog).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.parse("file://" + report), share.getParcelableExtra(Intent.EXTRA_STREAM));

        rowDialog("report.pdf").findViewById(R.id.renamedialog).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = rename.findViewById(R.id.renametext);
        // The rename field is prefilled with the name minus its .pdf ending.
        assertEquals("report", field.getText().toString());
        field.setText("final");
        ConversionTest.press(rename, DialogInterface.BUTTON_POSITIVE);
        File renamed = new File(dir, "final.pdf");
        assertTrue(renamed.isFile());
        assertFalse(report.exists());
        // The list reloads in its current order, and final.pdf still comes before keep.pdf, as
        // report.pdf did.
        assertEquals(Arrays.asList("final.pdf", "keep.pdf"), names());

        rowDialog("final.pdf").findViewById(R.id.deletedialog).performClick();
        AppHost.idle();
        assertFalse(renamed.exists());
        assertEquals(Arrays.asList("keep.pdf"), names());
    }

    @Test
    public void renameKeepsAnExistingFileAndOffersANameWithoutDot() throws IOException {
        File keep = pdf("keep.pdf", 7, T0);
        File other = pdf("other.pdf", 9, T0 + DAY);
        pdf("notes", 5, T0 + 2 * DAY);
        activity = AppHost.launchMain();
        AppHost.open(activity, R.id.downloads);
        rowDialog("other.pdf").findViewById(R.id.renamedialog).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.renametext)).setText("keep");
        ConversionTest.press(rename, DialogInterface.BUTTON_POSITIVE);
        // Renaming other.pdf to keep would collide with keep.pdf, so only a toast appears and both
        // files keep their sizes of 7 and 9 bytes.
        assertTrue(ShadowToast.showedToast("File already exists."));
        assertEquals(Arrays.asList(7L, 9L), Arrays.asList(keep.length(), other.length()));
        // Newest first: notes at T0 plus two days, then other.pdf, then keep.pdf, so a name
        // without a dot is listed too.
        assertEquals(Arrays.asList("notes", "other.pdf", "keep.pdf"), names());

        rowDialog("notes").findViewById(R.id.renamedialog).performClick();
        EditText field = ShadowDialog.getLatestDialog().findViewById(R.id.renametext);
        // With no dot in the name, the whole name is offered for editing.
        assertEquals("notes", field.getText().toString());
    }

    /**
     * Sorting rereads the folder. Once the only file is deleted, and later once the folder itself
     * is gone, sorting must show no rows rather than keeping stale ones or failing.
     */
    @Test
    public void sortingAFolderEmptiedOrRemovedOutsideClearsTheRows() throws IOException {
        File a = pdf("a.pdf", 1, T0);
        activity = AppHost.launchMain();
        AppHost.open(activity, R.id.downloads);
        assertEquals(1, rows());
        a.delete();
        sortBy(R.id.layoutSortName);
        assertEquals(0, rows());

        File b = pdf("b.pdf", 1, T0);
        sortBy(R.id.layoutSortDate, "b.pdf");
        b.delete();
        // Deleting the folder after its last file is removed leaves the list's source directory
        // missing entirely.
        dir.delete();
        sortBy(R.id.layoutSortDate);
        assertEquals(0, rows());
    }
}
