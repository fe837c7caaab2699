/*
 * Editor for an event's start and end. It holds both as epoch milliseconds in startMillis and
 * endMillis, shows each as a date text and a time text, and tells a listener when one of those
 * texts or delete is tapped. The listener picks a value and reports it back through
 * onStartDateSet, onStartTimeSet, onEndDateSet or onEndTimeSet. Each of these changes one part,
 * keeps the rest, and moves the other end by an hour if start would pass end. One Calendar is
 * reused as scratch by every setter.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.material.widget.Switch;

import java.util.Calendar;
import java.util.Date;

import app.util.AppUtils;

public class ItemComposeEvent extends RelativeLayout {
	public TextView startDateText = null;
	public TextView startTimeText = null;
	public TextView endDateText = null;
	public TextView endTimeText = null;
	public Switch allDaySwitch;
	public Switch attendeeSwitch;
	public Button deleteButton;
	
	/**
	 * Epoch milliseconds behind the texts; each setter updates a field together with its texts.
	 */
	public long startMillis;
	public long endMillis;
	
	/**
	 * Scratch calendar shared by all setters; its state matters only within a single call.
	 */
	private Calendar calendar = Calendar.getInstance();
	
	private ComposeCalendarListener composeCalendarListener = null;
	
	/**
	 * One listener for every tappable child, dispatching on view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			
			if(id == R.id.layout_all_day) {
				// Toggles the switch by hand and also sets the time texts directly, so the result
				// does not depend on the switch's change listener.
				boolean checked = !allDaySwitch.isChecked();
				allDaySwitch.setChecked(checked);
				startTimeText.setEnabled(!checked);
				endTimeText.setEnabled(!checked);
			}
			else if(id == R.id.event_date_start_text) {
				if(null != composeCalendarListener) {
					composeCalendarListener.onStartDateClick(ItemComposeEvent.this);
				}
			}
			else if(id == R.id.event_time_start_text) {
				if(null != composeCalendarListener) {
					composeCalendarListener.onStartTimeClick(ItemComposeEvent.this);
				}
			}
			else if(id == R.id.event_date_end_text) {
				if(null != composeCalendarListener) {
					composeCalendarListener.onEndDateClick(ItemComposeEvent.this);
				}
			}
			else if(id == R.id.event_time_end_text) {
				if(null != composeCalendarListener) {
					composeCalendarListener.onEndTimeClick(ItemComposeEvent.this);
				}
			}
			else if(id == R.id.btn_attach_delete) {
				if(null != composeCalendarListener) {
					composeCalendarListener.onDeleteClick(ItemComposeEvent.this);
				}
			}
		}
	};
	
	public ItemComposeEvent(Context context, AttributeSet attr) {
		super(context, attr);
		
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		allDaySwitch = (Switch)ViewFinder.findChildView(this, R.id.all_day_switch);
		
		allDaySwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(Switch buttonView, boolean isChecked) {
				startTimeText.setEnabled(!isChecked);
				endTimeText.setEnabled(!isChecked);
			}
		});
		
		allDaySwitch.setChecked(false);
		
		startDateText = (TextView)ViewFinder.findChildView(this, R.id.event_date_start_text);
		startTimeText = (TextView)ViewFinder.findChildView(this, R.id.event_time_start_text);
		endDateText = (TextView)ViewFinder.findChildView(this, R.id.event_date_end_text);
		endTimeText = (TextView)ViewFinder.findChildView(this, R.id.event_time_end_text);
		
		Context context = getContext();
		
		// Defaults to now until one hour from now, for example 09:30 to 10:30; adding to HOUR also
		// rolls the date forward past midnight.
		Date start = new Date();
		calendar.setTime(start);
		calendar.add(Calendar.HOUR, 1);
		Date end = calendar.getTime();
		
		startMillis = start.getTime();
		endMillis = end.getTime();
		
		startDateText.setText(AppUtils.formatDate(context, start));
		startTimeText.setText(AppUtils.formatTime(context, start));
		endDateText.setText(AppUtils.formatDate(context, end));
		endTimeText.setText(AppUtils.formatTime(context, end));
		
		startDateText.setOnClickListener(clickListener);
		startTimeText.setOnClickListener(clickListener);
		endDateText.setOnClickListener(clickListener);
		endTimeText.setOnClickListener(clickListener);
		
		ViewFinder.findChildView(this, R.id.layout_all_day).setOnClickListener(clickListener);
		
		// Attendee controls start hidden and unchecked; nothing in this class shows them again.
		ViewFinder.findChildView(this, R.id.attendee_layout).setVisibility(View.GONE);
		
		attendeeSwitch = (Switch)ViewFinder.findChildView(this, R.id.attendee_switch);
		attendeeSwitch.setChecked(false);
		
		deleteButton = (Button)ViewFinder.findChildView(this, R.id.btn_attach_delete);
		deleteButton.setOnClickListener(clickListener);
		
	}
	
	
	private void updateStartText(Context context, Date date) {
		startMillis = date.getTime();
		startDateText.setText(AppUtils.formatDate(context, date));
		startTimeText.setText(AppUtils.formatTime(context, date));
	}
	
	private void updateEndText(Context context, Date date) {
		endMillis = date.getTime();
		endDateText.setText(AppUtils.formatDate(context, date));
		endTimeText.setText(AppUtils.formatTime(context, date));
	}
	
	public void setAllDayChecked(boolean checked) {
		allDaySwitch.setChecked(checked);
		startTimeText.setEnabled(!checked);
		endTimeText.setEnabled(!checked);
	}
	
	/**
	 * Unlike the picker callbacks, this does not compare against endMillis, so a start later than
	 * the end is kept as given.
	 */
	public void setStartDateTime(long startTime) {
		
		Context context = getContext();
		startMillis = startTime;
		
		calendar.setTimeInMillis(startMillis);
		Date date = calendar.getTime();
		
		startDateText.setText(AppUtils.formatDate(context, date));
		startTimeText.setText(AppUtils.formatTime(context, date));
	}
	
	public void setEndDateTime(long endTime) {
		
		Context context = getContext();
		endMillis = endTime;
		
		calendar.setTimeInMillis(endMillis);
		Date date = calendar.getTime();
		
		endDateText.setText(AppUtils.formatDate(context, date));
		endTimeText.setText(AppUtils.formatTime(context, date));
	}
	
	public void setOnComposeCalenderListener(ComposeCalendarListener listener) {
		composeCalendarListener = listener;
	}
	
	public boolean isAllDay() {
		return allDaySwitch.isChecked();
	}
	
	/**
	 * month goes straight into Calendar.MONTH, so it is zero-based (0 is January), the way Android
	 * date pickers report it. The time of day is kept from the old start. Example: start day 5 at
	 * 10:00, end day 5 at 11:00. Choosing day 6 makes the start day 6 at 10:00, which is after the
	 * end, so the end becomes day 6 at 11:00.
	 */
	public void onStartDateSet(int year, int month, int day) {
		Context context = getContext();
		Date date;
		
		calendar.setTimeInMillis(startMillis);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		
		date = calendar.getTime();
		startDateText.setText(AppUtils.formatDate(context, date));
		
		startMillis = date.getTime();
		
		// The calendar still holds the new start, so adding one hour to it gives the new end.
		if(startMillis > endMillis) {
			calendar.add(Calendar.HOUR, 1);
			updateEndText(context, calendar.getTime());
		}
	}
	
	/**
	 * The date is kept; only the hour (0 to 23) and minute change, and seconds stay as they were.
	 */
	public void onStartTimeSet(int hour, int minute) {
		Context context = getContext();
		Date date;
		
		calendar.setTimeInMillis(startMillis);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		
		date = calendar.getTime();
		startTimeText.setText(AppUtils.formatTime(context, date));
		
		startMillis = date.getTime();

		if(startMillis > endMillis) {
			calendar.add(Calendar.HOUR, 1);
			updateEndText(context, calendar.getTime());
		}
	}
	
	/**
	 * Mirror of onStartDateSet: if the new end falls before the start, the start moves to one hour
	 * before the new end.
	 */
	public void onEndDateSet(int year, int month, int day) {
		Context context = getContext();
		Date date;
		
		calendar.setTimeInMillis(endMillis);
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		
		date = calendar.getTime();
		
		endDateText.setText(AppUtils.formatDate(context, date));
		
		endMillis = date.getTime();
		
		if(startMillis > endMillis) {
			calendar.add(Calendar.HOUR, -1);
			updateStartText(context, calendar.getTime());
		}
	}
	
	/**
	 * Example: start 14:00, end 15:00 on the same day. Setting the end to 13:00 puts the start
	 * after the end, so the start becomes 12:00.
	 */
	public void onEndTimeSet(int hour, int minute) {
		Context context = getContext();
		Date date;
		
		calendar.setTimeInMillis(endMillis);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		
		date = calendar.getTime();
		endTimeText.setText(AppUtils.formatTime(context, date));

		endMillis = date.getTime();
		
		if(startMillis > endMillis) {
			calendar.add(Calendar.HOUR, -1);
			updateStartText(context, calendar.getTime());
		}
	}
	
	/**
	 * Reports taps only; the implementer picks values and passes them back through the matching
	 * on…Set method.
	 */
	public interface ComposeCalendarListener {
		void onDeleteClick(ItemComposeEvent item);
		void onEndDateClick(ItemComposeEvent item);
		void onEndTimeClick(ItemComposeEvent item);
		void onStartTimeClick(ItemComposeEvent item);
		void onStartDateClick(ItemComposeEvent item);
	}
}
