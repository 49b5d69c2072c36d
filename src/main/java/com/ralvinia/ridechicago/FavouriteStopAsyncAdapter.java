/*
 * Binds a list of favourite stops to list rows. Train rows ("T") look up their route in
 * TrainRouteDataSource to show a coloured circle and service name, and other rows show the route
 * number and a direction legend. Each row's delete button removes the stop from the database, the
 * in-memory list and the saved preferences. The schedules button hides itself, shows a progress
 * bar and starts a ScheduleDownloaderTask, which runs getSchedules in the background to turn
 * prediction XML into minute counts. Row positions stored as view tags link each button to its
 * data entry and let a finished task detect that its row now shows another stop.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class FavouriteStopAsyncAdapter extends BaseAdapter {

	private String TAG_FAV_STOP_ADAPTER = "TAG_FAV_STOP_ADAPTER";
	private Activity activity;
	private ArrayList<FavouriteStop> data;
	private TrainRouteDataSource trainDataSource;
	/**
	 * Static, so every adapter instance shares one inflater, reassigned by each constructor.
	 */
	private static LayoutInflater inflater = null;

	public FavouriteStopAsyncAdapter(Activity a, ArrayList<FavouriteStop> d) {
		this.activity = a;
		this.data = d;
		this.inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.trainDataSource = new TrainRouteDataSource();
	}

	public int getCount() {
		return this.data.size();
	}

	public FavouriteStop getItem(int position) {
		return this.data.get(position);
	}

	/**
	 * Swaps in the caller's list itself; rows only change after notifyDataSetChanged is called.
	 */
	public void setItems(ArrayList<FavouriteStop> items) {
		this.data = items;
	}

	public void add(FavouriteStop item) {
		this.data.add(item);
	}

	public void add(FavouriteStop item, int position) {
		this.data.add(position, item);
	}

	public void remove(FavouriteStop item) {
		this.data.remove(item);
	}

	/**
	 * Assigns a fresh empty list instead of emptying the current one, so a list handed in through
	 * the constructor or setItems keeps its entries.
	 */
	public void clear() {
		this.data = new ArrayList<FavouriteStop>();
	}

	/**
	 * The id is just the position, so ids shift whenever items are added or removed before it.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View v, ViewGroup vg) {
		View newView = v;
		FavouriteStopViewHolder viewHolder = null;

		// Inflates and looks up the child views only for a new row; recycled rows reuse the holder
		// stored in the tag.
		if (newView == null) {
			newView = inflater.inflate(R.layout.fav_stop_async_row, null);
			viewHolder = new FavouriteStopViewHolder();

			viewHolder.text_service_desc = (TextView) newView
					.findViewById(R.id.text_service_desc);
			viewHolder.text_service_desc_light = (TextView) newView
					.findViewById(R.id.text_service_desc_light);
			viewHolder.image_service_color = (ImageView) newView
					.findViewById(R.id.image_service_color);
			viewHolder.routeid = (TextView) newView.findViewById(R.id.routeid);
			viewHolder.title = (TextView) newView.findViewById(R.id.title);
			viewHolder.legend = (TextView) newView.findViewById(R.id.legend);
			viewHolder.button_delete = (ImageView) newView
					.findViewById(R.id.button_delete);
			viewHolder.layout_title = (RelativeLayout) newView
					.findViewById(R.id.thumbnail);
			viewHolder.text_schedules = (TextView) newView
					.findViewById(R.id.text_schedules);
			viewHolder.progress_schedules = (ProgressBar) newView
					.findViewById(R.id.progress_schedules);
			viewHolder.button_schedules = (ImageView) newView
					.findViewById(R.id.button_getschedules);

			newView.setTag(viewHolder);

		} else {
			viewHolder = (FavouriteStopViewHolder) newView.getTag();
		}

		FavouriteStop curItem = new FavouriteStop();
		curItem = data.get(position);

		if (curItem != null) {
			viewHolder.routeid.setText(curItem.RouteNumber);
			viewHolder.title.setText(curItem.StopName);

			// Both buttons carry the row position, which the click listeners use to find the stop
			// and the download task uses to detect recycling.
			viewHolder.button_delete.setTag(position);
			viewHolder.button_delete.setOnClickListener(button_delete_click_event);

			viewHolder.button_schedules.setOnClickListener(button_view_schedules_event);
			viewHolder.button_schedules.setTag(position);
			// A recycled row drops the schedules it showed for another stop.
			viewHolder.text_schedules.setText("");
			viewHolder.progress_schedules.setVisibility(View.GONE);
			viewHolder.button_schedules.setVisibility(View.VISIBLE);
			
			// Train rows hide the route number and show the route's service name and colour in its
			// place.
			if (curItem.RouteType.equals("T")) {
				viewHolder.routeid.setVisibility(View.GONE);
				viewHolder.legend.setText(curItem.RouteName);

				if (curItem.RouteNumber != null) {
					TrainRoute cur_route = trainDataSource.getItem(curItem.RouteNumber);

					viewHolder.text_service_desc.setVisibility(View.VISIBLE);
					viewHolder.text_service_desc.setText(curItem.RouteNumber);

					// With no matching route, the legend stays RouteName and text_service_desc
					// keeps showing the route number.
					if (cur_route != null) {

						viewHolder.legend.setText(cur_route.Description);
	
						viewHolder.image_service_color.setBackgroundColor(Color.parseColor("#FF000000"));
						viewHolder.image_service_color.setBackgroundDrawable(new BitmapDrawable(Helper.GetCirle(cur_route.HexColor)));
						viewHolder.image_service_color.setVisibility(View.VISIBLE);
	
						// If light, show light
						if (cur_route.IsLightColor) {
							viewHolder.text_service_desc_light
									.setText(cur_route.ServiceName);
							viewHolder.text_service_desc_light
									.setTextColor(cur_route.HexColor);
	
							viewHolder.text_service_desc_light
									.setVisibility(View.VISIBLE);
							viewHolder.text_service_desc
									.setVisibility(View.GONE);
						} else {
							viewHolder.text_service_desc
									.setText(cur_route.ServiceName);
							viewHolder.text_service_desc
									.setTextColor(cur_route.HexColor);
							viewHolder.text_service_desc
									.setVisibility(View.VISIBLE);
							viewHolder.text_service_desc_light
									.setVisibility(View.GONE);
						}
					}
				}
			} else {
				// Non-train rows hide all train decorations that a recycled train row may have
				// left visible.
				viewHolder.text_service_desc.setVisibility(View.GONE);
				viewHolder.text_service_desc_light.setVisibility(View.GONE);
				viewHolder.image_service_color.setVisibility(View.GONE);
				viewHolder.routeid.setVisibility(View.VISIBLE);
				
				
				String legend = "";
				
				// The legend is the direction and route name when RouteDirection is set, otherwise
				// it is empty. For example, "Northbound" with "22" gives "Northbound 22".
				legend = (curItem.RouteDirection == null) ? "" : curItem.RouteDirection + " " + curItem.RouteName;				
				viewHolder.legend.setText(legend);
			}

		}

		return newView;
	}

	/**
	 * Runs on the task's background thread. Type "B" selects the bus URL and handler, and any
	 * other type the train ones. Each prediction adds a minute string and a comma, for example "3
	 * min,12 min,". An empty result becomes "No Schedules". An exception is printed and whatever
	 * text was built so far is returned.
	 */
	protected String getSchedules(String route, int stopId, String type) {

		String message = "";
		Log.i("FAV_SCH_type", ":" + type + ":");
		try {

			if (type.equals("B")) {
				String bus_url = AppSettings.GetBusPredictionUrl(route,
						stopId);

				XmlParser parser = new XmlParser();
				String xml = parser.getXmlFromRestUrl(bus_url);
				Log.i("FAV_SCH_BUS", type + " " + bus_url);

				// parse xml response

				if (xml != null) {
					SAXParserFactory factory = SAXParserFactory.newInstance();
					SAXParser saxParser = factory.newSAXParser();

					BusScheduleHandler myparser = new BusScheduleHandler();

					saxParser.parse(new InputSource(new StringReader(xml)), myparser);

					for (BusSchedule sch : myparser.getParsedItems()) {
						// Bus predictions are timed from each prediction's own creation time.
						message += GetMins(sch.CreationTime, sch.ScheduleTime) + ",";
					}

				}

			} else {

				String train_url = AppSettings.GetTrainPredictionUrl(route,
						stopId);

				XmlParser parser = new XmlParser();

				String xml = parser.getXmlFromRestUrl(train_url);

				Log.i("FAV_SCH_train", train_url);

				// parse xml response

				if (xml != null) {
					SAXParserFactory factory = SAXParserFactory.newInstance();
					SAXParser saxParser = factory.newSAXParser();

					TrainScheduleHandler myparser = new TrainScheduleHandler();
					saxParser.parse(new InputSource(new StringReader(xml)), myparser);

					for (TrainSchedule sch : myparser.getParsedItems()) {
						// Train predictions are all timed from the single response time read by
						// the handler.
						message += GetMins(myparser.serverResponseTime, sch.ScheduleTime) + ",";
					}

				}

			}

			if (message == "") {
				// No predictions
				message = "No Schedules";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return message;
	}

	/**
	 * Splits the gap into days, hours, minutes and seconds, then drops the days. 340000 ms is 0 h,
	 * 5 min, 40 s, which gives "6 min". 1 h 2 min 10 s gives "62 min". A gap of 20 s gives "1
	 * min", and zero or a negative gap gives an empty string.
	 */
	private String GetMins(Date creationTime, Date scheduleTime) {

		String min = "";
		long diffms = scheduleTime.getTime() - creationTime.getTime();

		int days = (int) (diffms / (1000 * 60 * 60 * 24));

		int hours = (int) ((diffms - (1000 * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
		int mins = (int) ((diffms - (1000 * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours))) / (1000 * 60);

		int seconds = (int) (diffms - (1000 * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours) - (1000 * 60 * mins)) / 1000;

		if (hours > 0 || mins > 0) {
			// Total minutes, rounded up when more than 30 seconds remain
			mins = (hours * 60) + mins + (((seconds > 30) ? 1 : 0));

			min = Integer.toString(mins) + " min";

		} else if (seconds > 0) {
			min = "1 min";
		}

		return min;
	}

	static class FavouriteStopViewHolder {
		TextView routeid;
		TextView title;
		TextView legend;
		ImageView button_delete;
		ImageView button_schedules;
		RelativeLayout layout_title;

		TextView text_service_desc;
		TextView text_service_desc_light;
		ImageView image_service_color;

		TextView text_schedules;
		ProgressBar progress_schedules;
	}

	/**
	 * Deletes the stop by UniqueKey from the database, removes it from the list, saves the whole
	 * remaining list to preferences and redraws. Any failure is only logged.
	 */
	private View.OnClickListener button_delete_click_event = new View.OnClickListener() {
		public void onClick(View v) {
			try {

				int fav_stop_position = (Integer) v.getTag();
				FavouriteStop cur_fav_stop = data.get(fav_stop_position);

				FavouriteStopDataSource d = new FavouriteStopDataSource(activity.getApplicationContext());
				d.open();
				d.deleteFavouriteStop(cur_fav_stop.UniqueKey);
				d.close();

				remove(cur_fav_stop);
				PreferenceManager.saveFavouriteStops(v.getContext(), data);
				notifyDataSetChanged();
			} catch (Exception ex) {
				Log.v(TAG_FAV_STOP_ADAPTER, "Error:" + ex.getMessage());
			}

		}
	};

	
	/**
	 * Expects three string parameters: the route number, the stop id and the route type.
	 */
	class ScheduleDownloaderTask extends AsyncTask<String, Integer, String> {
		private String url;
		private TextView textViewSchedules;
		private ImageView imageViewSchedules;
		private ProgressBar progressSchedules;
		private int adapterItemPosition;

		public ScheduleDownloaderTask(TextView textSchedules,
				ImageView imageRefresh, ProgressBar progress, int itemPosition) {
			this.textViewSchedules = textSchedules;
			this.imageViewSchedules = imageRefresh;
			this.progressSchedules = progress;
			this.adapterItemPosition = itemPosition;
		}

		@Override
		protected String doInBackground(String... params) {
			// The stop id travels as a string because AsyncTask parameters share one type, so it
			// is parsed back here.
			String schedulesResult = getSchedules(params[0], Integer.parseInt(params[1]), params[2]);

			return schedulesResult;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.i("FAV_POST", "RESULT="+result);
			// A cancelled task, or one whose row now shows another stop, leaves the row views
			// untouched.
			if (isCancelled() || !Integer.valueOf(adapterItemPosition).equals(imageViewSchedules.getTag())) {
				imageViewSchedules = null;
				textViewSchedules = null;
				progressSchedules = null;
			}

			if (textViewSchedules != null) {
				textViewSchedules.setText(result);
			}

			if (progressSchedules != null) {
				progressSchedules.setVisibility(View.GONE);
			}

			if (imageViewSchedules != null) {
				imageViewSchedules.setVisibility(View.VISIBLE);
			}
		}
	}
	

	/**
	 * The text and progress views are found through the button's direct parent, so all three must
	 * sit in the same parent layout.
	 */
	private View.OnClickListener button_view_schedules_event = new View.OnClickListener() {
		public void onClick(View v) {

			try {
				int fav_stop_position = (Integer) v.getTag();
				FavouriteStop cur_fav_stop = data.get(fav_stop_position);

				View adapter_row = (View) v.getParent();
				
				TextView text_schedules = (TextView) adapter_row.findViewById(R.id.text_schedules);
				ProgressBar progress_schedules = (ProgressBar) adapter_row.findViewById(R.id.progress_schedules);
				
				// The button stays hidden until onPostExecute shows it again, which blocks repeat
				// taps while a download runs.
				v.setVisibility(View.GONE);
				progress_schedules.setVisibility(View.VISIBLE);

				ScheduleDownloaderTask downloaderTask = new ScheduleDownloaderTask(text_schedules,
						(ImageView) v, progress_schedules,
						fav_stop_position);
				downloaderTask.execute(cur_fav_stop.RouteNumber, cur_fav_stop.StopId + "",	cur_fav_stop.RouteType);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

}
