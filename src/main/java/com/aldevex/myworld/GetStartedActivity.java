/*
 * Runs a three-page first-run and help screen: a ViewPager with a sliding tab indicator shows
 * welcome, relations and network-settings pages, each built by the nested adapter. The mayGoBack
 * flag is read from the launching intent or restored after recreation, and it controls leaving.
 * When it is true, a Done menu item and the Back key simply finish. When it is false, Back is
 * ignored, and finishing from the settings page's Done button opens StatusActivity in onPause. The
 * settings page keeps the stored network preference keys in step with its radio buttons and
 * broadcasts each change.
 */
package com.aldevex.myworld;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.aldevex.myworld.relations.Manager;
import com.aldevex.myworld.util.SlidingTabLayout;
import com.aldevex.myworld.util.Typefaces;

import java.util.Locale;

public class GetStartedActivity extends AppCompatActivity {
	
	private PagerAdapter mPagerAdapter;
	private ViewPager mPager;
	
	/**
	 * When true the user came from elsewhere and may return; when false this is the mandatory
	 * first run, and leaving must lead on to StatusActivity.
	 */
	private boolean mayGoBack = false;
	
	/*
	 * ******
	 * EVENTS
	 * ******
	 */
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout loading
        setContentView(R.layout.getstartedactivity);
        
        // Initialize the Toolbar (custom app bar) as the support action bar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        // Instantiate a ViewPager and a PagerAdapter.
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mPagerAdapter);
        
        // Prepare the indicator
        final SlidingTabLayout indicator = (SlidingTabLayout) findViewById(R.id.indicator);
        indicator.setViewPager(mPager);
        
        // Restore the saved page, or read the go-back flag from the intent
        if (savedInstanceState != null) {
        	// A recreated activity takes the page and flag from its own saved state, which wins
        	// over the intent extras; a missing pageNum yields 0, the welcome page.
        	mPager.setCurrentItem(savedInstanceState.getInt("pageNum"));
        	mayGoBack = savedInstanceState.getBoolean("mayGoBack");
        } else {
        	// On first creation the flag comes from the intent; with no extras it stays false, the
        	// first-run behaviour.
        	final Bundle extras = getIntent().getExtras();
        	if (extras != null) {
        		mayGoBack = extras.getBoolean("mayGoBack");
        	}
        }
	}	
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Without mayGoBack no menu is inflated, so there is no Done item and the first-run path
		// has no shortcut out of the pager.
		if (this.mayGoBack) {
			this.getMenuInflater().inflate(R.menu.getstarted_menu, menu);
        	MenuItemCompat.setShowAsAction(menu.findItem(R.id.menuitem_done), MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	    
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Only the Done item acts; every other id, including anything the toolbar adds, is
		// swallowed, because true is returned below regardless.
		switch (item.getItemId()) {
			case R.id.menuitem_done:
				finish();
				break;
			default:
				break;
		}
		
		return true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Only a real finish counts, not a pause for rotation or switching apps; in first-run mode
		// that finish comes from the settings page's Done button and continues the flow into
		// StatusActivity.
		if (this.isFinishing() && !this.mayGoBack) {
			// If the activity is finishing but shouldn't return to the previous activity,
			// continue to the status activity.
	        final Intent intent = new Intent(getApplicationContext(), StatusActivity.class);
	        startActivity(intent);
		}
	}
	
	@Override
	public void onBackPressed() {
		// super is never called, so in first-run mode Back does nothing and the user must reach
		// the settings page's Done button.
		if (this.mayGoBack) {
			finish();
		}
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Both values are read back in onCreate under the same keys, so the keys must match there.
		outState.putInt("pageNum", mPager.getCurrentItem());
		outState.putBoolean("mayGoBack", this.mayGoBack);
	}
	
	/*
	 * *******
	 * CLASSES
	 * *******
	 */
	
    private static class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
    	
    	/**
    	 * Must equal CONTENT's length, since getPageTitle indexes that array with every position
    	 * from 0 to NUM_PAGES - 1.
    	 */
    	private static final int NUM_PAGES = 3;
    	
    	// Titles of the individual pages
    	private static final String[] CONTENT = new String[]{"WELCOME", "RELATIONS", "SETTINGS WIZARD"};

        public ScreenSlidePagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
        	// Instantiate the instance of the requested page and load its layout
        	final Fragment fragment;
        	// Position 1 gives relations and 2 gives settings; 0 and any unexpected position fall
        	// back to the welcome page.
        	switch (position) {
        	case 1:
        		fragment = new RelationsFragment();
        		break;
        	case 2:
        		fragment = new SettingsFragment();
        		break;
        	default:
        		fragment = new WelcomeFragment();
        		break;
        	}
        	
        	return fragment;
        }
        
        @Override 
        public CharSequence getPageTitle(final int position) {
        	// Positions 0, 1 and 2 map to "WELCOME", "RELATIONS" and "SETTINGS WIZARD" for the tab
        	// indicator.
        	return CONTENT[position];
        }
        
        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
    
    public static class WelcomeFragment extends Fragment {
    	@Override
    	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    		return inflater.inflate(R.layout.getstarted_page_welcome, container, false);
    	}
    	
    	@Override
    	public void onActivityCreated(final Bundle savedInstanceState) {
    		super.onActivityCreated(savedInstanceState);
    		
            final Activity activity = getActivity();
            // The views are looked up through the activity, which works because onActivityCreated
            // runs after onCreateView has attached this page's layout. The stored "user" name, or
            // an empty string when none is stored, is lowercased with Locale.US so the link does
            // not depend on the device language, then shown in the message and in the separate
            // link view.
            if (activity != null) {
            	// Fill in username
				final String login = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getString("user", "");
				((TextView)activity.findViewById(R.id.fillWelcome))
				.setText("The application is now ready to start publishing the location of this device at "
						+ "http://www.trackmap.example/" + login.toLowerCase(Locale.US) + "/map/"
						+ "\n\nVisit this page preferrably from a desktop or laptop computer to view tracks, either in real time or afterwards.");
				((TextView)activity.findViewById(R.id.fillLink))
				.setText("http://www.trackmap.example/" + login.toLowerCase(Locale.US) + "/map/");
            }
        }
    }
    
    public static class RelationsFragment extends Fragment {
    	@Override
    	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    		return inflater.inflate(R.layout.getstarted_page_relations, container, false);
    	}
    	
    	@Override
    	public void onActivityCreated(final Bundle savedInstanceState) {
    		super.onActivityCreated(savedInstanceState);
    		
            final Activity activity = getActivity();
            if (activity != null) {
            	// Set up the typeface for the button
				final Typeface boldFont = Typefaces.get(activity.getApplicationContext(), "Delicious-Bold");
				
            	// Set up the clickedListener for the button
				Button button = (Button)activity.findViewById(R.id.btnAddRelation);
				button.setTypeface(boldFont);
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) { Manager.promptAdd(RelationsFragment.this.getActivity()); }
				});
            }
        }
    }
    
    public static class SettingsFragment extends Fragment {
    	
    	@Override
    	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    		return inflater.inflate(R.layout.getstarted_page_settings, container, false);
    	}
    	
    	@Override
    	public void onActivityCreated(final Bundle savedInstanceState) {
    		super.onActivityCreated(savedInstanceState);
    		
    		final Activity activity = getActivity();
    		if (activity != null) {
    			// All three network choices and the Done button share the bold face.
    			final Typeface boldFont = Typefaces.get(activity.getApplicationContext(), "Delicious-Bold");
    			((RadioButton)activity.findViewById(R.id.radioMobile)).setTypeface(boldFont);
    			((RadioButton)activity.findViewById(R.id.radioMobileRoaming)).setTypeface(boldFont);
    			((RadioButton)activity.findViewById(R.id.radioWiFi)).setTypeface(boldFont);
    			
    			Button done = (Button)activity.findViewById(R.id.btnDone);
    			done.setTypeface(boldFont);
    			// Finishing here triggers the activity's onPause check, so in first-run mode this
    			// button is what leads on to StatusActivity.
    			done.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					final Activity activity = SettingsFragment.this.getActivity();
    					if (activity != null) {
    						activity.finish();
    					}
    				}
    			});
    		}
    	}
    	
    	@Override
    	public void onResume() {
    		super.onResume();
    		
    		// The radio selection is recomputed from preferences on every resume, so changes made
    		// elsewhere show up when the page is shown again.
    		if (getActivity() != null) {
    			final Context appContext = getActivity().getApplicationContext();
    			// Network settings
    			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    			// Defaults are WiFi on, mobile on and roaming off, so a fresh install lands on the
    			// radioMobile branch below.
    			final boolean networkW = prefs.getBoolean("nw", true);
    			final boolean networkM = prefs.getBoolean("nm", true);
    			final boolean networkR = prefs.getBoolean("nr", false);
    			// Checks run from the widest set down, so WiFi with mobile off picks radioWiFi
    			// whatever roaming says; for example nw=true, nm=false, nr=true also selects WiFi
    			// only.
    			if (networkW && networkM && networkR) {
    				// Mobile + roaming + WiFi
    				((RadioButton)getActivity().findViewById(R.id.radioMobileRoaming)).setChecked(true);
    			} else if (networkW && networkM) {
    				// Mobile, WiFi (exclude roaming)
    				((RadioButton)getActivity().findViewById(R.id.radioMobile)).setChecked(true);
    			} else if (networkW) {
    				// WiFi (exclude mobile + roaming)
    				((RadioButton)getActivity().findViewById(R.id.radioWiFi)).setChecked(true);
    			} else {
    				// If WiFi is off, something is awry. Reset to Mobile + WiFi.
    				final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
    				// Restores the same combination as the radioMobile choice, so the stored
    				// values and the checked button agree again.
    				editor.putBoolean("nm", true);		// Mobile
    				editor.putBoolean("nr", false);	// Roaming: exclude
    				editor.putBoolean("nw", true);		// WiFi
    				editor.commit();
    				
    				((RadioButton)getActivity().findViewById(R.id.radioMobile)).setChecked(true);
    				// Notify the service about the changed network preferences
    				appContext.sendBroadcast(new Intent("com.aldevex.myworld.GPSService.action.GET_NET_STATUS"));
    			}
    			
    			// Add the OnCheckedChangeListener to the RadioGroup
    			final RadioGroup connGroup = (RadioGroup)getActivity().findViewById(R.id.radioConnection);
    			// Set after the initial check, so on the first resume that programmatic selection
    			// does not trigger the writes and broadcast below.
    			connGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
    				public void onCheckedChanged(final RadioGroup group, final int checkedId) {
    					final Context appContext = SettingsFragment.this.getActivity().getApplicationContext();
    					final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
    					
    					// Each choice writes all three keys together, keeping only the three
    					// combinations that onResume recognises; an unknown id writes nothing but
    					// still broadcasts.
    					switch (checkedId) {
    					case R.id.radioMobile:
    						editor.putBoolean("nm", true);		// Mobile
    						editor.putBoolean("nr", false);	// Roaming: exclude
    						editor.putBoolean("nw", true);		// WiFi
    						editor.commit();
    						break;
    					case R.id.radioMobileRoaming:
    						editor.putBoolean("nm", true);		// Mobile
    						editor.putBoolean("nr", true);		// Roaming: include
    						editor.putBoolean("nw", true);		// WiFi
    						editor.commit();
    						break;
    					case R.id.radioWiFi:
    						editor.putBoolean("nm", false);	// Mobile
    						editor.putBoolean("nr", false);	// Roaming: exclude
    						editor.putBoolean("nw", true);		// WiFi
    						editor.commit();
    						break;
    					default:
    						break;
    					}
    					
    					// Notify the service about the changed network preferences
    					appContext.sendBroadcast(new Intent("com.aldevex.myworld.GPSService.action.GET_NET_STATUS"));
    				}
    			});
    		}
    	}
    }
}
