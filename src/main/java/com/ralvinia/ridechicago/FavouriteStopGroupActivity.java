/*
 * Shows the user's favourite stops in an expandable list of groups and lets the user add or rename
 * groups, move stops between groups and open a stop's schedule. Groups and their stops come from
 * FavouriteStopDataSource through getGroups and are pushed into FavStopGroupedListAdapter by
 * retreiveDataFromStore. That reload runs on create, on the refresh button, and on resume when
 * PreferenceManager.IsFavouritesModified is set. One sliding panel serves for both adding and
 * renaming; selectedGroupIdForEdit and selectedGroupPositionForEdit carry the mode and the target
 * group from the long-click or show-panel handler to the save handler. Tapping a stop may first
 * fill in missing coordinates, then starts a train, Pace or bus schedule screen inside the parent
 * TabGroupActivity.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvinia.ridechicago.FavStopGroupedListAdapter.FavouriteStopViewHolder;

import java.util.ArrayList;

public class FavouriteStopGroupActivity extends Activity 
{
	/**
	 * Tag used by every Log.v call in this class.
	 */
	private final static String TAG_FAV_ACTIVITY = "BUS_GROUP_FAV_ACTIVITY";
	
	private ExpandableListView list;
	private Button button_addgroup;
	private TextView text_grouplabel;
	
	/**
	 * Created once in onCreate with an empty list; retreiveDataFromStore replaces its data on each
	 * reload.
	 */
	private FavStopGroupedListAdapter adapter;
	
	private RelativeLayout layout_addgroup;
	private EditText text_groupname;
	private Animation animShow, animHide;
	/**
	 * Says what the toggle button does next: true means the next tap expands all groups and shows
	 * the up arrow.
	 */
	private boolean isCollapsed = true;
	/**
	 * -1 means the panel adds a new group. Any other value is the ID of the group being renamed,
	 * set by a group long-press. The save handler treats ID 0 as a separate case.
	 */
	private int selectedGroupIdForEdit = -1;
	/**
	 * Adapter position of the group being renamed; the save handler reads it only when
	 * selectedGroupIdForEdit is not -1.
	 */
	private int selectedGroupPositionForEdit = -1;
	
	/**
	 * Set while openPaceTab runs, so a repeated tap in that window does nothing.
	 */
	private boolean isPaceOpening;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);		
        // Window features must be requested before setContentView, so this order is required.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.fav_stop_groups);
        
        ImageView button_togglelistgroups = (ImageView) findViewById(R.id.button_togglelistgroups);
        text_grouplabel = (TextView) findViewById(R.id.text_grouplabel);
        
		// All wiring and loading below is inside one try, so a missing view or a failed load is
		// only logged and leaves the screen partly set up.
		try
		{			
			list = (ExpandableListView) this.findViewById(R.id.list);
			
	        ImageView button_refresh = (ImageView) this.findViewById(R.id.button_refresh);
	        button_refresh.setOnClickListener(button_refresh_onclick);
	        
	        ImageView button_show_addgroup = (ImageView) this.findViewById(R.id.button_show_addgroup);
	        button_show_addgroup.setOnClickListener(button_show_addgroup_onclick);        
	        
	        button_addgroup = (Button) this.findViewById(R.id.button_addgroup);
	        layout_addgroup = (RelativeLayout) findViewById(R.id.layout_addgroup);
	        button_addgroup.setOnClickListener(button_addgroup_onclick);

	        text_groupname = (EditText) this.findViewById(R.id.text_groupname);

	        Button button_closegroup = (Button) this.findViewById(R.id.button_closegroup);
	        button_closegroup.setOnClickListener(button_close_addgroup_onclick);
	        
	        Button button_show_pace = (Button) findViewById(R.id.button_show_pace);
	        button_show_pace.setOnClickListener(button_show_pace_onclick);
	        
	        // The adapter starts empty; the real groups arrive from retreiveDataFromStore at the
	        // end of onCreate.
	        ArrayList<FavouriteStopGroup> groups = new ArrayList<FavouriteStopGroup>();
			
	        adapter = new FavStopGroupedListAdapter(this, list, groups);
	        list.setOnChildClickListener(list_child_item_click_event);
	        list.setOnItemLongClickListener(list_child_item_long_click_event);
			
	        // Android shows this layout instead of the list whenever the adapter has no groups.
	        list.setEmptyView(findViewById(R.id.empty_list_layout));

	        button_togglelistgroups.setOnClickListener(button_togglelistgroups_event);
	        
	        // Keeps the keyboard hidden on entry even though the group-name field can take focus.
	        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	        	        
	        retreiveDataFromStore();
	        
	        checkFirstRun();
		}
		catch(Exception ex)
		{
			Log.v(TAG_FAV_ACTIVITY, "Error: " + ex.getMessage());	
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
	    super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume()
	{ 
	    super.onResume();
	    // Reload only when another screen, or updateMissingLatAndLon here, has set this flag; this
	    // method does not reset it.
	    if (PreferenceManager.IsFavouritesModified)
	    	retreiveDataFromStore();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
    //=========== Button Event Handlers
	
	private OnClickListener button_refresh_onclick = new OnClickListener() {		
		public void onClick(View v) {
			retreiveDataFromStore();				
		}
	}; 
	
	private OnClickListener button_show_pace_onclick = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			try
			{
				if (!isPaceOpening)
				{
					isPaceOpening = true;
					// MainActivity is two levels up: this activity runs inside a TabGroupActivity
					// that sits inside the tab host. A failed cast is caught below.
					MainActivity tabs = (MainActivity) getParent().getParent();
					tabs.openPaceTab();
					
					// Cleared as soon as openPaceTab returns, so the guard only covers that call.
					isPaceOpening = false;
				}
			}
			catch(Exception ex)
			{
				// Also cleared on failure, so the button keeps working after an error.
				isPaceOpening = false;
				Log.v(TAG_FAV_ACTIVITY, "Error: " + ex.getMessage());
			}	
		}
	};
	
	private OnClickListener button_togglelistgroups_event = new OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{
				if (isCollapsed)
				{
		        	adapter.expandAllGroups();
		        	isCollapsed = false;
		        	
		        	((ImageView)v).setImageResource(R.drawable.button_arrowup_selector);
				}
				else
				{
		        	adapter.collapseAllGroups();
		        	isCollapsed = true;
		        	
		        	((ImageView)v).setImageResource(R.drawable.button_arrowdown_selector);
				}
				
				// Sorts and redraws after every expand or collapse.
				adapter.sortData();
	        	adapter.notifyDataSetChanged();
			}
			catch(Exception ex)
			{
				Log.v(TAG_FAV_ACTIVITY, "Error: " + ex.getMessage());
			}
		}
	};
	
	private OnClickListener button_show_addgroup_onclick = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			// Acts as a toggle. If the panel is open in add mode, it closes. If it is closed, or
			// open for a rename, it switches to add mode with an empty name.
			if (selectedGroupIdForEdit == -1 && layout_addgroup.getVisibility() == View.VISIBLE)
			{
				hideKeyPad();
				hideGroupLayout(v.getContext());
			}
			else
			{
				showGroupLayout(v.getContext(), "Add New Group", "", "Add");
			}				
			
			// Always reset to add mode, so tapping this button during a rename turns the panel
			// into an add.
			selectedGroupIdForEdit = -1;	 
		}
	};
	
	final AnimationListener animation_top_hide_listener = new AnimationListener()
	{
	    public void onAnimationEnd(Animation animation)
	    {
	    	// Visibility changes only when the slide-out ends; hiding earlier would cut the
	    	// animation off.
	    	layout_addgroup.setVisibility(View.GONE);
	    } 

		public void onAnimationRepeat(Animation animation) {}

		public void onAnimationStart(Animation animation) {}
	};
	
	private OnClickListener button_close_addgroup_onclick = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			hideGroupLayout(v.getContext());
			hideKeyPad();
		}
	};
	
	private OnClickListener button_addgroup_onclick = new OnClickListener() 
	{
		public void onClick(View v) 
		{
			try
			{
				// The name is trimmed, so a name made only of spaces counts as empty.
				String groupName = text_groupname.getText().toString().trim();
				Toast toast;
				
				if (groupName.equals(""))
				{
					toast = Toast.makeText(v.getContext(), "Group name required", Toast.LENGTH_LONG);
	    	        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	    	        toast.show();
				}
				else
				{
					FavouriteStopDataSource datasource = new FavouriteStopDataSource(v.getContext());													
					datasource.open();
					// Asks the data source whether the name clashes, passing the ID being edited
					// (-1 when adding).
					boolean groupExists = datasource.isGroupExists(selectedGroupIdForEdit, groupName);
					
					if (groupExists == false)
					{
						FavouriteStopGroup group = new FavouriteStopGroup();
						group.GroupID = selectedGroupIdForEdit;
						group.GroupName = groupName;
						
						// -1 stays as the failure marker checked after the database work.
						long result = -1;

						// There are three modes: -1 creates a group; 0 creates a new group and
						// moves group 0's stops into it; any other ID updates the name. For
						// example, renaming group 0 to "Work" inserts a row whose new ID (say 5)
						// receives group 0's stops through moveFavoriteStops(0, 5).
						if (selectedGroupIdForEdit == -1)
						{
							result = datasource.createFavouriteStopGroup(group);
						}
						else if(selectedGroupIdForEdit == 0)
						{
							group.GroupName = groupName;
							result = datasource.createFavouriteStopGroup(group);
							datasource.moveFavoriteStops(0,(int)result);
						}
						else
						{
							result = datasource.updateFavouriteStopGroup(group);
						}
						
						// The data source is closed before any UI work, on every branch.
						datasource.close();
		        		
						// The panel closes whether or not the save succeeded.
						hideGroupLayout(v.getContext());
						
		        		if (result != -1)
		        		{
		        			text_groupname.setText("");
		        			FavouriteStopGroupActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		        			Toast.makeText(v.getContext(), "Group saved", Toast.LENGTH_LONG).show();
		        			
		        			// The result only becomes a real ID on the two create paths, where
		        			// this group object goes into the adapter. The update path copies just
		        			// the name.
		        			group.GroupID = (int)result;
		        			group.StopList = new ArrayList<FavouriteStop>();
		        			
		        			if (selectedGroupIdForEdit == -1)
				            	adapter.add(group); 
		        			else if (selectedGroupIdForEdit == 0)
		        			{
		        				// Takes over the old entry's stops so the new group shows them
		        				// without a reload; the old entry is then removed by its position.
		        				group.StopList = adapter.getGroup(selectedGroupPositionForEdit).StopList;
		        				
		        				adapter.add(group);
		        				adapter.remove(selectedGroupPositionForEdit);
		        			}
		        			else
		        				adapter.getGroup(selectedGroupPositionForEdit).GroupName = group.GroupName;
		        						                		
		                	
		            		// Sorts again because a new or changed name can change the order.
		            		adapter.sortData();
		                	adapter.notifyDataSetChanged();
		                	
		                	hideKeyPad();
		        		}
					}
					else
					{
						datasource.close();
						
						toast = Toast.makeText(v.getContext(), "Group already exists", Toast.LENGTH_LONG);
		    	        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		    	        toast.show();
					}
				}
			}
			catch(Exception ex)
			{
				Log.v(TAG_FAV_ACTIVITY, "Error: " + ex.getMessage());
			}
		}
	};
	
	//========= List Event handlers
	
	private OnChildClickListener list_child_item_click_event = new OnChildClickListener()
	{
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) 
		{	
		    FavouriteStop item = adapter.getChild(groupPosition, childPosition);
		    
		    try
		    {			
	        	// A latitude of exactly 0 is taken as missing. Pace stops are skipped.
	        	if (item.Lat == 0 && !item.RouteType.equals("P")) //Fill in missing coordinates for non-Pace stops
	        	{
	        		item = updateMissingLatAndLon(v, item);
	        	}
		        
			    // "T" opens the train schedule and "P" opens the Pace schedule; any other type
			    // opens the bus schedule.
			    if (item.RouteType.equals("T"))
				{
				    Intent myIntent = new Intent(FavouriteStopGroupActivity.this.getParent(), TrainScheduleActivity.class);
					myIntent.putExtra("ASSET_ROUTE_ID", item.RouteNumber);
		            myIntent.putExtra("ASSET_STOP_ID", item.StopId);
		            myIntent.putExtra("ASSET_STOP_NAME", item.StopName);
		            myIntent.putExtra("ASSET_ROUTE_NAME", item.RouteName);
		            myIntent.putExtra("ASSET_ROUTE_DIRECTION", item.RouteDirection);
		            myIntent.putExtra("ASSET_IS_FAV", true);
		            myIntent.putExtra("DISPLAY_FAV_BACK_BUTTON", true);
		            myIntent.putExtra("ASSET_STOP_LAT", item.Lat);
		    	    myIntent.putExtra("ASSET_STOP_LON", item.Lon);
			            
		            ((TabGroupActivity) FavouriteStopGroupActivity.this.getParent()).startChildActivity("TrainScheduleActivity_Fav", myIntent);
				}
			    else if (item.RouteType.equals("P"))
			    {			    	
				    Intent myIntent = new Intent(FavouriteStopGroupActivity.this.getParent(), PaceScheduleActivity.class);
				    // The route key comes from the Pace database. RouteNumber must parse as an
				    // int; otherwise the exception ends this handler and nothing opens.
				    myIntent.putExtra("ASSET_ROUTE_KEY", getPaceRoute(item.RouteNumber).RouteID);
					myIntent.putExtra("ASSET_ROUTE_ID", Integer.parseInt(item.RouteNumber));
					myIntent.putExtra("ASSET_STOP_ID", item.StopId);
					myIntent.putExtra("ASSET_STOP_NAME", item.StopName);
		            myIntent.putExtra("ASSET_ROUTE_NAME", item.RouteName);
		            myIntent.putExtra("ASSET_ROUTE_DIRECTION", item.RouteDirection);
		            myIntent.putExtra("ASSET_ROUTE_DIRECTION_ID", item.RouteDirectionID);
		            myIntent.putExtra("ASSET_IS_FAV", true);		            
		            myIntent.putExtra("DISPLAY_FAV_BACK_BUTTON", true);
			            
		            ((TabGroupActivity) FavouriteStopGroupActivity.this.getParent()).startChildActivity("TrainScheduleActivity_Fav", myIntent);
			    }	
			    else
				{
				    Intent myIntent = new Intent(FavouriteStopGroupActivity.this.getParent(), BusScheduleActivity.class);
					myIntent.putExtra("ASSET_ROUTE_ID", item.RouteNumber);
					myIntent.putExtra("ASSET_STOP_ID", item.StopId);
					myIntent.putExtra("ASSET_STOP_NAME", item.StopName);
		            myIntent.putExtra("ASSET_ROUTE_NAME", item.RouteName);
		            myIntent.putExtra("ASSET_ROUTE_DIRECTION", item.RouteDirection);
		            myIntent.putExtra("ASSET_IS_FAV", true);
		            myIntent.putExtra("DISPLAY_FAV_BACK_BUTTON", true);
		            myIntent.putExtra("ASSET_STOP_LAT", item.Lat);
			    	myIntent.putExtra("ASSET_STOP_LON", item.Lon);
			            
		    		((TabGroupActivity) FavouriteStopGroupActivity.this.getParent()).startChildActivity("BusScheduleActivity_Fav", myIntent);					
				}
			} 
		    catch (Exception e) 
		    {
			}
			
		    // Returns false on every path, including after a failure.
		    return false;
	    }	
	};
	
	private OnItemLongClickListener list_child_item_long_click_event = new OnItemLongClickListener()
	{
		public boolean onItemLongClick (AdapterView<?> parent, View view, int position, long id)
		{
			//Note: We have to use the 'id' here in order to get the child position.
			
			int type = ExpandableListView.getPackedPositionType(id);
			boolean success = false;

			if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
			{
			   int childPosition = ExpandableListView.getPackedPositionChild(id);
			   int groupPosition = ExpandableListView.getPackedPositionGroup(id);
			   
			   //Hack: Since the child position is same for items in deferent group, 
			   //we are using a tweak by saving the actual child position in the button tag....
			   FavouriteStopViewHolder holder = (FavouriteStopViewHolder) view.getTag();			   
			   // The real child index is the second comma-separated field of the delete button's
			   // tag; for example, a tag of "4,2" gives childPosition 2.
			   childPosition = Integer.parseInt(holder.button_delete.getTag().toString().split(",")[1]);
			   
			   // Marks this stop in the adapter; the move is finished when the user taps a target
			   // group.
			   adapter.setMoveCopyItem(groupPosition, childPosition);
			   Toast.makeText(view.getContext(), "Now tap on the desired group to move.", Toast.LENGTH_SHORT).show();
			   
			   success = true;
			}
			else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
			{
				// A group long-press switches the panel to rename mode for that group.
				selectedGroupPositionForEdit = ExpandableListView.getPackedPositionGroup(id);
			    
				showGroupLayout(view.getContext(), "Rename Group", adapter.getGroup(selectedGroupPositionForEdit).GroupName, "Save");
				// Set after showGroupLayout, which does not read it; the save handler uses it to
				// choose the update path.
				selectedGroupIdForEdit = adapter.getGroup(selectedGroupPositionForEdit).GroupID;
				
			    success = true;
			}
			
			// Returning true consumes the long-press; other row types return false.
			return success;
		}
	};
 
	/**
	 * Shows the thank-you dialog once, the first time PreferenceManager reports a first run. The
	 * flag is saved before the dialog is shown. The top-level activity is used as the dialog's
	 * context rather than this nested child.
	 */
	public void checkFirstRun()
	{
		try
		{
			boolean firstrun = PreferenceManager.isFirstRun(getApplicationContext());
		    if (firstrun) 
		    {
		    	PreferenceManager.setFirstRun(getApplicationContext());
				new AlertDialog.Builder(getParent().getParent())
			    	.setTitle("Thanks a Million!")
			    	.setMessage(R.string.feedback_request_first_time)
			    	.setNeutralButton("OK", null)
			    	.show();
		    } 
		}
		catch(Exception ex)
		{
			Log.v(TAG_FAV_ACTIVITY, "Error: " + ex.getMessage());
		}
	}
	
	/**
	 * Does the same as checkFirstRun, but keeps its own "firstrun" flag (default true) in the
	 * "PREFERENCE" shared-preferences file.
	 */
	public void checkFirstRun2()
	{
	    try
	    {
	        SharedPreferences settings = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
	        boolean firstrun = settings.getBoolean("firstrun", true);

	        if (firstrun) 
		    {
	            getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit()
	                    .putBoolean("firstrun", false).commit();

	            new AlertDialog.Builder(getParent().getParent())
			    	.setTitle("Thanks a Million!")
			    	.setMessage(R.string.feedback_request_first_time)
			    	.setNeutralButton("OK", null)
			    	.show();
		    } 
        }
	    catch(Exception ex)
        {
			Log.v(TAG_FAV_ACTIVITY, "Error: " + ex.getMessage());
        }	    
	}

	/**
	 * Returns an empty list if the query throws. Because open() is outside the try, a failure
	 * there reaches the caller instead.
	 */
	private ArrayList<FavouriteStopGroup> getGroups()
	{
		ArrayList<FavouriteStopGroup> groups = new ArrayList<FavouriteStopGroup>();

		FavouriteStopDataSource datasource = new FavouriteStopDataSource(getApplicationContext());													
		datasource.open();
				
		try
		{
			groups = datasource.getAllFavouriteGroupsWithChildItems();
	   	}
	    catch(Exception ex)
		{
			Log.v(TAG_FAV_ACTIVITY, "Error: " + ex.getMessage());
		}
		
		datasource.close();
		
		return groups;
	}
    	
	/**
	 * Visibility is set right after the slide-in starts, so the panel shows during the animation.
	 */
	private void showGroupLayout(Context context)
	{		
		animShow = AnimationUtils.loadAnimation(context, R.anim.slide_in_top);
		layout_addgroup.startAnimation(animShow);
		layout_addgroup.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Leaves visibility alone; animation_top_hide_listener sets GONE when the slide-out ends.
	 */
	private void hideGroupLayout(Context context)
	{		
		animHide = AnimationUtils.loadAnimation(context, R.anim.slide_out_top);
		animHide.setAnimationListener(animation_top_hide_listener);
		
		layout_addgroup.startAnimation(animHide);
	}
 
	/**
	 * Fills the label, name and button text, slides the panel in, then focuses the field and
	 * raises the keyboard.
	 */
	private void showGroupLayout(Context context, String label, String groupName, String buttonText)
	{
		button_addgroup.setText(buttonText);
		text_groupname.setText(groupName);
		text_grouplabel.setText(label);			
		
		showGroupLayout(context);
		
		text_groupname.setVisibility(View.VISIBLE); 			 
		text_groupname.setFocusable(true);
		text_groupname.requestFocus();
		text_groupname.requestFocusFromTouch();
		
		showKeyPad();
	}
	
	private void showKeyPad()
	{
		InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
				   
		// With nothing focused there is no view to attach the keyboard to, so it is hidden
		// instead.
		if (getCurrentFocus() == null)
			inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		else
			inputMethodManager.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_FORCED);
	}
	
	private void hideKeyPad()
	{
		InputMethodManager inputMethodManager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
				   
		if (getCurrentFocus() == null)
			inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		else
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);  
	}
	
	/**
	 * Looks up the stop by StopId in TrainStopDataSource (train table for "T", bus table
	 * otherwise), copies its coordinates into item, and writes them back to the favourites store.
	 * It then sets IsFavouritesModified so the next onResume reloads. The same object is returned;
	 * on failure its coordinates are left as they were.
	 */
	private FavouriteStop updateMissingLatAndLon(View v, FavouriteStop item)
	{
		try
		{
			TrainStopDataSource train = new TrainStopDataSource(v.getContext());
			train.open();
			
			if (item.RouteType.equals("T"))
			{
				TrainStop trainItem = train.getTrainStopByStopId(item.StopId);
				// Closed before the result is read; if the stop is not found, the field access
				// below throws and is caught.
				train.close();
			
				item.Lat = trainItem.Lat;
				item.Lon = trainItem.Lon;
			}
			else
			{
				BusStop busItem = train.getBusStopByStopId(item.StopId);
				train.close();
			
				item.Lat = busItem.Lat;
				item.Lon = busItem.Lon;
			}
		
			FavouriteStopDataSource db = new FavouriteStopDataSource(v.getContext());
			db.open();
			db.updateFavouriteStopGeo(item.StopId, item.RouteName, item.Lat, item.Lon);
			db.close();
			
			PreferenceManager.IsFavouritesModified = true;
		}
		catch(Exception ex)
		{
			Log.v(TAG_FAV_ACTIVITY, "" + ex.getMessage());
		}
		
		return item;
	}
	
	/**
	 * Looks up a Pace route by its numeric route number; returns an empty PaceRoute if parsing or
	 * the lookup fails.
	 */
	private PaceRoute getPaceRoute(String routeNumber)
	{
		PaceRoute item = new PaceRoute();
		
		try
    	{
    		PaceDataSource database = new PaceDataSource(getApplicationContext());
    		database.open();
    		
    		item = database.getPaceRouteByNumber(Integer.parseInt(routeNumber));
    		
    		database.close();    		
    	 }
    	 catch(Exception ex)
    	 {
    		Log.v(TAG_FAV_ACTIVITY, "" + ex.getMessage());
    	 }
    	    	
    	return item;
	}
	
	/**
	 * Reloads all groups from the database and reattaches the adapter. When there is exactly one
	 * group, it is expanded; with two or more, their expand state is left as is. The adapter is
	 * then sorted and redrawn.
	 */
	public void retreiveDataFromStore() 
	{	        
		try
		{			
	        ArrayList<FavouriteStopGroup> groupList = getGroups();
		    adapter.setData(groupList);
	        list.setAdapter(adapter);
	
	        if (adapter.getGroupCount() == 1)
	        	list.expandGroup(0);
			
			adapter.sortData();
	        adapter.notifyDataSetChanged();
		}
		catch(Exception ex)
		{
			Log.v(TAG_FAV_ACTIVITY, "Error: " + ex.getMessage());
		}
	}
}
