/*
 * Lets the user choose how an order will be paid, picking among cash, POS card, room charge,
 * wallet and saved app card. onCreate reads the current choice (wrapped in a binder), the allowed
 * payment types and the supplier (both JSON) and a gateway ID from the intent extras, sets up the
 * wallet and card lists, then calls populatePaymentTypes. That method shows only the allowed radio
 * buttons and replays the earlier choice through onPaymentMethodClicked. Wallet and card taps, and
 * the confirm button, all go through confirmSelection, which checks the choice and returns it on
 * the launching intent. Wallets and cards load asynchronously, and a card response reruns
 * populateCards to preselect an entry.
 */
package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.Payment.PaymentType;
import com.braralin.www.begourmet.api.PaymentTypeElement;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.CardAdapter;
import com.braralin.www.begourmet.api.adapters.WalletAdapter;
import com.braralin.www.begourmet.api.entities.Card;
import com.braralin.www.begourmet.api.entities.Room;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.Wallet;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.AddressTypeEnum;
import com.braralin.www.begourmet.api.enums.PaymentTypeEnum;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentMethods extends BaseActivity {
    private String operationMode;
    private Resources res;
    private RadioButton btn_cash_payment;
    private RadioButton btn_card_payment;
    private RadioButton btn_room_service;
    private RadioButton btn_wallet;
    private RadioButton btn_app_card;
    private EditText etName;
    private EditText etRoom;
    private RecyclerView rvWallet;
    private RecyclerView rvCard;
    private LinearLayout ll_description;
    private TextView tv_description;

    /**
     * Shared with the adapters by reference, so both lists are changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private ArrayList<Wallet> walletList = new ArrayList<Wallet>();
    /**
     * Index 0 always holds the placeholder from createEmptyCard, both at creation and after each
     * reload in getCards, so saved cards start at index 1.
     */
    private ArrayList<Card> cardList = new ArrayList<Card>();
    private WalletAdapter mWalletAdapter;
    private CardAdapter mCardAdapter;

    private User user;
    /**
     * The choice received from the caller; it is overwritten only when confirmSelection succeeds.
     */
    private PaymentType paymentType;
    private Supplier supplier;
    private Card selectedCard;
    private Wallet selectedWallet;
    /**
     * Working choice, started from paymentType.cloneObject() and then edited by the radio buttons
     * and the wallet and card callbacks; confirmSelection is the only place that copies it back
     * into paymentType.
     */
    private PaymentType selectedPaymentType;
    /**
     * Codes of the methods the supplier allows; populatePaymentTypes ignores it for employees.
     */
    private List<PaymentTypeElement> paymentTypes;
    /**
     * Holds the single error dialog, so a new network error cancels the one already showing before
     * building another.
     */
    private AlertDialog alertDialog;
    private Context cxt = this;
    private Session session;
    /**
     * Falls back to 0 when the launching intent has no such extra; it is passed to GetCards as is.
     */
    private Integer paymentGatewayID;
    RelativeLayout btn_close;

    protected ApplicationContext applicationContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = ((ApplicationContext) this.getApplicationContext());
        setContentView(R.layout.activity_payment_methods);

        res = this.getResources();
        session = new Session(this);
        user = session.getUser();

        etName = (EditText) findViewById(R.id.etName);
        etRoom = (EditText) findViewById(R.id.etRoom);
        btn_cash_payment = (RadioButton) findViewById(R.id.btn_cash_payment);
        btn_card_payment = (RadioButton) findViewById(R.id.btn_card_payment);
        btn_room_service = (RadioButton) findViewById(R.id.btn_room_service);
        btn_wallet = (RadioButton) findViewById(R.id.btn_wallet);
        btn_app_card = (RadioButton) findViewById(R.id.btn_app_card);
        rvWallet = (RecyclerView) findViewById(R.id.rvWallet);
        rvCard = (RecyclerView) findViewById(R.id.rvCard);
        ll_description = (LinearLayout) findViewById(R.id.ll_description);
        tv_description = (TextView) findViewById(R.id.tv_description);

        // The instanceof test also rejects a missing binder, so paymentType and
        // selectedPaymentType stay null when no earlier choice was passed.
        if(getIntent().getExtras() != null && getIntent().getExtras().getBinder("paymentType") instanceof ObjectWrapperForBinder) {
            paymentType = (PaymentType) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("paymentType")).getData();
            selectedPaymentType = paymentType != null ? paymentType.cloneObject() : null;
        }

        if(getIntent().getStringExtra("paymentTypes") != null) {
            paymentTypes = new Convert<PaymentTypeElement>().fromJsonToArray(getIntent().getStringExtra("paymentTypes"), PaymentTypeElement[].class);
        }
        if(getIntent().getStringExtra("supplier") != null) {
            supplier = new Convert<Supplier>().fromJSON(getIntent().getStringExtra("supplier"), Supplier.class);
        }
        // getIntExtra returns the default 0 when the key is absent.
        paymentGatewayID = getIntent().getIntExtra("paymentGatewayID", 0);

        mWalletAdapter = new WalletAdapter(this, walletList, obj -> {onWalletSelected(obj);});
        rvWallet.setAdapter(mWalletAdapter);

        // The placeholder is added before the adapter is built, so position 0 exists even if the
        // card request never succeeds.
        cardList.add(createEmptyCard());
        mCardAdapter = new CardAdapter(this, cardList, obj -> {onCardSelected(obj);});
        mCardAdapter.supplier = supplier;
        rvCard.setAdapter(mCardAdapter);

        // Must run after both adapters are assigned, because it can start getCards and getWallets,
        // whose callbacks notify the adapters. It can also reach populateCards, which writes to
        // mCardAdapter.
        populatePaymentTypes();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applicationContext.setCurrentActivity(this);
    }
    @Override
    protected void onPause() {
        // Leaves this activity registered as current while paused, matching onResume.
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
    /**
     * Unregisters only when the application still points at this instance, so an activity that
     * registered itself later is not cleared.
     */
    private void clearReferences(){
        Activity currActivity = ((ApplicationContext)this.getApplicationContext()).getCurrentActivity();
        if (this.equals(currActivity)) {
            ((ApplicationContext)this.getApplicationContext()).setCurrentActivity(null);
            finish();
        }
    }

    /**
     * All five buttons are hidden first, then only the allowed ones are shown. If the user is not
     * an employee and no paymentTypes extra arrived, every button stays hidden.
     */
    private void populatePaymentTypes() {
        btn_cash_payment.setVisibility(View.GONE); btn_card_payment.setVisibility(View.GONE);
        btn_room_service.setVisibility(View.GONE); btn_wallet.setVisibility(View.GONE); btn_app_card.setVisibility(View.GONE);

        // Employees always get cash, POS card and room, and no wallets or cards are fetched for
        // them.
        if (user != null && user.userType != null && Util.isEmployee(user.userType.userTypeID)) {
            btn_cash_payment.setVisibility(View.VISIBLE); btn_card_payment.setVisibility(View.VISIBLE);btn_room_service.setVisibility(View.VISIBLE);
        } else if (paymentTypes != null) {
            for (PaymentTypeElement ptype : paymentTypes) {
                // Unknown codes match no case and are skipped. The "card" and "wallet" codes also
                // start their network loads here, once for each time the code appears in the list.
                switch (ptype.code) {
                    case "card":
                        getCards();
                        btn_app_card.setVisibility(View.VISIBLE);
                        break;
                    case "pos":
                        btn_card_payment.setVisibility(View.VISIBLE);
                        break;
                    case "room":
                        btn_room_service.setVisibility(View.VISIBLE);
                        break;
                    case "wallet":
                        getWallets();
                        btn_wallet.setVisibility(View.VISIBLE);
                        break;
                    case "cash":
                        btn_cash_payment.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
        // Restores the earlier choice by checking its button and calling the handler directly,
        // because setChecked does not fire the click handler. The type "Card" maps to the POS
        // button and "App" to the saved-card button. Any other type string checks the cash button.
        if (selectedPaymentType != null) {
            switch (selectedPaymentType.type) {
                case "Card": btn_card_payment.setChecked(true); onPaymentMethodClicked(btn_card_payment); break;
                case "App": btn_app_card.setChecked(true); onPaymentMethodClicked(btn_app_card); break;
                case "Room": btn_room_service.setChecked(true);onPaymentMethodClicked(btn_room_service); break;
                case "Wallet": btn_wallet.setChecked(true);onPaymentMethodClicked(btn_wallet); break;
                case "Cash": btn_cash_payment.setChecked(true);onPaymentMethodClicked(btn_cash_payment); break;
                default: btn_cash_payment.setChecked(true);onPaymentMethodClicked(btn_cash_payment); break;
            }
        }
    }

    /**
     * Click handler for all five radio buttons. The three detail panels are hidden first and only
     * the panel for a checked wallet, room or app-card button is shown again. An unchecked event
     * changes nothing but the panels.
     */
    public void onPaymentMethodClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        RelativeLayout wallet_payment_panel = (RelativeLayout) findViewById(R.id.wallet_payment_panel);
        RelativeLayout room_service_payment_panel = (RelativeLayout) findViewById(R.id.room_service_payment_panel);
        RelativeLayout app_payment_panel = (RelativeLayout) findViewById(R.id.app_payment_panel);
        wallet_payment_panel.setVisibility(View.GONE);
        room_service_payment_panel.setVisibility(View.GONE);
        app_payment_panel.setVisibility(View.GONE);

        switch(view.getId()) {
            case R.id.btn_wallet:
                if (checked) {
                    // The current object is kept only when its type already matches, so details
                    // set earlier (wallet, card, room) survive reselecting the same method.
                    // Switching from App to Cash, for example, starts a new PaymentType and drops
                    // the chosen card.
                    if (selectedPaymentType == null || selectedPaymentType.type == null || !selectedPaymentType.type.equals("Wallet")) {
                        selectedPaymentType = new PaymentType();
                    }
                    selectedPaymentType.type = PaymentTypeEnum.Wallet.getPaymentType();
                    selectedPaymentType.code = "wallet";
                    selectedPaymentType.title = "Wallet";
                    wallet_payment_panel.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_cash_payment:
                if (checked) {
                    if (selectedPaymentType == null || selectedPaymentType.type == null || !selectedPaymentType.type.equals("Cash")) {
                        selectedPaymentType = new PaymentType();
                    }
                    selectedPaymentType.type = PaymentTypeEnum.Cash.getPaymentType();
                    selectedPaymentType.code = "cash";
                    selectedPaymentType.title = "Cash";
                }
                break;
            case R.id.btn_card_payment:
                if (checked) {
                    if (selectedPaymentType == null || selectedPaymentType.type == null || !selectedPaymentType.type.equals("Card")) {
                        selectedPaymentType = new PaymentType();
                    }
                    selectedPaymentType.type = PaymentTypeEnum.Card.getPaymentType();
                    // The POS card option sends the code "pos", matching the allowed-type code
                    // that shows this button.
                    selectedPaymentType.code = "pos";
                    selectedPaymentType.title = "Card";
                }
                break;
            case R.id.btn_room_service:
                if (checked) {
                    if (selectedPaymentType == null || selectedPaymentType.type == null || !selectedPaymentType.type.equals("Room")) {
                        selectedPaymentType = new PaymentType();
                    }
                    selectedPaymentType.type = PaymentTypeEnum.Room.getPaymentType();
                    selectedPaymentType.code = "room";
                    selectedPaymentType.title = "Room";
                    room_service_payment_panel.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_app_card:
                if (checked) {
                    if (selectedPaymentType == null || selectedPaymentType.type == null || !selectedPaymentType.type.equals("App")) {
                        selectedPaymentType = new PaymentType();
                    }
                    selectedPaymentType.type = PaymentTypeEnum.App.getPaymentType();
                    // The saved-card option uses the code "card", which is the allowed-type code
                    // that shows btn_app_card.
                    selectedPaymentType.code = "card";
                    selectedPaymentType.title = "App";
                    app_payment_panel.setVisibility(View.VISIBLE);
                    // Preselects a card in the list now that the type is App; before this point
                    // populateCards returns at once.
                    populateCards();
                }
                break;
        }

    }
    /**
     * Opens the map search for a delivery address with startActivity, so no result comes back to
     * this screen.
     */
    public void addNewAddress(View v) {
        Intent i = new Intent(this, MapSearch.class);
        i.putExtra("addressTypeID", AddressTypeEnum.DeliveryAddress.getAddressType());
        startActivity(i);
    }
    /**
     * Needs selectedPaymentType to be non-null. The wallet panel only appears after the wallet
     * button has set it. Tapping a wallet confirms at once, with no separate confirm step.
     */
    public void onWalletSelected(Wallet wallet) {
        selectedPaymentType.wallet = wallet.address;
        selectedPaymentType.walletObj = wallet;

        confirmSelection();
    }
    /**
     * Like onWalletSelected, this relies on the App button having set selectedPaymentType first,
     * and it confirms right away.
     */
    public void onCardSelected(Card card) {
        selectedPaymentType.card = card;

        confirmSelection();
    }

    public void goBack(View v) {
        finish();
    }
    public void confirm(View v) {
        confirmSelection();
    }
    /**
     * Checks the choice for each type, showing a toast and returning on failure. Cash and POS card
     * need no details.
     */
    public void confirmSelection() {
        if (selectedPaymentType == null || selectedPaymentType.type == null) {
            Toast.makeText(this, "Please, select a payment method.", Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedPaymentType.type.equals(PaymentTypeEnum.Wallet.getPaymentType())) {
            // A null or empty wallet address is rejected, so a wallet has to be tapped before
            // confirming.
            if (selectedPaymentType.wallet == null || selectedPaymentType.wallet.equals("")) {
                Toast.makeText(this, "Please, select a wallet.", Toast.LENGTH_LONG).show();
                return;
            }
        }
        else if (selectedPaymentType.type.equals(PaymentTypeEnum.Room.getPaymentType())) {
            // A new Room is built from the two text fields on every confirm, so earlier room
            // details are replaced by whatever is typed now. A blank name or room number stops the
            // confirm.
            selectedPaymentType.room = new Room();
            selectedPaymentType.room.client = etName.getText().toString();
            selectedPaymentType.room.number = etRoom.getText().toString();
            if (selectedPaymentType.room == null || selectedPaymentType.room.client.equals("") || selectedPaymentType.room.number.equals("")) {
                Toast.makeText(this, "Please, fill in informations about room.", Toast.LENGTH_LONG).show();
                return;
            }
        }
        else if (selectedPaymentType.type.equals(PaymentTypeEnum.App.getPaymentType())) {
            // Only null is rejected. populateCards sets the card to the index-0 placeholder when
            // nothing else matches, and that placeholder passes this check.
            if (selectedPaymentType.card == null) {
                Toast.makeText(this, "Please, fill in informations about your card.", Toast.LENGTH_LONG).show();
                return;
            }
        }

        paymentType = selectedPaymentType;

        // Reuses the launching intent, so the caller gets back its own extras plus the new
        // paymentType binder.
        Intent intent = getIntent();
        Bundle bundle = new Bundle();
        bundle.putBinder("paymentType", new ObjectWrapperForBinder(paymentType));
        intent.putExtras(bundle);
        // The result code is the PaymentType value of ActivityRequestCode rather than RESULT_OK,
        // so the caller has to compare against that value.
        setResult(ActivityRequestCode.PaymentType.getActivityRequestCode(), intent);
        finish();
    }

    /**
     * Fetches the user's wallets with the authorization headers. Requests are queued
     * asynchronously and their callbacks run on the main thread, where the adapter and dialogs can
     * be touched.
     */
    public void getWallets() {
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        UserClient client = new RetrofitClient().getClient(this).create(UserClient.class);
        client.GetWallets(headers).enqueue(new Callback<List<Wallet>>() {
            @Override
            public void onResponse(Call<List<Wallet>> call, Response<List<Wallet>> response) {
                // On success the list contents are replaced, not appended, so a retry does not
                // duplicate wallets.
                if(response.body() != null && response.isSuccessful()) {
                    walletList.clear();
                    walletList.addAll(response.body());
                    mWalletAdapter.notifyDataSetChanged();
                } else if (response.errorBody() != null) {
                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                    // The error dialog shows only when isAuthenticated returns true for the parsed
                    // error body. It uses the server's "message" field, falling back to the
                    // connection-lost string.
                    if (ApiHandler.isAuthenticated(jObjError, PaymentMethods.this)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(PaymentMethods.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    // Try again simply reissues the whole request, and its
                                    // response is handled by a new callback of the same shape.
                                    getWallets();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> {
                                    dialog.cancel();
                                })
                                .setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                                .create();
                        // cxt is this activity, so the cast always applies; the isFinishing check
                        // stops the dialog being shown on an activity that is closing.
                        if (cxt instanceof Activity) {
                            Activity dialogActivity = (((Activity) cxt));
                            if (dialogActivity != null && !dialogActivity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<List<Wallet>> call, Throwable throwable) {
                // Only I/O failures, such as no connection, show a dialog. Any other throwable is
                // ignored without feedback.
                if (throwable instanceof IOException) {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(PaymentMethods.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                getWallets();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();
                            })
                            .setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (cxt instanceof Activity) {
                        Activity dialogActivity = (((Activity) cxt));
                        if (dialogActivity != null && !dialogActivity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }
    /**
     * Fetches saved cards for paymentGatewayID and handles errors the same way getWallets does.
     */
    public void getCards() {
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        UserClient client = new RetrofitClient().getClient(this).create(UserClient.class);
        client.GetCards(headers, paymentGatewayID).enqueue(new Callback<List<Card>>() {
            @Override
            public void onResponse(Call<List<Card>> call, Response<List<Card>> response) {
                if(response.body() != null && response.isSuccessful()) {
                    cardList.clear();
                    // The placeholder is put back at index 0 after clearing, so the position
                    // scheme used by populateCards holds after every reload.
                    cardList.add(createEmptyCard());
                    // Saved cards are left out only when every link of the supplier's gateway
                    // settings is present and saveCard is explicitly false. A null anywhere in
                    // that chain counts as allowed. With saveCard false, for example, the list is
                    // just the placeholder.
                    if (supplier != null && supplier.paymentSettings != null && supplier.paymentSettings.paymentGateway != null && supplier.paymentSettings.paymentGateway.properties != null && supplier.paymentSettings.paymentGateway.properties.saveCard != null && !supplier.paymentSettings.paymentGateway.properties.saveCard) { }
                    else { cardList.addAll(response.body());}
                    mCardAdapter.notifyDataSetChanged();
                    // Reapplies the selection against the new list, since the request can finish
                    // after the App button was already chosen.
                    populateCards();
                } else if (response.errorBody() != null) {
                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                    if (ApiHandler.isAuthenticated(jObjError, PaymentMethods.this)) {
                        if (alertDialog != null) {
                            alertDialog.cancel();
                        }
                        alertDialog = new AlertDialog.Builder(PaymentMethods.this, R.style.MyDialogTheme)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    getCards();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> {
                                    dialog.cancel();
                                })
                                .setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                                .create();
                        if (cxt instanceof Activity) {
                            Activity dialogActivity = (((Activity) cxt));
                            if (dialogActivity != null && !dialogActivity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<List<Card>> call, Throwable throwable) {
                if (throwable instanceof IOException) {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(PaymentMethods.this, R.style.MyDialogTheme)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                getCards();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();
                            })
                            .setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (cxt instanceof Activity) {
                        Activity dialogActivity = (((Activity) cxt));
                        if (dialogActivity != null && !dialogActivity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Selects a list entry for the App choice and tells the adapter which row to highlight. If a
     * card is already chosen it is looked up by cardID; otherwise the first card with isDefault
     * set becomes the choice.
     */
    public void populateCards() {
        if (selectedPaymentType == null || selectedPaymentType.type == null || !selectedPaymentType.type.equals("App")) return;
        if (cardList == null || cardList.size() <= 0) return;

        int pos = 0;
        boolean found = false;
        if (selectedPaymentType.card != null) {
            for (Card c: cardList) {
                // Both IDs must be non-null to match, so a chosen card with no cardID never
                // matches and falls back to index 0.
                if (c.cardID != null && selectedPaymentType.card.cardID != null && c.cardID.equals(selectedPaymentType.card.cardID)) {
                    found = true;
                    break;
                }
                pos++; // index of card
            }
        }
        else {
            for (Card c: cardList) {
                if (c.isDefault) {
                    selectedPaymentType.card = c;
                    found = true;
                    break;
                }
                pos++; // index of card
            }
        }
        // Whether nothing matched or the match is the first row, pos ends as 0 and the placeholder
        // becomes the card. For example, with a placeholder, card A and card B, where B is the
        // first with isDefault set, pos counts 0, 1 and stops at 2, so B is selected and row 2 is
        // highlighted.
        if (!found) {
            pos = 0;
        }
        if (pos == 0) { // not found in list, or found first
            selectedPaymentType.card = cardList.get(0); // first is being selected as default
        }
        mCardAdapter.selectedPosition = pos;
        mCardAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the placeholder entry flagged with enrollCard. It sits ahead of the saved cards, and
     * populateCards falls back to it when no other card is chosen.
     */
    public Card createEmptyCard() {
        Card card = new Card();
        card.enrollCard = true;
        return card;
    }
}
