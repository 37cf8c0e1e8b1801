/*
 * Logs the user out as soon as this view-less fragment is created. It clears the stored logged-in
 * flag, then posts a logout request behind a progress dialog. When the request finishes, it opens
 * LoginActivity and finishes the hosting activity.
 */
package com.alnebex.panel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TabLogout extends Fragment {
	
	private HTTPhelper httpClient = LoginActivity.httpClient;
	public String baseUrl = LoginActivity.baseUrl;
	/**
	 * Name of the private preferences file that holds the "isLoggedIn" flag.
	 */
	public static final String SETTINGS = "NAH_SETTINGS";
	private UserLogoutTask mAuthTask;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The flag is cleared and committed before the request is sent, so it stays cleared even
		// if the request fails or is cancelled.
		SharedPreferences settings = getActivity().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isLoggedIn", false);
		
		
		editor.commit();
		
		mAuthTask = new UserLogoutTask(); 
		mAuthTask.execute((Void) null);
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A request still running ends with its screen, and its dialog goes while the window is
		// there; the fragment made again for a turned screen logs out anew.
		mAuthTask.progressDialog.dismiss();
		mAuthTask.cancel(false);
	}

	
	
/**
 * Runs the logout request. The server's reply is not read.
 */
public class UserLogoutTask extends AsyncTask<Void, Void, String> {
	
	ProgressDialog progressDialog;
	
	@Override
     protected void onPreExecute() {
		progressDialog = ProgressDialog.show(TabLogout.this.getActivity(), 
											 TabLogout.this.getText(R.string.progres_dialog_title), 
											 TabLogout.this.getText(R.string.progres_dialog_descriptio), 
				 							 true);
	 }
	 @Override
     protected String doInBackground(Void... params) {
	 
		 return makeCall();
     }
	 
     public String makeCall() {   
    	 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1); 

    	 // The request carries a single fixed placeholder pair.
    	 nameValuePairs.add(new BasicNameValuePair("dummy", "dummy"));
    	 
    	 
    	 return httpClient.postPage(baseUrl+"/appApi/logout", nameValuePairs, false);
    	 
     }
     
     @Override
     protected void onPostExecute(String result) {
    	 
		// Whatever the reply holds, the login screen opens and the host activity closes.
		progressDialog.dismiss();
    	Intent intent = new Intent(TabLogout.this.getActivity(), LoginActivity.class);
		startActivity(intent);
		TabLogout.this.getActivity().finish();

    	 
     }

	   @Override
	   protected void onCancelled() {

	      // When cancelled, only the dialog is closed and the login screen is not opened.
	      progressDialog.dismiss();

	   }
}


	
	
}
