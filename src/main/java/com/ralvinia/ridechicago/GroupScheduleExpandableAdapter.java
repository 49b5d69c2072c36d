/*
 * Feeds an ExpandableListView with arrival predictions grouped under headers, where each group
 * holds a list of GroupSchedule rows. Callers load groups through setData or the add methods and
 * call setResponseTime before rows are drawn, because each row's countdown is measured from that
 * time. generateGroupNames rebuilds the groups either per stop or as one "All Stops" group, then
 * sorts each group's rows. The groupStatus array, kept in step with the list's expand and collapse
 * listeners, tells getGroupView which arrow to show.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class GroupScheduleExpandableAdapter extends BaseExpandableListAdapter {

	/**
	 * Used for the inflater and display density, both read once in init.
	 */
	private Activity activity;
	private ArrayList<GroupScheduleList> data;
	/**
	 * Static, so every adapter instance shares it and each init overwrites it with the inflater of
	 * the newest activity.
	 */
	private static LayoutInflater inflater = null;
	private ExpandableListView list;
	private float density;
	/**
	 * One entry per group: 1 means expanded and 0 means collapsed. It stays null until setData,
	 * add or generateGroupNames sizes it, so no group may be drawn or expanded before one of them
	 * runs.
	 */
	private int[] groupStatus;
	/**
	 * Holds the latest server time seen; child rows subtract it from each ScheduleTime to get
	 * minutes away.
	 */
	public Date serverResponseTime = null;
	private boolean isDisplayStationName = false;
	/**
	 * Both default to -1 and are set together by setMoveCopyItem.
	 */
	private int selectedChildItem = -1;
	private int selectedGroupItem = -1;

	public GroupScheduleExpandableAdapter(Activity a,
			ExpandableListView expendableList) {
		init(a, expendableList, false);
	}

	public GroupScheduleExpandableAdapter(Activity a,
			ExpandableListView expendableList, boolean isDisplayStationName) {
		init(a, expendableList, isDisplayStationName);
	}

	private void init(Activity a, ExpandableListView expendableList,
			boolean displayStationName) {
		activity = a;
		list = expendableList;
		data = new ArrayList<GroupScheduleList>();
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		density = activity.getApplicationContext().getResources()
				.getDisplayMetrics().density;
		// The listeners index groupStatus by position, so the array must match the group count
		// before the user expands or collapses anything.
		setListEvent();
		isDisplayStationName = displayStationName;
	}

	public void setMoveCopyItem(int groupPos, int childPos) {
		selectedChildItem = childPos;
		selectedGroupItem = groupPos;
	}

	/**
	 * Keeps only the newest time. If 10:05 is stored and 10:03 arrives, 10:05 stays; a later 10:07
	 * replaces it.
	 */
	public void setResponseTime(Date responseTime) {
		if (serverResponseTime == null) {
			serverResponseTime = responseTime;
		} else {
			if (serverResponseTime.before(responseTime)) {
				serverResponseTime = responseTime;
			}
		}

	}

	/**
	 * Mirrors the list's own expand and collapse events into groupStatus, so the arrow drawn by
	 * getGroupView matches the real state.
	 */
	private void setListEvent() {

		list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				groupStatus[groupPosition] = 1;
			}
		});
		list.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
				groupStatus[groupPosition] = 0;
			}
		});

	}

	static class GroupHolder {
		ImageView arrow;
		TextView title;
		TextView type;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded,
			View convertView, final ViewGroup parent) {

		GroupHolder holder;

		// Views are inflated once and then recycled; the holder stored in the tag saves repeated
		// findViewById lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.group_schedule_header, null);
			holder = new GroupHolder();
			holder.arrow = (ImageView) convertView.findViewById(R.id.image_arrow);
			holder.title = (TextView) convertView.findViewById(R.id.group_title);
			holder.type = (TextView) convertView.findViewById(R.id.group_type);
			convertView.setTag(holder);

		} else {
			holder = (GroupHolder) convertView.getTag();
		}

		if (groupStatus[groupPosition] == 0) {
			holder.arrow.setImageResource(R.drawable.ic_arrow_down_transparent);
		} else {
			holder.arrow.setImageResource(R.drawable.ic_arrow_up_transparent);
		}

		// A position past the end of data shows "UNKNOWN" instead of reading out of range.
		if (data.size() > groupPosition) {
			GroupScheduleList group = (GroupScheduleList) data.get(groupPosition);
			holder.title.setText(group.GroupName);
		} else {
			holder.title.setText("UNKNOWN");
		}

		return convertView;
	}

	// Get child view
	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			final boolean isLastChild, View convertView, final ViewGroup parent) {

		// Null when groupPosition is beyond data, in which case the recycled view is returned
		// unchanged.
		final GroupSchedule item = getChild(groupPosition, childPosition);
		ScheduleViewHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.group_schedule_row, null);
			holder = new ScheduleViewHolder();
			holder.layout_top_title = (TextView) convertView
					.findViewById(R.id.layout_top_title);
			holder.left_layout_title = (TextView) convertView
					.findViewById(R.id.left_layout_title);
			holder.left_layout_legend = (TextView) convertView
					.findViewById(R.id.left_layout_legend);
			holder.center_layout_title = (TextView) convertView
					.findViewById(R.id.center_layout_title);
			holder.center_layout_legend1 = (TextView) convertView
					.findViewById(R.id.center_layout_legend1);
			holder.center_layout_legend3 = (TextView) convertView
					.findViewById(R.id.center_layout_legend3);
			holder.right_layout_timeaway = (TextView) convertView
					.findViewById(R.id.right_layout_timeaway);
			holder.right_layout_timeunit = (TextView) convertView
					.findViewById(R.id.right_layout_timeunit);
			holder.right_layout_timearrival = (TextView) convertView
					.findViewById(R.id.right_layout_timearrival);
			holder.text_service_desc = (TextView) convertView
					.findViewById(R.id.text_service_desc);
			holder.text_service_desc_light = (TextView) convertView
					.findViewById(R.id.text_service_desc_light);
			holder.image_service_color = (ImageView) convertView
					.findViewById(R.id.image_service_color);
			holder.text_stop_desc = (TextView) convertView
					.findViewById(R.id.text_stop_desc);
			holder.text_stop_destination = (TextView) convertView
					.findViewById(R.id.text_stop_destination);
			holder.layout_bottom_bus = (RelativeLayout) convertView
					.findViewById(R.id.layout_bottom);
			holder.layout_bottom_train = (RelativeLayout) convertView
					.findViewById(R.id.layout_bottom_train);
			holder.text_stop_legend = (TextView) convertView
					.findViewById(R.id.text_stop_legend);
			convertView.setTag(holder);
		} else {
			holder = (ScheduleViewHolder) convertView.getTag();

		}

		if (item != null) {
			// "B" rows fill the bus layout. Every other route type is treated as a train and
			// looked up in TrainRouteDataSource by RouteNumber.
			if (item.RouteType.equals("B")) {

				holder.layout_bottom_bus.setVisibility(View.VISIBLE);
				holder.layout_bottom_train.setVisibility(View.GONE);
				holder.left_layout_title.setText(item.RouteNumber);
				holder.left_layout_legend.setText("");
				holder.center_layout_title.setText(item.RouteDestination);
				holder.center_layout_legend1.setText(item.RouteDirection + " to ");
				// For example, vehicle 1234 at 150 feet while delayed shows "#1234 is 200 feets
				// away (Delayed)".
				holder.center_layout_legend3.setText("#"
						+ Integer.toString(item.VehicleId)
						+ " "
						+ Helper.GetDistanceToTavel(item.DistanceToTravel)
						+ ((item.IsDelayed) ? " (Delayed)" : ""));
			} else {

				// Get train route info
				TrainRouteDataSource trainDataSource = new TrainRouteDataSource();
				TrainRoute route = trainDataSource.getItem(item.RouteNumber);

				holder.layout_bottom_bus.setVisibility(View.GONE);
				holder.layout_bottom_train.setVisibility(View.VISIBLE);

				if (route != null) {
					holder.image_service_color.setBackgroundColor(Color
							.parseColor("#FF000000"));
					holder.image_service_color
							.setBackgroundDrawable(new BitmapDrawable(Helper.GetCirle(route.HexColor)));

					// Light route colours go in text_service_desc_light and all others in
					// text_service_desc; only one of the two is visible.
					if (route.IsLightColor) {
						holder.text_service_desc_light.setText(route.ServiceName);
						holder.text_service_desc_light.setTextColor(route.HexColor);
						holder.text_service_desc_light.setVisibility(View.VISIBLE);
						holder.text_service_desc.setVisibility(View.GONE);
					} else {
						holder.text_service_desc.setText(route.ServiceName);
						holder.text_service_desc.setTextColor(route.HexColor);
						holder.text_service_desc.setVisibility(View.VISIBLE);
						holder.text_service_desc_light.setVisibility(View.GONE);
					}

				}

				holder.text_stop_destination.setText(item.RouteDestination);
				holder.text_stop_desc.setText(item.StopNameDescription);
				holder.text_stop_legend.setText((item.IsDelayed) ? "Delayed" : "");

			}

			if (isDisplayStationName) {
				holder.layout_top_title.setVisibility(View.VISIBLE);
				holder.layout_top_title.setText(item.StopName);
			} else {
				holder.layout_top_title.setVisibility(View.GONE);
				holder.layout_top_title.setText("");
			}

			holder.right_layout_timearrival.setText(Helper.GetTimeString(item.ScheduleTime));

			// The value is split into days, hours, minutes and seconds. Whole days are not added
			// back into the minute count shown below.
			long difference = item.ScheduleTime.getTime() - serverResponseTime.getTime();
			int days = (int) (difference / (1000 * 60 * 60 * 24));
			int hours = (int) ((difference - (1000 * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
			int min = (int) (difference - (1000 * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours)) / (1000 * 60);
			int sec = (int) (difference - (1000 * 60 * 60 * 24 * days)
					- (1000 * 60 * 60 * hours) - (1000 * 60 * min)) / (1000);

			// Rounds up when more than 30 seconds remain. For 340000 ms: hours 0, min 5, sec 40,
			// so the row shows 6 min. A total of exactly 1 also replaces the clock time with
			// "Approaching".
			if (hours > 0 || min > 0) {
				min = (hours * 60) + min + ((sec > 30) ? 1 : 0);
				holder.right_layout_timeaway.setText(Integer.toString(min));
				holder.right_layout_timeunit.setText("min");
				if (min == 1) {
					holder.right_layout_timearrival.setText("Approaching");
				}
			} else if (sec > 0) {
				holder.right_layout_timeaway.setText("1");
				holder.right_layout_timeunit.setText("min");
				holder.right_layout_timearrival.setText("Approaching");
			} else {
				// Past or equal times leave the countdown blank and keep the clock time set above.
				holder.right_layout_timeaway.setText("");
				holder.right_layout_timeunit.setText("");
			}

		}

		return convertView;
	}

	static class ScheduleViewHolder {
		TextView layout_top_title;
		TextView left_layout_title;
		TextView left_layout_legend;
		TextView center_layout_title;
		TextView center_layout_legend1;
		TextView center_layout_legend3;
		TextView right_layout_timeaway;
		TextView right_layout_timeunit;
		TextView right_layout_timearrival;
		TextView text_stop_desc;
		TextView text_stop_destination;
		TextView text_service_desc;
		TextView text_service_desc_light;
		TextView text_stop_legend;
		ImageView image_service_color;
		LinearLayout layout_top;
		RelativeLayout layout_bottom_bus;
		RelativeLayout layout_bottom_train;
	}

	/**
	 * Orders groups by GroupName, ignoring case, through GroupScheduleList.compareTo.
	 */
	public void sortGroups() {
		if (getGroupCount() > 1) {
			Collections.sort(data);
		}
	}

	/**
	 * Keeps the caller's list itself and resets every group to collapsed.
	 */
	public void setData(ArrayList<GroupScheduleList> values) {
		data = values;
		groupStatus = new int[values.size()];
	}

	public void expandAllGroups() {
		for (int i = 0; i < getGroupCount(); i++) {
			list.expandGroup(i);
			groupStatus[i] = 1;
		}
	}

	public void collapseAllGroups() {
		for (int i = 0; i < getGroupCount(); i++) {
			list.collapseGroup(i);
			groupStatus[i] = 0;
		}
	}

	public void clear() {
		data.clear();
	}

	/**
	 * Both methods address the group by list position, not by GroupID.
	 */
	public void remove(int groupPosition, GroupSchedule item) {
		data.get(groupPosition).ScheduleList.remove(item);
	}

	public void add(int groupPosition, GroupSchedule item) {
		data.get(groupPosition).ScheduleList.add(item);
	}

	/**
	 * A match needs a group whose GroupID equals groupID and, inside it, a row whose StopId also
	 * equals groupID and whose VehicleId equals vehicleID.
	 */
	public boolean isVehicleExists(int groupID, int vehicleID) {

		boolean isExists = false;

		for (GroupScheduleList s : data) {
			if (s.GroupID == groupID) {

				for (GroupSchedule g : s.ScheduleList) {
					if (g.StopId == groupID && g.VehicleId == vehicleID) {
						isExists = true;
						break;
					}
				}
			}
		}

		return isExists;
	}

	/**
	 * Finds the group by GroupID with a linear scan, creating it at the end of data when none
	 * matches.
	 */
	public void add(int groupID, String groupName, GroupSchedule item) {
		int groupPos = -1;
		int counter = 0;

		for (GroupScheduleList s : data) {
			if (s.GroupID == groupID) {
				groupPos = counter;
				break;
			}
			counter++;
		}

		// Case:- New Group
		if (groupPos == -1) {
			GroupScheduleList newGroup = new GroupScheduleList();
			newGroup.GroupID = groupID;
			newGroup.GroupName = groupName;
			// The stop id decides the group type: for example, 12000 gives "B" and 30500 gives
			// "T".
			if (item.StopId < 30000) {
				newGroup.GroupType = "B";
			} else {
				newGroup.GroupType = "T";
			}
			data.add(newGroup);
			groupPos = data.size() - 1;
			data.get(groupPos).ScheduleList = new ArrayList<GroupSchedule>();
			// Recreated at the new group count, so every group then reads as collapsed.
			groupStatus = new int[groupPos + 1];
		}
		// Add item to existing
		data.get(groupPos).ScheduleList.add(item);

	}

	/**
	 * Rebuilds data from the current rows. By stop, each StopId becomes a group and train stop
	 * names get the trimmed platform description appended. Otherwise all rows merge into one
	 * expanded group, and the station name is then shown on each row.
	 */
	public void generateGroupNames(boolean isGroupByStop) {

		isDisplayStationName = (!isGroupByStop);

		// The old groups are only read here; add() fills the fresh data list.
		ArrayList<GroupScheduleList> dataOld = data;
		data = new ArrayList<GroupScheduleList>();

		if (isGroupByStop) {

			for (GroupScheduleList s : dataOld) {
				for (GroupSchedule g : s.ScheduleList) {
					if (g.RouteType.equals("B")) {
						add(g.StopId, g.StopName, g);
					} else {
						add(g.StopId, g.StopName + "-"
								+ Helper.GetTrimmedStopName(g.StopNameDescription), g);
					}
				}
			}
			int size = getGroupCount();

			// Resizes only when the count changed, which keeps the existing expand states
			// otherwise.
			if (groupStatus == null || size != groupStatus.length) {
				groupStatus = new int[getGroupCount()];
			}
		} else {

			// An empty or null old list leaves data empty, with no "All Stops" group.
			if (dataOld != null && dataOld.size() > 0) {
				GroupScheduleList listNew = new GroupScheduleList();
				listNew.GroupID = 1;
				listNew.GroupName = "All Stops";
				listNew.ScheduleList = new ArrayList<GroupSchedule>();

				for (GroupScheduleList s : dataOld) {

					if (s.ScheduleList.size() > 0) {
						listNew.ScheduleList.addAll(s.ScheduleList);
					}
				}

				data.add(listNew);
				int size = getGroupCount();
				if (size == 0) {
					groupStatus = new int[1];
				}
				groupStatus[0] = 1;
				list.expandGroup(0);
			}
		}

		// Both branches end with each group's rows in GroupSchedule's natural order.
		sort();
	}

	public void sort() {
		for (GroupScheduleList s : data) {
			if (s.ScheduleList.size() > 0) {
				Collections.sort(s.ScheduleList);
			}
		}
	}

	@Override
	public GroupSchedule getChild(int groupPosition, int childPosition) {
		return (data.size() > groupPosition) ? data.get(groupPosition).ScheduleList
				.get(childPosition) : null;
	}

	/**
	 * All children share id 0 and group ids are positions, which is why hasStableIds reports
	 * false.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return (data == null || data.get(groupPosition).ScheduleList == null) ? 0
				: data.get(groupPosition).ScheduleList.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return (data == null) ? null : data.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return (data == null) ? 0 : data.size();
	}

	/**
	 * Adds up the rows across every group; null data gives 0.
	 */
	public int getTotalChildrenCount() {
		int size = 0;
		if (data != null) {
			for (GroupScheduleList s : data) {
				size += s.ScheduleList.size();
			}
		}
		return size;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private View.OnClickListener button_schedule_onclick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Toast.makeText(v.getContext(), "Refresh Button Clicked",
					Toast.LENGTH_SHORT).show();
		}
	};

}
