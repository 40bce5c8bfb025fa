/*
 * A horizontal strip of notification banners. Every constructor inflates notification_banner_list
 * and then runs initComponents once. initComponents connects the RecyclerView to a
 * NotificationsBannerAdapter over an internal list, a snap helper, a horizontally oriented layout
 * manager and an ItemTouchHelper whose swipe callback shares the same adapter. New notifications
 * reach the strip only through addItem, which passes them to that adapter.
 */
package com.braralin.www.begourmet.ui.components;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.MyCustomLayoutManager;
import com.braralin.www.begourmet.api.SwipeToDeleteCallback;
import com.braralin.www.begourmet.api.adapters.NotificationsBannerAdapter;
import com.braralin.www.begourmet.api.entities.UserNotification;
import com.braralin.www.begourmet.utils.SnapHelperOneByOne;

import java.util.ArrayList;
import java.util.List;

public class NotificationBannerList extends RelativeLayout {

    private RecyclerView rv_list;
    private RelativeLayout rl_parent;
    private NotificationsBannerAdapter adapter;
    private RelativeLayout btnClearAll;
    private TextView tv_currentPage;
    private TextView tv_pageNo;
    /**
     * Assigned in initComponents; it is null only before the constructor finishes.
     */
    public Resources res;
    /**
     * Field initializers run right after the super constructor returns, so this list exists before
     * init passes it to the adapter.
     */
    private List<UserNotification> items=new ArrayList<>();


    /**
     * Used when the component is created in code without attributes.
     */
    public NotificationBannerList(Context context) {
        super(context);
        init(context, null);
    }

    public NotificationBannerList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public NotificationBannerList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context,R.layout.notification_banner_list,this);
        initComponents(context);
    }


    private void initComponents(Context cxt){
        rv_list=findViewById(R.id.rv_list);
        rl_parent=findViewById(R.id.rl_parent);
        res=getResources();
        adapter=new NotificationsBannerAdapter(items,cxt);

        SnapHelper snapHelper = new SnapHelperOneByOne();
        snapHelper.attachToRecyclerView(rv_list);
        MyCustomLayoutManager staggeredLayoutManager = new MyCustomLayoutManager(cxt);
        staggeredLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        staggeredLayoutManager.isAutoMeasureEnabled();
        rv_list.setLayoutManager(staggeredLayoutManager);
        rv_list.setItemAnimator(new DefaultItemAnimator());
        rv_list.setAdapter(adapter);
        // With nested scrolling off, drags on the strip are not dispatched to a scrolling parent.
        rv_list.setNestedScrollingEnabled(false);
        // With padding clipping off, items can draw into the padding, so neighbouring banners can
        // show at the edges.
        rv_list.setClipToPadding(false);

        // The swipe callback receives the same adapter instance the list displays.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeToDeleteCallback(adapter));
        itemTouchHelper.attachToRecyclerView(rv_list);
    }

    /**
     * Changes go through the adapter, and this class never touches `items` after construction.
     */
    public void addItem(UserNotification value){
        adapter.addItem(value);
    }
}
