/*
 * Binds departments for booking, with a title showing capacity, a Picasso-loaded logo, a pre-order
 * badge, a nested list of available dates and a list of tags. Each ViewHolder owns its nested
 * adapters. The TagAdapter is created with the holder, while the IntervalSchedulerAdapter is built
 * on the first bind that has dates and is then reused with new data. Each bind creates a
 * DepartmentSchedulerListener from the item, the parent OrganizationScheduler and dListener, and
 * hands it to the date adapter. onNewData diffs using the organizationID field and swaps the item
 * list in place.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.callbacks.DiffCallBack;
import com.braralin.www.begourmet.api.entities.DepartmentScheduler;
import com.braralin.www.begourmet.api.entities.OrganizationScheduler;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.OnDepartmentSchedulerListener;
import com.braralin.www.begourmet.api.listeners.DepartmentSchedulerListener;
import com.braralin.www.begourmet.utils.Convert;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class DepartmentSchedulerAdapter extends RecyclerView.Adapter<DepartmentSchedulerAdapter.ViewHolder> {

    private List<DepartmentScheduler> items;

    private User user;
    private Session session;
    private Context context;
    private AlertDialog alertDialog;

    private Resources res;
    private DepartmentSchedulerListener departmentListener;
    private OrganizationScheduler parent;
    private OnDepartmentSchedulerListener dListener;

    public DepartmentSchedulerAdapter(Context context, List<DepartmentScheduler> items, OrganizationScheduler parent, OnDepartmentSchedulerListener dListener) {
        // The incoming list is cast to ArrayList, so passing any other List type throws
        // ClassCastException.
        this.items = new Convert<DepartmentScheduler>().cloneArray((ArrayList<DepartmentScheduler>) items, DepartmentScheduler[].class);
        this.res = context.getResources();
        this.context = context;
        this.session = new Session(context);
        // The user is read from Session once, at construction.
        this.user = session.getUser();
        this.parent = parent;
        this.dListener = dListener;
    }

    @Override
    public DepartmentSchedulerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_department_scheduler, parent, false);

        return new DepartmentSchedulerAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DepartmentSchedulerAdapter.ViewHolder holder, int position) {
        DepartmentScheduler item = items.get(position);

        // Capacity 1 gives "Bistro (max 1 person)" and 4 gives "Bistro (max 4 people)"; 0 also
        // gets "people".
        holder.tv_department_title.setText(String.format("%s (max %s %s)", item.title,
                item.capacity, (item.capacity > 1) ?  "people" : "person"));

        // A logo URL is loaded with corners rounded by Dim10 and falls back to the restaurant
        // drawable on error. Without a URL, that drawable is loaded with the same rounding so all
        // rows match.
        if (item.logo != null) {
            // logo
            Picasso.get()
                    .load(item.logo)
                    .fit().centerCrop()
                    .transform(new RoundedCornersTransformation(
                            (int)res.getDimension(R.dimen.Dim10), 0))
                    .error(R.drawable.restaurant)
                    .into(holder.iv_logo);
        } else {
            Picasso.get()
                    .load(R.drawable.restaurant)
                    .fit().centerCrop()
                    .transform(new RoundedCornersTransformation(
                            (int)res.getDimension(R.dimen.Dim10), 0))
                    .into(holder.iv_logo);
        }

        // The badge is reset to hidden first because holders are recycled. It is shown only when
        // every step of the chain is non-null and acceptPreorder is true.
        holder.rl_pre_order.setVisibility(View.GONE);

        if ((item.properties != null)
                && (item.properties.reservation != null)
                && (item.properties.reservation.properties != null)
                && (item.properties.reservation.properties.acceptPreorder != null)
                && (item.properties.reservation.properties.acceptPreorder)) {
            holder.rl_pre_order.setVisibility(View.VISIBLE);
        }


        // This field is overwritten on every bind. The value that matters is the one given to this
        // row's date adapter below.
        departmentListener = new DepartmentSchedulerListener(item, this.parent, dListener);

        // if adapter is null, create an IntervalSchedulerAdapter for the available dates
        if ((holder.mAdapter == null) && ((item.availableDates != null) && (item.availableDates.size() > 0))) {
            holder.mAdapter = new IntervalSchedulerAdapter(context, item.availableDates, item, departmentListener);

            holder.rv_slots.setHasFixedSize(true);
            DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
            holder.rv_slots.setItemAnimator(itemAnimator);
            holder.rv_slots.setAdapter(holder.mAdapter);
            // This caps recycled views of type 0 at the number of dates. The Handler posts the
            // same setting again, and it runs once the queued message is handled after this bind.
            holder.rv_slots.getRecycledViewPool().setMaxRecycledViews(0, item.availableDates.size());

            Handler handler = new Handler();
            handler.post(() -> holder.rv_slots.getRecycledViewPool().setMaxRecycledViews(0, item.availableDates.size()));

        } else if (holder.mAdapter != null) {
            // A reused adapter gets the new dates, which may be null, plus this item's listener,
            // so its callbacks refer to the current department.
            holder.mAdapter.onNewData(item.availableDates);
            holder.mAdapter.dateListener = departmentListener;
            holder.mAdapter.notifyDataSetChanged();
        }

        // Tags are shown only when the full properties chain exists and the list is non-empty.
        // Otherwise the section is hidden, which also clears tags left from a recycled row.
        if ((item.properties != null)
            && (item.properties.reservation != null)
            && (item.properties.reservation.properties != null)
            && (item.properties.reservation.properties.tags != null)
            && (item.properties.reservation.properties.tags.size() > 0)) {
            holder.rl_tags.setVisibility(View.VISIBLE);
            holder.mTagAdapter.onNewData(item.properties.reservation.properties.tags);
        } else {
            holder.rl_tags.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Stable IDs come from organizationID.
        return items.get(position).organizationID.intValue();
    }

    public void onNewData(List<DepartmentScheduler> newDepartments) {

        Field[] nestedField = null;

        // The public organizationID field is looked up by reflection for DiffCallBack. If getField
        // throws, the exception is ignored and nestedField stays a one-element array holding null.
        try {
            nestedField = new Field[1];
            nestedField[0] = DepartmentScheduler.class.getField("organizationID");
        } catch (Exception e) {

        }

        // The diff runs before items is replaced, because it needs the old contents.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffCallBack(newDepartments, items, nestedField));
        items.clear();
        items.addAll(newDepartments);
        diffResult.dispatchUpdatesTo(this);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_department_title;
        private ImageView iv_logo;
        private RelativeLayout rl_pre_order;
        private RecyclerView rv_slots;

        private RelativeLayout rl_tags;
        private RecyclerView rv_tags;

        private IntervalSchedulerAdapter mAdapter;
        private TagAdapter mTagAdapter;

        ViewHolder(View v) {
            super(v);

            tv_department_title = v.findViewById(R.id.tv_department_title);
            iv_logo = v.findViewById(R.id.iv_logo);
            rl_pre_order = v.findViewById(R.id.rl_pre_order);
            rv_slots = v.findViewById(R.id.rv_slots);
            rl_tags = v.findViewById(R.id.rl_tags);
            rv_tags = v.findViewById(R.id.rv_tags);

            // Each holder attaches its own empty TagAdapter at once, so binding only has to call
            // onNewData.
            mTagAdapter = new TagAdapter(context, new ArrayList<>());
            rv_tags.setAdapter(mTagAdapter);
        }
    }
}
