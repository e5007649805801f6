package com.MineVel.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.a.n;
import android.support.v7.app.d;
import android.support.v7.app.o;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.MineVel.R;

public class InsertLinkDialog extends o {

    private OnLinkInsertListener listener;

    public static InsertLinkDialog newInstance(String selection) {
        Bundle args = new Bundle();
        args.putString("selection", selection);
        InsertLinkDialog fragment = new InsertLinkDialog();
        fragment.g(args);
        return fragment;
    }

    public void setListener(OnLinkInsertListener listener) {
        this.listener = listener;
    }

    @Override
    public void a(n manager, String tag) {
        if (manager.a(tag) == null)
            super.a(manager, tag);
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        if (b().getWindow() != null)
            b().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        String selection = i().getString("selection");
        View view = LayoutInflater.from(k()).inflate(R.layout.dialog_insert_link, null);
        final TextInputEditText textToDisplay = (TextInputEditText) view.findViewById(R.id.text_to_display);
        textToDisplay.setText(selection);
        final TextInputEditText linkTo = (TextInputEditText) view.findViewById(R.id.link_to);

        d.a builder = new d.a(l());
        builder.a(R.string.title_insert_link);
        builder.b(view);
        builder.a(R.string.insert, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String text = textToDisplay.getText().toString().trim();
                String link = linkTo.getText().toString().trim();
                if (listener != null)
                    listener.onLinkInserted(text, link);
            }
        });
        builder.b(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        return builder.b();
    }

    // Callback that is invoked when a link is inserted
    public interface OnLinkInsertListener {
        void onLinkInserted(String text, String link);
    }
}
