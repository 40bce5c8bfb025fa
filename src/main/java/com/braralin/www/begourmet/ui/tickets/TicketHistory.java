/*
 * Shows one organization's tickets for a single day and a single status, on top of the list logic
 * it inherits. onCreate builds the status radio row and the date label. Every change of day or
 * status stores the choice in a field and then calls reload(). getTickets reads those two fields
 * to build the request, so each field must be set before reload() runs.
 */
package com.braralin.www.begourmet.ui.tickets;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.Ticket;
import com.braralin.www.begourmet.api.enums.StatusEnum;
import com.braralin.www.begourmet.api.interfaces.TicketClient;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

import retrofit2.Call;

/**
 * The tickets of the staff user's organization on one day and in one status, like
 * ReservationHistory: a date picker and a status row over the list of TicketBoard.
 */
public class TicketHistory extends TicketBoard {
    private TextView btnSelectDate;
    /**
     * Starts as now, so the first load shows today; getTickets uses only its calendar day.
     */
    private Date selectedDate = new Date();
    /**
     * The status filter, which is also the view ID of the checked radio button; it starts at
     * Pending.
     */
    private Integer selectedStatusID = StatusEnum.Pending.getStatusID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBoardView(R.layout.activity_ticket_history);
        btnSelectDate = findViewById(R.id.btnSelectDate);
        btnSelectDate.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(selectedDate));

        // One button per ticket status; its view id is the status ID.
        RadioGroup rgStatus = findViewById(R.id.rgStatus);
        // The order of this array is the order of the buttons on screen.
        for (StatusEnum status : new StatusEnum[]{StatusEnum.Pending, StatusEnum.Accepted, StatusEnum.Assigned,
                StatusEnum.Boarded, StatusEnum.Committed, StatusEnum.Canceled, StatusEnum.Rejected}) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setId(status.getStatusID());
            radioButton.setText(status.getStatus());
            rgStatus.addView(radioButton);
        }
        // The button is checked before the listener is set, so this first check does not fire it
        // and cause a second load besides the one at the end of onCreate.
        rgStatus.check(selectedStatusID);
        rgStatus.setOnCheckedChangeListener((group, checkedId) -> {
            selectedStatusID = checkedId;
            reload();
        });

        reload();
    }

    /** Asks for the tickets of the selected day, from its midnight to the next. */
    @Override
    protected Call<List<Ticket>> getTickets(TicketClient client) {
        // Midnight in the device's zone. The window runs to the next midnight in epoch seconds:
        // 86400 apart on most days, but 82800 or 90000 on a daylight-saving change.
        DateTime day = new DateTime(selectedDate).withTimeAtStartOfDay();
        // With no user, no organization ID is sent. The status goes as its number in text, the
        // order is newest first, and the inherited take and skip handle paging.
        return client.GetTickets(ApiHandler.getAuthorizeHeader(this), user != null ? user.organizationID : null, null,
                day.getMillis() / 1000, day.plusDays(1).getMillis() / 1000,
                String.valueOf(selectedStatusID), "DESC", take, skip);
    }

    public void showDatePickerDialog(View view) {
        new SingleDateAndTimePickerDialog.Builder(this)
                .bottomSheet()
                .curved()
                .title("Select Date")
                .defaultDate(selectedDate)
                .listener(date -> {
                    // The picker also carries a time, but getTickets keeps only its day.
                    selectedDate = date;
                    btnSelectDate.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(selectedDate));
                    reload();
                }).display();
    }
}
