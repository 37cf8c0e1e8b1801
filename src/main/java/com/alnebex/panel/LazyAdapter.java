/*
 * Binds a list of channel rows, each a map of strings, to a row layout showing the channel name
 * and icons for the server, DJ and source states. It also colours each row's background by which
 * of those states are down.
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

public class LazyAdapter extends BaseAdapter {
	
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    /**
     * One per adapter, from its own activity.
     */
    private LayoutInflater inflater=null;
    /**
     * Scratch values that getView overwrites on every call before reading them; they carry nothing
     * from one row to the next.
     */
    private Integer serverstate = null;
    private Integer djstat = null;
    private Integer srcstat = null;
 
    public LazyAdapter(Activity a, ArrayList<HashMap<String, String>> rows) {
        activity = a;
        data=rows;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    @Override
    public int getCount() {
        return data.size();
    }
 
    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the row map.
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
            vi = inflater.inflate(R.layout.channel_singlerow, null);
 
        TextView channelView = (TextView)vi.findViewById(R.id.channel_name); // title
        ImageView serverstateView = (ImageView)vi.findViewById(R.id.serverstate);
        ImageView djstateView = (ImageView)vi.findViewById(R.id.autodjstate);
        ImageView srcstateView = (ImageView)vi.findViewById(R.id.sourcestate);
       
        HashMap<String, String> row = data.get(position);
        // Each state must be exactly "true" or "false"; for any other or missing value State.get
        // returns null, and unboxing that in the comparisons below throws NullPointerException.
        HashMap<String, Boolean> State = new HashMap<String, Boolean>();
        State.put("true", true);
        State.put("false", false);
        
        String serverState = row.get("server_state");
        String autodjState = row.get("dj_state");
        String sourceState = row.get("source_state");
        // Reset on every call because a recycled view keeps the background of the row it last
        // showed.
        vi.setBackgroundResource(R.drawable.gradient_channel_row);
        
        // Later setBackgroundResource calls override earlier ones, so danger beats warning, which
        // beats the plain gradient. For example, server up, DJ down and source up gives warning,
        // while a down server alone gives danger.
        if(State.get(serverState) == true) {
        	serverstate = R.drawable.serverup_large;
        } else {
        	serverstate = R.drawable.serverdown_large;
        }
        
        if(State.get(autodjState) == true) {
        	djstat = R.drawable.autodjup_large;
        } else {
        	djstat = R.drawable.autodjdown_large;
        	vi.setBackgroundResource(R.drawable.gradient_channel_row_warning);
        }
        
        if(State.get(sourceState) == true) {
        	srcstat = R.drawable.sourceup_large;
        } else {
        	srcstat = R.drawable.sourcedown_large;
        	vi.setBackgroundResource(R.drawable.gradient_channel_row_warning);
        }
        
        if((State.get(sourceState) == false && State.get(autodjState) == false) || State.get(serverState) == false) {
        	vi.setBackgroundResource(R.drawable.gradient_channel_row_danger);
        }
        
        vi.getBackground().setDither(true);

        channelView.setText(row.get("channel_name"));
        serverstateView.setImageResource(serverstate);
        djstateView.setImageResource(djstat);
        srcstateView.setImageResource(srcstat);

        return vi;
    }
}
