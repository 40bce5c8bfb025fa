/*
 * A banner view that inflates notification_banner into itself and shows a title, a text and a
 * rounded icon. The title, text and icon come from XML attributes or setters. Every constructor
 * calls init, which inflates the layout, binds the child views, and only then applies the styled
 * attributes, because the setters write into those child views. Taps on the banner body go to the
 * click listener and taps on the close control go to the close listener; each is dropped while its
 * listener is null. The icon is loaded with Picasso, and a default drawable is used when no value
 * is given or while loading.
 */
package com.braralin.www.begourmet.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braralin.www.begourmet.R;
import com.squareup.picasso.Picasso;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class NotificationBannerCard extends RelativeLayout {

    private RelativeLayout btnClose;
    private RelativeLayout rl_parent;
    private TextView tv_title;
    private TextView tv_text;
    private ImageView iv_icon;
    /**
     * Both listeners stay null until registered, and events are ignored until then.
     */
    private OnClickNotificationListener clickNotificationListener=null;
    private OnCloseNotificationListener closeNotificationListener=null;

    /**
     * Inflates the layout with no XML attributes, so the layout defaults are kept.
     */
    public NotificationBannerCard(Context context) {
        super(context);
        init(context, null);
    }

    public NotificationBannerCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public NotificationBannerCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context,R.layout.notification_banner,this);
        initComponents();
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.NotificationBannerCard);

        try {

            // getIndexCount counts only attributes actually present, so setters run only for
            // attributes that were given.
            final int n = ta.getIndexCount();
            for (int i = 0; i < n; ++i) {
                int attr = ta.getIndex(i);
                if (attr == R.styleable.NotificationBannerCard_text) {
                    setNotificationText(ta.getString(attr));
                }else if (attr == R.styleable.NotificationBannerCard_title) {
                    setNotificationTitle(ta.getString(attr));
                } else if (attr == R.styleable.NotificationBannerCard_icon) {
                    // The icon attribute is read as a string and used as a Picasso load path; a
                    // null string shows the default drawable.
                    setNotificationIcon(ta.getString(attr));
                }
            }

        } finally {
            // Recycled in finally, so the TypedArray is released even if a setter throws.
            ta.recycle();
        }
    }


    private void initComponents(){
        tv_title=findViewById(R.id.tv_title);
        tv_text=findViewById(R.id.tv_text);
        iv_icon=findViewById(R.id.iv_icon);
        btnClose=findViewById(R.id.btnClose);
        rl_parent=findViewById(R.id.rl_parent);
        // Both clicks pass through this class's methods, which null-check the listener each time,
        // so listeners can be set or changed after inflation.
        btnClose.setOnClickListener(this::onCloseNotification);
        rl_parent.setOnClickListener(this::onClickNotification);
    }

    /**
     * Registering replaces any earlier listener, and passing null turns tap forwarding off.
     */
    public void onClickNotificationListener(NotificationBannerCard.OnClickNotificationListener listener){
        this.clickNotificationListener=listener;
    }

    public void onCloseNotificationListener(NotificationBannerCard.OnCloseNotificationListener listener){
        this.closeNotificationListener=listener;
    }

    public void onClickNotification(View view){
        if(clickNotificationListener!=null){
            clickNotificationListener.onClick(view);
        }
    }

    public void onCloseNotification(View view){
        if(closeNotificationListener!=null){
            closeNotificationListener.onClose(view);
        }
    }

    public CharSequence getNotificationTitle(){
        return tv_title.getText();
    }

    public void setNotificationTitle(CharSequence value){
        tv_title.setText(value);
    }

    public CharSequence getNotificationText(){
        return tv_text.getText();
    }

    public void setNotificationText(CharSequence value){
        tv_text.setText(value);
    }

    public CharSequence getIcon(){
        return "";
    }

    public void setNotificationIcon(CharSequence value){
        if(value!=null) {
            // The value must be a String instance for this cast. The default drawable shows while
            // loading and on error. Pixel sizes come from getDimension truncated to int: the
            // corner radius is Dim50, the margin is Dim1, and the resize is a Dim100 square.
            Picasso.get().load((String) value)
                    .error(R.drawable.defaulticon)
                    .placeholder(R.drawable.defaulticon)
                    .transform(new RoundedCornersTransformation((int) getResources().getDimension(R.dimen.Dim50), (int) getResources().getDimension(R.dimen.Dim1)))
                    .resize((int) getResources().getDimension(R.dimen.Dim100), (int) getResources().getDimension(R.dimen.Dim100))
                    .into(iv_icon);
        }else{
            // With a null value, the default drawable gets the same rounding and size, so both
            // paths look alike.
            Picasso.get().load(R.drawable.defaulticon)
                    .transform(new RoundedCornersTransformation((int) getResources().getDimension(R.dimen.Dim50), (int) getResources().getDimension(R.dimen.Dim1)))
                    .resize((int) getResources().getDimension(R.dimen.Dim100), (int) getResources().getDimension(R.dimen.Dim100))
                    .into(iv_icon);

        }
    }

    public interface OnCloseNotificationListener {
        void onClose(View view);
    }

    public interface OnClickNotificationListener {
        void onClick(View view);
    }
}
