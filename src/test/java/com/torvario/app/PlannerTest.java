/*
 * Tests the care-plan calendar: adding tasks to a picked day, with or without a reminder, and the
 * alarms reminders schedule. It also covers the status mark the month grid draws on each day,
 * deleting a task together with its alarm, and moving between months. Helpers find a day's cell by
 * its date text, read which drawable the cell's status icon was built from, read the month title,
 * and fill in the add-task form through the date and time picker dialogs. Expected dates are built
 * from the current date with Calendar and SimpleDateFormat, so the checks follow whatever month
 * the test runs in.
 */
package com.torvario.app;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baasbox.android.BaasDocument;
import com.torvario.services.NotifyService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlannerTest extends AppTest {
	/** The calendar cell of the given day of the month shown. */
	static View day(View plan, int day) {
		GridView grid = (GridView) plan.findViewById(R.id.calender_grid);
		// Builds each cell fresh from the adapter and returns the first one whose date text is the
		// day number.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			if (text(cell, R.id.date).equals("" + day))
				return cell;
		}
		// Throws rather than returning null, so a missing day fails with its number in the
		// message.
		throw new AssertionError("no cell for day " + day);
	}

	static int status(View plan, int day) {
		ImageView iv = (ImageView) day(plan, day).findViewById(R.id.task_status_iv);
		// Returns the resource id the status drawable was created from, or 0 when the icon is
		// hidden. So 0 means the day shows no mark.
		return iv.getVisibility() == View.VISIBLE ? shadowOf(iv.getDrawable()).getCreatedFromResId() : 0;
	}

	static String title(View plan) {
		// The month title has an id from the alertdialogpro library's resources, not the app's own
		// R.
		return text(plan, com.alertdialogpro.R.id.title);
	}

	/** Adds a task named name to the day open, with a reminder picked for the day of picked at hour:minute. */
	static void addTaskWithReminder(View plan, String name, Calendar picked, int hour, int minute) {
		type(plan, R.id.task_name_et, name);
		// The clock icon brings up the reminder fields. Each picker is then taken as the latest
		// dialog, set, and confirmed with its positive button.
		click(plan, R.id.clock_iv);
		click(plan, R.id.date_et);
		DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		datePicker.updateDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
		datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The date field must then show the picked day in full, as weekday, short month, two-digit
		// day and year.
		assertEquals(new SimpleDateFormat("EEEE, MMM dd, yyyy").format(picked.getTime()), text(plan, R.id.date_et));
		click(plan, R.id.time_et);
		TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		timePicker.updateTime(hour, minute);
		timePicker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		click(plan, R.id.add_task_iv);
	}

	@Test
	public void addsTasksWithRemindersThatFireMarksThemAndDeletesOne() throws Exception {
		MenuAct menu = signUp("Ann", "ann@hair.test", "secret1");
		click(menu.findViewById(android.R.id.content), R.id.menu_careplan_tv);
		View plan = shown(menu, R.id.frame_container).getView();
		assertTrue(plan.findViewById(R.id.empty_ll).isShown());

		// a task on the 5th of next month, with a reminder picked for the 12th of the month after, at 09:30
		Calendar day = Calendar.getInstance();
		// Day 5 is set before the month is added, so the date exists in every month and the add
		// never clamps it.
		day.set(Calendar.DAY_OF_MONTH, 5);
		day.add(Calendar.MONTH, 1);
		click(plan, R.id.next);
		assertEquals(new SimpleDateFormat("MMMM yyyy").format(day.getTime()).toUpperCase(), title(plan));
		((GridView) plan.findViewById(R.id.calender_grid)).performItemClick(day(plan, 5), 0, 0);
		idle();
		// The reminder is on the 12th of the month after the task's own month, so the stored
		// reminder date differs from the selection date.
		Calendar picked = (Calendar) day.clone();
		picked.set(Calendar.DAY_OF_MONTH, 12);
		picked.add(Calendar.MONTH, 1);
		addTaskWithReminder(plan, "Deep conditioning", picked, 9, 30);

		String reminderDate = new SimpleDateFormat("dd-MM-yyyy").format(picked.getTime());
		BaasDocument task = docs("Tasks", null).get(0);
		assertEquals("Deep conditioning", task.getString("Task_Title"));
		assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(day.getTime()), task.getString("Task_Selection_Date"));
		assertEquals(reminderDate, task.getString("Task_Reminder_Date"));
		assertEquals("09:30", task.getString("Task_Reminder_Time"));
		assertEquals("Task_Status_Pending", task.getString("Task_Status"));
		// The toast and the stored reminder both use dd-MM-yyyy. The time 09:30 is shown in the
		// toast as "09:30 AM".
		assertEquals("New task created, reminder set for " + reminderDate + " at 09:30 AM", toast());

		// the alarm is set for the picked day and time
		AlarmManager am = (AlarmManager) menu.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		// The alarm time is the reminder's date and time in local time, parsed back from the same
		// strings the task stored.
		assertEquals(new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(reminderDate + " 09:30").getTime(), alarm.getTriggerAtMs());

		// the row and the calendar's mark: pending is blue
		LinearLayout rows = (LinearLayout) plan.findViewById(R.id.tasks_list);
		assertEquals(1, rows.getChildCount());
		assertEquals("Deep conditioning", text(rows.getChildAt(0), R.id.today_task_tv));
		// Day 5 has only pending tasks, which shows the blue mark. All done shows green, and a mix
		// shows yellow, as the second test checks.
		assertEquals(R.drawable.blue_status, status(plan, 5));

		// done, then pending again
		click(rows.getChildAt(0), R.id.today_task_iv);
		assertEquals("Task_Status_Done", docs("Tasks", null).get(0).getString("Task_Status"));
		assertTrue(rows.getChildAt(0).findViewById(R.id.today_task_iv).isSelected());
		assertEquals(R.drawable.green_status, status(plan, 5));
		click(rows.getChildAt(0), R.id.today_task_tv);
		assertEquals("Task_Status_Pending", docs("Tasks", null).get(0).getString("Task_Status"));
		assertEquals(R.drawable.blue_status, status(plan, 5));

		// the reminder panel closes as its animation is drawn; then a second task with its own reminder, at 18:45
		Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 2; i++, later())
			plan.draw(frame);
		assertEquals(View.GONE, plan.findViewById(R.id.reminder_ll).getVisibility());
		// The second task reuses the same reminder day at 18:45, giving two scheduled alarms.
		addTaskWithReminder(plan, "Scalp massage oil", picked, 18, 45);
		assertEquals(2, shadowOf(am).getScheduledAlarms().size());

		// when the first alarm fires, NotifyService shows its own task
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		Robolectric.buildService(NotifyService.class, fired).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Deep conditioning", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// delete the first: its document and its alarm go, the second's stay
		int first = text(rows.getChildAt(0), R.id.today_task_tv).equals("Deep conditioning") ? 0 : 1;
		click(rows.getChildAt(first), R.id.delete_iv);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Scalp massage oil", docs("Tasks", null).get(0).getString("Task_Title"));
		assertEquals(1, rows.getChildCount());
		List<ShadowAlarmManager.ScheduledAlarm> left = shadowOf(am).getScheduledAlarms();
		assertEquals(1, left.size());
		// Only the 18:45 alarm is left, so the delete cancelled the first task's alarm alone.
		assertEquals(new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(reminderDate + " 18:45").getTime(), left.get(0).getTriggerAtMs());
	}

	@Test
	public void movesBetweenMonthsAndMarksOnlyTheMonthsDaysWithTasks() {
		MenuAct menu = signUp("Ann", "ann@hair.test", "secret1");
		click(menu.findViewById(android.R.id.content), R.id.menu_careplan_tv);
		View plan = shown(menu, R.id.frame_container).getView();
		Calendar shownMonth = Calendar.getInstance();
		// Day 1 is set before any month moves, so adding or subtracting months never rolls over a
		// short month.
		shownMonth.set(Calendar.DAY_OF_MONTH, 1);
		SimpleDateFormat title = new SimpleDateFormat("MMMM yyyy");

		// two tasks on the 20th of next month, one done: a mixed (yellow) mark there only
		click(plan, R.id.next);
		shownMonth.add(Calendar.MONTH, 1);
		assertEquals(title.format(shownMonth.getTime()).toUpperCase(), title(plan));
		GridView grid = (GridView) plan.findViewById(R.id.calender_grid);
		grid.performItemClick(day(plan, 20), 0, 0);
		idle();
		// The list header shows the selected day as dd-MM-yyyy, with the day fixed at 20.
		assertEquals("Your schedule for " + new SimpleDateFormat("20-MM-yyyy").format(shownMonth.getTime()),
				text(plan, R.id.list_header_tv));
		for (String name : new String[] { "Trim", "Oil treatment" }) {
			// No clock icon is tapped, so these tasks get no reminder. That is why the toast is
			// the plain task-created one and no alarm is scheduled.
			type(plan, R.id.task_name_et, name);
			click(plan, R.id.add_task_iv);
			assertEquals(menu.getString(R.string.toast_task_created), toast());
		}
		LinearLayout rows = (LinearLayout) plan.findViewById(R.id.tasks_list);
		assertEquals(2, rows.getChildCount());
		// Marking the second task done leaves one pending and one done task. Day 20 gets the
		// yellow mark, and day 19 gets none.
		click(rows.getChildAt(1), R.id.today_task_iv);
		assertEquals(R.drawable.yellow_status, status(plan, 20));
		assertEquals(0, status(plan, 19));
		assertEquals(0, shadowOf((AlarmManager) menu.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

		// back two months (across a year's end in December and January): no marks there
		click(plan, R.id.previous);
		click(plan, R.id.previous);
		shownMonth.add(Calendar.MONTH, -2);
		assertEquals(title.format(shownMonth.getTime()).toUpperCase(), title(plan));
		assertEquals(0, status(plan, 20));
		// The last grid cell must be the shown month's last day (28, 29, 30 or 31 from
		// getActualMaximum), so the grid ends on that month.
		assertEquals(shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH) + "",
				text(grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid), R.id.date));
	}
}
