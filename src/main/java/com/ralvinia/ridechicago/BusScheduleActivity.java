/*
 * Shows upcoming arrival predictions for one stop, either for a single route or for every route at
 * that stop, and lets the user switch to the stop for the opposite direction, save the stop as a
 * favourite, or open a map or route alerts. Each fetch goes through retreiveDataFromServer, which
 * registers the broadcast receiver, starts a server-time lookup and hands an HTTP GET to RestTask.
 * The receiver parses the XML reply with BusScheduleHandler, drops arrivals earlier than
 * serverResponseTime and refills the adapter. Selection state lives in fields that come from the
 * intent or the saved bundle. One ProgressDialog field is shared by showProgress, its message-only
 * overload and hideProgress, so a dialog must be shown before the other two touch it.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.methods.HttpGet;
import org.xml.sax.InputSource;

public class BusScheduleActivity extends Activity {

	/**
	 * True while the list shows alternateStop instead of the selected stop; the refresh button
	 * reads it to decide which stop to load next.
	 */
	public boolean isAlternateDisplayed;
	/**
	 * Filled by AlternateStopTask. A null value or a StopId of 0 makes refresh look the stop up
	 * again instead of reusing it.
	 */
	public BusStop alternateStop;
	/**
	 * Direction label for the alternate stop, derived from selectedRouteDirection by
	 * PreferenceManager.GetBusAlternateDirection.
	 */
	public String alternateDirection;
	
	private BusScheduleAdapter adapter;
	private ListView list;
	private ImageView button_refresh,button_fav,button_map,button_alert;
	private Button button_current_route,button_all_routes;
	private TextView text_loading,text_title,text_direction;
	
	private Animation animShow,animHide;
	private ListView list_group;
	
	private ProgressDialog progress;
	
	private FavStopPopupAdapter groupAdapter;
	private View layout_addgroup;
	
	private boolean selectedStopIsFavourite = false;
	private boolean hideMapBalloon = false;
	
	/**
	 * Identity of the stop and route on screen. onCreate reads all of these from the intent or the
	 * saved bundle, and onSaveInstanceState writes them back under the same keys.
	 */
	private String selectedRouteId;
	private String selectedRouteName;
	private String selectedRouteDirection;
	private int selectedStopId;
	private String selectedStopName;
	private float selectedStopLat;
	private float selectedStopLon;
	
	/**
	 * When true, predictions are requested with a null route, the map intent carries no route and
	 * the adapter gets no current route. It is set by the tab buttons, or in onCreate when the
	 * route is null, "All" or "Loop".
	 */
	private boolean isGetAllRoutes = false;
	private boolean isPreviousPageFav = false;
	/**
	 * Set at the end of onCreate and cleared once the first reply has been handled. This makes the
	 * alert check run once, and onResume skip the favourite re-check on the first resume.
	 */
	private boolean isFirstLoad = false;
	/**
	 * Guards unregisterBroadcastReceiver, because unregisterReceiver throws for a receiver that is
	 * not registered.
	 */
	public boolean isReceiverRegistered = false;
	 
	private static final String TAG_BUS_SCHEDULE_ACTIVITY = "BUS_SCHEDULE_ACTIVITY";
	/**
	 * Both the receiver's IntentFilter and each RestTask are given this action, which ties a
	 * download to the receiver that handles it.
	 */
	private static final String BUS_SCHEDULE_ACTION = "com.ralvinia.ridechicago.BUSSCHEDULE";
	
	/**
	 * Attached in hideGroupLayout. The slide-out only moves the panel visually, so its visibility
	 * changes only when this listener runs.
	 */
	final AnimationListener animation_top_hide_listener = new AnimationListener()  
	{
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			//Always make GONE once hidden to display the list view.
			layout_addgroup.setVisibility(View.GONE);
		}
	};
	
	final AnimationListener animation_top_show_listener = new AnimationListener()  
	{
		@Override
		public void onAnimationStart(Animation animation) {
			//Always Make it VISIBLE just before showing animation
			layout_addgroup.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}
	};
	
	/**
	 * Closes the group panel without saving.
	 */
	private OnClickListener button_closegroup_onclick = new OnClickListener() { 
					
		@Override
		public void onClick(View view) {
			hideGroupLayout(view.getContext());
		}
		
	};
	/**
	 * Saves the stop to the groups ticked in the panel; see addFav.
	 */
	private OnClickListener button_addgroup_onclick = new OnClickListener() { 
		
		@Override
		public void onClick(View view) {
			addFav();
		}
	};
	
	/**
	 * Switches to single-route mode. The isSelected check makes a tap on the tab that is already
	 * active do nothing, so no extra dialog or fetch starts. showProgress runs first because
	 * retreiveDataFromServer and the receiver update and dismiss that dialog.
	 */
	private OnClickListener button_currentroute_event = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			try{
				if(!view.isSelected()){
					showProgress();
					view.setBackgroundResource(R.drawable.button_underline_np);
					button_all_routes.setBackgroundResource(R.drawable.button_transparent_np);
					view.setSelected(true);
					isGetAllRoutes = false;
					button_all_routes.setSelected(false);
					
					retreiveDataFromServer();
				}
			}
			catch(Exception ex){
				hideProgress();
			}
		}
	};

	/**
	 * Mirror of the route tab. Setting isGetAllRoutes to true makes retreiveDataFromServer build
	 * the URL with a null route.
	 */
	private OnClickListener button_allroutes_event = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			try{
				if(!view.isSelected()){
					showProgress();
					view.setBackgroundResource(R.drawable.button_underline_np);
					button_current_route.setBackgroundResource(R.drawable.button_transparent_np);
					view.setSelected(true);
					isGetAllRoutes = true;
					button_current_route.setSelected(false);
					
					retreiveDataFromServer();
				}
			}
			catch(Exception ex){
				hideProgress();
			}
		}
	};
	
	private OnClickListener button_refresh_event = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try{
				showProgress();
				// Refresh toggles between the stops, and the title and direction follow. From the
				// alternate stop it returns to the selected stop. Otherwise an alternate with no id
				// is looked up first, and a known one is fetched directly.
				if(isAlternateDisplayed){
					isAlternateDisplayed = false;
					retreiveDataFromServer();
					text_title.setText(selectedStopName);
					text_direction.setText(selectedRouteDirection);
				}
				else{
					// With no usable alternate yet, AlternateStopTask looks one up and its
					// onPostExecute makes the same switch. The dialog shown above stays up until
					// that fetch's reply arrives or the lookup fails.
					if(alternateStop==null||alternateStop.StopId==0){
						switchBusStop();
					}
					else{
						retreiveDataFromServer(alternateStop.StopId,selectedRouteId);
						text_title.setText(alternateStop.StopName);
						text_direction.setText(alternateDirection);
						isAlternateDisplayed = true;
					}
				}
			}
			catch(Exception ex){
				hideProgress();
			}
		}
	};

	/**
	 * Set after finish so that the DOWN and UP events of one touch, both matched below, call
	 * finish only once.
	 */
	boolean isFinishCalled = false;
	private OnTouchListener button_back_event = new OnTouchListener(){ 
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
		try{			
			if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN){
				if(!isFinishCalled){
					adapter.clear();
					System.gc();
					finish();
					isFinishCalled = true;
				}
			}
		}
		catch(Exception ex){}
			
			// Returning false leaves the touch unconsumed, so the view still handles it normally.
			return false;
		}
	};
	
	/**
	 * loadGroups always puts the default group first, so a count below 2 means the user has no
	 * groups of their own. In that case the button toggles the stop in and out of favourites
	 * directly. Otherwise it opens or closes the group panel.
	 */
	private OnClickListener button_fav_onclick_event = new OnClickListener() { 
		
		@Override
		public void onClick(View button) {
			try{
				
				loadGroups();
				//if the favourite group if totally empty then simple add to the 'default' group
				//If there are groups then open the addfav layout.
				if(groupAdapter.getCount()<2){
					FavouriteStop item =  getFavouriteStop(); 
					if(button.isSelected()){
						button.setSelected(false);
						DataSourceManager.deleteFavouriteStops(getApplicationContext(), selectedStopId, selectedRouteId);
					}
					else{
						button.setSelected(true);
						DataSourceManager.addFavouriteStop(getApplicationContext(), item);
					}
				}
				else{
					showFavLayout(button);
				}
			}
			catch(Exception er){
				Log.v(TAG_BUS_SCHEDULE_ACTIVITY, "Error: " + er.getMessage());
			}
		}
	};
	
	/**
	 * Opens route alerts as a child of the parent activity, which is cast to TabGroupActivity. The
	 * route id and name travel as extras, with "B" as the previous tab name.
	 */
	private OnClickListener button_alert_click_event = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			try{
				showProgress();
				Intent myIntent = new Intent(getParent(), RouteAlertActivity.class);
				myIntent.putExtra("ASSET_ROUTE_ID", selectedRouteId);
				myIntent.putExtra("ASSET_ROUTE_NAME", selectedRouteName);
				myIntent.putExtra("ASSET_PREVIOUS_TAB_NAME", "B");
						
				TabGroupActivity parentActivity = (TabGroupActivity)getParent();
				parentActivity.startChildActivity("RouteAlertActivity", myIntent);
				hideProgress();
			}
			catch(Exception ex){}
		}
	};
	
	/**
	 * Passes the stop id, name and coordinates to the map. The route goes along only in
	 * single-route mode, so in all-routes mode the map gets the stop alone.
	 */
	private OnClickListener button_map_click_event = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			try{				
				showProgress();
				Intent myIntent = new Intent(getParent(), StopScheduleMapActivity.class);
				myIntent.putExtra("ASSET_STOP_ID", selectedStopId);
				myIntent.putExtra("ASSET_STOP_NAME", selectedStopName);
				myIntent.putExtra("ASSET_STOP_LAT", selectedStopLat); 
				myIntent.putExtra("ASSET_STOP_LON", selectedStopLon);
				
				if(!isGetAllRoutes) //Route is only passed when a single route is shown
					myIntent.putExtra("ASSET_ROUTE_ID", selectedRouteId);
					
				TabGroupActivity parentActivity = (TabGroupActivity)getParent();
				parentActivity.startChildActivity("StopScheduleMapActivity", myIntent);
				hideProgress();
			}
			catch(Exception e){
				Log.v(TAG_BUS_SCHEDULE_ACTIVITY, "" + e.getMessage());
			}
		}
	};
	
	/**
	 * Handles the reply from RestTask. A null response makes the StringReader constructor throw,
	 * so the catch shows "Connection Failed". Any other parse or display failure shows "Server
	 * Error". Both paths then dismiss the dialog.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String response = intent.getStringExtra("httpResponse");
            
            try {
            	
            	showProgress("Parsing");
	            	
            	SAXParserFactory mySAXParserFactory = SAXParserFactory.newInstance();
            	//Do not resolve external entities where the parser allows it
            	try{
            		mySAXParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            		mySAXParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            	}
            	catch(Exception ignored){}
                SAXParser mySAXParser = mySAXParserFactory.newSAXParser();
                BusScheduleHandler myScheduleHandler = new BusScheduleHandler();              
                mySAXParser.parse(new InputSource(new StringReader(response)), myScheduleHandler);
                
                adapter.clear();
                // serverResponseTime is cleared before each fetch and normally filled by
                // ServerTimeTask. If it is still null here, the first item's CreationTime becomes
                // the reference. Example: with a reference of 10:05, an arrival at 10:03 is
                // dropped and one at 10:05 is kept, because before() is strict.
                for (BusSchedule item : myScheduleHandler.getParsedItems()) {
                	
                	if(serverResponseTime==null){
                		serverResponseTime = item.CreationTime;
                	}
                	
                	//Skip arrivals that are already earlier than the server time
                	if(!item.ScheduleTime.before(serverResponseTime)){
                		adapter.add(item);
                	}else{
                		Log.i(TAG_BUS_SCHEDULE_ACTIVITY, "Time endup in past, ignored");
                	}
                }
                
                // In all-routes mode the adapter gets a null current route; otherwise it gets the
                // selected route's name.
                if(isGetAllRoutes){
                	adapter.setCurrentRoute(null);
                }
                else{
                	adapter.setCurrentRoute(selectedRouteName);
                }
                
                // The empty view shows the handler's error message when one was reported, or "No
                // Arrival Times" when the feed simply had no future arrivals.
                if(adapter.getCount()==0){
                	if(myScheduleHandler.hasError()){
                		text_loading.setText(myScheduleHandler.Error.ErrorMessage);
                	}
                	else{
                		text_loading.setText("No Arrival Times");
                	}
                }
                
                // The last-update label stays empty when no reference time was found, and the
                // adapter's response time is then left unchanged.
                String serverTimeString="";
                if(serverResponseTime!=null) {
                	serverTimeString = "Updated at " + Helper.GetTimeString(serverResponseTime);
                	adapter.setResponseTime(serverResponseTime);
                }
                
                showProgress("Rendering");
                adapter.notifyDataSetChanged();
                
                setUpdateTime(serverTimeString);
            } catch (Exception e) {
            	if(response==null){
                	text_loading.setText("Connection Failed");
                }else{
                	text_loading.setText("Server Error");
                }
            	
            	Log.v(TAG_BUS_SCHEDULE_ACTIVITY, "Error: " + e.getMessage());
            }
            
            hideProgress();
            
            // Only the first reply after onCreate triggers the alert check. It is skipped for a
            // null route and for "All" and "Loop", the same values onCreate treats as all-routes
            // mode.
            if (isFirstLoad)
        	{
        		try{
        			if (selectedRouteId != null && !selectedRouteId.equals("All") && !selectedRouteId.equals("Loop")){
        							
	            		DownloadAlertsTask alert = new DownloadAlertsTask();
	        			alert.execute(selectedRouteId);
        			}
        		}
        		catch(Exception ex){
        			Log.v(TAG_BUS_SCHEDULE_ACTIVITY, "Error:" + ex.getMessage());
        		}
            		
            }
        	
        	isFirstLoad = false;
        }
	};
     

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//Disable autorotation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.bus_schedule);

		list = (ListView)findViewById(R.id.list);
		button_current_route = (Button)findViewById(R.id.buttonCurrentRoute);
		button_all_routes = (Button)findViewById(R.id.buttonAllRoutes);
		button_refresh = (ImageView)findViewById(R.id.button_refresh);
		text_loading = (TextView)findViewById(R.id.empty_list_view);
		
		ImageView button_back = (ImageView)findViewById(R.id.button_back);
		text_title = (TextView)findViewById(R.id.text_title);
		text_direction = (TextView)findViewById(R.id.text_direction);
		button_map = (ImageView)findViewById(R.id.button_map);
		
		list_group = (ListView)findViewById(R.id.list_groups);
		Button button_addgroup = (Button)findViewById(R.id.button_addgroup);
		Button button_close =  (Button)findViewById(R.id.button_closegroup);
		layout_addgroup = findViewById(R.id.layout_addfav);
		
		button_addgroup.setOnClickListener(button_addgroup_onclick);
		button_close.setOnClickListener(button_closegroup_onclick);
		
		// This dialog stays up until the first reply is handled, or until isNetwork finds no
		// connection and dismisses it.
		showProgress();
		
		// On a first launch the values come from intent extras. After recreation they come from
		// the bundle written by onSaveInstanceState, under the same keys.
		if (savedInstanceState == null) {
			selectedRouteId = this.getIntent().getStringExtra("ASSET_ROUTE_ID");
			selectedStopId =  this.getIntent().getIntExtra("ASSET_STOP_ID",0);
			selectedStopName =  this.getIntent().getStringExtra("ASSET_STOP_NAME");
			selectedRouteName =  this.getIntent().getStringExtra("ASSET_ROUTE_NAME");
			selectedStopIsFavourite =  this.getIntent().getBooleanExtra("ASSET_IS_FAV", false);
			selectedRouteDirection =  this.getIntent().getStringExtra("ASSET_ROUTE_DIRECTION");
			isPreviousPageFav = this.getIntent().getBooleanExtra("DISPLAY_FAV_BACK_BUTTON", false);
			selectedStopLat = this.getIntent().getFloatExtra("ASSET_STOP_LAT", 0);
			selectedStopLon = this.getIntent().getFloatExtra("ASSET_STOP_LON", 0);
			hideMapBalloon = this.getIntent().getBooleanExtra("HIDE_MAP_ICON",false);
			
			//Default
			button_current_route.setSelected(true);
		}else{
			selectedRouteId = savedInstanceState.getString("ASSET_ROUTE_ID");
			selectedStopId =  savedInstanceState.getInt("ASSET_STOP_ID");
			selectedStopName =  savedInstanceState.getString("ASSET_STOP_NAME");
			selectedRouteName =  savedInstanceState.getString("ASSET_ROUTE_NAME");
			selectedStopIsFavourite =  savedInstanceState.getBoolean("ASSET_IS_FAV", false);
			selectedRouteDirection =  savedInstanceState.getString("ASSET_ROUTE_DIRECTION");
			isPreviousPageFav = savedInstanceState.getBoolean("DISPLAY_FAV_BACK_BUTTON", false);
			selectedStopLat = savedInstanceState.getFloat("ASSET_STOP_LAT", 0);
			selectedStopLon = savedInstanceState.getFloat("ASSET_STOP_LON", 0);
			hideMapBalloon = savedInstanceState.getBoolean("HIDE_MAP_ICON",false);
		}
		
		// A null, "All" or "Loop" route puts the screen into all-routes mode. The single-route tab
		// and the direction line are hidden, and the all-routes tab starts selected.
		if(selectedRouteId==null 
				|| selectedRouteId.equals("All") 
				|| selectedRouteId.equals("Loop")){
			
			isGetAllRoutes = true;
			
			button_current_route.setVisibility(View.GONE);
			button_all_routes.setSelected(true);
			button_all_routes.setBackgroundResource(R.drawable.button_underline_np);
			
			text_direction.setVisibility(View.GONE);
		}
		else{
			button_current_route.setVisibility(View.VISIBLE);
			button_current_route.setSelected(true);
			button_current_route.setBackgroundResource(R.drawable.button_underline_np);
			button_all_routes.setBackgroundResource(R.drawable.button_transparent_np);
			
			text_direction.setVisibility(View.VISIBLE);
			text_direction.setText(selectedRouteDirection);
			
		}
		
		// The map button is hidden when the caller asks for it, and the map screen then cannot be
		// opened from here.
		if(hideMapBalloon){
			button_map.setVisibility(View.GONE);
		}
		
		button_alert = (ImageView)findViewById(R.id.button_alert);
		button_alert.setOnClickListener(button_alert_click_event);
		button_back.setOnTouchListener(button_back_event);
		
		if(isPreviousPageFav){
			button_back.setBackgroundResource(R.drawable.button_back_fav_selector);
		}
		else{
			button_back.setBackgroundResource(R.drawable.button_back_selector);
		}
		
		text_title.setText(selectedStopName);
		button_current_route.setText("Route "+ selectedRouteId);
		button_current_route.setOnClickListener(button_currentroute_event);
		button_all_routes.setOnClickListener(button_allroutes_event);
		button_refresh.setOnClickListener(button_refresh_event);
		button_map.setOnClickListener(button_map_click_event);
		button_fav = (ImageButton)findViewById(R.id.button_fav);
		// The icon's initial state comes from the extra or saved state. onResume corrects it later
		// if favourites were changed elsewhere.
		if(selectedStopIsFavourite){
			button_fav.setSelected(true);
		}
		else{
			button_fav.setSelected(false);
		}
		button_fav.setOnClickListener(button_fav_onclick_event);
		// The empty layout holds text_loading, which shows the loading, error and no-arrival
		// messages while the adapter is empty.
		list.setEmptyView(findViewById(R.id.empty_list_layout));
		adapter = new BusScheduleAdapter(this,selectedRouteName);
		list.setAdapter(adapter);
		
		//Keep the soft keyboard hidden
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// No fetch starts in onCreate. The first one comes from onResume, which runs right after.
		isFirstLoad = true;
		
		groupAdapter = new FavStopPopupAdapter(this);
		list_group.setAdapter(groupAdapter);
	}
 
	
	/**
	 * Writes the keys that onCreate reads back when the activity is recreated.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("ASSET_ROUTE_ID",selectedRouteId);
		outState.putInt("ASSET_STOP_ID",selectedStopId);
		outState.putString("ASSET_STOP_NAME", selectedStopName);
		outState.putString("ASSET_ROUTE_NAME", selectedRouteName);
		outState.putBoolean("ASSET_IS_FAV", selectedStopIsFavourite);
		outState.putString("ASSET_ROUTE_DIRECTION", selectedRouteDirection);
		outState.putBoolean("DISPLAY_FAV_BACK_BUTTON", isPreviousPageFav);
		outState.putFloat("ASSET_STOP_LAT", selectedStopLat);
		outState.putFloat("ASSET_STOP_LON", selectedStopLon);
		outState.putBoolean("HIDE_MAP_ICON", hideMapBalloon);
		
	}

	/**
	 * If favourites changed elsewhere, the icon is re-read from the database for this stop, route
	 * and the "B" type. This is skipped on the first resume, where onCreate has just set it. Every
	 * resume then refetches predictions for the selected stop.
	 */
	@Override
	public void onResume(){
		super.onResume();
		if(PreferenceManager.IsFavouritesModified && !isFirstLoad){
			button_fav.setSelected(DataSourceManager.isFavouriteStop(
					getApplicationContext(),
					selectedStopId, selectedRouteId,"B"));	
		}
		
		loadListViewData();
		
		
	}
	
	/**
	 * Unregistering here means no reply is handled while paused. The fetch in onResume registers
	 * the receiver again.
	 */
	@Override
	public void onPause(){
		super.onPause();
		
		unregisterBroadcastReceiver();
	}
	
	/**
	 * Snapshot of the current selection as a favourite record, tagged with the "B" route type that
	 * the favourite lookups also use.
	 */
	private FavouriteStop getFavouriteStop(){
		FavouriteStop item = new FavouriteStop();
		item.StopId = selectedStopId;
		item.StopName = selectedStopName;
		item.RouteNumber = selectedRouteId;
		item.RouteName = selectedRouteName;
		item.RouteDirection = selectedRouteDirection;
		item.Lat = selectedStopLat;
		item.Lon = selectedStopLon;
		item.RouteType = "B";
        return item;
	}
	
	/**
	 * Stores the stop in the groups ticked in the panel. The star is selected only if at least one
	 * group was chosen. For example, unticking every group leaves it unselected. The panel then
	 * slides away.
	 */
	public void addFav() {
	     //Save to database
		try{
			FavouriteStop item =  getFavouriteStop(); 
	        ArrayList<Integer> selectedGroups = groupAdapter.getSelectedGroups();
	        DataSourceManager.addFavouriteStopToGroups(getApplicationContext(), item, selectedGroups);
	        
	        //Check and select after outside display
	        if(selectedGroups.size()>0){
	        	button_fav.setSelected(true);	
	        }
	        else {
	        	button_fav.setSelected(false);
	        }
	        
	        hideGroupLayout(getApplicationContext());
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the panel's list. A read failure leaves an empty list, and a "Default Group" with
	 * id 0 is then put at index 0, so two saved groups give three rows. The groups that already
	 * hold this stop and route are pre-ticked.
	 */
	private void loadGroups(){
		ArrayList<FavouriteStopGroup> myGroups = new ArrayList<FavouriteStopGroup>();
		FavouriteStopDataSource dataSource = new FavouriteStopDataSource(getApplicationContext());
		dataSource.open();
		try{
			myGroups = dataSource.getAllFavouriteGroups();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		
		dataSource.close();
		
		FavouriteStopGroup defaultGroup = new FavouriteStopGroup();
		defaultGroup.StopList = new ArrayList<FavouriteStop>();
		defaultGroup.GroupName = "Default Group";
		defaultGroup.GroupID = 0;
		
		myGroups.add(0, defaultGroup);
		
		ArrayList<Integer> selectedGroups = DataSourceManager.getFavouriteStopGroupIDs(
				selectedStopId,
				selectedRouteId, "B",
				getApplicationContext(),false);
		
		groupAdapter.setItems(myGroups);
		groupAdapter.setSelectedGroupIds(selectedGroups);
		
		groupAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Visibility is set to VISIBLE at once, so the next showFavLayout call sees the panel as open
	 * and hides it.
	 */
	private void showGroupLayout(Context context){
		 animShow = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);  
		 
		 layout_addgroup.startAnimation(animShow);  
		 layout_addgroup.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The panel stays VISIBLE until the slide-out ends and the hide listener sets it to GONE.
	 */
	private void hideGroupLayout(Context context){
		 animHide = AnimationUtils.loadAnimation(context, R.anim.slide_out_top);  
		 animHide.setAnimationListener(animation_top_hide_listener);   
		 
		 layout_addgroup.startAnimation(animHide);
	}
	
	/**
	 * Toggles the group panel according to its current visibility.
	 */
	public void showFavLayout(View view){
		if(layout_addgroup.getVisibility()==View.VISIBLE){
			hideGroupLayout(view.getContext());
		}
		else{
			showGroupLayout(view.getContext());
		}
	}
	
	
	
	private void loadListViewData(){
		retreiveDataFromServer();
	}
	
	/**
	 * Fetches for the selected stop and route, whichever stop is on screen.
	 */
	private void retreiveDataFromServer(){
		retreiveDataFromServer(selectedStopId,selectedRouteId);
	}
	
	private Date serverResponseTime;
	
	/**
	 * Does nothing when offline; isNetwork has already dismissed the dialog and shown the message.
	 * The reference time is cleared so the receiver uses a fresh one. The receiver is unregistered
	 * first so it is registered only once, and it is registered before RestTask starts so it is in
	 * place when the reply arrives.
	 */
	private void retreiveDataFromServer(int stopId, String routeId){
		if(isNetwork()){
			serverResponseTime = null;
			unregisterBroadcastReceiver();
			
			text_loading.setText("Loading...");
			
			downloadServerTime();
			
			registerReceiver(receiver,new IntentFilter(BUS_SCHEDULE_ACTION));
			isReceiverRegistered = true;
			
			showProgress("Downloading");
			
			try{
				String url;
				
				if(isGetAllRoutes){
					url = AppSettings.GetBusPredictionUrl(null,stopId);
				}
				else{
					url = AppSettings.GetBusPredictionUrl(routeId,stopId);
				}
				
				HttpGet feedRequest = new HttpGet(new URI(url));
				RestTask downloadFeed = new RestTask(this, BUS_SCHEDULE_ACTION);
				downloadFeed.execute(feedRequest);
			}
			catch(Exception e){
				Log.v(TAG_BUS_SCHEDULE_ACTIVITY, "Error: " + e.getMessage());
			}
		}
	}
	
	private void downloadAlerts(){
		DownloadAlertsTask alert = new DownloadAlertsTask();
		alert.execute(selectedRouteId);
	}
	
	/**
	 * The empty argument is ignored; ServerTimeTask writes serverResponseTime directly.
	 */
	private void downloadServerTime(){
		ServerTimeTask task = new ServerTimeTask();
		task.execute("");
	}
	
	/**
	 * Checks alert data for one route in the background and shows the alert button only when
	 * alerts exist. A failed check counts as no alerts and hides the button.
	 */
	private class DownloadAlertsTask extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected Boolean doInBackground(String... ids) {
			Boolean hasAlerts = false;
			
			try{
				RouteAlertDataSource alertDatasource = new RouteAlertDataSource();
				hasAlerts=alertDatasource.hasAlerts(getApplicationContext(),"B",ids[0]);
			}
			catch(Exception ex){
				Log.v(TAG_BUS_SCHEDULE_ACTIVITY, "Error:" + ex.getMessage());
			}
			
			return hasAlerts;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress){
			
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			try{
				if(result){
					button_alert.setSelected(true);
					button_alert.setVisibility(View.VISIBLE);
				}
				else{
					button_alert.setVisibility(View.GONE);
				}
			}
			catch(Exception e){
				Log.v(TAG_BUS_SCHEDULE_ACTIVITY, "" + e.getMessage());
			}
		}
		
	}
	
	/**
	 * Sets serverResponseTime from the background thread. Its Boolean result is not read anywhere,
	 * so only that field write has any effect.
	 */
	private class ServerTimeTask extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected Boolean doInBackground(String... ids) {
			Boolean hasServerTime = false;
			
			try{
				serverResponseTime = CTAServerTime.getServerTime();
				hasServerTime = true;
			}
			catch(Exception ex){
				Log.v(TAG_BUS_SCHEDULE_ACTIVITY, "Error: " + ex.getMessage());
			}
			
			return hasServerTime;
		}
	}
	
	/**
	 * Builds a stop from the selected id and coordinates, derives the opposite direction and asks
	 * BusStopDownloader for the matching stop on the selected route. If any step throws, the
	 * result stays false.
	 */
	private class AlternateStopTask extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected Boolean doInBackground(String... ids) {
			Boolean result = false;
			
			try{
				alternateStop = new BusStop();
				BusStop currentStop = new BusStop();
				currentStop.StopId = selectedStopId;
				currentStop.Lat = selectedStopLat;
				currentStop.Lon = selectedStopLon;
				
				alternateDirection = PreferenceManager.GetBusAlternateDirection(selectedRouteDirection);
				BusStopDownloader stopDownloader = new BusStopDownloader();
				alternateStop = stopDownloader.getAlternateBusStop(getApplicationContext(), selectedRouteId, alternateDirection, currentStop);
				result = true;
			}
			catch(Exception ex){
				Log.v(TAG_BUS_SCHEDULE_ACTIVITY, "Error: " + ex.getMessage());
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			try{
				if(result && alternateStop!=null){	
					retreiveDataFromServer(alternateStop.StopId,selectedRouteId);
					
					text_title.setText(alternateStop.StopName);
					text_direction.setText(alternateDirection);
					isAlternateDisplayed = true;
				}
				else{
					hideProgress();
				}
			}
			catch(Exception error){
				Log.v(TAG_BUS_SCHEDULE_ACTIVITY,""+ error.getMessage());
			}
		}
	}
	
	/**
	 * Failures are logged rather than thrown, so callers in onPause and before each fetch continue
	 * either way.
	 */
	public void unregisterBroadcastReceiver(){
		try{
			if(isReceiverRegistered){
				unregisterReceiver(receiver);
				isReceiverRegistered = false;
			}
		}
		catch(Exception er){
			Log.v(TAG_BUS_SCHEDULE_ACTIVITY, er.getMessage());
		}
	}
	
	/**
	 * The parameter is the finished label text, empty when no reference time was found.
	 */
	private void setUpdateTime(String serverResponseTime ){
		TextView text_last_update = (TextView) findViewById(R.id.text_last_update);
		text_last_update.setText(serverResponseTime);
	}
	
	/**
	 * Builds a new dialog on the parent activity each call and stores it in the shared field,
	 * replacing the reference to any earlier one.
	 */
	private void showProgress(){
		progress = new ProgressDialog(getParent());
		progress.setMessage("Loading...");	    
		progress.setCanceledOnTouchOutside(false);
		progress.show();
	}
	
	/**
	 * Changes only the current dialog's message, such as "Downloading...", so showProgress must
	 * have run first.
	 */
	private void showProgress(String action){
		progress.setMessage(action + "...");
	}
	
	private void hideProgress(){
		progress.dismiss();
	}
	
	/**
	 * Reports connected when the connectivity check itself throws. With no active connected
	 * network it dismisses the dialog, fills the empty view and shows a toast before returning
	 * false.
	 */
	private boolean isNetwork(){
		boolean isConnected=true;
		try{
			ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	        
	        if (conMgr.getActiveNetworkInfo() == null || !conMgr.getActiveNetworkInfo().isConnected()) {
	        	hideProgress();
	        	text_loading.setText("No Network Connection");
	        	Toast.makeText(getApplicationContext(), "No Network Connection", Toast.LENGTH_SHORT).show();
	            isConnected=false;
	        }
		}
		catch(Exception ex){}
		
        return isConnected;
    }
	
	/**
	 * Starts the alternate-stop lookup; the empty argument is ignored.
	 */
	private void switchBusStop(){
		AlternateStopTask task = new  AlternateStopTask();
		task.execute("");
	}
	
}
