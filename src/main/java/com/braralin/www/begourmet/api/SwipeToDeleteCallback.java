/*
 * Lets a user swipe a RecyclerView row to the left to delete it from a BaseAdapter, drawing a
 * white background and a delete icon behind the row while it moves. Dragging is disabled. A
 * finished swipe asks the adapter to delete the item at the holder's position and then redraws the
 * whole list.
 */
package com.braralin.www.begourmet.api;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.adapters.BaseAdapter;

public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private BaseAdapter adapter;
    private Drawable icon;
    private final ColorDrawable background;

    public SwipeToDeleteCallback(BaseAdapter adapter) {
        // 0 turns off drag directions; LEFT is the only swipe direction accepted.
        super(0, ItemTouchHelper.LEFT);
        this.adapter = adapter;
        // The icon is loaded once using the adapter's context and reused for every frame that is
        // drawn.
        icon = ContextCompat.getDrawable(adapter.getContext(),
                R.drawable.ic_delete);
        background = new ColorDrawable(Color.WHITE);
    }
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        int adapterPosition = viewHolder.getAdapterPosition();
        adapter.deleteItem(adapterPosition);
        // Rebinds every row after the deletion, which also redraws the row that was swiped away.
        adapter.notifyDataSetChanged();
    }
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY,  actionState,isCurrentlyActive);
        View itemView = viewHolder.itemView;
        int backgroundCornerOffset = 20; //so background is behind the rounded corners of itemView
        // The margin centres the icon vertically and is also used as its horizontal inset; for a
        // row 120 high and an icon 48 high, the margin is 36.
        int iconMargin = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        // Continuing the example, iconTop is the row top plus 36 and iconBottom is 48 below that.
        int iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconBottom = iconTop + icon.getIntrinsicHeight();
        if (dX > 0) { // Swiping to the right
            int iconLeft = itemView.getLeft() + iconMargin + icon.getIntrinsicWidth();
            int iconRight = itemView.getLeft() + iconMargin;
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            background.setBounds(itemView.getLeft(), itemView.getTop(),
                    itemView.getLeft() + ((int) dX) + backgroundCornerOffset,
                    itemView.getBottom());
        } else if (dX < 0) { // Swiping to the left
            // The icon sits one margin in from the right edge; with right 1080, margin 36 and
            // width 48, its bounds run from 996 to 1044.
            int iconLeft = itemView.getRight() - iconMargin - icon.getIntrinsicWidth();
            int iconRight = itemView.getRight() - iconMargin;
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            // The background runs from the row's shifted right edge, extended 20 further left, to
            // the original right edge; with dX -300 and right 1080 it starts at 760.
            background.setBounds(itemView.getRight() + ((int) dX) - backgroundCornerOffset,
                    itemView.getTop(), itemView.getRight(), itemView.getBottom());
        } else { // view is unSwiped
            // Zero-size bounds make the background draw nothing while the row is at rest.
            background.setBounds(0, 0, 0, 0);
        }
        // The background is drawn before the icon so that the icon appears on top of it.
        background.draw(c);
        icon.draw(c);
    }
}
