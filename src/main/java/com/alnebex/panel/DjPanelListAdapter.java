/*
 * Binds a list of option maps to rows inflated from the single-row layout, reusing the row the
 * list passes back when it has one. Each row takes its text and tag straight from its map and
 * looks its icon up by drawable name each time it is bound. The adapter keeps nothing beyond the
 * list it was given and one inflater.
 */
package com.alnebex.panel;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * DJ panel option rows, each a map with the "text" shown, the "icon" drawable name and the
 * "class" carried as the option's tag.
 */
public class DjPanelListAdapter extends BaseAdapter {
	
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater;
 
    public DjPanelListAdapter(Activity a, ArrayList<HashMap<String, String>> rows) {
        activity = a;
        data=rows;
        // The inflater is fetched once here and reused for every row that getView has to inflate.
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    @Override
    public int getCount() {
        return data.size();
    }
 
    @Override
    public Object getItem(int position) {
        return position;
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;

        if(convertView==null)
            vi = inflater.inflate(R.layout.djpanel_singlerow, null);
 
        TextView optionView = (TextView)vi.findViewById(R.id.djpanel_option);
        ImageView iconView = (ImageView)vi.findViewById(R.id.listIcon);
       
        HashMap<String, String> option = data.get(position);
        optionView.setText(option.get("text"));
        optionView.setTag(option.get("class"));
        // getIdentifier finds the drawable by the name stored under "icon" in this app's package.
        // The tag set just above carries the option's "class" value with the row, so a click
        // handler can read it.
        iconView.setImageResource(activity.getResources().getIdentifier(option.get("icon"), "drawable", activity.getPackageName()));

        return vi;
    }
}
