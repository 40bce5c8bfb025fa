/*
 * Shows the details of one delivery order: its number, due date, payment, pickup and delivery
 * addresses and times, extra notes and line items. The order arrives as an OrderRequest wrapped in
 * an ObjectWrapperForBinder in the launching intent. onCreate reads it, then init binds the views
 * and wires the click listeners, and then populateUI fills those views; init must come first
 * because populateUI writes into the views and the adapter that init creates. The pickup and
 * delivery sections each offer a map view that starts DeliveryBoyLocation, a direct phone call and
 * a WhatsApp link. A phone call needs CALL_PHONE; if it is missing, the permission is requested
 * with a code naming which contact to dial, and onRequestPermissionsResult places that call once
 * the user grants it.
 */
package com.braralin.www.begourmet.ui.delivery;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.ArticleOrderRequestDetailAdapter;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.utils.Util;

import java.util.ArrayList;

/**
 * Registers itself with the shared ApplicationContext as the current activity while visible, and
 * unregisters only in onDestroy, and only if no other activity has taken its place.
 */
public class DeliveryOrderView extends BaseActivity {
    protected ApplicationContext applicationContext;
    private User user;
    private Context context = this;
    private AlertDialog alertDialog;
    private Resources res;
    /**
     * Stays null when the intent carries no wrapped order; populateUI then fills nothing, and the
     * address and WhatsApp handlers return without acting.
     */
    private OrderRequest orderRequest;

    /**
     * These request codes come back in onRequestPermissionsResult and tell it whose number to dial
     * after CALL_PHONE is granted: 1 for the pickup contact, 2 for the order's delivery contact.
     */
    private static final int REQUEST_PICKUP_PHONE_CALL = 1;
    private static final int REQUEST_DELIVERY_PHONE_CALL = 2;

    private Button btn_submit;
    private RelativeLayout btn_close,
            rl_pickup_address_pin,
            rl_pickup_phone_call,
            rl_pickup_whatsapp,
            rl_delivery_address_pin,
            rl_delivery_phone_call,
            rl_delivery_whatsapp;
    private RecyclerView rv_order_details;


    private TextView tv_order_no,tv_order_date,tv_payment_method, tv_total, tv_pickup_date,tv_pickup_address,tv_pickup_contact_info,tv_delivery_date,tv_delivery_address,tv_delivery_contact_info,tv_more_info;

    private LinearLayout order_info_panel, pickup_info_panel, delivery_info_panel, more_info_panel, package_content_panel, payment_panel;



    private ArticleOrderRequestDetailAdapter mArticleOrderRequestDetailAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_delivery_order_view);

        user = new Session(this).getUser();
        this.res = this.getResources();


        // getBinder yields null when the key is absent, and instanceof is false for null, so a
        // missing or foreign extra simply leaves orderRequest null instead of throwing. The order
        // travels inside the binder wrapper rather than being parcelled field by field.
        if(this.getIntent().getExtras() != null && this.getIntent().getExtras().getBinder("orderRequest") instanceof ObjectWrapperForBinder) {
            orderRequest = (OrderRequest) ((ObjectWrapperForBinder) this.getIntent().getExtras().getBinder("orderRequest")).getData();
        }





        // populateUI needs the views and the adapter that init assigns, so swapping these two
        // calls would make it dereference null fields.
        init();
        populateUI();



    }


    @Override
    protected void onResume() {
        super.onResume();
        // Marks this screen as the app's current activity each time it returns to the foreground.
        applicationContext.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        // Pausing keeps this activity registered rather than clearing it, so clearReferences in
        // onDestroy still finds itself registered and can unset the entry.
        applicationContext.setCurrentActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void clearReferences(){
        // The entry is cleared only when it still points here, so a newer activity that has
        // already registered itself is not unset by this one being destroyed.
        if (this.equals(applicationContext.getCurrentActivity())){
            applicationContext.setCurrentActivity(null);
            finish();
        }
    }

    public void init() {
        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_close = (RelativeLayout) findViewById(R.id.btn_close);

        rl_pickup_address_pin = (RelativeLayout) findViewById(R.id.rl_pickup_address_pin);
        rl_pickup_phone_call = (RelativeLayout) findViewById(R.id.rl_pickup_phone_call);
        rl_pickup_whatsapp = (RelativeLayout) findViewById(R.id.rl_pickup_whatsapp);

        rl_delivery_address_pin = (RelativeLayout) findViewById(R.id.rl_delivery_address_pin);
        rl_delivery_phone_call = (RelativeLayout) findViewById(R.id.rl_delivery_phone_call);
        rl_delivery_whatsapp = (RelativeLayout) findViewById(R.id.rl_delivery_whatsapp);


        tv_order_no = (TextView) findViewById(R.id.tv_order_no);
        tv_order_date = (TextView) findViewById(R.id.tv_order_date);

        tv_payment_method = (TextView) findViewById(R.id.tv_payment_method);
        tv_total = (TextView) findViewById(R.id.tv_total);

        tv_pickup_date = (TextView) findViewById(R.id.tv_pickup_date);
        tv_pickup_address = (TextView) findViewById(R.id.tv_pickup_address);
        tv_pickup_contact_info = (TextView) findViewById(R.id.tv_pickup_contact_info);

        tv_delivery_date = (TextView) findViewById(R.id.tv_delivery_date);
        tv_delivery_address = (TextView) findViewById(R.id.tv_delivery_address);
        tv_delivery_contact_info = (TextView) findViewById(R.id.tv_delivery_contact_info);

        tv_more_info = (TextView) findViewById(R.id.tv_more_info);

        rv_order_details = (RecyclerView) findViewById(R.id.rv_order_details);

        order_info_panel = (LinearLayout) findViewById(R.id.order_info_panel);
        pickup_info_panel = (LinearLayout) findViewById(R.id.pickup_info_panel);
        delivery_info_panel = (LinearLayout) findViewById(R.id.delivery_info_panel);
        more_info_panel = (LinearLayout) findViewById(R.id.more_info_panel);
        package_content_panel = (LinearLayout) findViewById(R.id.package_content_panel);
        payment_panel = (LinearLayout) findViewById(R.id.payment_panel);



        // Both the close and the submit buttons just end the screen; neither sets a result nor
        // changes the order.
        btn_close.setOnClickListener(view -> {
            finish();
        });

        btn_submit.setOnClickListener(view -> {
            finish();
        });

        rl_pickup_address_pin.setOnClickListener(view -> {
            onPickupAddressClicked(view);
        });

        rl_pickup_phone_call.setOnClickListener(view -> {
            onPickupPhoneCallClicked(view);
        });

        rl_pickup_whatsapp.setOnClickListener(view -> {
            onPickupWhatsappClicked(view);
        });


        rl_delivery_address_pin.setOnClickListener(view -> {
            onDeliveryAddressClicked(view);
        });

        rl_delivery_phone_call.setOnClickListener(view -> {
            onDeliveryPhoneCallClicked(view);
        });

        rl_delivery_whatsapp.setOnClickListener(view -> {
            onDeliveryWhatsappClicked(view);
        });

        // The adapter starts with an empty list, and rows appear only when populateUI passes the
        // order's details to onNewData. If the order has no details, the list stays empty.
        mArticleOrderRequestDetailAdapter = new ArticleOrderRequestDetailAdapter(new ArrayList<>(),null, true,this,null,false,null);
        // Both display flags are switched off before the adapter is attached, so the first layout
        // pass already uses these settings.
        mArticleOrderRequestDetailAdapter.showExpanded = false;
        mArticleOrderRequestDetailAdapter.showTotal = false;

        rv_order_details.setAdapter(mArticleOrderRequestDetailAdapter);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs after the system permission dialog closes. Only the two CALL_PHONE codes are
        // handled, and any other code is ignored.
        switch (requestCode) {
            case REQUEST_PICKUP_PHONE_CALL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    try {
                        // Each link of the chain is checked, so a pickup address without contact
                        // info or without a phone number quietly places no call.
                        if(orderRequest.pickupAddress != null &&  orderRequest.pickupAddress.contactInfo != null && orderRequest.pickupAddress.contactInfo.phone != null) {
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + orderRequest.pickupAddress.contactInfo.phone));
                            // Checks the permission again right before the call; 0 is the value of
                            // PackageManager.PERMISSION_GRANTED.
                            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) == 0) {
                                startActivity(intent);
                            }

                        }
                    } catch (SecurityException e){
                        // A refused ACTION_CALL is only logged; the user sees no message.
                        e.printStackTrace();
                    }
                }
                return;
            }
            case REQUEST_DELIVERY_PHONE_CALL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    try {
                        // The delivery side dials the order's own contactInfo, not contact data
                        // stored on deliveryAddress, matching what populateUI shows in the
                        // delivery section.
                        if(orderRequest.contactInfo != null && orderRequest.contactInfo.phone != null) {
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + orderRequest.contactInfo.phone));
                            if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) == 0) {
                                startActivity(intent);
                            }

                        }
                    } catch (SecurityException e){
                        e.printStackTrace();
                    }
                }
                return;
            }
        }
    }

    /**
     * Opens the map screen centred on the pickup location. Nothing happens if orderRequest or
     * pickupAddress is null.
     */
    public void onPickupAddressClicked(View view){
        if(orderRequest == null || orderRequest.pickupAddress == null) {
            return;
        }

        // The map screen receives both the whole order and the single location to focus on.
        // hideOrderInfo=true is sent along with them, so the screen gets the order data together
        // with that flag.
        Intent intent = new Intent(context, DeliveryBoyLocation.class);

        //prep the parameters are pass as binder.
        Bundle bundle = new Bundle();
        bundle.putBinder("orderRequest", new ObjectWrapperForBinder(orderRequest));
        bundle.putBinder("viewLocation", new ObjectWrapperForBinder(orderRequest.pickupAddress.location));
        intent.putExtras(bundle);
        intent.putExtra("hideOrderInfo",true);

        startActivity(intent);
    }

    public void onPickupPhoneCallClicked(View view){

        // Check permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

            // The call is not placed now; it runs later from onRequestPermissionsResult under
            // REQUEST_PICKUP_PHONE_CALL, and only if the user grants the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    REQUEST_PICKUP_PHONE_CALL);
        } else {
            try {


                // With no pickup contact or no phone number, the tap does nothing.
                if(orderRequest.pickupAddress != null &&  orderRequest.pickupAddress.contactInfo != null && orderRequest.pickupAddress.contactInfo.phone != null) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + orderRequest.pickupAddress.contactInfo.phone));
                    startActivity(intent);

                }
            } catch (SecurityException e){
                e.printStackTrace();
            }
        }

    }

    public void onPickupWhatsappClicked(View view){

        if(orderRequest != null && orderRequest.pickupAddress!=null && orderRequest.pickupAddress.contactInfo != null && orderRequest.pickupAddress.contactInfo.phone != null) {
            // Builds a wa.me link from the pickup phone after Util.formatPhoneForWhatsapp has
            // reformatted it. ACTION_VIEW hands the link to whichever app resolves it, such as
            // WhatsApp or a browser.
            Uri uri = Uri.parse("https://wa.me/" + Util.formatPhoneForWhatsapp(orderRequest.pickupAddress.contactInfo.phone));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

    }

    /**
     * Same as onPickupAddressClicked but for deliveryAddress.location. It likewise does nothing
     * when orderRequest or deliveryAddress is null.
     */
    public void onDeliveryAddressClicked(View view){
        if(orderRequest == null || orderRequest.deliveryAddress == null) {
            return;
        }

        Intent intent = new Intent(context, DeliveryBoyLocation.class);

        //prep the parameters are pass as binder.
        Bundle bundle = new Bundle();
        bundle.putBinder("orderRequest", new ObjectWrapperForBinder(orderRequest));
        // Differs from the pickup handler only in the location passed as viewLocation.
        bundle.putBinder("viewLocation", new ObjectWrapperForBinder(orderRequest.deliveryAddress.location));
        intent.putExtras(bundle);
        intent.putExtra("hideOrderInfo",true);

        startActivity(intent);

    }

    public void onDeliveryPhoneCallClicked(View view){

        // Check permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

            // As in the pickup case, the actual dialling is deferred to
            // onRequestPermissionsResult, here under REQUEST_DELIVERY_PHONE_CALL.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    REQUEST_DELIVERY_PHONE_CALL);
        } else {
            try {
                if(orderRequest.contactInfo != null && orderRequest.contactInfo.phone != null) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + orderRequest.contactInfo.phone));
                    startActivity(intent);

                }
            } catch (SecurityException e){
                e.printStackTrace();
            }
        }

    }

    public void onDeliveryWhatsappClicked(View view){
        // Uses the same order-level contact as the delivery call, and it also guards against a
        // null order.
        if(orderRequest != null && orderRequest.contactInfo !=null && orderRequest.contactInfo.phone != null) {
            Uri uri = Uri.parse("https://wa.me/" + Util.formatPhoneForWhatsapp(orderRequest.contactInfo.phone));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

    }


    private void populateUI() {
        // Without an order, every view keeps whatever the layout defines, and both panels keep
        // their layout visibility.
        if(orderRequest != null) {

            // Formatting with %s turns any value into text, including null, which becomes the word
            // "null".
            tv_order_no.setText(String.format("%s",orderRequest.articleOrderRequestID));
            // The pattern gives a two-digit day, month and year, then the time on a 24-hour clock,
            // all separated as written.
            tv_order_date.setText(String.format("%s",Util.formatDate(orderRequest.dueDate,"dd-MM-yy HH:mm")));

            // The payment panel appears only for a positive dueAmount; a zero or negative amount
            // hides the panel and leaves both payment texts unset.
            if(orderRequest.dueAmount>0){
                payment_panel.setVisibility(View.VISIBLE);
                tv_payment_method.setText(String.format("%s",orderRequest.paymentType!=null && orderRequest.paymentType.type != null ? orderRequest.paymentType.type:""));
                // Shows the amount, a space, then the currency code. A missing currency or code
                // leaves the amount followed by a trailing space.
                tv_total.setText(String.format("%s %s",orderRequest.dueAmount,  orderRequest.currency!=null && orderRequest.currency.code != null ? orderRequest.currency.code:""));
            }else {
                payment_panel.setVisibility(View.GONE);
            }

            // Pickup and delivery times come from deliveryInfo.assignOrder, not from the order
            // itself; if any link in that chain is null, the date is blanked.
            if(orderRequest.deliveryInfo != null && orderRequest.deliveryInfo.assignOrder != null && orderRequest.deliveryInfo.assignOrder.pickupTime != null) {
                tv_pickup_date.setText(Util.formatDate(orderRequest.deliveryInfo.assignOrder.pickupTime, "dd-MM-yy HH:mm"));
            }else {
                tv_pickup_date.setText("");
            }

            if(orderRequest.pickupAddress != null){
                tv_pickup_address.setText(String.format("%s",orderRequest.pickupAddress.getAddress()));
                // Shown as "name, phone". With no contact info both parts are empty and the text
                // reads just ", ".
                tv_pickup_contact_info.setText(String.format("%s, %s",orderRequest.pickupAddress.contactInfo != null ? orderRequest.pickupAddress.contactInfo.getName() : "",orderRequest.pickupAddress.contactInfo!=null && orderRequest.pickupAddress.contactInfo.phone != null ? orderRequest.pickupAddress.contactInfo.phone : ""));
            } else {
                tv_pickup_address.setText("");
                tv_pickup_contact_info.setText("");
            }


            if(orderRequest.deliveryInfo != null && orderRequest.deliveryInfo.assignOrder != null && orderRequest.deliveryInfo.assignOrder.deliveryTime != null) {
                tv_delivery_date.setText(Util.formatDate(orderRequest.deliveryInfo.assignOrder.deliveryTime, "dd-MM-yy HH:mm"));
            }else  {
                tv_delivery_date.setText("");
            }

            if(orderRequest.deliveryAddress != null) {
                tv_delivery_address.setText(String.format("%s",orderRequest.deliveryAddress.getAddress()));
                // The delivery contact is taken from the order-level contactInfo but shown only
                // when a deliveryAddress exists; with no delivery address, both address and
                // contact are cleared.
                tv_delivery_contact_info.setText(String.format("%s, %s",orderRequest.contactInfo != null ? orderRequest.contactInfo.getName() : "",orderRequest.contactInfo!=null && orderRequest.contactInfo.phone != null ? orderRequest.contactInfo.phone:""));
            } else {
                tv_delivery_address.setText("");
                tv_delivery_contact_info.setText("");
            }

            // Null and empty notes both hide the more-info panel; any other text, even whitespace,
            // shows it.
            if(orderRequest.extraInfo != null && !orderRequest.extraInfo.equals("")){
                more_info_panel.setVisibility(View.VISIBLE);
                tv_more_info.setText(String.format("%s",orderRequest.extraInfo != null ? orderRequest.extraInfo : ""));
            }else {
                more_info_panel.setVisibility(View.GONE);
            }


            // The adapter is fed only when the order carries a details list; otherwise it keeps
            // the empty list from init.
            if(orderRequest.articleOrderRequestDetails != null){
                mArticleOrderRequestDetailAdapter.onNewData(orderRequest.articleOrderRequestDetails);
            }
        }
    }



}
