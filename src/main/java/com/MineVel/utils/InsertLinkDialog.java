/*
 * Shows an alert dialog that asks for link text and a link target. newInstance stores the
 * preselected text in the arguments bundle, and onCreateDialog prefills the text field from that
 * bundle. The Insert button passes both trimmed values to the listener given through setListener.
 * The listener lives only in a field, not in the arguments bundle.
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

public class InsertLinkDialog extends AppCompatDialogFragment {

    private OnLinkInsertListener listener;

    /**
     * selection may be null, in which case the text field starts empty.
     */
    public static InsertLinkDialog newInstance(String selection) {
        Bundle args = new Bundle();
        args.putString("selection", selection);
        InsertLinkDialog fragment = new InsertLinkDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnLinkInsertListener listener) {
        this.listener = listener;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Does nothing when a fragment with this tag is already attached, so repeated taps do not
        // stack several dialogs.
        if (manager.findFragmentByTag(tag) == null)
            super.show(manager, tag);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Asks for the soft keyboard to be shown as soon as the dialog opens; the null check
        // covers a dialog that has no window.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String selection = getArguments().getString("selection");
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_insert_link, null);
        final TextInputEditText textToDisplay = (TextInputEditText) view.findViewById(R.id.text_to_display);
        textToDisplay.setText(selection);
        final TextInputEditText linkTo = (TextInputEditText) view.findViewById(R.id.link_to);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_insert_link);
        builder.setView(view);
        builder.setPositiveButton(R.string.insert, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both values are trimmed, but empty strings are still passed on, so the listener
                // receives a blank text or link as-is.
                String text = textToDisplay.getText().toString().trim();
                String link = linkTo.getText().toString().trim();
                // With no listener set, Insert only closes the dialog.
                if (listener != null)
                    listener.onLinkInserted(text, link);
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

    // Callback that is invoked when a link is inserted
    public interface OnLinkInsertListener {
        void onLinkInserted(String text, String link);
    }
}
