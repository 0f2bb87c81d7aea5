/*
 * Formats the current or a given time as compact digit strings, integers, or Chinese-labelled
 * text. It uses the default Calendar and time zone. getNowDate and getNowDateEx share static
 * SimpleDateFormat instances.
 */
package com.obtenia.base.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateUtils {
	/**
	 * Produces 14 digits: four for the year, then two each for month, day, hour, minute and
	 * second.
	 */
	public static final DateFormat AGO_FULL_DATE_FORMATTER = new SimpleDateFormat("yyyyMMddHHmmss");
	public static final DateFormat AGO_FULL_DATE_FORMATTER_EX = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	public static String getNowDate(){
    	return AGO_FULL_DATE_FORMATTER.format(Calendar.getInstance().getTime());
    }
    
	public static String getNowDateEx(){
    	return AGO_FULL_DATE_FORMATTER_EX.format(Calendar.getInstance().getTime());
    }
    
	public static long getNowTime(){
    	return Calendar.getInstance().getTime().getTime();
    }
	
	/**
	 * Builds year followed by a zero-padded month and day, so month 3 and day 7 append "03" and
	 * "07". The eight-digit result fits in an int. A time of zero or less returns 0.
	 */
	public static int getCalendarByInt(long tm){
		int time = 0;
		
		if(tm > 0){
		       Calendar calDate = Calendar.getInstance();    
			   calDate.setTimeInMillis(tm);    
			   
			   int year = calDate.get(Calendar.YEAR);//年    
			   int month = calDate.get(Calendar.MONTH)+1;//月    
			   int day = calDate.get(Calendar.DAY_OF_MONTH);//日    
			   
			   String str = Integer.toString(year);
				if (month < 10) {
					str += "0" + month;
				} else {
					str += month;
				}
				if (day < 10) {
					str += "0" + day;
				} else {
					str += day;
				}
			   time = Integer.parseInt(str);
		}
		
		return time;

	}
	
	public static String getCalendarByStr(long tm){
		String time = "";
		
		if(tm > 0){
		       Calendar calDate = Calendar.getInstance();    
			   calDate.setTimeInMillis(tm);    
			   
			   int year = calDate.get(Calendar.YEAR);//年    
			   int month = calDate.get(Calendar.MONTH)+1;//月    
			   int day = calDate.get(Calendar.DAY_OF_MONTH);//日    
			   int hour = calDate.get(Calendar.HOUR_OF_DAY);//小时
			   int minute = calDate.get(Calendar.MINUTE);//分钟
			   // Hour and minute are not padded, so five past nine shows "9:5"; two spaces
			   // separate the date from the time.
			   time = year+"年"+month+"月"+day+"日  "+hour+":"+minute;
		}
		
		return time;
	
	}

   public static String getCalendar() {
   		Calendar c = Calendar.getInstance();
    	//获取年份
   		int mYear = c.get(Calendar.YEAR);
    	//获取月份，0表示1月份
   		int mMonth = c.get(Calendar.MONTH) + 1;
   		//获取日份
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		//获取小时
		int mHour = c.get(Calendar.HOUR_OF_DAY);
		//获取分钟
		int mMinute = c.get(Calendar.MINUTE);

		// Hour and minute are read above but only the date part is returned.
		String str = mYear+"年"+mMonth+"月"+mDay+"日";
		
		return str;

   }
   
   public static String getWeek() {
  
		Calendar c = Calendar.getInstance();
	    int mWeek = c.get(Calendar.DAY_OF_WEEK);
		String str = "";
		
	    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; any other value leaves "".
	    switch(mWeek)
		{
		case 1:		
			str = "星期日";
			break;
		case 2:		
			str = "星期一";
			break;
		case 3:		
			str = "星期二";
			break;
		case 4:		
			str = "星期三";
			break;
		case 5:		
			str = "星期四";
			break;
		case 6:		
			str = "星期五";
			break;
		case 7:		
			str = "星期六";
			break;
		
		}
		return str;
   }
	
}
