/*
 * A custom dialog that stores a title, a message, an image, an image gallery and up to three
 * button labels through setters, then builds its view in onCreate. onCreate, which Dialog runs on
 * the first show, sets the content view, calls init to bind views, set up the auto-cycling slider
 * and make the window transparent, and then calls populateUI. populateUI shows each part only when
 * its value is non-empty, so setters called after onCreate take effect only if populateUI is
 * called again. Taps on a button layout go through onClick to the matching listener with the
 * standard BUTTON_* constant; nothing here dismisses the dialog.
 */
package com.braralin.www.begourmet.ui.components;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.adapters.SliderAdapter;
import com.bumptech.glide.Glide;
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;

import java.util.ArrayList;
import java.util.List;

public class NotificationDialog extends Dialog implements
        View.OnClickListener,
        DialogInterface {

    private Context cxt;
    /**
     * show sets this to true after the window appears; nothing in this class sets it back.
     */
    public boolean shown;
    /**
     * Inherited through DialogInterface, so this resolves to DialogInterface.OnClickListener
     * rather than View.OnClickListener.
     */
    private OnClickListener positiveButtonListener;
    private OnClickListener neutralButtonListener;
    private OnClickListener negativeButtonListener;
    private TextView tv_title;
    private LottieAnimationView iv_image;
    private TextView tv_message;
    private TextView tv_positive_button;
    private TextView tv_neutral_button;
    private TextView tv_negative_button;
    private RelativeLayout rl_positive_button;
    private RelativeLayout rl_neutral_button;
    private RelativeLayout rl_negative_button;
    private String title;
    private Resources res;
    private String message;
    private String image;
    private SliderView sliderView;
    private SliderAdapter adapter;
    private List<String> gallery=new ArrayList<>();
    /**
     * Null means the slider keeps its layout size; set values are applied as raw layout-param
     * pixels.
     */
    private Integer galleryWidth;
    private Integer galleryHeight;
    private String positiveButton;
    private String neutralButton;
    private String negativeButton;
    private Integer imageWidth;
    private Integer imageHeight;


    public NotificationDialog(Context context) {
        super(context);
        // Kept for Glide and the SliderAdapter, which both need a Context.
        this.cxt = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: views exist only after setContentView, and populateUI writes into the
        // views that init binds.
        setContentView(R.layout.notification_dialog);
        init();
        populateUI();
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    /**
     * Null width or height leaves the earlier value in place rather than clearing it.
     */
    public void setImage(String value, Integer width, Integer height) {
        this.image = value;
        if (width != null)
            this.imageWidth = width;
        if (height != null)
            this.imageHeight = height;
    }

    public void setImage(String value) {
        setImage(value, null, null);
    }

    public void setGallery(List<String> value) {
        setGallery(value, null, null);
    }

    public void setGallery(List<String> value, Integer width, Integer height) {
        // The list is kept by reference; null or an empty list hides the slider.
        this.gallery = value;
        if (width != null)
            this.galleryWidth = width;
        if (height != null)
            this.galleryHeight = height;
    }

    /**
     * A null or empty text hides the button. A null listener leaves the button visible but makes
     * its taps do nothing.
     */
    public void setPositiveButton(String text, OnClickListener listener) {
        this.positiveButton = text;
        this.positiveButtonListener = listener;
    }

    public void setNeutralButton(String text, OnClickListener listener) {
        this.neutralButton = text;
        this.neutralButtonListener = listener;
    }

    public void setNegativeButton(String text, OnClickListener listener) {
        this.negativeButton = text;
        this.negativeButtonListener = listener;
    }

    /**
     * Each part is set to GONE when its value is null or empty, so it takes no space in the
     * layout.
     */
    public void populateUI() {
        if (title != null && !title.equals("")) {
            tv_title.setText(title);
            tv_title.setVisibility(View.VISIBLE);
        } else {
            tv_title.setVisibility(View.GONE);
        }

        if (message != null && !message.equals("")) {
            tv_message.setText(message);
            tv_message.setVisibility(View.VISIBLE);
        } else {
            tv_message.setVisibility(View.GONE);
        }
        if (image != null && !image.equals("")) {
            if (imageWidth != null) {
                iv_image.getLayoutParams().width = imageWidth;
            }
            if (imageHeight != null) {
                iv_image.getLayoutParams().height = imageHeight;
            }
            // Values with an http or https prefix are loaded from the network: those ending in
            // ".json" play as Lottie animations, and the rest are loaded by Glide with fitCenter.
            if (image.startsWith("http:/") || image.startsWith("https:/")) {
                if(image!=null && image.endsWith(".json")){
                    iv_image.setAnimationFromUrl(image);
                    iv_image.playAnimation();
                }else {
                    Glide.with(cxt)
                            .load(image)
                            .fitCenter()
                            .into(iv_image);
                }
            } else {
                // Inline image given as base64, optionally with a data URI prefix
                String base64 = image.substring(image.indexOf(",") + 1);
                // The substring starts after the first comma; with no comma, indexOf gives -1, so
                // the whole string is used, as in "data:image/png;base64,<payload>" becoming
                // "<payload>". Base64.decode throws IllegalArgumentException on malformed input.
                byte[] decodeString = Base64.decode(base64, Base64.DEFAULT);
                // decodeByteArray returns null when the bytes are not a decodable image, and that
                // null is passed on as is.
                Bitmap bmp = BitmapFactory.decodeByteArray(decodeString, 0, decodeString.length);
                iv_image.setImageBitmap(bmp);
            }
            iv_image.setVisibility(View.VISIBLE);
        } else {
            iv_image.setVisibility(View.GONE);
        }


        if (gallery != null && gallery.size() > 0) {
            // The slider's items are replaced first; size overrides apply only when values were
            // given.
            this.adapter.renewItems(this.gallery);
            sliderView.setVisibility(View.VISIBLE);
            if (galleryWidth != null) {
                sliderView.getLayoutParams().width = galleryWidth;
            }
            if (galleryHeight != null) {
                sliderView.getLayoutParams().height = galleryHeight;
            }
        } else {
            sliderView.setVisibility(View.GONE);
        }

        if (positiveButton != null && !positiveButton.equals("")) {
            tv_positive_button.setText(positiveButton);
            rl_positive_button.setVisibility(View.VISIBLE);
        } else {
            rl_positive_button.setVisibility(View.GONE);
        }

        if (neutralButton != null && !neutralButton.equals("")) {
            tv_neutral_button.setText(neutralButton);
            rl_neutral_button.setVisibility(View.VISIBLE);
        } else {
            rl_neutral_button.setVisibility(View.GONE);
        }

        if (negativeButton != null && !negativeButton.equals("")) {
            tv_negative_button.setText(negativeButton);
            rl_negative_button.setVisibility(View.VISIBLE);
        } else {
            rl_negative_button.setVisibility(View.GONE);
        }

    }

    /**
     * Controls both outside touches and the back key.
     */
    public void setCancelable(boolean value) {
        super.setCancelable(value);
        // Touch-outside cancelling always matches the cancelable value.
        if (value) {
            this.setCanceledOnTouchOutside(true);
        } else {
            this.setCanceledOnTouchOutside(false);
        }
    }

    private void init() {
        tv_title = this.findViewById(R.id.tv_title);
        tv_message = this.findViewById(R.id.tv_message);
        tv_negative_button = this.findViewById(R.id.tv_negative_button);
        tv_neutral_button = this.findViewById(R.id.tv_neutral_button);
        tv_positive_button = this.findViewById(R.id.tv_positive_button);
        iv_image = this.findViewById(R.id.iv_image);
        rl_negative_button = this.findViewById(R.id.rl_negative_button);
        rl_neutral_button = this.findViewById(R.id.rl_neutral_button);
        rl_positive_button = this.findViewById(R.id.rl_positive_button);
        rl_negative_button.setOnClickListener(this);
        rl_neutral_button.setOnClickListener(this);
        rl_positive_button.setOnClickListener(this);
        sliderView = this.findViewById(R.id.sliderView);
        adapter = new SliderAdapter(cxt);
        adapter.showProgress(true);
        sliderView.setSliderAdapter(adapter);

        sliderView.setIndicatorAnimation(IndicatorAnimationType.WORM);
        sliderView.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
        sliderView.setAutoCycleDirection(2);
        sliderView.setIndicatorSelectedColor(Color.WHITE);
        sliderView.setIndicatorUnselectedColor(Color.GRAY);
        sliderView.setScrollTimeInSec(4); //set scroll delay in seconds
        // Auto-cycling starts here, before populateUI supplies any gallery items.
        sliderView.startAutoCycle();

        // A transparent window background means only the layout's own drawing shows, without the
        // default dialog frame color.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }


    @Override
    public void show() {
        super.show();
        // Set after super.show, so it becomes true only if show returned without throwing.
        this.shown = true;
    }

    @Override
    public void onClick(View view) {
        // Only the three button layouts register this listener in init, so the default case is
        // never reached from them.
        switch (view.getId()) {
            case R.id.rl_positive_button:
                if (positiveButtonListener != null) {
                    positiveButtonListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
                }
                break;
            case R.id.rl_neutral_button:
                if (neutralButtonListener != null) {
                    neutralButtonListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
                }
                break;
            case R.id.rl_negative_button:
                if (negativeButtonListener != null) {
                    negativeButtonListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
                }
                break;
            default:
                break;
        }
    }
}
