/*
 * Lists the stops of one Pace route in one of its two directions, with a text filter and taps that
 * open a schedule screen. Route number, key and name arrive as intent extras; onCreate reads the
 * route's directions from PaceDataSource, labels the two buttons, then loads stops through
 * loadListViewData, which reads PreferenceManager's cache for the selected direction and falls
 * back to the database, saving database results back to that cache. selectedDirectionIndex is the
 * shared state: the direction buttons set it before reloading, and cache reads, database reads and
 * the schedule intent all depend on it. Favourite flags come from DataSourceManager and are
 * reapplied when PreferenceManager.IsFavouritesModified is set.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class PaceStopActivity extends Activity {
	
	private static final String TAG_PACE_STOP_ACTIVITY = "PACE_STOP_ACTIVITY";
	/**
	 * 0 for the left direction button, 1 for the right; indexes directions and picks which cached
	 * stop list PreferenceManager reads and writes.
	 */
	private int selectedDirectionIndex;
	/**
	 * Route directions from PaceDataSource, set once in onCreate; stays null if that read fails,
	 * which the direction buttons check.
	 */
	private ArrayList<PaceRouteDirection> directions;
    private PaceRoute selectedRoute;
	private PaceStopAdapter adapter;
	private ListView list;
	private EditText text_filter;
	private TextView text_loading;
	public boolean isReceiverRegistered = false;
    private ProgressDialog progress;
    private Button button_left;
	private Button button_right;
	/**
	 * Set at the end of onCreate so the onResume that follows creation does not reload a list that
	 * was just loaded.
	 */
	private boolean isFirstLoad = false;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  
        setContentView(R.layout.pace_stops);
        // The dialog is shown before any loading and dismissed by hideProgress at the end of
        // loadListViewData or a database read.
        showProgress();

		button_left = (Button) findViewById(R.id.button_left);
		button_right = (Button) findViewById(R.id.button_right);
		
        list = (ListView) findViewById(R.id.list);
        text_filter = (EditText) findViewById(R.id.search_box);
       
        TextView text_title = (TextView) findViewById(R.id.text_title);
        ImageView button_toggle_Search = (ImageView) findViewById(R.id.button_search);
        ImageView button_back = (ImageView) findViewById(R.id.button_back);
        ImageView button_nearby_stops = (ImageView) findViewById(R.id.button_nearbystops);
        text_loading = (TextView) findViewById(R.id.empty_list_title);
        text_loading.setText("Loading...");
        
        text_filter.addTextChangedListener(text_filter_watcher_event);
        text_filter.clearFocus();
        
        // Hide the soft keyboard shortly after the view is laid out
        final Runnable runnable = new Runnable() {
            public void run() {
                InputMethodManager keyboard;
                keyboard = (InputMethodManager)getSystemService(
                      Context.INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(text_filter.getWindowToken(), 0);
            }
        };
        
        text_filter.postDelayed(runnable, 200);
        
        button_right.setOnClickListener(button_right_event);
		button_left.setOnClickListener(button_left_event);
     
        // This empty view is replaced by empty_list_layout once the adapter is attached below.
        list.setEmptyView(findViewById(R.id.empty_list_view));
        list.setOnItemClickListener(list_item_click_event);
        button_back.setOnTouchListener(button_back_event);
        button_toggle_Search.setOnClickListener(button_toggle_search_event);
        
        button_refresh = (ImageView) findViewById(R.id.button_refresh);
        button_refresh.setOnClickListener(button_refresh_event);
        
    	this.selectedRoute = new PaceRoute();
    	// Missing extras default to 0; a RouteID of 0 makes loadListViewData clear the stop cache
    	// on each load.
    	this.selectedRoute.RouteNumber = getIntent().getIntExtra("ASSET_ROUTE_ID", 0);
    	this.selectedRoute.RouteID = getIntent().getIntExtra("ASSET_ROUTE_KEY", 0);
    	this.selectedRoute.RouteName = getIntent().getStringExtra("ASSET_ROUTE_NAME");

        
        text_title.setText(Integer.toString(this.selectedRoute.RouteNumber));
        
    	// If the adapter cannot be built the error is only logged and adapter stays null.
    	try {
            this.adapter = new PaceStopAdapter(this, selectedRoute);
            this.list.setAdapter(this.adapter);
            this.list.setEmptyView(findViewById(R.id.empty_list_layout));
    	} catch (Exception e) {
    		Log.v(TAG_PACE_STOP_ACTIVITY, "Error: " + e.getMessage());
    	}
        
    	// Stops cached earlier are cleared before the first load; whenever the cache then yields
    	// no items, loadListViewData reads the database.
    	PreferenceManager.clearPaceStops(getApplicationContext());
        isFirstLoad = true;
        // Directions must be loaded first: both the database read and the favourites branch in
        // loadListViewData index directions with selectedDirectionIndex.
        retreiveDirectionFromServer();
        loadListViewData();
	}
	
	private ImageView button_refresh;
    /**
     * Refresh skips the cache: it rereads the current direction's stops from the database and
     * saves them back over the cache.
     */
    private View.OnClickListener button_refresh_event = new View.OnClickListener() {
        public void onClick(View v) {
        	showProgress();
        	retreiveDataFromServer();
        }

    };
    
	@Override
    protected void onSaveInstanceState(Bundle outState) {
		// Saved under the same keys as the intent extras that onCreate reads.
		outState.putInt("ASSET_ROUTE_ID", this.selectedRoute.RouteNumber);
		outState.putInt("ASSET_ROUTE_KEY", this.selectedRoute.RouteID);
		outState.putString("ASSET_ROUTE_NAME", this.selectedRoute.RouteName);
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Keeps the back handler from finishing twice, since both the press and the release of one
     * touch reach it.
     */
    boolean isFinishCalled = false;
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	this.text_filter.removeTextChangedListener(text_filter_watcher_event);
    }
      
    @Override
    public void onResume() {
      super.onResume();
	  // The resume right after onCreate is skipped; later resumes reload only when
	  // PreferenceManager.IsFavouritesModified is set.
	  if (isFirstLoad) {
		  isFirstLoad = false;
      } else if (PreferenceManager.IsFavouritesModified && !isFirstLoad) {
    	  loadListViewData();
      }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
       
    private void loadListViewData() {
    	try {
        	// For a RouteID of 0 the stop cache is cleared before it is read.
        	if (this.selectedRoute.RouteID == 0) {
        		PreferenceManager.clearPaceStops(getApplicationContext());
        	}
    		// Cache first: an empty cached list for this direction falls back to the database,
    		// with false passed because this method attaches and refreshes the list itself below.
    		retreiveDataFromLocal();
    		if (adapter.getCount() == 0) {
    			retreiveDataFromServer(false);
    		} else if ( PreferenceManager.IsFavouritesModified) {
                this.adapter.setDirection(this.directions.get(selectedDirectionIndex));
    			this.adapter.clearFavouriteFlags();
    			this.adapter.setFavouriteFlags(Integer.toString(this.selectedRoute.RouteNumber), DataSourceManager.getFavouriteStops(getApplicationContext()));
    			
    		}
             
            // Reattaching the adapter and notifying makes the ListView redraw with whichever items
            // were loaded.
            list.setAdapter(adapter);
    		adapter.notifyDataSetChanged();
        	if (adapter.getCount() == 0) {
        		text_loading.setText("No Stops");
        	}
    		hideProgress();
    	} catch (Exception e) {
        	// Any failure dismisses the dialog and shows a toast instead of the list.
        	hideProgress();
        	Toast.makeText(getApplicationContext(), "Data could not be downloaded from the server", Toast.LENGTH_SHORT).show();
    	}
    }
    
    private void saveData() {
    	// Items are stored under the direction index, so each of the two directions keeps its own
    	// cached list.
    	PreferenceManager.savePaceStops(getApplicationContext(),this.adapter.getAllItems(), this.selectedDirectionIndex);
    }
    
    private void retreiveDataFromLocal() {
		adapter.setItems(PreferenceManager.getPaceStops(getApplicationContext(), this.selectedDirectionIndex));
    }
    
    /**
     * Reads the route's directions from PaceDataSource and labels the left and right buttons with
     * the first two, selecting the left one.
     */
    private void retreiveDirectionFromServer() {
        PaceDataSource datasource = null;
    	try {
			datasource = new PaceDataSource(this);
			datasource.open();
            directions = datasource.getPaceRouteDirections(this.selectedRoute.RouteID);
            
            // Two directions are assumed: with only one, get(1) throws after the left label is
            // set; the exception is logged and nothing is selected, though directions is already
            // assigned.
            button_left.setText(directions.get(0).DirectionName);
            button_right.setText(directions.get(1).DirectionName);
            selectedDirectionIndex = 0;
            button_left.setSelected(true);
            button_left.setBackgroundResource(R.drawable.button_underline_small_np);
            adapter.setDirection(directions.get(selectedDirectionIndex));
            
    	} catch (Exception e ) {
    		Log.v(TAG_PACE_STOP_ACTIVITY, "Error: " + e.getMessage());
    	} finally {
    		// The data source is closed whether or not the read succeeded.
    		if (datasource != null) 
    			datasource.close();
    	}
    	
    }
    
    private void retreiveDataFromServer() {
    	try {
			retreiveDataFromServer(true);
		} catch (Exception e1) {
			Log.v(TAG_PACE_STOP_ACTIVITY, "Error: " + e1.getMessage());
		}
    }
    
    /**
     * Reads stops for the route and current direction from PaceDataSource, resets favourite flags
     * from DataSourceManager and writes the result to the cache through saveData. loadList true
     * also reattaches the adapter; the dialog is dismissed either way.
     */
    private void retreiveDataFromServer(boolean loadList) {
    	ArrayList<PaceStop> values = new ArrayList<PaceStop>();
    	PaceDataSource datasource = null;
		try {
			datasource = new PaceDataSource(this);
			datasource.open();
			try {
				// If this read throws, the adapter is not updated and the list keeps its earlier
				// items.
				values = datasource.getAllPaceStopsByRoute(this.selectedRoute.RouteID,this.directions.get(selectedDirectionIndex).DirectionId);
                this.adapter.setDirection(this.directions.get(selectedDirectionIndex));
			    adapter.setItems(values);
			    adapter.clearFavouriteFlags();
			    adapter.setFavouriteFlags(Integer.toString(this.selectedRoute.RouteNumber), DataSourceManager.getFavouriteStops(getApplicationContext()));
				saveData();

			} catch (Exception e) {
				Log.v(TAG_PACE_STOP_ACTIVITY, "Error: " + e.getMessage());
			}
			finally {
	    		if (datasource != null) 
	    			datasource.close();
	    	}
			
		} catch (Exception e) {
			Log.v(TAG_PACE_STOP_ACTIVITY, "Error: " + e.getMessage());
		} finally {
    		if (datasource != null) 
    			datasource.close();
    	}
		
		if (loadList) {
            list.setAdapter(adapter);
            
			adapter.notifyDataSetChanged();
        	if (adapter.getCount() == 0) {
        		text_loading.setText("No Stops");
        	}
		}
		
		hideProgress(); 
    }

    /**
     * Acts on the first press or release: clears the adapter and finishes once; returning false
     * leaves the event unconsumed, and errors are ignored.
     */
    private View.OnTouchListener button_back_event = new View.OnTouchListener() {
	    public boolean onTouch(View v, MotionEvent m) {
	        try {
	        	if (m.getAction() == MotionEvent.ACTION_UP || m.getAction() == MotionEvent.ACTION_DOWN) {
	        		if (!isFinishCalled) {
	                    System.gc();
	                    adapter.clear();
	                    finish();
	                    isFinishCalled = true;
	        		}
	        	}
	        } catch (Exception ex) {
	        }
	        return false;
	    }
	    
	};
    
    private AdapterView.OnItemClickListener list_item_click_event = new AdapterView.OnItemClickListener() {

		// Opens the schedule for the tapped stop inside the parent TabGroupActivity, passing
		// route, current direction and stop details as extras; the dialog is dismissed even when
		// this fails.
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
			try {
				   showProgress();
				   
				   if (text_filter.getVisibility() == View.VISIBLE) 
					   hideKeyPad();
				   
				   text_filter.setVisibility(View.GONE);
				   PaceStop p = adapter.getItem(position);
				   
				   Intent myIntent = new Intent(getParent(), PaceScheduleActivity.class);
		
				   myIntent.putExtra("ASSET_ROUTE_ID", selectedRoute.RouteNumber);
				   myIntent.putExtra("ASSET_ROUTE_KEY", selectedRoute.RouteID);
	               myIntent.putExtra("ASSET_ROUTE_NAME", selectedRoute.RouteName);
	               myIntent.putExtra("ASSET_ROUTE_DIRECTION", directions.get(selectedDirectionIndex).DirectionName);
	               myIntent.putExtra("ASSET_ROUTE_DIRECTION_ID", directions.get(selectedDirectionIndex).DirectionId);
	               myIntent.putExtra("ASSET_STOP_ID", p.StopId);
	               myIntent.putExtra("ASSET_STOP_NAME", p.StopName);
	               myIntent.putExtra("ASSET_IS_FAV", p.IsFavourite);
	               
	               ((TabGroupActivity)getParent()).startChildActivity("PaceScheduleActivity", myIntent);
			} catch(Exception ex) {
				Log.v(TAG_PACE_STOP_ACTIVITY, "Error: " + ex.getMessage());
			}
           
           hideProgress();
		}
    };
    
    //Toggle filter layout event
    private View.OnClickListener button_toggle_search_event = new View.OnClickListener() {

        // Shows the search box with focus and keyboard, or hides keyboard and box when it is
        // already showing.
        public void onClick(View view) {
            
           if (text_filter.getVisibility() == View.GONE) {
               text_filter.setVisibility(View.VISIBLE);
               text_filter.setFocusable(true);
               text_filter.requestFocus();
               text_filter.requestFocusFromTouch();
               showKeyPad();
           } else {
               hideKeyPad();
               text_filter.setVisibility(View.GONE);
           }
        }

    };
    

    private View.OnClickListener button_left_event = new View.OnClickListener() {
		
		public void onClick(View view) {
			// A click on the already selected direction, or on a direction the route lacks, is
			// ignored. The index must be set before loadListViewData, which reads it for cache and
			// source.
			if (!view.isSelected() && directions != null && directions.size() > 0) {
				showProgress();
				selectedDirectionIndex = 0;
				loadListViewData();
				view.setBackgroundResource(R.drawable.button_underline_small_np);
                button_right.setBackgroundResource(R.drawable.button_transparent_np);
                view.setSelected(true);
                button_right.setSelected(false);
                adapter.setDirection(directions.get(selectedDirectionIndex));

			}
		}
	};
	
	private View.OnClickListener button_right_event = new View.OnClickListener() {
		
		public void onClick(View view) {
			// Only acts when a second direction exists and this button is not already selected.
			if (!view.isSelected() && directions != null && directions.size() > 1) {
				showProgress();
				selectedDirectionIndex = 1;
				loadListViewData();
				view.setBackgroundResource(R.drawable.button_underline_small_np);
                button_left.setBackgroundResource(R.drawable.button_transparent_np);
                view.setSelected(true);
                button_left.setSelected(false);
                adapter.setDirection(directions.get(selectedDirectionIndex));

			}
		}
	};
     
    private TextWatcher text_filter_watcher_event = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            text_loading.setText("Loading...");
            retreiveDataFromLocal();
            adapter.notifyDataSetChanged();
            adapter.getFilter().filter(s);
            // The filter runs asynchronously, so this is set before its results arrive. It shows
            // only through the list's empty view.
            text_loading.setText("No Stops");
        }
    };
    
    /**
     * With no focused view the keyboard is toggled forced; otherwise it is shown for the focused
     * view.
     */
    private void showKeyPad() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        
       if (getCurrentFocus() == null) {
            
           imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
       } else {
          imm.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_FORCED);
       }
        
    }
    
    /**
     * Uses the decor view's window token when nothing has focus.
     */
    private void hideKeyPad() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (getCurrentFocus() == null) {
            
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        } else {
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        
         }
    }
    
    /**
     * Each call creates a new dialog on the parent activity and replaces the field, so
     * hideProgress dismisses only the most recent one.
     */
    private void showProgress() {
    	progress = new ProgressDialog(getParent());
        progress.setMessage("Loading...");
        progress.setCanceledOnTouchOutside(false);
        progress.show();
    }
    
    @SuppressWarnings("unused")
    private void showProgress(String text) {
    	progress.setMessage(text + "...");
    }
    
    private void hideProgress() {
    	progress.dismiss();
    }
    
    /**
     * True when an active network is connected; otherwise dismisses the dialog, shows No Network
     * Connection in the list text and a toast, and returns false. If the check itself throws it
     * returns true.
     */
    private boolean isNetwork() {   	
		try {
			ConnectivityManager cm =
		        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	
			if(cm.getActiveNetworkInfo() != null && 
					cm.getActiveNetworkInfo().isConnected()) {
	
					return true;
			} else {
				
				hideProgress();
	        	text_loading.setText("No Network Connection");
	        	Toast.makeText(getApplicationContext(), "No Network Connection", Toast.LENGTH_SHORT).show();
	        	
	        	return false;
			}
		} catch (Exception ex) {
			return true;
		}
	}
}
