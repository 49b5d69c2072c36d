/*
 * Groups schedule rows under a name, id and type, and orders groups by name ignoring case, for
 * example "blue" before "Red".
 */
package com.ralvinia.ridechicago;

import java.util.ArrayList;

public class GroupScheduleList implements Comparable<GroupScheduleList> {
	public String GroupName;
	public int GroupID;
	public String GroupType;
	public ArrayList<GroupSchedule> ScheduleList;

	@Override
	public int compareTo(GroupScheduleList o) {
		return GroupName.compareToIgnoreCase(o.GroupName);
	}
}
