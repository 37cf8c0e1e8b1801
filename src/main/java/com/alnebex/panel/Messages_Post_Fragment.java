/*
 * Compose screen: loads recipient names into a spinner, then posts subject, message and recipient.
 * onCreate registers the fragment in DjPanel_Messages.compose and starts GetUsernamesTask, whose
 * list always starts with "ALL" and "CHANNEL". If replyTo is set, the finished load selects that
 * name and fills the fields from replyData. A successful send clears the fields, shows the server
 * message, refreshes list fragment 1 and moves the pager to page 1. baseUrl and httpClient are
 * copied from LoginActivity's statics at construction, so those must be set first, and the host
 * activity must implement PostMessageListener.
 */
package com.alnebex.panel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Messages_Post_Fragment  extends Fragment {

	/**
	 * Set in onAttach to the host activity.
	 */
	PostMessageListener mCallback;
	private View view;	
	/**
	 * Copied once when the fragment is constructed; later changes to the LoginActivity statics are
	 * not seen here.
	 */
	public String baseUrl = LoginActivity.baseUrl;
	public HTTPhelper httpClient = LoginActivity.httpClient;
	public EditText subject = null;
	public EditText message;	
	public Spinner spinner; 
	public Spinner to;
	public ArrayAdapter<String> adapter;
	GetUsernamesTask usernamesTask = null;
	/**
	 * Stays null until the username load finishes; onActivityCreated binds the spinner only when
	 * it is non-null.
	 */
	protected ArrayList<String> userList = null;
	/**
	 * When non-null, the finished load selects the spinner entry with this text and fills the
	 * subject and message from replyData's "subject" and "message" keys.
	 */
	public CharSequence replyTo = null;
	public HashMap<String, String> replyData = new HashMap<String, String>();
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A page made again for a turned screen is the one that replies fill, and keeps its menu.
		DjPanel_Messages.compose = this;
		setHasOptionsMenu(true);
	    if(userList == null){   	
	    	usernamesTask = new GetUsernamesTask();
	    	usernamesTask.execute((Void) null);
	   	}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// A load still running would fill a page whose screen is gone.
		if (usernamesTask != null) usernamesTask.cancel(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // Inflate the layout for this fragment
		if (container == null) {
			return null;
		}
		    
		view = inflater.inflate(R.layout.messages_post_fragment, container, false);
		spinner = (Spinner) view.findViewById(R.id.contactsSpinner);
		subject = (EditText) view.findViewById(R.id.postSubject);
		message = (EditText) view.findViewById(R.id.postMessage);
		
	    return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		// Covers a load that finished before the view existed.
		if(userList != null){
			adapter = new ArrayAdapter<String>(getActivity(),R.layout.spinner_layout, userList);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}
	}
	
	
 	public class GetUsernamesTask extends AsyncTask<Void, Void, String> {      	
 		ProgressDialog progressDialog;
 	       @Override
 	       protected void onPreExecute() {
 	          progressDialog = ProgressDialog.show(getActivity(),getText(R.string.progres_dialog_title), getText(R.string.progres_dialog_getusers), true);
 	       } 
 	       
 	       @Override
 	       protected String doInBackground(Void... actions) {
            // The request sends no form fields.
            List<NameValuePair> data = new ArrayList<NameValuePair>(1);
	 	        return makeCall(data);
 	       }

          public String makeCall(List<NameValuePair> data){
                return httpClient.postPage(baseUrl+"/appApi/getUsers", data, false);
          }
	       
	       @Override
	       protected void onPostExecute(String result) {
				// Rebuilt on each load, for example users [{"username":"a"}] gives
				// ["ALL","CHANNEL","a"].
				userList = new ArrayList<String>();
				userList.add("ALL");
				userList.add("CHANNEL");
				
				ParseJSON parser = new ParseJSON(); 

				JSONArray users;
				try {
					// If parsing fails, only the two fixed entries remain; the dialog is dismissed
					// on both paths.
					users = parser.getObj(result).getJSONArray("users");
			    	  for ( int i = 0; i < users.length(); i++ ) {
		                    JSONObject c = users.getJSONObject(i);

		                    userList.add(c.getString("username"));
		                }
			    	  progressDialog.dismiss();

				} catch (JSONException e) {
                    progressDialog.dismiss();

					e.printStackTrace();
				}
				
				 // A page made again for a turned screen has no view until it is shown; then
				 // onActivityCreated fills the spinner from the list.
				 if (spinner == null) return;
				 adapter  = new ArrayAdapter<String>(getActivity(),
						R.layout.spinner_layout, userList);
				 adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				 spinner.setAdapter(adapter);		
				 if(replyTo != null){
					 // The entry is matched by its text, so replyTo must equal a name in the list.
					 spinner.setSelection(adapter.getPosition(replyTo.toString()));
					 subject.setText(replyData.get("subject"));
					 message.setText(replyData.get("message"));
				 }
	       }
 	}

	/**
	 * Expects three parameters in this order: subject, message and recipient.
	 */
	public class PostMessage extends AsyncTask<String, Void, String> {

	       ProgressDialog progressDialog;
	       @Override
	       protected void onPreExecute() {
	          progressDialog = ProgressDialog.show(getActivity(), getText(R.string.progres_dialog_title), getText(R.string.progres_dialog_descriptio), true);
	       } 
	       
	       @Override
	       protected String doInBackground(String... params) {
 	 	        List<NameValuePair> data = new ArrayList<NameValuePair>(1);
	 	 	    data.add(new BasicNameValuePair("subject", params[0]));
 	 	 	    data.add(new BasicNameValuePair("message", params[1]));
 	 	 	    data.add(new BasicNameValuePair("to", params[2]));

	 	        return makeCall(data);
	       }

           public String makeCall(List<NameValuePair> data){

                 // Posts the three fields to baseUrl plus "/appApi/messages/p/post"; the response
                 // text goes to onPostExecute.
                 return httpClient.postPage(baseUrl+"/appApi/messages/p/post", data, false);
           }
	       
	       @Override
	       protected void onPostExecute(String result) {
				ParseJSON parser = new ParseJSON();

				JSONObject theObj;
				try {
					theObj = parser.getObj(result);
					// The fields are cleared only after the response parses as JSON.
					getActivity().getActionBar().setSelectedNavigationItem(2);
					subject.setText("");
					message.setText("");
					progressDialog.dismiss();
					Toast.makeText(getActivity(), theObj.getString("message"), Toast.LENGTH_SHORT).show();

					// Entry 1 of DjPanel_Messages.listfrag is refreshed, then the pager animates
					// to page 1.
					DjPanel_Messages.ArrayListFragment frg = DjPanel_Messages.listfrag.get(1);
					frg.refresh();
					
					DjPanel_Messages.mPager.setCurrentItem(1, true);
					
				} catch (JSONException e) {
					// On a parse failure the subject and message are kept, so the typed text is
					// not lost.
					e.printStackTrace();
					progressDialog.dismiss();

				}

	       }
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	}
	
    public interface PostMessageListener {
         public void postMessage(View view);
    }
   
    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
	     inflater.inflate(R.menu.post_message, menu);
	     super.onCreateOptionsMenu(menu, inflater);
	     // The menu resource also holds delete and refresh actions, which are hidden on this page.
	     menu.findItem(R.id.deleteAction).setVisible(false);
	     menu.findItem(R.id.refresh_action).setVisible(false);
   }
   
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		    switch (item.getItemId()) {
		    case R.id.send:
		    	
		    	to = (Spinner) view.findViewById(R.id.contactsSpinner);

				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					      Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden before the network check, so it closes even when no
					// request is sent.
					imm.hideSoftInputFromWindow(message.getWindowToken(), 0);
		    	
			   	ConnectivityManager connMgr = (ConnectivityManager) 
			   			getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			   	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			   	if (networkInfo != null && networkInfo.isConnected()) {
			   		    PostMessage postnew = new PostMessage();
				   		// The subject is required and the message may be empty; an empty subject
				   		// shows an error and sends nothing.
				   		if(TextUtils.isEmpty(subject.getText().toString())){
				            subject.setError(getString(R.string.error_field_required));
				            subject.requestFocus();
				   		}else{	   		
				   		    postnew.execute(subject.getText().toString(), message.getText().toString(), to.getSelectedItem().toString());
				   		}
			   	} else {
		   	        CharSequence text = "No network connection available.";
		   	        int duration = Toast.LENGTH_SHORT;
		   	 
		   	        Toast toast = Toast.makeText(getActivity(), text, duration);
		   	        toast.show();
		   	    }
			return true;
		    default:
			    // Any other item, Home included, finishes the host activity.
			    getActivity().finish();
			    return super.onOptionsItemSelected(item);
		    }
	}

	    @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);
	        
	        try {
	            // A host that does not implement the interface fails here, when the fragment
	            // attaches.
	            mCallback = (PostMessageListener) activity;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString() + " must implement PostMessageListener");
	        }
	    }
}
