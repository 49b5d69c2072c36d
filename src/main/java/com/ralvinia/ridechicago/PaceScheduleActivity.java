/*
 * Shows the scheduled times for one stop on one route and direction, named by the intent extras
 * read in onCreate. onCreate opens the progress dialog, wires the buttons and gives a
 * PaceScheduleAdapter the route and stop labels. Each onResume, refresh or arrival tap calls
 * downloadDataFromServer, which starts a DownloadBusSchedules task. That task checks the network
 * on the main thread, fetches a list of Dates through PaceScheduleHandler in the background, and
 * hands them with the server time to the adapter. The isScheduleDownloading flag is shared by the
 * starter and the task so only one download runs at a time. The favourite button either toggles
 * the stop directly or opens a group popup whose choices addFav writes.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;

public class PaceScheduleActivity extends Activity {
	
	private static final String TAG_PACE_SCHEDULE_ACTIVITY = "PACE_SCHEDULE_ACTIVITY"; 
	/**
	 * Initial favourite state from the intent, used for the first button state and carried into
	 * the saved state; onResume later sets the button from the database instead.
	 */
	private boolean selectedStopIsFavourite = false;
	/**
	 * Chooses which back-button drawable is shown, and is passed back out in the saved state.
	 */
	private boolean isPreviousPageFav = false;
	private ListView list;
    private PaceScheduleAdapter adapter;
    private ProgressDialog progress;
    private ListView list_group;
    private RelativeLayout layout;
    private Button button_departure;
  	private int selectedStopId;
  	private PaceRoute selectedRoute; 
  	private int selectedDirectionId;
    private ImageButton button_fav;  
    private String selectedDirectionName;
    private String selectedStopName;
    private View layout_addgroup;
    private TextView text_loading;
    private TextView text_direction;
    private boolean isFirstLoad = false;
    private Button button_arrival;
    // download status properties
    public boolean isReceiverRegistered = false;
    /**
     * Set to true only in downloadDataFromServer and set back to false at the end of
     * doInBackground; while true, further download requests only show a toast.
     */
    public boolean isScheduleDownloading = false;
    private Animation animShow, animHide;
    private FavStopPopupAdapter groupAdapter;

	/**
	 * startAnimation does not change visibility, so the popup is set to GONE only when the
	 * slide-out ends; setting it earlier would hide it before the animation could be seen.
	 */
	final Animation.AnimationListener  animation_top_hide_listener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {
			
		}

		public void onAnimationRepeat(Animation animation) {
			
		}

		public void onAnimationEnd(Animation animation) {
			layout_addgroup.setVisibility(View.GONE);
		}
	};

	final Animation.AnimationListener  animation_top_show_listener = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {
			layout_addgroup.setVisibility(View.VISIBLE);
		}

		public void onAnimationRepeat(Animation animation) {
			
		}

		public void onAnimationEnd(Animation animation) {
			
		}
	};

	/** Render layout */    
	@Override
    public void onCreate(Bundle savedInstanceState) {       
		super.onCreate(savedInstanceState);
		// Locked to portrait.
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		setContentView(R.layout.pace_schedule);
		
		// Opened before anything else so that progress is never null when showProgress(String) or
		// hideProgress run later, since neither of them checks for null.
		showProgress();
		list = (ListView) findViewById (R.id.list);
		layout = (RelativeLayout) findViewById (R.id.layout_filtersubheader);
		TextView text_title = (TextView) findViewById (R.id.text_title);
		text_direction= (TextView) findViewById (R.id.text_direction);
		ImageView button_back = (ImageView) findViewById (R.id.button_back);
		ImageView button_refresh = (ImageView) findViewById (R.id.button_refresh);
		text_loading = (TextView) findViewById (R.id.empty_list_view);
		TextView text_header = (TextView) findViewById (R.id.text_header);		
		
		button_arrival= (Button) findViewById (R.id.button_arrival);
		button_departure= (Button) findViewById (R.id.button_departure);
		button_arrival.setOnClickListener(button_arrival_event);
		button_departure.setOnClickListener(button_departure_event);
		button_arrival.setSelected(true);
		
		list_group = (ListView) findViewById (R.id.list_groups);				
		Button  button_addgroup = (Button) findViewById (R.id.button_addgroup);
		Button button_close = (Button) findViewById (R.id.button_closegroup);
		layout_addgroup = (View) findViewById (R.id.layout_addfav);

		button_addgroup.setOnClickListener(button_addgroup_onclick);
		button_close.setOnClickListener(button_closegroup_onclick);
		
		selectedRoute = new PaceRoute();
		// Missing extras fall back to 0 for the ints, false for the booleans and null for the
		// strings.
		selectedRoute.RouteNumber = getIntent().getIntExtra("ASSET_ROUTE_ID",0);
		selectedRoute.RouteID = getIntent().getIntExtra("ASSET_ROUTE_KEY",0);
		selectedRoute.RouteName = getIntent().getStringExtra("ASSET_ROUTE_NAME");
		selectedStopId = getIntent().getIntExtra("ASSET_STOP_ID",0);
		selectedStopName = getIntent().getStringExtra("ASSET_STOP_NAME");
		selectedStopIsFavourite = getIntent().getBooleanExtra("ASSET_IS_FAV",false);
		isPreviousPageFav = getIntent().getBooleanExtra("DISPLAY_FAV_BACK_BUTTON",false);
		selectedDirectionId =  getIntent().getIntExtra("ASSET_ROUTE_DIRECTION_ID",0);
		selectedDirectionName = getIntent().getStringExtra("ASSET_ROUTE_DIRECTION");

		// The header shows the route number with a leading "#", e.g. route 42 gives "#42".
		text_header.setText("#" + selectedRoute.RouteNumber);
		text_title.setText(selectedStopName);
		button_back.setOnTouchListener(button_back_event_click);
		
		if(isPreviousPageFav)
			button_back.setBackgroundResource(R.drawable.button_back_fav_selector);
		else
			button_back.setBackgroundResource(R.drawable.button_back_selector);
			
		
		// initialize list view
		text_direction.setText(selectedDirectionName);
		// The empty view is shown whenever the adapter reports zero rows; text_loading inside it
		// carries the status messages set by the download.
		list.setEmptyView(findViewById(R.id.empty_list_layout));
		
	    // The adapter prints these labels on every row, so they must be filled before the adapter
	    // is built.
	    GroupSchedule schedule = new GroupSchedule();
	    schedule.RouteNumber = Integer.toString(selectedRoute.RouteNumber);
	    schedule.RouteName = selectedRoute.RouteName; 
	    schedule.StopId = selectedStopId;
	    schedule.StopName = selectedStopName; 
	    schedule.RouteDirectionId = selectedDirectionId;
	    schedule.RouteDirection = selectedDirectionName; 
		        
	    adapter = new PaceScheduleAdapter(this,schedule);
	    list.setAdapter(adapter);
	    button_refresh.setOnClickListener(button_refresh_click_event);
	    
  	    button_fav = (ImageButton) findViewById (R.id.button_fav);
  	    if(selectedStopIsFavourite)
  	    	button_fav.setSelected(true);
  	    else
  	    	button_fav.setSelected(false);
  	    	
	    button_fav.setOnClickListener(button_fav_onclick_event);
		getWindow().setSoftInputMode(
		      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 		
	    
		isFirstLoad = true;
		groupAdapter = new FavStopPopupAdapter(this);
		list_group.setAdapter(groupAdapter);
		// Matches the arrival button that was selected above, so the first download is treated as
		// arrival times.
		isArrivalTimesSelected=true;
	}
	
    /** Saves the selected route, stop and direction. */ 
    @Override 
    protected void onSaveInstanceState(Bundle savedInstanceSate)
    {	    	
    	// Keys are the same names as the intent extras read in onCreate.
    	savedInstanceSate.putInt("ASSET_ROUTE_ID", selectedRoute.RouteNumber);
    	savedInstanceSate.putInt("ASSET_ROUTE_KEY", selectedRoute.RouteID);
    	savedInstanceSate.putString("ASSET_ROUTE_NAME", selectedRoute.RouteName);
    	savedInstanceSate.putInt("ASSET_STOP_ID", selectedStopId);
    	savedInstanceSate.putString("ASSET_STOP_NAME", selectedStopName);
    	savedInstanceSate.putInt("ASSET_ROUTE_DIRECTION_ID", selectedDirectionId);
    	savedInstanceSate.putString("ASSET_ROUTE_DIRECTION", selectedDirectionName);
    	savedInstanceSate.putBoolean("ASSET_IS_FAV", selectedStopIsFavourite);
    	savedInstanceSate.putBoolean("DISPLAY_FAV_BACK_BUTTON", isPreviousPageFav);
    	super.onSaveInstanceState(savedInstanceSate);
    }
    
	@Override
	public void onPause() { 
		super.onPause();
	}

	/** Refreshes the favourite state and downloads the schedule. */
	@Override
	public void onResume() { 
		super.onResume();
		try
		{
			if(PreferenceManager.IsFavouritesModified){

			}
			
			// Read from the database on every resume, so favourite changes made on other screens
			// show here; "P" is the route type used for every favourite lookup in this class.
			button_fav.setSelected(DataSourceManager.isFavouriteStop(getApplicationContext(), selectedStopId,Integer.toString(selectedRoute.RouteNumber),"P"));
			
			
			// Downloads again on every resume; if a task is still running, only a toast appears.
			downloadDataFromServer();
		}
		catch(Exception ex)
		{
		}

	}
        
    /**
     * Create fav object for local db insertion
     */
    private FavouriteStop getFavouriteStop()
    {
	    // Builds the record stored for this stop from the fields set in onCreate, tagged with
	    // route type "P".
	    FavouriteStop stop = new FavouriteStop();
	    stop.StopId = selectedStopId;
	    stop.StopName = selectedStopName;
	    stop.RouteNumber = Integer.toString(selectedRoute.RouteNumber);
	    stop.RouteName = selectedRoute.RouteName;

		stop.RouteDirection = selectedDirectionName;
		stop.RouteDirectionID = selectedDirectionId; 
		
		stop.RouteType =  "P";
		return stop;
    }
    
    public void addFav()
    {
    	try {
    	    FavouriteStop stop = getFavouriteStop();
    	    
			// The groups ticked in the popup; the whole list is passed to the data layer, and the
			// button is selected only if at least one group is ticked, e.g. unticking every group
			// leaves it unselected.
			ArrayList<Integer> array_selected_groupIds = groupAdapter.getSelectedGroups();
			
			DataSourceManager.addFavouriteStopToGroups(getApplicationContext(),stop,array_selected_groupIds,"P");
			
			if (array_selected_groupIds.size() > 0)
				button_fav.setSelected(true);
			else
				button_fav.setSelected(false);				
			
			hideGroupLayout(getApplicationContext());
			
			
    		
    	}catch(Exception ex)
    	{
    		
    	}
    }    
    
    /**
     * Fills the popup adapter with the saved groups plus a default group (ID 0) always placed
     * first, so the count is at least 1. If reading the groups throws, only the default group is
     * shown.
     */
    private void loadGroups() {

		// get all groups
		ArrayList<FavouriteStopGroup> groups = new ArrayList<FavouriteStopGroup>();
		FavouriteStopDataSource datasource = new FavouriteStopDataSource(
				getApplicationContext());
		datasource.open();

		try {
			groups = datasource.getAllFavouriteGroups();
		} catch (Exception e) {
		}
		datasource.close();

		FavouriteStopGroup groupDefault = new FavouriteStopGroup();
		groupDefault.StopList = new ArrayList<FavouriteStop>(); 
		groupDefault.GroupName = "Default Group";
		groupDefault.GroupID = 0;
		groups.add(0, groupDefault);

		// get only favourite group IDs which contain the selected stop
		ArrayList<Integer> array_selected_groups = DataSourceManager.getFavouriteStopGroupIDs(selectedStopId, Integer.toString(selectedRoute.RouteNumber),"P",getApplicationContext(),false);

		groupAdapter.setItems(groups);
		groupAdapter.setSelectedGroupIds(array_selected_groups);
		groupAdapter.notifyDataSetChanged();
	}
    
    //region Handle show/hide popup layout
   	private void showGroupLayout(Context context)
   	{
   		// Sets VISIBLE at once, so no listener is needed for the slide-in.
   		animShow = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);
   		layout_addgroup.startAnimation(animShow);
   		layout_addgroup.setVisibility(View.VISIBLE);
   	}
       
   	private void hideGroupLayout(Context context)
   	{
   		// The listener hides the layout once the slide-out finishes.
   		animHide = AnimationUtils.loadAnimation(context, R.anim.slide_out_top);
           animHide.setAnimationListener(animation_top_hide_listener);
   		layout_addgroup.startAnimation(animHide);
   	}
   	/** Toggle favourite stop group layout */ 
  	public void showFavLayout(View view)
  	{
  		// Toggles the popup on its current visibility.
  		if(layout_addgroup.getVisibility()==View.VISIBLE)
  		{
  			hideGroupLayout(view.getContext());
  		}
  		else
  			showGroupLayout(view.getContext());
  	}    
    //endregion Handle show/hide popup layout
   	
   	
	/** Click event listener for closing the group layout */
	private View.OnClickListener button_closegroup_onclick = new View.OnClickListener(){
        public void onClick(View button){
        	// hide group layout
        	hideGroupLayout(button.getContext());
        }
    };
    
	/** Event listeners for add fav stop to selected group */
	private View.OnClickListener button_addgroup_onclick = new View.OnClickListener(){
        public void onClick(View button){
        	// add/delete fav stop from selected groups
        	addFav();
        }
    };    
	
	
	/**
	 * The listener fires on both ACTION_DOWN and ACTION_UP, so this flag keeps finish from running
	 * twice for a single tap.
	 */
	boolean isFinishCalled = false;
	
    private View.OnTouchListener button_back_event_click = new View.OnTouchListener()
	{
	    public boolean onTouch(View button, MotionEvent event) {
	        try {
	        	if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_DOWN) {
	        		if(isFinishCalled==false){
			        	System.gc();		        		
			        	// The row list is dropped before the activity finishes.
			        	adapter.clear();
						finish();
						isFinishCalled = true;
	        		}
		        }
	        	
	        } 
	        catch (Exception e) {

	        } 
	        
			// Returning false leaves the touch to the view's own handling.
			return false;
	    }
	};
	


    
    /** event listener to download data from server */
    private View.OnClickListener button_refresh_click_event = new View.OnClickListener(){
        public void onClick(View v){
			// If a task is already running, the new dialog replaces the field, and the running
			// task's onPostExecute dismisses it through hideProgress.
			showProgress();
        	 downloadDataFromServer();
        }
    };
    
    
    /** event listener to add or remove the stop from favourites */
    private View.OnClickListener button_fav_onclick_event = new View.OnClickListener(){
    	public void onClick(View button){
    		 
    		try{
    			 	
    			// loadGroups runs first so getCount is current. A count below 2 means only the
    			// default group exists, and the stop is added or deleted straight away. Otherwise
    			// the group popup opens and addFav does the writing.
    			loadGroups();
    			if(groupAdapter.getCount() < 2)
    			{
    		    	FavouriteStop stop = getFavouriteStop();

    				if (button.isSelected()){
    					button.setSelected(false);
    					// Deletion is keyed by stop, route number and direction, while adding
    					// stores the full record built by getFavouriteStop.
    					DataSourceManager.deleteFavouriteStops(getApplicationContext(),selectedStopId,Integer.toString(selectedRoute.RouteNumber), selectedDirectionId);
    				}else{
    					button.setSelected(true);
    			 		DataSourceManager.addFavouriteStop(getApplicationContext(), stop);	 
    				}
    			}
    			else
    			{
					showFavLayout(button);
    			}
    			
    		}catch(Exception ex)
    		{
    			   
    		}

    	}
    };    
    /**
     * Read by onPostExecute to tell the adapter which mode to render and to word the empty-list
     * message.
     */
    private boolean isArrivalTimesSelected=false;
    
    /** Event listeners for arrival button */
    private View.OnClickListener button_arrival_event = new View.OnClickListener(){
        public void onClick(View view){
        	try
        	{
        		// Tapping the tab that is already selected does nothing, so no second download
        		// starts.
        		if(!view.isSelected())
        		{
        			showProgress();
					view.setBackgroundResource(R.drawable.button_underline_np);
					button_departure.setBackgroundResource(R.drawable.button_transparent_np);	
					view.setSelected(true);
					button_departure.setSelected(false);
					isArrivalTimesSelected=true;
					downloadDataFromServer();        			
        		}
        	}
        	catch(Exception e)
        	{
        		// Closes the dialog opened at the start of this handler if a later step throws.
        		hideProgress();
        	}
        	
        	
        }
    };
    
    /** Event listeners for departure button */
    private View.OnClickListener button_departure_event = new View.OnClickListener(){
        public void onClick(View view){
        	try 
			{
        		// The departure tab does not switch the list; it only opens the dialog.
        		displayDialog(); 
			}
        	catch(Exception e)
        	{
        		hideProgress();
        	}
	
        }
    };    

    
    
    

	/** Download data from server */ 
	 private void downloadDataFromServer(){
		
		// start download
		if(isScheduleDownloading==false)
		{
			isScheduleDownloading = true;				
		    DownloadBusSchedules downloader = new DownloadBusSchedules();
		    // doInBackground does not read its argument; the request is built from the selected
		    // route, stop and direction fields.
		    String url_convert_string = "";							
			downloader.execute(new String[] { url_convert_string });				 
		}
		else
		{
			Log.i(TAG_PACE_SCHEDULE_ACTIVITY,"A request is already in progress");
	        Toast.makeText(getApplicationContext(), "A request is already in progress", Toast.LENGTH_SHORT).show();
		}
	 }
	  
	 /** Set update time */
	 private void setUpdateTime(String timestamp){

		    // An empty timestamp clears the label.
		    TextView text_last_update = (TextView) findViewById (R.id.text_last_update);
		    text_last_update.setText(timestamp);	    
	 }
	 
		/** Show progress dialog */
		private void showProgress(){
			// getParent() is passed as the dialog's context, so this screen has to run inside a
			// parent activity.
			// A dialog still open from an earlier tap is closed before it is replaced.
			if(progress != null) progress.dismiss();
			progress = new ProgressDialog(PaceScheduleActivity.this.getParent()); 
			progress.setMessage("Loading...");
			progress.setCanceledOnTouchOutside(false);
			progress.show();			
		}

		/**
		 * Only changes the text of the dialog already open, e.g. "Parsing" shows "Parsing...".
		 */
		private void showProgress(String msg){
			progress.setMessage(msg + "...");
		}
				 
		/** Hide progress dialog */
		private void hideProgress()
		{
	    	progress.dismiss();
		}
	    
		/** 
	     * determines whether if any network connection is available or not 
	     */
	    private boolean isNetwork()
	    {
			// Besides returning the result, on no connection this closes the progress dialog, sets
			// the empty-view text and shows a toast. Any exception yields false.
			boolean isNetworkAvailable = false;
			try
			{
			    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			    	isNetworkAvailable = true;
			    }
			    else{
			    	hideProgress();
			    	text_loading.setText("No Network Connection");
			    	Toast.makeText(getApplicationContext(), "No Network Connection", Toast.LENGTH_SHORT).show();
			    }

			}
			catch(Exception ex){}
			return isNetworkAvailable;
	    }


		/** 
	     * Display
	     * message 
	     */
	    private void displayDialog()
	    {
	        try {
	        	
	        	// The builder uses the parent of the parent activity, so this screen must be
	        	// nested two levels deep; a null parent throws and is only logged below.
	        	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getParent().getParent());
	            // Setting Dialog Title
	            alertDialog.setTitle("Go Pro, It's Just $1");
	            // Setting Dialog Message
	            alertDialog.setMessage("Please buy Pro version to view PACE departure, METRA, South Shore Indiana schedules.");
	            // Setting Positive "View" Button
	            alertDialog.setPositiveButton("View", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,int which) {
    	    			// Opens the URL stored in the pro_market_url string resource.
    	    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.pro_market_url)));
    	    			startActivity(intent);
	                }
	            }); 

	            // Setting Negative "Exit" Button
	            alertDialog.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	dialog.cancel();
	                }
	            });

	            // Showing Alert Message
	            alertDialog.show();

	        } catch (Exception e)
	        {	        	
	        	Log.e("PACE_SCHEDULE_ACTIVITY","ERROR: " + e.getMessage());	        	
	        }
	    }
	 
	    /** Downloads the pace schedule in background */
		private class DownloadBusSchedules extends AsyncTask<String, Integer, ArrayList<Date>>
		{

			/**
			 * Starts as the local time before the request and is replaced by the handler's value
			 * after it. If the request throws before that step, the local time remains.
			 */
			private Date serverResponseTime;
			private boolean isNetworkAvailable;
			
			// The check touches views and shows a toast, so it runs on the main thread.
			protected void onPreExecute() {
				isNetworkAvailable = isNetwork();
			}

			protected ArrayList<Date>  doInBackground(String... urls) {

				// Starts as an empty list, so a failed or skipped request still returns a list
				// rather than null.
				ArrayList<Date> response = new ArrayList<Date>();
				
				try 
				{
					if(isNetworkAvailable)
					{	
						PaceScheduleHandler httpConnect = new PaceScheduleHandler();
						
						serverResponseTime = new Date();
						response = httpConnect.getPaceSchedules(selectedRoute.RouteID, selectedStopId, selectedDirectionId);
						serverResponseTime = httpConnect.serverResponseTime;
					}
					
				}catch (MalformedURLException e) {
					Log.v(TAG_PACE_SCHEDULE_ACTIVITY, "Error:" + e.getMessage());
				} catch (IOException e) {
					Log.v(TAG_PACE_SCHEDULE_ACTIVITY, "Error:" + e.getMessage());
				}catch (Exception e){
					Log.v(TAG_PACE_SCHEDULE_ACTIVITY, "Error:" + e.getMessage());
				}
				// Set by downloadDataFromServer, which refuses another task while it is true.
				// Cleared on every path, so a failed download does not block the next one.
				isScheduleDownloading = false;

				return response;
			}

			protected void onProgressUpdate(Integer... progress) {
			}

			protected void onPostExecute(ArrayList<Date> response)
			{
				try
				{
					// With no network, isNetwork has already closed the dialog and shown its
					// toast; this adds a second message.
					if(isNetworkAvailable==false)
					{
						Toast.makeText(getApplicationContext(), "Data could not be downloaded from the server",Toast.LENGTH_LONG).show(); 
						text_loading.setText("No Network");
					}
					else{
							showProgress("Parsing");
							// Set before the data so the rows redrawn below use the right mode.
							adapter.setIsArrivalTimes(isArrivalTimesSelected);
							
							String timestamp = "";
							// An empty result only sets the empty-view text; the adapter still
							// receives the empty list.
							if(response.size()==0)
								text_loading.setText((isArrivalTimesSelected? "No Arrival Times":"No Departure Times"));
							
							// Without a response time the timestamp stays empty, and setUpdateTime
							// clears the label.
							if(serverResponseTime!=null)
							{
								timestamp = "Updated at " + Helper.GetTimeString(serverResponseTime);
								adapter.setResponseTime(serverResponseTime);
							}
							adapter.setData(response);
							
				            setUpdateTime(timestamp);
				            showProgress("Rendering");
				            adapter.notifyDataSetChanged();
					}
				}
				catch(Exception ex)
				{
					 if(response==null)
						text_loading.setText("Connection Failed");
					 else
						text_loading.setText("Server Error");
					 
					 Log.v(TAG_PACE_SCHEDULE_ACTIVITY,"Error: " + ex.getMessage());
						hideProgress();
				}

				// Runs after both the normal path and the catch, so the dialog is closed at the
				// end either way.
				hideProgress();
			}


		}

}
