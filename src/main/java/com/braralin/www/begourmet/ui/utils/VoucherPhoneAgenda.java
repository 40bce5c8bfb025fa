/*
 * Shows the device's contacts that have a phone number so the user can pick some, filters the list
 * as the user types, and returns the picked set to the caller as JSON. A preselected list may
 * arrive as a JSON extra and is handed to the adapter, which holds the selection. Loading contacts
 * waits on the READ_CONTACTS permission: it runs at once if the permission is already granted,
 * otherwise from the permission callback. Both paths end in populateContacts, which fills
 * userContactList, and the search watcher then re-filters that list into the adapter. close writes
 * the adapter's selection back into the launching intent before finishing.
 */
package com.braralin.www.begourmet.ui.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.VoucherPhoneAgendaAdapter;
import com.braralin.www.begourmet.api.entities.UserContact;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.utils.Convert;
import com.tomash.androidcontacts.contactgetter.entity.ContactData;
import com.tomash.androidcontacts.contactgetter.main.contactsGetter.ContactsGetterBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class VoucherPhoneAgenda extends AppCompatActivity {

    /**
     * Full, unfiltered list built by populateContacts; filterContactUser only reads it.
     */
    private ArrayList<UserContact> userContactList = new ArrayList<>();
    /**
     * Starts empty and is replaced only when the caller passes a "userContactList" extra.
     */
    private ArrayList<UserContact> selectedUserContacts = new ArrayList<>();
    private Button btnBack;
    private Context context = this;
    private Session session;
    public static final int RequestPermissionCode = 1;
    private VoucherPhoneAgendaAdapter mAdapter;
    /**
     * An empty key means no filtering, so every loaded contact is shown.
     */
    private String searchKey = "";

    private EditText et_searchKey;
    private LinearLayout llNoContacts;
    private RecyclerView rv_contacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher_phone_agenda);
        btnBack = findViewById(R.id.btnBack);
        llNoContacts = findViewById(R.id.llNoContacts);

        et_searchKey = findViewById(R.id.etSearch);

        rv_contacts = findViewById(R.id.rv_contacts);

        // The extra is a JSON array of UserContact, the same form close writes back.
        if(getIntent().getStringExtra("userContactList") != null) {
            Convert<UserContact> convertUC = new Convert<>();
            selectedUserContacts = convertUC.fromJsonToArray(getIntent().getStringExtra("userContactList"), UserContact[].class);

        }

        btnBack.setOnClickListener(view -> {
            close(view);
        });

        mAdapter = new VoucherPhoneAgendaAdapter(this, new ArrayList<>());
        // close reads the selection from this adapter field, not from the activity's own field.
        mAdapter.selectedUserContacts = selectedUserContacts;
        mAdapter.mListener = new OnSelectedValueChangeListener() {
            @Override
            public void onSelectedValueChange(Object selected, View view) {

            }

            @Override
            public void onSelectedValueChange(Object selected) {

            }
        };

        rv_contacts.setAdapter(mAdapter);
        // userContactList is still empty here, so this caps view type 0 at zero until the posted
        // task below raises the cap to 1.
        rv_contacts.getRecycledViewPool().setMaxRecycledViews(0, userContactList.size());

        // Limit the recycled view pool once the first layout pass has been queued
        final Handler h = new Handler();
        h.post(() -> rv_contacts.getRecycledViewPool().setMaxRecycledViews(0, 1));

        et_searchKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                searchKey = editable.toString();
                filterContactUser();
            }
        });


        EnableRuntimePermission();
    }

    /**
     * Matches the key as a case-insensitive substring of the name or the phone, so key "55" keeps
     * a contact with phone "5551234" whatever its name. A blank key passes the whole list, and
     * with no contacts loaded the adapter gets an empty list.
     */
    private void filterContactUser() {
        List<UserContact> userContactFiltered = new ArrayList<>();
        if(userContactList != null && userContactList.size() > 0) {
            if(!searchKey.equals("")) {
                // Streams are used only above API 23; older versions run the same test in a plain
                // loop.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    userContactFiltered.addAll(
                            userContactList.stream().filter(u -> (u.name != null && u.name.toLowerCase().contains(searchKey.toLowerCase())) || (u.phone != null && u.phone.toLowerCase().contains(searchKey.toLowerCase())))
                                    .collect(Collectors.toList())
                    );
                } else {
                    for(UserContact u : userContactList) {
                        if((u.name != null && u.name.toLowerCase().contains(searchKey.toLowerCase())) || (u.phone != null && u.phone.toLowerCase().contains(searchKey.toLowerCase()))) {
                            userContactFiltered.add(u);
                        }
                    }
                }
            } else {
                userContactFiltered.addAll(userContactList);
            }
        }
        if(mAdapter != null) {
            mAdapter.onNewData(userContactFiltered);
        }
    }

    /**
     * When the permission is missing, the contacts load later from onRequestPermissionsResult,
     * matched by RequestPermissionCode.
     */
    public void EnableRuntimePermission() {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {

            populateContacts(new ContactsGetterBuilder(context)
                    .onlyWithPhones()
                    .buildList());

        } else {

            ActivityCompat.requestPermissions(VoucherPhoneAgenda.this,
                    new String[]{
                            Manifest.permission.READ_CONTACTS}, RequestPermissionCode);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case RequestPermissionCode:

                // An empty result array is treated the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    populateContacts(new ContactsGetterBuilder(context)
                            .onlyWithPhones()
                            .buildList());

                } else {
                    Toast.makeText(VoucherPhoneAgenda.this, "Permission Canceled, Now your application cannot access CONTACTS.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Keeps only the first phone of each contact and strips parentheses, spaces, dashes and dots,
     * so "(555) 123-45.67" becomes "5551234567"; a leading "+" survives. The list is cleared
     * first, so calling this again does not duplicate entries.
     */
    protected void populateContacts(List<ContactData> contactList) {

        userContactList.clear();
        for (ContactData contactData : contactList) {
            if (contactData.getPhoneList().size() > 0) {
                UserContact userContact = new UserContact();
                userContact.uid = contactData.getContactId();
                userContact.name = contactData.getCompositeName();

                String phone = contactData.getPhoneList().get(0).getMainData();
                phone = phone.replace(")", "").replace("(", "").replace(" ", "").replace("-", "").replace(".", "");
                userContact.phone = phone;

                userContactList.add(userContact);
            }
        }

        // The adapter gets the full list here, whatever search text is already in the field.
        mAdapter.onNewData(userContactList);

        if (userContactList.size() > 0) {
            llNoContacts.setVisibility(View.GONE);
            rv_contacts.setVisibility(View.VISIBLE);
        } else {
            llNoContacts.setVisibility(View.VISIBLE);
            rv_contacts.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Session is recreated on each resume so the label shows the latest stored address; a null
        // or empty address leaves the label unchanged.
        session = new Session(this);

        TextView tv = findViewById(R.id.tvLocation);

        if(session.getLocationAddress() != null && !session.getLocationAddress().equals(""))
            tv.setText(session.getLocationAddress());
    }

    /**
     * The result rides on the launching intent, with the PhoneContact code used as the result
     * code. If the adapter has no selection list, the activity finishes without setting a result.
     */
    public void close(View view) {
        if(mAdapter != null && mAdapter.selectedUserContacts != null) {
            Intent data = getIntent();
            data.putExtra("userContactList", new Convert().toJSONElement(mAdapter.selectedUserContacts));
            setResult(ActivityRequestCode.PhoneContact.getActivityRequestCode(), data);
        }
        finish();
    }
}
