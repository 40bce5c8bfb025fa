/*
 * Displays a dialog-styled activity whose title, image and up to three buttons come from a
 * CustomDialog decoded from the JSON string in the "dialog" intent extra. onCreate binds the views
 * and click handlers in init, decodes the extra, then fills the views in populateUI, so init has
 * to run before populateUI. Each button click calls the matching public OnClickListener field,
 * passing this activity as the DialogInterface together with the standard button constant. cancel
 * and dismiss both finish the activity. On destroy the activity removes itself from
 * applicationContext's current-activity slot.
 */
package com.braralin.www.begourmet.ui.notifications;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.utils.Convert;
import com.squareup.picasso.Picasso;

public class NotificationPopup extends BaseActivity implements DialogInterface {
    /**
     * Every use of this field checks it for null first.
     */
    protected ApplicationContext applicationContext;
    private Resources res;
    private TextView tv_title;
    private ImageView iv_image;
    private TextView tv_negative_button;
    private TextView tv_neutral_button;
    private TextView tv_positive_button;
    private RelativeLayout rl_negative_button;
    private RelativeLayout rl_neutral_button;
    private RelativeLayout rl_positive_button;

    /**
     * These are set by whoever holds the instance; a null listener makes the matching button click
     * do nothing.
     */
    public OnClickListener positiveButtonListener;
    public OnClickListener negativeButtonListener;
    public OnClickListener neutralButtonListener;

    private CustomDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notification_dialog);

        init();

        // Without the extra, dialog stays null and populateUI leaves the layout as inflated.
        if(getIntent().getStringExtra("dialog") != null){
            Convert<CustomDialog> converter = new Convert<>();
            dialog = converter.fromJSON(getIntent().getStringExtra("dialog"), CustomDialog.class);
        }

        populateUI();
    }

    @Override
    protected void onPause() {
        // Registers this activity as the current one when it pauses; clearReferences later removes
        // it only if it is still registered.
        if(applicationContext != null)applicationContext.setCurrentActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    private void clearReferences() {
        if(applicationContext != null){
            Activity currActivity = applicationContext.getCurrentActivity();
            // The slot is cleared only if it still points at this instance, so a different
            // activity registered after this one is left in place.
            if (currActivity != null && this.equals(currActivity)) {
                applicationContext.setCurrentActivity(null);
            }
        }
    }

    private void init(){
        tv_title = findViewById(R.id.tv_title);
        tv_negative_button = findViewById(R.id.tv_negative_button);
        tv_neutral_button = findViewById(R.id.tv_neutral_button);
        tv_positive_button = findViewById(R.id.tv_positive_button);
        iv_image = findViewById(R.id.iv_image);

        rl_negative_button = findViewById(R.id.rl_negative_button);
        rl_neutral_button = findViewById(R.id.rl_neutral_button);
        rl_positive_button = findViewById(R.id.rl_positive_button);

        rl_negative_button.setOnClickListener((view) -> {
            onNegativeButtonClicked(view);
        });

        rl_neutral_button.setOnClickListener((view) -> {
            onNeutralButtonClicked(view);
        });

        rl_positive_button.setOnClickListener((view) -> {
            onPositiveButtonClicked(view);
        });
    }

    private void populateUI(){
        if (dialog != null) {
            // Each element follows the same rule: a null or empty string hides it; otherwise its
            // text or image is set and it is made visible.
            if(this.dialog.title != null && !this.dialog.title.equals("")) {
                tv_title.setText(this.dialog.title);
                tv_title.setVisibility(View.VISIBLE);
            }else{
                tv_title.setVisibility(View.GONE);
            }

            if(this.dialog.image != null && !this.dialog.image.equals("")) {
                // Picasso loads the image asynchronously and falls back to ic_logo on error, while
                // the view is made visible straight away.
                Picasso.get()
                        .load(this.dialog.image)
                        .error(R.drawable.ic_logo)
                        .into(iv_image);
                iv_image.setVisibility(View.VISIBLE);
            }else{
                iv_image.setVisibility(View.GONE);
            }

            if(this.dialog.negativeButton != null && !this.dialog.negativeButton.equals("")) {
                tv_negative_button.setText(this.dialog.negativeButton);
                rl_negative_button.setVisibility(View.VISIBLE);
            }else{
                rl_negative_button.setVisibility(View.GONE);
            }

            if(this.dialog.neutralButton != null && !this.dialog.neutralButton.equals("")) {
                tv_neutral_button.setText(this.dialog.neutralButton);
                rl_neutral_button.setVisibility(View.VISIBLE);
            }else{
                rl_neutral_button.setVisibility(View.GONE);
            }

            if(this.dialog.positiveButton != null && !this.dialog.positiveButton.equals("")) {
                tv_positive_button.setText(this.dialog.positiveButton);
                rl_positive_button.setVisibility(View.VISIBLE);
            }else{
                rl_positive_button.setVisibility(View.GONE);
            }
        }
    }

    public void onNegativeButtonClicked(View view){
        if(negativeButtonListener != null){
            // Passing this as the DialogInterface lets the listener call dismiss or cancel, which
            // finishes the activity.
            negativeButtonListener.onClick(this,BUTTON_NEGATIVE);
        }
    }

    public void onNeutralButtonClicked(View view){
        if(neutralButtonListener != null){
            neutralButtonListener.onClick(this,BUTTON_NEUTRAL);
        }
    }

    public void onPositiveButtonClicked(View view){
        if(positiveButtonListener != null){
            positiveButtonListener.onClick(this,BUTTON_POSITIVE);
        }
    }

    @Override
    public void cancel() {
        // cancel and dismiss behave the same way: each simply finishes the activity.
        finish();
    }

    @Override
    public void dismiss() {
        finish();
    }
}
