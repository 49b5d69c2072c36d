/*
 * Shows predicted train arrivals for one stop and lets the user narrow them by route, by platform
 * and mark the stop as a favourite. A download sets isScheduleDownloading, builds a prediction URL
 * through AppSettings and runs DownloadScheduleTask, which checks the network on the main thread,
 * fetches XML in the background and then parses it with TrainScheduleHandler into
 * TrainScheduleAdapter. The first successful parse calls initOtherTasks, which starts the
 * connection-icon and alert lookups once. Four flags (isGetAllRoutes, isFilterButtonSelected,
 * isResetFilterButton, isFirstLoad) choose the next URL, whether refresh and resume repeat a
 * platform filter, whether the filter row is rebuilt and whether the side tasks run. The favourite
 * star either toggles the stop directly or opens a group popup whose choice is saved by addFav.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class TrainScheduleActivity extends Activity {

	private TrainScheduleAdapter adapter;
	private ProgressDialog progress;
	private Button buttonAllRoutes, buttonCurrentRoute,button_filter1,button_filter2,button_filter3,button_filter4;
	private TextView text_loading;
	/**
	 * selectedParentId comes from the ASSET_STOP_ID extra (0 when missing); filterButtonStopid
	 * keeps the stop id of the last filtered download so refresh and onResume can repeat it while
	 * isFilterButtonSelected is true.
	 */
	private int selectedParentId, filterButtonStopid;
	private String selectedRouteName, selectedRouteId ,selectedParentStopName;
	private RelativeLayout layout;
	private ImageView image_con1,image_con2,image_con3,image_con4,image_con5,image_wheelchair,button_alert;
	/**
	 * isResetFilterButton true makes the next successful parse rebuild the filter row;
	 * isGetAllRoutes makes URLs carry a null route id; isFirstLoad lets initOtherTasks run once
	 * and keeps the first onResume from re-reading favourite state; isFilterButtonSelected records
	 * which download overload ran last.
	 */
	private boolean isResetFilterButton = true, isGetAllRoutes = false,isPreviousPageFav =  false,isFirstLoad = false,isFilterButtonSelected = false;
	/**
	 * Set true just before a DownloadScheduleTask is executed and cleared at the end of its
	 * onPostExecute; any download request made while it is true is only logged and dropped.
	 */
	public boolean isScheduleDownloading;
	private static final String TAG_TRAIN_SCHEDULE_ACTIVITY = "TRAIN_SCHEDULE_ACTIVITY";
	private static final String TRAIN_SCHEDULE_ACTION = "com.dattan.ridechicago.TRAINSCHEDULE";
	private ListView list, list_group;
	private Animation animShow, animHide;
	private View layout_addgroup;
	/**
	 * Filled by loadGroups with the stored favourite groups plus a default group, and read by
	 * addFav for the groups the user ticked.
	 */
	private FavStopPopupAdapter groupAdapter;
	public boolean isReceiverRegistered = false;
	private ImageButton button_fav;
	private boolean selectedStopIsFavourite=false;
	 /**
	  * Default to 0.0 when the extras are missing; they go into the geo URI for the map button and
	  * into the FavouriteStop record.
	  */
	 private float selectedStopLat,selectedStopLon;
	 private ImageView button_map;
	 private boolean hideMapBalloon=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ;
		
		this.setContentView(R.layout.train_schedule);
		// The dialog is created here, before any download, so the later showProgress(String) and
		// hideProgress calls always find a dialog to update or dismiss.
		this.showProgress();
		
		list = (ListView) this.findViewById(R.id.list);
		
		buttonCurrentRoute = (Button) this.findViewById(R.id.buttonCurrentRoute);
		buttonAllRoutes = (Button) this.findViewById(R.id.buttonAllRoutes);
		
		layout=(RelativeLayout)this.findViewById(R.id.layout_filtersubheader);
		button_filter1=(Button) this.findViewById(R.id.button_filter1);
		button_filter2=(Button) this.findViewById(R.id.button_filter2);
		button_filter3=(Button) this.findViewById(R.id.button_filter3);
		button_filter4=(Button) this.findViewById(R.id.button_filter4);
		
		image_con1=(ImageView) this.findViewById(R.id.image_con1);
		image_con2=(ImageView) this.findViewById(R.id.image_con2);
		image_con3=(ImageView) this.findViewById(R.id.image_con3);
		image_con4=(ImageView) this.findViewById(R.id.image_con4);
		image_con5=(ImageView) this.findViewById(R.id.image_con5);
		button_alert=(ImageView) this.findViewById(R.id.button_alert);
		image_wheelchair=(ImageView) this.findViewById(R.id.image_wheelchair);
		
		TextView text_title = (TextView) this.findViewById(R.id.text_title);
		ImageView button_back = (ImageView) this.findViewById(R.id.button_back);
		ImageView button_refresh = (ImageView) this.findViewById(R.id.button_refresh);
		
		text_loading = (TextView) this.findViewById(R.id.empty_list_view);
		button_map = (ImageView) this.findViewById(R.id.button_map);
		
		list_group=(ListView)findViewById(R.id.list_groups);
		Button button_addgroup=(Button)findViewById(R.id.button_addgroup);
		Button button_close=(Button)findViewById(R.id.button_closegroup);
		layout_addgroup = findViewById(R.id.layout_addfav);
		
		button_addgroup.setOnClickListener(button_addgroup_onclick);
		button_close.setOnClickListener(button_closegroup_onclick);
		
		selectedRouteId = this.getIntent().getStringExtra("ASSET_ROUTE_ID");
		selectedParentId = this.getIntent().getIntExtra("ASSET_STOP_ID", 0);
		selectedParentStopName = this.getIntent().getStringExtra("ASSET_STOP_NAME");
		selectedStopIsFavourite = this.getIntent().getBooleanExtra("ASSET_IS_FAV", false);
		isPreviousPageFav =  this.getIntent().getBooleanExtra("DISPLAY_FAV_BACK_BUTTON", false);
		selectedParentStopName = this.getIntent().getStringExtra("ASSET_STOP_NAME");
		
		// A missing coordinate stays 0.0, so the map button would then open the geo URI for 0,0.
		selectedStopLat = this.getIntent().getFloatExtra("ASSET_STOP_LAT", 0.0f);
		selectedStopLon = this.getIntent().getFloatExtra("ASSET_STOP_LON", 0.0f);
		hideMapBalloon=this.getIntent().getBooleanExtra("HIDE_MAP_ICON",false);
		
		// A concrete route id shows the current-route toggle already selected; null, "All" or
		// "Loop" switch to all-routes mode and hide that toggle, so for "Loop" the screen starts
		// with isGetAllRoutes true.
		if (selectedRouteId != null && selectedRouteId.equals("All") == false  && selectedRouteId.equals("Loop") == false) {
		
			buttonCurrentRoute.setVisibility(View.VISIBLE);
			buttonCurrentRoute.setSelected(true);
			buttonCurrentRoute.setBackgroundResource(R.drawable.button_underline_np);
			buttonAllRoutes.setBackgroundResource(R.drawable.button_transparent_np);			
		} else {
			isGetAllRoutes = true;
			buttonCurrentRoute.setVisibility(View.GONE);
			buttonAllRoutes.setSelected(true);
			buttonAllRoutes.setBackgroundResource(R.drawable.button_underline_np);
		}
		if(hideMapBalloon){
			button_map.setVisibility(View.GONE);
		}
		button_alert.setOnClickListener(button_alert_click_event);
		
		text_title.setText(selectedParentStopName);
		button_back.setOnTouchListener(button_back_event_click);
		if (isPreviousPageFav){
			button_back.setBackgroundResource(R.drawable.button_back_fav_selector);
		}
		else
			button_back.setBackgroundResource(R.drawable.button_back_selector);
							
		// The empty view holds text_loading, which later carries status text such as "No Network"
		// or "Connection Failed" when the adapter is empty.
		list.setEmptyView(this.findViewById(R.id.empty_list_layout));
		adapter = new TrainScheduleAdapter(this);
		list.setAdapter(adapter);

		// Runs after the toggle branch above, which has already put a null id into all-routes
		// mode; from here on the description lookup, favourites and URLs get "All" instead of
		// null.
		if(selectedRouteId == null ) {
			Log.i(TAG_TRAIN_SCHEDULE_ACTIVITY,"***Selected route id is null");
			selectedRouteId = "All";
		}
		// The route description becomes the label of the current-route toggle and the RouteName of
		// any favourite saved from this screen.
		selectedRouteName = new TrainRouteDataSource(false).GetDescription(selectedRouteId);
		buttonCurrentRoute.setText(selectedRouteName);
		buttonCurrentRoute.setOnClickListener(button_current_route_click_event);
		buttonAllRoutes.setOnClickListener(button_all_routes_click_event);
		button_map.setOnClickListener(button_map_click_event);		
		button_refresh.setOnClickListener(button_refresh_click_event);
		
		button_fav=(ImageButton)findViewById(R.id.button_fav);
		if(selectedStopIsFavourite)
			button_fav.setSelected(true);
		else
			button_fav.setSelected(false);
		button_fav.setOnClickListener(button_fav_onclick_event);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Set last so the first onResume skips the favourites re-check and the first successful
		// parse triggers initOtherTasks.
		isFirstLoad = true;
		groupAdapter=new FavStopPopupAdapter(this);
		list_group.setAdapter(groupAdapter);	
	
	}
	 @Override
	 protected void onSaveInstanceState(Bundle outState){

		 super.onSaveInstanceState(outState);
		 outState.putString("ASSET_ROUTE_ID", selectedRouteId); // current selected route id
		 outState.putInt("ASSET_STOP_ID", selectedParentId); // parent stop id
		 outState.putString("ASSET_ROUTE_NAME", selectedParentStopName); // stop name
		 outState.putBoolean("ASSET_IS_FAV", selectedStopIsFavourite ); // fav status
		 outState.putBoolean("DISPLAY_FAV_BACK_BUTTON", isPreviousPageFav); // favourite mode
		 outState.putFloat("ASSET_STOP_LAT", selectedStopLat ); // stop lat
		 outState.putFloat("ASSET_STOP_LON", selectedStopLon ); // stop lon
		 outState.putBoolean("HIDE_MAP_ICON", hideMapBalloon ); // map balloon flag
	}
	@Override
	public void onPause(){
		super.onPause();
	}
	@Override
	public void onResume(){
		super.onResume();
		try{
			
			// PreferenceManager.IsFavouritesModified is read as a shared flag: on any resume after
			// the first, when it is set, the star is re-read from storage for this stop, route and
			// type "T". Then whichever download overload ran last is repeated, so returning to the
			// screen refreshes the arrivals; any exception here is dropped.
			if(PreferenceManager.IsFavouritesModified && !isFirstLoad ){
				button_fav.setSelected(DataSourceManager.isFavouriteStop(this.getApplicationContext(),selectedParentId,selectedRouteId,"T"));
			}
			
			if(isFilterButtonSelected)
				this.downloadDataFromServer(filterButtonStopid);
			else
				this.downloadDataFromServer();
		}catch(Exception ex){}
	}
	/**
	 * Builds the favourite record from the screen state; RouteType "T" is the same type string
	 * passed to the favourite and group lookups in this class.
	 */
	private FavouriteStop getFavouriteStop(){
		FavouriteStop item = new FavouriteStop();
		item.StopId = selectedParentId;
		item.StopName = selectedParentStopName;
		item.RouteNumber = selectedRouteId;
		item.RouteName = selectedRouteName;
		item.Lat =selectedStopLat;
		item.Lon = selectedStopLon;
		item.RouteType = "T";
		return item;
	}
	
	/**
	 * Called from the popup's add button. The star ends selected exactly when at least one group
	 * was ticked: ticking groups 0 and 3 selects it, ticking none clears it. The popup is then
	 * slid out; a failure is only printed.
	 */
	public void addFav(){
		try {
			FavouriteStop item = getFavouriteStop();
			ArrayList<Integer> groups = groupAdapter.getSelectedGroups();
			DataSourceManager.addFavouriteStopToGroups(getApplicationContext(),item,groups);
			if(groups.size()>0)
				button_fav.setSelected(true);
			else
				button_fav.setSelected(false);
			hideGroupLayout(getApplicationContext());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The datasource is closed even when reading fails, because the catch does not rethrow. A
	 * synthetic "Default Group" with ID 0 is always put at index 0, so the adapter holds at least
	 * one item and a count below 2 means no stored groups. The ids of groups already holding this
	 * stop are then marked as selected.
	 */
	private void loadGroups(){
		ArrayList<FavouriteStopGroup> groups = new ArrayList<FavouriteStopGroup>();
		FavouriteStopDataSource datasource = new FavouriteStopDataSource(this.getApplicationContext());
		datasource.open();
		try {
			groups = datasource.getAllFavouriteGroups();
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		datasource.close();
		FavouriteStopGroup defaultGroup = new FavouriteStopGroup();
		defaultGroup.StopList = new ArrayList<FavouriteStop>();
		defaultGroup.GroupName="Default Group";
		defaultGroup.GroupID = 0;
		groups.add(0,defaultGroup);
		ArrayList<Integer> groupIds = DataSourceManager.getFavouriteStopGroupIDs(selectedParentId,selectedRouteId,"T",this.getApplicationContext(), false);
		groupAdapter.setItems(groups);
		groupAdapter.setSelectedGroupIds(groupIds);
		groupAdapter.notifyDataSetChanged();
	}
	/**
	 * The popup stays visible while it slides out and is set to GONE only when the animation ends,
	 * so showFavLayout still sees it as VISIBLE during that time.
	 */
	final Animation.AnimationListener animation_top_hide_listener = new Animation.AnimationListener() {
		@Override  public void onAnimationStart(Animation a) {
		}
		@Override  public void onAnimationRepeat(Animation a) {
		}
		@Override  public void onAnimationEnd(Animation a) {
			layout_addgroup.setVisibility(View.GONE);
		}
	};
	final Animation.AnimationListener animation_top_show_listener = new Animation.AnimationListener() {
		@Override  public void onAnimationStart(Animation a) {
			layout_addgroup.setVisibility(View.VISIBLE);
		}
		@Override  public void onAnimationRepeat(Animation a) {
		}
		@Override  public void onAnimationEnd(Animation a) {
		}
	};
	
	private View.OnClickListener button_closegroup_onclick=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			hideGroupLayout(v.getContext());
		}		
	};
	private View.OnClickListener button_addgroup_onclick=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			addFav();
		}
	};
	
	/**
	 * The slide-in animation is reloaded on each call and the layout is made visible at once, so
	 * it shows while animating in.
	 */
	private void showGroupLayout(Context context){
		animShow = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);
		layout_addgroup.startAnimation(animShow);
		layout_addgroup.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Visibility is not changed here; the hide listener sets GONE once the slide-out ends.
	 */
	private void hideGroupLayout(Context context){
		animHide = AnimationUtils.loadAnimation(context, R.anim.slide_out_top);
		animHide.setAnimationListener(animation_top_hide_listener);
		layout_addgroup.startAnimation(animHide);		
	}
	
	/**
	 * Toggles the group popup: a visible popup slides out, a hidden one slides in.
	 */
	public void showFavLayout(View v){
		if (layout_addgroup.getVisibility() == View.VISIBLE)
			hideGroupLayout(v.getContext());
		else{
			showGroupLayout(v.getContext());
		}
	}
	
	/**
	 * Does nothing when this toggle is already selected. Otherwise every toggle and filter button
	 * is cleared before this one is underlined and selected, isResetFilterButton forces the filter
	 * row to be rebuilt from the new route-only result, and the unfiltered download runs.
	 */
	private View.OnClickListener	button_current_route_click_event = new View.OnClickListener() {
		@Override 
		public void onClick(View v){
			if (!v.isSelected()) {
				
				setFilterButtonsBG(R.drawable.button_transparent_np);
				setFilterButtonsSelectState(false);
				
				v.setBackgroundResource(R.drawable.button_underline_np);
				buttonAllRoutes.setBackgroundResource(R.drawable.button_transparent_np);
				v.setSelected(true);
				isGetAllRoutes = false;
				isResetFilterButton = true;
				buttonAllRoutes.setSelected(false);
				downloadDataFromServer();			
			}

		}
	};
	/**
	 * Same steps as the current-route toggle, but isGetAllRoutes makes the download URL carry a
	 * null route id, and the progress dialog is reopened first.
	 */
	private View.OnClickListener	button_all_routes_click_event = new View.OnClickListener() {
		@Override 
		public void onClick(View v){
			if (!v.isSelected()) {
				showProgress();
				
				setFilterButtonsBG(R.drawable.button_transparent_np);
				setFilterButtonsSelectState(false);
				
				v.setBackgroundResource(R.drawable.button_underline_np);
				buttonCurrentRoute.setBackgroundResource(R.drawable.button_transparent_np);
				v.setSelected(true);
				isGetAllRoutes = true;
				isResetFilterButton = true;
				buttonCurrentRoute.setSelected(false);
				downloadDataFromServer();			
			}

		}
	};
	
	/**
	 * The back listener below reacts to ACTION_DOWN as well as ACTION_UP, so finish runs on the
	 * press; this flag keeps the matching release from running it again.
	 */
	boolean isFinishCalled = false;
	private View.OnTouchListener button_back_event_click = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try{
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN)
			{		
					if(!isFinishCalled){
						
						System.gc();
						adapter.clear();
						finish();
						isFinishCalled = true; // avoids calling finish more than once
					}
				}
			}catch(Exception ex){
			}
			// Returning false leaves the event to the view's own handling, so the selector
			// background still shows its pressed state.
			return false;
		}
	};

	/**
	 * Reopens the progress dialog and repeats whichever download overload ran last, keeping a
	 * chosen platform filter.
	 */
	private View.OnClickListener button_refresh_click_event = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showProgress();
			
			if(isFilterButtonSelected)
				downloadDataFromServer(filterButtonStopid);
			else
				downloadDataFromServer();
		}
	};

	/**
	 * loadGroups runs first so the count reflects storage. With only the default group (count
	 * below 2) the star toggles in place: a selected star deletes the favourite for this stop and
	 * route, an unselected one adds it. With stored groups the popup opens or closes instead and
	 * addFav records the choice. Errors are dropped.
	 */
	private View.OnClickListener button_fav_onclick_event = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			try{
				loadGroups();
				if(groupAdapter.getCount() <2){
					FavouriteStop item = getFavouriteStop();
				
					if (v.isSelected() ){

						v.setSelected(false);
						DataSourceManager.deleteFavouriteStops(getApplicationContext(),selectedParentId,selectedRouteId);
					
					}
					else {
						v.setSelected(true);
						DataSourceManager.addFavouriteStop(getApplicationContext(), item);	
				
					}
				}
				else
					showFavLayout(v);
			}
			catch(Exception ex){}
		}
	};
	/**
	 * The stop id comes from the tag that populateFilterButtons set, converted through toString
	 * and parseInt; an untagged button just closes the dialog. isResetFilterButton is not set, so
	 * the filter row built from the last unfiltered result stays in place when a filtered result
	 * holds only one platform.
	 */
	private View.OnClickListener filterButtonListner = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (!v.isSelected()) {
				showProgress();

				setFilterButtonsBG(R.drawable.button_transparent_np);
				setFilterButtonsSelectState(false);
				
				v.setBackgroundResource(R.drawable.button_underline_small_np);
				v.setSelected(true);
				Object idStop = v.getTag();
				if(idStop != null){
					downloadDataFromServer(Integer.parseInt(idStop.toString()));
				}
				else
					hideProgress();

			}
		}
		
	};
	/**
	 * Starts RouteAlertActivity as a child of the parent activity cast to TabGroupActivity,
	 * passing the route id, its description and the type "T"; any exception is dropped.
	 */
	private View.OnClickListener	button_alert_click_event = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				showProgress();
				Intent myIntent = new Intent(getParent(), RouteAlertActivity.class);
				myIntent.putExtra("ASSET_ROUTE_ID",selectedRouteId);
				myIntent.putExtra("ASSET_ROUTE_NAME",selectedRouteName);
				myIntent.putExtra("ASSET_PREVIOUS_TAB_NAME","T");
				((TabGroupActivity) getParent()).startChildActivity("RouteAlertActivity", myIntent);
				hideProgress();
			} 
			catch (Exception ex) {
			}	
		}
	};
	/**
	 * Locale.US keeps a decimal point in the URI whatever the device locale; for a stop at 41.88f,
	 * -87.63f the floats widen to double and format as "geo:41.880001,-87.629997".
	 */
	private View.OnClickListener	button_map_click_event = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Getting coordinates
			String location=String.format(Locale.US, "geo:%f,%f", selectedStopLat,selectedStopLon) ;

			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(location));
			v.getContext().startActivity(intent);
		}
	}; 

	/**
	 * Clears isFilterButtonSelected so refresh and resume repeat this unfiltered form. The busy
	 * flag is set before execute, so taps made while a task is pending do not start a second one.
	 */
	private void downloadDataFromServer(){
		if(!this.isScheduleDownloading){
			isFilterButtonSelected = false;			
			String xmlUrl;
			if (isGetAllRoutes)
				xmlUrl = AppSettings.GetTrainPredictionUrl(null, selectedParentId);
			else
				xmlUrl = AppSettings.GetTrainPredictionUrl(selectedRouteId, selectedParentId);
			
			isScheduleDownloading = true;
			DownloadScheduleTask task = new DownloadScheduleTask();
			task.execute(xmlUrl);
		}
		else
		{
			Log.i(TAG_TRAIN_SCHEDULE_ACTIVITY, "Already a request is in process");
		}
	}
	/**
	 * Records the stop id and sets isFilterButtonSelected so refresh and resume repeat the same
	 * filter; the route part still follows isGetAllRoutes, so a filter keeps the current route
	 * mode. This form uses the three-argument URL overload with false.
	 */
	private void downloadDataFromServer(int stopId){
		if(!this.isScheduleDownloading){
			isFilterButtonSelected = true;
			filterButtonStopid = stopId;
			String xmlUrl;
			if (isGetAllRoutes)
				xmlUrl = AppSettings.GetTrainPredictionUrl(null, stopId, false);
			else
				xmlUrl = AppSettings.GetTrainPredictionUrl(selectedRouteId, stopId, false);
			
			isScheduleDownloading = true;
			DownloadScheduleTask task = new DownloadScheduleTask();
			task.execute(xmlUrl);
		}
		else
		{
			Log.i(TAG_TRAIN_SCHEDULE_ACTIVITY, "Already a request is in process");
		}
	}
	/**
	 * Runs only on the first successful parse: it starts the connection lookup for the parent stop
	 * and, for a concrete route (not "All" or "Loop"), the alerts check. isFirstLoad is cleared
	 * even if starting them throws, so later refreshes never repeat them.
	 */
	private void initOtherTasks(){

		if (isFirstLoad){
			try{
				TrainConnectionTask connTask =  new TrainConnectionTask();
				connTask.execute(selectedParentId);
				
				if (selectedRouteId != null && selectedRouteId.equals("All") == false  && selectedRouteId.equals("Loop") == false) {
					DownloadAlertsTask taskAlert = new DownloadAlertsTask();
					taskAlert.execute(selectedRouteId);
				}
			}
			catch(Exception ex){
				Log.v(TAG_TRAIN_SCHEDULE_ACTIVITY, "Error:" + ex.getMessage());
			}
		}
		isFirstLoad = false;
	}
	
	private void setUpdateTime(String string) {
		TextView text_last_update = (TextView) this.findViewById(R.id.text_last_update);
		text_last_update.setText(string);
	}
	/**
	 * Returns false when the query throws; onPostExecute then hides the alert icon, and shows it
	 * selected only when alerts exist.
	 */
	private class DownloadAlertsTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... ids) {
			
			Boolean hasAlerts = false;
			try {
				 hasAlerts = new RouteAlertDataSource().hasAlerts(getApplicationContext(),"T",ids[0]);
			}
			catch (Exception ex) {
				Log.v(TAG_TRAIN_SCHEDULE_ACTIVITY, "Error:" + ex.getMessage());
			}
			return hasAlerts;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if (result){
				button_alert.setSelected(true);
				button_alert.setVisibility(View.VISIBLE);
			}
			else
				button_alert.setVisibility(View.GONE);
		}
	}
	/**
	 * The datasource is closed on success and in the catch; on failure null is returned, and
	 * generateTrainStopConnection ignores null, leaving the icons as they were.
	 */
	private class TrainConnectionTask extends AsyncTask<Integer, Integer, TrainStopConnection> {

		@Override
		protected TrainStopConnection doInBackground(Integer... stopId) {
			
			TrainStopConnection trainConnections = null;
			TrainStopDataSource datasource = null;
			try {
				datasource =   new TrainStopDataSource(getApplicationContext());
				datasource.open();
				trainConnections = datasource.getTrainStopConnections(stopId[0]);
				datasource.close(); 
			}
			catch (Exception ex) {

				if(datasource !=null)
					datasource.close();
				Log.v(TAG_TRAIN_SCHEDULE_ACTIVITY, "Error:" + ex.getMessage());
			}
			return trainConnections;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}
		@Override
		protected void onPostExecute(TrainStopConnection result) {
			generateTrainStopConnection(result);
		}
	}
	
	/**
	 * Each download creates a new instance because an AsyncTask can be executed only once; the
	 * network result from onPreExecute is carried to doInBackground and onPostExecute in a field.
	 */
	protected class DownloadScheduleTask extends AsyncTask<String, String, String> {
		private boolean isNetworkAvailable;		
		// The check touches views and shows a toast, so it runs on the main thread.
		@Override
		protected void onPreExecute() {
			isNetworkAvailable = isNetwork();
		}

		@Override
		protected String doInBackground(String... urls) {
			
			// An empty string is returned when there is no network, and null when the download
			// throws. onPostExecute uses isNetworkAvailable, not the string, to tell no network
			// apart.
			String xml = "";
			try {
				if(isNetworkAvailable) {
					// publishProgress hands the message to onProgressUpdate on the main thread,
					// which changes the dialog text to "Downloading...".
					publishProgress("Downloading");
					XmlParser xmlObj = new XmlParser();
					xml = xmlObj.getXmlFromRestUrl(urls[0]);
				}
			}
			catch (Exception ex) {
				Log.e(TAG_TRAIN_SCHEDULE_ACTIVITY,"Error:"+ex.getMessage());
				xml = null;
			}
			return xml;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			
			super.onProgressUpdate(values);
			try{
				TrainScheduleActivity.this.showProgress(values[0]);
			}catch(Exception ex){
				Log.v(TAG_TRAIN_SCHEDULE_ACTIVITY,"Error: "+ex.getMessage());
			}
		}

		@Override
		protected void onPostExecute(String xml) {
			super.onPostExecute(xml);
			try {

				// When the download threw, xml is null here and parsing it fails; the catch below
				// then sees xml == null and shows "Connection Failed".
				if (isNetworkAvailable){
					showProgress("Parsing");

					SAXParserFactory factory = SAXParserFactory.newInstance();
					SAXParser p = factory.newSAXParser();
					// keep external entities in the server response from being resolved
					try {
						p.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
						p.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					} catch (Exception ignored) {
						// parser does not support these features
					}

					TrainScheduleHandler parser = new TrainScheduleHandler();
					p.parse(new InputSource(new StringReader(xml)), parser);

					// Cleared before adding so the list shows only the newest response, not
					// earlier results.
					adapter.clear();
					String time = "Updated at "+ Helper.GetTimeString(parser.serverResponseTime);

					// Items strictly before the server response time are dropped and equal times
					// kept: with a response at 10:05, an arrival at 10:04 is skipped and one at
					// 10:05 is listed.
					for (TrainSchedule item : parser.getParsedItems()) {
						if(!item.ScheduleTime.before(parser.serverResponseTime))
							adapter.add(item);
						else
							Log.i(TAG_TRAIN_SCHEDULE_ACTIVITY, "Time endup in past, ignored");
					}

					if( isResetFilterButton) // Need to be updated when selecting "Current Route" toggle button
						populateFilterButtons(adapter.getAllItems());		

					showProgress("Rendering");
					// The empty-list text takes the handler's error message when it reports one,
					// otherwise "No Arrival Times"; sorting runs only on a non-empty list.
					if (adapter.getCount() == 0){
						if (parser.hasError())
							text_loading.setText(parser.Error.ErrorMessage);
						else
							text_loading.setText("No Arrival Times");
					}
					else
						adapter.sortItems();

					adapter.notifyDataSetChanged();
					adapter.setResponseTime(parser.serverResponseTime);
					setUpdateTime(time);
					// Called only after a successful parse, so the connection icons and alert
					// check wait for the first schedule that loads.
					initOtherTasks();
				}
				else {
					// isNetwork has already closed the dialog and set "No Network Connection";
					// this overwrites the text with "No Network" and shows a longer toast.
					Toast.makeText(TrainScheduleActivity.this.getApplicationContext(), "Data could not be downloaded from the server", Toast.LENGTH_LONG).show();
					text_loading.setText("No Network");
				}
			}
			catch (Exception ex) {
				// A null xml means the download threw; any other string means parsing or filling
				// the list failed, shown as "Server Error".
				if (xml == null)
					text_loading.setText("Connection Failed");
				else
					text_loading.setText("Server Error");

				Log.v(TAG_TRAIN_SCHEDULE_ACTIVITY, "**Error:" + ex.getMessage());
			}
			// Reached on every path, so the dialog opened by showProgress() closes and the next
			// download may start after success, no network, or a parse error.
			isScheduleDownloading = false;
			hideProgress();
		}

		

		
	}
	
	/**
	 * Keeps the first StopNameDescription met for each StopId: three items for stops 30001, 30001
	 * and 30002 give two entries. HashMap iteration has no defined order, so the buttons need not
	 * follow the list order.
	 */
	private HashMap<Integer,String> getUniqueStops(ArrayList<TrainSchedule> data){
		HashMap<Integer,String> unique =  new HashMap<Integer,String>();
		for(TrainSchedule item:data){
			if(unique.get(item.StopId) == null)
				unique.put(item.StopId, item.StopNameDescription);
		}
		
		return unique;
	}
	/**
	 * Null data skips the rebuild, leaves isResetFilterButton true for the next result and hides
	 * the filter row. Otherwise all four buttons are hidden, the first four unique stops fill them
	 * in iteration order and any further stops get no button. The row shows only when at least one
	 * stop was found.
	 */
	private void populateFilterButtons(ArrayList<TrainSchedule> data){
		int i=0;
		if(data != null){
			isResetFilterButton = false;
		
			setFilterButtonsVisibility(View.GONE);
			
			HashMap<Integer,String> filters = getUniqueStops(data);
			for(int key : filters.keySet()){
				// The replacements run in order and are case-sensitive: "Service toward Loop
				// platform" becomes " Loop platform", then " Loop ", and "loop" does not match
				// "Loop", so trim gives "Loop".
				String temp = filters.get(key).replace("Service at", "").
						replace("Elevated service toward", "").replace("Service toward", "").replace("Subway service toward", "").
						replace("platform", "").replace("loop","lp").replace("(Terminal arrival)","").
						replace("(Terminal Arrival)","").replace("(Red Line Terminal Arrival)", "").
						replace("(Arrival)","").trim();
				if (i == 0){
					button_filter1.setText(temp);
					button_filter1.setTag(key);
					button_filter1.setVisibility(View.VISIBLE);
				}
				else if(i == 1){
					button_filter2.setText(temp);
					button_filter2.setTag(key);
					button_filter2.setVisibility(View.VISIBLE);
				}
				else if(i == 2){
					button_filter3.setText(temp);
					button_filter3.setTag(key);
					button_filter3.setVisibility(View.VISIBLE);
				}
				else if(i == 3){
					button_filter4.setText(temp);
					button_filter4.setTag(key);
					button_filter4.setVisibility(View.VISIBLE);
				}
				i++;
			}
			
			button_filter1.setOnClickListener(filterButtonListner);
			button_filter2.setOnClickListener(filterButtonListner);
			button_filter3.setOnClickListener(filterButtonListner);
			button_filter4.setOnClickListener(filterButtonListner);
		}
		if (i==0)
			layout.setVisibility(View.GONE);
		else
			layout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Resets both route toggles and all four filter buttons; callers then underline only the one
	 * that was tapped.
	 */
	private void setFilterButtonsBG(int id ){
		buttonAllRoutes.setBackgroundResource(id);
		buttonCurrentRoute.setBackgroundResource(id);
		button_filter1.setBackgroundResource(id);
		button_filter2.setBackgroundResource(id);
		button_filter3.setBackgroundResource(id);
		button_filter4.setBackgroundResource(id);
	}
	/**
	 * After a click handler exactly one of the six buttons is selected; after a filter pick
	 * neither toggle is selected, so tapping either toggle passes its !isSelected check and
	 * downloads again.
	 */
	private void setFilterButtonsSelectState(boolean state){
		buttonAllRoutes.setSelected(state);
		buttonCurrentRoute.setSelected(state);
		button_filter1.setSelected(state);
		button_filter2.setSelected(state);
		button_filter3.setSelected(state);
		button_filter4.setSelected(state);
	}
	private void setFilterButtonsVisibility(int id){
		button_filter1.setVisibility(id);
		button_filter2.setVisibility(id);
		button_filter3.setVisibility(id);
		button_filter4.setVisibility(id);
	}
	/**
	 * All five circles are hidden first, then each line flag above zero takes the next slot in the
	 * order blue, green, red, brown, purple (either purple flag), yellow, pink, orange. Only five
	 * slots exist, so a sixth line raises count but gets no circle. A stop served by one line
	 * shows no circle: red alone fills slot 1, which the count == 1 check hides again, while red
	 * and brown fill slots 1 and 2.
	 */
	private void generateTrainStopConnection(TrainStopConnection con){
		if (con != null){
			int count = 0;
			try{
				TrainRouteDataSource train = new TrainRouteDataSource();
				image_con1.setVisibility(View.GONE);
				image_con2.setVisibility(View.GONE);
				image_con3.setVisibility(View.GONE);
				image_con4.setVisibility(View.GONE);
				image_con5.setVisibility(View.GONE);
				
				if ( con.IsWheelChar > 0 )
					image_wheelchair.setVisibility(View.VISIBLE);
				else 
					image_wheelchair.setVisibility(View.GONE);
				
				if ( con.IsBlue > 0){
					count += 1;
					SetTrainConnectionCircleBackgroud(count,train.GetServiceColor("blue"));
				}
				if ( con.IsGreen > 0){
					count += 1;
					SetTrainConnectionCircleBackgroud(count,train.GetServiceColor("g"));
				}
				if ( con.IsRed > 0){
					count += 1;
					SetTrainConnectionCircleBackgroud(count,train.GetServiceColor("red"));
				}
				if ( con.IsBrown > 0){
					count += 1;
					SetTrainConnectionCircleBackgroud(count,train.GetServiceColor("brn"));
				}
				if ( con.IsPurple > 0 || con.IsPurpleExpress > 0 ){
					count += 1;
					SetTrainConnectionCircleBackgroud(count,train.GetServiceColor("p"));
				}
				if ( con.IsYellow > 0){
					count += 1;
					SetTrainConnectionCircleBackgroud(count,train.GetServiceColor("y"));
				}
				if ( con.IsPink > 0){
					count += 1;
					SetTrainConnectionCircleBackgroud(count,train.GetServiceColor("pink"));
				}
				if ( con.IsOrange > 0){
					count += 1;
					SetTrainConnectionCircleBackgroud(count,train.GetServiceColor("org"));
				}
				
				if ( count == 1){
					image_con1.setVisibility(View.GONE);
				}
			}
			catch(Exception ex){
				Log.v(TAG_TRAIN_SCHEDULE_ACTIVITY,"Error:"+ex.getMessage());
				
			}
		}
	}
	/**
	 * Maps the running count 1 to 5 onto image_con1 to image_con5; any other count changes
	 * nothing.
	 */
	private void SetTrainConnectionCircleBackgroud(int count,int color){
		if(count == 1){
			image_con1.setBackgroundColor(Color.parseColor("#FF000000"));
			image_con1.setBackgroundDrawable(new BitmapDrawable(Helper.GetCirle(color)));
			image_con1.setVisibility(View.VISIBLE);
		}
		else if(count == 2){
			image_con2.setBackgroundColor(Color.parseColor("#FF000000"));
			image_con2.setBackgroundDrawable(new BitmapDrawable(Helper.GetCirle(color)));
			image_con2.setVisibility(View.VISIBLE);
		}
		else if(count == 3){
			image_con3.setBackgroundColor(Color.parseColor("#FF000000"));
			image_con3.setBackgroundDrawable(new BitmapDrawable(Helper.GetCirle(color)));
			image_con3.setVisibility(View.VISIBLE);
		}
		else if(count == 4){
			image_con4.setBackgroundColor(Color.parseColor("#FF000000"));
			image_con4.setBackgroundDrawable(new BitmapDrawable(Helper.GetCirle(color)));
			image_con4.setVisibility(View.VISIBLE);
		}
		else if(count == 5){
			image_con5.setBackgroundColor(Color.parseColor("#FF000000"));
			image_con5.setBackgroundDrawable(new BitmapDrawable(Helper.GetCirle(color)));
			image_con5.setVisibility(View.VISIBLE);
		}
	}
	private void showProgress() {
		// A dialog still open from an earlier tap is closed before it is replaced.
		if (progress != null) progress.dismiss();
		// The dialog uses the parent activity as its context, and a touch outside it does not
		// close it.
		progress = new ProgressDialog(this.getParent());
		progress.setMessage("Loading...");
		progress.setCanceledOnTouchOutside(false);
		progress.show();
	}
	/**
	 * Only changes the text of the dialog from showProgress(), adding "..."; it does not reopen a
	 * dismissed dialog.
	 */
	private void showProgress(String message) {
		progress.setMessage(message + "...");
	}
	private void hideProgress() {
		progress.dismiss();
	}
	/**
	 * Returns true only when there is an active network that reports connected. Otherwise it
	 * closes the dialog, shows "No Network Connection" in the empty view and as a short toast; an
	 * exception leaves the result false.
	 */
	private boolean isNetwork() {
		boolean isNetworkAvailable = false;
		try {
			ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if(conn.getActiveNetworkInfo() != null && conn.getActiveNetworkInfo().isConnected())
				isNetworkAvailable = true;
			else {
				hideProgress();
				String errorText = "No Network Connection";
				text_loading.setText(errorText);
				Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception ex) { }
		return isNetworkAvailable;
	}
	
}
