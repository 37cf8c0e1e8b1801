/*
 * Shows the live details of one radio channel and, for sessions of rank 1, lets the user confirm
 * and send control commands for it. onCreate reads the channel name from the launching intent,
 * binds the detail views and, when a network is connected, runs GetChannelDetails. That task posts
 * the name to the stats endpoint and, on the UI thread, fills the text views and switches button
 * images by the server and dj states. A control button's tag becomes the action word:
 * controlsRequest asks for confirmation, and the positive button runs ControlRequest, which posts
 * to a control URL built from that action and actChannel and toasts the reply's message.
 */
package com.alnebex.panel;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelDetailActivity extends FragmentActivity {

    /**
     * Channel name sent as radio_name in detail requests, and saved under the key currentURL when
     * the instance state is saved.
     */
    public String mChannel ="";
    /**
     * Action word taken from the tapped button's tag; Ask sets it and ControlRequest sets it again
     * before the URL is built.
     */
    protected String action = null;
    
    // Keys for the nodes
    
    static final String KEY_STATE = "server_state";
    static final String KEY_DJSTATE = "dj_state";
    
    /**
     * Contract whose single method has the signature of a view click handler, matching the
     * activity's own controlsRequest method.
     */
    public interface controlsRequest {
    	public void controlsRequest(View view);
    }
    
    controlsRequest mCallback;
    /**
     * Session, HTTP helper and base URL are copied from LoginActivity's static fields when the
     * activity object is constructed, so they must already be set before this activity starts.
     */
    private SessionModel session = LoginActivity.session;  // A Shared session
    public HTTPhelper httpClient = LoginActivity.httpClient;
    public String baseUrl = LoginActivity.baseUrl;
    
    protected String actChannel;
    private View view;

    private GetChannelDetails mLoadTask = null;
    
    private TextView genre;
    private TextView title;
    private TextView listeners;
    private TextView next;
    private TextView channel;
    private ImageButton serverStart;
    private ImageButton djStart;
     
    public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // Save UI state changes to the savedInstanceState.
      savedInstanceState.putString("currentURL", mChannel);
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	if (savedInstanceState != null){
    		mChannel = savedInstanceState.getString("currentURL", "");
    	}
    	// Channel name passed by the clicked list item
    	Intent passed = getIntent();
    	mChannel = passed.getStringExtra("channel");
    	
    	// Control requests use actChannel as the id. It is copied once here, so later
    	// setChannel or updateChannel calls change mChannel but not actChannel.
    	actChannel = mChannel;
    	System.out.println(actChannel);
    	setContentView(R.layout.detail_view);  
    	
    	genre = (TextView)findViewById(R.id.detail_genre);
    	title = (TextView)findViewById(R.id.detail_info);
    	listeners = (TextView)findViewById(R.id.detail_listeners);
    	next = (TextView)findViewById(R.id.detail_next);
    	channel = (TextView)findViewById(R.id.channels);
    	serverStart = (ImageButton)findViewById(R.id.serverStart);
    	djStart = (ImageButton)findViewById(R.id.autodjSwitch);
    	
    	getSharedPreferences(LoginActivity.SETTINGS, MODE_PRIVATE);

    	
    	View channelControls = findViewById(R.id.channel_controls);
		channelControls.setVisibility(View.GONE);
		// The literal 1 is boxed to an Integer for equals, so the controls become visible only
		// when Rank equals that Integer.
		if (session.Rank.equals(1)) {
			channelControls.setVisibility(View.VISIBLE);
		}

    	
    	// Details load only with an active, connected network; otherwise a short toast is shown
    	// and the views keep their layout defaults.
    	ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        
        if (networkInfo != null && networkInfo.isConnected()) {
        	mLoadTask = new GetChannelDetails();
        	mLoadTask.execute((Void) null);
        } else {
        	CharSequence text = "No network connection available.";
			int duration = Toast.LENGTH_SHORT;
			
			Toast toast = Toast.makeText(this, text, duration);
			toast.show();
		}
    }
    
    public String getChannel(){
    	return mChannel;
    }
    
    public void setChannel(String channelName){
    	mChannel = channelName;
    }

    public void controlsRequest(View v) {
    	// The tapped view's tag names the action; for example, a tag of "stop" gives the title
    	// "Stop" and the message "Do you want to stop".
    	AlertDialog diaBox = Ask(v.getTag().toString());
    	diaBox.show();
    }
    
    private AlertDialog Ask(String doAction)
    {
    	action = doAction;
    	
    	// Upper-cases only the first character for the title and the positive button; substring(0,
    	// 1) needs an action of at least one character.
    	String actionCaption = action.substring(0, 1).toUpperCase() + action.substring(1);
    	
    	AlertDialog confirmDialog = new AlertDialog.Builder(this)
             //set message, title, and icon
             .setTitle(actionCaption)
             .setMessage("Do you want to " + action)
             .setIcon(R.drawable.warning)
 
             .setPositiveButton(actionCaption, new DialogInterface.OnClickListener() { 
                 public void onClick(DialogInterface dialog, int whichButton) {
                 	dialog.dismiss();
                 	ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                   	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                     
                     // Connectivity is checked again at confirm time, because it may have changed
                     // while the dialog was open.
                     if (networkInfo != null && networkInfo.isConnected()) {
                     	ControlRequest controlTask = new ControlRequest();
            			controlTask.execute(action);
                     } else {
                     	CharSequence text = "No network connection available.";
            			int duration = Toast.LENGTH_SHORT;
            			
            			Toast toast = Toast.makeText(getApplicationContext(), text, duration);
            			toast.show();
            		}
                 }
             })
 
             
             .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() { 
                 public void onClick(DialogInterface dialog, int which) { 
                     dialog.dismiss();
                 }
             })
             .create();
    	
    	return confirmDialog;
 
    }
    
	/**
	 * Reuses the onCreate load path for a new channel name; mLoadTask is replaced without
	 * cancelling a load that is still running.
	 */
	public void updateChannel(String channelName) {
		
		mChannel = channelName;
    	ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        
        if (networkInfo != null && networkInfo.isConnected()) {
        	mLoadTask = new GetChannelDetails();
        	mLoadTask.execute((Void) null);
        } else {
        	CharSequence text = "No network connection available.";
			int duration = Toast.LENGTH_SHORT;
			
			Toast toast = Toast.makeText(this, text, duration);
			toast.show();
		}
		
	}  
	
	/**
	 * Sends one control action in the background while an indeterminate progress dialog is shown.
	 */
	public class ControlRequest extends AsyncTask<String, Void, String> {
    	
    ProgressDialog progressDialog;
    	
        @Override
        protected void onPreExecute(){
          progressDialog = ProgressDialog.show(ChannelDetailActivity.this, getText(R.string.progres_dialog_title), getText(R.string.progres_dialog_descriptio), true);  
        }
 
        @Override
        protected String doInBackground(String... action) {
        	// The body list stays empty because the action and channel travel in the URL path.
        	List<NameValuePair> data = new ArrayList<NameValuePair>(1);
        	// Writes the action back to the outer field on the background thread before makeCall
        	// reads it.
        	ChannelDetailActivity.this.action = action[0];
        	return makeCall(data);
			
        }
 
        public String makeCall(List<NameValuePair> data) {
			System.out.println(actChannel);
			// With action stop and channel Main, this posts to baseUrl followed by
			// /djpanel/control/stop/id/Main.
			return httpClient.postPage(baseUrl + "/djpanel/control/" + ChannelDetailActivity.this.action + "/id/" + actChannel, data, false);
		}
 
        @Override
        protected void onPostExecute(String result) {
        	
        	ParseJSON parser = new ParseJSON();
        	// The progress dialog is dismissed on both the success path and the JSON failure path;
        	// a reply without a message key also lands in the catch.
        	try {
				JSONObject theObj = parser.getObj(result);
				progressDialog.dismiss();
				Toast.makeText(ChannelDetailActivity.this, theObj.getString("message"), Toast.LENGTH_SHORT).show(); 
			} 
        	catch (JSONException e) {
				e.printStackTrace();
				// Finish dialog if there was an error in parsing Json string
				progressDialog.dismiss();
			}
        }
	}
	
	
	
	/**
	 * Posts radio_name=mChannel to /appApi/statsDetails and fills the detail views from the reply.
	 */
	public class GetChannelDetails extends AsyncTask<Void, Void, String> {
    	
		ProgressDialog progressDialog;
    	
        @Override
        protected void onPreExecute(){
          progressDialog = ProgressDialog.show(ChannelDetailActivity.this, getText(R.string.progres_dialog_title), getText(R.string.progres_dialog_descriptio), true);  
        }
 
        @Override
        protected String doInBackground(Void... params) {
        	List<NameValuePair> data = new ArrayList<NameValuePair>(1);
        	data.add(new BasicNameValuePair("radio_name", mChannel));
        	return makeCall(data);
			
        }
 
        public String makeCall(List<NameValuePair> data) {
			return httpClient.postPage(baseUrl + "/appApi/statsDetails", data, false);
		}
 
        @Override
        protected void onPostExecute(String result) {
        	
        	ParseJSON parser = new ParseJSON();
        	try {
				JSONObject theObj = parser.getObj(result);

				title.setText(theObj.getString("title"));
				title.setSelected(true);
				genre.setText(theObj.getString("genre"));
				genre.setSelected(true);
				listeners.setText(theObj.getString("listeners"));
				listeners.setSelected(true);
				next.setText(theObj.getString("next"));
				next.setSelected(true);
				
				// States are compared as strings with "true". A match shows the stop image, and
				// for the server button sets the tag to stop so the next tap asks to stop. A false
				// state leaves the button as it was.
				if (theObj.getString("server_state").equals("true")){
					serverStart.setBackgroundResource(R.drawable.button_bundle_stop);
					serverStart.setTag("stop");
				}
				
				if (theObj.getString("dj_state").equals("true")){
					djStart.setBackgroundResource(R.drawable.button_bundle_stop);
				}
				
				// Heading is the detail_heading string, a space, then the channel name.
				channel.setText(getText(R.string.detail_heading) + " " + mChannel);
				progressDialog.dismiss();
			} 
        	catch (JSONException e) {
			e.printStackTrace();
			System.out.println(result);
			// Finish dialog if there was an error in parsing Json string
			progressDialog.dismiss();
			}
        }
        
        /**
         * Cancelling also dismisses the dialog, so it does not stay on screen after the task ends.
         */
        @Override
        protected void onCancelled(){
        	super.onCancelled();
        	progressDialog.dismiss(); 
        }
	}
}
