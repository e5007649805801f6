/*
 * Binds three parallel lists (file names, dates and sizes) to list_row rows in a RecyclerView,
 * taking one element from each list per position. The row count comes from fileNames alone, so
 * fileDates and fileSizes must be at least as long, or binding throws IndexOutOfBoundsException. A
 * tap anywhere on a row reports its position to the OnItemClickListener passed to the constructor.
 */
package com.MineVel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FileListAdapter extends RecyclerView.Adapter {
    private static LayoutInflater inflater = null;
    Context context;
    /**
     * These default empty lists are replaced by the constructor arguments; the adapter keeps
     * references to the caller's lists.
     */
    ArrayList fileNames = new ArrayList();
    ArrayList fileSizes = new ArrayList();
    ArrayList fileDates = new ArrayList();
    private OnItemClickListener listener;
    /**
     * Receives the adapter position of the tapped row, which indexes the same three lists the
     * caller supplied.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public FileListAdapter(Context context, ArrayList fileNames, ArrayList fileDates, ArrayList fileSizes, OnItemClickListener listener) {
        this.context = context;
        this.fileNames = fileNames;
        this.fileDates = fileDates;
        this.fileSizes = fileSizes;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_row,parent,false);
        FileViewHolder viewHolder = new FileViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((FileViewHolder) holder).rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
        (( FileViewHolder) holder).filenameView.setText(fileNames.get(position).toString());
        ((FileViewHolder) holder).dateView.setText(fileDates.get(position).toString());
        ((FileViewHolder) holder).sizeView.setText(fileSizes.get(position).toString());
    }

    @Override
    public int getItemCount() {
        return fileNames.size();
    }

    /**
     * Caches the row's views once per inflated row so rebinding avoids repeated findViewById
     * lookups.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder {
        TextView filenameView;
        TextView sizeView;
        TextView dateView;
        RelativeLayout rowLayout;
        public FileViewHolder(View v) {
            super(v);
            filenameView = (TextView) v.findViewById(R.id.filename);
            dateView = (TextView) v.findViewById(R.id.date);
            sizeView = (TextView) v.findViewById(R.id.size);
            rowLayout = (RelativeLayout) v.findViewById(R.id.layout1);
        }
    }
}
