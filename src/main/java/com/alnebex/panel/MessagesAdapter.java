/*
 * Binds a list of MessagesModel rows to message rows showing subject, sender, date and a delete
 * checkbox, and reuses row views through a ViewHolder kept in the view tag. Unread rows, those
 * whose read value is not "1", show the subject in bold. Each checkbox change updates that row's
 * selected flag, works out whether any row is selected, stores the answer in
 * DjPanel_Messages.ArrayListFragment.showDelete and rebuilds the options menu. When checkItem_flag
 * is false, each row being bound is forced to checkAll_flag.
 */
package com.alnebex.panel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

public class MessagesAdapter extends BaseAdapter {
	
	private Activity activity;
	private List<MessagesModel> data;
	private LayoutInflater inflater=null;
	/**
	 * Read only when checkItem_flag is false; each row bound then takes this checked state, in the
	 * view and in its model.
	 */
	boolean checkAll_flag = false;
	boolean checkItem_flag = true;

	public MessagesAdapter(Activity a, List<MessagesModel> d) {
		activity = a;
		data = d;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the index itself rather than the row's model.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder viewHolder;

		if(convertView==null){
			
			vi = inflater.inflate(R.layout.messages_singlerow, null);
			// Creates a ViewHolder and stores references to the child views
		   	viewHolder = new ViewHolder();
		   	viewHolder.subject = (TextView) vi.findViewById(R.id.subject);
		    viewHolder.from = (TextView) vi.findViewById(R.id.from);
		    viewHolder.messageDate = (TextView) vi.findViewById(R.id.message_date);
		    viewHolder.toDelete = (CheckBox) vi.findViewById(R.id.toDelete);
		     
		    // Attached once per new view; it finds its row through the position tag set at each
		    // bind, so a recycled view updates the model it currently shows.
		    viewHolder.toDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						int rowPosition = (Integer) buttonView.getTag();
						MessagesModel current = data.get(rowPosition);
						current.setSelected(buttonView.isChecked());
						boolean anySelected = false;
							// Stops at the first selected row; with an empty list, anySelected
							// stays false.
							for(MessagesModel row : data){
								anySelected = row.isSelected();
								if(anySelected){
									break;
								}
							}
						
						DjPanel_Messages.ArrayListFragment.showDelete = anySelected;
						// Rebuilding the menu lets the menu code read the new showDelete value.
						activity.invalidateOptionsMenu();
					}
		      });
		      // Stores the holder with the view.
		      vi.setTag(viewHolder);
	    }else{
	    	  // Recycles the existing view.
	      viewHolder = (ViewHolder) vi.getTag();
	    }
		MessagesModel message = data.get(position);
		
		viewHolder.subject.setTag(message.get(DjPanel_Messages.KEY_ID));
		viewHolder.subject.setText(message.get(DjPanel_Messages.KEY_SUBJECT));
		viewHolder.messageDate.setText(message.get(DjPanel_Messages.KEY_DATE));
		// The read state is stored on the date view as a Boolean, true when the value is "1".
		viewHolder.messageDate.setTag(message.get(DjPanel_Messages.KEY_ISREAD).equals("1"));
		if(!message.get(DjPanel_Messages.KEY_ISREAD).equals("1"))
			viewHolder.subject.setTypeface(null, Typeface.BOLD);
		else
			viewHolder.subject.setTypeface(null, Typeface.NORMAL);
		
		
		viewHolder.from.setText(message.get(DjPanel_Messages.KEY_FROM));
		viewHolder.toDelete.setTag(position);
		// A keyed tag keeps the message id next to the plain position tag that the listener reads.
		viewHolder.toDelete.setTag(R.id.toDelete, message.get(DjPanel_Messages.KEY_ID));
		
		// The position tag is set before setChecked, so the listener that setChecked may fire
		// updates the model for this row.
		if(!checkItem_flag){
			viewHolder.toDelete.setChecked(checkAll_flag);
			message.setSelected(checkAll_flag);
		}
		else{
			viewHolder.toDelete.setChecked(message.isSelected());
		}
	  return vi;
	}
	
	static class ViewHolder {
		  protected TextView subject;
		  protected TextView from;
		  protected TextView messageDate;
		  protected CheckBox toDelete;
	}
}
