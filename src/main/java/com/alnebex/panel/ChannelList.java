/*
 * Shows the list of radio channels in a list fragment and opens ChannelDetailActivity for a tapped
 * row. After the host activity is created, displayListView wraps the channelList field in a new
 * LazyAdapter if it is set. If the field is null and a network is connected, it starts GetUserList
 * instead. That task posts to the stats endpoint and turns each entry of the reply's stats array
 * into a map holding the channel name and three state strings, which it passes to a LazyAdapter.
 * The progress dialog field is shared between the task and onPause, which dismisses the dialog
 * when the fragment pauses.
 */
package com.alnebex.panel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelList extends ListFragment{
    
	// List View 
	ListView list;
    LazyAdapter adapter;
    /**
     * Read by displayListView; onPostExecute fills its own local list of the same name, not this
     * field.
     */
    ArrayList<HashMap<String, String>> channelList;
    
    // Keys for the nodes
    static final String KEY_CHANNEL = "channel_name";
    static final String KEY_STATE = "server_state";
    static final String KEY_DJSTATE = "dj_state";
    static final String KEY_SOURCESTATE = "source_state";
    
    public HTTPhelper httpClient = LoginActivity.httpClient;
    public String baseUrl = LoginActivity.baseUrl;
    
    private View view;
    
    private GetUserList mLoadTask = null;
    /**
     * Shared with GetUserList so that onPause can dismiss a dialog that is still showing.
     */
    ProgressDialog progressDialog = null;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	if (container == null) {
            // No container to attach to, so no view is created
            return null;
        }

        view = inflater.inflate(R.layout.main_channels, container, false);
        
        return view;
    }
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
      super.onActivityCreated(savedInstanceState);
      displayListView();
    }
    
    @Override
    public void onResume() { 
    	
        super.onResume();                
    }
    
    @Override
    public void onPause() { 
    	
        super.onPause();
        // Dismissing here keeps the dialog from outliving the paused screen while a load is still
        // running.
        if (progressDialog != null)
        progressDialog.dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A load still running would fill a list that is gone; onActivityCreated loads again.
        if (mLoadTask != null) mLoadTask.cancel(false);
    }
    

    /**
     * The channel name comes from the row's channel_name text view rather than from the adapter
     * data, so the row layout must contain that view.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// Getting values from selected ListItem
    	TextView c = (TextView) v.findViewById(R.id.channel_name);
    	String chann = c.getText().toString();
    	
        // Starting new intent in the detail view
        Intent intent = new Intent(getActivity(), ChannelDetailActivity.class);
        
        intent.putExtra("channel", chann);
        startActivity(intent);
    }
    

    
    private void displayListView() {
        	if (channelList == null){
        	ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	      	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	        
	        if (networkInfo != null && networkInfo.isConnected()) {
	        	mLoadTask = new GetUserList();
	        	mLoadTask.execute();
	        } else {
	        	CharSequence text = "No network connection available.";
				int duration = Toast.LENGTH_SHORT;
				
				Toast toast = Toast.makeText(getActivity(), text, duration);
				toast.show();
			}
        	
        	}
        	else {
    	        setListAdapter(new LazyAdapter(getActivity(), channelList));
        	}
    }
    
	
	public class GetUserList extends AsyncTask<Void, Void, String> {
    	
        @Override
        protected void onPreExecute(){
          progressDialog = ProgressDialog.show(getActivity(), getText(R.string.progres_dialog_title), getText(R.string.progres_dialog_descriptio), true);  
        }
 
        @Override
        protected String doInBackground(Void... params) {
        	// The endpoint is called with one dummy pair as the only body parameter.
        	List<NameValuePair> data = new ArrayList<NameValuePair>(1);
        	data.add(new BasicNameValuePair("dummy", "dummy"));
        	return makeCall(data);
			
        }
 
        public String makeCall(List<NameValuePair> data) {
			return httpClient.postPage(baseUrl + "/appApi/stats", data, false);
		}
 
        @Override
        protected void onPostExecute(String result) {
        	// A fresh list is built on each load; if parsing fails partway, the rows added before
        	// the failure are kept and shown.
        	ArrayList<HashMap<String, String>> channelList = new ArrayList<HashMap<String, String>>();
        	ParseJSON parser = new ParseJSON();
        	try {
				JSONObject theObj = parser.getObj(result);
				JSONArray stats = theObj.getJSONArray("stats");
				
				// Every stats entry needs all four keys; a missing key throws and stops the loop
				// at that entry.
				for(	int i = 0; i < stats.length(); i++){
					HashMap<String, String> map = new HashMap<String, String>();
					// Storing each json item in variable
					JSONObject c = stats.getJSONObject(i);
					map.put(KEY_CHANNEL, c.getString("channel_name"));
					map.put(KEY_STATE, c.getString("server_state"));
					map.put(KEY_DJSTATE, c.getString("dj_state"));
					map.put(KEY_SOURCESTATE, c.getString("source_state"));
					// adding HashList to ArrayList
					channelList.add(map);
				}
				progressDialog.dismiss();
				
					} 
        	catch (JSONException e) {
        		progressDialog.dismiss();
				e.printStackTrace();
			}
        	
        	// The adapter is set even after a parse failure, possibly with an empty list.
        	adapter = new LazyAdapter(getActivity(), channelList);

	        /** Setting the list adapter for the ListFragment */
	        getListView().getBackground().setDither(true); 
	        setListAdapter(adapter);
        }
	}      
}
