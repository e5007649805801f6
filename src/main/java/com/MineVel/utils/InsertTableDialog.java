/*
 * Shows an alert dialog that asks for a column count and a row count. When Insert is pressed, it
 * hands both counts as integers to the listener given through setListener. Like the link dialog,
 * it refuses to open a second copy under the same tag and raises the keyboard on open.
 */
package com.MineVel.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.MineVel.R;

public class InsertTableDialog extends AppCompatDialogFragment {

    private OnTableInsertListener listener;

    /**
     * Takes no arguments, so both count fields always start empty.
     */
    public static InsertTableDialog newInstance() {
        return new InsertTableDialog();
    }

    public void setListener(OnTableInsertListener listener) {
        this.listener = listener;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Showing is skipped if a fragment with this tag already exists, preventing duplicate
        // dialogs.
        if (manager.findFragmentByTag(tag) == null)
            super.show(manager, tag);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Makes the soft keyboard visible when the dialog appears, if the dialog has a window.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_insert_table, null);
        final TextInputEditText columnCount = (TextInputEditText) view.findViewById(R.id.column_count);
        final TextInputEditText rowCount = (TextInputEditText) view.findViewById(R.id.row_count);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_insert_table);
        builder.setView(view);
        builder.setPositiveButton(R.string.insert, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // count1 holds the columns and count2 holds the rows, matching the order of
                // onTableInserted's parameters.
                String count1 = columnCount.getText().toString().trim();
                String count2 = rowCount.getText().toString().trim();
                // The listener runs only when both trimmed fields are non-empty, otherwise Insert
                // just closes the dialog; e.g. "3" and "4" give 3 columns and 4 rows, while
                // non-digits or a value beyond int range make Integer.valueOf throw
                // NumberFormatException.
                if (listener != null && !count1.equals("") && !count2.equals(""))
                    listener.onTableInserted(Integer.valueOf(count1), Integer.valueOf(count2));
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        return builder.create();
    }

    // Callback that is invoked when a table is inserted
    public interface OnTableInsertListener {
        void onTableInserted(int columnCount, int rowCount);
    }
}
