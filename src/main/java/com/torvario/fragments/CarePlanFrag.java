/*
 * Shows a month calendar of care-plan tasks stored as "Tasks" documents on a BaasBox backend. It
 * lists the tasks of one selected day and lets the user add tasks, toggle them done or pending,
 * and delete them. initViews wires the views and calls getAllTasks, whose callback rebuilds the
 * task lists, the day's rows through getCurrentDayTasks and the calendar through refreshCalendar.
 * Every successful add, status change and delete calls getAllTasks again, so the screen is always
 * redrawn from the server copy. A task with a reminder gets an alarm through ScheduleClient, which
 * is bound in onCreateView and unbound in onStop. When the arguments carry "other_profile" with an
 * "email", that user's tasks are shown read-only.
 */
package com.torvario.fragments;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasQuery;
import com.baasbox.android.BaasResult;
import com.baasbox.android.Grant;
import com.baasbox.android.RequestToken;
import com.baasbox.android.SaveMode;
import com.google.android.gms.analytics.HitBuilders;
import com.torvario.adapters.CalendarAdapter;
import com.torvario.app.ExpandableHeightGridView;
import com.torvario.app.MenuAct;
import com.torvario.app.R;
import com.torvario.beans.Task;
import com.torvario.customprogressbar.CircleProgressDialog;
import com.torvario.services.NotifyService;
import com.torvario.services.ScheduleClient;
import com.torvario.sharedpreference.SharedPreferenceWriter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Serves as the click listener for the handle, clock, date, time and add views, and as the grid's
 * item listener for taps on calendar days.
 */
public class CarePlanFrag extends TrackedFragment implements OnClickListener,
		OnItemClickListener, OnDateChangedListener {

	/**
	 * Kept across onCreateView calls, so the inflated layout and the state of its views are reused
	 * when the fragment's view is recreated.
	 */
	private View rootView;
	FragmentActivity act;
	FragmentManager manager;
	FragmentTransaction transaction;
	/**
	 * All tasks fetched for authorName, in server order; getCurrentDayTasks filters this list by
	 * selectedDate.
	 */
	ArrayList<Task> tasksList;
	/**
	 * Tasks of selectedDate, in the same order as the rows in tasksLv.
	 */
	ArrayList<Task> currentDaysTasksList;
	/**
	 * Tasks whose Task_Selection_Month equals the displayed month; handed to the calendar adapter
	 * in refreshCalendar.
	 */
	ArrayList<Task> monthsTasksList;
	CircleProgressDialog pDialog;
	ImageView selectedCurrentTaskIv;
	/**
	 * Documents of selectedDate in the same relative order as currentDaysTasksList, so a row's
	 * tag, which is its position in that list, indexes the matching document here.
	 */
	ArrayList<BaasDocument> currentDaysDocsList;
	ArrayList<BaasDocument> tasksDocsList;

	/**
	 * Month shown by the grid; the previous and next arrows move it, and getAllTasks filters the
	 * month's tasks by it.
	 */
	Calendar month;// calendar instance.

	CalendarAdapter adapter;// adapter instance
	ArrayList<String> items;
	ExpandableHeightGridView gridview;
	/**
	 * currentTaskPosForDeletion comes from the tag of the tapped delete icon and indexes
	 * currentDaysDocsList in deleteTaskDoc.
	 */
	int currentTaskPosForDeletion, taskPosForDeletion;
	int selectedMonth, selectedYear, selectedDay;
	LinearLayout tasksLayout, calenderLayout;
	ImageView handleTv;
	EditText dateEt, timeEt;
	LinearLayout emptyLayout;

	/**
	 * Today as "dd-MM-yyyy", built once in initViews; compared with selectedDate to pick the
	 * "today" header and to hide the input row on past days.
	 */
	String currentDate;
	TextView emptyTitleTv, emptyInfoTv;
	/**
	 * True while taskEt holds focus; static, so its value is shared by every instance of the
	 * fragment.
	 */
	public static boolean isOpen = false;

	ImageView addTaskIv;
	EditText taskEt;
	LinearLayout tasksLv;

	TimePickerDialog mTimePicker;
	/**
	 * A new client is created and bound on each onCreateView, then unbound in onStop.
	 */
	private ScheduleClient scheduleClient;
	LinearLayout reminderLayout;
	ImageView reminderClockIv;
	/**
	 * selectedHour, selectedMinute and selectedSecond are set by the time picker; addTask reads
	 * only selectedSecond and computes hour and minute itself.
	 */
	int selectedHour;
	int selectedMinute;
	int selectedSecond;
	TimePicker picker;
	DatePickerDialog mDatePicker;
	/**
	 * Request code of a task's alarm: in addTask it is one more than the stored "alarm_id"; in
	 * deleteTaskDoc it is read back from the document's Task_Alarm_Id.
	 */
	int tagId;

	/**
	 * date and time hold the reminder as "dd-MM-yyyy" and "HH:mm", prepared by the add click; both
	 * are empty strings when the reminder panel is closed.
	 */
	String date;
	String time;

	/**
	 * Key of the day whose tasks are listed, in "dd-MM-yyyy"; starts at today and changes when a
	 * grid cell is tapped.
	 */
	String selectedDate;

	/**
	 * Start time of the latest fetch, used for the load-time hit.
	 */
	long startMillis;
	/**
	 * E-mail whose tasks are queried: the user's own, from preferences, unless another profile is
	 * shown.
	 */
	String authorName;

	/**
	 * Last tapped grid cell; it is marked selected again when the keyboard opens or taskEt loses
	 * focus.
	 */
	View selectedDateView;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		act = getActivity();
		// The layout is inflated and wired only once; later calls detach the cached view from its
		// old parent, because a view can belong to only one parent at a time.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.care_plan_frag, container,
					false);
			initViews();
		} else {
			try {
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		manager = act.getSupportFragmentManager();
		InputMethodManager inputManager = (InputMethodManager) act
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getCurrentFocus can return null when no view holds focus; the catch absorbs the
		// resulting exception.
		try {
			inputManager
					.hideSoftInputFromWindow(act.getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

		// Binding here pairs with the unbind in onStop, so the reminder service is reachable while
		// the fragment is visible. The casts below assume the host activity is a MenuAct.
		scheduleClient = new ScheduleClient(act);
		scheduleClient.doBindService();
		((MenuAct) act).setHeaderTxt(getString(R.string.header_careplan)
				.toUpperCase());
		((MenuAct) act).setTopMenuVisibility(View.VISIBLE);
		((MenuAct) act).setTopSearchVisibility(View.GONE);

		return rootView;
	}

	/**
	 * True when another user's profile is shown: the input row is hidden, delete icons turn
	 * invisible and tapping a row does not toggle its status.
	 */
	boolean nonEditable;

	/**
	 * Sets up all views and listeners, fills the reminder fields with now, picks the author, then
	 * starts the first fetch; it runs once per inflated rootView.
	 */
	void initViews() {
		pDialog = new CircleProgressDialog(act);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setMessage(getString(R.string.please_wait));

		month = Calendar.getInstance();
		selectedDay = month.get(Calendar.DAY_OF_MONTH);
		selectedMonth = month.get(Calendar.MONTH);
		selectedMonth = selectedMonth + 1;
		selectedYear = month.get(Calendar.YEAR);
		// Pads day and month to two digits by hand so currentDate matches the "dd-MM-yyyy" shape
		// of selectedDate; day 5 of month index 2 gives "05-03-" followed by the year.
		if (String.valueOf(selectedDay).length() < 2) {
			if (String.valueOf(selectedMonth).length() == 2) {
				currentDate = "0" + selectedDay + "-" + selectedMonth + "-"
						+ selectedYear;
			} else {
				currentDate = "0" + selectedDay + "-0" + selectedMonth + "-"
						+ selectedYear;
			}
		} else {
			if (String.valueOf(selectedMonth).length() == 2) {
				currentDate = selectedDay + "-" + selectedMonth + "-"
						+ selectedYear;
			} else {
				currentDate = selectedDay + "-0" + selectedMonth + "-"
						+ selectedYear;
			}
		}

		items = new ArrayList<String>();

		adapter = new CalendarAdapter(act, month);

		// selectedDate uses the same pattern as currentDate, so the two strings compare equal
		// while today is selected.
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
		selectedDate = formatter.format(new Date());

		try {
			selectedDateObj = formatter.parse(selectedDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		calenderLayout = (LinearLayout) rootView.findViewById(R.id.cal_ll);

		tasksLayout = (LinearLayout) rootView.findViewById(R.id.tasks_ll);
		// The task list and the empty view stay hidden until the first fetch decides what to show.
		tasksLayout.setVisibility(View.GONE);

		handleTv = (ImageView) rootView.findViewById(R.id.handle_tv);
		handleTv.setOnClickListener(this);

		gridview = (ExpandableHeightGridView) rootView
				.findViewById(R.id.calender_grid);
		gridview.setExpanded(true);
		gridview.setOnItemClickListener(this);

		emptyLayout = (LinearLayout) rootView.findViewById(R.id.empty_ll);
		emptyLayout.setVisibility(View.GONE);

		emptyTitleTv = (TextView) rootView.findViewById(R.id.empty_title_tv);
		emptyInfoTv = (TextView) rootView.findViewById(R.id.empty_info_tv);

		TextView title = (TextView) rootView
				.findViewById(com.alertdialogpro.R.id.title);
		title.setText(android.text.format.DateFormat.format("MMMM yyyy", month)
				.toString().toUpperCase());

		ImageView previous = (ImageView) rootView.findViewById(R.id.previous);

		// Steps the calendar back one month, wrapping from the first month to the last month of
		// the previous year. It reopens a collapsed calendar, hides the task list and fetches
		// again so the month's tasks are recomputed.
		previous.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (calenderLayout.getVisibility() == View.GONE) {
					handleTv.setSelected(false);
					expand(calenderLayout);
				}
				tasksLayout.setVisibility(View.GONE);
				if (month.get(Calendar.MONTH) == month
						.getActualMinimum(Calendar.MONTH)) {

					month.set((month.get(Calendar.YEAR) - 1),
							month.getActualMaximum(Calendar.MONTH), 1);
				} else {
					month.set(Calendar.MONTH,
							month.get(Calendar.MONTH) - 1);
				}
				getAllTasks(authorName);

			}
		});

		ImageView next = (ImageView) rootView.findViewById(R.id.next);
		// Mirrors the previous arrow: steps forward one month, wrapping from the last month to the
		// first month of the next year, then refetches.
		next.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (calenderLayout.getVisibility() == View.GONE) {
					handleTv.setSelected(false);
					expand(calenderLayout);
				}
				tasksLayout.setVisibility(View.GONE);
				if (month.get(Calendar.MONTH) == month
						.getActualMaximum(Calendar.MONTH)) {

					month.set((month.get(Calendar.YEAR) + 1),
							month.getActualMinimum(Calendar.MONTH), 1);
				} else {
					month.set(Calendar.MONTH,
							month.get(Calendar.MONTH) + 1);
				}
				getAllTasks(authorName);

			}
		});

		tasksLv = (LinearLayout) rootView.findViewById(R.id.tasks_list);
		taskEt = (EditText) rootView.findViewById(R.id.task_name_et);
		// The back key only clears focus; returning false leaves the action to the editor's
		// default handling.
		taskEt.setOnEditorActionListener(new OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
					taskEt.clearFocus();
				}
				return false;
			}
		});
		
		// While focused, the field re-requests focus after 200 ms if it lost it in the meantime;
		// on losing focus, isOpen drops and the tapped day cell is shown as selected again.
		taskEt.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(final View v, boolean hasFocus) {
				if (hasFocus) {
					isOpen = true;
					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							// ensure the view keeps focus.
							if (!v.hasFocus())
								v.requestFocus();
						}
					}, 200);
				} else {
					
					isOpen = false;
					if(selectedDateView != null){
						selectedDateView.setSelected(true);
					}
				}
			}
		});

		taskEt.setMovementMethod(new ScrollingMovementMethod());

		reminderClockIv = (ImageView) rootView.findViewById(R.id.clock_iv);
		reminderClockIv.setOnClickListener(this);

		reminderLayout = (LinearLayout) rootView.findViewById(R.id.reminder_ll);

		// Compares the root view height with the visible window frame to guess whether the soft
		// keyboard is open. For a root of 1920 px and a visible frame of 1200 px the difference is
		// 720, above 100, so the keyboard counts as open and the day cell stays selected; at 100
		// or less taskEt loses focus, which runs its focus listener.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						Rect r = new Rect();

						rootView.getWindowVisibleDisplayFrame(r);
						int heightDiff = rootView.getRootView().getHeight()
								- (r.bottom - r.top);
						/*
						 * if more than 100 pixels, its probably a keyboard...
						 */
						if (heightDiff > 100) {
							if(selectedDateView != null){
								selectedDateView.setSelected(true);
							}
						}
						if (heightDiff <= 100) {
							taskEt.clearFocus();
						}
					}
				});

		dateEt = (EditText) rootView.findViewById(R.id.date_et);
		dateEt.setOnClickListener(this);

		timeEt = (EditText) rootView.findViewById(R.id.time_et);
		timeEt.setOnClickListener(this);

		addTaskIv = (ImageView) rootView.findViewById(R.id.add_task_iv);
		addTaskIv.setOnClickListener(this);

		// Tapping the background hides the keyboard; a null current focus throws and is caught.
		rootView.findViewById(R.id.parent).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							InputMethodManager imm = (InputMethodManager) act
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(act.getCurrentFocus()
									.getWindowToken(), 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		// The time picker must exist before updateReminderFields, which calls mTimePicker without
		// a null check; mDatePicker is still null here, so only the text fields and time picker
		// are set.
		initTimePicker();
		updateReminderFields(new Date());

		authorName = SharedPreferenceWriter.getInstance(act).getString(
				"email");
		// Viewing another profile needs both the flag and an e-mail; then that e-mail becomes the
		// author and the input row is hidden.
		if (getArguments() != null) {
			if (getArguments().getBoolean("other_profile")) {
				if (getArguments().getString("email") != null) {

					nonEditable = true;
					authorName = getArguments().getString("email");

					rootView.findViewById(R.id.et_ll).setVisibility(
							View.GONE);
				}
			}
		}

		getAllTasks(authorName);
	}

	Date selectedDateObj;

	/**
	 * Writes dt into the reminder fields as "EEEE, MMM dd, yyyy" and "hh:mm a", the formats the
	 * add click parses back. The date picker, when it exists, gets month minus one because
	 * DatePicker months start at 0; the time picker gets the 24-hour hour.
	 */
	void updateReminderFields(Date dt) {

		SimpleDateFormat dateSdf = new SimpleDateFormat("EEEE, MMM dd, yyyy");

		String date = dateSdf.format(dt);
		dateEt.setText(date);

		int day = Integer
				.parseInt((String) DateFormat.format("dd", dt));
		int month = Integer
				.parseInt((String) DateFormat.format("MM", dt));
		int year = Integer.parseInt((String) DateFormat.format("yyyy",
				dt));
		if (mDatePicker != null) {
			mDatePicker.updateDate(year, month - 1, day);
		}

		SimpleDateFormat timeSdf = new SimpleDateFormat("hh:mm a");

		String time = timeSdf.format(dt);
		timeEt.setText(time);
		mTimePicker.updateTime(dt.getHours(), dt.getMinutes());

	}

	/**
	 * Redraws the title and the grid for the displayed month, marking the month's tasks and the
	 * selected day; monthsTasksList must already be filled by getAllTasks.
	 */
	public void refreshCalendar() {
		TextView title = (TextView) rootView
				.findViewById(com.alertdialogpro.R.id.title);

		title.setText(android.text.format.DateFormat.format("MMMM yyyy", month)
				.toString().toUpperCase());

		adapter.refreshDays(monthsTasksList);
		adapter.notifyDataSetChanged();
		adapter.setSelectedDate(selectedDate);
	}

	/**
	 * Kept so onDestroyView can abort a fetch still in flight.
	 */
	RequestToken getTasksToken;

	/**
	 * Fetches every "Tasks" document whose _author equals authorName and rebuilds tasksList,
	 * tasksDocsList, monthsTasksList and currentDaysDocsList from scratch, then the day's rows,
	 * header and calendar. It is the single refresh point after load, month change, add, status
	 * change and delete.
	 */
	void getAllTasks(String email) {
		startMillis = System.currentTimeMillis();
		BaasQuery.Criteria filter = BaasQuery
				.builder()
				.where("_author = ?")
				.whereParams(authorName)
				.criteria();

		pDialog.show();
		getTasksToken = BaasDocument.fetchAll("Tasks", filter,
				new BaasHandler<List<BaasDocument>>() {
					@Override
					public void handle(BaasResult<List<BaasDocument>> res) {
						if (res.isSuccess()) {

							// The reply can arrive after the fragment is detached; then the UI
							// work is skipped.
							if (isAdded()) {

								tasksList = new ArrayList<Task>();
								tasksDocsList = new ArrayList<BaasDocument>();
								currentDaysDocsList = new ArrayList<BaasDocument>();
								monthsTasksList = new ArrayList<Task>();
								List<BaasDocument> tasksList = res.value();
								for (BaasDocument doc : tasksList) {

									tasksDocsList.add(doc);

									String taskId = doc.getId();
									String taskTitle = doc
											.getString("Task_Title");
									String taskDate = doc.getString("Task_Date");

									String taskSelectionDate = doc
											.getString("Task_Selection_Date");
									String taskSelectionMonth = doc
											.getString("Task_Selection_Month");

									String taskReminderDate = doc
											.getString("Task_Reminder_Date");
									String taskReminderTime = doc
											.getString("Task_Reminder_Time");
									String status = doc
											.getString("Task_Status");

									Task task = new Task(taskId, taskTitle,
											taskDate, taskSelectionDate,
											taskSelectionMonth,
											taskReminderDate, taskReminderTime,
											status);

									// Calendar.MONTH counts from 0 while stored months count from
									// 1 without padding, so month index 2 is compared with "3".
									int currentMonth = month
											.get(Calendar.MONTH);
									currentMonth++;

									if (taskSelectionMonth.equals("" + currentMonth)) {
										monthsTasksList.add(task);
									}
									if (task.getTaskSelectionDate().equals(
											selectedDate)) {
										currentDaysDocsList.add(doc);
									}
									CarePlanFrag.this.tasksList.add(task);
								}
								// Builds the day's rows and currentDaysTasksList, which the
								// visibility check below reads.
								getCurrentDayTasks();
								if (currentDaysTasksList.size() > 0) {
									tasksLayout.setVisibility(View.VISIBLE);

									// Header text depends on whose tasks are shown and whether the
									// selected day is today, using the "Name" argument for another
									// profile.
									if (getArguments() != null) {
										if (getArguments().getBoolean(
												"other_profile")) {
											if (currentDate
													.equals(selectedDate)) {
												((TextView) rootView
														.findViewById(R.id.list_header_tv))
														.setText(getArguments()
																.getString(
																		"Name")
																+ "'s schedule for today");
											} else {
												((TextView) rootView
														.findViewById(R.id.list_header_tv))
														.setText(getArguments()
																.getString(
																		"Name")
																+ "'s schedule for "
																+ selectedDate);
											}
										} else {
											if (currentDate
													.equals(selectedDate)) {
												((TextView) rootView
														.findViewById(R.id.list_header_tv))
														.setText("Your schedule for today");
											} else {
												((TextView) rootView
														.findViewById(R.id.list_header_tv))
														.setText("Your schedule for "
																+ selectedDate);
											}
										}
									} else {
										if (currentDate.equals(selectedDate)) {
											((TextView) rootView
													.findViewById(R.id.list_header_tv))
													.setText("Your schedule for today");
										} else {
											((TextView) rootView
													.findViewById(R.id.list_header_tv))
													.setText("Your schedule for "
															+ selectedDate);
										}
									}
								} else {
									tasksLayout.setVisibility(View.GONE);
								}
								pDialog.cancel();
								// The adapter is attached before refreshCalendar so the refreshed
								// days reach the grid.
								gridview.setAdapter(adapter);
								refreshCalendar();
								// Reports the time from the start of the fetch to the finished
								// redraw.
								getTracker().send(
										new HitBuilders.TimingBuilder()
												.setCategory("Care Plan page")
												.setValue(
														System.currentTimeMillis()
																- startMillis)
												.setLabel("Load Time").build());

							}

						} else {

							pDialog.cancel();
							Toast.makeText(act,
									getString(R.string.network_error),
									Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * Rebuilds the rows of tasksLv for selectedDate from tasksList. Each row's title and delete
	 * icon are tagged with the row's position in currentDaysTasksList, which is also its index in
	 * currentDaysDocsList because both lists are filtered from the same order. When no row
	 * results, the empty view is shown with text that depends on whose profile this is.
	 */
	void getCurrentDayTasks() {

		currentDaysTasksList = new ArrayList<Task>();
		tasksLv.removeAllViews();

		for (int i = 0; i < tasksList.size(); i++) {
			Task task = tasksList.get(i);
			taskPosForDeletion = i;
			if (task.getTaskSelectionDate().equals(selectedDate)) {

				currentDaysTasksList.add(task);

				View view = act.getLayoutInflater().inflate(
						R.layout.task_list_item, null);

				final TextView tasksTitle = (TextView) view
						.findViewById(R.id.today_task_tv);

				final ImageView taskChkBox = (ImageView) view
						.findViewById(R.id.today_task_iv);
				// The checkbox and the title both use the selected state to show a done task.
				if (task.getStatus().equals("Task_Status_Done")) {
					taskChkBox.setSelected(true);
				} else {
					taskChkBox.setSelected(false);
				}
				ImageView deleteIv = (ImageView) view
						.findViewById(R.id.delete_iv);
				deleteIv.setTag(currentDaysTasksList.size() - 1);
				tasksTitle.setTag(currentDaysTasksList.size() - 1);
				tasksTitle.setText(task.getTask());
				if (!nonEditable) {
					tasksTitle.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Remembers which checkbox to update when the save returns, then saves
							// the opposite of its current state.
							selectedCurrentTaskIv = taskChkBox;
							if (taskChkBox.isSelected()) {
								updateTaskStatus(
										currentDaysDocsList.get((int) tasksTitle
												.getTag()), false);
							} else {
								updateTaskStatus(
										currentDaysDocsList.get((int) tasksTitle
												.getTag()), true);
							}

						}
					});
					taskChkBox.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Same toggle as the title tap, starting from the checkbox itself.
							selectedCurrentTaskIv = (ImageView) v;
							if (taskChkBox.isSelected()) {
								updateTaskStatus(
										currentDaysDocsList.get((int) tasksTitle
												.getTag()), false);
							} else {
								updateTaskStatus(
										currentDaysDocsList.get((int) tasksTitle
												.getTag()), true);
							}
						}
					});

					deleteIv.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The tag gives the index into currentDaysDocsList that deleteTaskDoc
							// reads after the user confirms.
							currentTaskPosForDeletion = (int) v.getTag();
							deleteTask();
						}
					});
				} else {

					deleteIv.setVisibility(View.INVISIBLE);
				}
				if (task.getStatus().equals("Task_Status_Done")) {
					tasksTitle.setSelected(true);
				} else {
					tasksTitle.setSelected(false);
				}
				tasksLv.addView(view);
			}
		}
		// Zero rows means no task on this day, so the empty view replaces the list.
		if (tasksLv.getChildCount() == 0) {
			emptyLayout.setVisibility(View.VISIBLE);

			emptyTitleTv.setText(getString(R.string.title_empty_planner));
			emptyInfoTv.setVisibility(View.VISIBLE);

			if (getArguments() != null) {
				if (getArguments().getBoolean("other_profile")) {

					emptyInfoTv.setVisibility(View.GONE);
					emptyTitleTv.setText(getString(R.string.text_no_task));

				}
			}
		} else {
			emptyLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Asks for confirmation; only "Yes" reaches deleteTaskDoc, which relies on
	 * currentTaskPosForDeletion set just before.
	 */
	void deleteTask() {
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(act)
				.setMessage(getString(R.string.text_delete_task))
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								deleteTaskDoc();
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		builder.show();
	}

	/**
	 * Deletes the document and, when it has a reminder date, cancels its alarm. The PendingIntent
	 * is rebuilt for NotifyService with the stored alarm id as request code; AlarmManager.cancel
	 * matches intents by component and request code and ignores extras, so the extras do not
	 * affect which alarm is cancelled. A reminder stored as "05-03-…" with time "14:30" is parsed
	 * with "dd-MM-yyyy HH:mm".
	 */
	void deleteTaskDoc() {
		final BaasDocument taskDoc = currentDaysDocsList
				.get(currentTaskPosForDeletion);
		tagId = Integer.parseInt(taskDoc.getString("Task_Alarm_Id"));

		pDialog.show();
		taskDoc.delete(new BaasHandler<Void>() {
			@Override
			public void handle(BaasResult<Void> res) {
				if (res.isSuccess()) {
					try {
						// Tasks added without a reminder store an empty date, so no alarm is
						// cancelled for them.
						if (taskDoc.getString("Task_Reminder_Date") != null) {
							if (!taskDoc.getString("Task_Reminder_Date")
									.equals("")) {
								Intent intent = new Intent(
										act.getApplicationContext(),
										NotifyService.class);

								String date = taskDoc
										.getString("Task_Reminder_Date")
										+ " "
										+ taskDoc.getString("Task_Reminder_Time");

								Calendar cal = Calendar.getInstance();
								SimpleDateFormat sdf = new SimpleDateFormat(
										"dd-MM-yyyy HH:mm");
								cal.setTime(sdf.parse(date));
								intent.putExtra("Alarm_id",
										cal.getTimeInMillis());
								intent.putExtra(
										"com.example.tut.service.INTENT_NOTIFY", true);

								PendingIntent pendingIntent = PendingIntent
										.getService(act, tagId, intent,
												PendingIntent.FLAG_UPDATE_CURRENT);
								AlarmManager am = (AlarmManager) act
										.getSystemService(Context.ALARM_SERVICE);
								am.cancel(pendingIntent);
							}
						}
					} catch (ParseException e) {

						e.printStackTrace();
					}

					// The list is refreshed from the server rather than edited locally.
					getAllTasks(authorName);
					pDialog.cancel();
				} else {
					pDialog.cancel();
					Toast.makeText(act, getString(R.string.network_error),
							Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	/**
	 * Sets Task_Status on the document to done or pending and saves it with IGNORE_VERSION, so the
	 * server copy is overwritten whatever its version. On success it re-grants read access, logs
	 * completions, updates the remembered checkbox and refetches.
	 */
	void updateTaskStatus(BaasDocument doc, boolean val) {
		final BaasDocument document = doc;

		if (val) {
			document.put("Task_Status", "Task_Status_Done");

		} else {
			document.put("Task_Status", "Task_Status_Pending");
		}

		pDialog.show();
		document.save(SaveMode.IGNORE_VERSION, new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> res) {
				if (res.isSuccess()) {
					BaasDocument doc = res.value();
					grantPublicAccess(doc);
					if (doc.getString("Task_Status")
							.equals("Task_Status_Done")) {
						getTracker().send(
								new HitBuilders.EventBuilder()
										.setCategory("Care Plan Page")
										.setAction("Task")
										.setLabel("SetTaskToComplete")
										.setValue(1).build());
						// selectedCurrentTaskIv was set by the row tap that started this save.
						selectedCurrentTaskIv.setSelected(true);
					} else {
						selectedCurrentTaskIv.setSelected(false);
					}
					getAllTasks(authorName);
					pDialog.cancel();
				} else {
					pDialog.cancel();
					Toast.makeText(act, getString(R.string.network_error),
							Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	public void onClick(View v) {
		switch (v.getId()) {
		// The handle's selected state means the calendar is collapsed; each tap flips it and
		// animates the calendar.
		case R.id.handle_tv:
			if (!handleTv.isSelected()) {
				handleTv.setSelected(true);
				collapse(calenderLayout);

			} else {
				handleTv.setSelected(false);
				expand(calenderLayout);
			}
			break;
		// Hides the keyboard first, then toggles the reminder panel; the clock's selected state
		// marks the panel as open.
		case R.id.clock_iv:
			try {
				InputMethodManager imm = (InputMethodManager) act
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(taskEt.getWindowToken(), 0);
				taskEt.clearFocus();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (reminderLayout.getVisibility() == View.GONE) {
				reminderClockIv.setSelected(true);
				expand(reminderLayout);
			} else {
				collapse(reminderLayout);
				reminderClockIv.setSelected(false);
			}
			break;

		// Adds the trimmed text as a task of selectedDate; an empty entry only shows a toast.
		case R.id.add_task_iv:
			try {
				InputMethodManager imm = (InputMethodManager) act
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(taskEt.getWindowToken(), 0);

			} catch (Exception e) {
				e.printStackTrace();
			}
			String task = taskEt.getText().toString().trim();

			if (task.trim().length() > 0) {
	
				// Converts the reminder fields to storage formats, e.g. "Monday, Mar 05, …" to
				// "05-03-…" and "02:30 PM" to "14:30". A parse failure leaves the previous date or
				// time value in place.
				if (reminderLayout.getVisibility() == View.VISIBLE) {

					SimpleDateFormat currentDateFormat = new SimpleDateFormat(
							"EEEE, MMM dd, yyyy");
					SimpleDateFormat desiredDateFormat = new SimpleDateFormat(
							"dd-MM-yyyy");
					// Then get the Date object
					try {
						Date date = currentDateFormat.parse(dateEt.getText()
								.toString().trim());
						this.date = desiredDateFormat.format(date);
					} catch (Exception e) {
						e.printStackTrace();
					}
					SimpleDateFormat currentTimeFormat = new SimpleDateFormat(
							"hh:mm a");
					SimpleDateFormat desiredTimeFormat = new SimpleDateFormat(
							"HH:mm");
					// Then get the Time object
					try {
						Date date = currentTimeFormat.parse(timeEt.getText()
								.toString().trim());
						time = desiredTimeFormat.format(date);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					// Empty strings mark a task without a reminder; deleteTaskDoc checks for them.
					date = "";
					time = "";
				}
				addTask(task,selectedDate,date,time);
			} else {
				Toast.makeText(act, getString(R.string.toast_enter_task),Toast.LENGTH_LONG).show();
			}
			break;

		// Opens a new date picker seeded with selectedDate, converting its month to the 0-based
		// index the picker expects.
		case R.id.date_et:
			SimpleDateFormat currentFormat = new SimpleDateFormat(
					"dd-MM-yyyy");
			Date dt;
			try {
				dt = currentFormat.parse(this.selectedDate);
				selectedDateObj = dt;
				SimpleDateFormat dateSdf = new SimpleDateFormat(
						"EEEE, MMM dd, yyyy");

				String date = dateSdf.format(dt);
				dateEt.setText(date);
				int day = Integer.parseInt((String) DateFormat
						.format("dd", dt));
				int month = Integer.parseInt((String) DateFormat.format(
						"MM", dt)) - 1;
				int year = Integer.parseInt((String) DateFormat.format(
						"yyyy", dt));
				initDatePicker(day, month, year);
				mDatePicker.show();
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

			break;

		case R.id.time_et:
			mTimePicker.show();
			break;

		}
	}

	/**
	 * Saves a new pending task for the selected day. The alarm id is one more than the stored
	 * "alarm_id", and the counter is written back only when a reminder is set, so tasks without
	 * one leave it unchanged and the next task gets the same Task_Alarm_Id. The task text is also
	 * stored under "notification_msg".
	 */
	void addTask(String task,String date,String reminderDate,String reminderTime){		
		
		SharedPreferenceWriter.getInstance(act).writeStringValue("notification_msg", task);
		tagId = SharedPreferenceWriter.getInstance(act).getInt("alarm_id");
		tagId = tagId + 1;
		
		final BaasDocument doc = new BaasDocument("Tasks");
		doc.put("Task_Title", task);
		doc.put("Task_Milli", "" + System.currentTimeMillis());
		doc.put("Task_Date",date);
		doc.put("Task_Selection_Date", selectedDate);
		// Takes the month between the first and last hyphen: "05-03-…" gives "03", parsed to 3 and
		// stored as "3", the form getAllTasks compares with.
		int taskSelectionMonth = Integer.parseInt(selectedDate.substring(
				selectedDate.indexOf("-") + 1, selectedDate.lastIndexOf("-")));
		doc.put("Task_Selection_Month", taskSelectionMonth + "");

		doc.put("Task_Reminder_Date",reminderDate);
		doc.put("Task_Reminder_Time", reminderTime);
		doc.put("Task_Alarm_Id", "" + tagId);
		doc.put("Task_Status", "Task_Status_Pending");

		pDialog.show();
		doc.save(SaveMode.IGNORE_VERSION, new BaasHandler<BaasDocument>() {
			@Override
			public void handle(BaasResult<BaasDocument> res) {
				if (res.isSuccess()) {
					grantPublicAccess(res.value());
					
					// The panel is still open at this point because collapse is called only
					// further down.
					if(reminderLayout.getVisibility() == View.VISIBLE){

						getTracker()
								.send(new HitBuilders.EventBuilder()
								.setCategory("Care Plan Page")
								.setAction("Task")
								.setLabel("AddTaskWithReminder").setValue(1)
								.build());
						int id = Integer.parseInt(res.value().getString("Task_Alarm_Id"));
						
						SharedPreferenceWriter.getInstance(act).writeIntValue("alarm_id", id);
						
						// Alarm day comes from reminderDate and hour and minute from timeEt
						// converted to 24-hour form; both time strings put the colon at index 2,
						// so "02:30 PM" becomes "14:30", then 14 and 30. On any parse failure hour
						// and minute stay 0.
						Calendar c = Calendar.getInstance();

						String time = timeEt.getText().toString();
						SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
						SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");
						Date date;
						int selectedHour = 0;
						int selectedMinute = 0;
						try {
							// The alarm day is the stored reminder date, taken from dateEt.
							c.setTime(new SimpleDateFormat("dd-MM-yyyy").parse(reminderDate));
							date = sdf.parse(timeEt.getText().toString().trim());
							String newTime = sdf1.format(date);
							selectedHour = Integer.parseInt(newTime.substring(0,time.indexOf(":")));
							selectedMinute = Integer.parseInt(newTime.substring(time.indexOf(":") + 1));
						} catch (Exception e) {
							e.printStackTrace();
						}
					
						c.set(Calendar.HOUR_OF_DAY, selectedHour);
						c.set(Calendar.MINUTE, selectedMinute);
						c.set(Calendar.SECOND, selectedSecond);


						// Advances the stored notification counter before the alarm is scheduled
						// with the task's alarm id.
						int recentVal = SharedPreferenceWriter.getInstance(act).getInt("notification_id");
						recentVal = recentVal + 1;
						SharedPreferenceWriter.getInstance(act).writeIntValue("notification_id", recentVal);
						scheduleClient.setAlarmForNotification(c, id);
					
					}else{

						getTracker()
								.send((new HitBuilders.EventBuilder()
										.setCategory("Care Plan Page")
										.setAction("Task")
										.setLabel("AddTaskWithoutReminder")
										.setValue(1)).build());
					}
										
					// Clears the input and closes the panel; the refetch at the end redraws the
					// day with the new task.
					taskEt.setText("");
					collapse(reminderLayout);
					reminderClockIv.setSelected(false);
					((MenuAct) act).addPlannerCount();
					pDialog.cancel();
					if(reminderLayout.getVisibility() == View.VISIBLE){
						Toast.makeText(act,"New task created, reminder set for "+ reminderDate + " at "+timeEt.getText().toString().trim(), Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(act,getString(R.string.toast_task_created), Toast.LENGTH_LONG).show();
					}
					getAllTasks(authorName);					
				} else {
					pDialog.cancel();
					Toast.makeText(act,getString(R.string.network_error),Toast.LENGTH_LONG).show();
				}
			}
		});
		
		
	}

	/**
	 * Creates the time dialog at the current time in 12-hour mode. Its listener writes timeEt by
	 * hand in "hh:mm a" shape so the add click can parse it: 14:05 gives "02:05 PM", 12:07 gives
	 * "12:07 PM", 9:45 gives "09:45 AM".
	 */
	public void initTimePicker() {

		Calendar mcurrentTime = Calendar.getInstance();
		int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
		int minute = mcurrentTime.get(Calendar.MINUTE);

		mTimePicker = new TimePickerDialog(act,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker timePicker,
							int selectedHour, int selectedMinute) {
						picker = timePicker;
						if (String.valueOf(selectedHour).length() < 2) {
							selectedHour = Integer.parseInt("0" + selectedHour);
						}
						CarePlanFrag.this.selectedHour = selectedHour;
						CarePlanFrag.this.selectedMinute = selectedMinute;
						CarePlanFrag.this.selectedSecond = 0;

						// Noon keeps 12 with a PM suffix, padding minutes below 10.
						if (selectedHour == 12) {
							if (selectedMinute >= 10) {
								timeEt.setText(selectedHour
										+ ":" + selectedMinute + " PM");
							} else {
								timeEt.setText(selectedHour
										+ ":0" + selectedMinute + " PM");
							}

						} else if (selectedHour > 12) {
							if (selectedMinute >= 10) {
								if ((selectedHour - 12) < 10) {
									timeEt.setText("0"
											+ (selectedHour - 12)
											+ ":" + selectedMinute + " PM");
								} else {
									timeEt.setText((selectedHour - 12)
											+ ":" + selectedMinute + " PM");
								}
							} else {
								if ((selectedHour - 12) < 10) {
									timeEt.setText("0"
											+ (selectedHour - 12)
											+ ":" + selectedMinute + " PM");
									if (selectedMinute < 10) {
										timeEt.setText("0"
												+ (selectedHour - 12)
												+ ":0" + selectedMinute + " PM");
									}
								} else {
									timeEt.setText((selectedHour - 12)
											+ ":0" + selectedMinute + " PM");
								}
							}

						} else {

							if (selectedHour < 10 && selectedMinute < 10) {
								timeEt.setText("0" + selectedHour
										+ ":0" + selectedMinute + " AM");

							} else {
								if (selectedHour < 10) {
									timeEt.setText("0" + selectedHour
											+ ":" + selectedMinute + " AM");
								} else if (selectedMinute < 10) {
									timeEt.setText(selectedHour + ":0"
											+ selectedMinute + " AM");
								} else {
									timeEt.setText(selectedHour
											+ ":" + selectedMinute + " AM");
								}
							}

						}

					}
				}, hour, minute, false);
		mTimePicker.setTitle(getString(R.string.title_select_time));

	}

	/**
	 * Creates the date dialog at the given 0-based month and writes the picked day into dateEt as
	 * "EEEE, MMM dd, yyyy" by hand. The minimum date is now minus one second, so past days cannot
	 * be picked.
	 */
	public void initDatePicker(int day, int month, int year) {

		mDatePicker = new DatePickerDialog(act,
				new DatePickerDialog.OnDateSetListener() {

					@SuppressLint("SimpleDateFormat")
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						selectedDay = dayOfMonth;
						selectedMonth = monthOfYear;
						selectedYear = year;

						SimpleDateFormat simpledateformat = new SimpleDateFormat(
								"EEEE");
						// The deprecated Date constructor counts years from 1900 and months from
						// 0, hence the offset.
						Date date = new Date(year - 1900, monthOfYear, dayOfMonth);
						String dayOfWeek = simpledateformat.format(date);

						if (String.valueOf(dayOfMonth).length() < 2) {
							dateEt.setText(dayOfWeek
									+ ", "
									+ getMonthName_Abbr(monthOfYear)
									+ " " + "0" + dayOfMonth + ", " + year);

						} else {
							dateEt.setText(dayOfWeek
									+ ", "
									+ getMonthName_Abbr(monthOfYear)
									+ " "
									+ dayOfMonth + ", " + year);
						}

					}
				}, year, month, day);
		mDatePicker.setTitle(getString(R.string.title_select_date));
		mDatePicker.getDatePicker().setMinDate(
				System.currentTimeMillis() - 1000);
	}

	/**
	 * Returns the short month name for a 0-based month. Day 1 is set first so that setting the
	 * month cannot roll over: on the 31st, setting month index 1 would otherwise land in the next
	 * month.
	 */
	public static String getMonthName_Abbr(int month) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.MONTH, month);
		SimpleDateFormat month_date = new SimpleDateFormat("MMM");
		return month_date.format(cal.getTime());
	}

	/**
	 * Animates the view from zero height to its measured height, then switches to WRAP_CONTENT so
	 * later content changes still resize it. Duration is one millisecond per dp: 300 px at density
	 * 2 lasts 150 ms.
	 */
	public static void expand(final View v) {
		v.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		final int targetHeight = v.getMeasuredHeight();

		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				v.getLayoutParams().height = interpolatedTime == 1 ? LayoutParams.WRAP_CONTENT
						: (int) (targetHeight * interpolatedTime);
				v.requestLayout();
			}

			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration((int) (targetHeight / v.getContext().getResources()
				.getDisplayMetrics().density));
		v.startAnimation(a);
	}

	/**
	 * Shrinks the view from its last measured height to zero and sets it GONE at the end, with the
	 * same one millisecond per dp duration.
	 */
	public static void collapse(final View v) {
		final int initialHeight = v.getMeasuredHeight();
		Animation a = new Animation() {
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = initialHeight
							- (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration((int) (initialHeight / v.getContext().getResources()
				.getDisplayMetrics().density));
		v.startAnimation(a);
	}

	/**
	 * Handles a tap on a calendar day: blank cells are ignored. It builds selectedDate from the
	 * cell's number and the displayed month, fills the reminder fields, rebuilds
	 * currentDaysDocsList from tasksDocsList in fetch order so row tags still line up, redraws
	 * rows and header, and hides the input row for days before today.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		TextView dateTxt = (TextView) v.findViewById(R.id.date);

		// The instanceof check is false for a missing view, so cells without a date text are
		// skipped as well.
		if (dateTxt instanceof TextView && !dateTxt.getText().equals("")) {
			selectedDay = Integer.parseInt(dateTxt.getText().toString());
			selectedMonth = month.get(Calendar.MONTH);
			String day = dateTxt.getText().toString();
			if (day.length() == 1) {
				day = "0" + day;
			}
			// A cell showing "7" in the displayed month gives "07-" followed by "MM-yyyy".
			selectedDate = day
					+ "-"
					+ android.text.format.DateFormat.format("MM-yyyy", month);
			selectedDateView = v; 
			adapter.setSelectedDate(selectedDate);
			adapter.notifyDataSetChanged();

			
			Date dt1 = null, dt2 = null;
			SimpleDateFormat currentFormat = new SimpleDateFormat(
					"dd-MM-yyyy");
			try {
				dt1 = currentFormat.parse(selectedDate);
				dt2 = currentFormat.parse(currentDate);

				selectedDateObj = dt1;
				updateReminderFields(dt1);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			taskEt.setText("");

			// Cleared and refilled in place instead of refetching, since tasksDocsList already
			// holds every task.
			currentDaysDocsList.clear();

			for (int i = 0; i < tasksDocsList.size(); i++) {
				BaasDocument doc = tasksDocsList.get(i);

				String taskId = doc.getId();
				String taskTitle = doc.getString("Task_Title");
				String taskDate = doc.getString("Task_Date");

				String taskSelectionDate = doc
						.getString("Task_Selection_Date");
				String taskSelectionMonth = doc
						.getString("Task_Selection_Month");

				String taskReminderDate = doc.getString("Task_Reminder_Date");
				String taskReminderTime = doc.getString("Task_Reminder_Time");
				String status = doc.getString("Task_Status");

				Task task = new Task(taskId, taskTitle, taskDate,
						taskSelectionDate, taskSelectionMonth,
						taskReminderDate, taskReminderTime, status);

				if (task.getTaskSelectionDate().equals(CarePlanFrag.this.selectedDate)) {
					currentDaysDocsList.add(doc);
				}
			}
			getCurrentDayTasks();

			if (currentDaysDocsList.size() > 0) {
				tasksLayout.setVisibility(View.VISIBLE);
			} else {
				tasksLayout.setVisibility(View.GONE);
			}
			String monthStr = "" + (month.get(Calendar.MONTH) + 1);
			if (monthStr.length() == 1) {
				monthStr = "0" + monthStr;
			}

			if (currentDate.equals(selectedDate)) {
				if (getArguments() != null) {
					if (getArguments().getBoolean("other_profile")) {
						((TextView) rootView.findViewById(R.id.list_header_tv))
								.setText(getArguments().getString("Name")
										+ "'s schedule for today");
					} else {
						((TextView) rootView.findViewById(R.id.list_header_tv))
								.setText("Your schedule for today");
					}
				} else {
					((TextView) rootView.findViewById(R.id.list_header_tv))
							.setText("Your schedule for today");
				}
			} else {
				if (getArguments() != null) {
					if (getArguments().getBoolean("other_profile")) {
						((TextView) rootView.findViewById(R.id.list_header_tv))
								.setText(getArguments().getString("Name")
										+ "'s schedule for "
										+ selectedDate);
					} else {
						((TextView) rootView.findViewById(R.id.list_header_tv))
								.setText("Your schedule for " + selectedDate);
					}
				} else {
					((TextView) rootView.findViewById(R.id.list_header_tv))
							.setText("Your schedule for " + selectedDate);
				}
			}

			// Past days are read-only: the input row hides and the empty view shows the no-task
			// text.
			if ((dt1 != null && dt2 != null) && dt1.compareTo(dt2) < 0) {
				rootView.findViewById(R.id.et_ll).setVisibility(View.GONE);
				if (tasksLv.getChildCount() == 0) {
					emptyLayout.setVisibility(View.VISIBLE);
					emptyInfoTv.setVisibility(View.GONE);
					emptyTitleTv.setText(getString(R.string.text_no_task));
				} else {
					emptyLayout.setVisibility(View.GONE);
				}
			} else {
				if (getArguments() != null) {
					if (getArguments().getBoolean("other_profile")) {
						emptyInfoTv.setVisibility(View.GONE);
						emptyTitleTv.setText(getString(R.string.text_no_task));
					}
				}
				// Today and future days show the input row again only for the user's own profile.
				if (!nonEditable) {
					rootView.findViewById(R.id.et_ll).setVisibility(
							View.VISIBLE);
				}

			}

		}
	}

	@Override
	public void onDestroyView() {
		// Aborts a fetch still in flight so its callback does not run after the view is gone.
		if (getTasksToken != null) {
			getTasksToken.abort();
		}
		super.onDestroyView();

	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

	}

	@Override
	public void onStop() {
		// Pairs with the bind in onCreateView.
		if (scheduleClient != null) {
			scheduleClient.doUnbindService();
		}
		super.onStop();

	}

	/**
	 * Clearing focus runs taskEt's focus listener, which resets isOpen and reselects the day cell.
	 */
	public void onBackPressed() {
		taskEt.clearFocus();
	}

	/**
	 * Grants READ on the document to the "registered" role; the result is not checked.
	 */
	void grantPublicAccess(BaasDocument doc) {
		doc.grantAll(Grant.READ, "registered", new BaasHandler<Void>() {

			@Override
			public void handle(BaasResult<Void> res) {

			}
		});
	}
}
