/*
 * Lays out one month as a Sunday-first grid of day cells and marks each day by the status of the
 * tasks that fall on it. refreshDays stores the month's tasks and builds days, the cell labels
 * with leading blanks, and must run before the grid is drawn. getView also reads the string given
 * to setSelectedDate, so that string must be set first.
 */
package com.torvario.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvario.app.R;
import com.torvario.beans.Task;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarAdapter extends BaseAdapter {
	static final int FIRST_DAY_OF_WEEK = 0;

	private Context mContext;

	private Calendar month,selectedDate;
	public String[] days;
	public String[] daysStatus;

	/**
	 * The clone is taken before the passed calendar is moved to day 1, so selectedDate keeps the
	 * original day while month, which is the caller's own object, now points at the first.
	 */
	public CalendarAdapter(Context c, Calendar monthCalendar) 
	{
		month = monthCalendar;
		selectedDate = (Calendar) monthCalendar.clone();
		mContext = c;
		month.set(Calendar.DAY_OF_MONTH, 1);
	}

	public void setSelectedDate(String date) 
	{
		tempSelectedDate	= date;
	}
	
	@Override
	public int getCount() {
		return (days!= null)?days.length:0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
		if (convertView == null) 
		{
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.calendar_item, null);
		}
		
		TextView dayView = (TextView) v.findViewById(R.id.date);
		ImageView statusImg=(ImageView)v.findViewById(R.id.task_status_iv);
		dayView.setText(days[position]);
		
		
		// Day and month are zero-padded, so the cell "7" in month index 2 builds "07-03-" plus the
		// year. Task dates and the selected date are compared against this string.
		String date = days[position];
		if(date.length()==1)
			date = "0"+date;
	
		String monthStr = ""+(month.get(Calendar.MONTH)+1);
		if(monthStr.length()==1)
			monthStr = "0"+monthStr;
		
		
		//checking no. of tasks submitted on dates 
		int count=0;
		int totalCount=0;
		for(int i=0;i<tasks.size();i++)
		{
			Task task = tasks.get(i);
			if(task.getTaskSelectionDate().equals(date+"-"+monthStr+"-"+month.get(Calendar.YEAR)))
			{
				totalCount++;
				
				if(task.getStatus().equals("Task_Status_Pending"))
				{
					count++;
				}
			}
		}
		
		// If every task is pending the day gets the blue marker, if none is pending green, and for
		// a mix yellow, each with white text. Days without tasks only get black text.
		if(count==totalCount && totalCount!=0)
		{
			statusImg.setVisibility(View.VISIBLE);
			statusImg.setImageResource(R.drawable.blue_status);
			
			dayView.setTextColor(Color.WHITE);
		}
		else
			if(count==0 && totalCount!=0)
			{
				statusImg.setVisibility(View.VISIBLE);
				statusImg.setImageResource(R.drawable.green_status);
				
				dayView.setTextColor(Color.WHITE);
			}
			else
				if(totalCount!=0)
				{
					statusImg.setVisibility(View.VISIBLE);
					statusImg.setImageResource(R.drawable.yellow_status);
					
					dayView.setTextColor(Color.WHITE);
				}
				else
				{
					dayView.setTextColor(Color.BLACK);
				}
		
		
		
		
		
		//highlight the selected date
		if(tempSelectedDate.equals(date+"-"+monthStr+"-"+month.get(Calendar.YEAR)))
			v.setBackgroundResource(R.drawable.cal_item);
		else
			v.setBackgroundResource(R.drawable.unselected);
		
		
		if(days[position].equals(""))
		{
			dayView.setClickable(false);
			dayView.setFocusable(false);
		}
		else
		{
			// A non-blank cell matching selectedDate's day, month and year gets the current-day
			// background, overriding the selection highlight.
			if (month.get(Calendar.YEAR)== selectedDate.get(Calendar.YEAR) && month.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH) && days[position].equals(""+selectedDate.get(Calendar.DAY_OF_MONTH)))
				v.setBackgroundResource(R.drawable.current_day_bg);
		}
		
		
		// Each cell is fixed at 27 dp tall, converted to pixels for the screen density.
		int heightInPixel=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 27, mContext.getResources().getDisplayMetrics());
		int widthInPixel=AbsListView.LayoutParams.MATCH_PARENT;
		
		AbsListView.LayoutParams param=new AbsListView.LayoutParams(widthInPixel,heightInPixel);
		v.setLayoutParams(param);
		
		return v;
	}	

	private String tempSelectedDate;
	private ArrayList<Task> tasks;
	
	/**
	 * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so firstDay-1 blank cells come before
	 * day 1. A 31-day month starting on a Wednesday (4) gets 34 cells, with "1" at index 3 and
	 * "31" at index 33.
	 */
	public void refreshDays(ArrayList<Task>	currentMonthsTasks) 
	{
		
		tasks=currentMonthsTasks;
		
		int lastDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		int firstDay = month.get(Calendar.DAY_OF_WEEK);
		
		if(firstDay==Calendar.SUNDAY)
			days = new String[lastDay+FIRST_DAY_OF_WEEK];
		else
			days = new String[lastDay+firstDay-1];

		int j=FIRST_DAY_OF_WEEK;

		// blank cells before the first day of the month
		if(firstDay>1)
		{
			// Blanks indices 0 to firstDay-1. The fill loop starts at j-1, so index firstDay-1 is
			// then overwritten with "1".
			for(j=0;j<firstDay+FIRST_DAY_OF_WEEK;j++)
			{
				days[j]="";
			}
		}
		else
		{
			for(j=0;j<FIRST_DAY_OF_WEEK;j++)
			{
				days[j]="";
			}
			// A month starting on Sunday needs no blanks; j=1 makes the fill loop start at index
			// 0.
			j=FIRST_DAY_OF_WEEK+1;
		}
		int dayNumber=1;
		for(int i=j-1;i<days.length;i++)
		{
			days[i]=""+dayNumber;
			dayNumber++;
		}
		
	}
	
	
	/**
	 * Counts the pending tasks of a day. An empty list counts as all pending and yields
	 * "task_status_blue".
	 */
	String getDayStatus(ArrayList<Task> daystasks)
	{
		int count=0;
		
		for(int i=0;i<daystasks.size();i++)
		{
			Task task=daystasks.get(i);
			if(task.getStatus().equals("Task_Status_Pending"))
				count++;
		}
		
		if(count==daystasks.size())
			return "task_status_blue";
		else
			if(count==0)
				return "task_status_green";
			else
				return "task_status_orange";
	}
	
}
