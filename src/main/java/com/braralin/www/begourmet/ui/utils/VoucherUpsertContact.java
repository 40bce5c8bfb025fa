/*
 * Form screen for creating or editing a contact's first name, last name, email and phone. An
 * existing contact can arrive wrapped in ObjectWrapperForBinder under "userContact"; its
 * cloneObject copy is what the form edits. onCreate fills the fields from that copy, taking the
 * phone from its formattedPhone or else formatting its plain phone for the device country. confirm
 * copies the form back onto the contact and returns it, wrapped the same way, with the
 * UpsertContact code.
 */
package com.braralin.www.begourmet.ui.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.FormattedPhone;
import com.braralin.www.begourmet.api.entities.UserContact;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.braralin.www.begourmet.ui.components.PhoneInput;
import com.braralin.www.begourmet.utils.Util;

import java.util.Locale;

public class VoucherUpsertContact extends BaseActivity {

    private Context cxt = this;
    private Resources res;
    private Session session;

    private EditText et_contact_first_name;
    private EditText et_contact_last_name;
    private EditText et_contact_email;
    private PhoneInput phone_input;
    /**
     * Starts as an empty contact, so the form still works when no extra is passed.
     */
    private UserContact userContact = new UserContact();
    private FormattedPhone formattedPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_util_upsert_contact);

        res = getResources();
        session = new Session(cxt);

        et_contact_first_name = findViewById(R.id.et_contact_first_name);
        et_contact_last_name = findViewById(R.id.et_contact_last_name);
        et_contact_email = findViewById(R.id.et_contact_email);
        phone_input = findViewById(R.id.phone_input);

        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(view -> {
            finish();
        });

        // Only an extra wrapped in ObjectWrapperForBinder is used; a missing or other extra keeps
        // the empty contact.
        if(getIntent().getExtras() != null && getIntent().getExtras().getBinder("userContact") instanceof ObjectWrapperForBinder) {
            UserContact userContact = (UserContact) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("userContact")).getData();
            if(userContact != null)
                this.userContact = userContact.cloneObject();
            else
                this.userContact = new UserContact();
        }

        if(this.userContact != null) {
            // First name falls back to the single name field, so a contact that has only a name
            // shows it whole in the first-name box.
            et_contact_first_name.setText(((this.userContact.firstName != null)?this.userContact.firstName:((this.userContact.name != null)?this.userContact.name:"")));
            et_contact_last_name.setText(((this.userContact.lastName != null)?this.userContact.lastName:""));
            et_contact_email.setText(((this.userContact.email != null)?this.userContact.email:""));

            // A stored formattedPhone wins. Otherwise the plain phone is formatted and tagged with
            // the device's country as region; if formatting returns null, the phone input stays
            // empty and formattedPhone stays null.
            if (this.userContact.formattedPhone != null) {
                formattedPhone = this.userContact.formattedPhone;
                phone_input.setPhone(formattedPhone);
            } else if(this.userContact.phone != null && !this.userContact.phone.equals("")) {
                String phone = getFormattedNumber(this.userContact.phone);
                if(phone != null) {
                    formattedPhone = new FormattedPhone();
                    formattedPhone.phone = phone;
                    formattedPhone.regionCode = Locale.getDefault().getCountry();
                    phone_input.setPhone(formattedPhone);
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        session = new Session(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses region-aware formatting on API 21 and above, with the region taken from the default
     * locale's country, and the single-argument form below that.
     */
    private String getFormattedNumber(String phone) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return PhoneNumberUtils.formatNumber(phone, Locale.getDefault().getCountry());
        } else {
            return PhoneNumberUtils.formatNumber(phone);
        }
    }

    /**
     * Checks the required fields in the validation panel first, then phone and calling code, and
     * shows a toast for the first check that fails. It checks the formattedPhone field set in
     * onCreate, not the current phone_input value.
     */
    private boolean isValid() {
        if (!Util.checkFieldsRequired((LinearLayout) findViewById(R.id.ll_validation_panel))) {
            return false;
        }

        if (formattedPhone == null) {
            Toast.makeText(this, res.getString(R.string.phone_is_mandatory), Toast.LENGTH_SHORT).show();
            return false;
        } else if (formattedPhone.phone == null || formattedPhone.phone.equals("")) {
            Toast.makeText(this, res.getString(R.string.phone_is_mandatory), Toast.LENGTH_SHORT).show();
            return false;
        } else if (formattedPhone.callingCode == null || formattedPhone.callingCode.equals("")) {
            Toast.makeText(this, res.getString(R.string.calling_code_is_mandatory), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Overwrites the edited copy's fields with the form values and stores the phone twice, as the
     * structured value and as the string from phone_input.formatPhone.
     */
    public void confirm(View view) {
        userContact.firstName = et_contact_first_name.getText().toString();
        userContact.lastName = et_contact_last_name.getText().toString();
        userContact.formattedPhone = phone_input.getPhone();
        userContact.phone = phone_input.formatPhone();
        userContact.email = et_contact_email.getText().toString();

        // The result reuses the launching intent, with the UpsertContact code used as the result
        // code.
        Intent data = getIntent();
        Bundle upsertContactBundle = new Bundle();
        upsertContactBundle.putBinder("userContact", new ObjectWrapperForBinder(userContact));
        data.putExtras(upsertContactBundle);
        setResult(ActivityRequestCode.UpsertContact.getActivityRequestCode(), data);
        finish();
    }
}
