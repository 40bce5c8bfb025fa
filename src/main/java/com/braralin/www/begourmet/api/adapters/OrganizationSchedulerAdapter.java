/*
 * Shows a list of organizations, each row with a logo, a title and a nested list of its
 * departments that a search box can filter. Binding a row builds or refreshes a
 * DepartmentSchedulerAdapter for that organization and installs a delayed TextWatcher that pushes
 * a filtered department list into it. showSearch and hideSearch swap the search panel with the
 * logo and title, and closing the panel clears the text, which after the delay restores the full
 * list. The organization list given to the constructor is held, not copied, so clear and onNewData
 * also change the caller's list.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class OrganizationSchedulerAdapter extends RecyclerView.Adapter<OrganizationSchedulerAdapter.ViewHolder> {

    /**
     * Backing list for the rows; it is the caller's list itself, emptied and refilled in place by
     * clear and onNewData.
     */
    private ArrayList<OrganizationScheduler> items;
    private AlertDialog alertDialog;
    private Session session;
    private Resources res;
    private User user;
    private TextWatcher textWatcher;
    class ViewHolder extends RecyclerView.ViewHolder{
        private TextView tv_organization_title;
        private RelativeLayout ll_organization_panel;
        private LinearLayout ll_children;
        private RecyclerView rv_departments;
        private ImageView iv_organization_logo;
        private RelativeLayout rl_search_panel_on;

        private RelativeLayout rl_search_panel_off;
        private Button btn_search_close;
        private EditText searchKey;
        /**
         * Nested adapter for the departments of mOrganization; it is kept across binds and
         * replaced only when the holder is bound to a different organization that has departments.
         */
        private DepartmentSchedulerAdapter mAdapter;
        /**
         * Organization the nested adapter was built for, compared by reference in
         * onBindViewHolder.
         */
        private OrganizationScheduler mOrganization;
        /**
         * Watcher added on the last bind, kept so the next bind can remove it from searchKey.
         */
        private TextWatcher searchWatcher;
        ViewHolder(View itemView) {
            super(itemView);

            tv_organization_title = (TextView) itemView.findViewById(R.id.tv_organization_title);
            ll_organization_panel = (RelativeLayout) itemView.findViewById(R.id.ll_organization_panel);
            ll_children = (LinearLayout) itemView.findViewById(R.id.ll_children);
            rv_departments = (RecyclerView) itemView.findViewById(R.id.rv_departments);
            iv_organization_logo = (ImageView) itemView.findViewById(R.id.iv_organization_logo);
            rl_search_panel_on = (RelativeLayout) itemView.findViewById(R.id.rl_search_panel_on);
            rl_search_panel_off = (RelativeLayout) itemView.findViewById(R.id.rl_search_panel_off);
            btn_search_close = (Button) itemView.findViewById(R.id.btn_search_close);
            searchKey = (EditText) itemView.findViewById(R.id.etSearch);
        }
    }
    private OnDepartmentSchedulerListener departmentListener;

    private Context context;
    /**
     * The session user is read once here, so a later change of user is not seen by this adapter.
     */
    public OrganizationSchedulerAdapter(Context context, ArrayList<OrganizationScheduler> data_models,OnDepartmentSchedulerListener departmentListener){

        this.items = data_models;
        res = context.getResources();
        this.context = context;
        session = new Session(context);
        user = session.getUser();
        this.departmentListener = departmentListener;
    }

    @Override
    public OrganizationSchedulerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_organization_scheduler, parent, false);

        return new OrganizationSchedulerAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final OrganizationScheduler oSchedule = items.get(position);

        holder.tv_organization_title.setText(oSchedule.title);

        // A null or empty logo URL loads the bundled launcher logo, and a failed download falls
        // back to the same image.
        if (oSchedule.logo != null && !oSchedule.logo.equals("")) {
            Picasso.get().load(oSchedule.logo).error(R.mipmap.ic_launcher_logo).placeholder(R.drawable.progress_animation).into(holder.iv_organization_logo);
        } else {
            Picasso.get().load(R.mipmap.ic_launcher_logo).error(R.mipmap.ic_launcher_logo).placeholder(R.drawable.progress_animation).into(holder.iv_organization_logo);
        }

        // The nested adapter is created for each organization the holder shows, since it reports
        // dates with the organization it was built for.
        if ((holder.mAdapter == null || holder.mOrganization != oSchedule) && oSchedule.departments != null && oSchedule.departments.size() > 0) {
            // Reached when the holder has no nested adapter yet or last showed another object, and
            // this organization has at least one department.
            holder.mOrganization = oSchedule;

            holder.mAdapter = new DepartmentSchedulerAdapter(context, oSchedule.departments,oSchedule,departmentListener);
            holder.rv_departments.setHasFixedSize(true);
            holder.rv_departments.setItemAnimator(new DefaultItemAnimator());
            holder.rv_departments.setAdapter(holder.mAdapter);

            // Sizes the pool for view type 0 to the department count, so a row with 7 departments
            // can keep up to 7 spare views.
            holder.rv_departments.getRecycledViewPool().setMaxRecycledViews(0, oSchedule.departments.size());
            // The same limit is set again from a Handler on the current thread's looper, so it
            // also runs after the current message has been handled.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    holder.rv_departments.getRecycledViewPool().setMaxRecycledViews(0, oSchedule.departments.size());
                }
            });

        } else if (holder.mAdapter != null) {
            // Reached for the same organization, or for one with a null or empty department list,
            // in which case the existing nested adapter receives that list.
            holder.mAdapter.onNewData(oSchedule.departments);
            holder.mAdapter.notifyDataSetChanged();
        }

        // The watcher from the previous bind is removed before a new one is added, so a recycled
        // holder keeps only the watcher for the organization it is currently bound with.
        if (holder.searchWatcher != null) {
            holder.searchKey.removeTextChangedListener(holder.searchWatcher);
        }
        holder.searchWatcher = new TextWatcher() {
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable workRunnable;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removing the pending run first means only the last change within 500 ms is
                // filtered; typing "ab" quickly filters once, for "ab".
                handler.removeCallbacks(workRunnable);
                workRunnable = () -> populateBySearch(s.toString());
                handler.postDelayed(workRunnable, 500 /*delay*/);
            }

            private void populateBySearch(String searchKey) {
                // The holder's adapter is read when the delayed run fires, while the department
                // list is the one of the organization bound when the watcher was made.
                if (oSchedule != null && oSchedule.departments != null && holder.mAdapter != null) {
                    holder.mAdapter.onNewData(filterDepartments(oSchedule.departments, searchKey.toString()));
                }
            }
        };
        holder.searchKey.addTextChangedListener(holder.searchWatcher);

        // Opening and closing the search panel only swap views; the filtering itself is driven by
        // the watcher.
        holder.rl_search_panel_off.setOnClickListener(view -> {
            showSearch(holder,position);
        });

        holder.btn_search_close.setOnClickListener(view -> {
            hideSearch(holder,position);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Matches case-insensitively by substring on the title, so "bar" keeps "Main Bar" and drops
     * "Kitchen".
     */
    private List<DepartmentScheduler> filterDepartments(List<DepartmentScheduler> departments, String searchTerm) {
        List<DepartmentScheduler> filteredList = new ArrayList<>();
        if (searchTerm != null && !searchTerm.equals("")) {
            for (DepartmentScheduler item : departments) {
                if (item.title.toLowerCase().contains(searchTerm.toLowerCase())) {
                    filteredList.add(item);
                }
            }
        } else {
            // A null or empty term returns the given list itself rather than a copy.
            return departments;
        }
        return filteredList;
    }

    /**
     * Flips the department container between visible and gone, based on its current visibility.
     */
    private void toggleOrganization(ViewHolder holder, OrganizationScheduler organization, int position) {

        if (holder.ll_children.getVisibility() == View.VISIBLE){

            holder.ll_children.setVisibility(View.GONE);
        }else{
            holder.ll_children.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empties the shared list and redraws every row.
     */
    public void clear(){

        items.clear();
        notifyDataSetChanged();
    }

    public void onNewData(final List<OrganizationScheduler> items) {

        Field[] field = null;
        try {
            // Looks up the public organizationID field by reflection and passes it to
            // DiffCallBack; if the lookup throws, null is passed instead.
            field = new Field[] {OrganizationScheduler.class.getField("organizationID")};
        } catch (Exception e) {

        }
        // The diff is calculated while this.items still holds the old rows, and the updates are
        // dispatched only after the list is refilled, so the notifications match the new contents.
        final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallBack(items, this.items, field));
        this.items.clear();
        this.items.addAll(items);
        result.dispatchUpdatesTo(this);
    }

    @Override
    public long getItemId(int position) {
        // The organization ID is narrowed to int before widening to long.
        return items.get(position).organizationID.intValue();
    }

    /**
     * Hides the logo, title and search button and shows the search field; the position argument is
     * not read.
     */
    public void showSearch(ViewHolder holder,int position) {
        holder.iv_organization_logo.setVisibility(View.GONE);
        holder.tv_organization_title.setVisibility(View.GONE);
        holder.rl_search_panel_off.setVisibility(View.GONE);
        holder.rl_search_panel_on.setVisibility(View.VISIBLE);
    }

    public void hideSearch(ViewHolder holder,int position) {
        holder.iv_organization_logo.setVisibility(View.VISIBLE);
        holder.tv_organization_title.setVisibility(View.VISIBLE);
        holder.rl_search_panel_off.setVisibility(View.VISIBLE);
        holder.rl_search_panel_on.setVisibility(View.GONE);
        // Setting the text to empty fires the watcher, and after 500 ms filterDepartments returns
        // the whole department list.
        if (holder.searchKey.getText() != null && !holder.searchKey.getText().toString().equals("")){
            holder.searchKey.setText("");
        }
    }
}
