/*
 * A RelativeLayout that inflates a layout holding a RecyclerView and shows a list of OrderRequest
 * through an OrderHistoryQuickViewAdapter. An inner BaseInterface given to the adapter passes each
 * selection on to the listener registered through onOrderSelectedListener. A selection made before
 * any listener is set is ignored. addItem, removeItem and onNewData hand their work straight to
 * the adapter, which only exists when the view was built through a constructor that takes an
 * AttributeSet.
 */
package com.braralin.www.begourmet.ui.components;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.adapters.OrderHistoryQuickViewAdapter;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;

import java.util.ArrayList;
import java.util.List;

public class OpenedOrderQuickView extends RelativeLayout {

    /**
     * The list handed to the adapter when it is built; this class never reads it again, and every
     * later change goes through the adapter.
     */
    private List<OrderRequest> items = new ArrayList<OrderRequest>();
    private OrderHistoryQuickViewAdapter mAdapter;
    private RecyclerView rvList;

    public Resources res;

    /**
     * Skips init, so no layout is inflated and rvList and mAdapter are never assigned for a view
     * built this way.
     */
    public OpenedOrderQuickView(Context context) {
        super(context);
    }

    public OpenedOrderQuickView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public OpenedOrderQuickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Null until onOrderSelectedListener is called; it is read on every tap, so replacing it
     * affects only later selections.
     */
    private BaseInterface<OrderRequest> listener = null;
    private void init(Context context, AttributeSet attrs)
    {
        inflate(context, R.layout.component_opened_order_quick_view, this);

        initComponents(context);
    }

    private void initComponents(Context context)
    {
        rvList = (RecyclerView) findViewById(R.id.rvList);

        res = getResources();

        // Only onSelect is relayed; updateData is left empty on purpose of this bridge and does
        // nothing.
        BaseInterface<OrderRequest> orderInterface = new BaseInterface<OrderRequest>() {
            @Override
            public void updateData() {

            }

            @Override
            public void onSelect(OrderRequest Order) {
                if (listener != null)
                {
                    listener.onSelect(Order);
                }
            }
        };

        mAdapter = new OrderHistoryQuickViewAdapter(items, context, orderInterface);
        rvList.setAdapter(mAdapter);

    }

    public void onOrderSelectedListener(BaseInterface<OrderRequest> _listener)
    {
        this.listener = _listener;
    }

    public void addItem(OrderRequest order)
    {
        mAdapter.addItem(order);
    }

    public void removeItem(OrderRequest order)
    {
        mAdapter.deleteItem(order);
    }

    public void onNewData(List<OrderRequest> orders)
    {
        mAdapter.onNewData(orders);
    }
}
