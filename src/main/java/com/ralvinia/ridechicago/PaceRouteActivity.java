/*
 * Lists Pace routes in a ListView, filled from PreferenceManager storage or from a PaceDataSource,
 * and lets the user filter them by text and open a route's stop screen. onCreate clears the stored
 * routes and calls loadListViewData, which reads storage first and falls back to the data source;
 * the data source path then saves what it holds back to storage. Before each filter pass the text
 * watcher reloads the full stored list, because the adapter's filter replaces its items with the
 * matches. Progress dialogs and the stop screen both use the parent activity, so this activity
 * must run as a child of a TabGroupActivity.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class PaceRouteActivity extends Activity {

	/**
	 * Title of the empty view, reused for the "Loading..." and "No Routes" messages.
	 */
	private TextView text_loading;
	private EditText text_filter;
	private ImageView button_refresh;
	private ListView list;
	/**
	 * Holds only the most recently shown dialog; showProgress replaces it each time and
	 * hideProgress dismisses just that one.
	 */
	private ProgressDialog progress;
	private PaceRouteAdapter adapter;
	private static final String TAG_PACE_ROUTE_ACTIVITY = "PACE_ROUTE_ACTIVITY";
		
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.bus_routes);
		
		showProgress();
		
		list = (ListView)findViewById(R.id.list);
		text_loading = (TextView)findViewById(R.id.empty_list_title);
		text_filter = (EditText)findViewById(R.id.search_box);
		final ImageView button_toggle_search = (ImageView)findViewById(R.id.button_search);
		button_refresh = (ImageView)findViewById(R.id.button_refresh);
		
		text_loading.setText("Loading...");
		
        text_filter.clearFocus();
        
        // Hide the soft keyboard shortly after the layout is shown
        text_filter.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(text_filter.getWindowToken(), 0);
            }
        },200);
        
    	text_filter.addTextChangedListener(text_filter_watcher_event);
    	button_toggle_search.setOnClickListener(button_toggle_search_event);
    	button_refresh.setOnClickListener(button_refresh_event); 
		adapter = new PaceRouteAdapter(this);
		
    	list.setEmptyView(findViewById(R.id.empty_list_layout));
    	list.setOnItemClickListener(list_item_click_event);
		
    	// Stored routes are wiped before loading, so each time the activity is created the list is
    	// refilled from the data source whenever the local read comes back empty.
    	PreferenceManager.clearPaceRoutes(getApplicationContext());
	    
    	loadListViewData();
    	
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		
	}
	
	@Override 
	protected void onDestroy() {
		
		super.onDestroy();
		text_filter.removeTextChangedListener(text_filter_watcher_event);
	
	
	}
	
	private OnItemClickListener list_item_click_event = new OnItemClickListener() {
		
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						
			
			try {
				
				showProgress();
				
				// The keyboard is hidden only while the search box is shown, since that is when
				// showKeyPad may have raised it.
				if(text_filter.getVisibility() == View.VISIBLE) {
					hideKeyPad();
				}

				// position indexes the adapter's current items, which after filtering are only the
				// matches, so the tapped row maps to the route it shows.
				PaceRoute item = adapter.getItem(position);
	    		// A parent that is not a TabGroupActivity makes the cast below throw, and the
	    		// error is only logged.
	    		Intent myIntent = new Intent(PaceRouteActivity.this.getParent(), PaceStopActivity.class);
	    		myIntent.putExtra("ASSET_ROUTE_ID", item.RouteNumber);
	    		myIntent.putExtra("ASSET_ROUTE_KEY", item.RouteID);
	    		myIntent.putExtra("ASSET_ROUTE_NAME", item.RouteName);
	    		((TabGroupActivity)PaceRouteActivity.this.getParent()).startChildActivity("PaceStopActivity", myIntent);	    		
				
			} catch(Exception err) {
				Log.e(TAG_PACE_ROUTE_ACTIVITY, "Error: " + err.getMessage());
			}
			
			// Runs whether the try succeeded or logged an error.
			hideProgress();
		
		}
		
	};
	
	/**
	 * Local first: an empty local result triggers a data source fetch with bind false, and binding
	 * and the "No Routes" message then happen here for either source.
	 */
	private void loadListViewData() {
		
		try {
			
			retrieveDataFromLocal();
	    	
			if(adapter.getCount() == 0) {
				retrieveDataFromServer(false);
			}
    	
			list.setAdapter(adapter);
			adapter.notifyDataSetChanged();
    	
			if(adapter.getCount() == 0) {
				text_loading.setText("No Routes");
			}
    
			// The fetch path may already have dismissed the dialog; this call covers the
			// local-only path.
			hideProgress();
    	
		} catch(Exception err) {
			hideProgress();
		}
		
	}

	private void saveData() {	
		
		// Persists the adapter's live list: the fetched routes, or the earlier items if the fetch
		// failed.
		PreferenceManager.savePaceRoutes(getApplicationContext(), adapter.getAllItems());
		
	}
	
	private void retrieveDataFromLocal() {
		
	   	ArrayList<PaceRoute> stored = PreferenceManager.getPaceRoutes(getApplicationContext());
	   	// The adapter now shows the full stored set, dropping any earlier filter result.
	   	adapter.setItems(stored);
		
	} 
	
	/**
	 * Refresh entry point: fetches and binds in one step and logs any exception instead of passing
	 * it on.
	 */
	private void retrieveDataFromServer() {

		try {
			retrieveDataFromServer(true);
		}
		catch(Exception err) {
			Log.v(TAG_PACE_ROUTE_ACTIVITY, "Error: " + err.getMessage());
		}
		
	}
	
	/**
	 * With bind false the caller attaches the adapter, as loadListViewData does; with bind true it
	 * is attached here and the empty message is updated.
	 */
	private void retrieveDataFromServer(boolean bind) {
		
		ArrayList<PaceRoute> values = new ArrayList<PaceRoute>();

		PaceDataSource datasource = null;
		
		try {

			datasource = new PaceDataSource(this);
			datasource.open();
			
			try {
				values = datasource.getAllPaceRoutes();
				// Reached only when getAllPaceRoutes returns normally; on failure the adapter
				// keeps its previous items.
				adapter.setItems(values);
			} catch(Exception err) {
				Log.v(TAG_PACE_ROUTE_ACTIVITY, "Error: " + err.getMessage());
			}
			
			datasource.close();
				
		} catch(Exception err) {
			Log.v(TAG_PACE_ROUTE_ACTIVITY, "Error: " + err.getMessage());
		} finally {
			// Always release the data source, even after it was closed above
			if(datasource !=null) {
				datasource.close();
			}
		}
		
		// Runs even after a failed fetch, so storage is overwritten with whatever the adapter
		// holds, which may be the old or an empty list.
		saveData();
		
		if(bind) {
			
			list.setAdapter(adapter);
	    	adapter.notifyDataSetChanged();

	    	if(adapter.getCount() == 0) {
	    		text_loading.setText("No Routes");
	    	}			
		}
		
		hideProgress();
		
	}
	
	private OnClickListener button_refresh_event = new OnClickListener() {
		public void onClick(View v) {
			
			try {
				
				text_loading.setText("Loading...");
				showProgress();
		    	retrieveDataFromServer();
		    	
			}
			catch(Exception err) {
				
				hideProgress();
			}
		}
	};
	
	private OnClickListener button_toggle_search_event = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only GONE shows the box; any other visibility takes the hide branch.
            if (text_filter.getVisibility() == View.GONE) {
                text_filter.setVisibility(View.VISIBLE);
                // Focus is requested first so showKeyPad can target the focused search box instead
                // of toggling the keyboard.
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
    
    private TextWatcher text_filter_watcher_event =  new TextWatcher() {
		
        public void afterTextChanged(Editable s) {
        	
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        	
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        	
        	// The full stored list is reloaded first because the filter result replaces the
        	// adapter's items; without this, deleting characters would search only the previous,
        	// narrower matches.
        	text_loading.setText("Loading...");
            retrieveDataFromLocal();
            adapter.notifyDataSetChanged();
        	// Filtering is asynchronous, so the "No Routes" text set next is seen only if the
        	// matches come back empty and the empty view shows.
        	adapter.getFilter().filter(s);
        	text_loading.setText("No Routes");
            
        }
    };
        
    private void showKeyPad() {
          
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                
        // With no focused view there is nothing to pass to showSoftInput, so the keyboard is
        // toggled instead.
        if(getCurrentFocus() == null ) {
        	inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } else {
        	inputMethodManager.showSoftInput(getCurrentFocus(), InputMethodManager.SHOW_FORCED);
        }
    }
        
    private void hideKeyPad() {
          
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                
        // Without focus the window's own token is passed.
        if(getCurrentFocus() == null ) {
        	inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        } else {
        	inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); 
        }
    }
	
	
	private void showProgress() {
		// The parent activity is the dialog's context, so this fails when the activity is not
		// hosted inside one.
		progress = new ProgressDialog(this.getParent());
		progress.setMessage("Loading...");
		progress.show();
	}
	
	private void hideProgress() {
		progress.dismiss();
	}
}
