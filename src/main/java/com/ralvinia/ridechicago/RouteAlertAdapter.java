/*
 * Backs the alerts ListView by binding each RouteAlert to a recycled row that shows its headline,
 * a formatted event period and its short description. setItems swaps in the whole list, so callers
 * must notify the adapter afterward for the view to refresh.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class RouteAlertAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Static and reassigned by every constructor, so all adapters share the inflater from the most
	 * recently created activity.
	 */
	private static LayoutInflater inflater = null;
	private ArrayList<RouteAlert> data;

	public RouteAlertAdapter(Activity activity) {
		this.activity = activity;
		this.data = new ArrayList<RouteAlert>();
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ArrayList<RouteAlert> getAllItems() {
		return this.data;
	}

	public void setItems(ArrayList<RouteAlert> items) {
		this.data = items;
	}

	@Override
	public int getCount() {
		// setItems may store null, so the count and item lookups treat a null list as empty.
		return data == null ? 0 : data.size();
	}

	@Override
	public RouteAlert getItem(int position) {
		return data == null ? null : data.get(position);
	}

	public void add(RouteAlert item) {
		this.data.add(item);
	}

	public void clear() {
		this.data = new ArrayList<RouteAlert>();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		RouteAlertViewHolder holder;
		// A recycled row already carries its holder in the tag, which avoids repeated findViewById
		// lookups.
		if (view == null) {
			view = inflater.inflate(R.layout.route_alert_row, null);
			holder = new RouteAlertViewHolder();
			holder.text_title = (TextView) view.findViewById(R.id.text_title);
			holder.text_event_duration = (TextView) view
					.findViewById(R.id.text_event_duration);
			holder.text_description = (TextView) view
					.findViewById(R.id.text_description);
			view.setTag(holder);
		} else
			holder = (RouteAlertViewHolder) view.getTag();

		RouteAlert item = getItem(position);
		if (item != null) {
			try {
				holder.text_title.setText(item.Headline);

				if (item.EventStart != null && !item.EventStart.equals("")) {
					Date date_start = Helper
							.ParseUnknownFormatDate(item.EventStart);
					String duration = "";
					// A start value shorter than 11 characters is treated as date-only and shown
					// with the weekday name; a longer value is shown with a time of day.
					if (item.EventStart.length() < 11)
						duration = Helper.GetDateString(date_start,
								"EEEE, MMM dd yyyy");
					else
						duration = Helper.GetDateString(date_start,
								"MMM dd yyyy hh:mm a");

					// The end value follows the same length rule. With no end, a TBD value of "1"
					// appends " to TBD"; otherwise only the start is shown.
					if (item.EventEnd != null && !item.EventEnd.equals("")) {
						Date date_end = Helper
								.ParseUnknownFormatDate(item.EventEnd);

						if (item.EventEnd.length() < 11)
							duration += " to "
									+ Helper.GetDateString(date_end,
											"EEEE, MMM dd yyyy");
						else
							duration += " to "
									+ Helper.GetDateString(date_end,
											"MMM dd yyyy hh:mm a");
					} else if (item.TBD != null && item.TBD.equals("1"))
						duration += " to TBD";
					holder.text_event_duration.setText(duration);
				}

				holder.text_description.setText(item.ShortDescription);

			} catch (Exception ex) {
				// A parse or format error only prints the trace, so the row keeps whatever fields
				// were set before the failure.
				ex.printStackTrace();
			}
		}
		return view;
	}

	static class RouteAlertViewHolder {
		TextView text_title;
		TextView text_event_duration;
		TextView text_description;
	}
}
