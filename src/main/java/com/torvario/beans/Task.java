/*
 * Holds one task with its text, dates, reminder date and time, and status; every value comes from
 * the constructor and is only read back through getters.
 */
package com.torvario.beans;

public class Task {
    String id;
    String task;
    String date;
    String taskSelectionDate;
    String taskSelectionMonth;
    String reminderTime;
    String reminderDate;
    String status;

    /**
     * reminderDate comes before reminderTime here, the reverse of the field declarations; both are
     * strings, so swapping the two arguments would swap the returned values without any error.
     */
    public Task(String id, String task, String date, String taskSelectionDate, String taskSelectionMonth,
                String reminderDate, String reminderTime, String status) {
        this.id = id;
        this.task = task;
        this.date = date;
        this.taskSelectionDate = taskSelectionDate;
        this.taskSelectionMonth = taskSelectionMonth;
        this.reminderDate = reminderDate;
        this.reminderTime = reminderTime;
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public String getTask() {
        return task;
    }

    public String getDate() {
        return date;
    }

    public String getTaskSelectionDate() {
        return taskSelectionDate;
    }

    public String getTaskSelectionMonth() {
        return taskSelectionMonth;
    }

    public String getReminderTime() {
        return reminderTime;
    }

    public String getReminderDate() {
        return reminderDate;
    }

    public String getStatus() {
        return status;
    }
}
