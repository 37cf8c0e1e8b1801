/*
 * Shows a login form, fills it from saved credentials in a private preferences file, and posts
 * login, password and device identifier to the panel's login endpoint on a background task. On
 * success it fills the static session, saves the credentials and opens the tabs activity; on
 * failure it shows the server response as an error on the password field. Other screens read the
 * static httpClient and baseUrl, so this activity must be created before them. When the saved
 * isLoggedIn flag is true, both onCreate and onResume call attemptLogin, and the mAuthTask guard
 * lets only one request run at a time.
 */
package com.alnebex.panel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	
	/**
	 * Built by the first LoginActivity created and kept for the process; Messages_Post_Fragment
	 * copies it when it is constructed.
	 */
	public static HTTPhelper httpClient = null;

	/**
	 * Read from the telephony manager in onCreate and sent with every login request from makeCall.
	 */
	public String deviceId = null;
	
    public static final String EXTRA_LOGGEDIN = "com.alnebex.panel.extra.LOGGED_IN";    
    /**
     * Static, so the values copied from a login response stay available to later screens.
     */
    public static SessionModel session = new SessionModel();
    /**
     * Prefix for every endpoint path, such as "/appApi/login", in this activity and the compose
     * fragment.
     */
    public static String baseUrl = null;
    
	/**
	 * Name of the private SharedPreferences file that holds the flag, the credentials and the
	 * login response data.
	 */
	public static final String SETTINGS = "NAH_SETTINGS";
	private Boolean isLoggedIn;
    
	private EditText mLoginView;
    private EditText mPasswordView;
    /**
     * Non-null while a login request runs; it is cleared in onPostExecute or onCancelled so that a
     * new attempt can start.
     */
    private UserLoginTask mAuthTask = null;


	private String mLogin;
	private String mPassword;
	private Integer mRank;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     
     setContentView(R.layout.activity_login);
     
     // A stored "baseUrl" setting takes priority over the built-in default.
     baseUrl = getSettings().getString("baseUrl", "https://panel.example");
     
     isLoggedIn = getSettings().getBoolean("isLoggedIn", false);
       
     TelephonyManager mTelephonyMgr;
     mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
     
     deviceId = mTelephonyMgr.getDeviceId();
     
     // Only the first creation builds the helper, passing this activity; later instances reuse it.
     if(httpClient == null){
		  httpClient = new HTTPhelper(LoginActivity.this);
	}
     
	// The saved login and password are written only after a successful login, and they prefill the
	// form so that auto-login can send them again.
	mLogin = getSettings().getString("login", null);
	
	mLoginView = (EditText) findViewById(R.id.email);
	
	mLoginView.setText(mLogin);
	
	mPassword = getSettings().getString("pass", null);
	
	mPasswordView = (EditText) findViewById(R.id.password);
	
	mPasswordView.setText(mPassword);
	
	// Runs before the listeners are attached; attemptLogin still validates the fields, so empty
	// saved values only mark errors.
	if(isLoggedIn){	    		
		attemptLogin();
	}

    mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
            if (id == R.id.login || id == EditorInfo.IME_NULL) {
                attemptLogin();
                return true;
            }
            return false;
        }
    });
    
    findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            attemptLogin();
        }
    });
   }
    
    @Override
    public void onResume(){
        super.onResume();
	    // The flag is read again here; on the first resume after onCreate, the task is already
	    // running, so attemptLogin returns at its guard.
	    isLoggedIn = getSettings().getBoolean("isLoggedIn", false);
	    if(isLoggedIn){	    		
			attemptLogin();
		}
    }
		
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }
    
    public void attemptLogin() {
    	
        if (mAuthTask != null) {
            return;
        }
        // Reset errors.
        mLoginView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        mLogin = mLoginView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (mPassword.length() < 4) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid login.
        if (TextUtils.isEmpty(mLogin)) {
            mLoginView.setError(getString(R.string.error_field_required));
            focusView = mLoginView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress dialog, and kick off a background task to
            // perform the user login attempt.
         	ConnectivityManager connMgr = (ConnectivityManager) 
         	getSystemService(Context.CONNECTIVITY_SERVICE);
         	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
         	// With no connection only a toast is shown; mAuthTask stays null, so the user can
         	// retry.
         	if (networkInfo != null && networkInfo.isConnected()) {
         		mAuthTask = new UserLoginTask();
                mAuthTask.execute((Void) null);
            } else {
         	        CharSequence text = "No network connection available.";
         	        int duration = Toast.LENGTH_SHORT;
         	 
         	        Toast toast = Toast.makeText(this, text, duration);
         	        toast.show();
         	}
        }
    }
    
    public class UserLoginTask extends AsyncTask<Void, Void, String> {
    	
    	ProgressDialog progressDialog;
    	
    	@Override
        protected void onPreExecute() {
           progressDialog = ProgressDialog.show(LoginActivity.this, getText(R.string.progres_dialog_title), getText(R.string.progres_dialog_descriptio), true);
        }
    	
        @Override
        protected String doInBackground(Void... params) {
        	    	 
        	return makeCall(mLogin, mPassword);
        }

        /**
         * Posts three form fields to baseUrl plus "/appApi/login" and returns the response text,
         * which AsyncTask hands to onPostExecute on the UI thread.
         */
        public String makeCall(String login, String pass){
      	 	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("login", login));
            nameValuePairs.add(new BasicNameValuePair("pass", pass));
            nameValuePairs.add(new BasicNameValuePair("deviceId", deviceId));
            return httpClient.postPage(baseUrl+"/appApi/login", nameValuePairs, false);
        }
        
        
        @Override
        protected void onPostExecute(final String result) {
            // Cleared before parsing, so a JSON failure below still leaves attemptLogin able to
            // start a new task.
            mAuthTask = null;
            progressDialog.dismiss();
            ParseJSON parser = new ParseJSON(); 
            JSONObject theObj;
			try {
				theObj = parser.getObj(result);
				
	            // The response must be a JSON object with a boolean "status"; if "isLoggedIn" is
	            // true, the session and saved settings are left as they are and only the
	            // navigation runs.
	            if (theObj.getBoolean("status")) {
					
					Boolean alreadyLogged = theObj.getBoolean("isLoggedIn");
					
					if(!alreadyLogged){
						JSONArray channels = theObj.getJSONArray("channels");
						ArrayList<String> list = new ArrayList<String>();
						
						for (int i=0; i<channels.length(); i++) {
						    list.add(channels.getString(i));
						}
						
						session.channels = list;
						session.Nickname = theObj.getString("nickname");
						session.Rank = theObj.getInt("rank");
						
						session.ScheduleInterval = theObj.getInt("schedule_interval");
						// settings() stores the string "true" as a boolean, which is the form that
						// onCreate and onResume read with getBoolean.
						settings("isLoggedIn", "true");

						settings("login", mLogin);
						settings("nickname",theObj.getString("nickname"));
						settings("pass", mPassword);
						settings("rank",theObj.getString("rank"));
						// The array is wrapped into an object, for example ["a","b"] becomes
						// {"channels":["a","b"]}, so that it can later be parsed as a JSON object.
						settings("channels", "{\"channels\":"+theObj.getJSONArray("channels").toString()+"}");
						
						 System.out.println("{\"channels\":"+theObj.getJSONArray("channels").toString()+"}");
						
					}
					
					Intent intent = new Intent(LoginActivity.this, TabsFragmentActivity.class);
					intent.putExtra(EXTRA_LOGGEDIN, true);
					startActivity(intent);
					// Finishing removes the login screen, so Back from the tabs does not return
					// here.
					finish();
	            }else{
	            	// On status false, the whole raw response text becomes the field error.
	            	mPasswordView.setError(result);
	                mPasswordView.requestFocus();
	            }
			} catch (JSONException e) {
				// On a parse failure the dialog is already dismissed, there is no navigation and
				// no message is shown.
				e.printStackTrace();
			}
            
        }

        @Override
        protected void onCancelled() {
            // Cancellation also clears the guard and closes the dialog, as the normal completion
            // does.
            mAuthTask = null;
            progressDialog.dismiss();
        }
    }
    
    /**
     * Writes one preference and returns whether it wrote anything: a null or empty value writes
     * nothing and returns false, the exact strings "true" and "false" are stored as booleans, and
     * anything else is stored as a string (settings("rank","3") stores "3"). commit writes before
     * the method returns.
     */
    public Boolean settings(String item, String value) {
		Boolean b = false;
		if (value != null && !value.isEmpty()) {
			SharedPreferences.Editor writeSettings = getSettings().edit();
			if (value.equals("true") || value.equals("false")) {
				writeSettings.putBoolean(item, Boolean.valueOf(value));
			} else
				writeSettings.putString(item, value);

			writeSettings.commit();

			b = true;
		}

		return b;
	}
	
	/**
	 * Looks up the same private preferences file on each call, so every reader and writer here
	 * shares one store.
	 */
	public final SharedPreferences getSettings() {
		return getSharedPreferences(SETTINGS, MODE_PRIVATE);
	}
	
}
