/*
 * Loads the user's phone contacts and shows them in a list for the order request passed in the
 * intent, marking which numbers belong to registered users. The flow is a chain of asynchronous
 * steps: onCreate starts GetReferral, whose success stores the member code in referral and calls
 * EnableRuntimePermission, which either asks for READ_CONTACTS or goes straight to
 * populateContacts. populateContacts rebuilds the list view from the contacts and then calls
 * CheckPhones, whose server reply flags matching items in place. The search box feeds filtered
 * contact lists back into populateContacts, but only once referral is set and the permission is
 * granted.
 */
package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.CheckPhoneObject;
import com.braralin.www.begourmet.api.CheckPhoneRequest;
import com.braralin.www.begourmet.api.ContactItem;
import com.braralin.www.begourmet.api.GetReferralResponse;
import com.braralin.www.begourmet.api.MyCustomLayoutManager;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.InviteContactToBillAdapter;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.tomash.androidcontacts.contactgetter.entity.ContactData;
import com.tomash.androidcontacts.contactgetter.entity.PhoneNumber;
import com.tomash.androidcontacts.contactgetter.main.contactsGetter.ContactsGetterBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ContactToBill extends AppCompatActivity {

    String searchKeyValue = "";

    ArrayList<String> StoreContacts;
    Cursor cursor;
    String name, phonenumber;
    public static final int RequestPermissionCode = 1;
    ListView listView;
    ArrayAdapter<String> arrayAdapter;
    Button button;

    /**
     * Replaced on every populateContacts call, so the CheckPhones callback notifies whichever
     * adapter is current when the reply arrives.
     */
    private InviteContactToBillAdapter mAdapterContacts;

    Resources res;

    private AlertDialog alertDialog;

    /**
     * The activity itself; used for permission checks and as the Activity tested before a dialog
     * is shown.
     */
    Context context = ContactToBill.this;
    /**
     * Stays null until GetReferral succeeds; while null, typing in the search box does nothing.
     * Once set, it is copied into every ContactItem built by populateContacts.
     */
    String referral;

    Session session;
    User user;

    /**
     * Rebuilt by each populateContacts call. Each item's id equals its index here, which
     * CheckPhones relies on when it notifies single item changes.
     */
    private ArrayList<ContactItem> listItemsContacts = new ArrayList<>();


    /**
     * Read from the intent with 0 as the default when the extra is absent, and handed to each new
     * adapter.
     */
    private Integer articleOrderRequestID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_to_bill);

        res = getResources();
        session = new Session(this);
        user = session.getUser();

        // Only starts the network call; contacts are loaded later from its success callback, not
        // here.
        GetReferral();

        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        EditText etSearch = findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int count) {
                // Ignores input until the referral code has arrived and contacts may be read, so
                // no list is built without a code to attach.
                if (referral == null || ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                if (charSequence.length() >= 1) {
                    // Any non-empty text reloads only contacts that have a phone and whose name
                    // matches the text, and rebuilds the list from them.
                    List<ContactData> contactDataFiltered = new ContactsGetterBuilder(getApplicationContext()).onlyWithPhones().withNameLike(charSequence.toString()).buildList();
                    if (contactDataFiltered.size() > 0) {
                        populateContacts(contactDataFiltered);
                    } else {
                        // No match shows the empty-state view instead of an empty list.
                        ShowDefault();
                    }

                } else {
                    // Clearing the field, for example deleting the last character, reloads every
                    // contact that has a phone.
                    List<ContactData> contactDataFiltered = new ContactsGetterBuilder(getApplicationContext()).onlyWithPhones().buildList();
                    populateContacts(contactDataFiltered);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // onCreate finishes before any Retrofit callback runs on the main thread, so this value is
        // already set when populateContacts first uses it.
        articleOrderRequestID = getIntent().getIntExtra("articleOrderRequestID", 0);

    }

    /**
     * Shows the "no contacts" layout and hides the list container; populateContacts reverses both.
     */
    private void ShowDefault() {
        LinearLayout llNoContacts = findViewById(R.id.llNoContacts);
        llNoContacts.setVisibility(View.VISIBLE);
        RelativeLayout rlContacts = findViewById(R.id.rvContacts);
        rlContacts.setVisibility(View.GONE);
    }



    /**
     * Reached only from GetReferral's success path. If permission is missing, loading continues in
     * onRequestPermissionsResult instead of here.
     */
    public void EnableRuntimePermission() {
        //Check if the READ_CONTACTS permission is not granted
        if(ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS)==PackageManager.PERMISSION_DENIED){
            //Go to the activity in charge of the permission
            ActivityCompat.requestPermissions(ContactToBill.this,
                    new String[]{ android.Manifest.permission.READ_CONTACTS}, RequestPermissionCode);
        } else {
            //If the permissions is alredy accepted get the contact list
            List<ContactData> list = new ContactsGetterBuilder(context).onlyWithPhones().buildList();
            populateContacts(list);
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Here is where we can access the response given by the user.
        switch (requestCode) {
            case RequestPermissionCode:
                // An empty grantResults array counts as a refusal, as happens when the request is
                // interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Here is where the contact list is loaded and displayed
                    List<ContactData> list = new ContactsGetterBuilder(context).onlyWithPhones().buildList();
                    populateContacts(list);
                }
                else {
                    // Refusal leaves the list empty, and the search box stays inert because the
                    // permission check in onTextChanged keeps failing.
                    Toast.makeText(ContactToBill.this,"Permission Canceled, Now your application cannot access CONTACTS.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    //Used to fill the view with contacts
    protected void populateContacts(List<ContactData> list) {
        // Builds a fresh RecyclerView inside the container on every call, fills a new item list
        // from the contacts, asks the server which numbers are registered, and makes the list
        // visible.
        final RelativeLayout rlContacts = (RelativeLayout) findViewById(R.id.rvContacts);
        // Drops the RecyclerView from the previous call so only one list is ever inside the
        // container.
        rlContacts.removeAllViews();

        listItemsContacts = new ArrayList<ContactItem>();
        // The adapter holds this same list object, so items added below show up after
        // notifyDataSetChanged.
        mAdapterContacts = new InviteContactToBillAdapter(ContactToBill.this, listItemsContacts, articleOrderRequestID);
        RecyclerView rvContactLocal = new RecyclerView(ContactToBill.this);

        RecyclerView.LayoutParams lprv = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rvContactLocal.setLayoutParams(lprv);

        final MyCustomLayoutManager lm = new MyCustomLayoutManager(ContactToBill.this);
        lm.isAutoMeasureEnabled();
        rvContactLocal.setLayoutManager(lm);
        rvContactLocal.setHasFixedSize(true);
        rvContactLocal.setItemAnimator(new DefaultItemAnimator());
        rvContactLocal.setAdapter(mAdapterContacts);
        rvContactLocal.setNestedScrollingEnabled(false);
        rvContactLocal.setClipToPadding (false);

        lprv = (RecyclerView.LayoutParams) rvContactLocal.getLayoutParams();
        // Gives the list a side and top margin of Dim10 and no bottom margin.
        lprv.setMargins((int)res.getDimension(R.dimen.Dim10), (int)res.getDimension(R.dimen.Dim10), (int)res.getDimension(R.dimen.Dim10), 0);
        rvContactLocal.setLayoutParams(lprv);
        // With clipToPadding off, the Dim70 bottom padding lets the last rows scroll clear of
        // whatever overlays the bottom of the screen while the padding area still shows content.
        rvContactLocal.setPadding(0,(int)res.getDimension(R.dimen.Dim20), 0, (int)res.getDimension(R.dimen.Dim70));
        ((SimpleItemAnimator) rvContactLocal.getItemAnimator()).setSupportsChangeAnimations(false);
        rlContacts.addView(rvContactLocal);
        rvContactLocal.setNestedScrollingEnabled(false);

        //You can use this to check the phone list of the contact
        int i = 0;
        // Only the first phone of each contact is used; contacts with an empty phone list are
        // skipped and do not consume an id.
        for (ContactData data : list) {
            //Take the first phone available
            PhoneNumber firstPhone;
            String phoneToInsert = "";
            if (data.getPhoneList().size() > 0) {
                firstPhone = data.getPhoneList().get(0);
                // Strips brackets, spaces, hyphens and dots, so "(555) 123-4567" becomes
                // "5551234567". Other characters such as a leading "+" are kept.
                phoneToInsert = firstPhone.getMainData().replace(")", "").replace("(", "").replace(" ", "").replace("-","").replace(".","");

                // i counts only added items, so the id stays equal to the item's index in
                // listItemsContacts.
                ContactItem contactItem = new ContactItem(i, data.getCompositeName(), phoneToInsert, false, referral);

                listItemsContacts.add(contactItem);
                i++;
            }


        }

        // Runs after the list is filled because the request is built from listItemsContacts; its
        // reply arrives asynchronously and changes these same items.
        CheckPhones();

        // Lets the pool for view type 0 hold as many views as there are contacts until the posted
        // runnable below runs on the next pass of the main thread's message queue.
        rvContactLocal.getRecycledViewPool().setMaxRecycledViews(0, list.size());
        mAdapterContacts.notifyDataSetChanged();

        new Handler().post(new Runnable() {
            public void run() {
                // After that pass the pool for view type 0 is capped at one view again.
                rvContactLocal.getRecycledViewPool().setMaxRecycledViews(0, 1);
            }
        });

        // Hides the empty-state view that ShowDefault may have shown before.
        LinearLayout llNoContacts = findViewById(R.id.llNoContacts);
        llNoContacts.setVisibility(View.GONE);
        rlContacts.setVisibility(View.VISIBLE);

    }



    /**
     * Sends every listed number to the server and marks the items whose number comes back as
     * registered, storing the returned user id. Errors offer a dialog whose "try again" button
     * repeats the whole check.
     */
    private void CheckPhones() {
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);
        CheckPhoneRequest request = new CheckPhoneRequest();
        request.list = new ArrayList<>();
        for (ContactItem contactItem : listItemsContacts) {
            // Numbers are already normalised by populateContacts, so this second pass leaves them
            // unchanged.
            request.list.add(contactItem.getNumber().replace(")", "").replace("(", "").replace(" ", "").replace("-","").replace(".",""));
        }

        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit retrofit = retrofitClient.getClient(this);
        UserClient service = retrofit.create(UserClient.class);
        Call<List<CheckPhoneObject>> call = service.CheckPhone(headers, request);
        call.enqueue(new Callback<List<CheckPhoneObject>>() {
            @Override
            public void onResponse(Call<List<CheckPhoneObject>> call, Response<List<CheckPhoneObject>> response) {
                // Success needs both a 2xx status and a parsed body; anything else goes to the
                // error branch.
                if (response.body() != null && response.isSuccessful()) {
                    for (ContactItem contactItem : listItemsContacts) {
                        for (CheckPhoneObject checkPhoneObject : response.body()) {
                            // Exact string match, so the server's phone must come back in the same
                            // normalised form that was sent.
                            if (contactItem.getNumber().equals(checkPhoneObject.phone)) {
                                contactItem.setRegistered(true);
                                contactItem.setUserID(checkPhoneObject.userID);
                                // The id doubles as the adapter position because ids equal list
                                // indexes.
                                mAdapterContacts.notifyItemChanged(contactItem.getId());
                            }
                        }
                    }
                }
                else {
                    if ( response.errorBody() != null) {
                        JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                        // The dialog is built only when ApiHandler.isAuthenticated returns true
                        // for the parsed error body.
                        if (ApiHandler.isAuthenticated(jsonObject, ContactToBill.this)) {
                            // Cancels the previous dialog so at most one error dialog is held in
                            // the field.
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            alertDialog = new AlertDialog.Builder(ContactToBill.this)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jsonObject.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        // Retry rebuilds the request from the current
                                        // listItemsContacts, which may have changed if the user
                                        // searched meanwhile.
                                        CheckPhones();
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            // The dialog is shown only while the activity is not finishing.
                            if (context instanceof Activity)
                            {
                                Activity activity = (Activity) context;
                                if (activity != null && !activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                }

            }

            @Override
            public void onFailure(Call<List<CheckPhoneObject>> call, Throwable t) {
                // A missing connection only shows a short toast with no retry; any other failure
                // gets the retry dialog.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(ContactToBill.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(ContactToBill.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                CheckPhones();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        if (activity != null && !activity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }

            }
        });
    }

    /**
     * Fetches the user's member code. Success stores it and starts contact loading; server errors
     * and failures show the same retry dialog pattern as CheckPhones, with retry calling this
     * method again.
     */
    private void GetReferral() {
        new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(this);

        RetrofitClient retrofitClient = new RetrofitClient();
        Retrofit newRetrofit = retrofitClient.getClient(this);
        UserClient userClient = newRetrofit.create(UserClient.class);
        Call<GetReferralResponse> call = userClient.getReferral(headers);
        call.enqueue(new Callback<GetReferralResponse>() {
            @Override
            public void onResponse(Call<GetReferralResponse> call, Response<GetReferralResponse> response) {
                if(response.body() != null && response.isSuccessful()) {
                    // From here the search box becomes active, provided contacts may be read.
                    referral = response.body().memberCode;

                    StoreContacts = new ArrayList<String>();
                    // Contact loading starts only after the code is known, so every ContactItem is
                    // built with a non-null referral.
                    EnableRuntimePermission();
                }
                else {
                    if ( response.errorBody() != null) {
                        JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                        // As in CheckPhones, the dialog is built only when
                        // ApiHandler.isAuthenticated returns true for the error body.
                        if (ApiHandler.isAuthenticated(jsonObject, ContactToBill.this)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            alertDialog = new AlertDialog.Builder(ContactToBill.this)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jsonObject.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        // Retrying repeats the whole chain, so a later success
                                        // also triggers the permission check and contact load.
                                        GetReferral();
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            if (context instanceof Activity)
                            {
                                Activity activity = (Activity) context;
                                if (activity != null && !activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<GetReferralResponse> call, Throwable t) {
                // No connection ends with a toast only, so contacts are not loaded and nothing
                // retries automatically.
                if(t instanceof NoConnectivityException) {
                    Toast.makeText(ContactToBill.this,res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(ContactToBill.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                GetReferral();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();

                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        if (activity != null && !activity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Session is recreated on each resume so the location text reflects the latest stored
        // address.
        session = new Session(this);

        TextView tvLocation = (TextView)findViewById(R.id.tvLocation);
        // A null or empty address leaves the label's current text as it is.
        if ( session.getLocationAddress() != null && !session.getLocationAddress().equals("")) {
            tvLocation.setText(session.getLocationAddress());
        }

    }
}
