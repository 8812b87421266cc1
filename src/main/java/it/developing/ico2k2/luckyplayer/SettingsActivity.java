/*
 * Hosts the settings as headers loaded from XML, plus two fragment types that choose a page from a
 * "preference" argument. On creation the activity applies the saved theme and inserts an app bar
 * above the header list. It then sends notification tint and system-media messages through
 * dispatchMessage. SettingsFragment draws custom-layout pages (theme picker, about) and forwards
 * lifecycle and menu calls to a PageHandler. SettingsPreferenceFragment draws XML preference
 * screens through a ScreenBuilder. Back and home navigation start a fresh activity instead of
 * returning to an earlier one.
 */
package it.developing.ico2k2.luckyplayer;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends ThemedPreferenceActivity{
    /**
     * Taken from getSettings in onCreate; the fragments read the application's getPrefs store
     * instead.
     */
    protected SettingsStore settings;
    
    /**
     * Masks the size bits of screenLayout; only XLARGE or above counts, so a LARGE screen still
     * gets a single pane.
     */
    private static boolean isLargeScreen(Context context){
        return((context.getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK)>=Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

	private void enableHomeUp(){
		android.support.v7.app.ActionBar actionBar=getSupportActionBar();
		if(actionBar!=null){
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
    /**
     * Only the two nested fragment classes may be started from headers; any other fragment name is
     * refused.
     */
    @Override
    protected boolean isValidFragment(String fragmentName){
        return fragmentName.equals(SettingsFragment.class.getName())||fragmentName.equals(SettingsPreferenceFragment.class.getName());
    }
	
	@Override
	public void onBackPressed(){
		// When the title is the settings string, back goes to MainActivity; on any other title (a
		// sub-page) SettingsActivity is started again. The current instance is finished in both
		// cases.
		startActivity(getTitle().equals(getString(R.string.settings))?new Intent(this,MainActivity.class):new Intent(this,SettingsActivity.class));
		finish();
	}

    @Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target){
        loadHeadersFromResource(R.xml.preference_headers,target);
    }
	
    @Override
    public void onCreate(Bundle savedInstance){
		// The store is needed before setTheme, which itself has to run before super.onCreate.
		settings=getSettings();
        this.setTheme(settings.getInt(getString(R.string.themeKey)));
        super.onCreate(savedInstance);
		AppBarLayout bar=(AppBarLayout)getLayoutInflater().inflate(R.layout.app_bar,null);
		((ViewGroup)getListView().getParent().getParent().getParent()).addView(bar,0);
		setSupportActionBar((Toolbar)bar.findViewById(R.id.main_toolbar));
		enableHomeUp();
		// One Message object carries both dispatches below and is recycled at the end.
		Message message=Message.obtain();
		TypedValue tv=new TypedValue();
		// Resolves colorPrimary of the theme just applied; resourceId is the colour resource it
		// refers to.
		getTheme().resolveAttribute(R.attr.colorPrimary,tv,true);
		// Sent only when the stored tint differs. If the stored tint is X and the theme gives Y, Y
		// is stored and message 119 carries Y under "key: color"; a later start with the same
		// theme sends nothing.
		if(settings.getInt(getString(R.string.notificationTintKey))!=tv.resourceId){
			settings.putInt(getString(R.string.notificationTintKey), tv.resourceId);
			message.what=119;
			Bundle b=new Bundle();
			b.putInt("key: color",tv.resourceId);
			message.setData(b);
			dispatchMessage(message);
		}
		// Message 120 is always sent, carrying the system media setting, which defaults to false.
		message.what=120;
		Bundle b=new Bundle();
		b.putBoolean("key: system media",settings.getBoolean(getString(R.string.systemMediaKey),false));
		message.setData(b);
		dispatchMessage(message);
		message.recycle();
	}

    @Override
    public boolean onIsMultiPane(){
        // Two panes are used only on screens that isLargeScreen accepts.
        return isLargeScreen(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
		// Only the home item is handled here, by going through the same path as the back key.
		if(item.getItemId()!=android.R.id.home){
			return super.onOptionsItemSelected(item);
		}
		onBackPressed();
		return true;
	}

    /**
     * Custom-layout settings page. The PageHandler picked in onCreate supplies the layout and the
     * view setup, and receives the lifecycle and menu callbacks.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SettingsFragment extends Fragment{
    	/**
    	 * Stays null when the argument is absent or unknown; only onCreateView checks for null, so
    	 * the other callbacks need a recognised "preference" value.
    	 */
    	protected TrackUtils.ActivityCallbacks pageHandler;
		/**
		 * Saved in onCreateView so onViewCreated can remove its padding.
		 */
		protected ViewGroup container;
		protected SettingsStore settings;
		
		@Override
		public boolean onContextItemSelected(MenuItem item){
			return pageHandler.onItemSelected(item);
		}
        
        @Override
        public void onCreate(Bundle savedInstance){
            super.onCreate(savedInstance);
        	settings=((LuckyPlayer)getActivity().getApplication()).getPrefs();
            setHasOptionsMenu(true);
            Bundle args=getArguments();
            if(args!=null&&args.containsKey("preference")){
                // Recognises "theme" and "about"; any other value leaves pageHandler null.
                switch(args.getString("preference")){
                    case "theme": {
                    	pageHandler=new TrackUtils.ActivityCallbacks(){
                    		@Override
                    		public void onInit(){}
							
							@Override
							public boolean onItemSelected(MenuItem item){
								return false;
							}
							
							@Override
							public boolean onMenuItemSelected(MenuItem item,boolean handled){
								return false;
							}
							
							@Override
							public void onCreateContextMenu(ContextMenu menu,View selectedItem,ContextMenu.ContextMenuInfo info,MenuInflater inflater){}
							
							@Override
							public void onCreateMenu(Menu optionsMenu,MenuInflater inflater){}
							
							@Override
							public int getLayoutResource(Bundle savedInstanceState){
								return R.layout.preference_theme;
							}
							
							@Override
							public void onShow(){}
							
							@Override
							public void onResume(){}
							
							@Override
							public void onHide(){}
							
							@Override
							public void onRelease(){}
							
                    		@Override
                    		public void onViewCreated(View view,Bundle savedInstanceState){
                    			final Spinner spinner=(Spinner)view.findViewById(R.id.theme_spinner);
								// Copied into an ArrayList because the list returned by
								// Arrays.asList is fixed-size, and unresolvable names are removed
								// below.
								final ArrayList<String> themes=new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.themes)));
								final Map<String,Integer> themeValues=new HashMap<String,Integer>(themes.size());
								// Stays 0, the first entry, when no theme matches the saved one.
								int theme_pos=0;
                    			for(int i=0;i<themes.size();i++){
									String theme_name=themes.get(i);
									try{
										// Each name is resolved to a resource id; the entry whose
										// id equals the saved theme id gives the initial spinner
										// position.
										themeValues.put(theme_name,TrackUtils.getResourceIdByName(theme_name));
										if(themeValues.get(theme_name)==settings.getInt(getString(R.string.themeKey))){
											theme_pos=themes.indexOf(theme_name);
										}
									}
									catch(Exception e){//theme name that cannot be resolved
										// An unresolvable name keeps a null map entry and is
										// removed from themes, so the spinner never offers it.
										themeValues.put(theme_name,null);
										themes.remove(theme_name);
										// The next name has moved into this index.
										i--;
									}
								}
								// The rows come from TrackUtils.buildTitleMaps applied to
								// themes, and each row shows the value under the "list title" key.
								spinner.setAdapter(new SimpleAdapter(getActivity(),TrackUtils.buildTitleMaps(themes),android.R.layout.simple_list_item_1,new String[]{"list title"},new int[]{android.R.id.text1}));
								spinner.setSelection(theme_pos);
								spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
									//skips the first call, caused by the initial selection
									boolean ignore=true;

									@Override
									public void onItemSelected(AdapterView<?> parent,View selectedView,int position,long id){
										// Any later selection stores the resource id mapped to
										// themes at that position. The new theme takes effect the
										// next time an activity calls setTheme in onCreate.
										if(ignore){
											ignore=!ignore;
										}
										else settings.putInt(getString(R.string.themeKey),themeValues.get(themes.get(position)));
									}

									@Override
									public void onNothingSelected(AdapterView<?> parent){}
								});
							}
						};
                        break;
                    }
					case "about":{
						pageHandler=new TrackUtils.ActivityCallbacks(){
							@Override
							public void onInit(){}
							
							@Override
							public boolean onItemSelected(MenuItem item){
								return false;
							}
							
							@Override
							public boolean onMenuItemSelected(MenuItem item,boolean handled){
								return false;
							}
							
							@Override
							public void onCreateContextMenu(ContextMenu menu,View selectedItem,ContextMenu.ContextMenuInfo info,MenuInflater inflater){}
							
							@Override
							public void onCreateMenu(Menu optionsMenu,MenuInflater inflater){}
							
							@Override
							public int getLayoutResource(Bundle savedInstanceState){
								return R.layout.preference_about;
							}
							
							@Override
							public void onShow(){}
							
							@Override
							public void onResume(){}
							
							@Override
							public void onHide(){}
							
							@Override
							public void onRelease(){}
							
                    		@Override
                    		public void onViewCreated(View view,Bundle savedInstanceState){
                    			final TextView label=(TextView)view.findViewById(R.id.about_label);
								final TextView version=(TextView)view.findViewById(R.id.about_version);
								final Button playStore=(Button)view.findViewById(R.id.about_play_store);
								final Button share=(Button)view.findViewById(R.id.about_share);
								// Puts the app name into the %s1 placeholder of the label's text.
								label.setText(label.getText().toString().replace("%s1",getString(R.string.app_name)));
								final PackageManager pm=getActivity().getPackageManager();
								String version_name=((LuckyPlayer)(getActivity().getApplication())).getVersionName();
								String version_code=Integer.toString(((LuckyPlayer)(getActivity().getApplication())).getVersionCode());
								// %s1 becomes the version name and %s2 the version code, both read
								// from the application object.
								version.setText(version.getText().toString().replace("%s1",version_name).replace("%s2",version_code));
								String play_store_label=null;
								// The button is labelled with the installed store app's own label;
								// on any failure, such as the package not being installed, the
								// fixed text "Google Play" is used.
								try{play_store_label=pm.getApplicationInfo(getString(R.string.google_play_store_package),0).loadLabel(pm).toString();}
								catch(Exception e){
									e.printStackTrace();play_store_label="Google Play";
								}
								playStore.setText(play_store_label);
								playStore.setOnClickListener(new View.OnClickListener(){
										@Override
										public void onClick(View button){
											final Intent intent=new Intent(Intent.ACTION_VIEW);
											// Opens the store URL with ACTION_VIEW, leaving the
											// choice of app to the system.
											intent.setData(Uri.parse(getString(R.string.google_play_store_url)));
											startActivity(intent);
										}
									});
								share.setOnClickListener(new View.OnClickListener(){
										@Override
										public void onClick(View button){
											final Intent intent=new Intent(android.content.Intent.ACTION_SEND);
											intent.putExtra(android.content.Intent.EXTRA_TEXT,getString(R.string.app_about_share).replace("%s1",getString(R.string.app_name)).replace("%s2",getString(R.string.google_play_store_url)));
											intent.setType("text/*"); 
											startActivity(intent); 
										}
									});
							}
						};
						break;
					}
				}
			}
		}
		
		@Override
		public void onCreateContextMenu(ContextMenu menu,View selectedItem,ContextMenu.ContextMenuInfo info){
			super.onCreateContextMenu(menu, selectedItem, info);
			MenuInflater inflater=getActivity().getMenuInflater();
			// The handler builds the menu with the activity's menu inflater after the superclass
			// has run.
			pageHandler.onCreateContextMenu(menu,selectedItem,info,inflater);
		}
		
		@Override
		public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
			pageHandler.onCreateMenu(menu,inflater);
		}

        @Override
        public View onCreateView(LayoutInflater li,ViewGroup container,Bundle savedInstanceState){
        	this.container=container;
        	// With a handler, its layout is inflated without a parent; otherwise the superclass
        	// view is used.
        	return pageHandler!=null? li.inflate(pageHandler.getLayoutResource(savedInstanceState),null):super.onCreateView(li,container,savedInstanceState);
        }
		
		@Override
		public void onDestroy(){
			super.onDestroy();
			// The handler is released after the superclass teardown.
			pageHandler.onRelease();
		}
		
        @Override
        public boolean onOptionsItemSelected(MenuItem item){
            if(item.getItemId()!=android.R.id.home){
                // The superclass result is passed to the handler as handled, and the handler's
                // answer is final; both handlers here return false.
                return pageHandler.onMenuItemSelected(item,super.onOptionsItemSelected(item));
            }
            // Home starts SettingsActivity again instead of handing the item to the handler.
            startActivity(new Intent(getActivity(), SettingsActivity.class));
            return true;
        }
		
		@Override
		public void onPause(){
			super.onPause();
			pageHandler.onHide();
		}

		@Override
		public void onResume(){
			super.onResume();
			pageHandler.onResume();
		}
		
		/**
		 * The handler's onInit is called from onStart, so it runs every time the fragment starts,
		 * not just once.
		 */
		@Override
		public void onStart(){
			super.onStart();
			pageHandler.onInit();
		}
		
		@Override
		public void onStop(){
			super.onStop();
			pageHandler.onShow();
		}
        
		@Override
		public void onViewCreated(View view,Bundle savedInstanceState){
			// The parent's padding is cleared before the handler sets up the inflated view, so the
			// page fills the container.
			container.setPadding(0,0,0,0);
			pageHandler.onViewCreated(view,savedInstanceState);
		}
    }

    /**
     * XML preference page. The ScreenBuilder picked in onCreate gives the preference resource and
     * later attaches click listeners to the inflated preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SettingsPreferenceFragment extends PreferenceFragment{
    	protected TrackUtils.PreferenceCallback screenBuilder;
		protected SettingsStore settings;
    	
        @Override
        public void onCreate(Bundle savedInstance){
            super.onCreate(savedInstance);
        	settings=((LuckyPlayer)getActivity().getApplication()).getPrefs();
            setHasOptionsMenu(true);
            Bundle args=getArguments();
            // Recognises "media file", "advanced settings" and "licenses"; without a "preference"
            // argument nothing is added to the screen.
            if(args!=null&&args.containsKey("preference")){
                switch(args.getString("preference")){
                    case "media file":{
                    	screenBuilder=new TrackUtils.PreferenceCallback(){
							@Override
							public void populatePreferences(Bundle savedInstanceState,PreferenceScreen screen){}
							
							@Override
							public int getPreferencesResource(Bundle savedInstanceState){
								return R.xml.mediafile_settings;
							}
						};
						break;
					}
                    case "advanced settings":{
                    	screenBuilder=new TrackUtils.PreferenceCallback(){
                    		@Override
                    		public void populatePreferences(Bundle savedInstanceState,PreferenceScreen screen){
                    			// The delete-data preference opens a cancelable confirm dialog. OK
                    			// clears the store and then goes back through the
                    			// activity's onBackPressed.
                    			screen.findPreference(getString(R.string.deleteDataKey)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
										@Override
										public boolean onPreferenceClick(Preference preference){
											ConfirmDialog dialog=new ConfirmDialog(getActivity());
											dialog.setPreference(preference);
											dialog.setCancelable(true);
											dialog.setNegativeButton(android.R.string.cancel);
											dialog.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener(){
													@Override
													public void onClick(DialogInterface dialog,int which){
														settings.clear();
														getActivity().onBackPressed();
													}
												});
											dialog.show();
											// Returning true marks the click as handled.
											return true;
										}
									});
							}
							
							@Override
							public int getPreferencesResource(Bundle savedInstanceState){
								return R.xml.advanced_settings;
							}
						};
						break;
					}
					case "licenses":{
						screenBuilder=new TrackUtils.PreferenceCallback(){
                    		@Override
                    		public void populatePreferences(Bundle savedInstanceState,PreferenceScreen screen){
                    			// Every top-level preference of the licenses screen gets the same
                    			// listener; the preference key chooses the text.
                    			for(int i=0;i<screen.getPreferenceCount();i++){
									screen.getPreference(i).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
											@Override
											public boolean onPreferenceClick(Preference preference){
												DialogBuilder dialog=new DialogBuilder(getActivity());
												// The key "apache 2.0" shows the Apache 2.0 text;
												// any other key shows the missing_license text.
												switch(preference.getKey()){
													case "apache 2.0":{
														dialog.setMessage(getString(R.string.apache_2_0_license));
														break;
													}
													default:{
														dialog.setMessage(getString(R.string.missing_license));
														break;
													}
												}
												dialog.show();
												// Returns false, so default click handling still
												// runs after the dialog is shown.
												return false;
											}
										});
								}
							}
							
							@Override
							public int getPreferencesResource(Bundle savedInstanceState){
								return R.xml.preference_licenses;
							}
						};
						break;
					}
				}
				// Preferences are added here in onCreate; listeners are attached later in
				// onCreateView, once getPreferenceScreen holds the inflated items.
				addPreferencesFromResource(screenBuilder.getPreferencesResource(savedInstance));
			}
		}

        @Override
        public View onCreateView(LayoutInflater li,ViewGroup container,Bundle savedInstanceState){
        	if(screenBuilder!=null){
				// Runs before the superclass builds the view, but after onCreate has filled the
				// screen.
				screenBuilder.populatePreferences(savedInstanceState,getPreferenceScreen());
			}
        	return super.onCreateView(li,container,savedInstanceState);
        }
		
        @Override
        public boolean onOptionsItemSelected(MenuItem item){
            if(item.getItemId()==android.R.id.home){
                startActivity(new Intent(getActivity(), SettingsActivity.class));
            }
            // Every item is reported as handled; only home does anything, by starting
            // SettingsActivity.
            return true;
        }
    }
}
