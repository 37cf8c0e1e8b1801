/*
 * Shows one message fetched from the server and offers reply and delete actions for it. onCreate
 * reads the message id and an outbox flag from the launching intent, then runs GetMessageDetails
 * when a network is connected, and that task's result fills the text views. Replying reads those
 * views and hands sender, subject and quoted body to the compose page of DjPanel_Messages.
 * Deleting goes through a confirm dialog and a DeleteMessages task that posts to the delete
 * endpoint and then refreshes the current list page; both tasks use the static HTTP client and
 * base URL.
 */
package com.alnebex.panel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Messages_View_Activity extends Activity {

	/**
	 * Both values are read from LoginActivity once, when this class is initialised, so a later
	 * change to those LoginActivity fields is not seen here.
	 */
	@SuppressLint("NewApi") 
	public static HTTPhelper httpClient = LoginActivity.httpClient;
	public static String baseUrl = LoginActivity.baseUrl;
	
    private TextView mFrom;
    private TextView mMessage;
    private TextView FromTo;
    private TextView subject;
    /**
     * Taken from the intent's "id" extra and sent by both the view request and the delete request.
     */
    private String messageId;
    private TextView date;
    /**
     * True only when the "tag" extra equals "outbox"; it hides the reply action and switches the
     * sender label to the recipient label.
     */
    private Boolean outbox;
    

    
    
	/**
	 * Holds the running details task and is set back to null when that task finishes or is
	 * cancelled.
	 */
	private GetMessageDetails mLoadTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.messages_detail_view);
			
		
        mFrom = (TextView)findViewById(R.id.message_from);
        mMessage = (TextView) findViewById(R.id.message_body);
        FromTo = (TextView) findViewById(R.id.FromTo);
        subject = (TextView)findViewById(R.id.det_message_subject);
        date = (TextView)findViewById(R.id.det_message_date);

        Intent intent = getIntent();
		// The intent must carry extras with both "id" and "tag" strings, since both are
		// dereferenced here.
		messageId = intent.getExtras().getString("id");
		outbox = intent.getExtras().getString("tag").equals("outbox");
				
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    // Details are requested only with a connected network; otherwise only a toast is shown and
	    // the views keep their layout text.
	    if (networkInfo != null && networkInfo.isConnected()) {
	    	mLoadTask = new GetMessageDetails();
			mLoadTask.execute((Void) null);	
		} else {
			CharSequence text = "No network connection available.";
			int duration = Toast.LENGTH_SHORT;
			Toast toast = Toast.makeText(this, text, duration);
			toast.show();
		}
		
	    
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.messages, menu);
		menu.findItem(R.id.deleteAction).setVisible(true).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.findItem(R.id.refresh_action).setVisible(false);
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is about to be shown, so the reply action is offered only for
		// inbox messages.
		menu.findItem(R.id.replay_action).setVisible(!outbox);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		AlertDialog deleteAction;
		
		switch(item.getItemId()){
		case R.id.replay_action:
			// Moves the messages pager to page index 2 before the compose fields are filled.
			DjPanel_Messages.mPager.setCurrentItem(2, true);
			ArrayAdapter composeAdapter = (ArrayAdapter) DjPanel_Messages.compose.spinner.getAdapter();
			// With an adapter on the compose spinner the reply goes straight into its widgets;
			// otherwise sender, subject and quoted body are stored in replyTo and replyData
			// instead.
			if(composeAdapter != null){
				DjPanel_Messages.compose.spinner.setSelection(composeAdapter.getPosition(mFrom.getText()));
				DjPanel_Messages.compose.subject.setText("Re: " + subject.getText());
				// The old body is quoted under a dashed line, so "Hi" becomes ten dashes, a
				// newline, then "Hi".
				DjPanel_Messages.compose.message.setText("----------"+ "\n" + mMessage.getText());
			} else {
				DjPanel_Messages.compose.replyTo = mFrom.getText();
				DjPanel_Messages.compose.replyData.put("subject", "Re: " + subject.getText());
				DjPanel_Messages.compose.replyData.put("message", "----------"+ "\n" + mMessage.getText());
			}
			finish();
			break;
		case R.id.deleteAction:
			 // Deletion only starts after the user confirms in the dialog built by Ask.
			 deleteAction = Ask();
			 deleteAction.show();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private AlertDialog Ask()
    {
        // The dialog is built but not shown; the caller shows it. Its positive button checks
        // connectivity again before starting a delete, and its negative button only closes it.
        AlertDialog confirmDialog = new AlertDialog.Builder(this)
        //set message, title, and icon
        .setTitle(R.string.action_delete)
        .setMessage(R.string.action_delete_description)
        .setIcon(R.drawable.warning)
        
        .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
        
        public void onClick(DialogInterface dialog, int whichButton) {
            
            dialog.dismiss();
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		    if (networkInfo != null && networkInfo.isConnected()) {
		    	DeleteMessages deletion = new DeleteMessages();
		    	deletion.execute();
		    	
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
	 * Posts the delete off the UI thread behind a modal progress dialog; on a true "status" it
	 * toasts the server's message, refreshes the list page and closes this screen.
	 */
	public class DeleteMessages extends AsyncTask<Void, Void, String> {
    	
    	ProgressDialog progressDialog;
    	
		@Override
		protected void onPreExecute() {
			
	        // The final true argument makes the progress dialog indeterminate.
	        progressDialog = ProgressDialog.show(Messages_View_Activity.this, 
	        		getText(R.string.progres_dialog_title), 
	        		getText(R.string.progres_dialog_descriptio), true);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> data = new ArrayList<NameValuePair>();
		    // The message id is the one this screen was opened with, so it is there even when
		    // the details did not load. It is sent as both the field name and its value.
		    data.add(new BasicNameValuePair(messageId, messageId));
			return makeCall(data);
		}
		
	    public String makeCall(List<NameValuePair> data){
	    	return httpClient.postPage(baseUrl + "/appApi/messages/p/delete", data, false);
		}
        
		@Override
		protected void onPostExecute(final String result) {			
			ParseJSON parser = new ParseJSON();
			try {
				JSONObject theObj = parser.getObj(result);
				if(theObj.getBoolean("status")){
					progressDialog.dismiss();
					Toast.makeText(Messages_View_Activity.this, theObj.getString("message") , Toast.LENGTH_SHORT).show();
					// The list fragment is looked up by the pager's current page index, so
					// listfrag must hold an entry at that index.
					DjPanel_Messages.ArrayListFragment frg = DjPanel_Messages.listfrag.get(DjPanel_Messages.mPager.getCurrentItem());
					
					frg.refresh();
					finish();
				} else {
					progressDialog.dismiss();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				progressDialog.dismiss();
			}			
		}
    }
	
	/**
	 * Fetches the message by id and fills the views on the UI thread; the views change only when
	 * the reply's "status" is true.
	 */
	public class GetMessageDetails extends AsyncTask<Void, Void, String> {
    	
    	ProgressDialog progressDialog;
    	
		@Override
		protected void onPreExecute() {
			
	        progressDialog = ProgressDialog.show(Messages_View_Activity.this, 
	        		getText(R.string.progres_dialog_title), 
	        		getText(R.string.progres_dialog_descriptio), true);
		}
		
		@Override
		protected String doInBackground(Void... params) {

			return makeCall();
		}
		
	    public String makeCall(){
	    	// Three is only an initial capacity; a single pair is added.
	    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("id", messageId));

			return httpClient.postPage(baseUrl + "/appApi/messages/p/view", nameValuePairs, false);
		}
        
		@Override
		protected void onPostExecute(final String result) {
			// Clearing the task reference and the dialog before parsing means both are released
			// even when the JSON is bad or the status is false.
			mLoadTask = null;
			progressDialog.dismiss();
			ParseJSON parser = new ParseJSON();
			try {
				JSONObject theObj = parser.getObj(result);
				if(theObj.getBoolean("status")){
					// Outbox messages were sent by the user, so the label shows the recipient
					// instead of the sender.
					if(outbox == true){
						FromTo.setText(getText(R.string.to));
					}
					mFrom.setText(theObj.getString(DjPanel_Messages.KEY_FROM));
					date.setText(theObj.getString(DjPanel_Messages.KEY_DATE));
					subject.setText(theObj.getString(DjPanel_Messages.KEY_SUBJECT));
					mMessage.setText(theObj.getString("message_body"));
					// Store the id on the body view.
					mMessage.setTag(theObj.getString(DjPanel_Messages.KEY_ID));	
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}

		
		}

	    @Override
		protected void onCancelled() {
	    	// Cancellation releases the task reference and the dialog just as a normal finish
	    	// does.
	    	mLoadTask = null;
	    	progressDialog.dismiss();
		}
	}
}
