/*
 * Shows a list of plain strings, one per row, and writes each string into the row's textView. A
 * row comes from support_list_row and is inflated only when no recycled row is passed in. The
 * adapter holds the caller's list itself, so its count and rows track that list's current
 * contents.
 */
package com.gallevan.models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gallevan.R;

import java.util.ArrayList;

public class SupportListAdapter extends BaseAdapter {

    //Attributes
    Context context;
    ArrayList<String> supportList;

    //Constructor
    public SupportListAdapter(Context context, ArrayList<String> supportList){
        this.context = context;
        this.supportList = supportList;
    }

    @Override
    public int getCount() {
        return supportList.size();
    }

    @Override
    public Object getItem(int position) {
        return supportList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row's id is 0, so callers must identify rows by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView =  inflater.inflate(R.layout.support_list_row, null);
        }

        TextView textView = (TextView)convertView.findViewById(R.id.textView);
        textView.setText(supportList.get(position));

        return convertView;
    }
}
