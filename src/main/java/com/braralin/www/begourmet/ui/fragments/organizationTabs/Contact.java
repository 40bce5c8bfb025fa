/*
 * Fills the Contact tab with a supplier's email, phone, opening hours and address. onCreateView
 * caches the resources and inflates the layout; onViewCreated unwraps the Supplier from the
 * "supplier" binder argument, binds the text views, sets email and phone, creates a Session and
 * then calls PopulateSupplieDetails. That method needs the views bound and the supplier set, so it
 * must run after the binding steps.
 */
package com.braralin.www.begourmet.ui.fragments.organizationTabs;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.OpeningHour;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.ui.ObjectWrapperForBinder;
import com.google.common.base.Strings;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.util.Collections;

public class Contact extends Fragment {

    private TextView tvEmailAddress;
    private TextView tvPhone;
    private ExpandableTextView expTvOpeningHours;
    private TextView tvAddress;
    private AlertDialog alertDialog;
    private Supplier supplier;
    private Resources res;
    Session session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resources are captured here, before the view exists, and kept in the res field.
        res = getResources();

        return inflater.inflate(R.layout.fragment_contact, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        try {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // getting the supplier
            Bundle bundle = getArguments();
            if (bundle != null) {
                // Unwraps the Supplier from the binder stored under "supplier"; without that entry
                // supplier is left unset.
                if (bundle.getBinder("supplier") != null && (ObjectWrapperForBinder) bundle.getBinder("supplier") != null) {
                    supplier = (Supplier) ((ObjectWrapperForBinder) bundle.getBinder("supplier")).getData();
                }
            }

            tvEmailAddress = view.findViewById(R.id.tvEmailAddress);
            tvPhone = view.findViewById(R.id.tvPhone);
            expTvOpeningHours = (ExpandableTextView) view.findViewById(R.id.expand_text_view);
            tvAddress = view.findViewById(R.id.tvAddress);

        }catch (NullPointerException ex){
            Log.d(ex.toString(), "");
        }
        // Email and phone only replace the layout's text when they are non-null and non-empty.
        if(supplier.email != null && !supplier.email.equals("")){
            tvEmailAddress.setText(supplier.email);
        }

        if(supplier.phone != null && !supplier.phone.equals("")){
            tvPhone.setText(supplier.phone);
        }

        // The session is built on the application context rather than the activity.
        session = new Session(getActivity().getApplicationContext());

        PopulateSupplieDetails();
    }

    private void PopulateSupplieDetails() {
        // Any missing supplier, missing list or empty list falls through to the fixed fallback
        // message.
        if(supplier != null && supplier.openingHours != null && supplier.openingHours.size() > 0)
        {
            // sorting opening hours based on opening day
            Collections.sort(supplier.openingHours, (o1, o2) -> Integer.compare(o1.getDay(), o2.getDay()));

            String openingHoursText ="";
            for(OpeningHour openingHour : supplier.openingHours)
            {
                // Each time is left-padded with zeros to four digits and split into hours and
                // minutes, e.g. "930" becomes "0930" and then "09:30". A null start hour drops the
                // start and the dash, a null or empty end hour drops the end, and every entry ends
                // with a newline.
                openingHoursText += openingHour.title + " " + (openingHour.startHour != null ? Strings.padStart(openingHour.startHour,4, '0').substring(0,2) + ":" + Strings.padStart(openingHour.startHour, 4, '0').substring(2,4) + " - " : "") +  (openingHour.endHour != null && !openingHour.endHour.equals("") ? Strings.padStart(openingHour.endHour, 4, '0').substring(0,2) + ":" + Strings.padStart(openingHour.endHour, 4, '0').substring(2,4)   : "") + "\n";
            }
            expTvOpeningHours.setText(openingHoursText);
        }
        else
        {
            expTvOpeningHours.setText("We don't have opening hours for this place");
        }

        if(supplier.city != null) {
            // Builds "city, street, streetNo", leaving out null parts; e.g. with no street it
            // reads "city, streetNo", and nothing is set when city is null.
            tvAddress.setText(supplier.city + (supplier.street != null ? ", " + supplier.street : "") + (supplier.streetNo != null ? ", " + supplier.streetNo : ""));
        }

    }
}
