/*
 * Shows a list of schedule entries in a list view, one row per entry, with the show name, start
 * and stop times, the DJ name and up to three marker icons. getView inflates the row layout only
 * when no recycled view is passed in. It caches the found child views in a ViewHolder stored as
 * the row's tag, so reused rows skip the lookups. On every call it reads the entry at the position
 * and rewrites the holder's fields and visibilities. The list is kept by reference, so getCount
 * follows its current size.
 */
package com.alnebex.panel;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class SheduleAdapter extends BaseAdapter{

	private Activity activity;
	private List<MessagesModel> data;
	private LayoutInflater inflater=null;
	
	
	public SheduleAdapter(Activity a, List<MessagesModel> d){
		activity=a;
		data=d;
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
		ViewHolder holder;
		// A null convertView means there is no recycled row to reuse, so the layout is inflated
		// and its child views are looked up once here.
		if(convertView==null){
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.shedule_singlerow, null);
            holder = new ViewHolder();
            holder.start = (TextView)vi.findViewById(R.id.start_h);
            holder.stop = (TextView)vi.findViewById(R.id.stop_h);
            holder.djname = (TextView)vi.findViewById(R.id.djname);
            holder.show = (TextView)vi.findViewById(R.id.showname);
            holder.iCyclic = vi.findViewById(R.id.schedule_show_perm);
            holder.iAutodj = vi.findViewById(R.id.schedule_show_autodj);
            holder.iGuest = vi.findViewById(R.id.schedule_show_guest);
            
            vi.setTag(holder);
		}else{
			holder=(ViewHolder)vi.getTag();
		}
		
		MessagesModel entry = data.get(position);
		
		holder.id = entry.get(DjPanel_Shedule.KEY_ID);
		holder.gst = entry.get(DjPanel_Shedule.KEY_AUTODJ);
		holder.cyclic = entry.get(DjPanel_Shedule.KEY_CYCLIC);
		holder.daynr = entry.get(DjPanel_Shedule.KEY_DAYNR);
		holder.guest = entry.get(DjPanel_Shedule.KEY_GUEST);
		holder.show.setText(entry.get(DjPanel_Shedule.KEY_SHOW));
		holder.show.setSelected(true);
		// Hour and minute are joined with a colon as given, with no padding, so hour 9 and minute
		// 5 show as 9:5.
		holder.start.setText(entry.get(DjPanel_Shedule.KEY_START_H)+":"+entry.get(DjPanel_Shedule.KEY_START_M));
		holder.stop.setText(entry.get(DjPanel_Shedule.KEY_STOP_H)+":"+entry.get(DjPanel_Shedule.KEY_STOP_M));
		holder.djname.setText(entry.get(DjPanel_Shedule.KEY_DJNAME));
		
		// All icons are hidden first because a recycled row may still show icons set for an
		// earlier entry.
		holder.iAutodj.setVisibility(View.GONE);
		holder.iCyclic.setVisibility(View.GONE);
		holder.iGuest.setVisibility(View.GONE);
		// The auto-DJ icon follows the value read with KEY_AUTODJ; only the exact string "1" turns
		// it on.
		if(holder.gst.equals("1")){
			holder.iAutodj.setVisibility(View.VISIBLE);
		}
		
		if(holder.cyclic.equals("1")){
			holder.iCyclic.setVisibility(View.VISIBLE);
		}
		
		if(holder.guest.equals("1")){
			holder.iGuest.setVisibility(View.VISIBLE);
		}
		
		return vi;
	}
	
	/**
	 * Caches one row's child views and values, and is reused whenever that row view is recycled.
	 */
	static class ViewHolder{
		
		protected TextView show;
		protected TextView start;
		protected TextView stop;
		protected TextView djname;
		protected String id;
		protected String gst;
		protected String cyclic;
		protected String daynr;
		protected String guest;
		
		protected View iAutodj;
		protected View iCyclic;
		protected View iGuest;
		
	}
	
}
