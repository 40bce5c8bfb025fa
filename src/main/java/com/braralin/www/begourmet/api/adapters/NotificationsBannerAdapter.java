/*
 * Shows notifications as dismissible banners. Each bind fills the title, text and icon, and wires
 * the close button to remove that item. When the payload carries an interval, a countdown of that
 * many seconds starts and removes the item when it ends. Both paths pass the item object itself to
 * deleteItem rather than its position.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.UserNotification;
import com.squareup.picasso.Picasso;

import java.util.Calendar;
import java.util.List;

public class NotificationsBannerAdapter extends BaseAdapter<UserNotification, NotificationsBannerAdapter.MyViewHolder> {

    public NotificationsBannerAdapter(List<UserNotification> mList, Context cxt) {
        super(mList, cxt);

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_banner, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        UserNotification item = listItems.get(position);

        // The title falls back from the payload title to the department title, then to empty. The
        // text falls back from the payload message to the notification message, then to empty.
        holder.tv_title.setText((item.payload != null ? (item.payload.title != null ? item.payload.title : (item.payload.departmentTitle != null ? item.payload.departmentTitle : "")) : ""));

        holder.tv_text.setText((item.payload != null && item.payload.message != null ? item.payload.message : (item.message != null ? item.message : "")));

        // The default icon serves as both placeholder and error image. With no logo, that drawable
        // is itself loaded through Picasso, so every bind sets the icon.
        if ((item.payload) != null && item.payload.logo != null)
            Picasso.get().load(item.payload.logo).error(R.drawable.defaulticon).placeholder(R.drawable.defaulticon).into(holder.iv_icon);
        else
            Picasso.get().load(R.drawable.defaulticon).error(R.drawable.defaulticon).placeholder(R.drawable.defaulticon).into(holder.iv_icon);

        // The lambda captures the bound item, not the position, so a click removes this
        // notification even after others have shifted.
        holder.btnClose.setOnClickListener(view -> deleteItem(item));

        if (item.payload != null && item.payload.interval != null) {

            Calendar calendar = Calendar.getInstance();

            Calendar newCalendar = Calendar.getInstance();
            newCalendar.add(Calendar.SECOND, item.payload.interval);

            // Calendar turns the interval in seconds into milliseconds. The first instance is read
            // before the second, so an interval of 5 gives at least 5,000 ms.
            long totalTime = newCalendar.getTimeInMillis() - calendar.getTimeInMillis();

            // The timer ticks once a second, but onTick does nothing. Only onFinish acts, removing
            // the item once the interval has passed. A new timer starts on every bind that has an
            // interval.
            new CountDownTimer(totalTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    deleteItem(item);
                }
            }.start();
        }
    }

    @Override
    protected boolean checkValidity(UserNotification item) {
        return false;
    }

    @Override
    protected void removeValidationMessage(UserNotification item) {

    }

    /**
     * Banners have no validation, so the adapter reports itself valid and the other two hooks do
     * nothing.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_title, tv_text;
        private ImageView iv_icon;
        private RelativeLayout relParent;
        private RelativeLayout btnClose;

        MyViewHolder(View view) {
            super(view);
            tv_title = view.findViewById(R.id.tv_title);
            tv_text = view.findViewById(R.id.tv_text);
            iv_icon = view.findViewById(R.id.iv_icon);
            relParent = view.findViewById(R.id.relParent);
            btnClose = view.findViewById(R.id.btnClose);
            // The shared resources are set from each inflated view, as in the list adapter.
            res = view.getResources();
        }
    }
}
