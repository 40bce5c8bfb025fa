/*
 * Loads the user's referral member code, then reads the device contacts that have phone numbers
 * and lists each one's first number together with that code. Order matters: GetReferral succeeds,
 * EnableRuntimePermission checks or requests READ_CONTACTS, populateContacts builds the list and
 * CheckPhones asks the server which numbers are registered, then marks those rows. The search box
 * reruns populateContacts with a name filter, but only after the referral has arrived and the
 * permission is granted. listItemsContacts and mAdapterContacts are replaced on every populate,
 * and the CheckPhones callback updates whichever list is current when it returns. onResume shows
 * the stored location address.
 */
package com.braralin.www.begourmet.ui;

import android.Manifest;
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
import com.braralin.www.begourmet.api.adapters.ContactAdapter;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.tomash.androidcontacts.contactgetter.entity.ContactData;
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

public class Contact extends AppCompatActivity {

    ListView listView;
    /**
     * Request code matched in onRequestPermissionsResult to recognize the READ_CONTACTS request.
     */
    public static final int RequestPermissionCode = 1;
    Button button;
    Cursor cursor;
    String name, phonenumber;
    Context context;
    ArrayList<String> StoreContacts;
    /**
     * Null until GetReferral succeeds; each ContactItem is given this value, and search input is
     * ignored while it is null.
     */
    String referral;
    /**
     * Holds the single open error dialog; each new error cancels the previous one before replacing
     * it.
     */
    private AlertDialog alertDialog;
    Session session;
    User user;
    /**
     * Items get sequential ids that equal their positions in this list, which CheckPhones relies
     * on when notifying the adapter.
     */
    private ArrayList<ContactItem> listItemsContacts = new ArrayList<>();
    private ContactAdapter mAdapterContacts;
    Resources res;
    ArrayAdapter<String> arrayAdapter;
    String searchKeyValue = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        res = getResources();

        session = new Session(this);
        user = session.getUser();
        context = this;

        // Contact loading is started only from this call's success callback, never directly from
        // onCreate.
        GetReferral();

        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> {
            finish();
        });

        EditText etSearch = findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty search text filters contacts by name, and no match shows the empty
                // view. Clearing the text reloads every contact that has a phone. Both paths read
                // contacts directly and run only once the referral code has arrived and
                // READ_CONTACTS has been granted.
                if (referral == null || ContextCompat.checkSelfPermission(Contact.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                if (s.length() >= 1) {
                    List<ContactData> results = new ContactsGetterBuilder(getApplicationContext())
                            .onlyWithPhones()
                            .withNameLike(s.toString())
                            .buildList();

                    if (results.size() > 0) {
                        populateContacts(results);
                    } else {
                        ShowDefault();
                    }
                } else {
                    List<ContactData> results = new ContactsGetterBuilder(getApplicationContext())
                            .onlyWithPhones()
                            .buildList();
                    populateContacts(results);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Shows the empty view and hides the list container; populateContacts reverses both
     * visibilities.
     */
    private void ShowDefault() {
        LinearLayout llNoContacts = findViewById(R.id.llNoContacts);
        llNoContacts.setVisibility(View.VISIBLE);

        RelativeLayout rlContacts = findViewById(R.id.rvContacts);
        rlContacts.setVisibility(View.GONE);
    }

    /**
     * With permission already granted, all contacts with phones load at once; otherwise the system
     * prompt is shown and loading continues in onRequestPermissionsResult.
     */
    public void EnableRuntimePermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            {
                List<ContactData> results = new ContactsGetterBuilder(context)
                        .onlyWithPhones()
                        .buildList();
                populateContacts(results);
            }

        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, RequestPermissionCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int RC, String per[], int[] PResult) {
        // Only RequestPermissionCode is handled. An empty result array, as when the request is
        // interrupted, falls to the toast branch like a denial.
        switch (RC) {
            case RequestPermissionCode:
                {
                if (PResult.length > 0 && PResult[0] == PackageManager.PERMISSION_GRANTED) {
                    List<ContactData> results = new ContactsGetterBuilder(context)
                            .onlyWithPhones()
                            .buildList();
                    populateContacts(results);
                }
                else {
                    Toast.makeText(Contact.this,"Permission Canceled, Now your application cannot access CONTACTS.", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Turns the given contacts into ContactItems, binds them to a new adapter and RecyclerView,
     * then starts the registration check.
     */
    protected void populateContacts(List<ContactData> contacts) {
        RelativeLayout rlContacts = findViewById(R.id.rvContacts);
        // Each call throws away the previous RecyclerView and builds a new one inside rlContacts,
        // together with a fresh list and adapter. Any earlier CheckPhones result then updates
        // items that are no longer shown.
        rlContacts.removeAllViews();

        listItemsContacts = new ArrayList<ContactItem>();
        mAdapterContacts = new ContactAdapter(this, listItemsContacts);

        // The RecyclerView is created in code with MATCH_PARENT size, Dim10 margins on the left,
        // top and right, and Dim20 top and Dim70 bottom padding; clipToPadding false lets rows
        // scroll through that padding.
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
        MyCustomLayoutManager layoutManager = new MyCustomLayoutManager(this);
        layoutManager.isAutoMeasureEnabled();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapterContacts);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setClipToPadding(false);

        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) recyclerView.getLayoutParams();
        params.setMargins((int)res.getDimension(R.dimen.Dim10), (int)res.getDimension(R.dimen.Dim10), (int)res.getDimension(R.dimen.Dim10),0);
        recyclerView.setLayoutParams(params);

        recyclerView.setPadding(0, (int)res.getDimension(R.dimen.Dim20), 0, (int)res.getDimension(R.dimen.Dim70));
        // The cast holds because the DefaultItemAnimator set above extends SimpleItemAnimator;
        // turning off change animations keeps the later notifyItemChanged calls from cross-fading
        // rows.
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);
        rlContacts.addView(recyclerView);
        recyclerView.setNestedScrollingEnabled(false);
        // Counts only contacts that have a phone, so ids match list positions. Example: contacts A
        // with a phone, B without and C with a phone get ids 0 and 1.
        Integer i = 0;

        for (ContactData data : contacts) {
            if (data.getPhoneList().size() > 0) {
                // You can get the basic data of a contact
                ContactItem ci = new ContactItem(i, data.getCompositeName(), data.getPhoneList().get(0).getMainData().replace(")", "").replace("(", "").replace(" ", "").replace("-", "").replace(".", ""), false, referral);
                listItemsContacts.add(ci);
                i++;
            }
        }
        // Asynchronous; registration flags arrive after the list is first drawn.
        CheckPhones();
        // The recycled-view pool for view type 0 is raised to the contact count for the first
        // bind, then dropped back to 1 on the next main-loop pass. Note that contacts.size() also
        // counts contacts without phones.
        recyclerView.getRecycledViewPool().setMaxRecycledViews(0, contacts.size());
        mAdapterContacts.notifyDataSetChanged();
        new Handler().post(() -> recyclerView.getRecycledViewPool().setMaxRecycledViews(0, 1));

        LinearLayout llNoContacts = findViewById(R.id.llNoContacts);
        llNoContacts.setVisibility(View.GONE);
        rlContacts.setVisibility(View.VISIBLE);
    }

    /**
     * Sends every listed number to the server and flags as registered each row whose number equals
     * a returned phone string exactly.
     */
    private void CheckPhones() {
        Map<String, String> authorizationHeader = ApiHandler.getAuthorizeHeader(this);
        CheckPhoneRequest checkPhoneRequest = new CheckPhoneRequest();

        checkPhoneRequest.list = new ArrayList<String>();
        for (ContactItem ci : listItemsContacts) {
            // The numbers were already stripped in populateContacts, so stripping again leaves
            // them unchanged.
            checkPhoneRequest.list.add(ci.getNumber().replace(")", "").replace("(", "").replace(" ", "").replace("-", "").replace(".", ""));
        }
        RetrofitClient apiService = new RetrofitClient();
        apiService.getClient(this).create(UserClient.class).CheckPhone(authorizationHeader, checkPhoneRequest).enqueue(new Callback<List<CheckPhoneObject>>() {
            @Override
            public void onResponse(Call<List<CheckPhoneObject>> call, Response<List<CheckPhoneObject>> response) {
                if (response.body() != null && response.isSuccessful()) {
                    // Checks every row against every returned entry, n times m comparisons; a
                    // phone returned twice notifies its row twice.
                    for (ContactItem ci: listItemsContacts) {
                        for (CheckPhoneObject cpo : response.body()) {
                            if (ci.getNumber().equals(cpo.phone)) {
                                ci.setRegistered(true);
                                // getId serves as the adapter position, which is valid only
                                // because ids were assigned in list order.
                                mAdapterContacts.notifyItemChanged(ci.getId());
                            }
                        }
                    }
                } else if (response.errorBody() != null) {
                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                    // When isAuthenticated returns false, no error dialog is shown.
                    if (!ApiHandler.isAuthenticated(jObjError, Contact.this))
                        return;

                    if (Contact.this.alertDialog != null)
                        Contact.this.alertDialog.cancel();

                    // Uses the server's "message" field or falls back to connection_lost; retry
                    // resends the numbers of the list that is current at that time.
                    Contact.this.alertDialog = new AlertDialog.Builder(Contact.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                            .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                dialog.cancel();
                                Contact.this.CheckPhones();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();

                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        if (activity != null && !activity.isFinishing())
                            Contact.this.alertDialog.show();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<CheckPhoneObject>> call, Throwable t) {
                // A connectivity failure only shows a short toast and offers no retry; any other
                // failure opens the retry dialog.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(Contact.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (Contact.this.alertDialog != null)
                        Contact.this.alertDialog.cancel();

                    Contact.this.alertDialog = new AlertDialog.Builder(Contact.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                dialog.cancel();
                                Contact.this.CheckPhones();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();

                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        if (activity != null && !activity.isFinishing())
                            Contact.this.alertDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Requests the member code through RetrofitClient with the authorization header; on success
     * the contact flow starts.
     */
    private void GetReferral() {
        Retrofit.Builder retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofitApiService = retrofit.build();

        Map<String, String> authorizationHeader = ApiHandler.getAuthorizeHeader(this);

        RetrofitClient apiService = new RetrofitClient();
        apiService.getClient(this).create(UserClient.class).getReferral(authorizationHeader).enqueue(new Callback<GetReferralResponse>() {
            @Override
            public void onResponse(Call<GetReferralResponse> call, Response<GetReferralResponse> response) {
                if (response.body() != null && response.isSuccessful()) {
                    // Stores the member code before the permission check, because rows built
                    // afterwards copy it and the search box waits for it.
                    referral = response.body().memberCode;
                    StoreContacts = new ArrayList<String>();

                    EnableRuntimePermission();
                } else if (response.errorBody() != null) {
                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                    // When isAuthenticated returns false, no error dialog is shown.
                    if (!ApiHandler.isAuthenticated(jObjError, Contact.this))
                        return;

                    if (Contact.this.alertDialog != null)
                        Contact.this.alertDialog.cancel();

                    Contact.this.alertDialog = new AlertDialog.Builder(Contact.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                            .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                dialog.cancel();
                                // Retry repeats the whole referral request, and contact loading
                                // follows if it succeeds.
                                Contact.this.GetReferral();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();

                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        if (activity != null && !activity.isFinishing())
                            Contact.this.alertDialog.show();
                    }
                }
            }

            @Override
            public void onFailure(Call<GetReferralResponse> call, Throwable t) {
                // No retry is offered here, so the contact list stays unloaded until the activity
                // is opened again.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(Contact.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                } else {
                    if (Contact.this.alertDialog != null)
                        Contact.this.alertDialog.cancel();

                    Contact.this.alertDialog = new AlertDialog.Builder(Contact.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                dialog.cancel();
                                Contact.this.GetReferral();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();

                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        if (activity != null && !activity.isFinishing())
                            Contact.this.alertDialog.show();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new Session is created on each resume to read the current stored address; a null or
        // empty address leaves tvLocation's text unchanged.
        session = new Session(this);
        TextView tvLocation = findViewById(R.id.tvLocation);
        if (session.getLocationAddress() != null && !session.getLocationAddress().equals("")) {
            tvLocation.setText(session.getLocationAddress());
        }
    }
}
