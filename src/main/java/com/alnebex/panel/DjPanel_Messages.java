package com.alnebex.panel;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity hosts the inbox, outbox and compose pages in a ViewPager, with action bar tabs
 * kept in step with the pager.
 */
public class DjPanel_Messages extends FragmentActivity implements Messages_Post_Fragment.PostMessageListener
{

    static int NUM_ITEMS = 4;

    public static HTTPhelper httpClient = LoginActivity.httpClient;
    static String baseUrl = LoginActivity.baseUrl;
    static String KEY_ID = "id";
    static String KEY_FROM = "from";
    static String KEY_SUBJECT = "subject";
    static String KEY_ISREAD = "is_read";
    static String KEY_DATE = "date";

    public static ViewPager mPager;
    static Messages_Post_Fragment compose = null;
    public static MenuItem refreshItem;
    MyAdapter mAdapter;

    /**
     * This list is emptied whenever the visible page changes.
     */
    public static ArrayList<String> toDelete = new ArrayList<String>();
    /**
     * The map is filled in getItem and by each page as it is created, and read by DeleteMessages,
     * keyed by pager position.
     */
    public static HashMap<Integer, ArrayListFragment> listfrag = new HashMap<Integer, ArrayListFragment>();

    public Menu menu;
    public MenuItem deleteItem;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_pager);

        final ActionBar actionBar = getActionBar();
        mAdapter = new MyAdapter(getSupportFragmentManager(), actionBar);
        mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setPageTransformer(true, new DepthPageTransformer());

        //Action bar (at top) tabs
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {//Changing the page on tab click
                // Together with onPageSelected, this keeps tab clicks and pager swipes pointing at
                // the same index.
                mPager.setCurrentItem(tab.getPosition());
            }

            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };

        //On-slide listener
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            // Switching pages keeps the tab in step with the pager, hides the keyboard left open
            // by compose, and drops any pending delete marks. The menu is then rebuilt for the new
            // page.
            @Override
            public void onPageSelected(int position)
            {
                //Set the action bar tab accordingly from pager.
                getActionBar().setSelectedNavigationItem(position);
                //Closing the keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mPager.getWindowToken(), 0);
                //Clearing the arraylist containing the marked messages for delete
                toDelete.clear();
                //Reloading the menu
                invalidateOptionsMenu();
            }
        });

        //Setting the tabs for the panel (main 3) and adding tag (used for identifications when fetching data)
        actionBar.addTab(actionBar.newTab().setText(getText(R.string.Inbox)).setTabListener(tabListener).setTag("inbox"));
        actionBar.addTab(actionBar.newTab().setText(getText(R.string.Sent)).setTabListener(tabListener).setTag("outbox"));
        actionBar.addTab(actionBar.newTab().setText(getText(R.string.Compose)).setTabListener(tabListener).setTag("compose"));
        // This must stay before the adapter is attached, because getCount returns NUM_ITEMS. With
        // the three tabs above, the pager gets 3 pages, not the initial 4.
        NUM_ITEMS = actionBar.getTabCount();

        //Setting the apapted to the Pager(mAdapter)
        mPager.setAdapter(mAdapter);
    }

    //Nothing needed for resuming
    @Override
    public void onResume()
    {
        super.onResume();
    }

    //Empty implementation of PostMessageListener
    @Override
    public void postMessage(View v)
    {
    }

    //Delete action listener
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.deleteAction:
                AlertDialog deleteAction = Ask();
                deleteAction.show();
                break;
        }

        // After the dialog is shown, the item still goes on to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * One message list page, loaded from the endpoint named by its tab tag. It offers refresh,
     * select all and per-item viewing.
     */
    public static class ArrayListFragment extends ListFragment
    {
        int mNum;
        String tag;
        View view;
        MessagesAdapter adapter;
        public List<MessagesModel> messagesList;
        /**
         * This flag is static, so it is shared by every list fragment instance.
         */
        public static Boolean showDelete = false;

        private GetMessages mLoadTask = null;

        static ArrayListFragment newInstance(int num, String ab)
        {
            ArrayListFragment f = new ArrayListFragment();
            Bundle args = new Bundle();
            args.putInt("num", num);
            args.putString("tag", ab);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // These defaults apply only when the fragment was created without arguments.
            // newInstance always sets both.
            mNum = getArguments() != null ? getArguments().getInt("num") : 1;
            tag = getArguments() != null ? getArguments().getString("tag") : "inbox";
            // A page made again for a turned screen replaces the old one that getItem stored, and
            // keeps its menu.
            listfrag.put(mNum, this);
            setHasOptionsMenu(true);

            //Setting up ArrayList and adapter
            if ( messagesList == null ){
                // The messages are fetched only when this instance has no list yet. Otherwise the
                // existing list is bound again without a network call.
                ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected())
                {
                    mLoadTask = new GetMessages();
                    mLoadTask.execute(tag);
                }
                else
                {
                    CharSequence text = "No network connection available.";
                    Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
                    toast.show();
                }
            } else {
                setListAdapter(new MessagesAdapter(getActivity(), messagesList));
            }
        }

        public void refresh()
        {
            // The list is cleared first, and the menu rebuilt without Delete until the new load
            // finishes.
            messagesList = null;
            getActivity().invalidateOptionsMenu();
            ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected())
            {
                mLoadTask = new GetMessages();
                // The second argument marks this load as a refresh. The first one, the tab tag,
                // picks the endpoint.
                mLoadTask.execute(tag, "true");
            }
            else
            {
                CharSequence text = "No network connection available.";
                Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            view =  inflater.inflate(R.layout.messages_list, container, false);
            return view;
        }

        @Override
        public void onDestroy()
        {
            super.onDestroy();
            // A load still running would fill a page whose screen is gone.
            if (mLoadTask != null) mLoadTask.cancel(false);
        }

        //Check all/Delete listener
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            switch (item.getItemId()) {
                case R.id.refresh_action:
                    refresh();
                    break;
                //Select ALL menu list items
                case R.id.selectAll:
                    ListView listview = getListView();
                    adapter.checkItem_flag = false;//Just to make sure in case the user using the adapter 
                    if (listview.getCount() > 0) {
                        // The loop stops at the first checked item, so anySelected ends true if any
                        // item is checked. It ends false if none are, and also when the list is empty.
                        boolean anySelected = false;//Looking for any selected items
                        for (MessagesModel message : messagesList) {
                            anySelected = message.isSelected();
                            if (anySelected) {
                                break;
                            }
                        }

                        //If no items were selected and Select All is clicked, so the idea is everything must be selected
                        if (adapter.checkAll_flag != true || anySelected != true) {
                            // This toggle only clears the selection when Select All was the last
                            // action and at least one item is still checked. For example, after
                            // Select All a second tap unchecks everything, but if items were only
                            // ticked one by one, the first tap checks them all.
                            adapter.checkAll_flag = true;
                        } else {
                            adapter.checkAll_flag = false;
                        }
                        adapter.notifyDataSetChanged(); //Reloading the adapter

                        //Set all items selected || deSelect all selected
                        for (MessagesModel message : messagesList) {
                            message.setSelected(adapter.checkAll_flag);
                        }

                        //Live show the delete action if selection exits
                        DjPanel_Messages.ArrayListFragment.showDelete = adapter.checkAll_flag;

                        //Reloading the menu
                        getActivity().invalidateOptionsMenu();
                    }
                    break;
            }

            // This returns true for every item, including ones this fragment does not handle.
            return true;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
        {
            inflater.inflate(R.menu.messages_select_all, menu);
            super.onCreateOptionsMenu(menu, inflater);

            //List to be loaded
            if ( messagesList != null ){
                // If any message is checked, the delete action is shown. This runs each time the
                // menu is invalidated, for example after a page change or Select All.
                boolean anySelected = false;
                for (MessagesModel message : messagesList) {
                    anySelected = message.isSelected();//Check all listview messages for any selected
                    if (anySelected) {
                        break;
                    }
                }

                //Setting up the Delete visibility (live showing up)
                //This is acting on individual items
                menu.findItem(R.id.deleteAction).setVisible(anySelected);
            } else {
                //List is still empty so asume there´s no items selected
            }

        }

        //Opening an intent to view the message
        @Override
        public void onListItemClick(ListView l, View v, int position, long id)
        {
            //Opening message view
            Intent intent = new Intent(getActivity(), Messages_View_Activity.class);

            //Getting message id from the layout (used when requesting full message)
            intent.putExtra(KEY_ID, v.findViewById(R.id.subject).getTag().toString());
            // The tag is passed along with the id so the view screen knows which box the message
            // came from.
            intent.putExtra("tag", tag);
            startActivity(intent);
        }

        //Will get all listview messages
        public class GetMessages extends AsyncTask<String, Void, String>
        {
            String action;
            String refresh;
            ProgressDialog progressDialog = null;

            protected void onPreExecute()
            {
                // refreshItem is still null until the activity menu has been created, so the first
                // load shows a dialog and later loads use the action bar spinner. onPostExecute
                // decides which one to undo by whether progressDialog is null.
                if ( refreshItem != null ) {
                    refreshItem.setActionView(R.layout.progress_bar);//Enabling loading on the action bar
                } else {
                    //Progress dialog
                    progressDialog = ProgressDialog.show(getActivity()
                            ,getText(R.string.progres_dialog_title)
                            ,getText(R.string.progres_dialog_descriptio)
                            ,true);
                }
            }

            protected String doInBackground(String... actions)
            {
                List<NameValuePair> data = new ArrayList<NameValuePair>(1);

                action = actions[0];
                if ( actions.length > 1 ){
                    refresh = actions[1];
                }

                return makeCall(data);
            }

            //Will open the connection and receive data as a string
            public String makeCall(List<NameValuePair> data)
            {
                // For example, the "outbox" tag posts an empty form to baseUrl +
                // "/appApi/messages/p/outbox".
                return httpClient.postPage(baseUrl+"/appApi/messages/p/"+action, data, false);
            }

            protected void onPostExecute(String result)
            {
                //Creating a new list array
                messagesList = new ArrayList<MessagesModel>();
                ParseJSON parser = new ParseJSON();
                try
                {
                    JSONObject dataJSON = parser.getObj(result);

                    // The reply must be an object with a "messages" array whose entries all carry
                    // id, from, subject, is_read and date. A missing key throws, stops the loop,
                    // and keeps the entries parsed before it.
                    JSONArray messages = dataJSON.getJSONArray("messages");

                        for (int i=0; i< messages.length(); i++)
                        {// looping through returned messages

                            HashMap<String, String> map = new HashMap<String, String>();

                            JSONObject c = messages.getJSONObject(i);

                            map.put(KEY_ID, c.getString(KEY_ID));
                            map.put(KEY_FROM, c.getString(KEY_FROM));
                            map.put(KEY_SUBJECT, c.getString(KEY_SUBJECT));
                            map.put(KEY_ISREAD, c.getString(KEY_ISREAD));
                            map.put(KEY_DATE, c.getString(KEY_DATE));

                            messagesList.add(new MessagesModel(map));//Adding the messagemodel to the arraylist
                        }

                    if ( progressDialog == null ) {
                        refreshItem.setActionView(null);//Removing loadingbar on action bar
                    } else {
                        progressDialog.dismiss();
                    }
                }
                catch (JSONException e)
                {
                    if ( progressDialog == null ) {
                        refreshItem.setActionView(null);//Removing loadingbar on action bar
                    } else {
                        progressDialog.dismiss();
                    }
                    e.printStackTrace();
                }

                //Setting up adapter
                adapter = new MessagesAdapter(getActivity(), messagesList);
                setListAdapter(adapter);
                getActivity().invalidateOptionsMenu();

            }
        }
    }

    /**
     * This deletes the checked messages of the visible page, shows the server's reply, and then
     * reloads that page.
     */
    public class DeleteMessages  extends AsyncTask<Void, Void, String>
    {
        ProgressDialog progressDialog;

        protected void onPreExecute()
        {
            //Progress dialog
            progressDialog = ProgressDialog.show(DjPanel_Messages.this,getText(R.string.progres_dialog_title),getText(R.string.progres_dialog_descriptio),true);
        }

        protected String doInBackground(Void... params)
        {
            String result = null;
            // Only the fragment on the visible page is read. When its list is empty, the server is
            // not called and null is returned.
            if( listfrag.get(mPager.getCurrentItem()).messagesList.isEmpty() != true )
            {
                List<NameValuePair> data = new ArrayList<NameValuePair>();

                for (int i = 0; i < listfrag.get(mPager.getCurrentItem()).messagesList.size(); i++)
                {
                    MessagesModel mod = listfrag.get(mPager.getCurrentItem()).messagesList.get(i);
                    if ( mod.isSelected() == true ) {
                        System.out.println(mod.get(KEY_ID));
                        // Each selected message id is sent as both name and value. For example,
                        // ids 12 and 15 give the pairs (12,12) and (15,15).
                        data.add(new BasicNameValuePair(mod.get(KEY_ID), mod.get(KEY_ID)));
                    }
                }

                result = makeCall(data);
            }

            return result;
        }

        //Will open the connection and receive data as a string
        public String makeCall(List<NameValuePair> data)
        {
            return httpClient.postPage(baseUrl+"/appApi/messages/p/delete", data, false);
        }

        protected void onPostExecute(String result)
        {
            ParseJSON parser = new ParseJSON();
            try
            {
                JSONObject theObj = parser.getObj(result);

                // The dialog is dismissed on both the success and the JSON error paths. The toast
                // shows the server's "message" text.
                progressDialog.dismiss();

                Toast.makeText(DjPanel_Messages.this, theObj.getString("message"), Toast.LENGTH_SHORT).show();

                //The current listfragment
                ArrayListFragment frg = listfrag.get(mPager.getCurrentItem());
                frg.refresh();//Realoding listfragment

            } catch (JSONException e) {
                e.printStackTrace();
                progressDialog.dismiss();
            }

        }
    }

    //Confirmation box
    private AlertDialog Ask()
    {
        AlertDialog confirmDialog = new AlertDialog.Builder(this)
                        //set message, title, and icon
                        .setTitle(R.string.action_delete)
                        .setMessage(R.string.action_delete_description)
                        .setIcon(R.drawable.warning)
                        .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        // The network is checked before deletion starts. Without a connection, a
                        // toast is shown and nothing is sent.
                        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                        if (networkInfo != null && networkInfo.isConnected())
                        {
                            DeleteMessages deletion = new DeleteMessages();
                            deletion.execute();
                        }
                        else
                        {
                            CharSequence text = "No network connection available.";
                            int duration = Toast.LENGTH_SHORT;
                            Toast toast = Toast.makeText(DjPanel_Messages.this, text, duration);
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

    //Options menu (action bar)
    @Override
    public boolean onCreateOptionsMenu(Menu menus)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.messages, menus);
        menu = menus;

        deleteItem = menu.findItem(R.id.deleteAction);
        refreshItem = menu.findItem(R.id.refresh_action);

        super.onCreateOptionsMenu(menu);
        return true;
    }

    //Preparing option menu items
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        deleteItem = menu.findItem(R.id.deleteAction);
        // The menu items are looked up again on every prepare, because the static refreshItem is
        // read by GetMessages in every fragment.
        refreshItem = menu.findItem(R.id.refresh_action);
        return true;
    }

    /**
     * This adapter builds pages from the action bar tabs. The "compose" tag gets the post
     * fragment, and every other tag gets a message list.
     */
    public class MyAdapter extends FragmentPagerAdapter
    {

        ArrayListFragment frag;
        ActionBar AB = null;

        public MyAdapter(FragmentManager fm, ActionBar ab)
        {
            super(fm);
            AB = ab;//Sending action bar from Activity
        }

        @Override
        public int getCount()
        {
            return NUM_ITEMS;//Changing dinamic
        }

        @Override
        public Fragment getItem(int position)
        {
            //Return the selected fragment from pager, will change the tag and return
            if ( AB.getTabAt(position).getTag().toString().equals("compose") )//Difference between fragments
            {

                // The compose fragment is created once and kept in a static field, so every call
                // for that tab returns the same instance.
                if ( compose == null ){
                    compose = new Messages_Post_Fragment();
                    compose.setHasOptionsMenu(true);
                }
                return compose;

            } else {
                // Each list page receives its position and its tab tag. The tag becomes the last
                // path segment of the fetch URL.
                frag = DjPanel_Messages.ArrayListFragment.newInstance(position, AB.getTabAt(position).getTag().toString());
                frag.setHasOptionsMenu(true);
                // DeleteMessages and the refresh after it find the visible list through this map,
                // keyed by pager position. The compose position is never stored, so a lookup there
                // returns null.
                listfrag.put(position, frag);//Puting in array list fragment list
                return listfrag.get(position);
            }
        }
    }
}
