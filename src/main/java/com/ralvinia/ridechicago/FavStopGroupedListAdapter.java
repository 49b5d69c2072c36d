/*
 * Backs an expandable list of favourite stop groups, where each FavouriteStopGroup's StopList
 * supplies the child rows. groupStatus mirrors which groups are open, so getGroupView can pick the
 * arrow icon. A stop marked with setMoveCopyItem moves into whichever group the user next expands
 * or collapses; the move is saved to the database, then the lists are re-sorted and redrawn.
 * Delete buttons on rows and headers ask for confirmation, remove the item from the database and
 * from memory, and re-save the flattened stops through PreferenceManager. The schedule button
 * packs a group's stops into an Intent for GroupScheduleExpandableActivity.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvinia.ridechicago.FavouriteStop.SortParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FavStopGroupedListAdapter extends BaseExpandableListAdapter 
{
	private Activity activity;
	/**
	 * Static, so each new adapter replaces the inflater used by every instance.
	 */
	private static LayoutInflater inflater = null;
	private ExpandableListView list;
	private String TAG_FAV_STOP_ADAPTER = "TAG_FAV_STOP_ADAPTER";
	private ArrayList<FavouriteStopGroup> data;
	private TrainRouteDataSource TrainDataSource;
	/**
	 * One entry per group position: 1 when expanded, 0 when collapsed; setData and
	 * add(FavouriteStopGroup) keep its length tied to data.
	 */
	private int[] groupStatus;
	/**
	 * -1 in both selected fields means no stop is waiting to be moved.
	 */
	private int selectedChildItem = -1;
	private int selectedGroupItem = -1;

	public FavStopGroupedListAdapter(Activity activity, ExpandableListView list, ArrayList<FavouriteStopGroup> data) 
	{
		this.activity = activity;
		this.list=list;
		this.data = data;
		inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.TrainDataSource = new TrainRouteDataSource();
		// Sized to the initial groups so expand and collapse events can index it by group
		// position.
		this.groupStatus = new int[data.size()];
		setListEvent();
	}
	
	/**
	 * Only records the stop; the move itself happens in moveFavoriteStop on the next expand or
	 * collapse event.
	 */
	public void setMoveCopyItem(int GroupID, int ChildID) 
	{
		this.selectedChildItem = ChildID;
		this.selectedGroupItem = GroupID;
	}
	
	private void setListEvent()
	{
		// Both listeners update the arrow state and then complete any pending move, so tapping a
		// group header is how the destination group is chosen.
		list.setOnGroupExpandListener(new OnGroupExpandListener() 
		{
			@Override
			public void onGroupExpand(int groupPosition) 
			{
				groupStatus[groupPosition] = 1;
				moveFavoriteStop(groupPosition);
			}
		});
		list.setOnGroupCollapseListener(new OnGroupCollapseListener() 
		{
			@Override
			public void onGroupCollapse(int groupPosition) 
			{
				groupStatus[groupPosition] = 0;
				moveFavoriteStop(groupPosition);
			}
		});
	}

	/**
	 * Does nothing unless a stop was marked; the child is fetched before removal because positions
	 * shift once it leaves its old group.
	 */
	private void moveFavoriteStop(int newGroupPosition) 
	{
		if (selectedChildItem != -1)
		{
			try 
			{
				FavouriteStopDataSource FavDataSource = new FavouriteStopDataSource(list.getContext());
				FavDataSource.open();
				FavouriteStop childItem = data.get(selectedGroupItem).StopList.get(selectedChildItem);
				// A duplicate means a stop with the same route number (ignoring case) and stop id
				// is already in the target group; the stop then stays where it is and a toast
				// explains why.
				if (!isItemExistsInGroup(newGroupPosition, childItem)) 
				{
					remove(selectedGroupItem, childItem);
					// The GroupID comes from the target group before the stop is added and
					// persisted, so memory and database record the same group.
					childItem.GroupID = data.get(newGroupPosition).GroupID;
					add(newGroupPosition, childItem);
					FavDataSource.moveFavoriteStop(childItem.UniqueKey, childItem.GroupID);
					FavDataSource.close();
				}
				else
				{
					FavDataSource.close();
					Toast toast = Toast.makeText(activity.getApplicationContext(), "Couldn't move. Selected stop already exists in the group ", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();
				}
				// Runs after either branch, so the view is refreshed even when the move is
				// refused.
				sortData();
				notifyDataSetChanged();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			// Cleared after success, refusal or exception, so one mark triggers at most one move
			// attempt.
			selectedChildItem = -1;
			selectedGroupItem = -1;
		}
	}

	public void expandAllGroups()
	{
		for(int i=0; i<getGroupCount();i++)
		{
			list.expandGroup(i);
			groupStatus[i] = 1;
		}
	}
	
	public void collapseAllGroups()
	{
		for(int i=0; i<getGroupCount();i++)
		{
			list.collapseGroup(i);
			groupStatus[i] = 0;
		}
	}
	
	/**
	 * Allocating a fresh status array marks every group collapsed; nothing is redrawn here, so
	 * callers must notify the list themselves.
	 */
	public void setData(ArrayList<FavouriteStopGroup> data) 
	{
		this.data = data;
		this.groupStatus = new int[data.size()];
	}
	
	/**
	 * Groups go in their own natural order, then each group's stops by route type, route number
	 * and stop name, all ascending; any exception is swallowed, so callers never see a sort
	 * failure.
	 */
	public void sortData()
	{
		try
		{
			Collections.sort(data);
			for (FavouriteStopGroup item : data) 
			{
				Comparator<FavouriteStop> comp = FavouriteStop.getComparator(SortParameter.RouteType_ASCENDING, SortParameter.RouteNumber_ASCENDING, SortParameter.StopName_ASCENDING);
				Collections.sort(item.StopList, comp);
			}
		}
		catch (Exception ex)
		{
			
		}
	}

	@Override
	public FavouriteStop getChild(int groupPosition, int childPosition) 
	{
		return data.get(groupPosition).StopList.get(childPosition);
	}

	/**
	 * Every child reports id 0; hasStableIds returns false, so the list does not treat these ids
	 * as stable.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) 
	{
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) 
	{
		View vi = convertView;
		final FavouriteStopViewHolder holder;
		// Rows are recycled: a new row caches its views in a FavouriteStopViewHolder tag, and a
		// recycled row reuses that holder.
		if(convertView == null)
		{
			vi = inflater.inflate(R.layout.fav_stop_row, null);
			holder = new FavouriteStopViewHolder();
			holder.text_service_desc = (TextView) vi.findViewById(R.id.text_service_desc);
			holder.text_service_desc_light = (TextView) vi.findViewById(R.id.text_service_desc_light);
			holder.image_service_color = (ImageView) vi.findViewById(R.id.image_service_color);
			holder.routeid = (TextView) vi.findViewById(R.id.routeid);
			holder.title = (TextView) vi.findViewById(R.id.title);
			holder.legend = (TextView) vi.findViewById(R.id.legend);
			holder.legend_route = (TextView) vi.findViewById(R.id.legend_route);
			holder.button_delete = (ImageView) vi.findViewById(R.id.button_delete);
			vi.setTag(holder);
		}
		else 
		{
			holder = (FavouriteStopViewHolder) vi.getTag();
		}
		FavouriteStop item = new FavouriteStop();
		item = getChild(groupPosition, childPosition);
		if (item != null)
		{
			holder.routeid.setText(item.RouteNumber);
			holder.title.setText(item.StopName);
			// The tag "group,child" (for example "2,5") is what button_delete_click_event splits
			// to find the stop to delete.
			holder.button_delete.setTag(groupPosition+","+childPosition);
			holder.button_delete.setOnClickListener(button_delete_click_event);
			// Train stops ("T") hide the route badge and show a colour circle and service name
			// from TrainRouteDataSource; every other type shows the route number badge.
			if (item.RouteType.equals("T"))
			{
				holder.routeid.setVisibility(View.GONE);
				holder.legend.setText(item.RouteName);
				if (item.RouteNumber !=null)
				{
					TrainRoute route = this.TrainDataSource.getItem(item.RouteNumber);
					holder.text_service_desc.setVisibility(View.VISIBLE);
					holder.text_service_desc.setText(item.RouteNumber);
					if (route != null)
					{
						holder.legend.setText("");
						holder.legend_route.setText(route.Description);
						holder.image_service_color.setBackgroundColor(Color.parseColor("#FF000000"));
						holder.image_service_color.setBackgroundDrawable(new BitmapDrawable(Helper.GetCirle(route.HexColor)));
						holder.image_service_color.setVisibility (View.VISIBLE);
						// Light-coloured routes use the separate light text view, and the other
						// view is hidden so only one service label shows.
						if(route.IsLightColor)
						{
							holder.text_service_desc_light.setText(route.ServiceName);
							holder.text_service_desc_light.setTextColor(route.HexColor);
							holder.text_service_desc_light.setVisibility (View.VISIBLE);
							holder.text_service_desc.setVisibility (View.GONE);
						}
						else
						{
							holder.text_service_desc.setText(route.ServiceName);
							holder.text_service_desc.setTextColor(route.HexColor);
							holder.text_service_desc.setVisibility (View.VISIBLE);
							holder.text_service_desc_light.setVisibility (View.GONE);
						}
					}
				}
			}
			else
			{
				holder.text_service_desc.setVisibility (View.GONE);
				holder.text_service_desc_light.setVisibility(View.GONE);
				holder.image_service_color.setVisibility (View.GONE);
				holder.routeid.setVisibility (View.VISIBLE);
				// "P" stops get a green badge and all others a blue one; the legend reads like
				// "Northbound / " followed by the route name, with a null part shown as blank.
				if (item.RouteType.equals("P"))
					holder.routeid.setBackgroundResource(R.drawable.gradient_green_round);
				else
					holder.routeid.setBackgroundResource(R.drawable.gradient_blue_round);
				if (item.RouteDirection == null)
					holder.legend.setText("");
				else
					holder.legend.setText(item.RouteDirection + " / ");
				if (item.RouteName == null)
					holder.legend_route.setText("");
				else
					holder.legend_route.setText(item.RouteName);
			}
		}
		return vi;
	}

	static class FavouriteStopViewHolder 
	{
		TextView text_service_desc;
		TextView text_service_desc_light;
		ImageView image_service_color;
		TextView title;
		TextView routeid;
		TextView legend;
		TextView legend_route;
		ImageView button_delete;
	}

	public void remove(int groupPosition)
	{
		 data.remove(groupPosition);
	}
	
	public void remove(int groupPosition, FavouriteStop item)
	{
		 data.get(groupPosition).StopList.remove(item);
	}

	public void add(int groupPosition, FavouriteStop item)
	{
		 data.get(groupPosition).StopList.add(item);
	}
	
	public boolean isItemExistsInGroup(int groupPosition, FavouriteStop forItem)
	{
		for(FavouriteStop item : data.get(groupPosition).StopList)
		{
			if (item.RouteNumber.equalsIgnoreCase(forItem.RouteNumber) && forItem.StopId == item.StopId)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Keeps groupStatus the same length as data, via Helper.resizeArray.
	 */
	public void add(FavouriteStopGroup item)
	{
		 data.add(item);
		 this.groupStatus = Helper.resizeArray(groupStatus, data.size());
	}

	/**
	 * Null data, or a group with a null StopList, counts as no children, which also gives the
	 * header the blank arrow.
	 */
	@Override
	public int getChildrenCount(int groupPosition) 
	{
		if(data == null || data.get(groupPosition).StopList == null)
		{
			return 0;
		}
		return data.get(groupPosition).StopList.size();
	}

	@Override
	public FavouriteStopGroup getGroup(int groupPosition) 
	{
		if(data == null)
			return null;
		else
			return data.get(groupPosition);
	}
	
	@Override
	public int getGroupCount() 
	{
		if(data == null)
		{
			return 0;
		}
		else
		{
			return data.size();
		}
	}

	@Override
	public long getGroupId(int groupPosition) 
	{
		return groupPosition;
	}
	
	/**
	 * Flattens every group's stops in group order; the delete paths use it to re-save the whole
	 * favourite list.
	 */
	public ArrayList<FavouriteStop> getAllChildItems()
	{
		ArrayList<FavouriteStop> AllItems = new ArrayList<FavouriteStop>();
		for (FavouriteStopGroup group : data) 
		{
			if (group.StopList.size()>0)
				AllItems.addAll(group.StopList);
		}
		return AllItems;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent)
	{
		GroupHolder holder;
		View vi = convertView;
		if (vi==null)
		{
			vi = inflater.inflate(R.layout.fav_stop_group_header, null);
			holder = new GroupHolder();
			holder.arrow = (ImageView) vi.findViewById(R.id.image_arrow);
			holder.schedule = (ImageView) vi.findViewById(R.id.button_schedule);
			holder.delete = (ImageView) vi.findViewById(R.id.button_delete);
			holder.title = (TextView) vi.findViewById(R.id.group_title);
			vi.setTag(holder);
		}
		else
		{
			holder = (GroupHolder) vi.getTag();
		}

		// Groups without stops show a transparent image instead of an arrow; others show a down
		// arrow when collapsed and an up arrow when expanded.
		if (getChildrenCount(groupPosition) == 0)
		{
			holder.arrow.setImageResource(R.drawable.button_transparent);
		}
		else
		{
			if (groupStatus[groupPosition] == 0)
				holder.arrow.setImageResource(R.drawable.ic_arrow_down_transparent);
			else
				holder.arrow.setImageResource(R.drawable.ic_arrow_up_transparent);
		}
		holder.title.setText(data.get(groupPosition).GroupName);
		// Header buttons carry the group position as their tag, which the delete and schedule
		// listeners read back.
		holder.delete.setTag(groupPosition);
		holder.delete.setOnClickListener(button_delete_group_click_event);
		holder.schedule.setTag(groupPosition);
		holder.schedule.setOnClickListener(button_schedule_onclick);
		return vi;
	}

	@Override
	public boolean hasStableIds() 
	{
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) 
	{
		return true;
	}

	/**
	 * Asks for confirmation before deleting; the positions come from the tag set when the row was
	 * last drawn.
	 */
	private OnClickListener button_delete_click_event = new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			try
			{
				final String value = v.getTag().toString();
				// The dialog is built on the activity's grandparent; if the activity has no
				// parent, the resulting exception is logged and no dialog appears.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity.getParent().getParent());
				alertDialog.setTitle("Delete Favorite!");
				alertDialog.setMessage("Are you sure you want to delete?");
				alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						String[] values = value.split(",");
						int groupId = Integer.parseInt(values[0]);
						int childId = Integer.parseInt(values[1]);
						deleteFavorite(groupId, childId);
					}
				});
				alertDialog.setNegativeButton("NO",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});
				alertDialog.show();
			}
			catch(Exception ex)
			{
				Log.v(TAG_FAV_STOP_ADAPTER, "Error:"+ex.getMessage());
			}
		}
	};
	
	/**
	 * Same confirmation flow for a whole group, with the group position parsed from the tag.
	 */
	private OnClickListener button_delete_group_click_event = new OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			try
			{
				final int groupId = Integer.parseInt(v.getTag().toString());
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity.getParent().getParent());
				alertDialog.setTitle("Delete Favorite Group!");
				alertDialog.setMessage("Are you sure you want to delete?");
				alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						deleteFavoriteGroup(groupId);
					}
				});
				alertDialog.setNegativeButton("NO",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});
				alertDialog.show();
			}
			catch(Exception ex)
			{
				Log.v(TAG_FAV_STOP_ADAPTER, "Error:"+ex.getMessage());
			}
		}
	};

	/**
	 * Splits the group's stops by type: train stops become "stopId,route;" pairs, and bus stops
	 * become two comma-separated lists joined by ";". Nothing starts if the group is empty.
	 */
	private OnClickListener button_schedule_onclick = new OnClickListener() 
	{
		@Override
		public void onClick(View view) 
		{
			FavouriteStopGroup group = data.get(Integer.parseInt(view.getTag().toString()));
			try
			{
				boolean flagT = false, flagB = false;
				String selectedBusStopIds = "";
				String selectedBusRouteIds = "";
				String selectedTrainStops = "";
				
				int busCount = 0;
				ArrayList<Integer> trainStops = new ArrayList<Integer>();
				ArrayList<String> trainRoutes = new ArrayList<String>();
				
				ArrayList<String> busStops = new ArrayList<String>();
				ArrayList<String> busRoutes = new ArrayList<String>();
				
				if(group.StopList != null && group.StopList.size()>0)
				{
					for (FavouriteStop stop : group.StopList) 
					{
						if (stop.RouteType.equals("T"))
						{
							// A stop already listed is merged only when the new entry's route is
							// "All", which overwrites the earlier route; otherwise it is added
							// again. For example, stop 30001 on Red and then on All gives one pair
							// with route All.
							int index = trainStops.indexOf(stop.StopId);
							if (index > -1 && stop.RouteNumber.equalsIgnoreCase("All")){
								trainRoutes.set(index, "All");
							}
							else
							{
								trainStops.add(stop.StopId);
								trainRoutes.add(stop.RouteNumber);
							}
							flagT = true;
						}
						else if (stop.RouteType.equals("B"))
						{
							// Only the first 10 bus stops in list order are sent; later ones are
							// skipped without notice.
							if (busCount < 10)
							{
								selectedBusStopIds+=stop.StopId+",";
								selectedBusRouteIds+=stop.RouteNumber+",";
								flagB = true;
								busCount++;
							}
						}
					}
					Intent intent = new Intent(activity.getParent(), GroupScheduleExpandableActivity.class);
					if(flagB) 
						intent.putExtra("ASSET_GROUP_BUS_STOPS", selectedBusRouteIds+";"+selectedBusStopIds);
					if (flagT){
						for(int i=0;i<trainStops.size();i++)
						{
							// Each pair is appended as stop id, comma, route, semicolon, for
							// example "30001,All;".
							selectedTrainStops+=String.format("%1s,%2s;","" + String.valueOf(trainStops.get(i)), trainRoutes.get(i));
						}
						intent.putExtra("ASSET_GROUP_TRAIN_STOPS", selectedTrainStops);
					}
					intent.putExtra("ASSET_GROUP_ID", group.GroupID);
					intent.putExtra("ASSET_GROUP_NAME", group.GroupName);
					// The parent must be a TabGroupActivity, and the schedule screen is started as
					// its child; a failed cast is caught and logged.
					TabGroupActivity parentActivity = (TabGroupActivity)activity.getParent() ;
					parentActivity.startChildActivity("GroupBusScheduleActivity", intent);
				}
			}
			catch (Exception ex)
			{
				Log.v(TAG_FAV_STOP_ADAPTER, "Error: "+ex.getMessage());
			}
		}
	};

	
	class GroupHolder
	{
		TextView title;
		ImageView arrow;
		ImageView schedule;
		ImageView delete;
	}
	
	/**
	 * Deletes from the database by UniqueKey, then drops the stop from memory, re-saves the
	 * remaining stops and redraws; any failure is only logged.
	 */
	private void deleteFavorite(int groupId, int childId)
	{
		try
		{
			FavouriteStop item = getChild(groupId, childId);
			FavouriteStopDataSource FavDataSource = new FavouriteStopDataSource(this.activity.getApplicationContext());
			FavDataSource.open();
			FavDataSource.deleteFavouriteStop(item.UniqueKey);
			FavDataSource.close();
			remove(groupId, item);
			PreferenceManager.saveFavouriteStops(this.activity.getApplicationContext(), getAllChildItems());
			notifyDataSetChanged();
		}
		catch (Exception ex)
		{
			Log.v(TAG_FAV_STOP_ADAPTER, "Error:"+ex.getMessage());
		}
	}
	
	/**
	 * Deletes the group record by its GroupID, then removes the group from data and re-saves the
	 * stops of the remaining groups.
	 */
	private void deleteFavoriteGroup(int groupId)
	{
		try
		{
			FavouriteStopDataSource FavDataSource = new FavouriteStopDataSource(this.activity.getApplicationContext());
			FavDataSource.open();
			FavDataSource.deleteFavouriteStopGroup(data.get(groupId).GroupID);
			FavDataSource.close();
			remove(groupId);
			PreferenceManager.saveFavouriteStops(this.activity, getAllChildItems());
			notifyDataSetChanged();
			Toast.makeText(this.activity, "Group deleted", Toast.LENGTH_LONG).show();
		}
		catch (Exception ex)
		{
			Log.v(TAG_FAV_STOP_ADAPTER, "Error:"+ex.getMessage());
		}
	}
}
