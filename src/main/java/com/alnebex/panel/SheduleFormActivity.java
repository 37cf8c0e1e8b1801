/*
 * Shows a form for adding or editing one schedule entry of a channel's day, and posts it to the
 * server. onCreate reads the channel, the day and, when editing, the entry's id and fields from
 * the launching intent. A session of rank 1 gets a user picker filled by GetUsernamesTask; other
 * ranks see their own nickname. Tapping a time field opens CustomTimePickerDialog, whose minutes
 * snap to the session's schedule interval, and the shared listener writes the result back into the
 * tapped field. The save menu action runs SheduleUpdate, which posts the form and, on success,
 * refreshes that day's list and closes the form.
 */
package com.alnebex.panel;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SheduleFormActivity extends FragmentActivity  implements AdapterView.OnItemSelectedListener {
	/**
	 * The start and stop field texts are sent as they stand, and showTimePickerDialog treats the
	 * texts "Start" and "Stop" as not yet set.
	 */
	public TextView StartTime;
	public TextView StopTime;
	/**
	 * autoDj is sent as the "cyclic" parameter and permShow as "perm". When editing, autoDj is
	 * loaded from the KEY_AUTODJ extra and permShow from KEY_CYCLIC.
	 */
	public CheckBox autoDj;
	public CheckBox permShow; 
	public EditText guestName;
	public EditText showName;
	public ArrayAdapter<String> adapter;
	protected Spinner spinner;
	@SuppressLint("NewApi")
	public String baseUrl = LoginActivity.baseUrl;
	public HTTPhelper httpClient = LoginActivity.httpClient; 
	/**
	 * Becomes true in onCreate once an update id is found. GetUsernamesTask's onPostExecute runs
	 * on the UI thread after onCreate returns, so it sees the final value.
	 */
	public boolean update = false;
	
	public String updateId = null;  //null by default if update its id of item to update
	/**
	 * One more than the day number in the intent; SheduleUpdate subtracts one again to find that
	 * day's list fragment.
	 */
	public String daynr = null;
	public String channel = null;
	/**
	 * The guest label comes first for rank 1, then each username from the server. Stays null until
	 * GetUsernamesTask finishes.
	 */
	protected ArrayList<String> userList = null;
	private SessionModel session = LoginActivity.session;
	
	
	
	
	/**
	 * Writes the picked time into the field of the most recently built CustomTimePickerDialog,
	 * zero-padded, so hour 9 and minute 5 become "09:05".
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener =
	        new TimePickerDialog.OnTimeSetListener() {
	            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	            	CustomTimePickerDialog.toUpdate.setText(String.format("%02d:%02d", hourOfDay, minute));  
	            }
	        };

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		channel = intent.getStringExtra("channel");
		// The day extra must be an integer string or parseInt throws; for example "0" becomes "1".
		daynr = Integer.toString((Integer.parseInt(intent.getStringExtra(DjPanel_Shedule.KEY_DAYNR)))+1);
		System.out.println(daynr);
		setContentView(R.layout.shedule_add_edit);		
		
		StartTime = (TextView)findViewById(R.id.showStart);
		StopTime = (TextView)findViewById(R.id.showStop);
		spinner = (Spinner) findViewById(R.id.usersSpinner);
	    spinner.setOnItemSelectedListener(this);
	    guestName = (EditText)findViewById(R.id.guestName);
	    showName = (EditText)findViewById(R.id.showName);
	    autoDj = (CheckBox) findViewById(R.id.schedule_autodjset);
	    permShow = (CheckBox) findViewById(R.id.schedule_permament);
	    
	    // Non-null only when editing an existing entry. It selects the prefill branch below and
	    // adds the "id" parameter in SheduleUpdate.
	    updateId = intent.getStringExtra(DjPanel_Shedule.KEY_ID);
	    
	    
	    if (session.Rank.equals(1)){  //rank 1 can pick any user or a guest
	    	// A ready list is bound here directly. Otherwise the usernames are fetched and bound,
	    	// with the same selection logic, in GetUsernamesTask.onPostExecute.
	    	if (userList!=null) {
	        	adapter = new ArrayAdapter<String>(this, R.layout.spinner_layout,userList);
	        	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	    spinner.setAdapter(adapter);
	    	    if (update) {
					if (intent.getStringExtra(DjPanel_Shedule.KEY_GUEST).equals("1")) { //if guest is set
						spinner.setSelection(adapter.getPosition(getString(R.string.guest)));
						guestName.setText(intent.getStringExtra(DjPanel_Shedule.KEY_DJNAME));
						guestName.setVisibility(View.VISIBLE);
					}
					else {
						spinner.setSelection(adapter.getPosition(intent.getStringExtra(DjPanel_Shedule.KEY_DJNAME)));
						guestName.setVisibility(View.GONE);
					}
				
	    	    }
	    	} else {
	    		GetUsernamesTask usernamesTask = new GetUsernamesTask(); 
	    		usernamesTask.execute((Void) null);
	    	}
	    } else {
	    	// Other ranks cannot choose: their nickname is shown and the picker is hidden without
	    	// an adapter, so it has no selected item when saving.
	    	TextView djname = (TextView)findViewById(R.id.djNameTextView);
	    	djname.setText(session.Nickname);
	    	spinner.setVisibility(View.GONE);
	    }
	    
		
		
		// When editing, the checkboxes, show name and times are prefilled from the extras. Each
		// checkbox extra must be present, since equals is called on it.
		if (updateId!=null){
			update = true;
			if (intent.getStringExtra(DjPanel_Shedule.KEY_AUTODJ).equals("1")) {
				autoDj.setChecked(true);
			}
			
			if (intent.getStringExtra(DjPanel_Shedule.KEY_CYCLIC).equals("1")) {
				permShow.setChecked(true);
			}
			showName.setText(intent.getStringExtra(DjPanel_Shedule.KEY_SHOW));
			StartTime.setText(intent.getStringExtra("start"));
			StopTime.setText(intent.getStringExtra("stop"));
			
				
		}
	}
	
	

    

	

	@Override
	public void onResume() {  // After a pause OR at startup
	    super.onResume();
	}
	
	
	@Override
	   public boolean onCreateOptionsMenu(Menu menu) {
	      super.onCreateOptionsMenu(menu);
	      MenuInflater inflater = getMenuInflater();
	      inflater.inflate(R.menu.shedule_update, menu);
	      return true;
	   }
	
	@Override
	   public boolean onOptionsItemSelected(MenuItem item) {
	      // Each tap on save starts its own SheduleUpdate; cancel closes the form without posting.
	      switch (item.getItemId()) {
	         case R.id.add_update_action:
	        	 	SheduleUpdate updateTask = new SheduleUpdate(); 
	        	 	updateTask.execute();
	         		break;
	         case R.id.cancel_action:
	         		finish();
	         		break;
	      }
	      return super.onOptionsItemSelected(item);
	   }
	
	
	
	
	
	/**
	 * Posts the form on a background thread behind a non-cancellable-looking progress dialog and
	 * reports the server's answer as a toast.
	 */
	public class SheduleUpdate extends AsyncTask<Void, Void, String> {
		
		ProgressDialog progressDialog;
		
		@Override
	     protected void onPreExecute() {
			progressDialog = ProgressDialog.show(SheduleFormActivity.this, 
					 SheduleFormActivity.this.getText(R.string.progres_dialog_title	), 
					 SheduleFormActivity.this.getText(R.string.progres_dialog_descriptio), 
					 true);
		 }
		 @Override
	     protected String doInBackground(Void... params) {
		 
			 return makeCall();
	     }
		 
	     /**
	      * Sends "id" only when editing, then the times, day and channel, either "gst" or "user",
	      * the show name, and both flags as "1" or "0".
	      */
	     public String makeCall() {   	 	    	 
	    	 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(); 
	    	 if (updateId!=null){
	    		 nameValuePairs.add(new BasicNameValuePair("id", updateId));
	    	 }
	    	 nameValuePairs.add(new BasicNameValuePair("start", StartTime.getText().toString()));
	    	 nameValuePairs.add(new BasicNameValuePair("stop", StopTime.getText().toString()));
	    	 nameValuePairs.add(new BasicNameValuePair(DjPanel_Shedule.KEY_DAYNR, daynr));
	    	 nameValuePairs.add(new BasicNameValuePair("channel", channel));
	    	 // A null selection (the hidden picker of other ranks) or the guest label sends the
	    	 // guest name field under "gst". Any other entry sends that username under "user".
	    	 if (spinner.getSelectedItem()==null || spinner.getSelectedItem().toString().equals(getString(R.string.guest))){
	    		 nameValuePairs.add(new BasicNameValuePair("gst", guestName.getText().toString()));
	    	 } else {
		    	 nameValuePairs.add(new BasicNameValuePair("user", spinner.getSelectedItem().toString()));
	    	 }
	    	 nameValuePairs.add(new BasicNameValuePair("name", showName.getText().toString()));
	    	 if (permShow.isChecked()){
	    		 nameValuePairs.add(new BasicNameValuePair("perm", "1"));
	    	 } else {
	    		 nameValuePairs.add(new BasicNameValuePair("perm", "0"));
	    	 }
	    	 if (autoDj.isChecked()){
	    		 nameValuePairs.add(new BasicNameValuePair("cyclic", "1"));
	    	 } else {
	    		 nameValuePairs.add(new BasicNameValuePair("cyclic", "0"));
	    	 }
	    	 

	    	 return httpClient.postPage(baseUrl+"/appApi/shedule/d/modify", nameValuePairs, false);
	    	 
	     }
	     
	     @Override
	     protected void onPostExecute(String result) {
	    	 	progressDialog.dismiss();
	    	 	ParseJSON parser = new ParseJSON();
	    	 	System.out.println(result);
	    		try {
	    			// The reply must be a JSON object holding "message" and "status". A
	    			// JSONException is only printed, so no toast appears and the form stays open.
	    			JSONObject theObj = parser.getObj(result);

	    			Toast toast =  Toast.makeText(SheduleFormActivity.this, theObj.getString("message"),Toast.LENGTH_SHORT);
	    			if (theObj.getBoolean("status")){
	    				// daynr - 1 undoes the +1 from onCreate, so day "1" refreshes fragment 0
	    				// before the form closes.
	    				DjPanel_Shedule.ArrayListFragment frg = DjPanel_Shedule.listfrag.get(Integer.parseInt(daynr)-1);
	    				frg.refresh();
	    				finish();
	    			} else {
	    				// Failure messages stay up longer than success messages.
	    				toast.setDuration(Toast.LENGTH_LONG);
	    			}
					toast.show();
									    
	    			
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    		}
	    	 
	     }
	     @Override
		   protected void onCancelled() {
			   progressDialog.dismiss();
		   }
	}
	
	
	/**
	 * Opens the snapping picker for the tapped time field v. It starts from the field's current
	 * value, or from now plus one interval while the field still reads "Start" or "Stop".
	 */
	public void showTimePickerDialog(View v) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		Date date = null;
		Calendar c = Calendar.getInstance();
		int minute = CustomTimePickerDialog.TIME_PICKER_INTERVAL;
		TextView btn = (TextView) v;
		// A field that is already set is parsed as HH:mm and used without the interval offset.
		if (!btn.getText().toString().equals("Start") && !btn.getText().toString().equals("Stop")){
			try {
				date = sdf.parse(btn.getText().toString());
			} catch (ParseException e) {
			}
			c.setTime(date);
			minute = 0; 

		}
		
		// With a 15-minute interval, 10:50 gives 65, which rounds to 60 and wraps to 0, and is
		// then set as 60 so the lenient calendar rolls to 11:00. From 10:07, 22 rounds down to 15,
		// giving 10:15. From 10:46, 61 becomes 75, which rolls to 11:15.
		int rounded = CustomTimePickerDialog.getRoundedMinute(c.get(Calendar.MINUTE)+minute);
		// A minute past 59 moves on to the next hour; so does the slot that getRoundedMinute wraps
		// to 0.
		c.set(Calendar.MINUTE, rounded == 0 && minute > 0 ? 60 : rounded);
		CustomTimePickerDialog timePickerDialog = new CustomTimePickerDialog(this, timeSetListener, c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE), v, DateFormat.is24HourFormat(this));
		timePickerDialog.setTitle(R.string.selectTime);
		timePickerDialog.show();

	}
	
	
	
	/**
	 * Time picker dialog whose minute wheel settles only on values that getRoundedMinute returns.
	 */
	static public class CustomTimePickerDialog extends TimePickerDialog {
		
		/**
		 * Read from the session once, when the class is first initialised, so later changes to the
		 * session's interval are not seen.
		 */
		public static final int TIME_PICKER_INTERVAL = LoginActivity.session.ScheduleInterval;
		private boolean mIgnoreEvent = false;
		/**
		 * Static, so it holds the field of whichever dialog was built last; the activity's
		 * timeSetListener writes into it.
		 */
		public static TextView toUpdate;

		public CustomTimePickerDialog(Context context,
				OnTimeSetListener callBack, int hourOfDay, int minute,
				View v, boolean is24HourView) {
			super(context, callBack, hourOfDay, minute, is24HourView); 
			toUpdate = (TextView)v;
		}

		@Override
		public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
			super.onTimeChanged(timePicker, hourOfDay, minute);
			setTitle(R.string.selectTime);
			// setCurrentMinute raises onTimeChanged again. The flag makes that nested call skip
			// rounding, so the correction runs once.
			if (!mIgnoreEvent) {
				minute = getRoundedMinute(minute);
				mIgnoreEvent = true;
				timePicker.setCurrentMinute(minute);

				mIgnoreEvent = false;
			}
		}

		/**
		 * Rounds down to a multiple of the interval, except that a minute exactly one past a
		 * multiple rounds up. With interval 15, stepping forward from 15 to 16 lands on 30, while
		 * stepping back from 15 to 14 lands on 0. A result of 60 wraps to 0, as for 46. Multiples,
		 * and any minute when the interval is 1, pass through unchanged.
		 */
		public static int getRoundedMinute(int minute) {
			if (TIME_PICKER_INTERVAL != 1) {
				if (minute % TIME_PICKER_INTERVAL != 0) {
					int minuteFloor = minute - (minute % TIME_PICKER_INTERVAL);
					minute = minuteFloor + (minute == minuteFloor + 1 ? TIME_PICKER_INTERVAL : 0);
					if (minute == 60) {
						minute = 0;
					}
				}
			}

			return minute;
		}

	}


	/**
	 * Shows and focuses the guest name field only while the guest label is selected.
	 */
	public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
		String selected = adapterView.getItemAtPosition(pos).toString();
		if ( selected.equals(getString(R.string.guest))){
			guestName.setVisibility(View.VISIBLE);
			guestName.requestFocus();
		} else {
			guestName.setVisibility(View.GONE);
		}
		
		
    }
	public void onNothingSelected(AdapterView<?> arg0) {}
	
	
	
	
	
	/**
	 * Fetches the usernames for the picker, then builds the list, binds it and restores the
	 * selection.
	 */
	public class GetUsernamesTask extends AsyncTask<Void, Void, String> {
		
		ProgressDialog progressDialog;
		
		@Override
	     protected void onPreExecute() {
			progressDialog = ProgressDialog.show(SheduleFormActivity.this, 
					 SheduleFormActivity.this.getText(R.string.progres_dialog_title	), 
					 SheduleFormActivity.this.getText(R.string.progres_dialog_getusers), 
					 true);
		 }
		 @Override
	     protected String doInBackground(Void... actions) {
		 
			 List<NameValuePair> data = new ArrayList<NameValuePair>(); 
			 return makeCall(data);
	     }
		 
	     public String makeCall(List<NameValuePair> data) { 
	    	 return httpClient.postPage(baseUrl+"/appApi/getUsers", data, false);
	    	 
	     }
	     
	     @Override
	     protected void onPostExecute(String result) {
	    		// The guest label is added before parsing, so it stays even when the reply cannot
	    		// be parsed.
	    		userList = new ArrayList<String>();
	    		if (SheduleFormActivity.this.session.Rank.equals(1)){
		    	 	userList.add(getString(R.string.guest));
	    		}
	    	 	ParseJSON parser = new ParseJSON();
	    		try {  //parse the user list
	    			JSONObject theObj = parser.getObj(result);
	    			JSONArray users = theObj.getJSONArray("users");
	    			
	    			
	    			// Each element of "users" must be an object with a "username" string. A
	    			// JSONException stops the loop, keeping the names added so far.
	    			for(int i = 0; i < users.length(); i++){
	    			     JSONObject c = users.getJSONObject(i);
	    			     userList.add(c.getString("username"));    
	    			   } 
				
	    			progressDialog.dismiss();
	    			
	    		} catch (JSONException e) {
	    			progressDialog.dismiss();
	    			e.printStackTrace();
	    		}
	    		
				// The list is bound even after a parse failure.
				ArrayAdapter adapter = new ArrayAdapter<String>(SheduleFormActivity.this, R.layout.spinner_layout, userList);
				adapter.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				// Defaults to the session's own nickname; when editing, the entry's guest or DJ
				// name then overrides it.
				spinner.setSelection(adapter.getPosition(SheduleFormActivity.this.session.Nickname));
				if (update) {
					Intent intent = getIntent();
					if (intent.getStringExtra(DjPanel_Shedule.KEY_GUEST).equals("1")) {
						spinner.setSelection(adapter.getPosition(getString(R.string.guest)));
						guestName.setText(intent.getStringExtra(DjPanel_Shedule.KEY_DJNAME));
						guestName.setVisibility(View.VISIBLE);
					}
					else {
						spinner.setSelection(adapter.getPosition(intent.getStringExtra(DjPanel_Shedule.KEY_DJNAME)));
						guestName.setVisibility(View.GONE);
					}
				}


	    	 
	     }
	}
	
}
