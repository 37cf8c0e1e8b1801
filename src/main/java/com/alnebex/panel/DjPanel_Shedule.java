/*
 * Shows one channel's weekly schedule as seven swipeable day pages, and lets the user add, edit,
 * refresh and delete entries through a remote API. onCreate reads the saved channel list into the
 * action bar's drop-down. Choosing a channel stores it in the static channel field, drops the
 * cached pages and attaches a fresh MyAdapter opened on today's page. Each page is an
 * ArrayListFragment; its GetShedule task posts the page's day number and the channel to the list
 * endpoint and shows the parsed rows. The activity and every page share the static fields channel,
 * refreshItem, httpClient, baseUrl, session and listfrag.
 */
package com.alnebex.panel;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DjPanel_Shedule extends FragmentActivity {	
	/**
	 * Page count returned by MyAdapter.getCount; onCreate raises it to 7 before any adapter is
	 * attached, which matches the seven titles in getPageTitle.
	 */
	static int NUM_ITEMS = 4;
	/**
	 * These three are read from LoginActivity once, when this class is first initialized; if
	 * LoginActivity later assigns new objects to its fields, these keep the old references.
	 */
	public static HTTPhelper httpClient = LoginActivity.httpClient;
	static String baseUrl = LoginActivity.baseUrl;
	public static SessionModel session = LoginActivity.session;
	
	/**
	 * JSON field names read from each schedule row and also used as Intent extra keys for
	 * SheduleFormActivity; KEY_DAYNR is also the POST parameter naming the day.
	 */
	static String KEY_ID = "id";
	static String KEY_START_H = "start_h";
	static String KEY_START_M = "start_m";
	static String KEY_STOP_H = "stop_h";
	static String KEY_STOP_M = "stop_m";
	static String KEY_AUTODJ = "gst";
	static String KEY_CYCLIC = "perm";
	static String KEY_SHOW = "show_name";
	static String KEY_DJNAME = "djname";
	static String KEY_GUEST = "guest";
	static String KEY_DAYNR = "daynr";
	

	public MyAdapter mAdapter;
	public ViewPager mPager;
	public Menu menu = null;
	/**
	 * Set in onCreateOptionsMenu; when it is not null, GetShedule shows its progress in this
	 * action bar item instead of a dialog.
	 */
	public static MenuItem refreshItem = null;
	public static MenuInflater menuInflater = null;
	public static Spinner channelsSpinner;
	public ArrayList<String> channels = new ArrayList<String>();
	/**
	 * Maps day position to page fragment; MyAdapter.getItem and instantiateItem fill it, and
	 * choosing a channel empties it so the new adapter builds fresh pages.
	 */
	public static HashMap<Integer , ArrayListFragment> listfrag = new HashMap<Integer , ArrayListFragment>();
	/**
	 * Channel chosen in the drop-down; GetShedule sends it as the channel POST parameter, leaving
	 * the parameter out while it is null, and the add form receives it.
	 */
	public static String channel = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shedule_pager);
		
		ActionBar actionBar = getActionBar();
		
		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setPageTransformer(true, new DepthPageTransformer());
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			@Override
			public void onPageSelected(int position) {
				invalidateOptionsMenu();
				
			}
			
		});
		
		NUM_ITEMS = 7;
		SharedPreferences settings = getSharedPreferences(LoginActivity.SETTINGS, Context.MODE_PRIVATE);
		// Expected to hold a JSON object whose "channels" array lists the channel names; a
		// JSONException is only printed, and the action bar then never switches to list
		// navigation.
		String channelsD = settings.getString("channels", null);
		ParseJSON parser = new ParseJSON();
		JSONObject channelsObj;
		JSONArray jsonArray;
		try {
			channelsObj = parser.getObj(channelsD);
			jsonArray = channelsObj.getJSONArray("channels");
			if(jsonArray != null) {
				int len = jsonArray.length();
			   for (int i=0;i<len;i++){
				   channels.add(jsonArray.getString(i));
			   }

			   ActionBar.OnNavigationListener  mOnNavigationListener = new ActionBar.OnNavigationListener() {
				    @Override
					public boolean onNavigationItemSelected(int position, long itemId) {
				    	// position indexes channels directly because the drop-down adapter below
				    	// is built over that same list.
				    	channel = channels.get(position);
				    	listfrag.clear();
						// A new adapter is made, rather than the old one refreshed, so that no
						// page still holding the previous channel's rows is reused.
						mAdapter = new MyAdapter(getSupportFragmentManager());
						mPager.setAdapter(mAdapter);
						// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting 2 gives
						// Monday = 0; Wednesday, for example, is 4 and opens page 2.
						int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 2;
						// Pages start on Monday, so Sunday is the last page
						if (day < 0) {
							day = 6;
						}
						mPager.setCurrentItem(day, true);
						System.out.println(day);
						return true;
				    }
				};
			 
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, channels);   

				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				// Set the SpinnerAdapter (ArrayAdapter in this case)
				// and the navigation callback.
				actionBar.setListNavigationCallbacks(adapter, mOnNavigationListener);

			   
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId())    
		 {
		    case R.id.add_action:
		    	Intent intent = new Intent(this, SheduleFormActivity.class);
		    	// The current page position doubles as the day number, so adding from the first
		    	// page sends "0".
		    	intent.putExtra(DjPanel_Shedule.KEY_DAYNR, Integer.toString((mPager.getCurrentItem())));
		    	intent.putExtra("channel", channel);
		        startActivity(intent);
		        break;
		 }
		return super.onOptionsItemSelected(item);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menus) {
		menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.shedule, menus);
		menu = menus;
		// Kept static so that the GetShedule task of any page can swap this item for a progress
		// bar.
		refreshItem = menu.findItem(R.id.refresh_action);
		channelsSpinner = (Spinner) findViewById(R.id.channelsSpin);
		super.onCreateOptionsMenu(menu);
		
		return true;
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	
	
	/**
	 * One day's list of schedule entries. mNum is both its page position and the day number sent
	 * to the server, and sheduleList holds the rows loaded for it.
	 */
	public static class ArrayListFragment extends ListFragment {
		int mNum;
		public List<MessagesModel> sheduleList = null;
		View view;
		String actualModel;

		SheduleAdapter adapter;
		String tag;
		
		
		/**
		 * Create a new instance of ArrayListFragment, providing "num"
		 * as an argument.
		 */
		static ArrayListFragment newInstance(int num) {
			ArrayListFragment f = new ArrayListFragment();

			// Supply num input as an argument.
			Bundle args = new Bundle();
			args.putInt("num", num);
			f.setArguments(args);

			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// The fallback applies only when no arguments exist; pages made by newInstance always
			// carry "num".
			mNum = getArguments() != null ? getArguments().getInt("num") : 1;
			tag = getArguments() != null ? getArguments().getString("tag") : "inbox";
			// A page made again for a turned screen keeps its menu.
			setHasOptionsMenu(true);
		}

		private GetShedule mLoadTask = null;
		public void refresh() {
			// Cleared first so that, if the view is rebuilt before the new rows arrive,
			// onActivityCreated loads again instead of showing the old rows.
			sheduleList = null;
			ConnectivityManager connMgr = (ConnectivityManager) 
					getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			// Without a connected network no task starts: the current adapter stays on screen and
			// a short toast is shown.
			if (networkInfo != null && networkInfo.isConnected()) {
				mLoadTask = new GetShedule();
				mLoadTask.execute(mNum);
			} else {
				CharSequence text = "No network connection available.";
				int duration = Toast.LENGTH_SHORT;
			
				Toast toast = Toast.makeText(getActivity(), text, duration);
				toast.show();
				}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			
			view = inflater.inflate(R.layout.messages_list, container, false);
			
			return view;
		}
		
		/**
		 * Returns true for every item, not only for refresh, so the caller always treats the item
		 * as handled here.
		 */
		public boolean onOptionsItemSelected(MenuItem item) {

			switch (item.getItemId()){
					case R.id.refresh_action:
						refresh();
					break;
				}
				return true;
		}


		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			
			// A kept fragment whose view is rebuilt still holds its rows, so only a page without
			// rows goes to the network.
			if (sheduleList == null) {  
				ConnectivityManager connMgr = (ConnectivityManager) 
						getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					mLoadTask = new GetShedule();
					mLoadTask.execute(mNum);
				} else {
					CharSequence text = "No network connection available.";
					int duration = Toast.LENGTH_SHORT;
				
					Toast toast = Toast.makeText(getActivity(), text, duration);
					toast.show();
					}
				
			} else {
				setListAdapter(new SheduleAdapter(getActivity(), sheduleList));
			}
			// The long-press menu for editing and deleting is registered only when session.Rank
			// equals 1.
			if(session.Rank.equals(1)) {
				registerForContextMenu(getListView());
			}

		}
		
		  @Override
		  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		      super.onCreateContextMenu(menu, v, menuInfo);
		      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		      // The title comes from the row on screen, which stays while a refresh reloads the list.
		      actualModel = ((SheduleAdapter.ViewHolder) info.targetView.getTag()).show.getText().toString();
		      menu.setHeaderTitle(actualModel);
		      MenuInflater inflater = getActivity().getMenuInflater();
		      inflater.inflate(R.menu.shedule_context_menu, menu);
		  }

		  @Override
		  public boolean onContextItemSelected(MenuItem item) {
		      // Every added day page is offered the item; only the page on screen acts on it.
		      if (!getUserVisibleHint()) return false;
		      boolean returnVal = true;
		      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		      // The pressed row's tag must be a SheduleAdapter.ViewHolder; its id, flags and day
		      // number feed both actions below.
		      SheduleAdapter.ViewHolder holder = (SheduleAdapter.ViewHolder) info.targetView.getTag();
		      
		      switch(item.getItemId()) {
		      
		          case R.id.schedule_item_edit:
		        	  
		               	Intent intent = new Intent(getActivity(), SheduleFormActivity.class);
			        	intent.putExtra(DjPanel_Shedule.KEY_ID, holder.id);
			        	intent.putExtra(DjPanel_Shedule.KEY_AUTODJ, holder.gst);
			        	intent.putExtra(DjPanel_Shedule.KEY_CYCLIC, holder.cyclic);
			        	intent.putExtra(DjPanel_Shedule.KEY_GUEST, holder.guest);
			        	intent.putExtra(DjPanel_Shedule.KEY_DAYNR, holder.daynr);
			        	// Show, DJ name, start and stop are taken from the text on screen, not
			        	// from sheduleList.
			        	intent.putExtra(DjPanel_Shedule.KEY_SHOW, holder.show.getText());
			        	intent.putExtra(DjPanel_Shedule.KEY_DJNAME, holder.djname.getText());
			        	intent.putExtra("start", holder.start.getText());
			        	intent.putExtra("stop", holder.stop.getText());
			            startActivity(intent);
		              break;
		          case R.id.schedule_item_delete:
		        	  // Deletion waits for the confirmation dialog, and holder.id is the only
		        	  // value sent to the server.
		        	  AlertDialog alert = Ask(holder.id);
		        	  alert.show();
		              break;
		          default:
		              returnVal = super.onContextItemSelected(item);
		              break;
		      }
		      return returnVal;   
		  }
		  
		/**
		 * Builds the confirmation dialog without showing it. The positive button closes it, checks
		 * the network and starts DeleteMessages with the id; the negative button only closes it.
		 */
		private AlertDialog Ask(final String id) {
			final String ids = id;
			AlertDialog confirmDialog =new AlertDialog.Builder(getActivity())
	
			    .setTitle(R.string.action_delete)
			    .setMessage(R.string.action_delete_description)
			    .setIcon(R.drawable.warning)
			 
			    .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
			 
			        public void onClick(DialogInterface dialog, int whichbutton) {
			 
			       		dialog.dismiss();
			       		ConnectivityManager connMgr = (ConnectivityManager) 
    						getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    						NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
					if (networkInfo != null && networkInfo.isConnected()) {
				       	DeleteMessages mDelete = new DeleteMessages();
					    mDelete.execute(ids);
    						} else {
    							CharSequence text = "No network connection available.";
    							int duration = Toast.LENGTH_SHORT;
    						
    							Toast toast = Toast.makeText(getActivity(), text, duration);
    							toast.show();
    							}
			        	}
			    }).setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
			return confirmDialog;
		}
		@Override
		public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
			inflater.inflate(R.menu.messages_select_all, menu);
			super.onCreateOptionsMenu(menu, inflater);
			  if(sheduleList != null)
				  for(MessagesModel entry : sheduleList)
					  {
					    if(!entry.isSelected())
					    {        
					    }
					  }
		}
		
		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			return;
		}
		

		/**
		 * Loads one day's rows: onPreExecute shows progress, doInBackground posts the day number
		 * and channel, and onPostExecute parses the reply into sheduleList and installs a new
		 * SheduleAdapter.
		 */
		public class GetShedule extends AsyncTask<Integer, Void, String> {
			ProgressDialog progressDialog = null;
			String daynr;
			String refresh;
			
			protected void onPreExecute() {
				// The choice made here decides the cleanup: progressDialog stays null exactly when
				// the action bar item was used, and onPostExecute tests that to undo the right
				// one.
				if(refreshItem != null) {
					refreshItem.setActionView(R.layout.progress_bar);
				} else {
					progressDialog = ProgressDialog.show(getActivity(),
	                getText(R.string.progres_dialog_title),
	                getText(R.string.progres_dialog_descriptio), true);
				}
				}

			@Override
			protected String doInBackground(Integer... actions) {
				List<NameValuePair> data = new ArrayList<NameValuePair>(1);
				// Kept in a field because onPostExecute stamps every parsed row with this day; for
				// example, page 2 sends and stamps "2".
				daynr =  Integer.toString(actions[0]);
				data.add(new BasicNameValuePair(KEY_DAYNR, daynr));
				if(channel != null) {
					data.add(new BasicNameValuePair("channel", channel));
				}
				return makeCall(data);
			}
			
			public String makeCall(List<NameValuePair> data) {
				return DjPanel_Shedule.httpClient.postPage(DjPanel_Shedule.baseUrl+"/appApi/shedule/d/list", data,false);
			}
			
			protected void onPostExecute(String result) { 
				// Created before parsing, so after a JSON error the page shows the rows read up to
				// that point, or none, instead of the old list.
				sheduleList = new ArrayList<MessagesModel>();
				JSONObject sheduleObj;
				ParseJSON parser = new ParseJSON();
				JSONArray shedule;
				try {
					sheduleObj = parser.getObj(result);
					shedule = sheduleObj.getJSONArray("shedule");
					// Every row must carry all ten fields read below; a missing one throws
					// JSONException, which ends the loop and keeps only the earlier rows.
					for(int i = 0; i < shedule.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						JSONObject c = shedule.getJSONObject(i);
						map.put(KEY_ID, c.getString(KEY_ID));
						map.put(KEY_START_H, c.getString(KEY_START_H));
						map.put(KEY_START_M, c.getString(KEY_START_M));
						map.put(KEY_STOP_H, c.getString(KEY_STOP_H));
						map.put(KEY_STOP_M, c.getString(KEY_STOP_M));
						map.put(KEY_DJNAME, c.getString(KEY_DJNAME));
						map.put(KEY_SHOW, c.getString(KEY_SHOW));
						map.put(KEY_AUTODJ, c.getString(KEY_AUTODJ));
						map.put(KEY_CYCLIC, c.getString(KEY_CYCLIC));
						map.put(KEY_GUEST, c.getString(KEY_GUEST));
						map.put(KEY_DAYNR, daynr);
						sheduleList.add(new MessagesModel(map));
					}
					if(progressDialog == null) {
						refreshItem.setActionView(null);
					} else {
						progressDialog.dismiss();
					}
					
				} catch (JSONException e) {
					if(progressDialog == null) {
						refreshItem.setActionView(null);
					} else {
						progressDialog.dismiss();
					}
					e.printStackTrace();
				}
				adapter = new SheduleAdapter(getActivity(), sheduleList);
				setListAdapter(adapter);
			}
			
		} 
		
		
		/**
		 * Deletes one entry by id behind a modal progress dialog, then shows the server's
		 * "message" text and reloads this page.
		 */
		public class DeleteMessages extends AsyncTask<String, Void, String> {
			ProgressDialog progressDialog;
			
			@Override
			protected void onPreExecute() {
				progressDialog = ProgressDialog.show(getActivity(),
				getText(R.string.progres_dialog_title),
				getText(R.string.progres_dialog_descriptio), true);
			}
			
			@Override
			protected String doInBackground(String... params) {
				List<NameValuePair> data = new ArrayList<NameValuePair>(1);
				data.add(new BasicNameValuePair(DjPanel_Messages.KEY_ID, params[0]));
				return makeCall(data);
			}
			public String makeCall(List<NameValuePair> data) {
				return DjPanel_Shedule.httpClient.postPage(DjPanel_Shedule.baseUrl+"/appApi/shedule/d/delete", data,false);
			}
			protected void onPostExecute(String result) { 
				ParseJSON parser = new ParseJSON();
				JSONObject theObj;
				try {
					theObj = parser.getObj(result);
					progressDialog.dismiss();
					Toast.makeText(getActivity(),
						theObj.getString("message"), Toast.LENGTH_SHORT)
						.show();
					// The reload removes the deleted entry from view. It runs only when the reply
					// parsed and had a "message"; otherwise the catch just closes the dialog.
					refresh();
				} catch (JSONException e) {
					e.printStackTrace();
					progressDialog.dismiss();
				}
			}
		}	
	}
	
	/**
	 * Serves the day pages, keeping their fragments in the static listfrag map so a position gets
	 * back the same page until the map is cleared.
	 */
	public class MyAdapter extends FragmentStatePagerAdapter {
		ArrayListFragment frag;
		ActionBar AB = null;
		public MyAdapter(FragmentManager fm) {
		
    	    
			super(fm);
		}

		@Override
		public int getCount() {
			return NUM_ITEMS;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			  
			
			String caption = null;
			// Positions outside 0 to 6 match no case and get a null title.
			switch (position) {
		        case 0:
		            caption = getString(R.string.mon).toUpperCase();
		            break;
		        case 1:
		            caption = getString(R.string.tue).toUpperCase();
		            break;
		        case 2:
		            caption = getString(R.string.wed).toUpperCase();
		            break;
		        case 3:
		            caption = getString(R.string.thu).toUpperCase();
		            break;
		        case 4:
		            caption = getString(R.string.fri).toUpperCase();
		            break;
		        case 5:
		            caption = getString(R.string.sat).toUpperCase();
		            break;
		        case 6:
		            caption = getString(R.string.sun).toUpperCase();
		            break;

			}

			return caption;
		}

		@Override
		public Fragment getItem(int position) {
			// A page is created at most once per position while the map keeps it; later calls
			// return the stored fragment.
			if(listfrag.get(position) == null) {
				frag = ArrayListFragment.newInstance(position);
				frag.setHasOptionsMenu(true);
				listfrag.put(position, frag);
			}
			return  listfrag.get(position);

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A turned screen gets back its saved pages without getItem, so each is stored here.
			listfrag.put(position, (ArrayListFragment) super.instantiateItem(container, position));
			return listfrag.get(position);
		}
	}
	
	
}
