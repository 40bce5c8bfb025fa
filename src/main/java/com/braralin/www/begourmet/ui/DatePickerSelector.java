/*
 * Shows a list of times built from two date lists passed in the Intent, lets the user pick two of
 * them through TimeAdapter, and returns the span between them as start and end milliseconds.
 * onCreate merges and sorts the process and blocked dates into fullDates, builds one TimeItem per
 * entry, and preselects any range given by the startDate and endDate extras. The confirm button
 * calls selectDate with fullDates. selectDate rejects a span that contains a blocked date;
 * otherwise it sets the result and finishes. Each row's position in fullDates is what links the
 * adapter's selection back to this list.
 */
package com.braralin.www.begourmet.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.TimeItem;
import com.braralin.www.begourmet.api.adapters.TimeAdapter;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DatePickerSelector extends AppCompatActivity {
    private Resources res;
    private TimeAdapter mAdapter;
    /**
     * Sorted union of processDates and blockedDates; each row's index here is passed into its
     * TimeItem, and selectDate slices this list by those indexes.
     */
    private ArrayList<Date> fullDates = new ArrayList<Date>();
    private ArrayList<Date> blockedDates = new ArrayList<Date>();
    private ArrayList<Date> processDates = new ArrayList<Date>();
    private long startDate;
    /**
     * Both bounds are epoch milliseconds; 0 means no range was passed in, so no row is
     * preselected.
     */
    private long endDate = 0;
    private RelativeLayout btn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_picker_selector);

        res = getResources();
        // Both extras must be present, because the loops below iterate them without a null check.
        processDates = (ArrayList<Date>) getIntent().getSerializableExtra("processDates");
        blockedDates = (ArrayList<Date>) getIntent().getSerializableExtra("blockedDates");

        startDate = getIntent().getLongExtra("startDate",0);
        endDate = getIntent().getLongExtra("endDate",0);

        ArrayList<TimeItem> items = new ArrayList<>();
        RecyclerView rv = (RecyclerView) findViewById(R.id.svTable);
        rv.setAdapter(mAdapter = new TimeAdapter(this, items));

        // This call runs while items is still empty; the posted call repeats it on a later
        // main-loop pass, after onCreate has filled items, so the pool for view type 0 can keep
        // one view per row.
        rv.getRecycledViewPool().setMaxRecycledViews(0, items.size());
        new Handler().post(() ->
                rv.getRecycledViewPool().setMaxRecycledViews(0, items.size())
        );
        // fill in data
        for (Date item : processDates) {
            fullDates.add(item);
        }

        for (Date item : blockedDates) {
            fullDates.add(item);
        }

        // Sorting by Date puts the rows in time order; a date listed in both input lists appears
        // twice.
        Collections.sort(fullDates);

        TimeItem selectedStart = null;
        TimeItem selectedEnd = null;

        for (int i = 0; i < fullDates.size(); i++) {
            // Process dates are checked first, so a date that is also blocked still becomes a
            // normal row. It is marked in range only when both bounds are set and startDate <=
            // time <= endDate; for example, with bounds of 10:00 and 11:00, rows at 10:00, 10:30
            // and 11:00 are marked and 11:30 is not.
            if (processDates.contains(fullDates.get(i))) {
                TimeItem timeItem = new TimeItem(DateFormat.getTimeInstance(DateFormat.SHORT).format(fullDates.get(i)), startDate > 0 && endDate > 0 && fullDates.get(i).getTime() >= startDate && fullDates.get(i).getTime() <= endDate, true, fullDates.get(i).getTime(), i);

                // Only the first marked row is kept, which is the earliest because the list is
                // sorted.
                if (startDate > 0 && selectedStart == null && timeItem.isSelected()) {
                    selectedStart = timeItem;
                }

                // Overwritten on each marked row, so it ends as the latest marked row.
                if (endDate > 0 && timeItem.isSelected()) {
                    selectedEnd = timeItem;
                }

                items.add(timeItem);
            } else {
                if (blockedDates.contains(fullDates.get(i))) {
                    items.add(new TimeItem(DateFormat.getTimeInstance(DateFormat.SHORT).format(fullDates.get(i)), false, false, fullDates.get(i).getTime(), i));
                }
            }
        }
        mAdapter.selectedStart = selectedStart;
        mAdapter.selectedEnd = selectedEnd;

        // A count of 2 tells the adapter that a full pair is already chosen; with fewer marked
        // rows it is left untouched here.
        if(selectedStart != null && selectedEnd != null){
            mAdapter.count = 2;
        }

        mAdapter.notifyDataSetChanged();
        btn = (RelativeLayout) findViewById(R.id.btn);
    }

    /**
     * INVISIBLE hides the button but keeps its space in the layout, so the rows do not shift.
     */
    public void ActivateButton(boolean active) {
        if (active) {
            btn.setVisibility(View.VISIBLE);
        } else {
            btn.setVisibility(View.INVISIBLE);
        }
    }
    private AlertDialog alertDialog;

    /**
     * Acts only when exactly two rows are selected and otherwise returns silently. The earlier
     * row's ID is the inclusive lower bound and the later row's ID the exclusive upper bound of
     * the slice that is checked for blocked dates; for example, IDs 2 and 5 check indexes 2, 3 and
     * 4. If a blocked date is found, the activity stays open and no result is set.
     */
    private void selectDate(ArrayList<Date> processDates, ArrayList<Date> blockedDates) {
        if (mAdapter.getSelected().size() != 2)
            return;

        ArrayList<Date> intervalDates = new ArrayList<Date>();

        if (new Date(mAdapter.getSelected().get(0).getDate()).getTime() > new Date(mAdapter.getSelected().get(1).getDate()).getTime()) {
            intervalDates = new ArrayList<Date>(processDates.subList(mAdapter.getSelected().get(1).getID(), mAdapter.getSelected().get(0).getID()));
        } else {
            intervalDates = new ArrayList<Date>(processDates.subList(mAdapter.getSelected().get(0).getID(), mAdapter.getSelected().get(1).getID()));
        }

        for (int i = 0; i < intervalDates.size(); i++) {
            if (blockedDates.contains(intervalDates.get(i))) {
                // Cancelling the previous alert keeps repeated confirm taps from stacking dialogs.
                if (alertDialog != null) {
                    alertDialog.cancel();
                }

                alertDialog = new AlertDialog.Builder(this)
                        .setTitle(res.getString(R.string.something_went_wrong))
                        .setMessage("There is a time gap in the interval selected. Please chose a continuous period of time.")
                        .setPositiveButton(android.R.string.ok, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create();

                alertDialog.show();

                return;
            }
        }

        // Orders the pair so startDate is always the earlier time and endDate the later, whichever
        // row was tapped first.
        if (new Date(mAdapter.getSelected().get(0).getDate()).getTime() > new Date(mAdapter.getSelected().get(1).getDate()).getTime()) {
            startDate = new Date(mAdapter.getSelected().get(1).getDate()).getTime();
            startDate = new DateTime(startDate).withZone(DateTimeZone.UTC).toDate().getTime();
            endDate = new Date(mAdapter.getSelected().get(0).getDate()).getTime();
        } else {
            startDate = new Date(mAdapter.getSelected().get(0).getDate()).getTime();
            endDate = new Date(mAdapter.getSelected().get(1).getDate()).getTime();
        }

        // The caller receives the DatePickerSelector enum code as the result code, with both
        // bounds as long extras.
        setResult(ActivityRequestCode.DatePickerSelector.getActivityRequestCode(),new Intent()
                .putExtra("startDate", startDate)
                .putExtra("endDate", endDate));

        finish();
    }

    public void close(View view) {
        finish();
    }

    public void confirm(View view) {
        selectDate(fullDates, blockedDates);
    }
}
