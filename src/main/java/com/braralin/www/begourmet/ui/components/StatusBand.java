/*
 * Shows status items as a horizontal strip. The XML constructors inflate status_band and attach a
 * horizontal custom layout manager and an adapter built over an internal list. addItem passes each
 * new status straight to that adapter.
 */
package com.braralin.www.begourmet.ui.components;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.MyCustomLayoutManager;
import com.braralin.www.begourmet.api.adapters.StatusBandAdapter;
import com.braralin.www.begourmet.api.entities.Status;

import java.util.ArrayList;
import java.util.List;

public class StatusBand extends RelativeLayout {

    private RelativeLayout rl_parent;
    private TextView tv_currentPage;
    private TextView tv_pageNo;
    private RelativeLayout btnClearAll;
    private RecyclerView rv_list;
    private StatusBandAdapter adapter;
    private List<Status> items = new ArrayList<>();
    public Resources res;

    public StatusBand(Context context) {
        super(context);
    }

    public StatusBand(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }
    public StatusBand(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }
    private void init(Context context, AttributeSet attrs){
        inflate(context, R.layout.status_band, this);
        initComponents(context);
    }
    private void initComponents(Context context){

        rv_list = (RecyclerView) findViewById(R.id.rv_list);
        rl_parent = (RelativeLayout) findViewById(R.id.rl_parent);
        res = getResources();

        // The adapter receives the items list created with the field.
        adapter = new StatusBandAdapter(items, context);
        MyCustomLayoutManager layoutManager = new MyCustomLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        layoutManager.isAutoMeasureEnabled();
        rv_list.setLayoutManager(layoutManager);
        rv_list.setItemAnimator(new DefaultItemAnimator());
        rv_list.setAdapter(adapter);
        // Nested scrolling is off and padding does not clip, so items can draw into the strip's
        // padding.
        rv_list.setNestedScrollingEnabled(false);
        rv_list.setClipToPadding(false);
    }

    /**
     * Passes the status to the adapter.
     */
    public void addItem(Status status) {
        adapter.addItem(status);
    }
}
