package com.alnebex.panel;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the DJ panel options and reports the tapped option to the host activity.
 */
public class DjPanelListFragment extends Fragment{
    
	OnDjOptionSelected mCallback;
	
	// Implemented by the host activity to handle the selected option
    public interface OnDjOptionSelected {
    	public void onOptionSelected(String text) throws ClassNotFoundException;
    }
    
    // List View 
	ListView list;
    
    SessionModel session = LoginActivity.session;
    private View view;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	if (container == null) {
            // No container to attach to, so no view is created
            return null;
        }

        view = inflater.inflate(R.layout.djpanel_list, container, false);
        
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
      super.onActivityCreated(savedInstanceState);
      
		// List of values that will be displayed in the list

		ArrayList<HashMap<String, String>> optionsList = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map;

		map = new HashMap<String, String>();
		// Each entry must carry the "text", "icon" and "class" keys that DjPanelListAdapter
		// receives.
		map.put("text", getString(R.string.messages));
		map.put("icon", "messages");
		map.put("class", "DjPanel_Messages");
		optionsList.add(map);
		
		map = new HashMap<String, String>();
		map.put("text", getString(R.string.shedule));
		map.put("icon", "shedule");
		map.put("class", "DjPanel_Shedule");
		optionsList.add(map);
		
		map = new HashMap<String, String>();
		map.put("text", getString(R.string.chat));
		map.put("icon", "chats");
		map.put("class", "DjPanel_Chat");
		optionsList.add(map);
		// The Users option is added last, and only when the session rank equals 1.
		if (session.Rank.equals(1)) {
			map = new HashMap<String, String>();
			map.put("text", getString(R.string.users));
			map.put("icon", "users");
			map.put("class", "DjPanel_Users");
			optionsList.add(map);
		}
      
		list = (ListView) view.findViewById(R.id.listOptions);

		// Getting adapter by passing the options list
		DjPanelListAdapter adapter = new DjPanelListAdapter(getActivity(), optionsList);
		list.setAdapter(adapter);
		
		/** Handling clicks on the options list */
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
				// Pass the tag of the selected option to the host activity
	        	  try {
					// The option view's tag must be non-null. A ClassNotFoundException from the
					// host is printed, and the click has no other effect.
					mCallback.onOptionSelected(v.findViewById(R.id.djpanel_option).getTag().toString());
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
		        	
			}
		});
    }
    
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast is done at attach time, so a host without the interface fails at once
            // instead of on the first click.
            mCallback = (OnDjOptionSelected) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDjOptionSelected");
        }
    }
}
