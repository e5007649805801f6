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

public class InsertTableDialog extends o {

    private OnTableInsertListener listener;

    public static InsertTableDialog newInstance() {
        return new InsertTableDialog();
    }

    public void setListener(OnTableInsertListener listener) {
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
        View view = LayoutInflater.from(k()).inflate(R.layout.dialog_insert_table, null);
        final TextInputEditText columnCount = (TextInputEditText) view.findViewById(R.id.column_count);
        final TextInputEditText rowCount = (TextInputEditText) view.findViewById(R.id.row_count);

        d.a builder = new d.a(l());
        builder.a(R.string.title_insert_table);
        builder.b(view);
        builder.a(R.string.insert, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String count1 = columnCount.getText().toString().trim();
                String count2 = rowCount.getText().toString().trim();
                if (listener != null && !count1.equals("") && !count2.equals(""))
                    listener.onTableInserted(Integer.valueOf(count1), Integer.valueOf(count2));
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

    // Callback that is invoked when a table is inserted
    public interface OnTableInsertListener {
        void onTableInserted(int columnCount, int rowCount);
    }
}
