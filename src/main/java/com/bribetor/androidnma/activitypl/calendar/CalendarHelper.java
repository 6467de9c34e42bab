/*
 * Holds static calendar state shared between screens: the delegate id, whether delegation is
 * allowed, a pending-change flag, the delegate user list and a per-month set of days that have
 * schedules, the last filled from CalendarClient.queryByMonthList.
 */
package com.bribetor.androidnma.activitypl.calendar;

import android.content.Context;
import android.util.Log;

import com.bribetor.androidnma.client.CalendarClient;
import com.bribetor.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 类描述：日历业务工具
 */
public class CalendarHelper {

	public static String AGENT_ID;
	
	public static Boolean CAN_AGENT=false;
	
	public static Boolean DATA_CHANGED=false;
	
	public static List agentUser = new ArrayList();
	
	public static Map<String,Set<Integer>> schedules = new HashMap<String,Set<Integer>>();
	
	private static final String LOGTAG = LogUtils.makeLogTag(CalendarHelper.class);
	
	 /**
     * 清除缓存
     */
	public static void clear(){
		// Resets everything except DATA_CHANGED; agentUser is emptied in place, so any list
		// sharing that instance empties too.
		AGENT_ID=null;
		CAN_AGENT=false;
		agentUser.clear();
		schedules.clear();
	}
	
	/**
	 * 统计月有效日程
	 * @param month
	 */
	public static void getSchedules(Context context,int year,int month){
		try{
			// The month is zero-padded for the query, e.g. month 3 becomes "03", but the key
			// stored below uses the unpadded "3".
			String currMonth = year+"-"+((month<10)?"0"+month:String.valueOf(month));
			Set<String> date = CalendarClient.queryByMonthList(currMonth);
			Set<Integer> data = new HashSet<Integer>();
			int day;
			for(String item:date){
				if(item.indexOf(currMonth)!=-1){
					// Characters 8 and 9 are the day digits when the item begins with the padded
					// month prefix and a dash; an item ending in "-05" adds 5.
					day = Integer.parseInt(item.substring(8, 10).replaceAll(" ", ""));
					data.add(day);
				}
			}
			schedules.put(year+"-"+month, data);
		}catch (Exception e) {
			e.printStackTrace();
			Log.e(LOGTAG, "查询日程月视图出错:"+e.getMessage());
		}
		
	}
}
