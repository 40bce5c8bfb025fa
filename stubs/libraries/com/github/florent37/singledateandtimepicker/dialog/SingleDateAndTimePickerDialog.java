/*
 * Stand-in for the unpublished com.github.florent37:singledateandtimepicker library: picks a date,
 * then a time, with Android's DatePickerDialog and TimePickerDialog, and hands the result to
 * Listener.onDateSelected. Times before the minimum (now, for mustBeOnFuture) are moved up to it.
 */
package com.github.florent37.singledateandtimepicker.dialog;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class SingleDateAndTimePickerDialog {

    public interface Listener {
        void onDateSelected(Date date);
    }

    public static class Builder {
        private final Context context;
        private boolean mustBeOnFuture;
        private Date minDate;
        private Date defaultDate;
        private String title;
        private Listener listener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The stand-in always shows dialogs, so the bottom sheet options change nothing.
         */
        public Builder bottomSheet() {
            return this;
        }

        public Builder bottomSheetHeight(int height) {
            return this;
        }

        /**
         * This is ignored here, though the library's curved() draws its picker wheels curved.
         */
        public Builder curved() {
            return this;
        }

        public Builder mustBeOnFuture() {
            this.mustBeOnFuture = true;
            return this;
        }

        public Builder minDateRange(Date minDate) {
            this.minDate = minDate;
            return this;
        }

        public Builder defaultDate(Date defaultDate) {
            this.defaultDate = defaultDate;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public void display() {
            Calendar picked = Calendar.getInstance();
            if (defaultDate != null) {
                picked.setTime(defaultDate);
            }
            long min = minimum();
            if (min != Long.MIN_VALUE && picked.getTimeInMillis() < min) {
                picked.setTimeInMillis(min);
            }
            // The date and then the time come from two platform dialogs, one after the other,
            // where the library shows both as wheels in a single picker.
            DatePickerDialog dateDialog = new DatePickerDialog(context, (view, year, month, day) -> {
                picked.set(year, month, day);
                new TimePickerDialog(context, (timeView, hour, minute) -> {
                    picked.set(Calendar.HOUR_OF_DAY, hour);
                    picked.set(Calendar.MINUTE, minute);
                    picked.set(Calendar.SECOND, 0);
                    picked.set(Calendar.MILLISECOND, 0);
                    long least = minimum();
                    if (least != Long.MIN_VALUE && picked.getTimeInMillis() < least) {
                        picked.setTimeInMillis(least);
                    }
                    if (listener != null) {
                        listener.onDateSelected(picked.getTime());
                    }
                }, picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE),
                        DateFormat.is24HourFormat(context)).show();
            }, picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
            if (min != Long.MIN_VALUE) {
                dateDialog.getDatePicker().setMinDate(min);
            }
            // Only the date dialog shows the title; the time dialog that follows has none.
            dateDialog.setTitle(title);
            dateDialog.show();
        }

        /**
         * The earliest time that may be picked, or Long.MIN_VALUE when any time may be.
         */
        private long minimum() {
            long min = minDate != null ? minDate.getTime() : Long.MIN_VALUE;
            return mustBeOnFuture ? Math.max(min, System.currentTimeMillis()) : min;
        }
    }
}
