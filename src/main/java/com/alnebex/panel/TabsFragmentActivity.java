/*
 * Hosts the main screen: a ViewPager with two pages, the channel list and the DJ panel, tied to
 * three action-bar tabs. Selecting a tab moves the pager, and swiping to a page selects the
 * matching tab. The third tab, beyond the pager's NUM_ITEMS pages, adds a TabLogout fragment that
 * performs the logout. The DJ panel's option callback starts an activity by class name, and the
 * back key exits only when pressed twice within two seconds.
 */
package com.alnebex.panel;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;
import android.widget.Toast;

public class TabsFragmentActivity extends FragmentActivity 
implements DjPanelListFragment.OnDjOptionSelected
{
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_pager);
        ActionBar actionBar = getActionBar();
        mAdapter = new MyAdapter(getSupportFragmentManager(),actionBar);
        
        mPager = (ViewPager)findViewById(R.id.pager);
        
        mPager.setPageTransformer(true, new DepthPageTransformer());
        
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragment) {
				// Positions below NUM_ITEMS are pager pages. The logout tab at position 2 instead
				// adds a view-less TabLogout, whose onCreate performs the logout.
				if (tab.getPosition()<NUM_ITEMS)	
					mPager.setCurrentItem(tab.getPosition());
				else {
					TabLogout fragmentLogout = new TabLogout();
					getSupportFragmentManager().beginTransaction().add(fragmentLogout, "Logout").commit();
				}
				
			}
			@Override
			public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {}
			@Override
			public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {}
			
		};
		

		
		mPager.setOnPageChangeListener(
                new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // When swiping between pages, select the
                        // corresponding tab.
                        getActionBar().setSelectedNavigationItem(position);
                    }
                });
        // The tabs must exist before the adapter builds pages, because getItem reads the tab at
        // each page's position.
        actionBar.addTab(
                actionBar.newTab().setText(getText(R.string.button_stats))
                        .setTabListener(tabListener).setTag("Stats"));
        actionBar.addTab(
                actionBar.newTab().setText(getText(R.string.Djpanel)).setTabListener(tabListener).setTag("Djpanel"));
        actionBar.addTab(
                actionBar.newTab().setText(getText(R.string.button_logout)).setTabListener(tabListener).setTag("Logout"));
         
        NUM_ITEMS = 2;
        
		mPager.setAdapter(mAdapter);
    }

    /**
     * Makes page 0 a ChannelList and any other page a DjPanelListFragment. NUM_ITEMS caps the
     * count at 2, so the logout tab never gets a page.
     */
    public class MyAdapter extends FragmentPagerAdapter {
    	
    	
    	ActionBar AB = null;
        public MyAdapter(FragmentManager fm, ActionBar ab) {
            super(fm);
            AB = ab;
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {
        	String tag = AB.getTabAt(position).getTag().toString();

        	if (position == 0) return new ChannelList();
        	return new DjPanelListFragment() ;

        }
    }

	public static ViewPager mPager;

	MyAdapter mAdapter;
	
	/**
	 * Static page count shared by the adapter and the tab listener; onCreate sets it to 2 again.
	 */
	static int NUM_ITEMS = 2;


	      private TabHost mTabHost;   
	      private boolean doubleBackToExitPressedOnce = false;
		  private String actChannel = null;
		  private String action = "info";
		  private HTTPhelper httpClient = LoginActivity.httpClient;
		  public String baseUrl = LoginActivity.baseUrl;
	   
		
		@Override
		protected void onSaveInstanceState(Bundle outState) {
		    super.onSaveInstanceState(outState);
		}



		@Override
		public void onOptionSelected(String option)
				throws ClassNotFoundException {
			// option must be a simple class name under the app's package name; otherwise
			// ClassNotFoundException reaches the caller.
			Class<?> clazz = Class.forName(this.getPackageName()+"."+option);
			Intent intent = new Intent(getApplicationContext(), clazz);
			startActivity(intent);
			
		}
		
		
		@Override
		public void onBackPressed() {
			// A second press within two seconds of the first exits; the first press only shows a
			// hint.
			if (doubleBackToExitPressedOnce) {
			  super.onBackPressed();
			  return;
			}

			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(this, R.string.press_back_to_exit, Toast.LENGTH_SHORT).show();

			// Clears the flag after 2000 ms, so a later single press shows the hint again.
			new Handler().postDelayed(new Runnable() {

			    @Override
			    public void run() {
			        doubleBackToExitPressedOnce=false;                       
			    }
			}, 2000);
		}

		
}
