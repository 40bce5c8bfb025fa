/*
 * Shows tickets as swipeable cards and opens the ticket editor for the tapped card. Binding fills
 * each card from one Ticket: a logo loaded with Picasso, a status badge whose tint and label come
 * from StatusEnum, and optional panels for ticket number, person count, department and time
 * window. Each optional panel is hidden when its data is missing. Tapping the card's surface
 * starts TicketUpsert for a result, passing the ticket serialized to JSON and its list position.
 * clearAll and onNewData change the backing list in place and notify the RecyclerView.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.callbacks.DiffCallBack;
import com.braralin.www.begourmet.api.entities.Ticket;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.StatusEnum;
import com.braralin.www.begourmet.ui.tickets.TicketUpsert;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.daimajia.swipe.SwipeLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.ViewHolder>  {

    /**
     * Backing list, mutated in place by clearAll and onNewData, so the list object passed to the
     * constructor stays the adapter's data.
     */
    private ArrayList<Ticket> ticketItems;
    private Context context;
    private Session session;
    private User user;
    private Resources res;
    private AlertDialog alertDialog;

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tv_ticket_no;
        private TextView tv_organization_title;
        private TextView tv_department_title;
        private TextView tv_person_no;
        private TextView tv_date;
        private TextView tv_status_title;
        private RelativeLayout rl_status_panel;
        private ImageView iv_company_logo;
        private SwipeLayout relParent;
        private LinearLayout ll_ticket_no;
        private LinearLayout ll_department;
        private LinearLayout ll_ticket_type_panel;
        private LinearLayout ll_valability;
        private ImageButton ibDelete;

        ViewHolder(View v) {
            super(v);
            tv_ticket_no =  v.findViewById(R.id.tv_ticket_no);
            tv_organization_title =  v.findViewById(R.id.tv_organization_title);
            tv_department_title =  v.findViewById(R.id.tv_department_title);
            tv_person_no =  v.findViewById(R.id.tv_person_no);
            tv_date =  v.findViewById(R.id.tv_date);
            tv_status_title =  v.findViewById(R.id.tv_status_title);
            rl_status_panel =  v.findViewById(R.id.rl_status_panel);
            iv_company_logo =  v.findViewById(R.id.iv_company_logo);
            relParent =  v.findViewById(R.id.relParent);
            ll_ticket_no = v.findViewById(R.id.ll_ticket_no);
            ll_department =  v.findViewById(R.id.ll_department);
            ll_ticket_type_panel = v.findViewById(R.id.ll_ticket_type_panel);
            ll_valability = v.findViewById(R.id.ll_valability);
            ibDelete = v.findViewById(R.id.ibDelete);
        }

    }



    public TicketAdapter(Context context, ArrayList<Ticket> ticketItems) {
        this.ticketItems = ticketItems;
        res = context.getResources();
        this.context = context;

        session = new Session(context);
        user = session.getUser();
    }

    @Override
    public TicketAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ticket, parent, false);

        return new ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(@NonNull TicketAdapter.ViewHolder holder, final int position) {
        final Ticket ticket = ticketItems.get(position);
        // A ticket with an organization logo loads it, showing an animated placeholder meanwhile
        // and the restaurant drawable on error; otherwise the restaurant drawable is loaded
        // directly. Both paths round the corners by the Dim10 dimension with zero margin, with the
        // float pixel size cast to int.
        if(ticket.organization != null && ticket.organization.logo != null) {
            Picasso.get()
                    .load(ticket.organization.logo)
                    .fit()
                    .centerInside()
                    .transform(new RoundedCornersTransformation((int)res.getDimension(R.dimen.Dim10), 0))
                    .error(R.drawable.restaurant)
                    .placeholder(R.drawable.progress_animation)
                    .into(holder.iv_company_logo);
        }else   {
            Picasso.get()
                    .load(R.drawable.restaurant)
                    .fit()
                    .centerInside()
                    .transform(new RoundedCornersTransformation((int)res.getDimension(R.dimen.Dim10), 0))
                    .into(holder.iv_company_logo);
        }

        // The number row shows only when ticketID is set, and is hidden otherwise so a recycled
        // card does not keep an earlier number.
        if(ticket != null && ticket.ticketID != null){
            holder.tv_ticket_no.setText(String.format("%s", ticket != null && ticket.ticketID != null ? ticket.ticketID  : ""));
            holder.ll_ticket_no.setVisibility(View.VISIBLE);
        }else
            holder.ll_ticket_no.setVisibility(View.GONE);

        if(ticket.members != null && ticket.members.size() > 0) {
            int persons = Util.getMemberCount(ticket.members);
            // A count of 0 or less is shown as 1, and the plural s appears only above 1: a count
            // of 0 reads Ticket for 1 person, and 3 reads Ticket for 3 persons.
            holder.tv_person_no.setText(String.format("Ticket for %s person%s", ( persons > 0  ? persons : 1), (persons > 1 ? "s" : "")));
            holder.ll_ticket_type_panel.setVisibility(View.VISIBLE);
        }else
            holder.ll_ticket_type_panel.setVisibility(View.GONE);

        holder.tv_organization_title.setText((ticket.organization != null ? ticket.organization.title : ""));

        if(ticket.department != null) {
            holder.tv_department_title.setText((ticket.department != null ? ticket.department.title : ""));
            holder.ll_department.setVisibility(View.VISIBLE);
        }else
            holder.ll_department.setVisibility(View.GONE);

        // Only startDate decides visibility; the text follows the shape EEE, dd MMM @ HH:mm -
        // HH:mm, with the day and first time taken from startDate and the second time from
        // endDate.
        if(ticket.startDate != null)   {
            holder.tv_date.setText(String.format("%s @ %s",
                    Util.formatDate(ticket.startDate, "EEE, dd MMM"), ( Util.formatDate(ticket.startDate, "HH:mm") + " - " + Util.formatDate(ticket.endDate, "HH:mm"))));
            holder.ll_valability.setVisibility(View.VISIBLE);
        }else
            holder.ll_valability.setVisibility(View.GONE);

        // Maps the status id to a tint and a label by comparing it against each StatusEnum value
        // in turn; an id that matches none of them, or a null status, leaves the badge as the
        // recycled view last had it.
        if(ticket.status != null) {
            if(ticket.status.statusID == StatusEnum.Pending.getStatusID()){
                holder.rl_status_panel.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.pending)));
                holder.tv_status_title.setText(StatusEnum.Pending.getStatus());
            }
            else if(ticket.status.statusID == StatusEnum.Committed.getStatusID()){
                holder.rl_status_panel.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.committed)));
                holder.tv_status_title.setText(StatusEnum.Committed.getStatus());
            }
            else if(ticket.status.statusID == StatusEnum.Canceled.getStatusID()){
                holder.rl_status_panel.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.canceled)));
                holder.tv_status_title.setText(StatusEnum.Canceled.getStatus());
            }
            else if(ticket.status.statusID == StatusEnum.Rejected.getStatusID()){
                holder.rl_status_panel.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.rejected)));
                holder.tv_status_title.setText(StatusEnum.Rejected.getStatus());
            }
            else if(ticket.status.statusID == StatusEnum.Assigned.getStatusID()){
                holder.rl_status_panel.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.assigned)));
                holder.tv_status_title.setText(StatusEnum.Assigned.getStatus());
            }
            else if(ticket.status.statusID == StatusEnum.Boarded.getStatusID()){
                holder.rl_status_panel.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.boarded)));
                holder.tv_status_title.setText(StatusEnum.Boarded.getStatus());
            }
        }

        // Only the SwipeLayout's surface view opens the editor, not the views revealed by swiping.
        holder.relParent.getSurfaceView().setOnClickListener(v -> {
            Intent filterIntent = new Intent(context, TicketUpsert.class);
            // The ticket goes as a JSON element from Convert, together with the position captured
            // when this row was bound; a row moved since its last bind still sends its old
            // position.
            filterIntent.putExtra("ticket", new Convert().toJSONElement(ticket, Ticket.class));
            filterIntent.putExtra("position", position);
            filterIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // startActivityForResult needs the context to be an Activity; if the cast or the start
            // throws, the exception is logged and the tap does nothing else.
            try {
                ((Activity) context).startActivityForResult(filterIntent, ActivityRequestCode.TicketUpsert.getActivityRequestCode());
            } catch (Exception ex) {
                Log.e(getClass().getSimpleName(), "Exception: " + ex.getMessage());
            }
        });

    }

    @Override
    public int getItemCount()  {
        return ticketItems.size();
    }

    /**
     * Empties the shared list and rebinds everything without a diff.
     */
    public void clearAll() {
        ticketItems.clear();
        notifyDataSetChanged();
    }

    public void onNewData(List<Ticket> newData) {
        // The diff against the old contents is calculated before the list is cleared and refilled,
        // and is then dispatched as fine-grained updates.
        final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallBack(newData, ticketItems));

        ticketItems.clear();
        ticketItems.addAll(newData);
        result.dispatchUpdatesTo(TicketAdapter.this);

    }

    /**
     * Uses the ticket's own ID, so the item id follows the ticket rather than its position.
     */
    public long getItemId(int position) {
        return ticketItems.get(position).ticketID;
    }

}
